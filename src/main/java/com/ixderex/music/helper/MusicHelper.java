/*
 * Static helpers that bound a paging size and build a song's local file name from its metadata.
 */
package com.ixderex.music.helper;

import com.ixderex.utils.FileUtil;
import com.ixderex.utils.TextUtil;

public class MusicHelper {
	
	/**
	 * Clamps the request: 0 or negative becomes 20, 100 or more becomes 100, so 50 stays 50 and
	 * 250 becomes 100.
	 */
	public static int getPageSize(int pageSize) {
		if (pageSize <= 0)
			pageSize = 20;
		else if (pageSize >= 100)
			pageSize = 100;
		return pageSize;
	}
	
	
	/**
	 * Joins album, title, artist, artist id and quality in that order with "-", skipping empty
	 * parts, then appends extension with no separator, so it must carry its own dot. Album "A",
	 * title "T", quality "128" and ".mp3" give "A-T-128.mp3" before filtering.
	 */
	public static String generateFileName(String quality, String title, String artist, String album, String artistid, String extension) {
		StringBuilder builder = new StringBuilder();

        if (!TextUtil.isEmpty(album)) {
            builder.append(album);
        }

        if (!TextUtil.isEmpty(title)) {
            if (!TextUtil.isEmpty(builder)) {
                builder.append("-");
            }
            builder.append(title);
        }

        if (!TextUtil.isEmpty(artist)) {
            if (!TextUtil.isEmpty(builder)) {
                builder.append("-");
            }
            builder.append(artist);
        }

        if (!TextUtil.isEmpty(artistid)) {
            if (!TextUtil.isEmpty(builder)) {
                builder.append("-");
            }
            builder.append(artistid);
        }

        if (!TextUtil.isEmpty(quality)) {
            if (!TextUtil.isEmpty(builder)) {
                builder.append("-");
            }
            builder.append(quality);
        }
        
        if(!TextUtil.isEmpty(extension)) {
        	builder.append(extension);
        }       
        
        return FileUtil.filterFileName(builder.toString());
	}

}
