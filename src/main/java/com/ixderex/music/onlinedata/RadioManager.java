/*
 * Fetches radio catalogue data, recommended and favourite stations, and favourite add/remove
 * actions from server endpoints through DataAcquirer. Each synchronous method builds a parameter
 * map (category code or id, offset, length, member or device id) and passes it with an empty model
 * object and a cache time to DataAcquirer.acquire. Each async method submits a Job to
 * DataRequestThreadPool: its run calls the matching synchronous method, and its onPostRun hands
 * the result to a RadioListener or ServRadioListener callback when one is supplied. One lazily
 * created instance keeps the Context from its first getInstance call and uses it for most
 * requests. Favourite reads and radio actions check login through SDKEngine first, and a favourite
 * read makes two requests: one for the favourite ids, then one for those songs' details.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Channel;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.Radio;
import com.ixderex.music.model.RadioList;
import com.ixderex.music.model.ServRadio;
import com.ixderex.music.model.VirtualObject;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 电台 Manager
 */
@Keep
public class RadioManager {

	/** 实例 **/
	private static volatile RadioManager instance = null;
	/** 电台一级目录接口 **/
	public final static String CATEGORY_MENU = "Group_Radio";
	/** 服务方 **/
	private final String SERV_NAME = "private";
	/** 加入电台 **/
	public final static String RADIO_PLAYACTION_ADDFAVORIVATE = "4";
	/** 移出电台 **/
	public final static String RADIO_PLAYACTION_CANCELFAVORIVATE = "5";
	/** 播放下一首 **/
	public final static String RADIO_PLAYACTION_PLAY_NEXT = "2";
	
	/** 电台二级目录-所有公共电台接口 **/
	public final static String RADIO_PUBLIC_CHANNEL = "Genre_Radio_Public";
	/** 电台二级目录-歌手电台接口 **/
	public final static String RADIO_ARTIST_CHANNEL = "Genre_Radio_Artist";
	
	/**
	 * 电台 Manager监听器
	 * 
	 */
	@Keep
	public interface RadioListener {

		/**
		 * Receives results from both getRadioListAsync and getRadioCategoryAsync, so one
		 * implementation serves both catalogue requests.
		 */
		void onGetRadioList(RadioList resList);

		/**
		 * Receives the page produced by getPublicChannelSync, including its invalid-page error
		 * result.
		 */
		void onGetPublicChannel(Channel resList);

		/**
		 * Receives the page produced by getArtistChannelSync.
		 */
		void onGetArtistChannel(Channel resList);

		/**
		 * Receives the station list from getRadioSync, which is an invalid-parameter result when
		 * the category code was empty.
		 */
		void onGetRadio(Radio resList);

		/**
		 * Receives the page produced by getChannelSync.
		 */
		void onGetChannel(Channel resList);
	}
	
	/**
	 * Callbacks for recommended stations, favourites and favourite actions; each is invoked from a
	 * Job's onPostRun with the value computed in run.
	 */
	@Keep
	public interface ServRadioListener {

		void onGetServRadio(ServRadio resList);

		/**
		 * Receives an ERROR_NOT_LOGIN result when no valid user is signed in; otherwise it
		 * receives the song details of up to 1000 favourites.
		 */
		void onGetFavorivateRadio(ServRadio resList);
		
		/**
		 * Receives a result whose error code and description always come from the action, even
		 * when favourites were re-read first.
		 */
		void onRadioAction(ServRadio resList);
	}
	
	/**
	 * Double-checked locking: the unsynchronized check is the fast path, and the volatile field
	 * ensures other threads see a fully constructed instance. Only the context from the first call
	 * is stored; later contexts are ignored.
	 */
	protected static RadioManager getInstance(Context context) {
		if(instance != null){
			return instance;
		}
		synchronized (RadioManager.class) {
    		if(instance == null){
    			instance = new RadioManager(context);
    		}
	    }
		return instance;
	}

	/**
	 * Context kept for the singleton's lifetime; most requests use it, but getCloundSongs,
	 * getItemInfo and the favourite add/delete calls use the context argument instead.
	 */
	private Context mContext;

	private RadioManager() {
	}

	private RadioManager(Context context) {
		mContext = context;
	}

	/**
	 * 电台一级目录/频道二级目录
	 */
	@Deprecated
	public RadioList getRadioListSync(boolean cache) {
		
		// Holds each category whose request returned items; categories with a null result or empty
		// items are dropped.
		List<Radio> categorieList = new ArrayList<Radio>();
		
		DataAcquirer<Radio> acquirer = null;
		Radio resList = null;
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		paramMap.put("categorycode", RADIO_PUBLIC_CHANNEL);
		// The same map is reused for the second request, so this offset and the length of 100
		// apply to both categories.
		paramMap.put("offset", "0");
		paramMap.put("length", "100");
		
		acquirer = new DataAcquirer<Radio>();
		resList = acquirer.acquire(mContext, ApiUrls.getInstance().categoryStationUrl,
				paramMap, new Radio(), DataAcquirer.getCacheTime(cache));
		
		if (null != resList 
				&& !CollectionUtil.isEmpty(resList.mItems)) {
			
			categorieList.add(resList);
		}
		
		// Only the category code is replaced, so the second request differs from the first in that
		// key alone.
		paramMap.put("categorycode", RADIO_ARTIST_CHANNEL);
		
		acquirer = new DataAcquirer<Radio>();
		resList = acquirer.acquire(mContext, ApiUrls.getInstance().categoryStationUrl,
				paramMap, new Radio(), DataAcquirer.getCacheTime(cache));
		
		if (null != resList
				&& !CollectionUtil.isEmpty(resList.mItems)) {
			
			categorieList.add(resList);
		}
		
		RadioList radioList = new RadioList();
		
		// Example: the public category returns items and the artist category returns none, so the
		// list has one Radio and the code is OK. If both are empty, the result is NO_DATA with an
		// empty list.
		if (!CollectionUtil.isEmpty(categorieList)) {
			radioList.setErrorCode(BaseObject.OK);
		} else {
			radioList.setErrorCode(BaseObject.NO_DATA);
		}
		radioList.setItems(categorieList);
		
		return radioList;
	}
	
	/**
	 * 异步请求电台一级目录/频道二级目录
	 * 
	 * @param cache
	 * 			    是否有缓存
	 * @param listener
	 * 			   回调监听器
	 */
	@Deprecated
	public void getRadioListAsync(final boolean cache, final RadioListener listener) {
		// run does the blocking request on the pool; onPostRun delivers the stored result, and it
		// is skipped when listener is null.
		DataRequestThreadPool.submit(new Job() {
            RadioList result;

            @Override
            protected void run() {
            	result = getRadioListSync(cache);
            }

            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetRadioList(result);
                }
            }
        });
	}

	/**
	 * 所有公共电台信息
	 * 
	 * @param categoryId
	 */
	@Deprecated
	public Channel getPublicChannelSync(long categoryId, int pageSizeType, int pageNo,
			boolean cache) {
		
		Channel resList = new Channel();
		
		// Pages are 1-based because the offset below is computed from pageNo - 1, so 0 or a
		// negative value returns an error without any request.
		if (pageNo <= 0) {
			resList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			resList.setErrorDescription("pageNo error,make sure >= 1");
			return resList;
		}
		
		// The number of entries per page comes from pageSizeType via MusicHelper and also serves
		// as the request length.
		int limit = MusicHelper.getPageSize(pageSizeType);
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("categoryid", String.valueOf(categoryId));
		// Example: pageNo 3 with a limit of 20 gives offset 40 and length 20.
		paramMap.put("offset", String.valueOf((pageNo - 1) * limit));
		paramMap.put("length", String.valueOf(limit));
		
		DataAcquirer<Channel> acquirer = new DataAcquirer<Channel>();
		// The pre-built Channel is passed as the model object that acquire fills or returns.
		return acquirer.acquire(mContext, ApiUrls.getInstance().categoryItemUrl,
				paramMap, resList, DataAcquirer.getCacheTime(cache));
	}

	/**
	 * 异步请求所有公共电台信息
	 * 
	 * @param categoryId
	 * @param pageSizeType
	 * @param pageNo
	 * @param cache
	 * 			   是否有缓存
	 * @param listener
	 * 				回调监听器
	 */
	@Deprecated
	public void getPublicChannelAsync(final long categoryId, final int pageSizeType, final int pageNo,
			final boolean cache, final RadioListener listener) {
		DataRequestThreadPool.submit(new Job() {
            Channel result;

            @Override
            protected void run() {
            	result = getPublicChannelSync(categoryId, pageSizeType, pageNo, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetPublicChannel(result);
                }
            }
        });
	}
	
	/**
	 * 歌手电台信息
	 * 
	 * @param categoryId
	 */
	@Deprecated
	public Channel getArtistChannelSync(long categoryId, int pageSizeType, int pageNo,
			boolean cache) {
		
		// Builds the same request as getPublicChannelSync against the same categoryItemUrl; only
		// the category id chosen by the caller and the callback used by the async wrapper differ.
		Channel resList = new Channel();
		
		if (pageNo <= 0) {
			resList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			resList.setErrorDescription("pageNo error,make sure >= 1");
			return resList;
		}
		
		int limit = MusicHelper.getPageSize(pageSizeType);
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("categoryid", String.valueOf(categoryId));
		paramMap.put("offset", String.valueOf((pageNo - 1) * limit));
		// Example: pageNo 1 always yields offset 0 for any page size.
		paramMap.put("length", String.valueOf(limit));
		
		DataAcquirer<Channel> acquirer = new DataAcquirer<Channel>();
		return acquirer.acquire(mContext, ApiUrls.getInstance().categoryItemUrl,
				paramMap, resList, DataAcquirer.getCacheTime(cache));
	}

	/**
	 * 异步请求歌手电台信息
	 * 
	 * @param categoryId
	 * @param pageSizeType
	 * @param pageNo
	 * @param cache
	 * 			   是否有缓存
	 * @param listener
	 * 				回调监听器
	 */
	@Deprecated
	public void getArtistChannelAsync(final long categoryId, final int pageSizeType, final int pageNo,
			final boolean cache, final RadioListener listener) {
		DataRequestThreadPool.submit(new Job() {
            Channel result;

            @Override
            protected void run() {
            	result = getArtistChannelSync(categoryId, pageSizeType, pageNo, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetArtistChannel(result);
                }
            }
        });
	}

	/**
	 * 获取推荐电台信息
	 */
	private ServRadio getServRadio(Context context, boolean cache) {
		
		// Recommended stations need no login; the request is keyed by device id and always asks
		// for the first 20 entries.
		ServRadio resList = new ServRadio();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		// The context argument is used only for the device id, and the request itself goes through
		// mContext.
		paramMap.put("uid", DeviceId.getIMEI(context));
		paramMap.put("offset", "0");
		paramMap.put("length", "20");

		DataAcquirer<ServRadio> acquirer = new DataAcquirer<ServRadio>();
		resList = acquirer.acquire(mContext, ApiUrls.getInstance().categoryRmdRadioUrl, paramMap,
				resList, DataAcquirer.getCacheTime(cache));

		return resList;
	}

	/**
	 * 异步请求推荐电台信息
	 * 
	 * @param listener
	 */
	public void getServRadioAsync(final Context context, final boolean cache,
			final ServRadioListener listener) {
		DataRequestThreadPool.submit(new Job() {
            ServRadio result;

            @Override
            protected void run() {
            	result = getServRadio(context, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetServRadio(result);
                }
            }
        });
	}
	
	/**
	 * 获取喜欢电台信息
	 */
	private ServRadio getFavorivateRadio(Context context) {
		
		// Favourites are returned inside a ServRadio so that they reach the same listener type as
		// recommended stations.
		ServRadio resList = new ServRadio();
		
		// Without a logged-in user who has a library id, no request is made.
		if (!isValid(context)) {
			resList.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			
			return resList;
		}
		
		// Reads the first page of up to 1000 favourite songs, bypassing the cache. The songs and
		// their error code are copied over.
		MusicList songs = getCloundSongs(mContext, 1, 1000, false);
		
		resList.setItems(songs.mItems);
		resList.setErrorCode(songs.getErrorCode());
				
		return resList;
	}
	
	/**
	 * 获取用户收藏的单曲
	 * 
	 * @param currentPage
	 *            当前页
	 * @param pageLength
	 *            返回多少条数据
	 * @param cache
	 *            是否读缓存 true：有缓存,时间为默认时间 false： 无缓存
	 * 
	 * @return 用户收藏的单曲
	 */
	public MusicList getCloundSongs(Context context, int currentPage, int pageLength,
			boolean cache) {

		// Every path overwrites this value: the invalid-parameter branch creates a fresh list, and
		// the other branch ends with getItemInfo's result.
		MusicList resList = new MusicList();
		resList = new MusicList();

		// currentPage must be at least 1 and pageLength must not be negative; a pageLength of 0
		// passes this check.
		if (currentPage < 1 || pageLength < 0) {
			resList = new MusicList();
			resList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
		} else {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
			paramMap.put("objtype", "music");
			paramMap.put("time", "0");
			// Example: currentPage 2 with pageLength 50 gives offset 50, which requests entries 51
			// to 100.
			paramMap.put("offset",
					String.valueOf((currentPage - 1) * pageLength));
			paramMap.put("length", String.valueOf(pageLength));

			DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
			// This first request is used only for its item ids. Its error code is not passed on,
			// because the result is replaced by getItemInfo below.
			resList = acquirer.acquire(context, ApiUrls.getInstance().getFavouriteUrl,
					paramMap, resList,
					DataAcquirer.getCacheTime(cache));
			
			List<Music> items = resList.mItems;
			
			// The ids are joined with commas. A separator is added after each non-empty id unless
			// it is at the last index, so ids 11, 12 and 13 give "11,12,13".
			StringBuilder strBuilder = new StringBuilder();
			
			if (null != items
					&& items.size() > 0) {
				
				int size = items.size();
				
				for (int i = 0; i < size; i++) {

					String itemId = items.get(i).mId;
					
					if(!TextUtil.isEmpty(itemId)){
						strBuilder.append(itemId);
						
						if(i != (size - 1)){
							strBuilder.append(",");
						}
					}
				}
			}
			
			// The second request looks up the full song details for the joined ids. If no ids were
			// collected, the string is empty and getItemInfo returns NO_DATA without a request.
			resList = getItemInfo(context, strBuilder.toString());
		}
		return resList;
	}
	
	/**
	 * 根据id获取歌曲信息
	 * 
	 * @param context
	 *            上下文
	 * @param itemid
	 *            歌曲id，多个以逗号分隔
	 */
	public MusicList getItemInfo(Context context, String itemid) {
		
		MusicList resList = new MusicList();
		
		// A null or empty id string produces NO_DATA and makes no request.
		if (TextUtils.isEmpty(itemid)) {
			
			resList.setErrorCode(BaseObject.NO_DATA);
			resList.setErrorDescription("no data");
		} else {
			Map<String, Object> paramMap = new HashMap<String, Object>();
			paramMap.put("itemid", itemid);

			DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
			
			// Unlike the other calls, this one uses the fixed value 3L as the cache time instead
			// of one derived from a cache flag.
			resList = acquirer.acquire(context,
					ApiUrls.getInstance().itemInfoUrl, paramMap, resList,
					3L);
		}

		return resList;
	}

	/**
	 * 异步获取喜欢电台信息
	 * 
	 * @param listener
	 */
	public void getFavorivateRadioAsync(final Context context, 
			final ServRadioListener listener) {
		// The favourite read runs entirely inside the job, including the login check and both
		// requests.
		DataRequestThreadPool.submit(new Job() {
            ServRadio result;

            @Override
            protected void run() {
            	result = getFavorivateRadio(context);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetFavorivateRadio(result);
                }
            }
        });
	}
	
	/**
	 * 电台操作
	 * 
	 * @param itemid
	 * 			歌曲id
	 * @param action
	 *            动作
	 * @return 操作结果
	 */
	private ServRadio radioAction(Context context, String itemid, String action) {

		// Dispatches one favourite action for a song and returns a ServRadio that carries the
		// action's status.
		ServRadio resList = new ServRadio();
		
		// A user who is not logged in gets ERROR_NOT_LOGIN before any action is attempted.
		if (!isValid(context)) {
			resList.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return resList;
		}
		
		VirtualObject res = new VirtualObject();

		// Action codes are compared case-insensitively: "4" adds the song to favourites, "5"
		// removes it and "2" plays next. Any other code leaves the freshly constructed
		// VirtualObject, with no request made.
		if (RADIO_PLAYACTION_ADDFAVORIVATE.equalsIgnoreCase(action)) {
			
			res = addCloundSong(context, itemid, "music");
			
		} else if (RADIO_PLAYACTION_CANCELFAVORIVATE.equalsIgnoreCase(action)) {
			
			res = delCloundSong(context, itemid, "music");
			
		} else if (RADIO_PLAYACTION_PLAY_NEXT.equalsIgnoreCase(action)) {
			
			// Playing next needs no server call and is reported as OK directly.
			res.setErrorCode(BaseObject.OK);
		}
		
		// Only when the action's error code equals 50000 is the favourite list re-read, which
		// gives resList its items.
		if (res.getErrorCode() == 50000) {
			
			resList = getFavorivateRadio(context);
		}
		
		// The action's code and description overwrite whatever the re-read set, so the caller sees
		// the action's outcome even when the items come from the favourites request.
		resList.setErrorCode(res.getErrorCode());
		resList.setErrorDescription(res.getErrorDescription());

		return resList;
	}
	
	/**
	 * 添加歌曲到我的音乐
	 * 
	 * @param context
	 * 			上下文
	 * @param objids
	 *            对象id
	 * @param objtype
	 *            对象类型
	 * @return 是否成功
	 */
	private VirtualObject addCloundSong(Context context, String objids, String objtype) {

		VirtualObject res = new VirtualObject();
		
		// An empty id string is rejected with ERROR_INVALID_PARAMETER and no request.
		if (TextUtil.isEmpty(objids)) {
			
			res.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			
			return res;
		}
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("libid", "-1");
		paramMap.put("objtype", objtype);
		paramMap.put("objids", objids);

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		// Caching is off for this write, and the trailing 3 is passed through to acquire as given.
		res = acquirer.acquire(context, ApiUrls.getInstance().addFavouriteUrl,
				paramMap, res, DataAcquirer.getCacheTime(false), 3);
		
		return res;
	}

	/**
	 * 删除我的音乐单曲
	 * 
	 * @param context
	 * 			上下文
	 * @param objids
	 *            对象id
	 * @param objtype
	 *            对象类型
	 */
	private VirtualObject delCloundSong(Context context, String objids, String objtype) {

		VirtualObject res = new VirtualObject();
		
		// The same empty-id guard as adding applies: no request is made for an empty id.
		if (TextUtil.isEmpty(objids)) {
			
			res.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			
			return res;
		}
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("memberid", SDKEngine.getInstance().getMemberId());
		paramMap.put("objtype", objtype);
		paramMap.put("objids", objids);
		paramMap.put("libid", "-1");

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		// Sends the same parameters as addCloundSong to the delete endpoint, with caching off.
		res = acquirer.acquire(context, ApiUrls.getInstance().deleteFavouriteUrl,
				paramMap, res, DataAcquirer.getCacheTime(false),
				3);

		return res;
	}
	
	/**
	 * 异步电台操作
	 * 
	 * @param itemid
	 * 			歌曲id
	 * @param action
	 *            动作
	 * @param listener
	 * 				回调监听器
	 */
	public void radioPlayAction(final Context context, final String itemid, final String action, 
			final ServRadioListener listener) {
		
		// The action, including any follow-up favourite re-read, runs on the pool; the listener
		// receives the combined result.
		DataRequestThreadPool.submit(new Job() {
            ServRadio result;

            @Override
            protected void run() {
            	result = radioAction(context, itemid, action);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onRadioAction(result);
                }
            }
        });
	}
	

	/**
	 * 电台二级目录
	 */
	public RadioList getRadioCategorySync(final String categoryCode, boolean cache) {
		
		// No check is made on categoryCode; it is sent as given, with the first 100 entries
		// requested from the category menu endpoint.
		RadioList resList = new RadioList();
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("categorycode", categoryCode);
		paramMap.put("offset", "0");
		paramMap.put("length", "100");
		
		DataAcquirer<RadioList> acquirer = new DataAcquirer<RadioList>();
		return acquirer.acquire(mContext, ApiUrls.getInstance().categoryMenuUrl,
				paramMap, resList, DataAcquirer.getCacheTime(cache));
	}
	
	/**
	 * 异步请求电台二级目录
	 * 
	 * @param cache
	 * 			    是否有缓存
	 * @param listener
	 * 			   回调监听器
	 */
	public void getRadioCategoryAsync(final String categoryCode, final boolean cache, final RadioListener listener) {
		// Results reach listener.onGetRadioList, the same callback used by getRadioListAsync.
		DataRequestThreadPool.submit(new Job() {
            RadioList result;

            @Override
            protected void run() {
            	result = getRadioCategorySync(categoryCode, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetRadioList(result);
                }
            }
        });
	}

	/**
	 * 按分类id或分类code获取电台
	 */
	public Radio getRadioSync(final String categoryCode, boolean cache) {
		
		Radio resList = new Radio();
		
		// An empty or null code returns ERROR_INVALID_PARAMETER without a request.
		if (TextUtil.isEmpty(categoryCode)) {
			resList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return resList;
		}
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		
		// A numeric string is treated as a category id and anything else as a code. For example,
		// "12" is sent as categoryid=12, and "Genre_Radio_Public" is sent as categorycode.
		if (TextUtil.isNumeric(categoryCode)) {
			
			paramMap.put("categoryid", categoryCode);
		} else {
			
			paramMap.put("categorycode", categoryCode);
		}
		
		paramMap.put("offset", "0");
		paramMap.put("length", "100");
		
		DataAcquirer<Radio> acquirer = new DataAcquirer<Radio>();
		// Both forms query the station endpoint for the first 100 entries.
		return acquirer.acquire(mContext, ApiUrls.getInstance().categoryStationUrl,
				paramMap, resList, DataAcquirer.getCacheTime(cache));
	}
	
	/**
	 * 异步请求电台
	 * 
	 * @param cache
	 * 			    是否有缓存
	 * @param listener
	 * 			   回调监听器
	 */
	public void getRadioAsync(final String categoryCode, final boolean cache, final RadioListener listener) {
		DataRequestThreadPool.submit(new Job() {
            Radio result;

            @Override
            protected void run() {
            	result = getRadioSync(categoryCode, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetRadio(result);
                }
            }
        });
	}
	
	/**
	 * 电台频道
	 */
	public Channel getChannelSync(int categoryId, int pageNo, int pageSizeType, boolean cache) {
		
		// The parameters here are ordered pageNo then pageSizeType, which is the reverse of
		// getPublicChannelSync and getArtistChannelSync, so take care when switching callers
		// between them.
		Channel resList = new Channel();
		
		// The same 1-based page rule applies: pageNo 0 or less returns an error without a request.
		if (pageNo <= 0) {
			resList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			resList.setErrorDescription("pageNo error,make sure >= 1");
			return resList;
		}
		
		int limit = MusicHelper.getPageSize(pageSizeType);
		
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("categoryid", String.valueOf(categoryId));
		// Example: pageNo 2 with a limit of 30 gives offset 30.
		paramMap.put("offset", String.valueOf((pageNo - 1) * limit));
		paramMap.put("length", String.valueOf(limit));
		
		DataAcquirer<Channel> acquirer = new DataAcquirer<Channel>();
		return acquirer.acquire(mContext, ApiUrls.getInstance().categoryItemUrl,
				paramMap, resList, DataAcquirer.getCacheTime(cache));
	}
	
	/**
	 * 异步请求电台频道
	 * 
	 * @param cache
	 * 			    是否有缓存
	 * @param listener
	 * 			   回调监听器
	 */
	public void getChannelAsync(final int categoryId, final int pageNo, final int pageSizeType, final boolean cache, 
			final RadioListener listener) {
		// The arguments are forwarded in the same pageNo, pageSizeType order that getChannelSync
		// expects.
		DataRequestThreadPool.submit(new Job() {
            Channel result;

            @Override
            protected void run() {
            	result = getChannelSync(categoryId, pageNo, pageSizeType, cache);
            }
            
            @Override
            public void onPostRun() {
                if (listener != null) {
                	listener.onGetChannel(result);
                }
            }
        });
	}
	
	/**
	 * 判断用户是否合法
	 * 
	 * @param context
	 *            context
	 */
	private boolean isValid(Context context) {
		// A user counts as valid only when logged in with a non-empty library id. This gates
		// favourite reads and radio actions.
		return SDKEngine.getInstance().isLogin()
				&& !TextUtil.isEmpty(SDKEngine.getInstance().getUser().getLibraryID());
	}
}
