/*
 * Parses a server reply into a list of PayOrder items. A nonzero "code" is stored as the error
 * code along with "msg". A zero code sets error code 50000, and each element of "data.docs" is
 * parsed as a PayOrder through JSONHelper.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOrderList extends BaseObject {
	
	private List<PayOrder> items;
	
	public List<PayOrder> getItems() {
		return items;
	}

	public long calculateMemSize() {
		return 0; // 不处理内存
	}

	@Override
	protected void parse(JSONObject json) {
		int code = json.optInt("code");
		if (0 != code) {
			setErrorCode(code);
			setErrorDescription(json.optString("msg"));
		} else {
			setErrorCode(50000);
			JSONObject dataJsonObject = json.optJSONObject("data");
            if (null != dataJsonObject) {
                JSONArray array = dataJsonObject.optJSONArray("docs");
                items = new JSONHelper<PayOrder>().parseJSONArray(array, new PayOrder());
            }
		}
	}
	
}
