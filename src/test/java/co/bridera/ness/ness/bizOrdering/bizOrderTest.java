/*
 * Robolectric tests for the business order console (bizOrder) and the screens it opens:
 * bizOrderDetail, bizOrderSetStatus, printer selection, settings, menu and rewards. open writes
 * the business record and a customer token, then launches the console for "tacos". Tests then
 * write orders under orders/tacos and drive either the portrait lists (listView for new orders,
 * listView2 for completed ones) or, after tablet, the landscape pane. Checks cover both order
 * copies (orders/tacos and userOrders/cust1), push texts and refunds recorded by BackendServer,
 * database writes, and static lists on bizOrder. The static lists outlive a test, hence the reset
 * before each one.
 */
package co.bridera.ness.ness.bizOrdering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSeekBar;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import backend.BackendServer;
import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.BusinessMenu.bizMenu;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.bizOrderSetStatus;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.settings;

public class bizOrderTest extends AppTest {

    /**
     * The controller from the latest open. Tests pause and resume it around child screens so the
     * console reloads as it would when the user returns to it.
     */
    private ActivityController<bizOrder> console;

    @Before
    public void forgetPortraitList() {
        // static, so a portrait console of an earlier test would otherwise still be seen
        bizOrder.adapter2 = null;
    }

    // ---- helpers ----

    private static globalOrderItem app() {
        // The application object, which also carries values shared between screens such as the
        // item map and lastCashOut.
        return (globalOrderItem) RuntimeEnvironment.getApplication();
    }

    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /** An order item as place_order writes it. */
    private static HashMap<String, Object> item(String name, String cost, String quantity, String section, Object... more) {
        // Extra key/value pairs go in after the defaults, so they can override them. sectionName
        // is "S" plus the section index.
        HashMap<String, Object> item = map("name", name, "cost", cost, "quantity", quantity, "sectionIndex", section, "sectionName", "S" + section);
        item.putAll(map(more));
        return item;
    }

    private static HashMap<String, Object> tacos(String quantity) {
        // One line item, i1: Taco at $4.00 each, in section 0.
        return map("i1", item("Taco", "$4.00", quantity, "0"));
    }

    /** An order as place_order writes it under orders/tacos: new, tax 10%, from cust1. */
    private static Map<String, Object> order(String name, Map<String, Object> items, Object... more) {
        // Defaults: placed now, new, 10% tax, from cust1. Pairs in more are applied last, so a
        // test can change status, timestamp, tax or add fields such as chargeId.
        Map<String, Object> o = map("timestamp", System.currentTimeMillis(), "number", "+15551234567", "name", name,
                "img", "", "id", "cust1", "status", "new", "tax", 0.1, "order", items);
        o.putAll(map(more));
        return o;
    }

    /**
     * An order already answered: done, completed and responded to now, with a 15-minute ready time
     * stored as a string. Pairs in more are applied after that, so a test can backdate completion
     * or responseAt.
     */
    private static Map<String, Object> done(String name, Map<String, Object> items, Object... more) {
        long now = System.currentTimeMillis();
        Map<String, Object> o = order(name, items, "status", "done", "completion", now, "responseAt", now, "responseTime", "15");
        o.putAll(map(more));
        return o;
    }

    /** The landscape console runs on a tablet. */
    private static void tablet() {
        // Must run before open, since qualifiers chosen at launch decide which layout the console
        // inflates.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
    }

    private bizOrder open() {
        // updateChildren rather than setValue, so delivery or reward settings a test wrote under
        // biz/tacos beforehand survive. The s1 menu entry is what the view-menu test expects to be
        // forwarded.
        FirebaseDatabase.getInstance().getReference("biz/tacos").updateChildren(map("number", "5550001111",
                "address", "1 Main St", "city", "Pasadena", "menu", map("s1", map("name", "Tacos"))));
        // A token under users/cust1 lets customer pushes reach BackendServer.
        put("users/cust1/tokens/tokA", true);
        Intent i = new Intent(app(), bizOrder.class).putExtra("bizUsername", "tacos").putExtra("bizName", "Taco Shop");
        console = Robolectric.buildActivity(bizOrder.class, i).setup();
        idle();
        return console.get();
    }

    private static bizOrderDetail openDetail(bizOrder a) {
        // Builds the detail screen from the intent the console's list click started.
        return Robolectric.buildActivity(bizOrderDetail.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    private static bizOrderSetStatus openIssue(android.app.Activity from, String tag) {
        // The issue entry points are found by view tag ("unavailable", "notPickedUp", "cancel")
        // anywhere in the window, then the status screen is built from the intent the click
        // started.
        from.getWindow().getDecorView().findViewWithTag(tag).performClick();
        bizOrderSetStatus s = Robolectric.buildActivity(bizOrderSetStatus.class, shadowOf(from).getNextStartedActivity()).setup().get();
        idle();
        return s;
    }

    private static String tab(bizOrder a, int i) {
        // host is a tab host whose titles carry counts, such as "New (1)" or "Completed (1)".
        return ((TextView) a.host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void answer(int which) {
        dialog().getButton(which).performClick();
        idle();
    }

    private static void pushed(String text) {
        // Polls with idleUntil until some push recorded by the back end contains the text, so a
        // push that lands after one idle still counts.
        idleUntil(() -> BackendServer.pushes().stream().anyMatch(p -> p.contains(text)));
    }

    private static String post(String path, String form) throws Exception {
        // start returns the back end's base URL. The body is sent form-encoded and the whole reply
        // is read as UTF-8.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.start() + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** A real charge on the back end, so refunds of it can be checked. */
    private static String charge(int cents) throws Exception {
        // Creates a customer, attaches a test card and charges the amount in cents. The charge id
        // it returns is what the orders carry as chargeId, so later refunds show up in
        // BackendServer.refunded.
        String customer = new JSONObject(post("customer", "email=ann@example.com")).getString("id");
        post("add_credit_card", "customer_id=" + customer + "&token=tok_1_4242_12_2030_Visa");
        return new JSONObject(post("charge", "customer=" + customer + "&amount=" + cents + "&currency=usd")).getString("id");
    }

    private static void stopSeekBarAt(android.widget.SeekBar bar, int step) {
        // setProgress alone does not reach the console's handler, so the listener's stop-tracking
        // callback is called by hand. The tests expect step 3 to give 20 min and step 4 25 min on
        // the detail screen.
        bar.setProgress(step);
        ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    // ---- job 1: new orders, ready times, scheduled orders, training ----

    @Test
    public void newOrderRingsAndAConfirmedTimeMovesItToCompleted() {
        // A new order with three tacos plays the ring and fills the New tab. The detail's default
        // ready time for it is 15 min.
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        assertTrue(a.mp.isPlaying());
        assertEquals("New (1)", tab(a, 0));
        assertEquals(1, a.listView.getAdapter().getCount());

        a.listView.performItemClick(null, 0, 0);
        bizOrderDetail d = openDetail(a);
        assertEquals("15 min", d.orderReadyTime.getText().toString());
        stopSeekBarAt(d.seekBar, 3);
        assertEquals("CONFIRM ORDER - 20 min", d.confirmOrderButton.getText().toString());
        d.confirmOrderButton.performClick();
        idle();

        // Confirming writes status, responseTime and the two numeric times to both the business
        // copy and the customer copy.
        for (String copy : new String[]{"orders/tacos/o1/", "userOrders/cust1/o1/"}) {
            assertEquals("done", read(copy + "status"));
            assertEquals("20", read(copy + "responseTime"));
            assertTrue(read(copy + "completion") instanceof Long && read(copy + "responseAt") instanceof Long);
        }
        pushed("Your order from Taco Shop will be ready in 20 min.");
        // Once no order is waiting, the names list is empty and the ring stops.
        assertTrue(a.names.isEmpty());
        assertFalse(a.mp.isPlaying());
        assertEquals("Completed (1)", tab(a, 1));
        assertEquals(1, a.listView2.getAdapter().getCount());
        assertTrue(bizOrder.completedTime2.get(0).startsWith("ETA at "));
    }

    @Test
    public void detailKeepsTheAdjustedTimeWhenItComesBack() {
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        a.listView.performItemClick(null, 0, 0);
        ActivityController<bizOrderDetail> dc = Robolectric.buildActivity(bizOrderDetail.class, shadowOf(a).getNextStartedActivity()).setup();
        bizOrderDetail d = dc.get();
        stopSeekBarAt(d.seekBar, 3);
        dc.pause();
        dc.resume();
        assertEquals("20 min", d.orderReadyTime.getText().toString());
        assertEquals("CONFIRM ORDER - 20 min", d.confirmOrderButton.getText().toString());
        stopSeekBarAt(d.seekBar, 4);
        d.confirmOrderButton.performClick();
        idle();
        assertEquals("25", read("orders/tacos/o1/responseTime"));
    }

    /**
     * futureOrder turns the pane's button into an accept for the scheduled time. Accepting marks
     * the order done without any responseTime.
     */
    @Test
    public void landscapePaneAcceptsAScheduledOrderAndConfirmsAnAdjustedTime() {
        tablet();
        bizOrder a = open();
        put("orders/tacos/f1", order("Fay", tacos("1"), "futureOrder", "6:30 PM"));
        idle();
        assertEquals("ACCEPT ORDER - 6:30 PM", a.acceptButton.getText().toString());
        a.acceptButton.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("done", read("orders/tacos/f1/status"));
        assertNull(read("orders/tacos/f1/responseTime"));
        assertEquals("done", read("userOrders/cust1/f1/status"));
        pushed("will be ready at 6:30 PM.");
        // The pane's rows include headers. Index 1 is the first new order, index 2 the "Completed"
        // row, and index 3 the first completed order.
        assertEquals("Fay", a.nameList.get(3).getName());

        put("orders/tacos/o1", order("Ann", tacos("6")));
        idle();
        assertEquals("Ann", a.nameList.get(1).getName());
        // Six tacos default to 25 min in the pane, and slider step 0 brings it to 15.
        assertEquals("25 min", a.orderReadyTime.getText().toString());
        stopSeekBarAt(a.seekBar, 0);
        assertEquals("CONFIRM ORDER - 15 min", a.confirmButton.getText().toString());
        a.confirmButton.performClick();
        idle();
        assertEquals("15", read("userOrders/cust1/o1/responseTime"));
        pushed("will be ready in 15 min.");
        assertEquals("Ann", a.nameList.get(3).getName());
    }

    /**
     * The pane selects the newest order (Bob, index 1). A cancel of another order must move only
     * that order below the Completed row.
     */
    @Test
    public void paneMovesTheCanceledOrderAndNotTheSelectedOne() {
        tablet();
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        put("orders/tacos/o2", order("Bob", tacos("1")));
        idle();
        assertEquals(1, a.selectedIndex);
        assertEquals("Bob", a.nameList.get(1).getName());
        // the customer cancels the older, unselected order
        FirebaseDatabase.getInstance().getReference("orders/tacos/o1").updateChildren(map("status", "cancel",
                "userCancel", true, "completion", System.currentTimeMillis()));
        idle();
        assertEquals("Bob", a.nameList.get(1).getName());
        assertEquals("Completed", a.nameList.get(2).getName());
        assertEquals("Ann", a.nameList.get(3).getName());
        // Position 1 must still map to Bob's order id after the list changed under it.
        a.newCompleteOrdersListView.performItemClick(null, 1, 1);
        assertEquals("o2", a.selectedOrderId);
    }

    /**
     * The training order exists only in the console: it rings, shows 20 min and a $23.00 subtotal,
     * and confirming it writes nothing under orders or userOrders.
     */
    @Test
    public void landscapeTrainingOrderGoesThroughWithoutTheDatabase() {
        tablet();
        bizOrder a = open();
        a.sendTrainingOrder(null);
        idle();
        assertTrue(a.mp.isPlaying());
        // 2 sandwiches, a cake and a tea: 4 items
        assertEquals("20 min", a.orderReadyTime.getText().toString());
        assertEquals("$23.00", a.subtotal.getText().toString());
        a.confirmButton.performClick();
        idle();
        assertFalse(a.mp.isPlaying());
        assertEquals("Jon #TRAINING", a.nameList.get(3).getName());
        assertNull(read("orders"));
        assertNull(read("userOrders"));
    }

    @Test
    public void portraitOpensOnlyTheTrainingRowAsTraining() {
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        a.sendTrainingOrder(null);
        a.listView.performItemClick(null, 1, 1);
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("trainingOrder", true));
        put("orders/tacos/o2", order("Bob", tacos("1")));
        idle();
        // After Bob arrives the training row has moved to position 1, and only that row opens with
        // the training flag and the "#TRAINING" id.
        a.listView.performItemClick(null, 1, 1);
        Intent training = shadowOf(a).getNextStartedActivity();
        assertEquals("#TRAINING", training.getStringExtra("orderId"));
        assertTrue(training.getBooleanExtra("trainingOrder", false));
    }

    // ---- job 2: notify, reward points, heartbeat ----

    @Test
    public void notifyAwardPointsAndAnswerTheHeartbeat() {
        // A completed order worth 5 points exercises notify, rewards and the heartbeat in turn.
        bizOrder a = open();
        put("orders/tacos/h1", done("Ann", tacos("3"), "totalPoints", 5));
        idle();
        a.listView2.performItemClick(null, 0, 0);
        bizOrderDetail d = openDetail(a);

        d.notifyButton.performClick();
        idle();
        assertTrue(read("orders/tacos/h1/notify") instanceof Long);
        // The time shown on the button must equal the time stored in the static notified list for
        // the first completed row.
        String time = d.notifyButton.getText().toString().replace("Notified: ", "");
        assertEquals(time, bizOrder.notified.get(0));
        pushed("Your order from Taco Shop is ready for pick up.");

        d.rewardButton.performClick();
        assertEquals("Add 5 Reward Points?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // Points go under the customer's rewards for this business, keyed by order, and are echoed
        // as earn on the order itself.
        assertEquals(5L, read("rewards/cust1/tacos/pts/h1/earn"));
        assertEquals("Taco Shop", read("rewards/cust1/tacos/name"));
        assertEquals(5L, read("orders/tacos/h1/earn"));
        assertTrue(bizOrder.givenPoints.get(0));
        pushed("You earned 5 points from Taco Shop.");

        // The console answers a false heartbeat by writing true back to the same path.
        put("response/tacos/key", false);
        idle();
        assertEquals(true, read("response/tacos/key"));
    }

    /**
     * The newest-first list puts the older o1 at position 1. After confirming, notify must mark
     * o1's completed row, located through orderId2, not whichever row is first.
     */
    @Test
    public void notifyAfterConfirmingAnOlderOrderMarksItsCompletedRow() {
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        put("orders/tacos/o2", order("Bob", tacos("1")));
        idle();
        a.listView.performItemClick(null, 1, 1);
        bizOrderDetail d = openDetail(a);
        assertEquals("o1", d.orderId);
        d.confirmOrderButton.performClick();
        idle();
        d.notifyButton.performClick();
        idle();
        assertEquals(d.notifyButton.getText().toString(), "Notified: " + bizOrder.notified.get(bizOrder.orderId2.indexOf("o1")));
    }

    // ---- job 3: issues and refunds ----

    @Test
    public void paneIssuesRefundPartlyAndShowOnReturn() throws Exception {
        tablet();
        bizOrder a = open();
        // The charge equals the order total: 2 × ($4.00 + $0.50 cheese) + $2.00 soda = $11.00,
        // plus 10% = $12.10.
        String chargeId = charge(1210);
        // 2 tacos with cheese (9.00) and a soda (2.00), 10% tax: 12.10
        put("orders/tacos/o1", order("Ann", map(
                "i1", item("Taco", "$4.00", "2", "0", "addOns", "Extras: Cheese ($0.50)", "addOnPrices", "0.50"),
                "i2", item("Soda", "$2.00", "1", "1")), "chargeId", chargeId));
        idle();
        assertEquals("$12.10", a.total.getText().toString());

        console.pause();
        // The console is paused while the issue screen is in front, as it would be on a device.
        bizOrderSetStatus s = openIssue(a, "unavailable");
        ListView items = s.findViewById(R.id.allItemsListview);
        items.performItemClick(items.getChildAt(1), 1, 1);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.itemUnavailable, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Marking the soda unavailable refunds $2.00 plus 10% tax, 220 cents, and flags i2 on the
        // customer's copy.
        idleUntil(() -> Long.valueOf(220).equals(read("orders/tacos/o1/refundedInt")));
        assertEquals(true, read("userOrders/cust1/o1/unavailable/i2"));
        assertEquals(220, BackendServer.refunded(chargeId));
        pushed("Soda is currently unavailable. $2.20 was refunded.");

        items.performItemClick(items.getChildAt(0), 0, 0);
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.addOnUnavailable, 0);
        ListView addOns = dialog().findViewById(R.id.allItemsListview);
        addOns.performItemClick(null, 0, 0);
        addOns.performItemClick(null, 1, 1);
        // The cheese on two tacos is $1.00, plus tax $1.10, bringing the refunded total from 220
        // to 330 cents. The refunded line is stored with the price shown as negative.
        idleUntil(() -> Long.valueOf(330).equals(read("orders/tacos/o1/refundedInt")));
        assertEquals(330, BackendServer.refunded(chargeId));
        assertEquals("Extras: Cheese (-$0.50)",
                ((Map<?, ?>) read("orders/tacos/o1/unavailableAddOn/i1")).values().iterator().next());
        s.popBack(null);
        console.resume();
        // After returning, the pane recomputes from $11.00 less $2.00 and $1.00: $8.00 subtotal
        // and $8.80 with tax.
        assertEquals("$8.00", a.subtotal.getText().toString());
        assertEquals("$8.80", a.total.getText().toString());

        a.confirmButton.performClick();
        idle();
        console.pause();
        s = openIssue(a, "notPickedUp");
        s.findViewById(R.id.notPickedUpButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Not picked up turns the customer's copy to fail. On return the pane hides the response
        // bar and shows that state, also after reselecting the first completed row.
        assertEquals("fail", read("userOrders/cust1/o1/status"));
        console.resume();
        assertEquals(View.GONE, a.responseBar.getVisibility());
        assertEquals("Not Picked Up", a.orderReadyTime.getText().toString());
        a.newCompleteOrdersListView.performItemClick(null, 3, 3);
        assertEquals("Not Picked Up", a.orderReadyTime.getText().toString());
    }

    @Test
    public void cancelFromDetailRefundsAPaidOrder() throws Exception {
        bizOrder a = open();
        // Three tacos at $4.00 with 10% tax is $13.20, so the refund must be the whole 1320 cents.
        String chargeId = charge(1320);
        put("orders/tacos/o1", order("Ann", tacos("3"), "chargeId", chargeId));
        idle();
        a.listView.performItemClick(null, 0, 0);
        ActivityController<bizOrderDetail> dc = Robolectric.buildActivity(bizOrderDetail.class, shadowOf(a).getNextStartedActivity()).setup();
        dc.pause();
        bizOrderSetStatus s = openIssue(dc.get(), "cancel");
        s.findViewById(R.id.declineButton).performClick();
        assertEquals("Cancel this order and refund the customer?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        // The status screen finishes only after the refund comes back, so the test waits for that
        // instead of one idle.
        idleUntil(s::isFinishing);
        assertEquals(1320, BackendServer.refunded(chargeId));
        assertEquals("cancel", read("orders/tacos/o1/status"));
        assertEquals(true, read("userOrders/cust1/o1/refund"));
        pushed("Your order from Taco Shop was canceled and refunded.");
        dc.resume();
        assertEquals("Canceled and Refunded", dc.get().orderReadyTime.getText().toString());
        // A canceled order joins the completed list with a "Canceled at" line instead of an ETA.
        assertTrue(bizOrder.completedTime2.get(0).startsWith("Canceled at "));
    }

    @Test
    public void unpaidOrderIsCanceledWithoutARefund() {
        bizOrder a = open();
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        a.listView.performItemClick(null, 0, 0);
        bizOrderSetStatus s = openIssue(openDetail(a), "cancel");
        s.findViewById(R.id.declineButton).performClick();
        assertEquals("Cancel this order?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertEquals("cancel", read("orders/tacos/o1/status"));
        assertNull(read("orders/tacos/o1/refund"));
        pushed("Your order from Taco Shop was canceled.");
    }

    @Test
    public void detailRefundMenuRefundsOnceAndCancels() throws Exception {
        bizOrder a = open();
        String chargeId = charge(1320);
        put("orders/tacos/h1", done("Ann", tacos("3"), "chargeId", chargeId));
        idle();
        a.listView2.performItemClick(null, 0, 0);
        bizOrderDetail d = openDetail(a);
        // The refund menu item asks for confirmation first.
        shadowOf(d).clickMenuItem(R.id.refund);
        AlertDialog confirm = dialog();
        assertEquals("Refund the customer's order?", message());
        idle();
        // only the answer runs, so the refund is still pending when the menu is used again
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Only the click's own task runs, so the refund is still in flight when the menu is tapped
        // again. Reusing the same dialog shows no second request was started, and the refunded
        // amount stays one charge's worth.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        shadowOf(d).clickMenuItem(R.id.refund);
        assertSame(confirm, dialog());
        idleUntil(() -> "cancel".equals(read("orders/tacos/h1/status")));
        assertEquals(1320, BackendServer.refunded(chargeId));
        assertEquals(true, read("userOrders/cust1/h1/refund"));
        assertEquals("Order Canceled and Refunded.", message());
        pushed("was canceled and refunded.");
    }

    /** Opens the detail of a paid order completed at completion, as the console's completed list does. */
    private static bizOrderDetail completedDetail(String chargeId, double completion) {
        // The detail reads the order's items from the application object, not from the intent, so
        // they are set before launch.
        app().setGlobalVarValue(tacos("3"));
        Intent i = new Intent(app(), bizOrderDetail.class).putExtra("name", "Ann").putExtra("userId", "cust1")
                .putExtra("orderId", "h1").putExtra("orderStatus", "done").putExtra("phoneNumber", "+1 (555) 123-4567")
                .putExtra("tax", 0.1).putExtra("bizUsername", "tacos").putExtra("bizName", "Taco Shop")
                .putExtra("chargeId", chargeId).putExtra("completedTimestamp", completion).putExtra("address", "")
                .putExtra("deliveryCompanyId", "").putStringArrayListExtra("unavailable", new ArrayList<>());
        return Robolectric.buildActivity(bizOrderDetail.class, i).setup().get();
    }

    @Test
    public void refundIsRefusedAfter24HoursOrACashOutAndKeepsTheOrderWhenDeclined() {
        long now = System.currentTimeMillis();
        shadowOf(completedDetail("ch_x", now - 25 * 3600000.0)).clickMenuItem(R.id.refund);
        assertEquals("Cannot be refunded. 24 hours have already passed.", message());

        app().lastCashOut = now - 1800000.0;
        shadowOf(completedDetail("ch_x", now - 3600000.0)).clickMenuItem(R.id.refund);
        assertEquals("Cannot be refunded. You have already cashed out for this order.", message());

        // cashed out before completion: allowed, but the back end knows no such charge
        app().lastCashOut = now - 7200000.0;
        shadowOf(completedDetail("ch_unknown", now - 3600000.0)).clickMenuItem(R.id.refund);
        answer(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> message().startsWith("Refund did not go through"));
        assertNull(read("orders/tacos/h1/status"));
    }

    // ---- delivery company hand-off ----

    @Test
    public void onlyDeliveryOrdersGoToTheDeliveryCompanyWithTheFieldsItReads() {
        tablet();
        put("biz/tacos/delivery", map("company", "zoom"));
        put("deliveryProfiles/zoom/tokens/t", "courierTok");
        bizOrder a = open();
        put("orders/tacos/p1", order("Pat", tacos("3")));
        idle();
        // A pickup order is confirmed at 15 min and sends nothing to the delivery company.
        a.confirmButton.performClick();
        pushed("ready in 15 min.");
        assertNull(read("deliveryOrders"));

        long placed = System.currentTimeMillis() - 60000;
        // The delivery order is confirmed at 45 min. Its record must carry the original placed
        // time, fee, tip and unavailable map as given.
        put("orders/tacos/d1", order("Dee", map("i1", item("Taco", "$4.00", "3", "0"), "i2", item("Soda", "$2.00", "1", "1")),
                "timestamp", placed, "deliveryAddress", "9 Elm St", "deliveryFee", 3.5, "tip", "$2.00",
                "unavailable", map("i2", true)));
        idle();
        a.confirmButton.performClick();
        pushed("ready in 45 min.");
        pushed("New delivery order for Taco Shop!");
        Map<?, ?> record = (Map<?, ?>) read("deliveryOrders/zoom/d1");
        assertEquals(placed, record.get("timestamp"));
        assertEquals(3.5, record.get("deliveryFee"));
        assertEquals("$2.00", record.get("tip"));
        assertEquals(Collections.singletonMap("i2", true), record.get("unavailable"));
        // Exactly one push reaches the courier token, for the delivery order only.
        assertEquals(1, BackendServer.pushes().stream().filter(p -> p.contains("courierTok")).count());
    }

    /**
     * The same hand-off through the portrait detail screen. The forwarded timestamp must still be
     * numeric.
     */
    @Test
    public void detailHandsADeliveryOrderToTheCompanyButNotAPickup() {
        put("biz/tacos/delivery", map("company", "zoom"));
        bizOrder a = open();
        put("orders/tacos/p1", order("Pat", tacos("3")));
        idle();
        a.listView.performItemClick(null, 0, 0);
        openDetail(a).confirmOrderButton.performClick();
        pushed("ready in 15 min.");
        put("orders/tacos/d1", order("Dee", tacos("3"), "deliveryAddress", "9 Elm St", "deliveryFee", 3.5, "tip", "$2.00"));
        idle();
        a.listView.performItemClick(null, 0, 0);
        openDetail(a).confirmOrderButton.performClick();
        pushed("ready in 45 min.");
        assertNull(read("deliveryOrders/zoom/p1"));
        assertEquals(3.5, read("deliveryOrders/zoom/d1/deliveryFee"));
        assertTrue(read("deliveryOrders/zoom/d1/timestamp") instanceof Long);
    }

    // ---- completed list ----

    @Test
    public void completedOrdersKeepTheirOwnTaxRate() {
        // Completed orders are listed by completion, newest first, so h2 is opened at position 0
        // and must pass its own 5% tax rather than the 10% default.
        long now = System.currentTimeMillis();
        put("orders/tacos/h1", done("Old", tacos("3"), "completion", now - 1000));
        put("orders/tacos/h2", done("New", tacos("3"), "completion", now, "tax", 0.05));
        bizOrder a = open();
        a.listView2.performItemClick(null, 0, 0);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals("New", i.getStringExtra("name"));
        assertEquals(0.05, i.getDoubleExtra("tax", -1), 0);

        // an order confirmed here goes on top with its own rate
        put("orders/tacos/o1", order("Cy", tacos("1"), "tax", 0.08));
        idle();
        a.listView.performItemClick(null, 0, 0);
        openDetail(a).confirmOrderButton.performClick();
        idle();
        // The order just confirmed here goes to the top of the completed list and carries its 8%
        // rate.
        a.listView2.performItemClick(null, 0, 0);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals("Cy", i.getStringExtra("name"));
        assertEquals(0.08, i.getDoubleExtra("tax", -1), 0);
    }

    @Test
    public void paneKeepsEachItemsTaxWhenItComesBack() {
        tablet();
        bizOrder a = open();
        // the taco is untaxed; the chips carry no section name, so the items stay in stored order
        put("orders/tacos/o1", order("Ann", map(
                "a", item("Taco", "$4.00", "1", "1", "tax", false),
                "b", item("Soda", "$2.00", "1", "0"),
                "c", map("name", "Chips", "cost", "$1.00", "quantity", "1", "sectionIndex", "0"))));
        idle();
        assertEquals("$7.30", a.total.getText().toString());
        console.pause();
        console.resume();
        assertEquals("$0.30", a.taxAmount.getText().toString());
        assertEquals("$7.30", a.total.getText().toString());
    }

    // ---- job 4: printing and the menu ----

    @Test
    public void printsTheReceiptOnTheBondedPrinter() throws Exception {
        tablet();
        // The permission and a bonded device are set up before open, so the console can connect to
        // the printer at launch.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        long responseAt = System.currentTimeMillis() - 3600000;
        put("orders/tacos/h1", done("Ann", tacos("3"), "responseAt", responseAt));
        bizOrder a = open();
        idleUntil(() -> "Printer Status: Online".equals(a.hPrinterStatus.getText().toString()));
        assertTrue(socket.isConnected());

        // another order confirmed since does not lend its ETA to this receipt
        put("orders/tacos/o1", order("Bob", tacos("1")));
        idle();
        a.confirmButton.performClick();
        pushed("ready in 10 min.");
        a.newCompleteOrdersListView.performItemClick(null, 4, 4);
        assertEquals(View.VISIBLE, a.printButton.getVisibility());
        a.printButton.performClick();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        // The receipt bytes are decoded as GB18030, the charset the receipt is expected to be sent
        // in.
        String receipt = new String(bytes, "GB18030");
        assertTrue(receipt, receipt.startsWith("\n\nTaco Shop\nGuest: Ann\nNumber: +1 (555) 123-4567\n"));
        // Ann's ETA comes from her own responseAt plus her 15-minute response time, not from Bob's
        // later confirmation.
        String eta = new SimpleDateFormat("h:mm a, MMM d").format(new Date(responseAt + 15 * 60000));
        assertTrue(receipt, receipt.contains("ETA: " + eta + "\n"));
        assertTrue(receipt, receipt.contains("3   Taco - $12.00\n"));
        assertTrue(receipt, receipt.contains("SUBTOTAL:     $12.00\nTAX:          $1.20\nTOTAL DUE:    $13.20\n"));
        // No chargeId on the order, so the receipt reads as pay at pickup.
        assertTrue(receipt, receipt.contains("Payment Status: Pay at pickup\n"));
        assertTrue(socket.isConnected());

        a.menuButton.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.printer, 0);
        assertEquals(select_epson_printer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.menuButton.performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.exitOrder, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Leaving through the popup menu also closes the printer socket.
        assertTrue(a.isFinishing());
        assertFalse(socket.isConnected());
    }

    @Test
    public void businessWithRewardsOpensItsConsoleWithTheRewardsButton() {
        put("biz/tacos/reward", map("toggle", true, "items", map("r1", map("points", 10, "description", "Free taco"))));
        bizOrder a = open();
        assertEquals(View.VISIBLE, a.orderToRewards.getVisibility());
        a.orderToRewards.performClick();
        Intent rewards = shadowOf(a).getNextStartedActivity();
        assertEquals(bizRewards.class.getName(), rewards.getComponent().getClassName());
        assertEquals(Collections.singletonList(10), rewards.getSerializableExtra("requiredPoints"));
    }

    @Test
    public void menuOpensPrinterSettingsAndMenuAndExitLeaves() {
        bizOrder a = open();
        shadowOf(a).clickMenuItem(R.id.printer);
        assertEquals(select_epson_printer.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.orderSettings);
        assertEquals(settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        shadowOf(a).clickMenuItem(R.id.viewMenu);
        Intent menu = shadowOf(a).getNextStartedActivity();
        assertEquals(bizMenu.class.getName(), menu.getComponent().getClassName());
        // The menu map sent to bizMenu is the one open wrote under biz/tacos.
        assertTrue(((Map<?, ?>) menu.getSerializableExtra("menu")).containsKey("s1"));

        shadowOf(a).clickMenuItem(R.id.exitOrder);
        assertEquals("Do you want to leave the page?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // After leaving, a new order must not reach the finished console's names list.
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        assertTrue(a.names.isEmpty());
    }

    // ---- no network ----

    @Test
    public void twoMinutesWithoutNetworkReturnToTheProfile() {
        // With no active network the console first reports 30 seconds offline. After 121 seconds
        // in all it starts bizProfile and stops taking new orders.
        bizOrder a = open();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("Internet is unstable. Disconnected for 30 seconds.", a.noOrdersText.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertEquals(bizProfile.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        put("orders/tacos/o1", order("Ann", tacos("3")));
        idle();
        assertTrue(a.names.isEmpty());
    }

    @Test
    public void leavingDuringAnOutageStopsTheCountdown() {
        // Bluetooth on, so the only activity a run could start is the profile
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The countdown runs for 30 seconds before the user leaves. Another 91 seconds, past the
        // two-minute mark, must start nothing.
        bizOrder a = open();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(a).clickMenuItem(R.id.exitOrder);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
