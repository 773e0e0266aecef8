/*
 * Static helpers for a SHA-256 digest and for plain java.io.File operations. Most file helpers
 * report failure through a boolean return, while rename and the read and write helpers throw
 * IOException. Writing and reading both use UTF-8, so a string written and read back is unchanged.
 */
package com.melravo.sdk.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Hashing and the small file helpers the SDK uses. Text is always UTF-8.
 */
public class Hashing {

    /**
     * SHA-256 of the UTF-8 bytes, in Base64 (with its '=' padding).
     */
    public static String hash(String text) throws NoSuchAlgorithmException, IOException {
        // SHA-256 is a required algorithm on every Java platform, so the declared
        // NoSuchAlgorithmException is not expected here.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The 32-byte digest always encodes to 44 Base64 characters ending in a single '='.
        return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String joinPath(String parent, String child) {
        // Joins with the platform separator, so "a" and "b" give "a/b" on Android.
        return new File(parent, child).getPath();
    }

    /**
     * With parents set, missing parent directories are created too.
     */
    public static boolean createDirectory(String dir, boolean parents) {
        File file = new File(dir);
        // Both return false when the directory already exists, so false alone does not mean the
        // directory is missing.
        return parents ? file.mkdirs() : file.mkdir();
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean delete(String path) {
        // Returns false when nothing was removed, including a missing file or a non-empty
        // directory.
        return new File(path).delete();
    }

    public static void deleteFiles(String[] paths) {
        for (String path : paths) {
            // Each result is ignored, so one failed delete does not stop the rest, while a null
            // array throws NullPointerException.
            delete(path);
        }
    }

    public static void rename(File from, File to) throws IOException {
        // File.renameTo signals failure only by returning false, so it is turned into an exception
        // that callers cannot overlook.
        if (!from.renameTo(to)) {
            throw new IOException("Could not rename " + from + " to " + to);
        }
    }

    public static void writeToFile(String path, String data) throws IOException {
        // Truncates an existing file rather than appending to it.
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(data.getBytes(StandardCharsets.UTF_8));
        }
    }

    public static void writeString(String path, String data) throws IOException {
        writeToFile(path, data);
    }

    public static String readString(String path) throws IOException {
        // A 1024-byte chunk, so a 5000-byte file takes five reads.
        return readFile(path, new byte[1024]);
    }

    /**
     * The buffer is the chunk size; the whole file is read whatever its length.
     */
    public static String readFile(String path, byte[] buffer) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readStream(in, buffer);
        }
    }

    /**
     * Reads to the end of the stream, one buffer at a time.
     */
    public static String readStream(InputStream in, byte[] buffer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding happens once at the end, so a multi-byte UTF-8 character split across two
        // chunks still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
