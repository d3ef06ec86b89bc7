/*
 * Encrypts or decrypts a whole file with AES in CBC mode into a new file. Both public methods
 * share run and differ only in the cipher mode. An encrypted file is the 16-byte IV followed by
 * the padded cipher text, so a 100-byte input becomes 16 + 112 = 128 bytes.
 */
package com.lorsalix.mamamia.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-CBC file encryption for the sync files. An encrypted file is a random 16-byte IV followed
 * by the PKCS5-padded cipher text.
 */
public class AesCipher
{
    public static boolean encryptFile(File src, String destPath, byte[] key)
    {
        return run(Cipher.ENCRYPT_MODE, src, destPath, key);
    }

    public static boolean decryptFile(File src, String destPath, byte[] key)
    {
        return run(Cipher.DECRYPT_MODE, src, destPath, key);
    }

    /** On failure the destination is deleted and false returned. */
    private static boolean run(int mode, File src, String destPath, byte[] key)
    {
        // Opening the output creates or truncates destPath before any check is made, which is why
        // a failure deletes it; the catch runs only after both streams are closed.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            byte[] iv = new byte[16];
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(iv);
                out.write(iv);
            } else if (in.read(iv) != iv.length) {
                throw new java.io.IOException("short file");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // A key that is not 16, 24 or 32 bytes long makes init throw, and run then returns
            // false.
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                byte[] part = cipher.update(buf, 0, n);
                if (part != null)
                    out.write(part);
            }
            // On encrypt, doFinal adds the padding; on decrypt it strips and checks it, so a wrong
            // key almost always fails here and the partly written output is removed.
            out.write(cipher.doFinal());
            return true;
        } catch (Exception e) {
            new File(destPath).delete();
            return false;
        }
    }
}
