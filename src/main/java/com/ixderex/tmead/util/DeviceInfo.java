/*
 * Reads device, SIM and app identifiers from Android system services and caches most of them in
 * static fields for the life of the process. Each getter checks its cache first and queries the
 * platform only when the cached value is unset: empty, null, or non-positive for the version code.
 * Most failures are swallowed and leave the cache unset, so the next call tries again. Two getters
 * derive 32-character hex IDs by packing string hash codes into a UUID. The three public sets hold
 * five-digit operator code strings that are filled once at class load.
 */
package com.ixderex.tmead.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixderex.android.common.logging.Log;

import java.util.HashSet;
import java.util.UUID;

public class DeviceInfo {
	public static final HashSet<String> UNICOM_MNC_SET;
	public static final HashSet<String> TELECOM_MNC_SET;
	public static final HashSet<String> MOBILE_MNC_SET;
	private static String cachedImsi = null;
	private static String cachedDeviceId;

	public static String uuid = null;
	public static String openUdid2 = null;
	private static String androidId = "";
	private static String brand = "";
	private static String appLabel = "";
	private static int versionCode = 0;
	public static String mcc = null;
	public static String mnc = null;

	private static int networkTypeCache = 0x0;
	private static int simStateCache = -1;
	private static int phoneTypeCache = -1;

	static {
		UNICOM_MNC_SET = new HashSet<String>();
		TELECOM_MNC_SET = new HashSet<String>();
		MOBILE_MNC_SET = new HashSet<String>();
	}

	static {
		UNICOM_MNC_SET.add("46001");
		UNICOM_MNC_SET.add("46006");
		UNICOM_MNC_SET.add("46009");

		TELECOM_MNC_SET.add("46003");
		TELECOM_MNC_SET.add("46005");
		TELECOM_MNC_SET.add("46011");
		TELECOM_MNC_SET.add("46012");
		TELECOM_MNC_SET.add("46050");

		MOBILE_MNC_SET.add("46000");
		MOBILE_MNC_SET.add("46002");
		MOBILE_MNC_SET.add("46007");
	}

	public static String getDeviceId2(Context ctx) {
		// An empty string also counts as a miss, so a device with no ID is queried on every call.
		// If the query throws, the field can stay null and null is returned.
		if (!TextUtils.isEmpty(cachedDeviceId)) {
			return cachedDeviceId;
		} else if (null == ctx) {
			return "";
		} else {
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				cachedDeviceId = tm.getDeviceId();
				if (cachedDeviceId == null) {
					cachedDeviceId = "";
				}
			} catch (Exception e) {
				// ignored
			}
			return cachedDeviceId;
		}
	}

	public static String getUuid(Context context) {
		if (uuid == null && context != null) {
			try {
				final TelephonyManager tm = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Concatenating with "" turns a null result into the text "null", so a missing
				// value is hashed as that string instead of failing.
				final String tmDevice = "" + tm.getDeviceId();
				final String tmSerial = "" + tm.getSimSerialNumber();
				final String androidId = ""
						+ android.provider.Settings.Secure.getString(context
								.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
				// The high 64 bits come from the sign-extended Android ID hash. The low 64 bits
				// are the device ID hash shifted into the upper half, ORed with the serial hash.
				UUID deviceUuid = new UUID(androidId.hashCode(),
						((long) tmDevice.hashCode() << 32)
								| tmSerial.hashCode());
				if (deviceUuid.toString() != null) {
					// Removing the dashes turns the 36-character UUID form into 32 hex digits.
					uuid = deviceUuid.toString().replace("-", "");
				}
			} catch (Exception e) {
				// ignored
			}
		}
		return uuid;
	}

	public static String getAndroidId(Context context) {
		if (TextUtils.isEmpty(androidId) && context != null) {
			try {
				// A null setting becomes the non-empty string "null", and that value is then
				// cached.
				androidId = ""
						+ android.provider.Settings.Secure.getString(context
								.getContentResolver(),
								android.provider.Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return androidId;
	}

	public static String getBrand(Context context) {
		// The context only gates the lookup; the value itself comes from Build.BRAND.
		if (TextUtils.isEmpty(brand) && context != null) {
			try {
				brand = Build.BRAND;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return brand;
	}

	public static String getAppLabel(Context context) {
		if (TextUtils.isEmpty(appLabel) && context != null) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				int labelRes = packageInfo.applicationInfo.labelRes;
				appLabel = context.getResources().getString(labelRes);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return appLabel;
	}

	public static int getVersionCode(Context context) {
		// Looks the code up again on every call while the cached value is zero or negative.
		if (versionCode <= 0) {
			try {
				PackageInfo packageInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				versionCode = packageInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		return versionCode;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getMcc(Context context) {
		if (mcc == null) {
			String imsi = getImsi(context);
			// Only a 15-character IMSI is used; anything else leaves mcc null, so the next call
			// queries again. Example: "123456789012345" gives "123".
			if (imsi != null && imsi.length() == 15) {
				mcc = imsi.substring(0, 3);
			}
		}
		return mcc;
	}

	public static String getMnc(Context context) {
		if (mnc == null) {
			String imsi = getImsi(context);
			if (imsi != null && imsi.length() == 15) {
				// Takes the two characters at indexes 3 and 4. Example: "123456789012345" gives
				// "45".
				mnc = imsi.substring(3, 5);
			}
		}
		return mnc;
	}

	/**
	 * Not cached: the service is queried on every call. Returns null when the context or service
	 * is missing, or when the query throws.
	 */
	public static String getImsi(Context context) {
		if (context == null) {
			return null;
		}
		String ret = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}
			ret = tm.getSubscriberId();
		} catch (Exception e) {
			// ignored
		}
		return ret;
	}

	/**
	 * Synchronized, so concurrent first calls cannot each generate and store a different value.
	 */
	public static synchronized String getOpenUdid2(Context context) {
		if (TextUtils.isEmpty(openUdid2)) {
			if (null != context) {
				try {
					final TelephonyManager tm = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					final String tmDevice = "" + tm.getDeviceId();
					final String tmSerial = "" + tm.getSimSerialNumber();
					final String androidId = ""
							+ getAndroidId(context);

					// ORing the timestamp into the low bits makes the value depend on when it was
					// created. After that, the static field keeps it for the rest of the process.
					long timeStamp = System.currentTimeMillis();
					UUID deviceUuid = new UUID(androidId.hashCode(),
							((long) tmDevice.hashCode() << 32)
									| tmSerial.hashCode() | timeStamp);
					String OpenUdid2 = deviceUuid.toString();
					if (!TextUtils.isEmpty(OpenUdid2)) {
						openUdid2 = OpenUdid2.replace("-", "");
					}

				} catch (Exception e) {
					Log.e("Util4Phone", "[getOpenUdid2] ", e);
				}
				Log.e("Util4Phone", "getOpenUdid2 OpenUdid2 = " + openUdid2);
			} else {
				Log.e("UUIDCHECKREVIEW",
						"create new OPENUDID2 error: context is null!");
				Log.e("Util4Phone",
						"getOpenUdid2 create new OPENUDID2 error: context is null!");
			}
			Log.e("UUIDCHECKREVIEW", "create new OPENUDID2:" + openUdid2);
			Log.e("Util4Phone", "create new OPENUDID2:" + openUdid2);
		}
		Log.e("UUIDCHECKREVIEW", "getOpenUdid2() OPENUDID2:" + openUdid2);
		return openUdid2;
	}
}
