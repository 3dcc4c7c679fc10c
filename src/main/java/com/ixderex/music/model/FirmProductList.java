/*
 * Holds one product record parsed from a JSON reply and branches on the error code held by the
 * base class. When getErrorCode() is 50000, it reads name, type, description and a "detail" array
 * of Product items from result.product; otherwise it keeps only the "result" string in mResult.
 * calculateMemSize sums its string lengths plus each non-null Product's own estimate. parse reads
 * getErrorCode(), so that value must be set before parse runs.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;
import com.ixderex.utils.CollectionUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmProductList extends BaseObject {
	private String mResult;// 对错误拦截用
	private String mName;
	private String mType;
	private String mDesc;
	private List<Product> mItems;

	public String getResult() {
		return mResult;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getDesc() {
		return mDesc;
	}

	private void setItems(List<Product> items) {
		mItems = items;
	}

	public List<Product> getItems() {
		return mItems;
	}

	public long calculateMemSize() {
		long memTotal = 0;
		memTotal += mName == null ? 0 : mName.length();
		memTotal += mDesc == null ? 0 : mDesc.length();
		memTotal += mType == null ? 0 : mType.length();
		memTotal += mResult == null ? 0 : mResult.length();

		if (CollectionUtil.isEmpty(mItems))
			return memTotal;
		for (Product item : mItems) {
			if (item == null)
				continue;
			memTotal += item.calculateMemSize();
		}
		return memTotal;
	}

	@Override
	protected void parse(JSONObject jo) {
		if (getErrorCode() == 50000) {
			try {
				// getJSONObject throws when "result" or "product" is absent or not an object, and
				// the catch below then leaves these fields unset.
				JSONObject product = jo.getJSONObject("result").getJSONObject("product");
				mName = product.optString("name");
				mType = product.optString("type");
				mDesc = product.optString("desc");
				
				JSONArray jsonArr = product.optJSONArray("detail");
				JSONHelper<Product> helper = new JSONHelper<Product>();
				List<Product> items = helper.parseJSONArray(jsonArr, new Product());
				setItems(items);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			mResult = jo.optString("result");
		}
	}
}
