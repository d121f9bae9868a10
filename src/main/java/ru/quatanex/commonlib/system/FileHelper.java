/*
 * Creates uniquely named temporary files in the app's cache directory, either empty or filled with
 * given bytes, returning null on I/O failure.
 */
package ru.quatanex.commonlib.system;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {

    /**
     * Returns null if creating or writing the file fails. The stream is closed even when the write
     * throws.
     */
    public static File CreateTmpFile(Context context, String prefix, String suffix, byte[] data) {
        File tmpFile = FileHelper.CreateTmpFile(context, prefix, suffix);
        if (tmpFile == null) {
            return null;
        }
        try {
            FileOutputStream writer = new FileOutputStream(tmpFile);
            try {
                writer.write(data);
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The empty file made above stays in the cache directory.
            return null;
        }
        return tmpFile;
    }

    public static File CreateTmpFile(Context context, String prefix, String suffix) {
        File tmpFile = null;
        try {
            // File.createTempFile rejects a prefix shorter than three characters with
            // IllegalArgumentException, which this method does not catch.
            tmpFile = File.createTempFile(prefix, suffix, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tmpFile;
    }

}
