/*
 * Checks the pay manager's orders for songs, albums, memberships and music packs, its asynchronous
 * order path and its input checks. Orders stay in the wait state until the billing stub's markPaid
 * is called for them. After that, the status and history queries report the order as complete,
 * with its song ids, price and status. The bad-input test compares the stub's hit count before and
 * after to show that refused calls send no request.
 */
package com.ixderex.music.onlinedata;

import android.os.Looper;

import com.ixderex.music.model.BaseObject;
import com.ixderex.music.model.PayOrder;
import com.ixderex.music.model.PayOrderList;
import com.ixderex.stubs.BillingApi;
import com.ixderex.testing.Await;
import com.ixderex.testing.SdkTestCase;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PayManagerTest extends SdkTestCase {

    private PayManager pay() {
        return OnlineManagerEngine.getInstance(app).getPayManager();
    }

    @Test
    public void songOrderIsUnpaidUntilPaid() {
        // Two song ids at a price argument of 200 each; the result must be OK and carry an order
        // id, which the later checks reuse.
        PayOrder order = pay().getMusicOrderSync("buyer1", new String[]{"101", "102"}, 200);
        assertEquals(BaseObject.OK, order.getErrorCode());
        assertNotNull(order.getOrder());

        // Asking about one song of the unpaid order gives a status that is available but waiting,
        // with no order id attached.
        PayOrder status = pay().isPayMusicSync("buyer1", 102);
        assertTrue(status.isAvailable());
        assertEquals(PayOrder.CODE_WAIT, status.getCode());
        assertNull(status.getOrderId());

        // markPaid must accept the order just created; only after it does the order query report
        // complete.
        assertTrue(BillingApi.markPaid(order.getOrder()));
        PayOrder paid = pay().isPayOrderSync("buyer1", order.getOrder());
        assertEquals(PayOrder.CODE_COMPLETE, paid.getCode());
        assertEquals("101,102", paid.getSongIds());
        // The total is the price argument times the number of songs: 2 × 200 = 400.
        assertEquals(400, paid.getTotalPrice());
    }

    @Test
    public void albumAndMemberOrdersStayUnpaid() {
        PayOrder album = pay().getAlbumOrderSync("buyer2", "201", 1000);
        assertEquals(BaseObject.OK, album.getErrorCode());
        // Creating the album order does not pay it, so the album status for the same buyer stays
        // waiting.
        assertEquals(PayOrder.CODE_WAIT, pay().isPayAlbumSync("buyer2", 201).getCode());

        // A membership order built with the VIP type constant and a date range; since markPaid is
        // never called, its status stays waiting.
        PayOrder member = pay().getUserOrderSync("buyer2", PayManager.ORDER_VIP_USER_8, 800, 1,
                "2026-12-01", "2027-01-01", 100);
        assertEquals(BaseObject.OK, member.getErrorCode());
        PayOrder status = pay().isPayOrderSync("buyer2", member.getOrder());
        assertEquals(PayOrder.CODE_WAIT, status.getCode());
    }

    @Test
    public void musicpackOrderAppearsInHistoryUnpaid() {
        PayOrder order = pay().getMusicpackOrderSync(app, PayManager.PURCHASE_TYPE_SUB, "7", "71",
                new String[]{"711", "712"}, 300);
        assertEquals(BaseObject.OK, order.getErrorCode());

        // History filtered by the new order id holds exactly that order, with its node ids joined
        // by commas and status "0" before payment and "1" after markPaid.
        PayOrderList history = pay().getMusicpackOrderHistorySync(app, order.getOrder(), null, null);
        assertEquals(1, history.getItems().size());
        PayOrder entry = history.getItems().get(0);
        assertEquals("711,712", entry.getNodeids());
        assertEquals("0", entry.getStatus());

        BillingApi.markPaid(order.getOrder());
        assertEquals("1", pay().getMusicpackOrderHistorySync(app, order.getOrder(), null, null)
                .getItems().get(0).getStatus());
        // a whole-pack order may name no nodes
        assertEquals(BaseObject.OK, pay().getMusicpackOrderSync(app, PayManager.PURCHASE_TYPE_ALL, "7", "71",
                new String[0], 900).getErrorCode());
    }

    @Test
    public void asyncOrderReachesListenerOnMainThread() throws Exception {
        final AtomicReference<PayOrder> result = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        // The listener records the thread it runs on as well as the order, so the test can check
        // where delivery happens.
        pay().getMusicOrderAsync("buyer3", new String[]{"103"}, 100, new PayManager.PayManagerListener() {
            @Override
            public void onPayOrder(PayOrder order) {
                thread.set(Thread.currentThread());
                result.set(order);
            }
        });
        // Waits for the listener to store its result before any assertion reads it.
        Await.until(() -> result.get() != null);
        assertEquals(BaseObject.OK, result.get().getErrorCode());
        // The listener must have run on the main looper's thread, not on the thread that built the
        // order.
        assertEquals(Looper.getMainLooper().getThread(), thread.get());
    }

    @Test
    public void badInputIsRefusedWithoutRequest() {
        int before = stub.hits().size();
        // Each of these inputs is refused with -904: a negative price, an empty user id, an array
        // of eleven ids and an album id of "0".
        assertEquals(-904, pay().getMusicOrderSync("buyer4", new String[]{"101"}, -1).getErrorCode());
        assertEquals(-904, pay().getMusicOrderSync("", new String[]{"101"}, 100).getErrorCode());
        assertEquals(-904, pay().getMusicOrderSync("buyer4", new String[11], 100).getErrorCode());
        assertEquals(-904, pay().getAlbumOrderSync("buyer4", "0", 100).getErrorCode());
        // an id that is not a number is refused the same way
        assertEquals(-904, pay().getMusicOrderSync("buyer4", new String[]{"101", "song"}, 100).getErrorCode());
        assertEquals(-904, pay().getAlbumOrderSync("buyer4", "album", 100).getErrorCode());
        // An empty purchase type with null node ids is refused the same way.
        assertEquals(-904, pay().getMusicpackOrderSync(app, "", "7", "71", null, 1).getErrorCode());
        // An unchanged hit count proves that none of the refused calls reached the stub.
        assertEquals(before, stub.hits().size());
    }
}
