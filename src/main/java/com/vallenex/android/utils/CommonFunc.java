package com.vallenex.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the player keeps its files: the app's files folder and its native libraries.
 */
public final class CommonFunc {

    private static final String TAG = "CommonFunc";

    private CommonFunc() {
    }

    /**
     * The app's private files folder.
     */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder of the app's native libraries.
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Copies the asset {@code assetName} to {@code fileName} in the files folder, unless that file
     * exists. Returns whether the file is there afterwards; a failure is logged.
     */
    public static boolean copyFile(Context context, String assetName, String fileName) {
        File target = new File(getUserPath(context), fileName);
        if (target.exists()) {
            return true;
        }
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return true;
        } catch (IOException e) {
            ItvLog.w(TAG, "Cannot copy asset " + assetName, e);
            target.delete();
            return false;
        }
    }
}
