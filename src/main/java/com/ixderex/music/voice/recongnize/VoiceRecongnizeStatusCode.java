/*
 * Holds integer error codes for voice recognition outcomes; disconnect is the only negative value
 * and 10 is the catch-all code.
 */
package com.ixderex.music.voice.recongnize;

public class VoiceRecongnizeStatusCode {
    public static final int ERROR_CANCEL               = 0;
    public static final int ERROR_NETWORK_DISCONNECT   = -1;
    public static final int ERROR_NETWORK_INTERNAL     = 1;
    public static final int ERROR_NETWORK_TIMEOUT      = 2;
    
    public static final int ERROR_PID            = 9;
    public static final int ERROR_OTHER                = 10;
}
