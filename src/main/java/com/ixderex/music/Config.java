package com.ixderex.music;

public class Config {

    /**
     * Encoding of request parameters and reply bodies.
     */
    public static final String ENCODING = "UTF-8";
}
