/*
 * Resolves file names against the external storage root, which is read once at construction.
 * deleteSDFile removes only regular files. write2SDFromInput copies a stream into a file in
 * 4096-byte chunks. Both streams are closed in finally on every path, and a failed copy deletes
 * the partial file.
 */
package com.cyrenex.android.location.impl.outloc;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files under the external storage root; names are relative to {@link #getSDPATH()}.
 */
public class FileUtils {

    private final String SDPATH;

    public FileUtils() {
        SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    }

    /** The external storage root, ending in "/". */
    public String getSDPATH() {
        return SDPATH;
    }

    public boolean deleteSDFile(String fileName) {
        File file = new File(SDPATH + fileName);
        // isFile rules out directories and missing paths, so false covers those cases as well as a
        // failed delete.
        return file.isFile() && file.delete();
    }

    /**
     * Copies the stream into SDPATH + dir + fileName, creating dir; closes the stream.
     * Returns the file, or null when there is no stream or the copy fails.
     */
    public File write2SDFromInput(String dir, String fileName, InputStream input) {
        if (input == null) {
            return null;
        }
        File folder = new File(SDPATH + dir);
        File file = new File(folder, fileName);
        OutputStream output = null;
        try {
            // The result of mkdirs is not checked; if the folder is missing, the FileOutputStream
            // constructor throws an IOException and the catch returns null.
            folder.mkdirs();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream, and len can be shorter than the buffer, so
            // only len bytes are written each time.
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }
            output.flush();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // Removes whatever was written before the failure so no truncated file is left behind.
            file.delete();
            return null;
        } finally {
            close(output);
            close(input);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
