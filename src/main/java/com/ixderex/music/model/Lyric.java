/*
 * Parses LRC-style lyric text into LyricSentence entries ordered by start time and answers index
 * queries over them. Text comes from a file through init(File), read as UTF-8, or from a string
 * through the constructor or init(String). Each trimmed line goes to parseLine, which turns time
 * tags into sentences through parseTime and picks up the overall offset through parseOffset. After
 * parsing, the list is sorted and each sentence's end time is derived from the next start. A
 * weakly held ParserHandler must still be reachable or parsing is skipped.
 */
package com.ixderex.music.model;

import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Lyric {
    /**
     * Callbacks for parsing progress: onInit before lines are read, onError when no timed line was
     * found, and onComplete only from init(File); their return values are not used here.
     */
    public interface ParserHandler {
        
        /** int error code*/
        public static int ERROR_PARSE_FAIL = 1;
        public static int ERROR_PATH_INVALID = 2;
        
        public boolean onInit();
        public boolean onError(int error);
        public boolean onComplete(Lyric lyric);
        
    }
    
    private File mLyricFile; 
    private String mLyricFilePath;
    /**
     * Starts at -1 and is only read back through getAudioId.
     */
    private long mAudioId = -1;
    /**
     * Treated as seconds; while it is 0 the last sentence stays open-ended (see init(String)).
     */
    private long mDuration;
    /**
     * The offset given by the lyric's own offset tag; it is only written while still 0, and
     * adjustTime uses it as the base.
     */
    private int mOverallOffset = 0;
    /**
     * The offset in effect: the parsed overall offset, or that plus the amount given to
     * adjustTime; being public, callers can also write it directly.
     */
    public int mOffset = 0;
    /**
     * Starts at -1 and is read by getCurIndex, isFirst and isLast.
     */
    private int mCurrentIndex = -1;
    private boolean initDone = false;
    /**
     * Sentences are appended, so a second init call adds to those already parsed.
     */
    private ArrayList<LyricSentence> mSentences = new ArrayList<LyricSentence>();
    
    public static final String AR = "ar";
    public static final String TI = "ti";
    public static final String AL = "al";
    public static final String BY = "by";
    public static final String OFFSET = "offset";
    
    private static final String TAG = "Lyric";
    /**
     * Lazily matches the text between each '[' and the next ']', brackets excluded, so
     * "[00:01.00][ar:X]" yields "00:01.00" and then "ar:X".
     */
    private static final Pattern pattern = Pattern.compile("(?<=\\[).*?(?=\\])");
    
    /**
     * Once the handler has been garbage collected, both init methods return without parsing or
     * calling back.
     */
    private WeakReference<ParserHandler> mParserHandler;
    
   
    public Lyric(WeakReference<ParserHandler> handler) {
        mParserHandler = handler;
    }
    
    /**
     * Parses at once; initDone becomes true even when init returned early for empty text or a
     * missing handler.
     */
    public Lyric(String lyricContent, WeakReference<ParserHandler> handler) {
        mParserHandler = handler;
        init(lyricContent);
        initDone = true;
    }
    
    /**
     * Reads the whole file as UTF-8 lines joined by "\n", parses them through init(String), then
     * calls onComplete. When the handler is gone it returns before reading, with no callback at
     * all.
     */
    public void init(File mFile) {
        
        if (null == mParserHandler) {
            return;
        }
        
        ParserHandler handler = mParserHandler.get();
        if(null == handler) {
            return;
        }
        BufferedReader mReader = null;
        this.mLyricFile = mFile;
        // reported to the handler; null when reading the file failed
        Lyric lyric = this;
        try {
            mReader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(mFile), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String mLine = null;
            while ((mLine = mReader.readLine()) != null) {
                sb.append(new String(mLine.getBytes(), "UTF-8")).append("\n");
            }
            init(sb.toString());
            initDone = true;
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
            lyric = null;
        } finally {
            try {
                mReader.close();
            } catch (Exception e) {
               LogUtil.d(TAG, e.toString());
            }
        }
        handler.onComplete(lyric);
    }
    /**
     * Empty text or a missing handler returns before onInit, so the handler hears nothing in those
     * cases.
     */
    public void init(String lyricContent) {
        
        if (TextUtil.isEmpty(lyricContent)) {
            return;
        }

        if (null == mParserHandler) {
        	LogUtil.i(TAG, "ParserLyric mParserHandler is null");
            return;
        }
        
        ParserHandler handler = mParserHandler.get();
        if(null == handler) {
        	LogUtil.i(TAG, "ParserLyric parserHandler is null");
            return;
        }
        
        LogUtil.i(TAG, "ParserLyric onInit");
        handler.onInit();
        BufferedReader mReader = null;
        try {
        	try {
        		mReader = new java.io.BufferedReader(new java.io.StringReader(lyricContent));
        	} catch (OutOfMemoryError e) {
        		LogUtil.d(TAG, "OutOfMemoryError Lyric Content Length : " + lyricContent.length());
        		LogUtil.e(TAG, "OutOfMemoryError : " + e.getMessage());
        		return;
        	}
            String mLine = null;
            // Each line is trimmed first, so blank lines become "" and are skipped by parseLine.
            while ((mLine = mReader.readLine()) != null) {
                mLine = mLine.trim();
                parseLine(mLine);
            }
            mReader.close();
            // A line can list several time tags, and tags can appear out of order, so sorting by
            // start time must come before the end times are derived.
            Collections.sort(mSentences, new Comparator<LyricSentence>() {
                @Override
                public int compare(LyricSentence object1, LyricSentence object2) {
                    return (int) (object1.getFromTime() - object2.getFromTime());
                }
            });
            // With no timed sentence the handler gets onError(0) and no end times are set.
            if (mSentences.size() == 0) {
                handler.onError(0);
                return;
            }
            int size = mSentences.size();
            // Each sentence ends 1 ms before the next one starts: starts of 1000 and 5000 give the
            // first a toTime of 4999.
            for (int i = 0; i < size; i++) {
                LyricSentence current = null;
                if (i + 1 < size) {
                    current = mSentences.get(i + 1);
                }
                LyricSentence lyricSentence = mSentences.get(i);
                if (current != null) {
                    lyricSentence.setToTime(current.getFromTime() - 1);
                }
            }
            // The last sentence ends one second after mDuration: a duration of 200 gives 201000
            // ms.
            mSentences.get(mSentences.size() - 1).setToTime(mDuration == 0 ? Long.MAX_VALUE : mDuration * 1000 + 1000);
            return;
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }
        
    }
    
    /**
     * Splits one line into its bracketed tags and the text they label. Consecutive tags share the
     * text after them, so "[00:01.00][00:05.00]Hi" adds "Hi" at 1000 and at 5000 ms. When text
     * sits between tags, the pending tags take that text, so "[00:01]A[00:03]B" adds "A" at 1000
     * and "B" at 3000.
     */
    private void parseLine(String line) {
        if (line.equals("")) {
            return;
        }
        Matcher matcher = pattern.matcher(line);
        List<String> tagList = new ArrayList<String>();
        int mIndexBegin = -1;
        int mIndexEnd = -1;
        // mIndexBegin is the '[' of the previous tag and mIndexEnd its inner length, so that tag
        // ends at mIndexBegin + mIndexEnd + 2. In "[00:01]A[00:03]B" the second tag starts at 8,
        // and 8 - 0 > 5 + 2, so the text is substring(7, 8) = "A".
        while (matcher.find()) {
            String msg = matcher.group();
            int mTagStartIndex = line.indexOf("[" + msg + "]");
            if (mIndexBegin != -1 && mTagStartIndex - mIndexBegin > mIndexEnd + 2) {
                String content = line.substring(mIndexBegin + mIndexEnd + 2, mTagStartIndex);
                for (String tag : tagList) {
                    long fromTime = parseTime(tag);
                    if (fromTime != -1) {
                        mSentences.add(new LyricSentence(content, fromTime));
                    }
                }
                tagList.clear();
            }
            mIndexBegin = mTagStartIndex;
            mIndexEnd = msg.length();
            tagList.add(msg);
        }
        // A line with no bracketed tag at all, plain text, adds nothing.
        if (tagList.isEmpty()) {
            return;
        }
        // Errors here, such as a non-numeric offset value thrown from parseOffset, are swallowed,
        // and the rest of the line is dropped.
        try {
            int contentLength = mIndexBegin + mIndexEnd + 2;
            if (contentLength > line.length()) {
                contentLength = line.length();
            }
            String content = line.substring(contentLength);
            // While mOverallOffset is 0, a textless tag line only looks for an offset, setting
            // mOverallOffset and mOffset, and adds no sentence; otherwise it adds an empty sentence.
            if (content.equals("") && mOverallOffset == 0) {
                // tags without text may carry the overall offset
                for (String tag : tagList) {
                    // Metadata tags such as "ti:Song" give Integer.MAX_VALUE and are skipped; the
                    // first offset tag found ends the line.
                    int offset = parseOffset(tag);
                    if (offset == Integer.MAX_VALUE) {
                        continue;
                    }
                    mOverallOffset = offset;
                    setOffset(offset);
                    return;
                }
            } else {
                for (String tag : tagList) {
                    long fromTime = parseTime(tag);
                    if (fromTime != -1) {
                        mSentences.add(new LyricSentence(content, fromTime));
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    
    // return millisecond
    private long parseTime(String time) {
        // Two parts read as mm:ss, "03:25" gives 205000; three as mm:ss.f, where a fraction of
        // fewer than three digits is hundredths, "01:02.34" gives 62340, else milliseconds,
        // "01:02.345" gives 62345.
        String mTimes[] = time.split("\\:|\\.");
        // -1 means the tag is not a time; a tag without ':' or '.', such as "Intro", produces no
        // sentence.
        if (mTimes.length < 2) {
            return -1;
        } else {
            switch (mTimes.length) {
                case 2:
                    try {
                        // An "offset:NNN" tag reaching this point while mOverallOffset is 0 sets
                        // only mOverallOffset, not mOffset, unlike the tag-only path in parseLine.
                        // The ar, ti, al and by tags are ignored regardless of case.
                        if (mOverallOffset == 0 && mTimes[0].equalsIgnoreCase(OFFSET)) {
                            mOverallOffset = Integer.parseInt(mTimes[1]);
                            LogUtil.d(TAG, "++++the offset is：" + mOverallOffset);
                            return -1;
                        } else if (mTimes[0].equalsIgnoreCase(AR)) {
                            return -1;
                        } else if (mTimes[0].equalsIgnoreCase(TI)) {
                            return -1;
                        } else if (mTimes[0].equalsIgnoreCase(AL)) {
                            return -1;
                        } else if (mTimes[0].equalsIgnoreCase(BY)) {
                            return -1;
                        }
                        int index0 = Integer.parseInt(mTimes[0]);
                        int index1 = Integer.parseInt(mTimes[1]);
                        // Seconds must lie between 0 and 59; the throw is caught just below and
                        // becomes -1, as does any non-numeric part.
                        if (index0 < 0 || index1 < 0 || index1 >= 60) {
                            throw new RuntimeException("数字不合法!");
                        } else {
                            // The 1000L keeps the multiplication in long arithmetic.
                            return (1000L * (60 * index0 + index1));
                        }
                    } catch (Exception e) {
                        return -1;
                    }
                case 3:
                    try {
                        int index0 = Integer.parseInt(mTimes[0]);
                        int index1 = Integer.parseInt(mTimes[1]);
                        int index2 = Integer.parseInt(mTimes[2]);
                        if (index0 < 0 || index1 < 0 || index1 >= 60 || index2 < 0 || index2 > 999) {
                            throw new RuntimeException("数字不合法!");
                        } else {
                            return (1000L * (60 * index0 + index1) + (mTimes[2].length() >= 3 ? index2 : 10 * index2));
                        }
                    } catch (Exception e) {
                        return -1;
                    }
                default:
                    return -1;
            }
        }
    }
    
    /**
     * Returns the number after "offset:", matched regardless of case, or Integer.MAX_VALUE as the
     * no-offset marker for any other tag. A non-numeric value throws NumberFormatException to the
     * caller.
     */
    private int parseOffset(String offset) {
        String mTmpString[] = offset.split("\\:");
        if (mTmpString.length != 2) {
            return Integer.MAX_VALUE;
        }
        if (mTmpString[0].equalsIgnoreCase("offset")) {
            int mMillis = Integer.parseInt(mTmpString[1]);
            LogUtil.d(TAG, "整体的偏移量：" + mMillis);
            return mMillis;
        }
        return Integer.MAX_VALUE;
    }
    
    public File getLyricFile()
    { 
        return this.mLyricFile; 
    }
    
    public long getAudioId() 
   {
        return this.mAudioId; 
   }
   
    /**
     * Sets mOffset to the parsed overall offset plus the amount given, so calls do not add up: an
     * overall offset of 500 and an amount of 200 give 700. A lyric with exactly one sentence keeps
     * its offset.
     */
    public void adjustTime(int mOffset) {
        if (mSentences.size() == 1) { 
            return;
        } 
        setOffset(mOverallOffset + mOffset);
    }
   
    public void setOffset(int offset) {
        this.mOffset = offset;
    }
    
    public int getOffset() {
        return this.mOffset;
    }
    
    public boolean isInitDone() {
        return initDone;
    }
    
    public int getCurIndex() {
        return this.mCurrentIndex; 
    }
    
    public void setLyricPath(String path)  { this.mLyricFilePath = path; }
    public String getLyricPath()  { return this.mLyricFilePath; }
    
    
    /**
     * True when there are no sentences or mCurrentIndex is at or past the last index.
     */
    public boolean isLast() { 
       return  mSentences.size() == 0 ? true : mCurrentIndex + 1 >= mSentences.size();
    }
    
    public boolean isFirst() { 
        return  mSentences.size() == 0 ? true : mCurrentIndex <= 0;
    }
    
    /**
     * Returns the number of sentences, or -1 when the list is null or empty.
     */
    public int getMaxSentence() { 
        
        if (mSentences == null || mSentences.isEmpty()) {
            return -1;
           
        } 
        int result = 0;
        String strMax = mSentences.get(0).getContent();
       
        for(LyricSentence lyricSentence : mSentences){
            String mtmp = lyricSentence.getContent();
            if(mtmp.length() > strMax.length()){
                strMax = mtmp;
            }
            result++;
        }
        return result;
    }
    
    /**
     * A negative index or an empty list gives ""; an index past the end is clamped to the last
     * sentence.
     */
    public String getSentenceContent(int index) {
        if (index < 0 || mSentences == null || mSentences.isEmpty()) {
            return "";
        }
        if (index >= mSentences.size()) {
            return mSentences.get(mSentences.size() - 1).getContent();
        }
        return mSentences.get(index).getContent();
    }
    
    /**
     * Same clamping as getSentenceContent, but it returns null where that method returns "".
     */
    public LyricSentence getSentence(int index) {
        if (index < 0 || mSentences == null || mSentences.isEmpty()) {
            return null;
        }
        if (index >= mSentences.size()) {
            return mSentences.get(mSentences.size() - 1);
        }
        return mSentences.get(index);
    }
    
    public int getLines() { 
        return mSentences.size();
    }
    
    public ArrayList<LyricSentence> getTotalSentences(){ 
        
        return mSentences;
    }
    
    /**
     * The list is set to null only when it held sentences. Of the query methods, only getSentence,
     * getSentenceContent and getMaxSentence check the list for null.
     */
    public void clear() {
        mLyricFile = null;  
        mLyricFilePath = null;
        mParserHandler = null;
        if (mSentences != null && !mSentences.isEmpty()) {
            mSentences.clear();
            mSentences = null;
        }
    }
    
}
