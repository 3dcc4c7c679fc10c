package com.ixderex.music.model;

/**
 * Gender of an artist; the name is the value the service sends.
 */
public enum Sex {
    MALE, FEMALE, GROUP
}
