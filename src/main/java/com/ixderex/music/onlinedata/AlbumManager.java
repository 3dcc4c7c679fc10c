/*
 * Fetches album lists, album details, track lists, category menus and artist album searches from
 * online endpoints, and returns them either directly or through listener callbacks. Each
 * synchronous method checks its arguments, returning an object with ERROR_INVALID_PARAMETER on bad
 * input, then fills a parameter map and passes it, with a url from ApiUrls and an empty result
 * object, to DataAcquirer, which returns the filled result. Each asynchronous variant submits a
 * Job to DataRequestThreadPool whose run calls the synchronous method and keeps the result in a
 * job field, and onPostRun hands that result to the listener if one was given. Paged calls turn a
 * 1-based page and a size normalized by MusicHelper.getPageSize into an offset and a length.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;

import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.helper.MusicHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Album;
import com.ixderex.music.model.AlbumCategory;
import com.ixderex.music.model.AlbumCategoryList;
import com.ixderex.music.model.AlbumList;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.MusicList;
import com.ixderex.music.model.SearchAlbumResult;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.List;

@Keep
public class AlbumManager {
	public static final String HOT_ALBUM = "NL_Album_Hotest";
	public static final String NEWEST_ALBUM = "NL_Album_Newest";
	
	/**
	 * Volatile so the unlocked read in getInstance sees a fully built manager.
	 */
	private static volatile AlbumManager instance;

	/**
	 * The context is ignored and no state is kept, so the single shared instance does not depend
	 * on which Context first created it.
	 */
	protected AlbumManager(Context ctx) {
	}
	
	/**
	 * Builds the manager on first use; the second null check inside the lock stops two racing
	 * threads from each creating one. Any Context passed on later calls is ignored.
	 */
	protected static AlbumManager getInstance(Context ctx) {
		if (instance != null) {
			return instance;
		}

		synchronized (AlbumManager.class) {
			if (instance == null) {
				AlbumManager.instance = new AlbumManager(ctx);
			}
		}

		return instance;
	}
	
	/**
	 * The job keeps the fetched list in its own field so that run and onPostRun share it. The
	 * listener receives page and pageSize exactly as passed, not the normalized size.
	 */
	public void getAlbumListAsync(final Context context, final int page,
			final int pageSize, final boolean autonomyMode, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList albumList;
			@Override
			protected void run() {
				albumList = getAlbumList(context, page, pageSize, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetAlbumList(page, pageSize, albumList);
				}
			}
			
		});
	}
	
	/**
	 * Delegates to getAlbumListSync with HOT_ALBUM as the category code; autonomyMode only selects
	 * the cache time.
	 */
	public AlbumList getAlbumList(final Context context, final int page,
			final int pageSize,final boolean autonomyMode) {
		return getAlbumListSync(context, HOT_ALBUM, page, pageSize,autonomyMode);
	}
	
	public void getLosslessAlbumListAsync(final Context context, final int page,
			final int pageSize, final boolean autonomyMode, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList albumList;
			@Override
			protected void run() {
				albumList = getLosslessAlbumList(context, page, pageSize, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetAlbumList(page, pageSize, albumList);
				}
			}
			
		});
	}
	
	/**
	 * Delegates with HOT_ALBUM as the category code, the same request getAlbumList makes.
	 */
	public AlbumList getLosslessAlbumList(final Context context, final int page,
			final int pageSize, final boolean autonomyMode) {
		return getAlbumListSync(context, HOT_ALBUM, page, pageSize,autonomyMode);
	}

	/**
	 * The listener comes before autonomyMode in this signature, and the result is delivered
	 * through onGetNewAlbumList rather than onGetAlbumList.
	 */
	public void getNewAlbumListAsync(final Context context, final int page,
			final int pageSize,final AlbumListener listener,final boolean autonomyMode) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList albumList;
			@Override
			protected void run() {
				albumList = getNewAlbumListSync(context,page,pageSize,autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetNewAlbumList(page,pageSize,albumList);
				}
			}
			
		});

	}

	/**
	 * Delegates with NEWEST_ALBUM as the category code.
	 */
	public AlbumList getNewAlbumListSync(final Context context,
			final int page, final int pageSize, final boolean autonomyMode) {
		return getAlbumListSync(context, NEWEST_ALBUM, page, pageSize, autonomyMode);
	}
	
	/**
	 * Fetches album info, then optionally its tracks, and on every path past the id check fires a
	 * listen report through the behavior manager. A negative id returns at once with
	 * ERROR_INVALID_PARAMETER and no request, while 0 is accepted. The track request takes its
	 * size from the album's total count, so it must run after the info request.
	 */
	protected Album getAlbumImp(final Context context, final long albumId, final boolean losslessMode, final boolean responseItemList) {
		Album album = new Album();

		if (albumId < 0) {
			album.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return album;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("albumid", String.valueOf(albumId));

		album = new DataAcquirer<Album>().acquire(context, ApiUrls.getInstance().albumInfoAltUrl,
				params, album);
		
		if (responseItemList) {
			// losslessMode here only chooses the subitemtype of the track request.
			album.mItems = getMusicList(context, albumId, album.getTotalCount(), losslessMode).getItems();
		}

		// The report uses album.mAlbumId from the response, not the albumId that was asked for.
		OnlineManagerEngine.getInstance(context).getBehaviorManager(context)
				.listenAlbumAsync(context, album.mAlbumId);
		return album;
	}
	
	public Album getAlbum(final Context context, final long albumId) {
		return getAlbumImp(context, albumId, false, true);
	}
	
	/**
	 * Asks for tracks from offset 0 with length MusicHelper.getPageSize(tarckNumber), so the track
	 * count from the album info decides how many tracks come back in this single page.
	 * losslessMode selects MP3-320K-FTD, otherwise MP3-128K-FTD.
	 */
	private MusicList getMusicList(final Context context, final long albumId, int tarckNumber, final boolean losslessMode) {
		MusicList musicList = new MusicList();
		
		if (albumId < 0) {
			musicList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return musicList;
		}

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("albumid", String.valueOf(albumId));
		params.put("offset", String.valueOf(0));
		params.put("length", String.valueOf(MusicHelper.getPageSize(tarckNumber)));
		if (losslessMode)
			params.put("subitemtype", "MP3-320K-FTD");
		else
			params.put("subitemtype", "MP3-128K-FTD");
		
		musicList = new DataAcquirer<MusicList>().acquire(context, ApiUrls.getInstance().albumItemBySubItemTypePagedUrl, params, musicList);
		
		return musicList;
	}
	
	/**
	 * Runs getAlbum, so tracks come back as the 128K subitem type.
	 */
	public void getAlbumAsync(final Context context, final long albumId, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Album album;
			@Override
			protected void run() {
				album = getAlbum(context, albumId);
			}
			
			@Override
			public void onPostRun() {
				if(listener != null){
					listener.onGetAlbum(album);
				}
			}
		});
	}
	
	/**
	 * Same as getAlbum except losslessMode is true, which asks for the 320K subitem type.
	 */
	public Album getLosslessAlbum(final Context context, final long albumId) {
		return getAlbumImp(context, albumId, true, true);
	}
	
	public void getLosslessAlbumAsync(final Context context, final long albumId, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			Album album;
			@Override
			protected void run() {
				album = getLosslessAlbum(context, albumId);
			}
			
			@Override
			public void onPostRun() {
				if(listener != null){
					listener.onGetAlbum(album);
				}
			}
		});
	}
	
	/**
	 * Fetches the first 100 entries of a category menu in one request with no paging. categoryCode
	 * is not checked here. autonomyMode only chooses the cache time passed to DataAcquirer.
	 */
	public AlbumCategoryList getAlbumCategorySync(final Context context, final String categoryCode, final boolean autonomyMode) {
		AlbumCategoryList categoryList = new AlbumCategoryList();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		params.put("offset", "0");
		params.put("length", "100");
		
		categoryList = new DataAcquirer<AlbumCategoryList>().acquire(context, ApiUrls.getInstance().categoryMenuUrl,
				params, categoryList, DataAcquirer.getCacheTime(autonomyMode));

		return categoryList;
	}
	
	public void getAlbumCategoryAsync(final Context context, final String categoryCode, final boolean autonomyMode, final AlbumListener.onGetAlbumCategoryListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumCategoryList categoryList;
			@Override
			protected void run() {
				categoryList = getAlbumCategorySync(context, categoryCode, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if(listener != null){
					listener.onGetAlbumCategory(categoryList);
				}
			}
		});
	}
	
	/**
	 * An empty categoryCode returns ERROR_INVALID_PARAMETER without a request. A code that
	 * TextUtil.isNumeric accepts is sent as categoryid, any other as categorycode. Only the first
	 * 100 nodes are requested.
	 */
	public AlbumCategory getAlbumNodelistSync(final Context context, final String categoryCode, final boolean autonomyMode) {
		AlbumCategory categoryList = new AlbumCategory();

		if (TextUtil.isEmpty(categoryCode)) {
			categoryList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return categoryList;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		if (TextUtil.isNumeric(categoryCode))
			params.put("categoryid", categoryCode);
		else
			params.put("categorycode", categoryCode);
		params.put("offset", "0");
		params.put("length", "100");
		
		categoryList = new DataAcquirer<AlbumCategory>().acquire(context, ApiUrls.getInstance().categoryNodelistUrl,
				params, categoryList, DataAcquirer.getCacheTime(autonomyMode));

		return categoryList;
	}
	
	public void getAlbumNodelistAsync(final Context context, final String categoryCode, final boolean autonomyMode, final AlbumListener.onGetAlbumNodelistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumCategory categoryList;
			@Override
			protected void run() {
				categoryList = getAlbumNodelistSync(context, categoryCode, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if(listener != null){
					listener.onGetAlbumNodelist(categoryList);
				}
			}
		});
	}
	
	/**
	 * Pages are 1-based, and page 0 or below returns ERROR_INVALID_PARAMETER. The offset is (page
	 * - 1) times the normalized size: if getPageSize gives 20, page 3 sends offset 40 and length
	 * 20.
	 */
	public AlbumList getAlbumListSync(final Context context, final String categoryCode, final int page, final int pageSize, final boolean autonomyMode) {
		AlbumList albumList = new AlbumList();
		
		if (page <= 0) {
			albumList.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return albumList;
		}

		int realPageSize = MusicHelper.getPageSize(pageSize);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("categorycode", categoryCode);
		params.put("offset", String.valueOf((page - 1) * realPageSize));
		params.put("length", String.valueOf(realPageSize));
		
		albumList = new DataAcquirer<AlbumList>().acquire(context, ApiUrls.getInstance().categoryAlbumUrl,
				params, albumList, DataAcquirer.getCacheTime(autonomyMode));

		return albumList;
	}
	
	public void getAlbumListAsync(final Context context, final String categoryCode, final int page,
			final int pageSize, final boolean autonomyMode, final AlbumListener listener) {
		DataRequestThreadPool.submit(new Job() {
			AlbumList albumList;
			@Override
			protected void run() {
				albumList = getAlbumListSync(context, categoryCode, page, pageSize, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetAlbumList(page, pageSize, albumList);
				}
			}
		});
	}
	
	/**
	 * A null albumId returns null with no request; otherwise the album info endpoint is asked for
	 * that id and the items of the parsed AlbumList are returned.
	 */
	public List<Album>  getAlbumListSync(final Context context,
			final String albumId) {
		if( null == albumId )
		{
			return null;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("albumid", String.valueOf(albumId));
		AlbumList list = new DataAcquirer<AlbumList>().acquire(context, ApiUrls.getInstance().albumInfoAltUrl, params, new AlbumList());
		return list.getItems();
	}
	
	/**
	 * The listener receives the list as returned, which is null when albumId was null.
	 */
	public void getAlbumListAsync(final Context context, final String albumId,
								  final AlbumListener.onGetAlbumListListener listener) {
		DataRequestThreadPool.submit(new Job() {
			List<Album> albums;
			@Override
			protected void run() {
				albums = getAlbumListSync(context, albumId);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetAlbumList(albums);
				}
			}
		});
	}
	/**
	 * The listener receives page and pageSize as passed along with the search result, which may
	 * carry an error code.
	 */
	public void getAlbumByArtistAsync(final Context context, final String itemName,
			final String albumName, final String artistName, final int page,
			final int pageSize, final boolean autonomyMode, final AlbumListener.onGetAlbumByArtistListener listener) {
		DataRequestThreadPool.submit(new Job() {
			SearchAlbumResult result;
			@Override
			protected void run() {
				result = getAlbumByArtistSync(context, itemName, albumName, artistName,
						page, pageSize, autonomyMode);
			}
			
			@Override
			public void onPostRun() {
				if (listener != null) {
					listener.onGetAlbumList(page, pageSize, result);
				}
			}
		});
	}
	
	/**
	 * albumName, artistName and a page above 0 are required, while itemName is sent as given. This
	 * endpoint takes start and rows instead of offset and length, worked out the same way: with a
	 * normalized size of 10, page 2 sends start 10 and rows 10.
	 */
	public SearchAlbumResult getAlbumByArtistSync(final Context context,
			final String itemName, final String albumName,
			final String artistName, final int page, final int pageSize,
								final boolean autonomyMode) {
		SearchAlbumResult result = new SearchAlbumResult(albumName);
		if (TextUtil.isEmpty(albumName) || TextUtil.isEmpty(artistName) || page <= 0) {
			result.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
			return result;
		}
		
		int realPageSize = MusicHelper.getPageSize(pageSize);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("itemname", itemName);
		params.put("albumname", albumName);
		params.put("artistname", artistName);
		params.put("start", String.valueOf((page - 1) * realPageSize));
		params.put("rows", String.valueOf(realPageSize));
		result = new DataAcquirer<SearchAlbumResult>().acquire(context, ApiUrls.getInstance().searchAlbumByArtistUrl, params, result, DataAcquirer.getCacheTime(autonomyMode));
		return result;
	}

	@Keep
	public static interface AlbumListener {

		public void onGetAlbumList(int page, int pageSize, AlbumList listResult);

		public void onGetNewAlbumList(int page, int pageSize,
				AlbumList listResult);

		public void onGetAlbum(Album album);

		@Keep
		public interface onGetAlbumByArtistListener {
			public void onGetAlbumList(int page, int pageSize, SearchAlbumResult listResult);
		}
		
		@Keep
		public interface onGetAlbumListListener {
			public void onGetAlbumList(List<Album> listResult);
		}
		
		@Keep
		public interface onGetAlbumNodelistListener {
			public void onGetAlbumNodelist(AlbumCategory list);
		}
		
		@Keep
		public interface onGetAlbumCategoryListener {
			public void onGetAlbumCategory(AlbumCategoryList list);
		}
	}

}
