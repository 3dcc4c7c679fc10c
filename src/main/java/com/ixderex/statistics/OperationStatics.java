/*
 * Builds operation reports for a command id and pushes them on construction, either from a song
 * plus an extra int4 value or from a single long value. parseBitrate separately turns a file type
 * label into a kbps figure.
 */
package com.ixderex.statistics;

import com.ixderex.music.model.Music;

public class OperationStatics extends StaticsXmlBuilder{
    
    private long lastSongId = -1;
    private long lastArtistId = -1;
    

    public OperationStatics(int commandId, Music song, int int4) {
        super(commandId);
        // With a null song the item is never closed or pushed; only the header stays in the
        // buffer.
        if(song == null){
            StatLog.logError("OperationStatics","songInfo is null.");
            return;
        }
        
        addValue("int1", song.mId); //歌曲ID
        addValue("int2", song.mArtistId);
        addValue("int4", int4);

        EndBuildXml(true);
    }

    

    public OperationStatics(int commandId, long value) {
        super(commandId);
        addValue("int1", value);
        EndBuildXml(true);
    }



    @Override
    public void EndBuildXml(boolean flag) {
        super.EndBuildXml(flag);
    }
    


    @Override
    public void EndBuildXmlNotPush() {
        super.EndBuildXmlNotPush();
    }
    
    /**
     * Returns 128 to 320 for the MP3 labels and 700 for the FLAC label; null or any other label
     * gives 0.
     */
    public static int parseBitrate(String filetype){
        if("MP3-128K-FTD".equals(filetype))
            return 128;
        else if("MP3-192K-FTD".equals(filetype))
            return 192;
        else if("MP3-256K-FTD".equals(filetype))
            return 256;
        else if("MP3-320K-FTD".equals(filetype))
            return 320;
        else if("FLAC-1000K-FTD".equals(filetype))
            return 700;
        else
            return 0;
    }
    

}
