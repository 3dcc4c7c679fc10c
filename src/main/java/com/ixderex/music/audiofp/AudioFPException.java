/*
 * Checked exception holding a numeric error code and a description, which also becomes the
 * exception message; three code constants are defined.
 */
package com.ixderex.music.audiofp;

public class AudioFPException extends Exception {

    public static final int ERROR_UNKNOWN = 0xFF;
    public static final int ERROR_FILE_UNREADABLE = 1;
    public static final int ERROR_FILE_NOT_EXIST = 2;
    public String ErrorDescription = null;
    public int ErrorCode = 0;

    public AudioFPException(int ErrorCode, String ErrorDescription) {
        super(ErrorDescription);
        this.ErrorCode = ErrorCode;
        this.ErrorDescription = ErrorDescription;
    }
}
