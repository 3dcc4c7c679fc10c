package com.ixderex.music.model;

/**
 * Region codes of the catalogue; the name is the code the service sends.
 */
public enum Region {
    MAN, HK, TW, INT, US, KR, JP, SG, MY, OTHER
}
