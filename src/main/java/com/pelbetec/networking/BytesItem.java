/*
 * Pairs a byte array with its length, taken once at construction, so package code can read both
 * back.
 */
package com.pelbetec.networking;

/**
 * Holds a byte array together with its length.
 */
public class BytesItem {
    private byte[] bytes;
    private long length;
    public BytesItem(byte[] bytes){
        this.bytes = bytes;
        // A null array counts as zero bytes.
        if(bytes == null){
            this.length = 0;
        }
        else{
            this.length = bytes.length;
        }
    }
    long getLength(){
        return length;
    }
    byte[] getBytes(){
        return bytes;
    }
}
