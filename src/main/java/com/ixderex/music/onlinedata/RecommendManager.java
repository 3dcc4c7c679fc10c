/*
 * Drives a per-member recommendation radio: it creates the radio from artist or track names or
 * ids, tunes it, fetches queued and recommended songs, and reports playback events. On creation,
 * the playlist id from the server is saved in preferences under the member id followed by
 * "_user_radio". Tuning, look-ahead and event reporting read that key and return an empty result
 * without a request when it is not positive, so a successful create must come first. Each async
 * method submits a Job whose run calls the synchronous method and whose onPostRun reports to a
 * RecommendManagerListener if one is given.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.PreferencesHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.RecommendCreateRadio;
import com.ixderex.music.model.RecommendMusic;
import com.ixderex.music.model.RecommendRegister;
import com.ixderex.music.model.RecommendReportEvent;
import com.ixderex.music.model.RecommendTuningRadio;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 智能推荐 Manager
 */
@Keep
public class RecommendManager {
	
	/**
	 * 智能推荐用户标识
	 */
	private final static String USER_RADIO = "_user_radio";
	
	/**
	 * EVENT 音乐播放结束，未跳过
	 */
	public final static String EVENT_TRACK_PLAYED = "track_played";
	
	/**
	 * EVENT 音乐播放时被用户跳过
	 */
	public final static String EVENT_TRACK_SKIPPED = "track_skipped";
	
	/**
	 * EVENT 音乐加入喜欢列表
	 */
	public final static String EVENT_TRACK_LIKE = "track_like";
	
	/**
	 * EVENT 音乐从喜欢列表移除
	 */
	public final static String EVENT_TRACK_DISLIKE = "track_dislike";
	
	/**
	 * EVENT 加入喜欢的艺术家
	 */
	public final static String EVENT_ARTIST_LIKE = "artist_like";
	
	/**
	 * EVENT 从喜欢的艺术家中移除
	 */
	public final static String EVENT_ARTIST_DISLIKE = "artist_dislike";
	
	
	/**
	 * 智能推荐 Manager监听器
	 * 
	 */
	@Keep
	public interface RecommendManagerListener {

		/**
		 * Receives true when creation succeeded or a playlist was already stored for the member,
		 * and false when both input arrays were empty.
		 */
		void onCreateRadio(boolean success);
		
		/**
		 * Receives isAvailable of the tuning result, which is the state of an empty result when no
		 * playlist is stored.
		 */
		void onTuningRadio(boolean success);
		
		void onReportEvent(boolean success);

		/**
		 * Shared by gnRecommandAsync and gnLookAheadAsync, so the implementation cannot tell which
		 * request produced the songs.
		 */
		void onLookAhead(RecommendMusic res);
	}

	/**
	 * Lazily created singleton; volatile supports the double-checked locking in getInstance.
	 */
	private static volatile RecommendManager instance = null;
	private Context mContext;

	/**
	 * Same pattern as RadioManager: only the first caller's context is kept.
	 */
	protected static RecommendManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		synchronized (RecommendManager.class) {
			if (instance == null) {
				instance = new RecommendManager(context);
			}
		}
		return instance;
	}

	private RecommendManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * 注册用户
	 */
	private void gnRegisterUser(String memberId) {

		// Registers the member with the recommendation service; the response is not read and is
		// not checked by gnCreateRadio.
		DataAcquirer<RecommendRegister> acquirer = null;

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", memberId);

		acquirer = new DataAcquirer<RecommendRegister>();
		acquirer.acquire(mContext, ApiUrls.getInstance().gnRegisterUserUrl, paramMap,
				new RecommendRegister(), DataAcquirer.getCacheTime(false));
	}
	
	/**
	 * 创建电台By艺人名/歌曲名
	 * 
	 */
	public boolean gnCreateRadioByNameSync(String[] artists, String[] trackNames) {
		
		// Fails without a request only when both arrays are null or empty; one non-empty array is
		// enough to proceed.
		if (CollectionUtil.isEmpty(artists) 
				&& CollectionUtil.isEmpty(trackNames)) {
			
			return false;
		}
		
		// At most two non-empty entries of each array are sent. For example, artists {"A", "",
		// "B", "C"} become "A,B".
		int limit = 2;
		
		String artistStr = joinStrs(artists, limit);
		
		String trackStr = joinStrs(trackNames, limit);
		
		// Names are sent as the artists and tracks parameters; no track ids are sent on this path.
		return gnCreateRadio(artistStr, trackStr, null);
	}
	
	/**
	 * 异步创建电台By艺人名/歌曲名
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnCreateRadioByNameAsync(final String[] artists, final String[] trackNames, final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            boolean result;

            @Override
            protected void run() {
            	result = gnCreateRadioByNameSync(artists, trackNames);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	// result is a primitive boolean, so it is false unless run set it to true.
                	listener.onCreateRadio(result == true);
                }
            }
        });
	}
	
	/**
	 * 创建电台By艺人Id/歌曲Id
	 * 
	 */
	public boolean gnCreateRadioByIdSync(String[] artistids, String[] trackids) {
		
		if (CollectionUtil.isEmpty(artistids) 
				&& CollectionUtil.isEmpty(trackids)) {
			
			// Both arrays empty means there is nothing to build a radio from, so false is returned
			// with no request.
			return false;
		}
		
		int limit = 2;
		
		String artistStr = joinStrs(artistids, limit);
		
		String trackStr = joinStrs(trackids, limit);
		
		// Artist ids are sent under the same artists key that names use, while track ids go under
		// trackids and no track names are sent.
		return gnCreateRadio(artistStr, null, trackStr);
	}
	
	/**
	 * 异步创建电台By艺人Id/歌曲Id
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnCreateRadioByIdAsync(final String[] artistids, final String[] trackids, final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            boolean result;

            @Override
            protected void run() {
            	result = gnCreateRadioByIdSync(artistids, trackids);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onCreateRadio(result == true);
                }
            }
        });
	}
	
	/**
	 * 创建智能电台
	 * 
	 */
	private boolean gnCreateRadio(String artists, String tracks, String trackids) {

		PreferencesHelper helper = PreferencesHelper
				.getPreferences(mContext);
		
		String memberId = SDKEngine.getInstance().getMemberId();
		
		// A positive stored playlist id means this member already has a radio, so true is returned
		// with no request. The new artists or tracks are ignored in that case.
		int hasPlayList = helper.getInt(memberId + USER_RADIO);
		
		if (hasPlayList > 0) {
			
			return true;
		}
		
		// Registration is repeated on every create attempt while no playlist id is stored.
		gnRegisterUser(memberId);
		
		DataAcquirer<RecommendCreateRadio> acquirer = null;
		RecommendCreateRadio res = null;

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", memberId);
		paramMap.put("length", "25");
		
		// A null argument, which joinStrs returns for null or all-empty input, is left out of the
		// map entirely.
		if (null != artists) {
			paramMap.put("artists", artists);
		}
		
		if (null != tracks) {
			paramMap.put("tracks", tracks);
		}
		
		if (null != trackids) {
			paramMap.put("trackids", trackids);
		}

		acquirer = new DataAcquirer<RecommendCreateRadio>();
		res = acquirer.acquire(mContext, ApiUrls.getInstance().gnCreateRadioUrl, paramMap,
				new RecommendCreateRadio(), DataAcquirer.getCacheTime(false));

		// The returned playlist id is saved whether or not isAvailable reports success; later
		// calls test it only for being greater than zero.
		helper.setInt(memberId + USER_RADIO, res.playlistId);
		
		return res.isAvailable();
	}
	
	/**
	 * 调整电台
	 * 
	 */
	public RecommendTuningRadio gnTuningRadioSync(int popularity, int similarity) {

		PreferencesHelper helper = PreferencesHelper
				.getPreferences(mContext);

		RecommendTuningRadio res = new RecommendTuningRadio();
		
		// Tuning needs the playlist id saved by gnCreateRadio; without a positive one, the empty
		// result is returned without a request.
		int playlistId = helper.getInt(SDKEngine.getInstance().getMemberId() + USER_RADIO);
		
		if (playlistId <= 0) {
			return res;
		}
		
		// Both values are clamped to 0..1000 before sending. For example, popularity 1500 becomes
		// 1000 and similarity -5 becomes 0.
		if (popularity < 0) {
			popularity = 0;
		} else if (popularity > 1000) {
			popularity = 1000;
		}
		
		if (similarity < 0) {
			similarity = 0;
		} else if (similarity > 1000) {
			similarity = 1000;
		}
		
		DataAcquirer<RecommendTuningRadio> acquirer = null;

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("playlistid", String.valueOf(playlistId));
		paramMap.put("popularity", String.valueOf(popularity));
		paramMap.put("similarity", String.valueOf(similarity));

		acquirer = new DataAcquirer<RecommendTuningRadio>();
		res = acquirer.acquire(mContext, ApiUrls.getInstance().gnTuningRadioUrl, paramMap,
				res, DataAcquirer.getCacheTime(false));

		return res;
	}
	
	/**
	 * 异步调整电台
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnTuningRadioAsync(final int popularity, final int similarity, final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            RecommendTuningRadio result;

            @Override
            protected void run() {
            	result = gnTuningRadioSync(popularity, similarity);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onTuningRadio(result.isAvailable());
                }
            }
        });
	}
	
	/**
	 * 猜你喜欢电台
	 * 
	 */
	public RecommendMusic gnRecommandSync() {

		// Unlike the other calls, this one does not depend on a stored playlist id; it sends only
		// the member id and a length of 25.
		DataAcquirer<RecommendMusic> acquirer = null;
		RecommendMusic res = null;

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("length", "25");

		acquirer = new DataAcquirer<RecommendMusic>();
		res = acquirer.acquire(mContext, ApiUrls.getInstance().gnRecommandUrl, paramMap,
				new RecommendMusic(), DataAcquirer.getCacheTime(false));

		return res;
	}
	
	/**
	 * 异步猜你喜欢电台
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnRecommandAsync(final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            RecommendMusic result;

            @Override
            protected void run() {
            	result = gnRecommandSync();
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onLookAhead(result);
                }
            }
        });
	}
	
	/**
	 * 请求歌曲队列
	 * 
	 */
	public RecommendMusic gnLookAheadSync() {

		PreferencesHelper helper = PreferencesHelper
				.getPreferences(mContext);
		
		// Returned unchanged when no playlist exists, so the listener receives an empty
		// RecommendMusic instead of null.
		RecommendMusic res = new RecommendMusic();
		
		int playlistId = helper.getInt(SDKEngine.getInstance().getMemberId() + USER_RADIO);
		
		if (playlistId <= 0) {
			return res;
		}
		
		DataAcquirer<RecommendMusic> acquirer = null;
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("playlistid", String.valueOf(playlistId));
		// Requests the next 25 songs queued for the stored playlist.
		paramMap.put("length", "25");
		
		acquirer = new DataAcquirer<RecommendMusic>();
		res = acquirer.acquire(mContext, ApiUrls.getInstance().gnLookAheadUrl, paramMap,
				res, DataAcquirer.getCacheTime(false));

		return res;
	}
	
	/**
	 * 异步请求歌曲队列
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnLookAheadAsync(final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            RecommendMusic result;

            @Override
            protected void run() {
            	result = gnLookAheadSync();
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onLookAhead(result);
                }
            }
        });
	}
	
	/**
	 * 歌曲播放改变后，上报事件 See.EVENT
	 * 
	 */
	public RecommendReportEvent gnReportEventSync(String event, String[] itemIdArr) {

		RecommendReportEvent res = new RecommendReportEvent();
		
		// A null or empty event, or an empty id array, returns the empty result with no request
		// made.
		if (TextUtil.isEmpty(event) 
				|| CollectionUtil.isEmpty(itemIdArr)) {
			
			return res;
		}

		PreferencesHelper helper = PreferencesHelper
				.getPreferences(mContext);
		
		// Events are attached to the stored playlist, so reporting has no effect until a radio has
		// been created.
		int playlistId = helper.getInt(SDKEngine.getInstance().getMemberId() + USER_RADIO);
		
		if (playlistId <= 0) {
			return res;
		}

		DataAcquirer<RecommendReportEvent> acquirer = null;

		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("playlistid", String.valueOf(playlistId));
		paramMap.put("eventtype", event);
		// At most 10 non-empty ids are reported. If every id is empty, joinStrs returns null and
		// that null is put into the map.
		paramMap.put("eventdata", joinStrs(itemIdArr, 10));

		acquirer = new DataAcquirer<RecommendReportEvent>();
		res = acquirer.acquire(mContext, ApiUrls.getInstance().gnReportEventUrl, paramMap,
				res, DataAcquirer.getCacheTime(false));

		return res;
	}
	
	/**
	 * 异步上报事件
	 * 
	 * @param listener
	 * 				回调监听器
	 */
	public void gnReportEventAsync(final String event, final String[] itemIdArr, final RecommendManagerListener listener) {
		DataRequestThreadPool.submit(new Job() {
            RecommendReportEvent result;

            @Override
            protected void run() {
            	result = gnReportEventSync(event, itemIdArr);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onReportEvent(result.isAvailable());
                }
            }
        });
	}
	
	/**
	 * 以逗号拼接最多 limit 个非空字符串
	 */
	private String joinStrs(String[] arr, int limit) {
		
		// Returns null for a null array, so callers can omit the parameter.
		if (null == arr) {
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		
		int index = 0;
		
		for (String str : arr) {
			// Empty entries are skipped and do not count toward limit. Entries after the limit are
			// still visited but never appended.
			if (index < limit && !TextUtil.isEmpty(str)) {
				
				sb.append(str).append(",");
				index++;
			}
		}

		// No non-empty entries gives null rather than an empty string.
		if (sb.length() == 0) {
			return null;
		}

		// Removes the trailing comma left by the loop. For example, {"x", "", "y", "z"} with limit
		// 2 builds "x,y," and returns "x,y".
		return sb.substring(0, sb.length() - 1);
	}
}
