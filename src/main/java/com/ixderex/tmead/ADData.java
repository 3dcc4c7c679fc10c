/*
 * Fetches ad entries for an ad slot from a remote endpoint and passes them to a listener, either
 * from a low-priority background job or on the calling thread. fetchAdData assembles device and
 * app fields with XmlBuilder, signs them and POSTs them. It keeps the UTF-8 body, inflating it
 * first when CodecUtil recognises a header. CgiResponse carries a status code and message with the
 * body, and toAdInfoList turns the JSON into ADInfo objects. Code 3 marks network or parse failure
 * and code 4 an empty body.
 */
package com.ixderex.tmead;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;

import com.ixderex.music.manager.Job;
import com.ixderex.music.manager.MinPriorityThreadPool;
import com.ixderex.tmead.util.AdRequestSigner;
import com.ixderex.tmead.util.CodecUtil;
import com.ixderex.tmead.util.DeviceInfo;
import com.ixderex.tmead.util.XmlBuilder;
import com.ixderex.utils.LogUtil;
import com.ixderex.utils.NetworkUtil;
import com.ixderex.utils.TextUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告数据请求工具
 */
public class ADData {

    /**
     * 广告数据请求结果回调
     */
    @Keep
    public interface CgiRequestListener {
        /**
         * @param retCode   0 表示正常返回数据
         * @param msg       错误信息，如果 retCode > 0 则msg表示错误原因
         * @param adInfoSet 广告数据
         */
        void onResult(int retCode, String msg, List<ADInfo> adInfoSet);
    }

    /**
     * 广告数据请求结果
     */
    private static class CgiResponse {
        /**
         * 服务器返回码，通讯是否正常时根据此对应结果
         */
        int code = 0;
        /**
         * 对应 code 的错误信息
         */
        String msg = "正常返回数据";

        /**
         * 具体的数据
         */
        String body = null;

        /**
         * 获取广告数据集合
         *
         * @return 广告数据集合
         */
        public List<ADInfo> toAdInfoList() {
            // An empty body yields null and leaves code and msg as fetchAdData set them, for
            // example 4 with its empty-body message.
            if (TextUtil.isEmpty(body)) {
                return null;
            }
            List<ADInfo> result;
            try {
                result = new ArrayList<>();
                JSONObject jsonObject = new JSONObject(body);
                if (null != jsonObject) {
                    // The server's values replace the local ones. optInt gives 0 and optString an
                    // empty string for absent keys, so a body lacking them reports code 0.
                    code = jsonObject.optInt("code");
                    msg = jsonObject.optString("msg");

                    JSONObject adObj = jsonObject.optJSONObject("data");
                    if (null != adObj) {
                        JSONArray adArray = adObj.optJSONArray("ad_list");
                        if (null != adArray) {
                            for (int i = 0, len = adArray.length(); i < len; i++) {
                                // Each element is written back to JSON text so that ADInfo parses
                                // its own copy.
                                String object = adArray.opt(i).toString();
                                result.add(new ADInfo(object));
                            }
                        }
                    }
                }
                // An empty ad_list becomes null, so listeners must test for null rather than for
                // size.
                result = result.isEmpty() ? null : result;
            } catch (JSONException e) {
                // Malformed JSON reuses code 3, the same code fetchAdData uses for network errors.
                code = 3;
                msg = "网络访问时数据异常";
                result = null;
            }
            return result;
        }
    }

    private static String cgiUrl = "http://c.y.qq.com/vipmusic/fcgi-bin/fcg_ad_outer_sdk.fcg";

    /**
     * 设置测试环境(实际使用时记得去掉此方法调用)
     */
    @Keep
    public static void setTest(boolean isDebug) {
        // cgiUrl is static, so the switch applies to every later request in the process.
        if (isDebug) {
            cgiUrl = "http://ct.y.qq.com/vipmusic/fcgi-bin/fcg_ad_outer_sdk.fcg";
        } else {
            cgiUrl = "http://c.y.qq.com/vipmusic/fcgi-bin/fcg_ad_outer_sdk.fcg";
        }
    }

    /**
     * 后台线程中请求广告数据
     *
     * @param context  上下文
     * @param adType   广告位类型
     * @param listener 广告数据请求回调
     */
    @Keep
    public static void requestAdDataAsync(final Context context, final String adType, final CgiRequestListener listener) {
        // The response is held in a field of the job so it passes from run to onPostRun. JSON
        // parsing happens in onPostRun, after the network call.
        MinPriorityThreadPool.submit(new Job() {
            CgiResponse response;

            @Override
            protected void run() {
                response = fetchAdData(context, adType);
            }

            @Override
            public void onPostRun() {
                // With no listener the response is fetched and then discarded.
                if (null != listener) {
                    List<ADInfo> adInfoSet = response.toAdInfoList();
                    listener.onResult(response.code, response.msg, adInfoSet);
                }
            }
        });

    }

    /**
     * 同步请求广告数据(会阻塞当前线程)
     *
     * @param context  上下文
     * @param adType   广告位类型
     * @param listener 广告数据请求回调
     */
    @Keep
    public static void requestAdDataSync(Context context, String adType, CgiRequestListener listener) {
        // Blocks the caller for up to the connect and read timeouts set in openConnection2.
        CgiResponse response = fetchAdData(context, adType);
        if (null != listener) {
            List<ADInfo> adInfoSet = response.toAdInfoList();
            listener.onResult(response.code, response.msg, adInfoSet);
        }
    }

    /**
     * 根据广告类型 adType 拉取广告数据
     */
    private static CgiResponse fetchAdData(Context context, String adType) {
        // 请求参数
        XmlBuilder xmlBuilder = new XmlBuilder();
        // Fields are appended in this order; the same model string fills both phonetype and
        // hwmachine.
        xmlBuilder.setCid(205361871);
        xmlBuilder.appendText("udid", DeviceInfo.getUuid(context), false);
        xmlBuilder.appendText("androidid", DeviceInfo.getAndroidId(context), false);
        xmlBuilder.appendInt("idtype", 1);
        xmlBuilder.appendText("imei", DeviceInfo.getDeviceId2(context), false);
        xmlBuilder.appendText("phonetype", DeviceInfo.getModel(), false);
        xmlBuilder.appendText("hwmachine", DeviceInfo.getModel(), false);
        xmlBuilder.appendText("app_ver", String.valueOf(DeviceInfo.getVersionCode(context)), false);
        xmlBuilder.appendText("os_ver", Build.VERSION.RELEASE, false);
        xmlBuilder.appendText("appname", DeviceInfo.getAppLabel(context), false);
        xmlBuilder.appendText("brands", DeviceInfo.getBrand(context), false);
        xmlBuilder.appendText("mid", "", false);
        xmlBuilder.appendText("musicadtype", adType, false);
        xmlBuilder.appendText("IP", NetworkUtil.getIPAddress(), false);

        // 请求响应数据
        CgiResponse response = new CgiResponse();
        // 拉取数据
        HttpURLConnection httpConn = null;
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            httpConn = openConnection2(cgiUrl);
            LogUtil.d("LogUtil", cgiUrl);

            String data = AdRequestSigner.sign(context, xmlBuilder.getContent());
            LogUtil.d("LogUtil", data);
            // A null signature sends an empty body instead of skipping the write.
            writeBody(httpConn, null == data ? (new byte[]{}) : data.getBytes());

            // getResponseCode sends the request. Only status 200 reads a body; any other status
            // leaves body null and falls into the empty-body case with code 4.
            final int httpCode = httpConn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == httpCode) {
                is = httpConn.getInputStream(); // HTTP 流
                baos = new ByteArrayOutputStream(); // 字节流
                // Copies the stream in 1024-byte chunks until read returns -1.
                byte[] temp = new byte[1024];
                int len = -1;
                while ((len = is.read(temp)) != -1) {
                    baos.write(temp, 0, len);
                }
                baos.flush();
                byte[] fin = readBody(baos);
                response.body = new String(fin, "UTF-8");
            }
            // 容错处理
            if (TextUtil.isEmpty(response.body)) {
                response.code = 4;
                response.msg = "返回数据为空";
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Connect, write and read failures all land here; body is cleared so toAdInfoList
            // returns null.
            response.code = 3;
            response.msg = "网络访问时数据异常";
            response.body = null;
        } finally {
            // An IOException from one close skips the closes after it.
            try {
                if (null != httpConn) {
                    httpConn.disconnect();
                }
                if (null != is) {
                    is.close();
                }
                if (null != baos) {
                    baos.close();
                }
            } catch (IOException e) {
                // NoOp
            }
        }
        LogUtil.e("LogUtil", "code:" + response.code + ", msg:" + response.msg + ", " + response.body);
        return response;
    }

    /**
     * 连接配置
     */
    private static HttpURLConnection openConnection2(String url)
            throws IOException {
        URL URL = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) URL.openConnection();
        // Thirty-second connect and read timeouts, with caching off so each request reaches the
        // server.
        conn.setRequestMethod("POST");
        conn.setReadTimeout(30 * 1000);
        conn.setConnectTimeout(30 * 1000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        return conn;
    }

    /**
     * 写入HTTP请求体
     */
    private static void writeBody(HttpURLConnection httpConn, byte[] data)
            throws IOException {
        if (null != data) {
            // setDoOutput must come before getOutputStream; the header declares the body
            // form-encoded in UTF-8.
            httpConn.setDoOutput(true);
            httpConn.addRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded; charset=UTF-8");
            DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
            dos.write(data);
            dos.close();
        }
    }

    /**
     * 读取HTTP响应体
     *
     * @param baos 数据缓存流
     * @return 返回已经解压的原始数据字节序列
     */
    private static byte[] readBody(ByteArrayOutputStream baos) {
        byte[] data = baos.toByteArray();
        // Only data carrying the header CodecUtil recognises is inflated. If inflation returns
        // null the raw bytes are used, so a body that only looks compressed still comes through.
        if (CodecUtil.hasZeroHeader(data)) {
            data = CodecUtil.decompressAfterHeader(data);
            if (null == data) {
                data = baos.toByteArray();
            }
        }
        return data;
    }
}
