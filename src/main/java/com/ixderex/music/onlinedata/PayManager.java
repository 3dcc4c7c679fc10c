/*
 * Builds payment-order and payment-status requests as string parameter maps and hands each to
 * DataAcquirer against an ApiUrls endpoint. Each Sync method checks its inputs, returns a fresh
 * PayOrder with error code -904 when they fail, and otherwise returns the result of
 * DataAcquirer.acquire. Each Async method wraps its Sync counterpart in a Job on
 * DataRequestThreadPool and passes the result to a listener from onPostRun. Song, album and
 * membership orders all go to memberOrderUrl and are told apart by productid, while the three
 * status queries share csPurchaseHistoryUrl. One lazily created instance carries the Context used
 * by all requests except the music-pack ones, which take the caller's Context.
 */
package com.ixderex.music.onlinedata;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.ixderex.music.SDKEngine;
import com.ixderex.music.helper.DataAcquirer;
import com.ixderex.music.manager.DataRequestThreadPool;
import com.ixderex.music.manager.Job;
import com.ixderex.music.model.Music;
import com.ixderex.music.model.PayOrder;
import com.ixderex.music.model.PayOrderList;
import com.ixderex.utils.TextUtil;

import java.util.HashMap;
import java.util.Map;

@Keep
public class PayManager {

    private static final String TAG = PayManager.class.getSimpleName();
    /**
     * Taken from SDKEngine once, when the singleton is built, and passed to every DataAcquirer
     * call except those of the music-pack methods.
     */
    private Context mContext;
    /**
     * Volatile so that the unlocked first read in getInstance never sees a half-built instance.
     */
    private static volatile PayManager instance;

    private PayManager() {
        mContext = SDKEngine.getInstance().getContext();
    }

    /**
     * Double-checked locking: the fast path skips the lock once the instance exists, and the
     * second null check inside the lock stops two racing threads from each building one.
     */
    protected static PayManager getInstance() {
        if (null != instance) {
            return instance;
        } else {
            synchronized (PayManager.class) {
                if (null == instance) {
                    instance = new PayManager();
                }
            }
            return instance;
        }
    }

    @Keep
    public interface PayManagerListener {
        /**
         * Receives whatever the matching Sync method returned, including the -904 PayOrder built
         * locally when input checks fail.
         */
        public void onPayOrder(PayOrder order);
    }

    /**
     * purchasetype
     */
    public static final String PURCHASE_TYPE_ALL = "0";
    /**
     * Sent unchanged as purchasetype by getMusicpackOrderSync; this class does not check that
     * purchasetype is one of these two values.
     */
    public static final String PURCHASE_TYPE_SUB = "1";

    /**
     * ordertype 1:单曲，2:专辑，3:会员(8元)，4:会员(12元)
     */
    private static final String ORDER_MUSIC = "1";
    /**
     * Sent as productid by getAlbumOrderSync, as ORDER_MUSIC is by getMusicOrderSync; both are
     * private, so outside callers reach them only through those methods.
     */
    private static final String ORDER_ALBUM = "2";
    /**
     * getUserOrderSync compares productid with this value and ORDER_VIP_USER_12 to replace the
     * caller's downloadlimit with a fixed figure.
     */
    public static final String ORDER_VIP_USER_8 = "3";
    public static final String ORDER_VIP_USER_12 = "4";
    /**
     * Gets no special handling here, so a promotion order sends the caller's downloadlimit
     * unchanged.
     */
    public static final String ORDER_VIP_PROMOTION = "5"; //特殊促销

    /**
     * @param userId     账号唯一ID
     * @param songids    歌曲ID数组
     * @param unitprice  单价
     * @param dataLinsenter 异步获取回调
     */
    public void getMusicOrderAsync(@NonNull final String userId, @NonNull final String[] songids, final int unitprice, final PayManagerListener dataLinsenter) {
        // The Job stores its result in a field during run, and onPostRun reads that field, so the
        // listener sees the finished order; with a null listener the request still runs but its
        // result is dropped.
        DataRequestThreadPool.submit(new Job() {
            PayOrder order;

            @Override
            protected void run() {
                order = getMusicOrderSync(userId, songids, unitprice);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(order);
                }
            }
        });
    }

    /**
     * 获取单曲订单
     *
     * @param userId    账号唯一ID
     * @param songids   歌曲ID数组
     * @param unitprice 单价
     */
    public PayOrder getMusicOrderSync(@NonNull String userId, @NonNull String[] songids, int unitprice) {
        // This empty order is what the method returns on every rejected-input path, carrying -904.
        PayOrder payOrder = new PayOrder();
        // The limit of 10 applies to the raw array length before any id is filtered, so 11 ids are
        // refused even if only a few would pass Music.isValidId.
        if (unitprice >= 0 && !TextUtil.isEmpty(userId) && null != songids && songids.length <= 10) {
            // Counts only ids that parse and pass Music.isValidId, so quantity can be lower than
            // songids.length.
            int quantity = 0;
            StringBuilder sBuilder = new StringBuilder();
            long id;
            for (String song : songids) {
                // A non-numeric id rejects the whole order with -904.
                try {
                    id = Long.parseLong(song);
                } catch (NumberFormatException e) {
                    payOrder.setErrorCode(-904);
                    return payOrder;
                }
                // An id that parses but fails this check is skipped without error; it adds nothing
                // to quantity or to the songids parameter.
                if (Music.isValidId(id)) {
                    ++quantity;
                    sBuilder.append(",").append(song);
                }
            }
            // Reached with 0 when the array is empty or every id was filtered out; such input is
            // rejected with -904 rather than placing an order for nothing.
            if (quantity > 0) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("userid", userId);
                params.put("productid", ORDER_MUSIC); //productid 1:单曲，2:专辑，3:会员(8元)，4:会员(12元)
                params.put("product", "购买歌曲");
                params.put("description", "购买歌曲");
                params.put("unitprice", String.valueOf(unitprice));
                params.put("quantity", String.valueOf(quantity));
                // The total is unitprice times the filtered count; for example ids "12" and "34"
                // both accepted at unitprice 200 give quantity 2 and totalprice 400.
                params.put("totalprice", String.valueOf(unitprice * quantity));
                // Each accepted id was appended with a leading comma, so dropping the first
                // character gives "12,34". quantity > 0 guarantees the builder is not empty here.
                params.put("songids", sBuilder.substring(1));
                // The prepared payOrder is passed into acquire, and whatever acquire returns goes
                // back to the caller in place of the local object.
                return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().memberOrderUrl, params, payOrder);
            } else {
                payOrder.setErrorCode(-904);
            }
        } else {
            payOrder.setErrorCode(-904);
        }
        return payOrder;
    }

    /**
     * @param userId     账号唯一ID
     * @param albumid    专辑ID
     * @param unitprice  单价
     * @param dataLinsenter 异步获取回调
     */
    public void getAlbumOrderAsync(@NonNull final String userId, @NonNull final String albumid, final int unitprice, final PayManagerListener dataLinsenter) {
        // Same Job pattern as getMusicOrderAsync, delegating to getAlbumOrderSync.
        DataRequestThreadPool.submit(new Job() {
            PayOrder order;

            @Override
            protected void run() {
                order = getAlbumOrderSync(userId, albumid, unitprice);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(order);
                }
            }
        });
    }

    /**
     * 获取专辑订单
     *
     * @param userId    账号唯一ID
     * @param albumid   专辑ID
     * @param unitprice 单价
     */
    public PayOrder getAlbumOrderSync(@NonNull String userId, @NonNull String albumid, int unitprice) {
        // Returned with -904 unless the album id parses to a positive number, unitprice is
        // non-negative and userId is non-empty.
        PayOrder payOrder = new PayOrder();
        long id;
        try {
            // The parse only validates; the request later sends the caller's albumid string as
            // given, so "042" passes as 42 but is sent as "042".
            id = Long.parseLong(albumid);
        } catch (NumberFormatException e) {
            id = 0;
        }
        // Zero, negative or non-numeric ids return -904.
        if (unitprice >= 0 && !TextUtil.isEmpty(userId) && id > 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userid", userId);
            params.put("productid", ORDER_ALBUM); //productid 1:单曲，2:专辑，3:会员(8元)，4:会员(12元)
            params.put("product", "购买专辑");
            params.put("description", "购买专辑");
            params.put("unitprice", String.valueOf(unitprice));
            // An album order is always a single unit, so totalprice always equals unitprice.
            params.put("quantity", String.valueOf(1)); //专辑购买数量只能为1
            params.put("totalprice", String.valueOf(unitprice * 1)); //专辑总价
            params.put("albumid", albumid);
            return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().memberOrderUrl, params, payOrder);
        } else {
            payOrder.setErrorCode(-904);
        }
        return payOrder;
    }


    /**
     * @param userId         账号唯一ID
     * @param productid      产品代码 1:单曲; 2:专辑; 3:8元会员; 4:12元会员; 5:特殊促销
     * @param unitprice      单价
     * @param quantity       数量
     * @param startdate      开始时间
     * @param expiryDate     到期时间
     * @param downloadlimit  会员每月下载限制数量
     * @param dataLinsenter  异步获取回调
     */
    public void getUserOrderAsync(@NonNull final String userId, @NonNull final String productid, final int unitprice, final int quantity,
                                  final String startdate, final String expiryDate, final int downloadlimit, final PayManagerListener dataLinsenter) {
        // Same Job pattern, delegating to getUserOrderSync with all seven arguments.
        DataRequestThreadPool.submit(new Job() {
            PayOrder order;

            @Override
            protected void run() {
                order = getUserOrderSync(userId, productid, unitprice, quantity, startdate, expiryDate, downloadlimit);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(order);
                }
            }
        });
    }


    /**
     * 获取所有用户订单
     *
     * @param userId         账号唯一ID
     * @param productid      产品代码 1:单曲; 2:专辑; 3:8元会员; 4:12元会员; 5:特殊促销
     * @param unitprice      单价
     * @param quantity       数量
     * @param startdate      开始时间
     * @param expiryDate     到期时间
     * @param downloadlimit  会员每月下载限制数量
     */
    public PayOrder getUserOrderSync(@NonNull String userId, @NonNull String productid, int unitprice, int quantity,
                                     String startdate, String expiryDate, int downloadlimit) {
        PayOrder payOrder = new PayOrder();
        // downloadlimit must be positive even for products 3 and 4, whose limit is replaced below;
        // passing 0 for them still yields -904.
        if (unitprice >= 0 && !TextUtil.isEmpty(productid) && !TextUtil.isEmpty(userId) && quantity >= 0 && downloadlimit > 0) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userid", userId);
            params.put("productid", productid);
            params.put("product", "购买会员");
            params.put("description", "购买会员");
            params.put("unitprice", String.valueOf(unitprice));
            params.put("quantity", String.valueOf(quantity));
            // quantity may be 0, which gives a totalprice of 0; for example unitprice 800 and
            // quantity 3 give 2400.
            params.put("totalprice", String.valueOf(unitprice * quantity));
            // Both dates are optional, and an empty or null value leaves its key out of the
            // request entirely.
            if (!TextUtil.isEmpty(startdate)) {
                params.put("startdate", startdate);
            }
            if (!TextUtil.isEmpty(expiryDate)) {
                params.put("expirydate", expiryDate);
            }

            // 8元/12元会员使用固定的每月下载数量
            if (ORDER_VIP_USER_8.equals(productid)) {
                downloadlimit = 300;
            } else if (ORDER_VIP_USER_12.equals(productid)) {
                downloadlimit = 500;
            }
            params.put("downloadlimit", String.valueOf(downloadlimit));
            // Uses the same endpoint as song and album orders; productid is what tells the order
            // types apart.
            return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().memberOrderUrl, params, payOrder);
        } else {
            payOrder.setErrorCode(-904);
        }
        return payOrder;
    }

    /**
     * 查询订单支付成功状态
     *
     * @param userId        用户账号ID
     * @param orderId       订单ID
     */
    public PayOrder isPayOrderSync(@NonNull String userId, @NonNull String orderId) {
        // Unlike the order builders, the status queries do no input checks and always issue the
        // request.
        PayOrder payOrder = new PayOrder();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        // An empty or null orderId leaves orderid out, so the query carries only userid.
        if (!TextUtil.isEmpty(orderId)) {
            params.put("orderid", orderId);
        }

        // All three status queries use csPurchaseHistoryUrl and differ only in the second key:
        // orderid, songid or albumid.
        return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().csPurchaseHistoryUrl, params, payOrder);
    }

    /**
     * 查询单曲支付成功状态
     *
     * @param userId        用户账号ID
     * @param songId        歌曲ID
     */
    public PayOrder isPayMusicSync(@NonNull String userId, int songId) {
        PayOrder payOrder = new PayOrder();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        // The int id is sent as its decimal string, so 0 or a negative id is sent as well.
        params.put("songid", String.valueOf(songId));

        return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().csPurchaseHistoryUrl, params, payOrder);
    }

    /**
     * 查询专辑支付成功状态
     *
     * @param userId        用户账号ID
     * @param albumId       专辑ID
     */
    public PayOrder isPayAlbumSync(@NonNull String userId, int albumId) {
        PayOrder payOrder = new PayOrder();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userid", userId);
        params.put("albumid", String.valueOf(albumId));

        return new DataAcquirer<PayOrder>().acquire(mContext, ApiUrls.getInstance().csPurchaseHistoryUrl, params, payOrder);
    }

    /**
     * 查询订单支付成功状态
     *
     * @param userId        用户账号ID
     * @param orderId       订单ID
     * @param dataLinsenter 异步获取回调
     */
    public void isPayOrderAsync(@NonNull final String userId, @NonNull final String orderId, final PayManagerListener dataLinsenter) {
        // The status queries use the same Job pattern, with the result field handed to the
        // listener in onPostRun.
        DataRequestThreadPool.submit(new Job() {
            PayOrder payOrder;

            @Override
            protected void run() {
                payOrder = isPayOrderSync(userId, orderId);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(payOrder);
                }
            }
        });
    }

    /**
     * 查询单曲支付成功状态
     *
     * @param userId        用户账号ID
     * @param songId        歌曲ID
     * @param dataLinsenter 异步获取回调
     */
    public void isPayMusicAsync(@NonNull final String userId, final int songId, final PayManagerListener dataLinsenter) {
        DataRequestThreadPool.submit(new Job() {
            PayOrder payOrder;

            @Override
            protected void run() {
                payOrder = isPayMusicSync(userId, songId);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(payOrder);
                }
            }
        });
    }

    /**
     * 查询专辑支付成功状态
     *
     * @param userId        用户账号ID
     * @param albumId       专辑ID
     * @param dataLinsenter 异步获取回调
     */
    public void isPayAlbumAsync(@NonNull final String userId, final int albumId, final PayManagerListener dataLinsenter) {
        DataRequestThreadPool.submit(new Job() {
            PayOrder payOrder;

            @Override
            protected void run() {
                payOrder = isPayAlbumSync(userId, albumId);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(payOrder);
                }
            }
        });
    }

    /**
     * 下订单
     *
     * @param context       请传入Activity的Context
     * @param purchasetype  购买类型 PURCHASE_TYPE_ALL 或 PURCHASE_TYPE_SUB
     * @param genreid       风格ID
     * @param nodelistid    歌单ID
     * @param nodeids       节点ID数组
     * @param totalprice    总价
     */
    public PayOrder getMusicpackOrderSync(Context context, @NonNull String purchasetype, @NonNull String genreid, @NonNull String nodelistid, @NonNull String[] nodeids, @NonNull int totalprice) {
        // Unlike the other order methods, this one uses the caller's context and not mContext.
        PayOrder payOrder = new PayOrder();
        // Any of the three required strings being empty gives -904 together with a description;
        // nodeids and totalprice are not checked.
        if (TextUtil.isEmpty(purchasetype) || TextUtil.isEmpty(genreid) || TextUtil.isEmpty(nodelistid)) {
            payOrder.setErrorCode(-904);
            payOrder.setErrorDescription("parameter is null");
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("purchasetype", purchasetype);
            params.put("genreid", genreid);
            params.put("nodelistid", nodelistid);
            // A null or empty array leaves nodeids out of the request. Otherwise there is a leading
            // comma for deleteCharAt(0) to remove.
            if (null != nodeids && nodeids.length > 0) {
                StringBuilder nodeidsBuilder = new StringBuilder();
                for (String s : nodeids) {
                    // Elements are joined without validation, so {"a","b"} becomes "a,b", and a
                    // null element is appended as the text "null".
                    nodeidsBuilder.append(",").append(s);
                }
                nodeidsBuilder.deleteCharAt(0);

                params.put("nodeids", nodeidsBuilder.toString());
            }
            // totalprice is sent as given; there is no unitprice or quantity here to derive it
            // from.
            params.put("totalprice", String.valueOf(totalprice));
            // Uses the five-argument acquire with 0L as the last argument, the slot
            // PlaylistManager fills from DataAcquirer.getCacheTime.
            return new DataAcquirer<PayOrder>().acquire(context, ApiUrls.getInstance().placeMusicpackOrderUrl, params, payOrder, 0L);
        }
        return payOrder;
    }

    @Keep
    public interface OnGetMusicpackOrderListener {
        /**
         * Same shape as PayManagerListener but a separate type, so getMusicpackOrderAsync accepts
         * only this one.
         */
        public void onPayOrder(PayOrder payOrder);
    }

    /**
     * 下订单
     *
     * @param context       请传入Activity的Context
     * @param purchasetype  购买类型 PURCHASE_TYPE_ALL 或 PURCHASE_TYPE_SUB
     * @param genreid       风格ID
     * @param nodelistid    歌单ID
     * @param nodeids       节点ID数组
     * @param totalprice    总价
     * @param dataLinsenter 异步获取回调
     */
    public void getMusicpackOrderAsync(final Context context, @NonNull final String purchasetype, @NonNull final String genreid, @NonNull final String nodelistid, @NonNull final String[] nodeids, @NonNull final int totalprice, final OnGetMusicpackOrderListener dataLinsenter) {
        // Same Job pattern, delegating to getMusicpackOrderSync with the caller's context.
        DataRequestThreadPool.submit(new Job() {
            PayOrder payOrder;

            @Override
            protected void run() {
                payOrder = getMusicpackOrderSync(context, purchasetype, genreid, nodelistid, nodeids, totalprice);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrder(payOrder);
                }
            }
        });
    }

    /**
     * 获取下单历史
     *
     * @param context       请传入Activity的Context
     * @param orderid       订单ID
     * @param startdate     查询起始时间
     * @param enddate       查询结束时间
     */
    public PayOrderList getMusicpackOrderHistorySync(Context context, String orderid, String startdate, String enddate) {
        // No input checks: the request always goes out, and the list result comes back through
        // PayOrderList.
        PayOrderList payOrderList = new PayOrderList();
        Map<String, String> params = new HashMap<String, String>();
        // All three values go in unconditionally, null included; HashMap accepts null values, and
        // how DataAcquirer treats them is up to that class.
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("orderid", orderid);
        // Like the pack-order call, this passes the caller's context and 0L.
        return new DataAcquirer<PayOrderList>().acquire(context, ApiUrls.getInstance().musicpacksByPurchaseHistoryUrl, params, payOrderList, 0L);
    }

    /**
     * 获取下单历史
     *
     * @param context       请传入Activity的Context
     * @param orderid       订单ID
     * @param startdate     查询起始时间
     * @param enddate       查询结束时间
     */
    public void getMusicpackOrderHistoryAsync(final Context context, final String orderid, final String startdate, final String enddate, final OnGetMusicpackOrderHistoryListener dataLinsenter) {
        // Same Job pattern, delegating to getMusicpackOrderHistorySync and handing the
        // PayOrderList to onPayOrderList.
        DataRequestThreadPool.submit(new Job() {
            PayOrderList payOrderList;

            @Override
            protected void run() {
                payOrderList = getMusicpackOrderHistorySync(context, orderid, startdate, enddate);
            }

            @Override
            public void onPostRun() {
                if (null != dataLinsenter) {
                    dataLinsenter.onPayOrderList(payOrderList);
                }
            }
        });
    }

    @Keep
    public interface OnGetMusicpackOrderHistoryListener {
        /**
         * The only listener here that receives a PayOrderList and not a single PayOrder.
         */
        public void onPayOrderList(PayOrderList payOrder);
    }
}
