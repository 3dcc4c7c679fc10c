/*
 * Models a payment order parsed from JSON in two shapes chosen by "cttype". When cttype is
 * "CT_MUSICKV", the object is an order record whose member, service, node list, genre, price and
 * "stations" fields are read directly. Otherwise it is a server reply: a nonzero "code" becomes
 * the error code with "msg" as the description, and a zero code sets error code 50000 and reads
 * "data.docs". That docs value is either a single object giving txid and create date, or an array
 * scanned for its first entry with code 1. PayOrderList also hands each element of its own docs
 * array to this class.
 */
package com.ixderex.music.model;

import com.ixderex.music.helper.JSONHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayOrder extends BaseObject {
	
	/**
	 * Status values for the code field; the array scan in parse matches the literal 1, the same
	 * value as CODE_COMPLETE.
	 */
	public static final int CODE_WAIT = 0;
	public static final int CODE_COMPLETE = 1;
	public static final int CODE_CANCEL = 2;
	public static final int CODE_OVERTIME = 3;

	private String order;
	private String createDate;
	private int code;
	private String userId;
	private String albumId;
	private String songIds;

	private String description;
	private String orderDate;
	private String startDate;
	private String expiryDate;
	private String orderId;

	private int productId;
	private int quantity;
	private int totalPrice;
	private int unitPrice;

	private int downloadLimit;
	
	/**
	 * The cttype value that selects the order-record shape in parse.
	 */
	private static final String CT_MUSICKV = "CT_MUSICKV";
	
	private String memberId;
	private String serviceCode;
	private String purchaseType;
	private String nodelistId;
	private String nodeids;
	private String status;
	private String genreId;
	private String genreName;
	private String nodelistName;
	private String cttype;
	private String mccode;
	private int price;
	
	/**
	 * Filled only from the "stations" array of a CT_MUSICKV order record.
	 */
	private List<SubMusicPack> items;

	public String getOrder() {
		return order;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getDownloadLimit() {
		return downloadLimit;
	}

	public void setDownloadLimit(int downloadLimit) {
		this.downloadLimit = downloadLimit;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String effectiveDate) {
		this.startDate = effectiveDate;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiredate) {
		this.expiryDate = expiredate;
	}

	public String getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(String orderdate) {
		this.orderDate = orderdate;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productid) {
		this.productId = productid;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public String getSongIds() {
		return songIds;
	}

	public void setSongIds(String songid) {
		this.songIds = songid;
	}

	public int getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(int totalprice) {
		this.totalPrice = totalprice;
	}

	public int getUnitPrice() {
		return unitPrice;
	}

	public void setUnitPrice(int unitprice) {
		this.unitPrice = unitprice;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userid) {
		this.userId = userid;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getServiceCode() {
		return serviceCode;
	}
	
	public String getPurchaseType() {
		return purchaseType;
	}

	public String getNodelistId() {
		return nodelistId;
	}

	public String getNodeids() {
		return nodeids;
	}

	public String getStatus() {
		return status;
	}
	
	public String getGenreId() {
		return genreId;
	}

	public String getGenreName() {
		return genreName;
	}

	public String getNodelistName() {
		return nodelistName;
	}
	
	public String getCttype() {
		return cttype;
	}

	public String getMccode() {
		return mccode;
	}

	public int getPrice() {
		return price;
	}

	public List<SubMusicPack> getItems() {
		return items;
	}

	public long calculateMemSize() {
		return 0; // 不处理内存
	}

	@Override
	protected void parse(JSONObject json) {
		// optString gives "" when "cttype" is missing, so such objects take the server-reply
		// branch.
		cttype = json.optString("cttype");
		if (CT_MUSICKV.equals(cttype)) {
			// 解析 CT_MUSICKV 类型的订单信息
			memberId = json.optString("memberId");
			serviceCode = json.optString("servicecode");
			orderId = json.optString("orderid");
			// Both shapes store the transaction id "txid" in order, separate from orderId.
			order = json.optString("txid");
			purchaseType = json.optString("purchasetype");
			nodelistId = json.optString("nodelistid");
			nodeids = json.optString("nodeids");
			totalPrice = json.optInt("totalprice");
			status = json.optString("status");
			createDate = json.optString("createdate");
			genreId = json.optString("genreid");
			genreName = json.optString("genrename");
			nodelistName = json.optString("nodelistname");		
			cttype = json.optString("cttype");
			mccode = json.optString("mccode");		
			price = json.optInt("price");
			
			JSONArray itemsArray = json.optJSONArray("stations");		
			items = new JSONHelper<SubMusicPack>().parseJSONArray(itemsArray, new SubMusicPack());
		} else {
			// 解析服务端反馈的数据
			int resultCode = json.optInt("code");
			// A nonzero code records only the error, and every order field keeps its previous
			// value.
			if (0 != resultCode) {
				setErrorCode(resultCode);
				setErrorDescription(json.optString("msg"));
			} else {
				// A zero code is recorded as error code 50000 even when "data" turns out to be
				// absent.
				setErrorCode(50000);
				JSONObject dataJsonObject = json.optJSONObject("data");
				if (null != dataJsonObject) {
					// opt returns the raw value so either shape can be tested with instanceof; a
					// missing docs value, or one of another type, leaves the order fields unset.
					Object data = dataJsonObject.opt("docs");
					if (data instanceof JSONObject) {
						JSONObject dataObj = (JSONObject) data;
						order = dataObj.optString("txid");
						createDate = dataObj.optString("createdate");
					} else if (data instanceof JSONArray) {
						JSONArray dataArray = (JSONArray) data;
						int dataArrayLength = dataArray.length();
						for (int i = 0; i < dataArrayLength; i++) {
							JSONObject dataObj = dataArray.optJSONObject(i);
							// code is overwritten for each scanned element, so when no entry
							// matches it holds the last element's code. For example, codes [0, 2]
							// leave code at 2 and every other field unset.
							code = dataObj.optInt("code");
							// 解析第一条状态码为1的订单
							if (1 == code) {
								albumId = dataObj.optString("albumid");
								description = dataObj.optString("description");
								downloadLimit = dataObj.optInt("downloadlimit");
								expiryDate = dataObj.optString("expirydate");
								orderDate = dataObj.optString("orderdate");
								orderId = dataObj.optString("orderid");
								order = dataObj.optString("txid");
								productId = dataObj.optInt("productid");
								quantity = dataObj.optInt("quantity");
								songIds = dataObj.optString("songids");
								startDate = dataObj.optString("startdate");
								totalPrice = dataObj.optInt("totalprice");
								unitPrice = dataObj.optInt("unitprice");
								userId = dataObj.optString("userid");
								// Stopping here keeps the first entry with code 1, so later
								// matches are ignored.
								break;
							}
						}
					}
				}
			}
		}
	}
}
