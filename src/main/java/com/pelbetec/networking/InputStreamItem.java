/*
 * Pairs an InputStream with a length supplied by the caller, for package code to read back.
 */
package com.pelbetec.networking;

import java.io.InputStream;

/**
 * Holds an InputStream together with its length.
 */
public class InputStreamItem {
    private InputStream inputStream;
    private long length;
    public InputStreamItem(long length, InputStream inputStream){
        this.inputStream = inputStream;
        // A null stream or a negative length is stored as zero, so the length is never negative.
        if(inputStream == null || length < 0){
            this.length = 0;
        }
        else{
            this.length = length;
        }
    }
    InputStream getInputStream(){
        return inputStream;
    }
    long getLength(){
        return length;
    }
}
