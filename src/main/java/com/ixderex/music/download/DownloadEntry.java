package com.ixderex.music.download;

import com.ixderex.music.model.Music;

/**
 * Stores information about an individual download.
 */
public class DownloadEntry {
	/**
	 * The ID of the download entry.
	 */
	int mId;

	/**
	 * The URI to be downloaded.
	 */
	String mUrl;

	/**
	 * Digest of URI to be downloaded.
	 */
	String mUrlDigest;
	
	/**
	 * The name of the download .
	 */
	String mTrackTitle;
	String mAlbum;
	String mArtist;
	
	String mArtistAvatar;
	/**
	 * 歌词文件路径
	 */
	String mLyricUrl;

	/**
	 * The name of the file to be saved.
	 */
	String mFileName;

	/**
	 * The directory the file is saved to.
	 */
	String mSavePath;

	/**
	 * The name of the file to be saved.
	 */
	String mSaveName;

	/**
	 * The postfix of the file determines to save.
	 */
	String mPostFix;
	
	/**
	 * True if the file is exist,false otherwise.
	 */
	boolean isExist;
	
	/** from ms. */
	long mAddedTime;

	/** from ms. */
	long mLastMod;

	/** Whether the downloads should be visible in the UI.. */
	int mVisibility;

	/** The current control state of the download. */
	int mUserAction;

	/** The current status of the download. */
	int mDownloadStatus;

	/**
	 * The status that was last notified.
	 */
	int mNotifiedStatus = 700;
	
    /** The total size of the download. */
    long mTotalBytes;

    /**  The size of the download so far. */
    long mCurrentBytes;

    
    /**  Whether or not this download been scanned by the media scanner.   */
    boolean mMediaScanned;

    /** 标记下载线程是否存在,TRUE存在, FALSE不存在*/
    volatile boolean mHasActiveThread = false;

    /** 下载地址保存路径 */
    String mData;

    long mMusicId;

    boolean mIsHD;

    boolean mIsLossless;

    String mMusicVersion;
    
    /** 当前歌曲比特率*/
    String bitrate;
    
    /**
     * Printed by toString, so the thread's own toString shows up in every log of this entry.
     */
    DownloadThread mDownloadThread = null;
    
	Music mMusic;
	
	/**
	 * 在下载队列中
	 */
	boolean isPending = false;
	
	/**
	 * 正在运行
	 */
	boolean isRunning = false;
	
	/** MP3 File Type */
	int mFileType;
    /**
     * Starts mFileType at -1. The full constructor never sets it, so entries built that way keep
     * the int default of 0.
     */
    DownloadEntry() {
    	mFileType = -1;
    }

    /**
     * Copies every argument into its field. mData, mIsHD, mIsLossless, mMusicVersion, mMusic and
     * isExist keep their defaults until assigned elsewhere.
     */
    DownloadEntry(int id, String uri, String urlDigest,
    		 String trackTitle, String artist, String album, String artistAvatar,
    		 String lyricUrl, String savePath, String fileName, String saveName,
    		 String postFix, long addedTime, long lastMod, 
    		 int visibility, int userAction, int downloadStatus,
    		 long totalBytes, long currentBytes, boolean mediaScanned,
    		 long musicId, String bitrate) {

    	mId = id;
    	mUrl = uri;
    	mUrlDigest = urlDigest;
    	mTrackTitle = trackTitle;
    	mArtist = artist;
    	mAlbum = album;
    	mArtistAvatar = artistAvatar;
    	mLyricUrl = lyricUrl;
    	mSavePath = savePath;
    	mFileName = fileName;
    	mSaveName = saveName;
    	mPostFix = postFix;
    	mLastMod = lastMod;
    	mAddedTime = addedTime;
    	mVisibility = visibility;
    	mUserAction = userAction;
    	mDownloadStatus = downloadStatus;
    	mTotalBytes = totalBytes;
    	mCurrentBytes = currentBytes;
    	mMediaScanned = mediaScanned;
    	mMusicId = musicId;
    	this.bitrate = bitrate;

    }
    /**
     * Some labels differ from the field names: mSingerImg is mArtistAvatar, mControl is
     * mUserAction, mStatus is mDownloadStatus and mSongId is mMusicId. bitrate, mIsHD and
     * mIsLossless are not printed.
     */
    @Override
    public String toString() {
        return "DownloadInfo [mId=" + mId + ", mUrl=" + mUrl
                + ", mUrlDigest=" + mUrlDigest
                + ", mTrackTitle=" + mTrackTitle
                + ", mAlbum=" + mAlbum
                + ", mArtist=" + mArtist
                + ", mSingerImg=" + mArtistAvatar
                + ", mLyricUrl=" + mLyricUrl 
                + ", mFileName=" + mFileName
                + ", mSavePath=" + mSavePath
                + ", mSaveName=" + mSaveName
                + ", mPostFix=" + mPostFix
                + ", isExist=" + isExist
                + ", mAddedTime=" + mAddedTime
                + ", mLastMod=" + mLastMod
                + ", mVisibility=" + mVisibility
                + ", mControl=" + mUserAction
                + ", mStatus=" + mDownloadStatus 
                + ", mTotalBytes=" + mTotalBytes
                + ", mCurrentBytes=" + mCurrentBytes
                + ", mMediaScanned=" + mMediaScanned
                + ", mHasActiveThread=" + mHasActiveThread
                + ", mData=" + mData
                + ", mSongId=" + mMusicId
                + ", mSongVersion=" + mMusicVersion
                + ", mDownloadThread=" +mDownloadThread
                +"]";
    }

    /**
     * Overwrites the same fields as the full constructor, including mId, except bitrate. The
     * bitrate from construction is kept, so the music id and bitrate pair used for lookups stays
     * the same.
     */
    void update(int id, String uri, String urlDigest,
   		 String trackTitle, String artist, String album, String artistAvatar,
   		 String lyricUrl,  String savePath, String fileName, String saveName,
   		 String postFix, long addedTime, long lastMod, 
   		 int visibility, int userAction, int downloadStatus,
   		 long totalBytes, long currentBytes, boolean mediaScanned,
   		 long musicId) {
    		
    	mId = id;
    	mTrackTitle = trackTitle;
    	mArtist = artist;
    	mAlbum = album;
    	mArtistAvatar = artistAvatar;
    	mLyricUrl = lyricUrl;
    	mSavePath = savePath;
    	mFileName = fileName;
    	mSaveName = saveName;
    	mPostFix = postFix;
    	mLastMod = lastMod;
    	mAddedTime = addedTime;
    	mVisibility = visibility;
    	mUserAction = userAction;
    	mDownloadStatus = downloadStatus;
    	mTotalBytes = totalBytes;
    	mCurrentBytes = currentBytes;
    	mMediaScanned = mediaScanned;
		mUrl = uri;
		mUrlDigest = urlDigest;
		mMusicId = musicId;
	}
    
	public int getId() {
		return mId;
	}
	
	public String getTrackTitle() {
		return mTrackTitle;
	}
	
	public String getAlbum() {
		return mAlbum;
	}
	
	public String getArtist() {
		return mArtist;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getSavePath() {
		return mSavePath;
	}
	/**
	 * Returns mData, not mSavePath joined with mFileName. It is null until mData is assigned.
	 */
	public String getFullPath() {
		return mData;
	}
	
	public String getPostFix() {
		return mPostFix;
	}
	
	
	public int getDownloadStatus() {
		return mDownloadStatus;
	}
	public long getMusicId() {
		return mMusicId;
	}
	public String getUrl() {
		return mUrl;
	}
	public boolean isHD() {
		return mIsHD;
	}
	public boolean isLossless() {
		return mIsLossless;
	}
	public String getMusicVersion() {
		return mMusicVersion;
	}
	public String getLyricUrl() {
		return mLyricUrl;
	}
	
	public long getTotalBytes() {
		return mTotalBytes;
	}
	
	public long getCurrentBytes() {
		return mCurrentBytes;
	}
	
	/**
	 * DownloadManager uses this with the music id to address the entry. An empty value makes pause
	 * and resume calls for this entry do nothing.
	 */
	public String getBitrate() {
		return bitrate;
	}
	
	public String getArtistAvatar() {
		return mArtistAvatar;
	}
	
	public long getAddedTime() {
		return mAddedTime;
	}

	public int getFileType() {
		return mFileType;
	}
}
