/*
 * Talks to a remote ad service over HttpURLConnection. buildBidUrl packs the slot id, keywords and
 * a device identifier into a JSON bid request and URL-encodes it into a JSONP query, fetchContent
 * performs the GET and returns the body, and parseCreatives strips the JSONP wrapper and turns the
 * first returned creative into a CacheEntry. downloadFile copies a URL's body to a local file. The
 * callback name set in the URL and the prefix cut by parseCreatives must stay identical, since
 * parsing removes exactly that many characters.
 */
package com.ixderex.aliad;

import android.content.Context;
import android.os.Build;

import com.ixderex.android.common.util.DeviceId;
import com.ixderex.music.net.security.DeviceIdProvider;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestClient {

    private static final String TAG = AdData.class.getSimpleName();

    /**
     * Sent as the User-Agent header: device model and OS release, separated by a space.
     */
    private static final String USER_AGENT = new StringBuilder(Build.MODEL).append(" ").append(Build.VERSION.RELEASE).toString();

    /**
     * Sent in the ua header: brand, then model.
     */
    private static final String DEVICE_INFO = new StringBuilder(Build.BRAND).append(" ").append(Build.MODEL).toString();

    /**
     * @param adslotId
     * @return
     */
    protected String buildBidUrl(Context context, int adslotId, String music, int cat, int interval, String album, String type, String[] artist) throws UnsupportedEncodingException {
        // When offline, no URL is built and the caller gets null rather than an exception.
        if (!NetworkUtil.isNetworkConnected(context)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (!TextUtil.isEmpty(music)) {
            sb.append(",").append(music);
        }
        if (cat > 0) {
            sb.append(",").append(cat);
        }
        // interval is always appended, so the buffer is never empty and deleteCharAt(0) below
        // always has a leading comma to drop.
        sb.append(",").append(interval);
        if (!TextUtil.isEmpty(album)) {
            sb.append(",").append(album);
        }
        if (!TextUtil.isEmpty(type)) {
            sb.append(",").append(type);
        }
        if (null != artist) {
            for (String item : artist) {
                sb.append(",").append(item);
            }
        }
        // Example: music "Song", cat 0, interval 3, album null, type "news", artist {"A","B"}
        // builds ",Song,3,news,A,B", and this step leaves "Song,3,news,A,B"; cat is skipped
        // because only positive values are added.
        sb = sb.deleteCharAt(0);
        String sspId = "YOUR_SSP_ID";
        String ext = "{\"imp\":[{\"banner\":{\"w\":300,\"h\":250,\"pos\":1}}],\"ext\":{\"adslot_id\":{$adid},\"ssp_id\":{$sspid},\"key_words\":\"{$keywords}\"" +
                ",\"frequency_control_id\":\"{$controlid}\"}}";
        // quote escapes quotes and backslashes and wraps the text in quotes; substring drops those
        // outer quotes because the template already sits {$keywords} inside quotes, so a keyword
        // ab"c becomes ab\"c in the JSON.
        String keywords = JSONObject.quote(sb.toString());
        // adslot_id and ssp_id are inserted unquoted, so they must be valid JSON literals;
        // frequency_control_id gets the value from DeviceId.getIMEI. Keywords are replaced last,
        // so text inside them is never rescanned for the other markers.
        String bidrequestValue = ext.replace("{$adid}", String.valueOf(adslotId)).
                replace("{$sspid}", sspId).replace("{$controlid}", DeviceId.getIMEI(context)).
                replace("{$keywords}", keywords.substring(1, keywords.length() - 1));
        LogUtil.i(bidrequestValue);
        // The whole JSON is encoded as UTF-8 so braces, quotes and commas travel as one query
        // parameter value; cb names the JSONP callback that parseCreatives later strips.
        bidrequestValue = URLEncoder.encode(bidrequestValue, "UTF-8");
        ext = "http://oa-mssp.data.aliyun.com/fetch_creative?bidrequest=$bidrequest_value&cb=__jsonp__1";
        ext = ext.replace("$bidrequest_value", bidrequestValue);
        return ext;
    }

    /**
     * Returns the body of a 200 response and follows a 302 by calling itself with the Location
     * header. It returns null for an empty URL, any other status code or an I/O error.
     */
    protected String fetchContent(Context context, String url) {
        if (TextUtil.isEmpty(url)) {
            return null;
        }
        LogUtil.i(url);
        String deviceId = null;
        // If building the encrypted device id fails, the error is ignored and the request goes out
        // without the did header.
        try {
            deviceId = DeviceIdProvider.getInstance().encryptToHex(DeviceId.getIMEI(context));
        } catch (Exception ex) {
        }
        HttpURLConnection conn = null;
        String location = null;
        try {
            // This switch is static and applies to every HttpURLConnection in the process.
            // Automatic following does not cross protocols, such as http to https, which is why a
            // 302 can still reach the branch below.
            HttpURLConnection.setFollowRedirects(true);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            // Connect and read each time out after 3 s; the resulting IOException ends in a null
            // result.
            conn.setReadTimeout(3 * 1000);
            conn.setConnectTimeout(3 * 1000);
            conn.addRequestProperty("User-Agent", USER_AGENT);
            conn.addRequestProperty("ua", DEVICE_INFO);
            if (!TextUtil.isEmpty(deviceId)) {
                conn.addRequestProperty("did", deviceId);
            }
            conn.connect();
            int response = conn.getResponseCode();
            LogUtil.e(TAG, "ResponseCode = " + response);
            if (response == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String tmp = null;
                // readLine drops line breaks, so a multi-line body comes back joined into one
                // line; JSON parsing is unaffected.
                while ((tmp = reader.readLine()) != null) {
                    sb.append(tmp);
                }
                LogUtil.d(TAG, sb.toString());
                return sb.toString();
            } else if (response == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Location is only saved here; the recursive call happens after finally has
                // disconnected this connection. Each 302 starts a new call, and no count is kept.
                location = conn.getHeaderField("Location");
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        } finally {
            if (null != conn) {
                conn.disconnect();
                conn = null;
            }
        }
        if (!TextUtil.isEmpty(location)) {
            return fetchContent(context, location);
        }
        return null;
    }

    /**
     * Returns true only after a 200 response has been fully copied to path. false covers an empty
     * URL, a non-200 status and an I/O error, and also a file already present with the same length
     * as Content-Length, in which case the existing file is left in place.
     */
    public boolean downloadFile(String downloadUrl, String path) {
        if (TextUtil.isEmpty(downloadUrl)) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        boolean success = false;
        LogUtil.i(TAG, "AD downloadUrl：" + downloadUrl);
        HttpURLConnection conn = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL httpUrl = new URL(downloadUrl);
            conn = (HttpURLConnection) httpUrl.openConnection();
            conn.setReadTimeout(3 * 1000);
            conn.setConnectTimeout(3 * 1000);
            conn.connect();
            int response = conn.getResponseCode();
            LogUtil.i(TAG, "ResponseCode = " + response);
            if (response == HttpURLConnection.HTTP_OK) {
                // getContentLength is -1 when the server sends no length; that never equals a file
                // size, so an existing file is deleted and downloaded again.
                long fileLen = conn.getContentLength();
                LogUtil.i(TAG, "Ad download start fileLen:" + fileLen);
                if (file.exists()) {
                    if (fileLen == file.length()) {
                        return false;
                    } else {
                        file.delete();
                    }
                }
                // Set before the copy starts; an IOException during the copy returns false from
                // the catch, so true still means the loop finished.
                success = true;
                input = conn.getInputStream();
                output = new FileOutputStream(path);
                int bytesRead;
                // 10 KB buffer; read returns -1 at end of stream, which ends the loop.
                byte[] buffer = new byte[10240];
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }
                output.flush();
                LogUtil.i(TAG, "Ad download success");
            }
        } catch (IOException e) {
            LogUtil.i(TAG, "Ad download error");
            LogUtil.e(TAG, e.getMessage());
            return false;
        } finally {
            // Closing errors are swallowed, so they cannot change the value already chosen by the
            // try or catch.
            try {
                if (null != input) {
                    input.close();
                }
                if (null != output) {
                    output.close();
                }
                if (null != conn) {
                    conn.disconnect();
                }
            } catch (IOException e) {
            }
        }
        return success;
    }

    /**
     * 根据打点将打点信息加入列表
     *
     * @param json
     * @return
     */
    protected List<CacheEntry> parseCreatives(int adslotId, String json) {
        // Returns null for empty input, a non-zero return_code or no creatives. Otherwise the list
        // holds one entry built from the first creative only, even when the array has more.
        List<CacheEntry> ads = null;
        if (TextUtil.isEmpty(json)) {
            return ads;
        }
        // Cuts the JSONP wrapper: the "__jsonp__1(" prefix named by cb in buildBidUrl and the
        // final character, expected to be ")". Example: __jsonp__1({"return_code":0}) leaves
        // {"return_code":0}.
        json = json.substring("__jsonp__1(".length(), json.length() - 1);
        try {
            LogUtil.e(json);
            JSONObject jsonObject = new JSONObject(json);
            // optInt yields 0 when return_code is absent, so a body without it is treated as
            // success.
            int returnCode = jsonObject.optInt("return_code");
            if (returnCode == 0) {// 请求成功
                JSONArray directCreativesInfos = jsonObject.optJSONArray("direct_creatives_info");
                if (null != directCreativesInfos && directCreativesInfos.length() > 0) {
                    // The list exists from here on, so a JSONException while reading
                    // user_define_content returns an empty list rather than null.
                    ads = new ArrayList<CacheEntry>();
                    JSONObject directCreativesInfo = directCreativesInfos.optJSONObject(0);
                    CacheEntry cacheEntry;
                    String ad_audio = null;
                    String ad_img = null;
                    int playTime = 0;
                    // user_define_content is itself a JSON string and is parsed a second time:
                    // animationUrl supplies the audio URL and its time the play time, and imageUrl
                    // supplies the image URL.
                    String content = directCreativesInfo.optString("user_define_content");
                    if (!TextUtil.isEmpty(content)) {
                        JSONObject jsonDefine = new JSONObject(content);
                        if (jsonDefine.has("animationUrl")) {
                            ad_audio = jsonDefine.optString("animationUrl").trim();
                            playTime = jsonDefine.optInt("time");
                        }
                        if (jsonDefine.has("imageUrl")) {
                            ad_img = jsonDefine.optString("imageUrl").trim();
                        }
                    }
                    String click_url = directCreativesInfo.optString("click_url").trim();
                    // imp_url fills both web_click_url and web_img.
                    String web_click_url = directCreativesInfo.optString("imp_url").trim();
                    String web_img = directCreativesInfo.optString("imp_url").trim();
                    // Built with zero timing fields; cid, third-party trackers and play time are
                    // set after it is already in the list, which still holds this same object.
                    cacheEntry = new CacheEntry(adslotId, null, ad_img, null, ad_audio, click_url, null, web_click_url, web_img, null, null, 0, 0, 0, 0, 0,
                            0);
                    ads.add(cacheEntry);
                    int cid = directCreativesInfo.optInt("creative_id");
                    cacheEntry.setCid(cid);
                    // Every pv monitor URL is added in array order; a missing array adds none, and
                    // click monitors below follow the same rule.
                    JSONArray thirdPartyPvMonitorUrls = directCreativesInfo.optJSONArray("thirdparty_pv_monitor_urls");
                    if (null != thirdPartyPvMonitorUrls) {
                        int length = thirdPartyPvMonitorUrls.length();
                        for (int i = 0; i < length; i++) {
                            cacheEntry.addThirdImp(thirdPartyPvMonitorUrls.optString(i));
                        }
                    }
                    JSONArray thirdPartyCkMonitorUrls = directCreativesInfo.optJSONArray("thirdparty_ck_monitor_urls");// 直接点击
                    if (null != thirdPartyCkMonitorUrls) {
                        int length = thirdPartyCkMonitorUrls.length();
                        for (int i = 0; i < length; i++) {
                            cacheEntry.addThirdClk(thirdPartyCkMonitorUrls.optString(i));
                        }
                    }
                    cacheEntry.setPlayTime(playTime);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ads;
    }
}
