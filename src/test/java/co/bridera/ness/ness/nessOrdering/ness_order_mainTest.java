/*
 * Robolectric tests for the ness_order_main order console. Each test writes orders under
 * orders/<business key>/<order id> and opens the console with the extras a business profile
 * passes. It then checks the console's views, what it writes back to the database, the push
 * messages recorded by BackendServer and the alert player mp. Every helper write is followed by
 * idle(), so later assertions see the console's listener results. Row positions count the section
 * header and placeholder rows as well as the orders.
 */
package co.bridera.ness.ness.nessOrdering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.deliveryAdminDashboard;

public class ness_order_mainTest extends AppTest {

    @Before
    public void landscape() {
        // Runs before every test, so each console is built with landscape-qualified resources
        // where they exist.
        RuntimeEnvironment.setQualifiers("+land");
    }

    private static void put(String path, Object value) {
        // Pairing each write with idle() lets an open console's listeners react to the change
        // before the caller asserts anything.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** An order as checkout writes it: Burger x2 at $8.00, tax 10%, paid; its customer has a device token. */
    private static Map<String, Object> order(String name) {
        // Registers a device token for the customer id used below; the push assertions look for it
        // as "to":"tokA".
        put("users/cust1/tokens/tokA", true);
        // The expected total follows from these fields: 2 × $8.00 = $16.00, plus 10% tax of $1.60,
        // gives $17.60. The stored number +15551234567 is displayed as +1 (555) 123-4567.
        return map("status", "new", "timestamp", System.currentTimeMillis(), "number", "+15551234567", "name", name,
                "img", "", "id", "cust1", "tax", 0.1, "chargeId", "ch_1", "bizName", "Joe's", "bizNumber", "(555) 000-1111",
                "order", map("i1", map("name", "Burger", "quantity", "2", "cost", "$8.00")));
    }

    /** Opened as bizProfile opens it for the business "ness". */
    private static ActivityController<ness_order_main> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ness_order_main.class);
        intent.putExtra("bizUsername", "ness");
        intent.putExtra("bizName", "ness");
        // setup() takes the activity through create, start and resume, so its listeners are
        // attached before idle() lets pending database events reach them.
        ActivityController<ness_order_main> controller = Robolectric.buildActivity(ness_order_main.class, intent).setup();
        idle();
        return controller;
    }

    private static ness_order_main open() {
        return start().get();
    }

    private static String text(ness_order_main a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ness_order_main a) {
        // Reads the labels in adapter order. With one completed order the list is New, No new
        // orders, Completed, order, so that order sits at row 3.
        ListView list = a.findViewById(R.id.newCompleteOrders);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((ness_order_main.Item) list.getAdapter().getItem(i)).getName());
        return rows;
    }

    private static void tapRow(ness_order_main a, int row) {
        // Clicks by adapter position, the same indexing rows() reports, so header and placeholder
        // rows count too.
        shadowOf((ListView) a.findViewById(R.id.newCompleteOrders)).performItemClick(row);
    }

    /**
     * Presses the positive button of whichever AlertDialog was shown last, then idles so the
     * writes that button makes have settled.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void answersANewOrderCountsDeliveriesAndOpensThem() {
        put("orders/joes/o1", order("Ann"));
        ness_order_main a = open();
        assertEquals("Online", text(a, R.id.onlineText));
        assertEquals("Ann    |    +1 (555) 123-4567", text(a, R.id.order_detail_customer_info));
        assertEquals("$17.60", text(a, R.id.order_detail_total));
        // An unanswered new order keeps the alert player running.
        assertTrue(a.mp.isPlaying());

        // The ready-time button tagged 3 answers the selected order with a 15-minute response
        // time, as the responseTime read back shows.
        a.findViewById(R.id.setTimeScroll).findViewWithTag("3").performClick();
        idle();
        assertEquals("done", read("orders/joes/o1/status"));
        assertEquals("15", read("orders/joes/o1/responseTime"));
        assertTrue(read("orders/joes/o1/responseAt") instanceof Long);
        // The answer is mirrored to the customer's copy under userOrders/<customer id>/<order id>.
        assertEquals("done", read("userOrders/cust1/o1/status"));
        // The answered order moves from New to Completed, leaving the placeholder row under New;
        // with no new order left the alert stops.
        assertEquals(Arrays.asList("New", "No new orders", "Completed", "Ann"), rows(a));
        assertFalse(a.mp.isPlaying());
        // The push request is waited for with idleUntil rather than asserted straight after
        // idle().
        idleUntil(() -> BackendServer.pushes().size() == 1);
        assertTrue(BackendServer.pushes().get(0).contains("\"to\":\"tokA\""));
        assertTrue(BackendServer.pushes().get(0).contains("Your order from Joe's will be ready in 15 min."));

        // the courier's unassigned deliveries: the banner stays until every one is assigned
        put("deliveryOrders/exampleCourier/d1", map("status", "new"));
        put("deliveryOrders/exampleCourier/d2", map("status", "new"));
        // Here one of the two deliveries has status done with an assign time and the other is
        // still new, so the banner stays visible.
        put("deliveryOrders/exampleCourier/d1", map("status", "done", "assign", System.currentTimeMillis()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.newDeliveryAlert).getVisibility());
        put("deliveryOrders/exampleCourier/d2", map("status", "done", "assign", System.currentTimeMillis()));
        assertEquals(View.GONE, a.findViewById(R.id.newDeliveryAlert).getVisibility());

        // The click is made although the banner is now gone, since performClick does not check
        // visibility. The dashboard opens for the courier key whose deliveries were counted.
        a.findViewById(R.id.newDeliveryAlert).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(deliveryAdminDashboard.class.getName(), next.getComponent().getClassName());
        assertEquals("exampleCourier", next.getStringExtra("deliveryCompanyUsername"));
    }

    @Test
    public void acceptsAScheduledOrderAndDeclinesAnother() {
        Map<String, Object> scheduled = order("Ann");
        // A futureOrder value makes this a scheduled order. The console shows its requested time
        // and hides the ready-time buttons, so it is answered through tapAcceptOrder and a
        // confirmation.
        scheduled.put("futureOrder", "6:30 PM");
        put("orders/abc/o1", scheduled);
        // A second order under another business key; once the first is answered it becomes the
        // selected one.
        put("orders/xyz/o2", order("Bob"));
        ness_order_main a = open();
        assertEquals("6:30 PM", text(a, R.id.orderReadyTime));
        assertEquals(View.GONE, a.findViewById(R.id.setTimeScroll).getVisibility());

        // Called with null as the View argument, as no view is needed to accept the selected
        // order.
        a.tapAcceptOrder(null);
        confirm();
        assertEquals("done", read("orders/abc/o1/status"));
        // A scheduled acceptance writes no responseTime, and the push quotes the requested time
        // instead of a minute count.
        assertNull(read("orders/abc/o1/responseTime"));
        idleUntil(() -> BackendServer.pushes().size() == 1);
        assertTrue(BackendServer.pushes().get(0).contains("Your order from Joe's will be ready at 6:30 PM."));

        assertEquals("Bob    |    +1 (555) 123-4567", text(a, R.id.order_detail_customer_info));
        // tapIssue, once confirmed, cancels the selected order. It writes status cancel and a
        // completion time, mirrors them to the customer's copy and sends a cancellation push.
        a.tapIssue(null);
        confirm();
        assertEquals("cancel", read("orders/xyz/o2/status"));
        assertTrue(read("orders/xyz/o2/completion") instanceof Long);
        assertEquals("cancel", read("userOrders/cust1/o2/status"));
        idleUntil(() -> BackendServer.pushes().size() == 2);
        assertTrue(BackendServer.pushes().get(1).contains("Your order from Joe's was canceled."));
        // Both answered orders sit under Completed in answer order, so row 4 is the canceled one
        // and its ready-time field shows the refund text.
        assertEquals(Arrays.asList("New", "No new orders", "Completed", "Ann", "Bob"), rows(a));
        assertFalse(a.mp.isPlaying());
        tapRow(a, 4);
        assertEquals("Canceled and Refunded", text(a, R.id.orderReadyTime));
    }

    @Test
    public void followsOrdersThatArriveLaterOrAreAnsweredElsewhere() {
        // The console opens before any order exists, so every order below arrives through its live
        // listeners.
        ness_order_main a = open();
        // a business's device reporting in is marked as answered (online)
        put("response/joes", map("tablet", false));
        // The false written for the device is read back as true, so the console rewrote that entry
        // after seeing it.
        assertEquals(true, read("response/joes/tablet"));

        put("orders/joes/o1", order("Ann"));
        put("orders/joes/o2", order("Bob"));
        // An order filed under this business key is not listed, as the rows asserted next show,
        // while orders under the other key are.
        put("orders/\u6587\u6587\u5718\u8cfc_arcadia/o3", order("Cy"));
        assertEquals(Arrays.asList("New", "Ann", "Bob", "Completed", "No completed orders"), rows(a));

        // A fixed response instant makes the expected ready time exact: responseAt plus the
        // 10-minute responseTime, formatted as h:mm a, MMM d.
        long responseAt = 1700000000000L;
        // The fields are written one at a time, as another device answering would. After the
        // status write the order is under Completed, and the remaining new order is selected with
        // the alert still playing.
        put("orders/joes/o1/responseTime", "10");
        put("orders/joes/o1/responseAt", responseAt);
        put("orders/joes/o1/status", "done");
        assertEquals(Arrays.asList("New", "Bob", "Completed", "Ann"), rows(a));
        assertEquals("Bob    |    +1 (555) 123-4567", text(a, R.id.order_detail_customer_info));
        assertTrue(a.mp.isPlaying());
        // Row 3 is the order under Completed, coming after New, the remaining new order and the
        // Completed header.
        tapRow(a, 3);
        assertEquals(new SimpleDateFormat("h:mm a, MMM d").format(new Date(responseAt + 10 * 60 * 1000)), text(a, R.id.orderReadyTime));
    }

    @Test
    public void aNewOrderLeavesItsUnavailableItemsOutOfItsTotal() {
        Map<String, Object> o1 = order("Ann");
        ((Map<String, Object>) o1.get("order")).put("i2", map("name", "Fries", "quantity", "1", "cost", "$3.00"));
        // The unavailable map is keyed by line-item id. The 1 × $3.00 item is marked, so the count
        // stays at the burger quantity of 2 and the total stays at $17.60.
        o1.put("unavailable", map("i2", true));
        put("orders/joes/o1", o1);
        ness_order_main a = open();
        assertEquals("2", text(a, R.id.itemCount));
        assertEquals("$17.60", text(a, R.id.order_detail_total));
    }

    @Test
    public void totalsWorkUnderACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        // German formatting uses a comma as the decimal separator. The total must still read
        // $17.60 on first display and again after a pause and resume.
        Locale.setDefault(Locale.GERMANY);
        try {
            put("orders/joes/o1", order("Ann"));
            ActivityController<ness_order_main> console = start();
            assertEquals("$17.60", text(console.get(), R.id.order_detail_total));
            console.pause().resume();
            assertEquals("$17.60", text(console.get(), R.id.order_detail_total));
        } finally {
            // Restored in finally so the changed default locale cannot carry into later tests in
            // the same JVM.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anOrderArrivingWhileAnAnswerIsWrittenLeavesTheAnsweredOneMoved() {
        put("orders/joes/o1", order("Ann"));
        put("orders/joes/o2", order("Bob"));
        ness_order_main a = open();
        // Row 2 is the second new order, so the answer below applies to it and not to the first.
        tapRow(a, 2);
        assertEquals("Bob    |    +1 (555) 123-4567", text(a, R.id.order_detail_customer_info));
        // Cy's order reaches the console before the answer's write completes
        Map<String, Object> o3 = order("Cy");
        FirebaseDatabase.getInstance().getReference("orders/abc/o3").setValue(o3);
        // The answer goes to the order selected when the button is tapped. Only o2 becomes done,
        // the first order stays new, and the arriving order joins New.
        a.findViewById(R.id.setTimeScroll).findViewWithTag("3").performClick();
        idle();
        assertEquals("done", read("orders/joes/o2/status"));
        assertEquals("new", read("orders/joes/o1/status"));
        assertEquals(Arrays.asList("New", "Ann", "Cy", "Completed", "Bob"), rows(a));
    }

    @Test
    public void theOrderAlertKeepsSoundingWhenADeliveryIsAssigned() {
        put("orders/joes/o1", order("Ann"));
        ness_order_main a = open();
        put("deliveryOrders/exampleCourier/d1", map("status", "new"));
        put("deliveryOrders/exampleCourier/d1", map("status", "done", "assign", System.currentTimeMillis()));
        // Assigning the delivery hides the banner, but the alert for the unanswered order must
        // keep playing.
        assertEquals(View.GONE, a.findViewById(R.id.newDeliveryAlert).getVisibility());
        assertTrue(a.mp.isPlaying());
    }

    @Test
    public void leavingWhileOfflineDoesNotCrashWhenTheGraceTimeEnds() {
        ActivityController<ness_order_main> console = start();
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the connectivity broadcast tells the console it is offline
        // before the user leaves.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Back asks for confirmation; once it is confirmed the activity finishes and is then
        // destroyed.
        console.get().onBackPressed();
        confirm();
        console.pause().stop().destroy();
        // Advancing the main looper 121 seconds runs any delayed callback the console posted while
        // offline, after destroy. The test passes if that throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertTrue(console.get().isFinishing());
    }

    @Test
    public void aRecreatedConsoleLeavesTheOldOneDetached() {
        put("orders/joes/o1", order("Ann"));
        ActivityController<ness_order_main> console = start();
        // The first instance is kept so the test can check that it stops reacting after
        // recreate().
        ness_order_main old = console.get();
        console.recreate();
        idle();
        // Recreating must stop the old instance's alert player.
        assertFalse(old.mp.isPlaying());

        put("orders/joes/o2", order("Bob"));
        // The old instance's names list keeps only what it held before recreation. The new
        // instance receives the order written afterwards and starts its own alert.
        assertEquals(Arrays.asList("Ann"), old.names);
        assertEquals(Arrays.asList("Ann", "Bob"), console.get().names);
        assertTrue(console.get().mp.isPlaying());
    }

    @Test
    public void aReopenedConsoleShowsItsOwnCompletedOrders() {
        put("orders/joes/o1", order("Ann"));
        ness_order_main first = open();
        // The first console cancels the only order and then leaves through the confirmed back
        // dialog.
        first.tapIssue(null);
        confirm();
        first.onBackPressed();
        confirm();
        assertTrue(first.isFinishing());

        put("orders/joes/o2", order("Bob"));
        ness_order_main second = open();
        // Answering with the button tagged 2 completes the new order in the second console.
        second.findViewById(R.id.setTimeScroll).findViewWithTag("2").performClick();
        idle();
        // Completed lists only the order this console answered; the order canceled by the earlier
        // console is not carried over.
        assertEquals(Arrays.asList("New", "No new orders", "Completed", "Bob"), rows(second));
        tapRow(second, 3);
        assertEquals(View.VISIBLE, second.findViewById(R.id.orderReady).getVisibility());
        // The ready time shown for the completed order must equal the console's etaValue field.
        assertEquals(second.etaValue, text(second, R.id.orderReadyTime));
    }
}
