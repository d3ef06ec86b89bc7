package com.lorsalix.mamamia.net;

import android.util.Base64;

import com.lorsalix.mamamia.SettingsStore;

import java.security.SecureRandom;

/**
 * RC4 stream cipher for the account data kept in the settings. crypt is symmetric: a cipher
 * initialised with the same key turns the output back into the input.
 */
public class Rc4Cipher
{
    /** Settings key of the Base64 cipher key; made once, by the first cipher built. */
    public static final String KEY_SETTING = "RC4_KEY";

    private final int[] state = new int[256];
    private int x, y;

    public Rc4Cipher()
    {
        // Callers read the key right after building the cipher, so it must exist by then.
        SettingsStore settings = SettingsStore.getInstance();
        if (settings != null && settings.getString(KEY_SETTING, null) == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            settings.setString(KEY_SETTING, Base64.encodeToString(key, Base64.NO_WRAP));
        }
    }

    public void init(byte[] key)
    {
        for (int i = 0; i < 256; i++)
            state[i] = i;
        x = y = 0;
        // An empty key leaves the identity permutation.
        if (key == null || key.length == 0)
            return;
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xff)) & 0xff;
            int t = state[i]; state[i] = state[j]; state[j] = t;
        }
    }

    public void crypt(byte[] in, byte[] out, int len)
    {
        for (int k = 0; k < len; k++) {
            x = (x + 1) & 0xff;
            y = (y + state[x]) & 0xff;
            int t = state[x]; state[x] = state[y]; state[y] = t;
            out[k] = (byte) (in[k] ^ state[(state[x] + state[y]) & 0xff]);
        }
    }
}
