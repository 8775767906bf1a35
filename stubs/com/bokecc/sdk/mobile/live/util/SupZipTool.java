// Stand-in for SupZipTool (replay package unzip): a working replacement that unpacks with java.util.zip.
// decompressZipDec answers 0 when every entry is written, -1 when the archive cannot be opened or read (or an entry points
// outside the folder), -2 when the folder (or a folder or file inside it) cannot be made.
package com.bokecc.sdk.mobile.live.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SupZipTool {
    private static final String TAG = "SupZipTool";

    public static int decompressZipDec(String zipPath, String dirPath) {
        Log.i(TAG, "decompressZipDec zip=" + zipPath + " dir=" + dirPath);
        ZipFile zip;
        try {
            zip = new ZipFile(zipPath);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "cannot open " + zipPath, e);
            return -1;
        }
        try {
            File dir = new File(dirPath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "cannot make " + dirPath);
                return -2;
            }
            String root = dir.getCanonicalPath() + File.separator;
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[64 * 1024];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(root)) {
                    Log.e(TAG, "entry outside the folder: " + entry.getName());
                    return -1;
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        Log.e(TAG, "cannot make " + target);
                        return -2;
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    Log.e(TAG, "cannot make " + parent);
                    return -2;
                }
                InputStream in;
                try {
                    in = zip.getInputStream(entry);
                } catch (IOException e) {
                    Log.e(TAG, "cannot read " + entry.getName(), e);
                    return -1;
                }
                try (InputStream input = in; OutputStream out = openOutput(target)) {
                    if (out == null) {
                        return -2;
                    }
                    while (true) {
                        int read;
                        try {
                            read = input.read(buffer);
                        } catch (IOException e) {
                            Log.e(TAG, "cannot read " + entry.getName(), e);
                            return -1;
                        }
                        if (read == -1) {
                            break;
                        }
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "cannot write " + target, e);
                    return -2;
                }
            }
            Log.i(TAG, "decompressZipDec done dir=" + dirPath);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "cannot resolve " + dirPath, e);
            return -2;
        } finally {
            try {
                zip.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static OutputStream openOutput(File target) {
        try {
            return new FileOutputStream(target);
        } catch (IOException e) {
            Log.e(TAG, "cannot make " + target, e);
            return null;
        }
    }
}
