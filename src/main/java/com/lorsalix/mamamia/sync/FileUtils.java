/*
 * Static helpers that move, copy, name and delete files by path, reporting success as a boolean
 * instead of throwing. moveFile tries a rename first, then falls back to copyFile followed by
 * deleting the source.
 */
package com.lorsalix.mamamia.sync;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /** Renames from to to, replacing to; copies and deletes when a rename is not possible. */
    public static boolean moveFile(String from, String to)
    {
        File src = new File(from), dst = new File(to);
        // Clears the target first so that either the rename or the copy replaces it.
        dst.delete();
        if (src.renameTo(dst))
            return true;
        // If the copy works but the source cannot be deleted, the result is false even though both
        // files exist.
        return copyFile(from, to) && src.delete();
    }

    /** The part after the last "/". */
    public static String getFileName(String path)
    {
        // For example, "a/b/c.jpg" gives "c.jpg"; a path with no slash gives lastIndexOf -1, so
        // the whole path comes back.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean copyFile(String src, String dst)
    {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return true;
        } catch (Exception e) {
            // Any failure gives false, including a missing source, and a partly written dst may be
            // left behind.
            return false;
        }
    }

    public static boolean deleteFile(File file)
    {
        return file.delete();
    }

    public static boolean deletePath(String path)
    {
        return new File(path).delete();
    }

    /** Deletes dir and everything below it. */
    public static boolean deleteDir(File dir)
    {
        // listFiles gives null for a plain file, which ends the recursion at that point.
        File[] children = dir.listFiles();
        if (children != null)
            for (File child : children)
                deleteDir(child);
        // The result reflects only whether dir itself was deleted.
        return dir.delete();
    }
}
