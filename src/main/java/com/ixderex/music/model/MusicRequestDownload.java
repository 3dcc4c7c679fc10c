/*
 * Extracts the order id at "response.docs.orderid" from a download-request reply once the header
 * check lets parsing go on.
 */
package com.ixderex.music.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicRequestDownload extends BaseObject {
    private String mOrderId;

    @Override
    protected void parse(JSONObject json) {
        // 解析响应头信息
        if (parserResponseHeader(json)) return;
        try {
            // A missing key or wrong type anywhere on this path throws JSONException, which is
            // printed and leaves mOrderId null.
            mOrderId = json.getJSONObject("response").getJSONObject("docs").getString("orderid");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public long calculateMemSize() {
        return 0; // 不处理内存
    }

    public String getOrderId() {
        return mOrderId;
    }
}
