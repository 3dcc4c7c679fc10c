/*
 * Loads images by URL on ImageThreadPool worker threads and hands them to an ImageView, a
 * ViewGroup or a caller callback. A singleton created through init keeps a LruCache2 of
 * soft-referenced Image objects, keyed by an MD5 digest of the URL and render parameters, in front
 * of a file cache directory that validate trims to a byte limit. setImage stores a callback under
 * a per-request tag and submits a Job that tries memory, then file, then network. The Job posts
 * the result to a Handler, which runs the callback for that tag and removes it. An out-of-memory
 * broadcast trims the memory cache, and the static entry points do nothing until init has run.
 */
package com.ixderex.music.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixderex.java.LruCache2;
import com.ixderex.music.Re;
import com.ixderex.music.net.MIMEException;
import com.ixderex.music.net.NetClient;
import com.ixderex.utils.FileUtil;
import com.ixderex.utils.ImageUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.OutOfMemoryHandler;
import com.ixderex.utils.TextUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ImageManager {
	
	private static final String TAG = "ImageManager";
	
	//默认图片文件的后缀名为jpg
	public static final String POSTFIX_JPG = ".jpg";
	public static final String POSTFIX_PNG = ".png";
	/**
	 * Joins the URL and render parameters before hashing, so width 1 with height 23 ("1-23") does
	 * not collide with width 12 with height 3 ("12-3").
	 */
	private static final String SEPARATOR = "-";
	/**
	 * Bundle keys that carry the URL, the per-request tag and the loaded Image from the worker job
	 * to the handler.
	 */
	private static final String URL = "url";
	private static final String IMAGE = "image";
	private static final String IMAGE_DIGEST = "image_digest";
	
	//默认缓存路径
	private static String CACHE_DIR;
	//缓存空间上限50M，超过时删除旧的图片
	private static long sMaxSpaceSize = 50 * 1024 * 1024;
	//默认的后缀，不同的应用应该区分开
	private String mPostfix = POSTFIX_JPG;
	/**
	 * Keyed by the per-request tag (digest plus request time and a random part), so two requests for the same image
	 * each keep their own callback. The entry is removed once the handler has delivered the
	 * result.
	 */
	protected static ConcurrentHashMap<String, IImageLoadCallback> callbacks = new ConcurrentHashMap<String, IImageLoadCallback>();
	//只是在内存缓存
	protected LruCache2<String, SoftReference<Image>> mCache;
	private Context mContext;
	/**
	 * Non-null only while registered, which unRegisterOutOfMemoryBroadcastReceiver relies on to
	 * unregister at most once.
	 */
	private OutOfMemoryBroadcastReceiver mOutOfMemoryBroadcastReceiver;
	
	/**
	 * Set by getInstance under the class lock and cleared by finish; render, request and finish
	 * return quietly while it is null.
	 */
	private static volatile ImageManager instance;
	//图片存储缓存路径
	private static String sCacheDir = CACHE_DIR;
	
	/**
	 * Action the receiver listens for; on receipt the memory cache is trimmed.
	 */
	public static final String ACTION_OOM_OCCURRED = "com.ixderex.travel.OOM_OCCURRED";
	
	//单例方法,要求用过需要和init配合使用
	private static ImageManager getInstance(Context context) {
		
		// Fast path without locking; the field is volatile, so a non-null value refers to a fully
		// constructed manager.
		if (null != instance) {
			
			return instance;
		}
		
		//因为是单例的，所以只需要在getInstance中设置一次即可
		OutOfMemoryHandler.setContext(context);
		
		// Checks again under the class lock so concurrent first calls build only one manager.
		synchronized(ImageManager.class) {
			
			if (null == instance) {
				
				instance = new ImageManager(context);
			}
		}
		
		return instance;
	}
	
	/**
	 * Later file lookups use the new directory, which is trimmed to sMaxSpaceSize at once.
	 */
	public static void setCacheDir(String cacheDir) {
		
		sCacheDir = cacheDir;
		//验证时候有过期
		validate();
	}
	
	public static void setMaxSpaceSize(long spaceSize) {
		
		sMaxSpaceSize = spaceSize;
		validate();
	}
	
	/**
	 * Creates the singleton if needed, then sets the file postfix, the cache directory (only when
	 * cacheDir is non-empty) and the size limit, and finally trims the directory.
	 */
	public static void init(Context context, String postfix, String cacheDir, long maxCacheSize) {
		
		if (null == getInstance(context)) {
			
			return;
		}
		
		instance.mPostfix = postfix;
		//默认值
		if (!TextUtil.isEmpty(cacheDir)) {
			
			sCacheDir = cacheDir;
		}
		
		sMaxSpaceSize = maxCacheSize;
		validate();
	}
	
	public static void init(Context context, String postfix, long maxCacheSize) {
		
		init(context, postfix, sCacheDir, maxCacheSize);
	}
	
	public static void init(Context context, String postfix) {
		
		init(context, postfix, sCacheDir, sMaxSpaceSize);
	}
	
	public static void init(Context context) {
		
		init(context, POSTFIX_JPG, sCacheDir, sMaxSpaceSize);
	}
	
	/**
	 * Trims the cache directory when it exceeds sMaxSpaceSize by asking removeOldFiles to free the
	 * excess; for example 60 MB used with a 50 MB limit asks for 10 MB. Nothing is done when
	 * checkDir fails.
	 */
	private static void validate() {
		
		LogUtil.d(TAG, "validate()");
		
		if (!FileUtil.checkDir(sCacheDir)) {
			
			return;
		}
		
		long actual = FileUtil.getDirLength(sCacheDir);
		LogUtil.d(TAG, "dir length of " + sCacheDir + " is : " + actual);
		
		//删除旧的文件
	    int number = 0;
        if (actual > sMaxSpaceSize) {
        	
        	number = FileUtil.removeOldFiles(sCacheDir, actual - sMaxSpaceSize);
        }
        
        LogUtil.d(TAG, "number of files removed : " + number);
	}
	
	private ImageManager(Context context) {
		
		// When LruCache2 drops its eldest entry, the Image it still refers to is recycled; entries
		// whose Image the GC already cleared are skipped.
		mCache = new LruCache2<String, SoftReference<Image>>(30, 10) {
			
			@Override
			public void recycleEldestEntry(SoftReference<Image> entry) {
				
				if (null == entry) {
					
					return;
				}
				
				Image img = entry.get();
				if (null == img) {
					
					return;
				}
				
				LogUtil.d(TAG, "remove from cache digest : " + img.getDigest());
				
				img.recycle();
			}
		};
		
		mContext = context;
		//初始化默认路径
        CACHE_DIR = context.getFilesDir().getAbsolutePath() + "/97ting/music_sdk/cache";
        // Replaces any directory set before the singleton existed with the default; init then
        // overrides it when given a non-empty path.
        sCacheDir = CACHE_DIR;
        
		registerOutOfMemoryBroadcastReceiver();
	}
	
	public static void render(String url, ImageView view, int width, int height, int round, boolean isStretch, boolean isCircle) {
		
		if (null == instance) {
			
			return;
		}
		
		instance.setImage(url, null, view, null, width, height, round, isStretch, isCircle);
	}
	
	/**
	 * With a group, the default callback renders through renderToListView on the group with the
	 * request tag instead of drawing into the view directly.
	 */
	public static void render(String url, ViewGroup group, ImageView view, int width, int height, int round, boolean isStretch, boolean isCircle) {
		
		if (null == instance) {
			
			return;
		}
		
		instance.setImage(url, group, view, null, width, height, round, isStretch, isCircle);
	}
	
	public static void request(String url, IImageLoadCallback callback, int width, int height, int round, boolean isStretch, boolean isCircle) {

		if (null == instance) {
			
			return;
		}
		
		instance.setImage(url, null, null, callback, width, height, round, isStretch, isCircle);
	}
	
	/**
	 * Shows the placeholder resource at once, before the asynchronous load can replace it.
	 */
	public static void render(String url, ImageView view, int width, int height, int round, boolean isStretch, boolean isCircle, int defaultImageId) {
		
		if (null == instance) {
			
			return;
		}
		
		if (null != view) {
			
			view.setImageResource(defaultImageId);
		}
		
		instance.setImage(url, null, view, null, width, height, round, isStretch, isCircle);
	}
	
	public static void render(String url, ViewGroup group, ImageView view, int width, int height, int round, boolean isStretch, boolean isCircle, int defaultImageId) {
		
		if (null == instance) {
			
			return;
		}
		
		if (null != view) {
			
			view.setImageResource(defaultImageId);
		}
		
		instance.setImage(url, group, view, null, width, height, round, isStretch, isCircle);
	}
	
	public static void request(String url, IImageLoadCallback callback, int width, int height, int round, boolean isStretch, boolean isCircle, int defaultImageId) {

		if (null == instance) {
			
			return;
		}
		
		instance.setImage(url, null, null, callback, width, height, round, isStretch, isCircle);
	}
	
	/**
	 * Returns before unregistering the receiver when the cache is already empty, which is why
	 * finish also unregisters.
	 */
	public void clear() {
		
		if (mCache == null || mCache.isEmpty()) {
			
			return;
		}
		
		LogUtil.d(TAG, mCache.toString());
		mCache.evictAll();
		unRegisterOutOfMemoryBroadcastReceiver();
	}
	
	/**
	 * After finish, render and request do nothing until init creates a new manager.
	 */
	public static void finish() {
		
		if (null == instance) {
			
			return;
		}
		
		instance.clear();
		instance.unRegisterOutOfMemoryBroadcastReceiver();
		instance = null;
	}
	
	private void setImage(final String url, final ViewGroup group, final ImageView view, final IImageLoadCallback callback, final int width, final int height, 
			final int round, final boolean isStretch, final boolean isCircle) {
		
		// Requests with an empty URL, or with neither a view nor a callback, are dropped.
		if ((view == null && callback == null) || TextUtil.isEmpty(url)) {
			
			return;
		}
		
		final String originDigest = getDigest(url, width, height, round, isStretch, isCircle);
		// The time and random suffix gives each request its own key and view tag, so a newer request on the
		// same view does not overwrite an older request's callback entry.
		final String digestWithTime = originDigest + Long.toString(System.currentTimeMillis()) + UUID.randomUUID();
		
		if (view != null) {
			
			// Only an ImageView is tagged here; a ViewGroup target receives the tag through its
			// callback instead.
			view.setTag(digestWithTime);
		}
		
		// Without a caller callback, a rendering callback is built for the group if one is given,
		// otherwise for the view.
		callbacks.put(digestWithTime, null == callback ? getCallback(null == group ? view : group, digestWithTime) : callback);
		
		ImageThreadPool.submits(new Job() {
			
			@Override
			protected void run() {
				
				//开始加载图片
				Image img = load(url, width, height, round, isStretch, isCircle);
				onImageLoad(img);
			}
			
			@Override
			public int getMaxTime() {
				
				// Ten seconds reported through getMaxTime, in place of the Job default of 30
				// seconds.
				return 10 * 1000;
			}
			
			@Override
			public void onTimeOut() {
				
				// A timeout is delivered as a null image, which the default view callback ignores.
				onImageLoad(null);
			}
			
			//no recycle image in this method
			private void onImageLoad(final Image img) {
				
				if (img != null) {
					
					LogUtil.d(TAG, "onImageLoad image " + img + " loaded, digest : " + img.getDigest());
				}
				
	            Message msg = ImageManager.this.handler.obtainMessage();
				Bundle bundle = msg.getData();
				
				bundle.putString(URL, url);
				bundle.putString(IMAGE_DIGEST, digestWithTime);
				// The Image travels in the message Bundle as a Parcelable; the handler finds the
				// callback by the tag stored beside it.
				bundle.putParcelable(IMAGE, img);
				ImageManager.this.handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * Deletes files in the disk cache only; the memory cache is left as it is.
	 */
	public void clearCache() {
		
		FileUtil.clearDir(sCacheDir);
	}
	
	//消息处理
    protected Handler handler = new Handler(new Handler.Callback() {
		
		// The Handler was built without a Looper, so it runs on the thread that constructed the
		// manager; the entry is removed whether or not a callback was found, so each tag is used
		// once.
		public boolean handleMessage(Message msg) {
			
			Bundle bundle = msg.getData();
			String url = bundle.getString(URL);
			String digest = bundle.getString(IMAGE_DIGEST);
			Image currentImage = (Image) bundle.getParcelable(IMAGE);
			
			IImageLoadCallback callback = callbacks.get(digest);
			if (null != callback) {
				
				callback.onLoad(url, currentImage);
			}
			
			callbacks.remove(digest);
			
			return true;
		}
	});
    
    /**
     * Example: url "a", 100, 0, 0, false, false hashes the string "a-100-0-0-false-false"; an
     * empty URL gives null.
     */
    private String getDigest(String url, int width, int height, int round, boolean isStretch, boolean isCircle) {
    	
    	if (TextUtil.isEmpty(url)) {
    		
			return null;
		}
    	
    	return MD5Util.encode(url + SEPARATOR + width + SEPARATOR + height + SEPARATOR + round + SEPARATOR + isStretch + SEPARATOR + isCircle);
    }
	
	/**
	 * A null image or view leaves the target unchanged; Re.id.img_tag is the tag key passed to
	 * both render calls.
	 */
	protected IImageLoadCallback getCallback(final View view, final String tag) {
		
		return new IImageLoadCallback() {
			
			public void onLoad(String url, Image img) {
				
				if (null == view || null == img) {
					
					return;
				}
				
				if (view instanceof ImageView) {
					
					img.renderTo((ImageView) view, Re.id.img_tag);
				}
				
				if (view instanceof ViewGroup) {
					
					img.renderToListView((ViewGroup) view, tag, Re.id.img_tag);
				}
			}
		};
	}
	
	/**
	 * Tries the memory cache, then the file named after the URL, then downloads into that file and
	 * decodes again; a decoded bitmap becomes an Image that is put into the memory cache. Returns
	 * null when all of these fail.
	 */
	private Image load(String url, int width, int height, int round, boolean isStretch, boolean isCircle) {
		
		if (TextUtil.isEmpty(url)) {
			
			return null;
		}
		
		//宽或高为0时使用另一边，即正方形图片
		width = width == 0 ? height : width;
		// Example: 0x120 becomes 120x120, while 0x0 stays 0x0.
		height = height == 0 ? width : height;
		
		// Hashed after the zero-side fill, so a 0x80 request and an 80x80 request share one cache
		// entry.
		String digest = getDigest(url, width, height, round, isStretch, isCircle);
		SoftReference<Image> ref = mCache.get(digest);
		Image image = null;
		if (null != ref) {
			
			image = ref.get();
		}
		
		if (null == image) {
			
			LogUtil.d(TAG, "image not found in cache : " + digest);
		}
		//如果内存中存在，直接打开
		if (image != null) {
			
			LogUtil.d(TAG, "load from memory : " + digest);
			LogUtil.d(TAG, "mImages.size() : " + mCache.size());
			
			// A cached Image may be recycled while still in the cache; such an entry is removed
			// and the image is loaded again below.
			if (!image.isRecycled()) {
				
				return image;
			}
			
			mCache.remove(digest);
			LogUtil.d(TAG, "img recycled! digest: " + digest);
		}
		
		//读取文件
		boolean flag = FileUtil.checkDir(sCacheDir);
		// When checkDir fails, getFilePath gives a random file name so the downloaded file can be
		// deleted after decoding.
		String filePath = getFilePath(url);
		Bitmap bitmap = ImageUtil.revise(filePath, width, height, round, isStretch, isCircle);
		if (bitmap != null) {
			
			LogUtil.d(TAG, "load from file : " + digest + " filepath : " + filePath);
		} 
		
		if (bitmap == null) {
			
			try {
				
				LogUtil.d(TAG, "load from net : " + digest);
				// The path returned by download is not used; the same filePath is decoded again.
				download(url, filePath);
				
				bitmap = ImageUtil.revise(filePath, width, height, round, isStretch, isCircle);
				
				//非缓存模式，需要删除
				if (!flag) {
					
					FileUtil.deleteFile(filePath);
				}
			} catch (Exception e) {
				
				// Network and file errors are only logged, and the method then returns null.
				LogUtil.d(TAG, "load() Exception : " + e.getMessage());
			}
		}
		
		if (bitmap == null) {
			
			return null;
		}
		
		image = Image.create(bitmap, digest);
		put(image);
		
		return image;
	}
	
	//写入一份到内存
	private void put(Image img) {
		
		// The digest is the cache key, so images without one are not stored.
		if (null == img || null == mCache || TextUtil.isEmpty(img.getDigest())) {
			
			return;
		}
		
		LogUtil.d(TAG, "put into cache digest : " + img.getDigest());
		mCache.put(img.getDigest(), new SoftReference<Image>(img));
	}
	
	private String download(String url, String filePath) throws IOException {
		
		if (TextUtil.isEmpty(url)) {
			
			return null;
		}
		
		LogUtil.d(TAG, url);
		InputStream is = null;
		try {
			
			is = NetClient.getStreamFromUrl(mContext, url, IMAGE);
		} catch (MIMEException e) {
			
			// On a MIMEException the stream stays null and is still passed to writeToFile.
			e.printStackTrace();
		}
		return FileUtil.writeToFile(is, filePath);
	}
	
	private String getFilePath(String url) {
		
		boolean flag = FileUtil.checkDir(sCacheDir);
		// The name depends only on the URL and postfix, so every size of one URL shares one file
		// and each size is decoded from it.
		String path = sCacheDir + File.separator + ImageUtil.getImageNameFromUrl(url, mPostfix) + mPostfix;
		if (!flag) {
			
			//如果不使用缓存的话，图片名称用随机数，方便删除
			path = CACHE_DIR + File.separator + UUID.randomUUID();
		}
		return path;
	}
	
	private void registerOutOfMemoryBroadcastReceiver(){
		
	    IntentFilter filter = new IntentFilter(ACTION_OOM_OCCURRED);
	    mOutOfMemoryBroadcastReceiver = new OutOfMemoryBroadcastReceiver();
	    mContext.registerReceiver(mOutOfMemoryBroadcastReceiver, filter);
	    
	    LogUtil.d(TAG, "registerOutOfMemoryBroadcastReceiver ");
	}
	
	
	/**
	 * The null check makes a second call, as from clear followed by finish, do nothing.
	 */
	private void unRegisterOutOfMemoryBroadcastReceiver(){
		
		if( mOutOfMemoryBroadcastReceiver != null){
			
			mContext.unregisterReceiver(mOutOfMemoryBroadcastReceiver);
			mOutOfMemoryBroadcastReceiver = null;
		}
		
		LogUtil.d(TAG, "unRegisterOutOfMemoryBroadcastReceiver ");
	}
	
	/**
	 * Runs on the handler's thread with the URL and the loaded Image, or null when loading failed
	 * or timed out.
	 */
	public interface IImageLoadCallback {
		
		void onLoad(String url, Image img);
	}
	
	/**
	 * Inner class so it can reach the manager's mCache; how far the cache shrinks is decided by
	 * LruCache2.trim.
	 */
	class OutOfMemoryBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d(TAG, "OutOfMemoryBroadcastReceiver :onReceive");
			//out of memory, trim the cache.
			if(mCache != null) mCache.trim();	
		}
	}
}
