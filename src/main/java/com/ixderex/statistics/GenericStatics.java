/*
 * Builds and pushes a generic report for any command id, filling the int1, int2, string1 and
 * string2 slots and closing with EndBuildXml(true).
 */
package com.ixderex.statistics;

public class GenericStatics extends StaticsXmlBuilder {

    private final String int1Key = "int1";
    private final String int2Key = "int2";
    private final String int3Key = "int3";
    private final String string1Key = "string1";
    private final String string2Key = "string2";

    /**
     * songId goes to int1, n2 to int2 and s2 to string1 unencoded.
     */
    public GenericStatics(int commandId, int songId, String s2, int n2, String string2) {
        super(commandId);
        addValue(int1Key, songId);
        addValue(int2Key, n2);
        addValue(string1Key, s2);
        // string2 is written encoded
        addValue(string2Key, string2, true);
        EndBuildXml(true);
    }
}
