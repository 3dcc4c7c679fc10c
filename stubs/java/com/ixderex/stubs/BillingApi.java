/*
 * Stand-in for the order (billing) service; it is not that service. It places an order when asked
 * (an order id, unpaid) and answers payment-status and purchase-history queries from the orders it
 * placed. Nothing here pays an order: only a test's own call to markPaid does.
 */
package com.ixderex.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public final class BillingApi implements StubServer.Module {

    private static final class Order {
        final String id = "ORD" + NEXT_ID.incrementAndGet();
        final String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        final StubServer.Request request;
        final String userId;
        volatile boolean paid;

        Order(StubServer.Request request, String userId) {
            this.request = request;
            this.userId = userId;
        }

        String get(String name) {
            String value = request.param(name);
            return value == null ? "" : value;
        }
    }

    private static final AtomicLong NEXT_ID = new AtomicLong(1000);
    private static final List<Order> ORDERS = new ArrayList<>();

    /** For tests only: the customer has paid this order. */
    public static boolean markPaid(String orderId) {
        synchronized (ORDERS) {
            for (Order order : ORDERS) {
                if (order.id.equals(orderId)) {
                    order.paid = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void register(StubServer server) {
        server.route("/tango-station/memberOrder/getMemberOrder", r -> {
            if (isEmpty(r.param("userid")) || isEmpty(r.param("productid"))) {
                return reply(1001, "userid and productid are required", null);
            }
            return reply(0, "ok", placed(new Order(r, r.param("userid"))));
        });
        server.route("/tango-station/purchaseall/getCSPurchaseHistory", r -> {
            JSONArray docs = new JSONArray();
            for (Order order : orders(r.param("userid"))) {
                if (matches(r.param("orderid"), order.id)
                        && (isEmpty(r.param("songid")) || Arrays.asList(order.get("songids").split(",")).contains(r.param("songid")))
                        && matches(r.param("albumid"), order.get("albumid"))) {
                    docs.put(new JSONObject().put("code", order.paid ? 1 : 0).put("orderid", order.id)
                            .put("txid", order.id).put("userid", order.userId).put("productid", order.get("productid"))
                            .put("songids", order.get("songids")).put("albumid", order.get("albumid"))
                            .put("description", order.get("description")).put("unitprice", order.get("unitprice"))
                            .put("quantity", order.get("quantity")).put("totalprice", order.get("totalprice"))
                            .put("downloadlimit", order.get("downloadlimit")).put("orderdate", order.created)
                            .put("startdate", order.get("startdate")).put("expirydate", order.get("expirydate")));
                }
            }
            return reply(0, "ok", docs);
        });
        server.route("/atorder/musicpack/placeMusicpackOrder", r -> {
            if (isEmpty(r.param("purchasetype")) || isEmpty(r.param("genreid")) || isEmpty(r.param("nodelistid"))) {
                return reply(1001, "purchasetype, genreid and nodelistid are required", null);
            }
            return reply(0, "ok", placed(new Order(r, r.header("uid"))));
        });
        server.route("/atorder/musicpack/getMusicpacksByPurchaseHistory", r -> {
            JSONArray docs = new JSONArray();
            for (Order order : orders(r.header("uid"))) {
                String day = order.created.substring(0, 10);
                if (!isEmpty(order.get("nodelistid")) && matches(r.param("orderid"), order.id)
                        && (isEmpty(r.param("startdate")) || day.compareTo(r.param("startdate")) >= 0)
                        && (isEmpty(r.param("enddate")) || day.compareTo(r.param("enddate")) <= 0)) {
                    docs.put(new JSONObject().put("cttype", "CT_MUSICKV").put("memberId", order.userId)
                            .put("servicecode", "MUSICPACK").put("orderid", order.id).put("txid", order.id)
                            .put("purchasetype", order.get("purchasetype")).put("genreid", order.get("genreid"))
                            .put("nodelistid", order.get("nodelistid")).put("nodeids", order.get("nodeids"))
                            .put("totalprice", order.get("totalprice")).put("price", order.get("totalprice"))
                            .put("status", String.valueOf(order.paid ? 1 : 0)).put("createdate", order.created)
                            .put("stations", new JSONArray()));
                }
            }
            return reply(0, "ok", docs);
        });
    }

    private static JSONObject placed(Order order) throws Exception {
        synchronized (ORDERS) {
            ORDERS.add(order);
        }
        return new JSONObject().put("txid", order.id).put("createdate", order.created);
    }

    private static List<Order> orders(String userId) {
        List<Order> result = new ArrayList<>();
        synchronized (ORDERS) {
            for (Order order : ORDERS) {
                if (order.userId != null && order.userId.equals(userId)) {
                    result.add(order);
                }
            }
        }
        return result;
    }

    private static boolean matches(String asked, String value) {
        return isEmpty(asked) || asked.equals(value);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static StubServer.Reply reply(int code, String msg, Object docs) throws Exception {
        JSONObject json = new JSONObject().put("code", code).put("msg", msg);
        if (docs != null) {
            json.put("data", new JSONObject().put("docs", docs));
        }
        return StubServer.Reply.json(json.toString());
    }
}
