/*
 * Extends MediaPlayer so that callers receive callbacks typed to AudioPlayer instead of the
 * platform type. The constructor installs one platform listener per event, and each forwards to
 * the matching field set through the AudioPlayer-typed setters, passing AudioPlayer.this. When
 * that field is null the event is dropped, or answered with false where MediaPlayer expects a
 * result.
 */
package com.ixderex.music.player;

import android.media.MediaPlayer;
import android.util.Log;

public class AudioPlayer extends MediaPlayer{
	/**
	 * Forwarding targets, null until set; each forwarder reads its field when the event fires, so
	 * a listener can be replaced at any time.
	 */
	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnErrorListener mOnErrorListener;
	private OnInfoListener mOnInfoListener;
	
	public interface OnPreparedListener {
		void onPrepared(AudioPlayer mp) ;
	}
	
	public interface OnCompletionListener {
		void onCompletion(AudioPlayer mp) ;
	}
	
	public interface OnSeekCompleteListener {
		void onSeekComplete(AudioPlayer mp) ;
	}
	
	public interface OnErrorListener {
		boolean onError(AudioPlayer mp, int what, int extra) ;
	}
	
	public interface OnInfoListener {
		boolean onInfo(AudioPlayer mp, int what, int extra) ;
	}
	
	public AudioPlayer(){
		super() ;
		// The argument is a MediaPlayer listener, so overload resolution picks the inherited
		// MediaPlayer setter, not the AudioPlayer-typed one below; the same holds for the other
		// four registrations.
		setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (null != mOnCompletionListener) {
					mOnCompletionListener.onCompletion(AudioPlayer.this);
				}
			}
		});
		
		setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				boolean handled = false;
				if (null != mOnErrorListener) {
					handled = mOnErrorListener.onError(AudioPlayer.this, what, extra) ;
				}
				// Returns what the forwarded listener returns, or false if none is set. On false,
				// MediaPlayer then goes on to call the completion listener after the error.
				return handled;
			}
		}) ;
		
		setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				// Logs duration and position after every seek, whether or not a listener is set.
				Log.i("Test", "player...onSeekComplete!,duration:" + mp.getDuration()
						+ ", position:" + mp.getCurrentPosition());
				if (null != mOnSeekCompleteListener) {
					mOnSeekCompleteListener.onSeekComplete(AudioPlayer.this) ;
				}
			}
		}) ;
		
		setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (null != mOnPreparedListener) {
					mOnPreparedListener.onPrepared(AudioPlayer.this);
				}
			}
		});
		
		setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				if (null != mOnInfoListener) {
					return mOnInfoListener.onInfo(AudioPlayer.this, what, extra);
				}
				// False tells MediaPlayer the info event was not handled.
				return false;
			}
		});
	}
	
	public void setOnPreparedListener(OnPreparedListener mOnPreparedListener) {
		this.mOnPreparedListener = mOnPreparedListener;
	}

	public void setOnCompletionListener(OnCompletionListener mOnCompletionListener) {
		this.mOnCompletionListener = mOnCompletionListener;
	}
	
	public void setOnSeekCompleteListener(OnSeekCompleteListener mOnSeekCompleteListener){
		this.mOnSeekCompleteListener = mOnSeekCompleteListener;
	}
	
	public void setOnErrorListener(OnErrorListener l) {
		this.mOnErrorListener = l;
	}
	
	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}

	/**
	 * Passing a platform listener here replaces the forwarder installed by the constructor, after
	 * which a listener given to the AudioPlayer-typed overload is no longer called.
	 */
	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
		super.setOnPreparedListener(listener);
	}
	
}
