/*
 * Plays a list of songs through one StreamPlayer, choosing which song to prepare next by a play
 * mode kept in shared preferences. The constructor keeps the player's existing completion listener
 * and installs its own listeners. Each finished track is first forwarded to that kept listener and
 * then advances the list. Song details the player reports replace the current song and go to an
 * optional list listener. Songs are matched by id, and each id is parsed as a long before it
 * reaches the player.
 */
package com.ixderex.music.player;

import android.content.Context;

import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.model.Music;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.List;
import java.util.Random;

public class StreamListPlayer
{

    private static final String TAG = StreamListPlayer.class.getSimpleName();

    /** 默认听歌码率 */
    private static final String DEFAULT_LISTEN_BITRATE = "MP3-128K-FTD";

    /** 播放模式 单曲循环 */
    public static final int PLAY_MODE_SINGLE = 1;

    /** 播放模式 列表循环 */
    public static final int PLAY_MODE_LIST = 2;

    /** 播放模式 随机循环 */
    public static final int PLAY_MODE_RANDOM = 3;

    private static final String LIST_PLAY_MODE = "list_play_mode";

    /**
     * The seed is fixed, so every instance draws the same sequence of random indices.
     */
    private final Random mRandom = new Random(19830901l);

    private String mBitrate;

    private Context mContext;

    private Music mSong;
    private List<Music> mSongs;
    private StreamPlayer mStreamPlayer;

    private StreamPlayer.OnCompletionListener mCompletionListener;
    private OnListPrepareListener mListPrepareListener;

    public StreamListPlayer(Context context, StreamPlayer streamPlayer)
    {
        this.mContext = context;
        this.mStreamPlayer = streamPlayer;
        // Captures the listener already on the player before replacing it, so a caller that set
        // one earlier still gets completion events through the inner listener.
        this.mCompletionListener = streamPlayer.getOnCompletionListener();
        this.mStreamPlayer.setOnCompletionListener(new OnCompletionListener());
        this.mStreamPlayer.setOnMusicListener(new OnMusicListener());
    }

    public void prepare(List<Music> songList, String first)
    {
        this.prepare(songList, first, DEFAULT_LISTEN_BITRATE);
    }

    public void prepare(List<Music> songList, Music first)
    {
        this.prepare(songList, first, DEFAULT_LISTEN_BITRATE);
    }

    public void prepare(List<Music> songList, String first, String bitrate)
    {
        if (CollectionUtil.isEmpty(songList))
        {
            throw new IllegalArgumentException("the songs is null");
        }
        if (TextUtil.isEmpty(first))
        {
            throw new IllegalArgumentException("the song is null");
        }
        // Finds the first song whose id equals first and delegates to the Music overload. If none
        // matches, nothing is prepared and no error is raised.
        for (Music music : songList)
        {
            if (first.equals(music.mId))
            {
                this.prepare(songList, music, bitrate);
                break;
            }
        }
    }

    public void prepare(List<Music> songList, Music first, String bitrate)
    {
        if (CollectionUtil.isEmpty(songList))
        {
            throw new IllegalArgumentException("the songs is null");
        }
        if (null == first || TextUtil.isEmpty(first.mId))
        {
            throw new IllegalArgumentException("the song is null");
        }
        // Keeps the caller's list object itself, so addList later appends to that same list.
        // Long.parseLong throws NumberFormatException for a non-numeric id.
        this.mSongs = songList;
        this.mSong = first;
        this.mBitrate = bitrate;
        // 准备播放
        this.mStreamPlayer.prepare(Long.parseLong(this.mSong.mId), bitrate);
    }

    public void addList(List<Music> songList)
    {
        // Throws when either list is null, or when both are empty. An empty addition to a
        // non-empty list is accepted and changes nothing.
        if (null == this.mSongs || null == songList || CollectionUtil.isEmpty(this.mSongs) && CollectionUtil.isEmpty(songList))
        {
            throw new IllegalArgumentException("the songs is null");
        }
        this.mSongs.addAll(songList);
    }

    public int position()
    {
        return this.mStreamPlayer.position();
    }

    public int duration()
    {
        return this.mStreamPlayer.duration();
    }

    public long downloadProgress()
    {
        return this.mStreamPlayer.downloadProgress();
    }

    public boolean isPlaying()
    {
        return this.mStreamPlayer.isPlaying();
    }

    public void start()
    {
        this.mStreamPlayer.start();
    }

    public void stop()
    {
        this.mStreamPlayer.stop();
    }

    public void pause()
    {
        this.mStreamPlayer.pause();
    }

    public void next()
    {
        LogUtil.d(TAG, "next");
        if (CollectionUtil.isEmpty(this.mSongs))
        {
            throw new IllegalArgumentException("StreamListPlayer songs is null");
        }
        // Single-song mode shares the list branch here, so an explicit next still moves on; only
        // onCompletion repeats a song.
        int playMode = this.getPlayMode();
        switch (playMode)
        {
            case PLAY_MODE_RANDOM:
            {
                // 随机
                this.mSong = this.mSongs.get(randomIndex(this.mSongs, this.mSong));
                break;
            }
            case PLAY_MODE_SINGLE:
            case PLAY_MODE_LIST:
            default:
            {
                this.mSong = this.mSongs.get(nextIndex(this.mSongs, this.mSong));
                break;
            }
        }
        this.mStreamPlayer.prepare(Long.parseLong(this.mSong.mId), this.mBitrate);
    }

    public void prev()
    {
        LogUtil.d(TAG, "prev");
        if (CollectionUtil.isEmpty(this.mSongs))
        {
            throw new IllegalArgumentException("StreamListPlayer songs is null");
        }
        // As in next(), single mode steps through the list, here backwards, while random mode
        // draws in the same way.
        int playMode = this.getPlayMode();
        switch (playMode)
        {
            case PLAY_MODE_RANDOM:
            {
                // 随机
                this.mSong = this.mSongs.get(randomIndex(this.mSongs, this.mSong));
                break;
            }
            case PLAY_MODE_SINGLE:
            case PLAY_MODE_LIST:
            default:
            {
                this.mSong = this.mSongs.get(prevIndex(this.mSongs, this.mSong));
                break;
            }
        }
        this.mStreamPlayer.prepare(Long.parseLong(this.mSong.mId), this.mBitrate);
    }

    public Music getSong()
    {
        return this.mSong;
    }

    public void release()
    {
        // Drops the list and the current song before releasing the player, so next() and prev()
        // throw until prepare() is called again.
        this.mSong = null;
        this.mSongs = null;
        this.mStreamPlayer.release();
    }

    public void setPlayMode(int mode)
    {
        PreferencesHelper.getPreferences(this.mContext).setInt(LIST_PLAY_MODE, mode);
    }

    public int getPlayMode()
    {
        // A non-positive stored value falls back to list mode. Any other unknown value reaches the
        // default branches, which also behave as list mode.
        int mode = PreferencesHelper.getPreferences(this.mContext).getInt(LIST_PLAY_MODE);
        return mode > 0 ? mode : PLAY_MODE_LIST;
    }

    public void setOnCompletionListener(StreamPlayer.OnCompletionListener completionListener)
    {
        // Replaces the listener captured in the constructor; the inner listener still drives
        // advancement through the list.
        this.mCompletionListener = completionListener;
    }

    public void setOnListPrepareListener(OnListPrepareListener listPrepareListener)
    {
        this.mListPrepareListener = listPrepareListener;
    }

    private class OnCompletionListener implements StreamPlayer.OnCompletionListener
    {

        @Override
        public void onCompletion()
        {
            LogUtil.d(TAG, "onCompletion");
            // The outside listener hears about completion before the next song is chosen and
            // prepared.
            if (null != mCompletionListener)
            {
                mCompletionListener.onCompletion();
            }
            if (CollectionUtil.isEmpty(mSongs))
            {
                return;
            }
            int playMode = getPlayMode();
            switch (playMode)
            {
                // Single mode leaves mSong unchanged, so the same song is prepared again below.
                case PLAY_MODE_SINGLE:
                {
                    // 单曲循环
                    LogUtil.d(TAG, "PLAY_MODE_SINGLE");
                    break;
                }
                case PLAY_MODE_RANDOM:
                {
                    // 随机
                    LogUtil.d(TAG, "PLAY_MODE_RANDOM");
                    mSong = mSongs.get(randomIndex(mSongs, mSong));
                    break;
                }
                case PLAY_MODE_LIST:
                default:
                {
                    // 列表
                    LogUtil.d(TAG, "PLAY_MODE_LIST");
                    mSong = mSongs.get(nextIndex(mSongs, mSong));
                    break;
                }
            }
            if (null != mSong)
            {
                mStreamPlayer.prepare(Long.parseLong(mSong.mId), mBitrate);
            }
        }
    }

    public class OnMusicListener implements StreamPlayer.OnMusicListener
    {

        @Override
        public void onGetMusic(Music music)
        {
            // Song details reported by the player replace the current song, so the next index is
            // computed from them.
            mSong = music;
            if (null != mListPrepareListener)
            {
                mListPrepareListener.onPrepare(mSong);
            }
        }
    }

    private int indexOf(List<Music> songs, Music song)
    {
        // A linear search by id that skips null entries and entries with an empty id. It returns
        // -1 when the list is empty, the song is null or nothing matches.
        int result = -1;
        if (CollectionUtil.isEmpty(songs) || null == song)
        {
            return result;
        }
        int size = songs.size();
        for (int i = 0; i < size; i++)
        {
            Music music = songs.get(i);
            if (null == music || TextUtil.isEmpty(music.mId))
            {
                continue;
            }
            if (music.mId.equals(song.mId))
            {
                result = i;
                break;
            }
        }
        return result;
    }

    private int nextIndex(List<Music> songs, Music song)
    {
        // Wraps past the end: with 3 songs, index 2 gives 3 and wraps to 0. An unknown song (-1)
        // gives 0.
        int index = indexOf(songs, song) + 1;
        return index >= this.mSongs.size() ? 0 : index;
    }

    private int prevIndex(List<Music> songs, Music song)
    {
        // Wraps before the start: index 0 gives -1 and becomes size-1. An unknown song (-2) also
        // lands on the last song.
        int index = indexOf(songs, song) - 1;
        return index < 0 ? this.mSongs.size() - 1 : index;
    }

    private int randomIndex(List<Music> songs, Music song)
    {
        // Callers have already rejected an empty list, for which nextInt(0) would throw.
        int randomIntBase = songs.size();
        // 只有一首歌时无法选出不同的下标
        if (randomIntBase == 1)
        {
            return 0;
        }
        int index = indexOf(songs, song);
        int newIndex;
        // Draws again until the index differs from the current one, so with 2 songs the result is
        // always the other song. An unknown current song (-1) accepts the first draw.
        do
        {
            newIndex = mRandom.nextInt(randomIntBase);
        }
        while (index == newIndex);
        return newIndex;
    }

    /**
     * 列表准备监听器
     */
    public interface OnListPrepareListener
    {

        void onPrepare(Music music);
    }

}
