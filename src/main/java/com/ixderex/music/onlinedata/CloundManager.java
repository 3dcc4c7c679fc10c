/*
 * Sends a user's favourites (songs, "station" playlists, albums, artists) and own playlists to and
 * from the server. Each blocking method builds a parameter map and passes it through DataAcquirer
 * to an ApiUrls endpoint. Nearly every blocking method has an overload that submits a Job to
 * DataRequestThreadPool: the Job calls the blocking version in run and hands the stored result to
 * an optional listener in onPostRun. Favourite lists are first fetched as entries carrying ids,
 * then enriched through OnlineManagerEngine's music, album or artist manager, with the favourite
 * date copied across by matching id. Playlist operations read the library id from SDKEngine on
 * each call and stop with ERROR_NOT_LOGIN without it. Bad input is reported through BaseObject
 * error codes instead of exceptions.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.Artist;
import com.ixderex.music.model.ArtistList;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.Songlist;
import com.ixderex.music.model.SonglistList;
import com.ixderex.music.model.VirtualObject;
import com.ixderex.utils.CollectionUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Keep
public class CloundManager {

	/**
	 * volatile is required by the double-checked lock in getInstance: without it, a thread reading
	 * the field outside the lock could see a reference to an object whose construction is not yet
	 * visible to it.
	 */
	private static volatile CloundManager instance;

	/**
	 * The context is not stored. Methods take their own context per call, and
	 * getSonglistDetailSync fetches one from SDKEngine instead.
	 */
	protected CloundManager(Context context) {

	}

	/**
	 * The unsynchronized first check lets every call after creation return without locking. The
	 * second check inside the lock stops two threads that both saw null from each building an
	 * instance. Only the first caller's context ever reaches the constructor, which ignores it
	 * anyway.
	 */
	protected static CloundManager getInstance(Context context) {
		if (instance != null)
			return instance;
		synchronized (CloundManager.class) {
			if (instance == null) {
				instance = new CloundManager(context);
			}
		}
		return instance;
	}

	/**
	 * objtype values sent to the favourite endpoints. Playlists are favourited under the string
	 * "station", so every *Playlist favourite method passes OBJ_TYPE_RADIO, and getCloundPlaylist
	 * lists that same type.
	 */
	public static final String OBJ_TYPE_MUSIC = "music";
	public static final String OBJ_TYPE_RADIO = "station";
	public static final String OBJ_TYPE_ALBUM = "album";
	public static final String OBJ_TYPE_ARTIST = "artist";

	/**
	 * Returns the error code from delClound. An empty id gives ERROR_INVALID_PARAMETER at once,
	 * with no request.
	 */
	public int delCloundSong(Context context, String songId) {
		int result = delClound(context, songId, OBJ_TYPE_MUSIC);
		return result;
	}

	/**
	 * categoryId is sent as a favourite of type OBJ_TYPE_RADIO, the type getCloundPlaylist lists,
	 * so ids removed here disappear from that list.
	 */
	public int delCloundPlaylist(Context context, String categoryId) {
		int result = delClound(context, categoryId, OBJ_TYPE_RADIO);
		return result;
	}

	/**
	 * Runs delCloundSong on DataRequestThreadPool. run stores the code in the Job's own field, and
	 * onPostRun passes that field to the listener together with the song id. With a null listener
	 * the deletion still runs; only the callback is skipped. The other async overloads below
	 * follow this same pattern.
	 */
	public void delCloundSong(final Context context, final String songId,
			final CloundInterface.onCloundSongDelListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delCloundSong(context, songId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onCloundSongDel(songId, result);
				}
			}
		});
	}

	/**
	 * Reports through onDelCloundPlayList of the shared playlist listener. Its add and get
	 * callbacks are not called from here.
	 */
	public void delCloundPlaylistAsyn(final Context context,
			final String categoryId, final CloundInterface.onCloundPlayListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delCloundPlaylist(context, categoryId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onDelCloundPlayList(categoryId, result);
				}
			}
		});
	}

	/**
	 * Fetches one page of favourite songs, then swaps each entry for its full song record. page
	 * starts at 1, and pageSize may be 0 (sending length 0). Example: page 3 with pageSize 20
	 * sends offset 40 and length 20. The fifth acquire argument is 10000 when isReqDirect is true
	 * and 0 otherwise.
	 */
	public MusicList getCloundSongs(Context context, int page, int pageSize,
			boolean isReqDirect) {
		MusicList baseResult = new MusicList();
		// Bad paging returns a fresh MusicList that carries only ERROR_INVALID_PARAMETER, and no
		// request is made.
		if (page < 1 || pageSize < 0) {
			baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return baseResult;
		}

		Map<String, String> params = new HashMap<String, String>();
		// memberid comes from SDKEngine with no login check, unlike the playlist methods, which
		// test for a library id first.
		params.put("memberid", SDKEngine.getInstance()
				.getMemberId());
		params.put("objtype", OBJ_TYPE_MUSIC);
		params.put("time", "0");
		params.put("offset", String.valueOf((page - 1) * pageSize));
		params.put("length", String.valueOf(pageSize));

		DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
		MusicList result = acquirer.acquire(context,
				ApiUrls.getInstance().getFavouriteUrl, params, baseResult,
				isReqDirect ? 10 * 1000 : 0, 3);

		// Each non-empty id is appended with a leading comma, and the first character is dropped
		// at the end. Example: ids "a", "" and "b" build ",a,b", which becomes "a,b". An empty or
		// null id never reaches the batch lookup.
		StringBuilder sources = new StringBuilder();
		if (null != result.mItems) {
			for (int i = 0, size = result.mItems.size(); i < size; i++) {
				Music music = result.mItems.get(i);
				if (!TextUtil.isEmpty(music.mId)) {
					sources.append(",").append(music.mId);
				}
			}
			if (sources.length() > 0) {
				sources.deleteCharAt(0);
			}
		}

		// One batched lookup for all ids at once. When no ids were collected, an empty string is
		// passed.
		MusicList musics = OnlineManagerEngine
				.getInstance(context).getMusicManager(context)
				.getItemInfoEx(context, sources.toString());
		// Each favourite entry is replaced by the first detailed item with the same id, after
		// mCloudDate is copied from the favourite entry onto that item. Entries with no match keep
		// the object the favourite endpoint returned. The cost is favourites × details
		// comparisons, e.g. 20 × 20 = 400 for a full page.
		if (null != musics.getItems()) {
			for (int i = 0, size = result.mItems.size(); i < size; i++) {
				Music music = result.mItems.get(i);
				for (int j = 0, size2 = musics.getItems().size(); j < size2; j++) {
					Music item = musics.getItems().get(j);
					if (music.mId != null && music.mId.equals(item.mId)) {
						item.mCloudDate = music.mCloudDate;
						result.mItems.set(i, item);
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Same request and paging rules as getCloundSongs, but without the enrichment step. Items
	 * therefore hold only what the favourite endpoint returned, and one request is made instead of
	 * two.
	 */
	public MusicList getCloundSongsForIsInCloud(Context context, int page,
			int pageSize, boolean isReqDirect) {
		MusicList baseResult = new MusicList();
		MusicList result = new MusicList();
		if (page < 1 || pageSize < 0) {
			baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return baseResult;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("memberid", SDKEngine.getInstance()
				.getMemberId());
		params.put("objtype", OBJ_TYPE_MUSIC);
		params.put("time", "0");
		params.put("offset", String.valueOf((page - 1) * pageSize));
		params.put("length", String.valueOf(pageSize));

		DataAcquirer<MusicList> acquirer = new DataAcquirer<MusicList>();
		result = acquirer.acquire(context,
				ApiUrls.getInstance().getFavouriteUrl, params, baseResult,
				isReqDirect ? 10 * 1000 : 0, 3);

		return result;
	}
	/**
	 * Delivers the enriched MusicList from getCloundSongs to onGetCloundMusic. The list is passed
	 * even when it carries an error code.
	 */
	public void getCloundSongs(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onGetCloundMusicListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private MusicList result;

			@Override
			protected void run() {
				result = getCloundSongs(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetCloundMusic(result);
				}
			}
		});
	}

	/**
	 * 获取收藏单曲列表
	 * 
	 * @deprecated use {@link CloundManager#getCloundSongs(Context, int, int, boolean)} instead
	 */
	@Deprecated
	public MusicList getCollectSongs(Context context, int page, int pageSize,
			boolean isReqDirect) {
		// Delegates unchanged, so its results always match getCloundSongs for the same arguments.
		return getCloundSongs(context, page, pageSize, isReqDirect);
	}

	/**
	 * 异步获取收藏单曲列表
	 * 
	 * @deprecated use {@link CloundManager#getCloundSongs(Context, int, int, boolean, CloundInterface.onGetCloundMusicListener)} instead
	 */
	@Deprecated
	public void getCollectSongsSync(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onGetCollectSongsListener listener) {

		// Reports through onGetCollectSongsListener, a separate interface from
		// onGetCloundMusicListener, although both receive the same kind of MusicList.
		DataRequestThreadPool.submit(new Job() {
			private MusicList result;

			@Override
			protected void run() {
				result = getCollectSongs(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetCollectSongs(result);
				}
			}
		});
	}

	/**
	 * 获取歌单列表
	 * 
	 * @param page
	 *            页数，从1开始
	 * @param pageSize
	 *            每页条数
	 */
	public SonglistList getPlaylistList(Context context, int page,
			int pageSize, boolean isReqDirect) {
		// Only page is checked up front. pageSize is not rejected but passed through
		// MusicHelper.getPageSize, and the offset is computed from the adjusted size.
		SonglistList baseResult = new SonglistList();
		if (page <= 0) {
			baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return baseResult;
		}

		pageSize = MusicHelper.getPageSize(pageSize);

		// The library id is checked after the page check, so a bad page reports
		// ERROR_INVALID_PARAMETER even when logged out.
		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			baseResult.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return baseResult;
		}

		// Example: page 2 with an adjusted pageSize of 20 gives offset 20, i.e. the 21st to 40th
		// playlists.
		int offset = (page - 1) * pageSize;

		Map<String, String> params = new HashMap<String, String>();
		params.put("libraryid", libraryId);
		params.put("offset", String.valueOf(offset));
		params.put("length", String.valueOf(pageSize));

		DataAcquirer<SonglistList> acquirer = new DataAcquirer<SonglistList>();
		SonglistList result = acquirer.acquire(context,
				ApiUrls.getInstance().playListByLibraryIdUrl, params,
				baseResult, isReqDirect ? 10 * 1000 : 0, 3);

		// 为每个歌单加载歌曲，歌曲数为0时按30首取
		List<Songlist> listItems = result.songlists;
		// Each playlist costs one extra request. The requested count also passes through
		// getSonglistDetail's own clamp. A count of 0 becomes 30 here and stays 30 there. A count
		// of 60 is cut to 20 there, so a 60-song playlist ends up holding only its first 20 songs.
		for (int j = 0; listItems != null && j < listItems.size(); j++) {
			Songlist songlist = listItems.get(j);
			int count = songlist.getCount() == 0 ? 30 : songlist.getCount();
			Songlist details = getSonglistDetail(context,
					songlist.getSonglistId(), 1, count, isReqDirect);
			// The detail call's error code is not checked: songs is taken from whatever Songlist
			// it returned.
			songlist.songs = details.songs;
		}
		return result;
	}

	/**
	 * Delivers the SonglistList, with its songs already loaded, to onGetPlaylistList.
	 */
	public void getPlaylistList(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onGetPlaylistListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private SonglistList result;

			@Override
			protected void run() {
				result = getPlaylistList(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetPlaylistList(result);
				}
			}
		});
	}

	/**
	 * Takes no context argument and uses the one held by SDKEngine. Unlike getSonglistDetail, it
	 * queries playListItemUrl by playlistid plus libraryid. pageSize goes through
	 * MusicHelper.getPageSize instead of the local 20/50 clamp.
	 */
	public Songlist getSonglistDetailSync(String songListId, int page,
			int pageSize, boolean isReqDirect) {
		Context context = SDKEngine.getInstance().getContext();
		Songlist baseResult = new Songlist();
		// An empty id or a page below 1 is rejected before the login check, so bad arguments never
		// depend on the session.
		if (TextUtil.isEmpty(songListId) || page <= 0) {
			baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return baseResult;
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			baseResult.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return baseResult;
		}

		pageSize = MusicHelper.getPageSize(pageSize);
		int offset = (page - 1) * pageSize;

		Map<String, String> params = new HashMap<String, String>();
		params.put("playlistid", songListId);
		params.put("libraryid", libraryId);
		params.put("offset", String.valueOf(offset));
		params.put("length", String.valueOf(pageSize));
		DataAcquirer<Songlist> acquirer = new DataAcquirer<Songlist>();
		return acquirer.acquire(context,
				ApiUrls.getInstance().playListItemUrl, params, baseResult,
				isReqDirect ? 10 * 1000 : 0, 3);
	}

	/**
	 * The listener receives the Songlist and its error code as two arguments, both read from the
	 * same result object.
	 */
	public void getSonglistDetailAsync(final String songListId,
			final int page, final int pageSize, final boolean isReqDirect,
			final CloundInterface.onGetSonglistDetailListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private Songlist result;

			@Override
			protected void run() {
				result = getSonglistDetailSync(songListId, page, pageSize,
						isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetSonglistDetail(result, result.getErrorCode());
				}
			}

		});
	}

	/**
	 * 
	 * @Description: 获取单个歌单详情
	 * @deprecated
	 */
	@Deprecated
	public Songlist getSonglistDetail(Context context, String songListId,
			int page, int pageSize, boolean isReqDirect) {
		// Queries categoryItemUrl by categoryid. The library id serves only as a login gate and is
		// not sent with the request.
		Songlist baseResult = new Songlist();
		if (TextUtil.isEmpty(songListId) || page <= 0) {
			baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return baseResult;
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			baseResult.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return baseResult;
		}

		if (page < 1) {
			page = 1;
		}
		// Any pageSize outside 1..49 becomes 20. Examples: 0 → 20, 49 stays 49, 50 → 20. The
		// offset then uses the clamped size, e.g. page 2 gives offset 20.
		if (pageSize <= 0 || pageSize >= 50) {
			pageSize = 20;
		}
		int offset = (page - 1) * pageSize;

		Map<String, String> params = new HashMap<String, String>();
		params.put("categoryid", songListId);
		params.put("offset", String.valueOf(offset));
		params.put("length", String.valueOf(pageSize));
		DataAcquirer<Songlist> acquirer = new DataAcquirer<Songlist>();
		// Uses the four-argument acquire. Its last value comes from
		// DataAcquirer.getCacheTime(isReqDirect) instead of the 10000-or-0 choice the other reads
		// make inline.
		return acquirer.acquire(context,
				ApiUrls.getInstance().categoryItemUrl, params, baseResult,
				DataAcquirer.getCacheTime(isReqDirect));
	}

	/**
	 * 
	 * @Description:获取单个歌单详情
	 * @deprecated
	 */
	@Deprecated
	public void getSonglistDetail(final Context context,
			final String songListId, final int page, final int pageSize,
			final boolean isReqDirect, final CloundInterface.onGetSonglistDetailListener listener) {
		// Async wrapper for the deprecated categoryItemUrl read, reporting through the same
		// listener type as getSonglistDetailAsync.
		DataRequestThreadPool.submit(new Job() {
			private Songlist result;

			@Override
			protected void run() {
				result = getSonglistDetail(context, songListId, page, pageSize,
						isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetSonglistDetail(result, result.getErrorCode());
				}
			}

		});
	}

	/**
	 * 添加歌曲到收藏
	 */
	public int addCloundSong(Context context, String songId) {
		// Returns only addClound's error code; no response object reaches the caller.
		int result = addClound(context, songId, OBJ_TYPE_MUSIC);
		return result;
	}

	/**
	 * 添加歌单到收藏
	 */
	public int addCloundPlaylist(Context context, String categoryId) {
		int result = addClound(context, categoryId, OBJ_TYPE_RADIO);
		return result;
	}

	/**
	 * Shared by the song, playlist, album and artist add methods: objtype selects the kind and
	 * objids carries the one id. libid is always "-1" here. Returns the response's error code, or
	 * ERROR_INVALID_PARAMETER for an empty id without any request.
	 */
	private int addClound(Context context, String itemId, String type) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(itemId)) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("memberid", SDKEngine.getInstance().getMemberId());
		params.put("libid", "-1");
		params.put("objtype", type);
		params.put("objids", itemId);

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().addFavouriteUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	/**
	 * Mirror of addClound against deleteFavouriteUrl, with the same four keys and the same
	 * empty-id rule. The differing put order has no effect, since HashMap keeps no order.
	 */
	private int delClound(Context context, String itemId, String type) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(itemId)) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("memberid", SDKEngine.getInstance().getMemberId());
		params.put("objtype", type);
		params.put("objids", itemId);
		params.put("libid", "-1");

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().deleteFavouriteUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	/**
	 * Sends one request per id, reusing the same params map with objId overwritten each time. Each
	 * response is fed back in as the base object of the next call. Only the last id's error code
	 * is returned, and earlier codes appear only in the log. An empty array returns 0.
	 */
	private int requestLoop(Context context, String[] songs, String url,
			HashMap<String, String> params, VirtualObject vobj) {
		int result = 0;
		for (String id : songs) {
			params.put("objId", id);
			DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
			vobj = acquirer.acquire(context, url, params, vobj, 0, 3);
			result = vobj.getErrorCode();
			LogUtil.d("addCloundSong&delCloundSong", "Song id:" + id
					+ ",result:" + result);
		}
		return result;
	}

	/**
	 * Lists favourites of type station from getFavouriteAltUrl, then swaps them for full playlist
	 * details through getPlaylistInfo. Paging follows the song rules: page at least 1 and pageSize
	 * at least 0.
	 */
	public SonglistList getCloundPlaylist(Context context, int page,
			int pageSize, boolean isReqDirect) {
		SonglistList baseResult = new SonglistList();
		if (page >= 1 && pageSize >= 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("memberid", SDKEngine.getInstance()
					.getMemberId());
			params.put("objtype", OBJ_TYPE_RADIO);
			params.put("time", "0");
			params.put("offset",
					String.valueOf((page - 1) * pageSize));
			params.put("length", String.valueOf(pageSize));

			DataAcquirer<SonglistList> acquirer = new DataAcquirer<SonglistList>();
			SonglistList result = acquirer.acquire(context,
					ApiUrls.getInstance().getFavouriteAltUrl, params,
					baseResult, isReqDirect ? 10 * 1000 : 0, 3);

			String mLibraryId = getLibrayId(context);
			result = getPlaylistInfo(result, mLibraryId, context, isReqDirect);
			return result;
		}

		baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
		return baseResult;
	}

	/**
	 * Returns result untouched when it is null or has no songlists. Otherwise it fetches each
	 * playlist's first 20 songs with isReqDirect fixed to true, and keeps only the details whose
	 * isAvailable() is true. The page can therefore end shorter than requested, e.g. 10 favourites
	 * with 2 unavailable leave 8.
	 */
	private SonglistList getPlaylistInfo(SonglistList result, String libraryId,
			Context context, boolean isReqDirect) {
		if (null == result || CollectionUtil.isEmpty(result.songlists)) {
			return result;
		}

		List<Songlist> playlistList = new ArrayList<Songlist>();
		for (int i = 0, listSize = result.songlists.size(); i < listSize; i++) {
			Songlist songlist = getSonglistDetail(context,
					result.songlists.get(i).getSonglistId(), 1, 20, true);
			if (songlist.isAvailable()) {
				playlistList.add(songlist);
			}
		}

		// Matching is by songlist id, and the first match wins. mCloudDate is carried from the
		// favourite entry onto the detailed one, because the detailed entries replace the list
		// below.
		for (Songlist newSonglist : playlistList) {
			for (Songlist oldSonglist : result.songlists) {
				if (newSonglist.getSonglistId().equals(
						oldSonglist.getSonglistId())) {
					newSonglist.mCloudDate = oldSonglist.mCloudDate;
					break;
				}
			}
		}
		result.songlists = playlistList;
		return result;
	}

	/**
	 * Delivers through onGetCloundPlayList only; the result field starts as null and is set in
	 * run.
	 */
	public void getCloundPlaylistAsyn(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onCloundPlayListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private SonglistList result = null;

			@Override
			protected void run() {
				result = getCloundPlaylist(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetCloundPlayList(result);
				}
			}
		});
	}

	/**
	 * Reports the song id and addClound's code through onCloundSongAdd.
	 */
	public void addCloundSong(final Context context, final String songId,
			final CloundInterface.onCloundSongAddListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = addCloundSong(context, songId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onCloundSongAdd(songId, result);
				}
			}
		});
	}

	public void addCloundPlaylistAsyn(final Context context,
			final String categoryId, final CloundInterface.onCloundPlayListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = addCloundPlaylist(context, categoryId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onAddCloundPlayList(categoryId, result);
				}
			}
		});
	}

	/**
	 * Returns the response's isFavSong flag rather than its error code; the flag is preset to 0 on
	 * the base object. For an empty id it returns ERROR_INVALID_PARAMETER instead, so callers get
	 * the flag and that code through one int. The request sends libids, not libid, and uses the
	 * four-argument acquire.
	 */
	private int isInClound(Context context, String itemId, String type) {
		VirtualObject vobj = new VirtualObject();
		vobj.id = itemId;
		vobj.isFavSong = 0;
		if (TextUtil.isEmpty(itemId)) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("memberid", SDKEngine.getInstance().getMemberId());
		params.put("objids", itemId);
		params.put("libids", "-1");
		params.put("objtype", type);

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context, ApiUrls.getInstance().isFavouriteUrl,
				params, vobj, 0);

		return vobj.isFavSong;
	}

	/**
	 * The value is isInClound's flag for type music, or ERROR_INVALID_PARAMETER for an empty id.
	 */
	public int isSongInClound(Context context, String songId) {
		int result = isInClound(context, songId, OBJ_TYPE_MUSIC);
		return result;
	}

	public void isSongInClound(final Context context, final String songId,
			final CloundInterface.isCloundSongListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = isSongInClound(context, songId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.isCloundSong(songId, result);
				}
			}
		});
	}

	/**
	 * Checks the id under OBJ_TYPE_RADIO, the same type that addCloundPlaylist and
	 * delCloundPlaylist use.
	 */
	public int isPlaylistInClound(Context context, String categoryId) {
		int result = isInClound(context, categoryId, OBJ_TYPE_RADIO);
		return result;
	}

	public void isPlaylistInClound(final Context context,
			final String categoryId, final CloundInterface.isCloundPlaylistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = isPlaylistInClound(context, categoryId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.isCloundPlaylist(categoryId, result);
				}
			}
		});
	}

	/**
	 * The name must be 1 to 50 characters. Returns the whole response object, so the async
	 * overload can read songListId from it. The name is also sent as the description, with type 0,
	 * shared 0 and rating 1.
	 */
	public VirtualObject addSonglist(Context context, String playlistName) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(playlistName) || playlistName.length() > 50) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj;
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			vobj.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return vobj;
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("playlistname", playlistName);
		params.put("libraryid", libraryId);
		params.put("description", playlistName);
		params.put("type", String.valueOf(0));
		params.put("shared", String.valueOf(0));
		params.put("rating", String.valueOf(1));
		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		return acquirer.acquire(context,
				ApiUrls.getInstance().addPlayListUrl, params, vobj, 0, 3);
	}

	public void addSonglist(final Context context, final String playlistName,
			final CloundInterface.onAddSonglistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private VirtualObject result;

			@Override
			protected void run() {
				result = addSonglist(context, playlistName);
			}

			@Override
			public void onPostRun() {
				// songListId and the error code are both read from the one returned object. On a
				// rejected name that object is the local base, whose songListId was never set by a
				// request.
				if (listener != null) {
					listener.onAddSonglist(result.songListId,
							result.getErrorCode());
				}
			}
		});
	}

	/**
	 * Needs a non-empty id and a logged-in user. It sends the library id with the playlist id and
	 * returns only the error code.
	 */
	public int delSonglist(Context context, String playlistId) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(playlistId)) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			vobj.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("libraryid", libraryId);
		params.put("playlistid", playlistId);

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().deletePlayListUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	public void delSonglist(final Context context, final String playlistId,
			final CloundInterface.onDelSonglistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delSonglist(context, playlistId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onDelSonglist(playlistId, result);
				}
			}
		});
	}

	/**
	 * Names over 30 characters are rejected, while addSonglist accepts up to 50. A playlist
	 * created with a 40-character name therefore cannot be renamed to another 40-character name.
	 * The name goes under the key name here, not playlistname.
	 */
	public int updateSonglist(Context context, String playlistId,
			String playlistName) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(playlistId) || TextUtil.isEmpty(playlistName)
				|| playlistName.length() > 30) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			vobj.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("playlistid", playlistId);
		params.put("libraryid", libraryId);
		params.put("shared", String.valueOf(0));
		params.put("type", String.valueOf(0));
		params.put("rating", String.valueOf(1));
		params.put("name", playlistName);
		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().updatePlayListInfoUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	public void updateSonglist(final Context context, final String playlistId,
			final String playlistName, final CloundInterface.onUpdateSonglistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = updateSonglist(context, playlistId, playlistName);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onUpdateSonglistName(playlistId, result);
				}
			}
		});
	}

	/**
	 * itemIds is a comma-separated list of at most 100 ids, counted with split(","). Example:
	 * "a,b,c" counts 3, and since split drops trailing empty strings, "a,b," counts 2. The string
	 * is sent unchanged as playlistitem.
	 */
	public int addSongToSonglist(Context context, String playlistId,
			String itemIds) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(playlistId) || TextUtil.isEmpty(itemIds)
				|| itemIds.split(",").length > 100) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			vobj.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("libraryid", libraryId);
		params.put("playlistid", playlistId);
		params.put("playlistitem", itemIds);

		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().addItemsToPlayListUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	public void addSongToSonglist(final Context context,
			final String playlistId, final String itemIds,
			final CloundInterface.onAddSongToSonglistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = addSongToSonglist(context, playlistId, itemIds);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onAddSongToSonglist(playlistId, itemIds, result);
				}
			}
		});
	}

	/**
	 * Same format as addSongToSonglist but capped at 20 ids, so removing 50 songs takes three
	 * calls (20, 20 and 10).
	 */
	public int delSongInSonglist(Context context, String playlistId,
			String itemIds) {
		VirtualObject vobj = new VirtualObject();
		if (TextUtil.isEmpty(playlistId) || TextUtil.isEmpty(itemIds)
				|| itemIds.split(",").length > 20) {
			vobj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return vobj.getErrorCode();
		}

		String libraryId = getLibrayId(context);
		if (TextUtil.isEmpty(libraryId)) {
			vobj.setErrorCode(BaseObject.ERROR_NOT_LOGIN);
			return vobj.getErrorCode();
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("libraryid", libraryId);
		params.put("playlistid", playlistId);
		params.put("playlistitem", itemIds);
		DataAcquirer<VirtualObject> acquirer = new DataAcquirer<VirtualObject>();
		vobj = acquirer.acquire(context,
				ApiUrls.getInstance().deletePlayListItemsUrl, params, vobj, 0, 3);
		return vobj.getErrorCode();
	}

	public void delSongInSonglist(final Context context,
			final String playlistId, final String itemIds,
			final CloundInterface.onDelSongInSonglistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delSongInSonglist(context, playlistId, itemIds);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onDelSongInSonglist(playlistId, itemIds, result);
				}
			}
		});
	}

	/**
	 * Reads the library id again on every call, so a change of user takes effect without
	 * recreating this manager. Logged out, there is none (null).
	 */
	private String getLibrayId(Context context) {
		return SDKEngine.getInstance().isLogin() ? SDKEngine.getInstance().getUser().getLibraryID() : null;
	}

	/**
	 * Album favourites go through addClound with OBJ_TYPE_ALBUM; an empty id is rejected without a
	 * request.
	 */
	public int addCloundAlbum(final Context context, final String albumId) {
		int result = addClound(context, albumId, OBJ_TYPE_ALBUM);
		return result;
	}

	public void addCloundAlbumAsyn(final Context context, final String albumId,
			final CloundInterface.onCloundAlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = addCloundAlbum(context, albumId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onAddCloundAlbum(albumId, result);
				}
			}

		});
	}

	/**
	 * Album favourites go through delClound with OBJ_TYPE_ALBUM, under the same empty-id rule.
	 */
	public int delCloundAlbum(final Context context, final String albumId) {
		int result = delClound(context, albumId, OBJ_TYPE_ALBUM);
		return result;
	}

	public void delCloundAlbumAsyn(final Context context, final String albumId,
			final CloundInterface.onCloundAlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delCloundAlbum(context, albumId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onDelCloundAlbum(albumId, result);
				}
			}

		});
	}

	/**
	 * Favourite albums come from getFavouriteAlt2Url, with a new AlbumList as the base. Unlike the
	 * song version, ids are joined without skipping empty ones, and the details come from the
	 * album manager's getAlbumListSync.
	 */
	public AlbumList getCloundAlbum(Context context, int page, int pageSize,
			boolean isReqDirect) {
		AlbumList baseResult = new AlbumList();
		if (page >= 1 && pageSize >= 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("memberid", SDKEngine.getInstance()
					.getMemberId());
			params.put("objtype", OBJ_TYPE_ALBUM);
			params.put("time", "0");
			params.put("offset",
					String.valueOf((page - 1) * pageSize));
			params.put("length", String.valueOf(pageSize));

			DataAcquirer<AlbumList> acquirer = new DataAcquirer<AlbumList>();
			baseResult = acquirer.acquire(context,
					ApiUrls.getInstance().getFavouriteAlt2Url, params,
					new AlbumList(), isReqDirect ? 10 * 1000 : 0, 3);

			if (null != baseResult.getItems()) {
				StringBuilder sources = new StringBuilder();
				for (Album album : baseResult.getItems()) {
					sources.append(",").append(album.mAlbumId);
				}
				if (sources.length() > 0) {
					sources.deleteCharAt(0);
				}

				List<Album> albums = OnlineManagerEngine
						.getInstance(context).getAlbumManager(context)
						.getAlbumListSync(context, sources.toString());
				// When the album lookup returns a list, mCloudDate is copied onto each detailed
				// album by id. The list then replaces the items, and the count becomes its size,
				// e.g. 10 favourites of which 8 resolve give count 8. A null lookup keeps the bare
				// favourite entries.
				if (null != albums) {
					for (Album item : albums) {
						for (Album album : baseResult.getItems()) {
							if (album.mAlbumId.equals(item.mAlbumId)) {
								item.mCloudDate = album.mCloudDate;
								break;
							}
						}
					}
					baseResult.setItems(albums);
					baseResult.setCount(albums.size());
				}

			}
			return baseResult;
		}

		baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
		return baseResult;
	}

	public void getCloundAlbumAsyn(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onCloundAlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private AlbumList result = null;

			@Override
			protected void run() {
				result = getCloundAlbum(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetCloundAlbum(result);
				}
			}
		});
	}

	public int isAlbumInClound(final Context context, final String albumId) {
		int result = isInClound(context, albumId, OBJ_TYPE_ALBUM);
		return result;
	}

	public void isAlbumInClound(final Context context, final String albumId,
			final CloundInterface.isCloundAlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = isAlbumInClound(context, albumId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.isCloundAlbum(albumId, result);
				}
			}

		});
	}

	public int addCloundArtist(final Context context, final String artistId) {
		int result = addClound(context, artistId, OBJ_TYPE_ARTIST);
		return result;
	}

	public void addCloundArtistAsyn(final Context context,
			final String artistId, final CloundInterface.onCloundArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = addCloundArtist(context, artistId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onAddCloundArtist(artistId, result);
				}
			}

		});
	}

	public int delCloundArtist(final Context context, final String artistId) {
		int result = delClound(context, artistId, OBJ_TYPE_ARTIST);
		return result;
	}

	public void delCloundArtistAsyn(final Context context,
			final String artistId, final CloundInterface.onCloundArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = delCloundArtist(context, artistId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onDelCloundArtist(artistId, result);
				}
			}

		});
	}

	/**
	 * Same flow as getCloundAlbum on getFavouriteAlt3Url. The detailed artists replace the items
	 * without mCloudDate being copied and without setCount being called.
	 */
	public ArtistList getCloundArtist(Context context, int page, int pageSize,
			boolean isReqDirect) {
		ArtistList baseResult = new ArtistList();
		if (page >= 1 && pageSize >= 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("memberid", SDKEngine.getInstance()
					.getMemberId());
			params.put("objtype", OBJ_TYPE_ARTIST);
			params.put("time", "0");
			params.put("offset",
					String.valueOf((page - 1) * pageSize));
			params.put("length", String.valueOf(pageSize));

			DataAcquirer<ArtistList> acquirer = new DataAcquirer<ArtistList>();
			baseResult = acquirer.acquire(context, ApiUrls.getInstance()
					.getFavouriteAlt3Url, params, new ArtistList(),
					isReqDirect ? 10 * 1000 : 0, 3);

			if (null != baseResult.getItems()) {
				StringBuilder sources = new StringBuilder();
				for (Artist artist : baseResult.getItems()) {
					sources.append(",").append(artist.mArtistId);
				}
				if (sources.length() > 0) {
					sources.deleteCharAt(0);
				}

				List<Artist> artists = OnlineManagerEngine
						.getInstance(context).getArtistManager(context)
						.getArtistListSync(context, sources.toString());
				if (null != artists) {
					baseResult.setItems(artists);
				}
			}
			return baseResult;
		}

		baseResult.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
		return baseResult;
	}

	public void getCloundArtistAsyn(final Context context, final int page,
			final int pageSize, final boolean isReqDirect,
			final CloundInterface.onCloundArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private ArtistList result = null;

			@Override
			protected void run() {
				result = getCloundArtist(context, page, pageSize, isReqDirect);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetCloundArtist(result);
				}
			}
		});
	}

	public int isArtistInClound(final Context context, final String artistId) {
		int result = isInClound(context, artistId, OBJ_TYPE_ARTIST);
		return result;
	}

	public void isArtistInClound(final Context context, final String artistId,
			final CloundInterface.isCloundArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			private int result;

			@Override
			protected void run() {
				result = isArtistInClound(context, artistId);
			}

			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.isCloundArtist(artistId, result);
				}
			}
		});
	}

	/**
	 * Groups the callback types of the async methods. The playlist, album and artist listeners
	 * each bundle add, get and delete callbacks; each async method calls only one of them, yet
	 * implementers must supply all three.
	 */
	@Keep
	public interface CloundInterface {

		@Keep
		public interface onCloundSongDelListener {
			public void onCloundSongDel(String songId, int result);
		}

		@Keep
		public interface onCloundSongAddListener {
			public void onCloundSongAdd(String songId, int result);
		}

		@Keep
		public interface onCloundPlayListListener {
			public void onAddCloundPlayList(String categoryId, int result);

			public void onGetCloundPlayList(SonglistList list);

			public void onDelCloundPlayList(String categoryId, int result);
		}

		@Keep
		public interface onCloundAlbumListener {
			public void onAddCloundAlbum(String albumId, int result);

			public void onGetCloundAlbum(AlbumList list);

			public void onDelCloundAlbum(String albumId, int result);
		}

		@Keep
		public interface onCloundArtistListener {
			public void onAddCloundArtist(String artistId, int result);

			public void onGetCloundArtist(ArtistList list);

			public void onDelCloundArtist(String artistId, int result);
		}

		@Keep
		public interface onAddSonglistListener {
			/**
			 * playlistId receives the songListId of addSonglist's response.
			 */
			public void onAddSonglist(String playlistId, int result);
		}

		@Keep
		public interface onDelSonglistListener {
			public void onDelSonglist(String playlistId, int result);
		}

		@Keep
		public interface onUpdateSonglistListener {
			public void onUpdateSonglistName(String playlistId, int result);
		}

		@Keep
		public interface onAddSongToSonglistListener {
			/**
			 * itemId receives the whole comma-separated itemIds string passed to
			 * addSongToSonglist, not a single id.
			 */
			public void onAddSongToSonglist(String playlistId, String itemId,
					int result);
		}

		@Keep
		public interface onDelSongInSonglistListener {
			/**
			 * itemId is the same comma-separated string given to delSongInSonglist, holding up to
			 * 20 ids.
			 */
			public void onDelSongInSonglist(String playlistId, String itemId,
					int result);
		}

		@Keep
		public interface onGetSonglistDetailListener {
			/**
			 * result always equals s.getErrorCode(), since both async callers read it from the
			 * same object.
			 */
			public void onGetSonglistDetail(Songlist s, int result);
		}

		@Keep
		public interface isCloundSongListener {
			/**
			 * result is isInClound's isFavSong flag, or ERROR_INVALID_PARAMETER when the song id
			 * was empty.
			 */
			public void isCloundSong(String songId, int result);
		}

		@Keep
		public interface isCloundPlaylistListener {
			public void isCloundPlaylist(String categoryId, int result);
		}

		@Keep
		public interface isCloundAlbumListener {
			public void isCloundAlbum(String albumId, int result);
		}

		@Keep
		public interface isCloundArtistListener {
			public void isCloundArtist(String artistId, int result);
		}

		@Keep
		public interface onGetCloundMusicListener {
			public void onGetCloundMusic(MusicList list);
		}

		@Keep
		public interface onGetCollectSongsListener {
			public void onGetCollectSongs(MusicList list);
		}

		@Keep
		public interface onGetPlaylistListListener {
			public void onGetPlaylistList(SonglistList list);
		}
	}
}
