/*
 * Computes a file's MD5 checksum and unpacks zip archives into a folder, both reading through
 * 8192-byte buffers. The unpacker resolves each entry's path canonically, refuses any entry that
 * would land outside the target folder, and creates missing folders as it goes.
 */
package com.vallenex.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip files: their MD5 checksum and unpacking.
 */
public final class ZipUtil {

    private static final int BUFFER_SIZE = 8192;

    private ZipUtil() {
    }

    /**
     * The MD5 digest of the file's content as lower-case hex.
     */
    public static String getMD5Checksum(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must support MD5, so a missing algorithm becomes an unchecked error
            // instead of a checked one.
            throw new IllegalStateException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte gives two lower-case hex digits, zero-padded and read as unsigned: 0x0a
            // gives "0a" and -1 gives "ff", so the 16-byte digest gives 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Unpacks the zip into {@code targetDir}, creating folders as needed and overwriting files of
     * the same name. An entry whose name leads outside targetDir fails the unpacking.
     */
    public static void unzip(File zipFile, File targetDir) throws IOException {
        // Canonical form, with ".." and symbolic links resolved, so that the prefix check below
        // compares real paths.
        File target = targetDir.getCanonicalFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            byte[] buffer = new byte[BUFFER_SIZE];
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File file = new File(target, entry.getName()).getCanonicalFile();
                // The added separator stops a sibling such as "out2" from passing as inside "out";
                // an entry that resolves to the target folder itself also fails.
                if (!file.getPath().startsWith(target.getPath() + File.separator)) {
                    throw new IOException("Zip entry outside of the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    mkdirs(file);
                    continue;
                }
                mkdirs(file.getParentFile());
                try (OutputStream out = new FileOutputStream(file)) {
                    int count;
                    // Here read returns -1 at the end of the current entry, not at the end of the
                    // whole archive.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    private static void mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
    }
}
