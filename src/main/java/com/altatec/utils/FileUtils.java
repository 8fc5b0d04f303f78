package com.altatec.utils;

import java.io.File;

/**
 * Miscellaneous file helpers.
 */
public final class FileUtils {
    /**
     * Recursively deletes a directory tree.
     *
     * @param fileOrDirectory
     *            A File to delete - directories will be recursed.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        // A null argument is a no-op.
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                File[] children = fileOrDirectory.listFiles();
                // listFiles returns null on an I/O error; the children are then skipped and the
                // delete below fails on the still non-empty directory.
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            }
            // Runs after the children so a directory is already empty when deleted. The boolean
            // result is ignored, so a failed delete goes unreported.
            fileOrDirectory.delete();
        }
    }

    /**
     * Helper to get a file path string for display with fallback for null Files.
     *
     * @param f
     *            The file.
     * @param defaultValue
     *            The fallback string when f is null
     *
     * @return The absolute path or the passed in fallback value.
     */
    public static String getAbsolutePath(File f, String defaultValue) {
        return f != null ? f.getAbsolutePath() : defaultValue;
    }

    /**
     * Helper to get a file path string for display with fallback for null Files.
     *
     * @param f
     *            The file.
     *
     * @return The absolute path or the string "null".
     */
    public static String getAbsolutePath(File f) {
        // Falls back to the literal text "null", the same text string concatenation prints for a
        // null reference.
        return getAbsolutePath(f, "null");
    }

    /**
     * Check if path is a directory.
     *
     * @param path
     *            The path to check.
     *
     * @return true If the path exists and is a directory.
     */
    public static boolean isDirectory(File path) {
        return path != null && path.isDirectory();
    }

    /**
     * Check if a path is a file.
     *
     * @param path
     *            The path to check.
     *
     * @return true If the path exists and is a file.
     */
    public static boolean isFile(File path) {
        return path != null && path.isFile();
    }
}
