package com.pelbetec.networking;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * An object of this class is used when calling the methods of the AsyncConnection class that require to have Parameters. Parameters class is a sub-class of HashMap for simplicity and easy function.
 */
public class Parameters extends HashMap<String, Object> {

    /**
     * Does not store the byte[]; the value is only returned.
     * <p/>
     * Use {@link #put(String, FileItem[])} instead.
     *
     * @param key  The reference key that is attached to the byte[].
     * @param value An instance of the byte[].
     */
    @Deprecated
    public Object put(String key, byte[] value) {
        // The byte array is neither stored nor wrapped, so the key is absent from the map
        // afterwards.
        return value;
    }

    /**
     * Does not store the InputStream; the value is only returned.
     * <p/>
     * Use {@link #put(String, FileItem[])} instead.
     *
     * @param key  The reference key that is attached to the  InputStream object.
     * @param value An instance of the InputStream.
     */
    @Deprecated
    public Object put(String key, InputStream value) {
        // The stream is neither stored nor read, so the key is absent from the map afterwards.
        return value;
    }

    /**
     * Put a String object into the mapping of the Parameters for a supplied key.
     * This is the easiest way of providing parsable parameters to be sent along with
     * requests for POST, PUT e.t.c methods.
     *
     * @param key  The reference key that is attached to the String.
     * @param value An instance of the String.
     */
    public Object put(String key, String value) {
        // Returns the new value, unlike HashMap.put, which returns the previous one.
        super.put(key, value);
        return value;
    }

    /**
     * Put an instance of the File object into the mapping of the Parameters for a supplied key.
     * The parameter value is of type File.
     *
     * @param key  The reference key that is attached to the File.
     * @param file An instance of the File.
     * @throws IOException if file is null, does not exist or cannot be read
     */
    public Object put(String key, File file) throws IOException {
        // Checks run in order: null, existence, readability. Any failure leaves the map unchanged.
        if (file == null) {
            throw new IOException("file == null");
        }

        if (!file.exists()) {
            throw new IOException(file.getAbsolutePath() + ": File not found");
        }

        if (!file.canRead()) {
            throw new IOException(file.getAbsolutePath() + ": open failed: Permission denied");
        }

        super.put(key, file);
        return file;
    }

    /**
     * Put each File of the array into the mapping of the Parameters under the key "key[index]".
     *
     * @param key   The reference key that is attached to the File[].
     * @param files An array of File objects.
     * @throws IOException if the array or one of its files is null, does not exist or cannot be read
     */
    public Object put(String key, File[] files) throws IOException {
        // Every file is checked in a first pass so that a bad file anywhere leaves the map
        // unchanged. Storing while checking could leave only some of the keys.
        if (files == null) {
            throw new IOException("files == null");
        }

        int index = 0;

        for (File file : files) {
            if (file == null) {
                throw new IOException("file at index " + index + " == null");
            }

            if (!file.exists()) {
                throw new IOException(file.getAbsolutePath() + ": File not found");
            }

            if (!file.canRead()) {
                throw new IOException(file.getAbsolutePath() + ": open failed: Permission denied");
            }

            //increment index
            index++;
        }

        //reset index
        index = 0;

        for (File file : files) {
            // For key "photos" and two files the entries are "photos[0]" and "photos[1]". The bare
            // key is never stored. An earlier, longer array leaves its higher indexes in place.
            super.put(key + "[" + index + "]", file);
            //increment index
            index++;
        }

        return files;
    }

    /**
     * Put each FileItem of the array into the mapping of the Parameters under the key "key[index]".
     *
     * @param key   The reference key that is attached to the FileItem[].
     * @param items An array of FileItem objects.
     */
    public Object put(String key, FileItem[] items) {
        // A null array fails in the loop with NullPointerException. Null items are stored as they
        // are, with no checks.
        int index = 0;

        for (FileItem item : items) {
            super.put(key + "[" + index + "]", item);
            //increment index
            index++;
        }

        return items;
    }
}
