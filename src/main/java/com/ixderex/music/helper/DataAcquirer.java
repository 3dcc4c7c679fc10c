/*
 * Returns a BaseObject subclass filled with server data for an API method and parameters, trying
 * DataCache first and the network when the cache cannot serve it. acquire derives a cache key from
 * the method and query string and reuses a cached object of the same class when the cache returns
 * one. Otherwise it calls aquireFromNet, which checks connectivity, the Wi-Fi-only setting and
 * OAuth, fills the caller's object in place and caches it when it reports itself available. The
 * default lifetime is a static shared by all instances.
 */
package com.ixderex.music.helper;

import android.content.Context;

import com.ixderex.cache.CacheData;
import com.ixderex.cache.CacheExpiredException;
import com.ixderex.cache.CacheMissException;
import com.ixderex.cache.DataCache;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.net.NetRequest;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存获取
 * 
 * @param <T>
 */
public class DataAcquirer<T extends BaseObject> {
	
	/**
	 * 30 minutes in milliseconds (1,800,000); static and changed through setCacheTime, so a new
	 * value affects every later default acquire call in the process.
	 */
	private static long VALID_TIME = 30 * 60 * 1000;
	
	private static final String TAG = "DataAcquirer";
	
	/**
	 * 根据obj的类型返回数据对象，该方法有缓存机制
	 * 
	 * @param context
	 * @param method
	 * @param paramsMap
	 * @param obj
	 * @return
	 */
	public T acquire(Context context, String method, Map<String, ?> paramsMap, T obj) {
		return acquire(context, method, paramsMap, obj, VALID_TIME);
	}
	
	/**
	 * 根据obj的类型返回数据对象，该方法有缓存机制
	 * 
	 * @param context
	 * @param method
	 * @param paramsMap
	 * @param obj
	 * @param validTime : validTime 小于等于 0，则不缓存
	 * @return
	 */
	public T acquire(Context context, String method, Map<String, ?> paramsMap,
			T obj, long validTime) {
		return acquire(context, method, paramsMap, obj, validTime, 1);
	}
	
	/**
	 * 根据obj的类型返回数据对象，该方法有缓存机制
	 * 
	 * @param context
	 * @param method
	 * @param paramsMap
	 * @param obj
	 * @param validTime : validTime 小于等于 0，则不缓存
	 * @param accountFlag 1:普通token失效时回调，2：账号token失效时回调
	 * @return
	 */
	public T acquire(Context context, String method, Map<String, ?> paramsMap,
			T obj, long validTime, int accountFlag) {

		// A null target or empty method yields the argument back untouched, with no error code
		// set.
		if (obj == null || TextUtil.isEmpty(method)) {
			return obj;
		}

		// 不缓存的，总是重新从网络获取
		if (validTime <= 0) {
			return aquireFromNet(context, method, accountFlag, paramsMap, obj, validTime, null);
		}

		// 由接口名和参数生成缓存的唯一标识
		String cacheKey = createCacheKey(method, paramsMap);

		try {
			CacheData dataObject = DataCache.getInstance(context).getData(cacheKey, obj);

			// A cached entry of another subclass is not used; obj is refilled from the network
			// instead. The return value of aquireFromNet can be dropped because it fills obj in
			// place and returns that same reference.
			if (dataObject.getClass() != obj.getClass()) {
				aquireFromNet(context, method, accountFlag, paramsMap, obj, validTime, cacheKey);
			} else {
				// The cached instance replaces the caller's object, so the result may be a
				// different reference from the one passed in.
				obj = (T) dataObject;
			}

		} catch (CacheExpiredException e) {
			aquireFromNet(context, method, accountFlag, paramsMap, obj, validTime, cacheKey);

		} catch (CacheMissException e) {
			aquireFromNet(context, method, accountFlag, paramsMap, obj, validTime, cacheKey);
		}

		return obj;
	}
	
	/**
	 * 数据过期时间
	 */
	public static long getCacheTime(boolean need) {
		// Pairs with the validTime parameter: passing false gives 0, which makes acquire skip the
		// cache entirely.
		if (need) {
			return VALID_TIME;
		} else {
			return 0;
		}
	}
	
	public static void setCacheTime(long time) {
		VALID_TIME = time;
	}

	
	/**
	 * 删除接口和参数对应的缓存
	 * 
	 * @param context
	 * @param method
	 * @param paramsMap
	 */
	public void clear(Context context, String method, Map<String, ?> paramsMap) {
		String cacheKey = createCacheKey(method, paramsMap);
		DataCache.getInstance(context).removeData(cacheKey);
	}

	/*
	 * 从网络获取数据，成功时写入缓存
	 */
	private T aquireFromNet(Context context, String method, int accountFlag, Map<String, ?> paramsMap, T obj,
			long validTime, String cacheKey) {
		LogUtil.d("load from net key : "+method+NetRequest.buildQueryString(paramsMap));
		
		if (obj == null) {
			return obj;
		}

		// Each failed precondition sets an error code and description on obj and returns it
		// without any request, so callers check the error code rather than catching exceptions.
		if (!NetworkUtil.isNetworkConnected(context)) {
			LogUtil.d("isNetworkConnected false");
			obj.setErrorCode(BaseObject.ERROR_NETWORK_UNAVAILABLE);
			obj.setErrorDescription("local network error");
			return obj;
		}
		
		if(SDKEngine.getInstance().isOnlyWifiConnect(context) && !NetworkUtil.isWifi(context)) {
			LogUtil.d("isOnlyWifiConnect true");
			obj.setErrorCode(BaseObject.ERROR_NETWORK_UNAVAILABLE);
			obj.setErrorDescription("local network error");
			return obj;
		}
		
		if (!OAuthManager.getInstance(context).validateOAuth(context)) {
			LogUtil.d("validateOAuth error");
			obj.setErrorCode(BaseObject.ERROR_OAUTH_ERROR);
			obj.setErrorDescription("server oauth error");
			return obj;
		}

		// Clears earlier state on the reused object before the request writes its error code and
		// parse fills it.
		obj.resetState();

		String content = NetRequest.requestContent(context, method, paramsMap, obj);
		LogUtil.i("load from net result : "+obj.getErrorCode()+", "+content);

		obj.parse(content);

		// Only results that report themselves available are cached, so a failed response is
		// fetched again on the next call.
		if (obj.isAvailable()) {
			DataCache.getInstance(context).putData(cacheKey, obj, validTime);
		}
		
		// -905: token 失效
		if(obj.getErrorCode() == -905) {
			// Only flags 1 and 2 trigger a callback; with any other flag the object is just
			// returned carrying the -905 code.
			if(accountFlag == 1) {
				LogUtil.d(TAG, "the ordinary  token is invalid");
				SDKEngine.getInstance().getInterface().onOrdinaryInvalid();
			} else if(accountFlag == 2){
				LogUtil.d(TAG, "the account  token is invalid");
				SDKEngine.getInstance().getInterface().onAccountTokenInvalid();
			}
			
		}
		return obj;

	}
	
	/**
	 * MD5 of the method name followed by the query string, so the same method with the same
	 * serialized parameters shares one cache entry.
	 */
	private String createCacheKey(String method, Map<String, ?> paramsMap) {
		return MD5Util.encode(method + NetRequest.buildQueryString(paramsMap));
	}
}
