/*
 * Describes one file to send: a name with either a byte array or an InputStream, plus a length.
 * The constructor used sets hasStream, which tells package code which of the two getters holds the
 * data.
 */
package com.pelbetec.networking;

import java.io.InputStream;

/**
 * Used by the Parameters class through put(key, FileItem[]). Holds a file name together with either a byte array or an InputStream and its length.
 */
public class FileItem {
    private InputStream inputStream;
    private String fileName;
    private long length;
    private byte[] bytes;
    private boolean hasStream;

    public FileItem(String fileName, byte[] bytes) {
        this.fileName = fileName;
        this.bytes = bytes;
        if (bytes == null) {
            this.length = 0;
        } else {
            this.length = bytes.length;
        }
        this.hasStream = false;
    }

    public FileItem(String fileName, long length, InputStream inputStream) {
        this.fileName = fileName;
        this.inputStream = inputStream;
        // A null stream or a negative length becomes zero; otherwise the given length is kept as
        // is, never checked against the stream.
        if (inputStream == null || length < 0) {
            this.length = 0;
        } else {
            this.length = length;
        }
        this.hasStream = true;
    }

    boolean hasStream() {
        return hasStream;
    }

    long getLength() {
        return length;
    }

    String getFileName() {
        // A null name reads back as an empty string.
        if (fileName == null) {
            return "";
        } else {
            return fileName;
        }
    }

    InputStream getInputStream() {
        return inputStream;
    }

    byte[] getBytes() {
        return bytes;
    }
}
