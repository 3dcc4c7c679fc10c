/*
 * Static helpers that open GET and POST HttpURLConnections with a shared set of device and app
 * headers, read the status and body, and turn failures into BaseObject error codes. requestContent
 * checks connectivity, calls openPostConnection to send a URL-encoded form body (retrying once
 * after a failed SSL handshake), and then passes the connection to getContent, which switches on
 * the status. executeRequest and executeZipRequest instead return the body or null and rethrow
 * IOExceptions to the caller. On a 200 or 400 reply, the server's Date header is passed to
 * TimeUtil. normalizeErrorCode separately rewrites server error codes that were already stored on
 * a BaseObject.
 */
package com.ixderex.music.net;

import android.content.Context;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.Config;
import com.ixderex.music.SDKEngine;
import com.ixderex.music.model.BaseObject;
import com.ixderex.music.net.security.DeviceIdProvider;
import com.ixderex.music.oauth.OAuthHelper;
import com.ixderex.utils.EntityUtil;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;
import com.ixderex.utils.TimeUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class NetRequest {

    private static final String TAG = NetRequest.class.getSimpleName();

    /**
     * Both strings are built once, when the class loads, from the Build fields. USER_AGENT goes
     * into the User-Agent header and DEVICE_UA into the "ua" header.
     */
    private static final String USER_AGENT = android.os.Build.MODEL + " " + android.os.Build.VERSION.RELEASE;
    private static final String DEVICE_UA = android.os.Build.BRAND + " " + android.os.Build.MODEL;
    
    /**
     * Sent as the version_name and version_code headers on every GET and POST built here.
     */
    private static final String version_name = "2.1.154";
    private static final int version_code = 2010154;

    public static HttpURLConnection openGetConnection(Context context, String urlStr) throws IOException{
        URL url = new URL(urlStr);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        connection.setReadTimeout(30000);
        connection.setConnectTimeout(30000);
        connection.addRequestProperty("ua", DEVICE_UA);
        connection.addRequestProperty("User-Agent", USER_AGENT);
        connection.addRequestProperty("version_name", version_name);
        connection.addRequestProperty("version_code", String.valueOf(version_code));
        
        // Sets an explicitly empty Accept-Encoding, while the POST path asks for gzip.
        // executeZipRequest reads GET bodies through EntityUtil.zipToString.
        connection.addRequestProperty("Accept-Encoding", "");
        return connection;
    }

    /**
     * Only casts the new connection to HttpsURLConnection and sets no method, timeouts or headers.
     * openPostConnection adds those on its next loop pass, and the cast fails for a non-https URL.
     */
    public static HttpURLConnection openSslConnection(String urlStr) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        LogUtil.e(TAG, "execute openSslConnection");
        URL url = new URL(urlStr);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        return connection;
    }

    /**
     * Returns the OAuth access token sent as a request header, or an empty
     * string if there is none.
     */
    public static String getAccessToken2() {
        // When TextUtil.isEmpty reports the token as empty, an empty string is sent, so the
        // oauth_token header is always added.
        String token = OAuthHelper.getToken().getAccessToken();
        if (TextUtil.isEmpty(token)) {
            token = "";
        }
        return token;
    }

    /**
     * Returns the encrypted device id sent as the "did" request header.
     * 
     * @return the hex encoded id, or null if it could not be created
     */
    public static String getDeviceId() {
        String deviceID = null;
        try {
            // Any failure, whether reading the IMEI or encrypting it, is swallowed, and the method
            // returns null. openPostConnection then leaves out the did header.
            String imei = DeviceId.getIMEI(SDKEngine.getInstance().getContext());
            deviceID = DeviceIdProvider.getInstance().encryptToHex(imei);
        } catch (Exception e) {}
        return deviceID;
    }

    public static String getDeviceUa() {
        return DEVICE_UA;
    }

    public static HttpURLConnection openPostConnection(Context context, String urlStr, Map<String, ?> params) throws IOException, KeyManagementException, NoSuchAlgorithmException {
        URL url = new URL(urlStr);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        boolean end = false;
        boolean retried = false;
        // retries once over a new connection after a failed SSL handshake
        while (!end) {
            LogUtil.e(TAG, "execute addRequestProperty");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(30000);
            connection.addRequestProperty("Accept-Encoding", "gzip");
            connection.addRequestProperty("User-Agent", USER_AGENT);
            connection.addRequestProperty("version_name", version_name);
            connection.addRequestProperty("version_code", String.valueOf(version_code));
            // The uid value comes from SDKEngine's current member id each time a connection is
            // built.
            connection.addRequestProperty("uid", SDKEngine.getInstance().getMemberId());
            connection.addRequestProperty("ua", getDeviceUa());
            connection.addRequestProperty("oauth_token", getAccessToken2());
            String did = getDeviceId();
            if (!TextUtil.isEmpty(did)) {
                connection.addRequestProperty("did", did);
            }
            try {
                LogUtil.e(TAG, "execute OutputStream");
                OutputStream os = connection.getOutputStream();
                try {
                    // The body is sent only when the output stream is opened and written, so an
                    // SSL handshake failure surfaces here. getBytes uses the platform charset, and
                    // the values were already URL-encoded by buildQueryString.
                    os.write(buildQueryString(params).getBytes());
                    os.flush();
                } finally {
                    os.close();
                }
                end = true;
            } catch (SSLHandshakeException e) {
                LogUtil.e(TAG, "execute  " + e.getMessage());
                connection.disconnect();
                if (retried) {
                    throw e;
                }
                retried = true;
                connection = openSslConnection(urlStr);
            } catch (IOException e) {
                connection.disconnect();
                throw e;
            }
        }

        return connection;
    }

    /**
     * Returns 0 for an empty url, a non-200 status or an IOException. On 200 it returns the
     * connection's reported length, which HttpURLConnection gives as -1 when the length is
     * unknown. The connection is always disconnected before returning.
     */
    public static int getContentLength(Context context, String url) {

        if (TextUtil.isEmpty(url)) {
            return 0;
        }

        HttpURLConnection connection = null;
        try {
            connection = openGetConnection(context, url);
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                return connection.getContentLength();
            }
        } catch (IOException e) {
            // an unreachable resource counts as length 0
        } finally {
            if (null != connection)
                connection.disconnect();
        }

        return 0;
    }

    /**
     * Example: {a=1, b=null} gives "a=1&b=", in the map's iteration order. Null values become
     * empty strings, values are URL-encoded with Config.ENCODING, and keys are appended as they
     * are.
     */
    public static String buildQueryString(Map<String, ?> map) {

        if (null == map || map.isEmpty()) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        for (String key : map.keySet()) {
            String value = null == map.get(key) ? null : String.valueOf(map.get(key));

            if (null == value) {
                value = "";
            }
            try {
                value = URLEncoder.encode(value, Config.ENCODING);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            builder.append("&").append(key).append("=").append(value);
        }
        // Drops the leading "&" added before the first pair. The map is known to be non-empty
        // here, so the builder always has at least one character.
        return builder.substring(1);
    }

    /**
     * Never returns null: it returns either the body from getContent or "" on every failure, with
     * the reason stored on obj when obj is non-null.
     */
    public static String requestContent(Context context, String url, Map<String, ?> params, BaseObject obj) {
        HttpURLConnection conn = null;
        try {
            LogUtil.e(TAG, "execute isNetworkConnected");
            // 检查网络
            if (!NetworkUtil.isNetworkConnected(context)) {
                if (null != obj)
                    obj.setErrorCode(BaseObject.ERROR_NETWORK_UNAVAILABLE);
                return "";
            }

            LogUtil.e(TAG, "execute openConnection");
            conn = openPostConnection(context, url, params);
            LogUtil.e(TAG, "execute getContent");
            // getContent disconnects on the 200 path, and the finally block disconnects again for
            // every path.
            return getContent(conn, obj);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "execute NoSuchAlgorithmException : " + e.getMessage());
            if (null != obj)
                obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
        } catch (KeyManagementException e) {
            LogUtil.e(TAG, "execute KeyManagementException : " + e.getMessage());
            if (null != obj)
                obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
        } catch (IOException e) {
            String msg = e.getMessage();
            LogUtil.e(TAG, "execute IOException : " + msg);
            if (null != obj) {
                if (TextUtil.isEmpty(msg)) {
                    obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
                } else if (msg.endsWith("timed out")) {
                    obj.setErrorCode(BaseObject.ERROR_NETWORK_TIMEOUT);
                } else {
                    obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
                }
            }
        } finally {
            if (null != conn)
                conn.disconnect();
        }
        return "";
    }

    
    public static String executeRequest(Context context, String url, HashMap<String, String> params) throws IOException {
        HttpURLConnection conn = null;
        String content = null;
        try {
            // The log line joins the url and the query string directly, with no separator.
            LogUtil.d(TAG, "ExecuteRequest url : " + url + buildQueryString(params));
            conn = openPostConnection(context, url, params);
            int statusCode = getStatusCode2(conn);
            LogUtil.d(TAG, "response.getStatusLine().getStatusCode() : " + statusCode);
            // A 400 reply is read as a body just like 200, presumably because the server sends
            // error details in it. Any other status leaves content null.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                TimeUtil.setCurrentTimeMillis(conn.getDate());
                content = EntityUtil.toString(conn);
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "executeRequest NumberFormatException : " + e.getMessage().toString());
        } catch (IOException e) {
            if (LogUtil.isDebugMode())
                e.printStackTrace();
            LogUtil.e(TAG, "executeRequest IOException : " + e.getMessage());
            // IOExceptions are logged and rethrown, whereas the SSL setup exceptions below are
            // only logged, and the method then returns null.
            throw e;
        } catch (NoSuchAlgorithmException e) {
            LogUtil.e(TAG, "executeRequest NoSuchAlgorithmException : " + e.getMessage());
        } catch (KeyManagementException e) {
            LogUtil.e(TAG, "executeRequest KeyManagementException : " + e.getMessage());
        } finally {
            if (null != conn)
                conn.disconnect();
        }
        if (!TextUtil.isEmpty(content))
            LogUtil.d(TAG, content);
        return content;
    }

    /**
     * Sends a GET and decodes the body through EntityUtil.zipToString. Unlike executeRequest, it
     * does not update TimeUtil from the Date header.
     */
    public static String executeZipRequest(Context context, String url) throws IOException {
        HttpURLConnection conn = null;
        String content = null;
        try {
            LogUtil.d(TAG, "ExecuteRequest url : " + url);

            conn = openGetConnection(context, url);
            int statusCode = getStatusCode2(conn);
            LogUtil.d(TAG, "response.getStatusLine().getStatusCode() : " + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                content = EntityUtil.zipToString(conn);
            }
        } catch (NumberFormatException e) {
            LogUtil.e(TAG, "NumberFormatException : " + e.getMessage().toString());
        } catch (IOException e) {
            if (LogUtil.isDebugMode())
                e.printStackTrace();
            LogUtil.e(TAG, "IOException : " + e.getMessage().toString());
            throw e;
        } finally {
            if (null != conn)
                conn.disconnect();
        }
        if (!TextUtil.isEmpty(content))
            LogUtil.d(TAG, content);
        return content;
    }

    public static String getContent(HttpURLConnection conn, BaseObject obj) throws IOException {
        if (null == conn) {
            LogUtil.e(TAG, "getContent HttpURLConnection is null");
            return "";
        }

        // conn is non-null here, so this is the real response code and not the 404 fallback used
        // by getStatusCode2.
        int statusCode = getStatusCode2(conn);
        LogUtil.d(TAG, "statusCode: " + statusCode);

        if (null != obj && (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_BAD_REQUEST)) {
            TimeUtil.setCurrentTimeMillis(conn.getDate());
        }

        String content = null;

        switch (statusCode) {
        case HttpURLConnection.HTTP_OK:
            try {
                // If reading the body fails, the error code is set and content, still null, is
                // returned, so this path can yield null rather than "".
                content = EntityUtil.toString(conn);
                LogUtil.d(TAG, "response: " + content);
            } catch (IOException e) {
                e.printStackTrace();
                if (null != obj) {
                    obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
                }
                return content;
            } finally {
                conn.disconnect();
            }
            return content;
            
        // Unlike executeRequest, a 400 body is not read here. Every non-200 case only records an
        // error code, and the method returns "".
        case HttpURLConnection.HTTP_BAD_REQUEST:
            if (null != obj) {
                obj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            }
            break;
            
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            if (null != obj) {
                obj.setErrorCode(BaseObject.ERROR_AUTHORIZATION_FAIL);
            }
            break;

        case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            if (null != obj) {
                obj.setErrorCode(BaseObject.ERROR_NETWORK_TIMEOUT);
            }
            break;
        default:
            LogUtil.d(TAG, "request error::" + statusCode);
            if (null != obj) {
                obj.setErrorCode(BaseObject.ERROR_HTTP_REQUEST_ERROR);
            }
            break;
        }

        return "";

    }

    /**
     * Maps server error codes to the SDK's own error codes.
     */
    public static void normalizeErrorCode(BaseObject obj) {
        if (null == obj)
            return;
        switch (obj.getErrorCode()) {
        case -800:
        case 22000:
            obj.setErrorCode(BaseObject.OK);
            break;
        case 100:
        case 102:
        case 103:
        case 104:
        case 110:
        case 112:
        case 1202:
            obj.setErrorCode(BaseObject.ERROR_AUTHORIZATION_FAIL);
            break;
        case 22005:
            obj.setErrorCode(BaseObject.ERROR_INVALID_PARAMETER);
            break;
        case 22331:
            obj.setErrorCode(BaseObject.ERROR_FAV_FAILED);
            break;
        case 22900:
        case 22901:
        case 22902:
        case 22903:
        case 22904:
            obj.setErrorCode(BaseObject.ERROR_INVALID_SERVER_STATE);
            break;
        case 22905:
            obj.setErrorCode(BaseObject.ERROR_UNKNOWN_SERVER_ERROR);
            break;
        }
    }

    /**
     * Returns 404 when conn is null, so callers treat a missing connection like a not-found reply.
     */
    private static int getStatusCode2(HttpURLConnection conn) throws IOException {
        int statusCode = HttpURLConnection.HTTP_NOT_FOUND;
        if (null != conn) {
            statusCode = conn.getResponseCode();
        }
        return statusCode;
    }

    private static class AllowAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

}
