/*
 * Keeps one shared manager that logs a member in by partner UID or by ticket, stores the result as
 * a row in a local user table, and reads that row back. The login methods build request
 * parameters, fetch a User through DataAcquirer and pass it to saveUser. Logout reads the stored
 * user, deletes its row, then calls the logout URL. The async variants run the same sync method
 * inside a Job on DataRequestThreadPool and report to a listener from onPostRun.
 */
package com.ixderex.music.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.login.db.DBConfig;
import com.ixderex.music.login.db.DBHelper;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.User;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.music.oauth.OAuthManager;
import com.ixderex.music.onlinedata.ApiUrls;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.MD5Util;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录管理类
 * 
 */
public class LoginManager {
	
	public static final int CHECKUSER_CODE_OK = 0;
	public static final int CHECKUSER_CODE_ERROR = 8;
	public static final int USER_NORMALIZE_HAS_BIND = 23200;
	public static final int USER_NO_BIND_BAIDU = 23201;
	public static final int USER_WRONG_PHONE = 23202;
	public static final int USER_PHONE_USED = 23203;
	public static final int USER_EMAIL_USED = 23204;
	public static final int USER_WRONG_EMAIL = 23205;
	public static final int USER_NORMALIZE_WRONG_CAPTCHA = 23206;
	public static final int USER_NORMALIZE_WEAK_PASSWORD = 23207;
	
	private Context mContext;
	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile LoginManager instance;
	private static final String TAG = LoginManager.class.getName();


	private LoginManager(Context context){
		this.mContext = context;
	}

	/**
	 * The context is used only by the call that creates the instance, and later calls ignore it,
	 * so all callers share the first context given.
	 */
	public static LoginManager getInstance(Context context){
		if(null != instance) {
			return instance;
		} else {
			synchronized (LoginManager.class) {
				if (null == instance) {
					instance = new LoginManager(context);
				}
			}
			return instance;
		}
	}
	
	/**
	 * When no instance exists yet, it is built with the engine's context.
	 */
	public static LoginManager getInstance(){
		if(null != instance) {
			return instance;
		} else {
			synchronized (LoginManager.class) {
				if (null == instance) {
					instance = new LoginManager(SDKEngine.getInstance().getContext());
				}
			}
			return instance;
		}
	}
	
	/**
	 * Returns early when no user is stored. Otherwise the local row is deleted before the server
	 * request is sent, and the response is not used.
	 */
	private void logoutSync(Context context) {
		LogUtil.d(TAG, "logoutSync");
		
		User user = getUser();
		if(null == user) {
			LogUtil.i(TAG, "未登录");
			return;
		}
		clearUser(user);
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("memberid", user.getMemberId());
		reqParams.put("devicetype", "AndroidClient");
		DataAcquirer<User> acquirer = new DataAcquirer<User>();
		acquirer.acquire(context, ApiUrls.getInstance().logoutUrl, reqParams, new User());
	}

	/**
	 * The context is captured and used later on the pool thread, and completion is only logged.
	 */
	public void logoutAsync(final Context context) {
		LogUtil.d(TAG, "logoutAsync");
		
		Job job = new Job() {
			@Override
			protected void run() {
				logoutSync(context);
			}
			@Override
			public void onPostRun() {
				LogUtil.i("Job", "用户已注销");
			}
		};
		DataRequestThreadPool.submit(job);
	} 
	

	/**
	 * 合作方UID登录
	 * @param context 环境变量
	 * @param partnerUid 合作方UID
	 * @return 返回会员信息
	 */
	public User loginByPartnerUID(Context context, String partnerUid){
		LogUtil.i(TAG, "loginByPartnerUID");
		User tempUser = new User(partnerUid);
		// On failed OAuth validation, the temporary user goes back with the OAuth error code set
		// and nothing is saved or requested.
		if(!OAuthManager.getInstance(context).validateOAuth(context)) {
			LogUtil.i(TAG, "validateOAuth error");
			tempUser.setErrorCode(BaseObject.ERROR_OAUTH_ERROR);
			tempUser.setErrorDescription("server oauth error");
			return tempUser;
		}

		String deviceId = DeviceId.getIMEI(context);
		String token = OAuthHelper.getToken().getAccessToken();
		// The key is the access token, partner UID and device id joined in that order and then
		// MD5-hashed. For example, token "t", UID "u" and device "d" give MD5("tud").
		String partnerkey = new StringBuilder(token).append(partnerUid)
				.append(deviceId).toString();
		String md5Key = MD5Util.encode(partnerkey);
		Map<String, String> reqParams = new HashMap<String, String>();
		reqParams.put("PUID", partnerUid);
		reqParams.put("DeviceCode", deviceId);
		reqParams.put("PKey", md5Key);

		DataAcquirer<User> acquirer = new DataAcquirer<User>();
		User user = acquirer.acquire(context, ApiUrls.getInstance()
				.partnerUidLoginUrl, reqParams, tempUser, 0, 3);
		// saveUser writes only when the result has a member id, so a failed login leaves the
		// stored user in place.
		saveUser(user);
		return user;
	}

	public void loginByPartnerUID(final Context context, final String partnerUid,
			final com.ixderex.music.login.LoginManager.LoginInterface listener) {
		LogUtil.i(TAG, "loginByPartnerUID");
		
		Job job = new Job() {
			User mUser;

			@Override
			protected void run() {
				mUser = loginByPartnerUID(context, partnerUid);
			}

			@Override
			public void onPostRun() {
				// Success means a non-null user with a non-empty member id, and anything else
				// counts as a failure. With a null listener, nothing is reported.
				if (null != listener) {
					if (null != mUser && !TextUtil.isEmpty(mUser.getMemberId())) {
						listener.onLoginSuccess(mUser);
					} else {
						listener.onLoginFailed();
					}
				}
			}
		};
		DataRequestThreadPool.submit(job);
	}

	/**
	 * 票据登录
	 * @param context
	 * @param lxTicket 登录票据
	 * @return 返回会员信息
	 */
	public User userLoginByLXTicket(Context context, String lxTicket){
		LogUtil.i(TAG, "userLoginByLXTicket");
		// Unlike partner login, this path does no OAuth check and sends only the ticket and device
		// code.
		User tempUser = new User(lxTicket);
		String deviceCode = DeviceId.getIMEI(context);
		Map<String, String> param = new HashMap<String, String>();
		param.put("lpsust", lxTicket);
		param.put("devicecode", deviceCode);

		DataAcquirer<User> acquirer = new DataAcquirer<User>();
		User user = acquirer.acquire(context, ApiUrls.getInstance()
				.lxTicketLoginUrl, param, tempUser, 0, 3);
		saveUser(user);
		return user;
	}

	public void userLoginByLXTicket(Context context, String lxTicket,
			final LoginInterface listener) {
		// Same flow as the partner async login: it runs the sync ticket login on the pool, then
		// picks the callback by member id.
		Job lxTicketLoginJob = new Job() {
			private User mUser;

			@Override
			protected void run() {
				mUser = userLoginByLXTicket(context, lxTicket);
			}

			@Override
			public void onPostRun() {
				if (null != listener) {
					if (null != mUser && !TextUtil.isEmpty(mUser.getMemberId())) {
						listener.onLoginSuccess(mUser);
					} else {
						listener.onLoginFailed();
					}
				}
			}

		};
		DataRequestThreadPool.submit(lxTicketLoginJob);
	}

	/**
	 * 通用登录接口回调
	 */
	public interface LoginInterface {
		void onLoginSuccess(User user);
		void onLoginFailed();
		void onCancel();
	}

	public interface UserBindListener {
		void onSendBindCode(int code);
		void onBindCode(int code);
		void onCheckUserInfo(int result);
	}



	private void saveUser(User user) {

		// Users without a member id are dropped here, so the table never gets a row lacking one.
		if (TextUtil.isEmpty(user.getMemberId())) {
			return;
		}
		SDKEngine.getInstance().clearUser();//清除原来的user
		ContentValues contentValues = new ContentValues();
		contentValues.put("puid", user.getUid());
		LogUtil.i(TAG, "saveUser:" + user.getUid());

		contentValues.put("member_id", user.getMemberId());
		LogUtil.i(TAG, "saveUser:" + user.getMemberId());
		
		contentValues.put("library_id", user.getLibraryID());

		contentValues.put("subscription_plan_id", user.getSubscriptionplanId());
		LogUtil.i(TAG, "saveUser:" + user.getSubscriptionplanId());
		
		contentValues.put("vip_end_time", user.getVipEndTime());
		LogUtil.i(TAG, "saveUser:" + user.getVipEndTime());
		contentValues.put("space_total", user.getSpaceTotal());
		
		LogUtil.i(TAG, "saveUser:" + user.getSpaceTotal());
		// Space used needs the context, unlike the other fields.
		int spaceUsed = user.getSpaceUsed(mContext);
		contentValues.put("space_used", spaceUsed);
		LogUtil.i(TAG, "saveUser:" + spaceUsed);
		// The insert time is recorded in epoch milliseconds.
		contentValues.put("added_time", System.currentTimeMillis());
		
		DBHelper.getInstance(mContext).insert(DBConfig.UserItemColumns.getContentUri(), contentValues);
	}
	
	/**
	 * Queries every row but reads only the first one. It returns null when the cursor is null or
	 * empty. A missing column makes getColumnIndexOrThrow throw, and the finally block still
	 * closes the cursor.
	 */
	public User getUser() {
		Cursor cursor = null;
		User user = null;
		try {
			cursor = DBHelper.getInstance(mContext).query(DBConfig.UserItemColumns.getContentUri(), null, null, null, null);
			if(null != cursor && cursor.getCount() > 0) {
				cursor.moveToFirst();
				String uid = cursor.getString(cursor.getColumnIndexOrThrow("puid"));
				LogUtil.i(TAG, "getUser:" + uid);
				String memberId = cursor.getString(cursor.getColumnIndexOrThrow("member_id"));
				LogUtil.i(TAG, "getUser:" + memberId);
				String libraryId = cursor.getString(cursor.getColumnIndexOrThrow("library_id"));
				int spid = cursor.getInt(cursor.getColumnIndexOrThrow("subscription_plan_id"));
				LogUtil.i(TAG, "getUser:" + spid);
				String vipEndTime = cursor.getString(cursor.getColumnIndexOrThrow("vip_end_time"));
				LogUtil.i(TAG, "getUser:" + vipEndTime);
				int spaceTolal = cursor.getInt(cursor.getColumnIndexOrThrow("space_total"));
				LogUtil.i(TAG, "getUser:" + spaceTolal);
				int spaceUsed = cursor.getInt(cursor.getColumnIndexOrThrow("space_used"));
				LogUtil.i(TAG, "getUser:" + spaceUsed);
				
				user = new User(uid, memberId, libraryId, spid, spaceTolal, spaceUsed, vipEndTime);
			}
		} finally {
			if(null != cursor) {
				cursor.close();
			}
		}
		return user;
	}
	
	
	/**
	 * Deletes every row whose member_id equals this user's member id, which is passed as a
	 * selection argument.
	 */
	public void clearUser(User user) {
		DBHelper.getInstance(mContext).delete(DBConfig.UserItemColumns.getContentUri(), "member_id=?", new String[]{user.getMemberId()});
	}
}
