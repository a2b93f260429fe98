/*
 * Drives a courier admin through a delivery order, from the dashboard into the order detail and
 * then into the issue screen to mark items or add-ons unavailable or to decline. Each test seeds
 * deliveryOrders/courierA/o1, sometimes makes a real charge on the back end first, and then checks
 * database writes, refunded cents and customer pushes. The detail controller is kept in a field
 * because the issue screen is opened from it and the detail is paused and resumed around that
 * screen. openDetail must therefore run before openIssue and backToDetail.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import backend.BackendServer;
import retrofit2.Retrofit;

/** The courier admin's order detail and its issue screen (deliveryAdminOrderIssue), reached from the dashboard. */
public class deliveryOrderDetailTest extends AppTest {

    /**
     * Fixed order time, reused in the clipboard check so the expected "Order Time" line is stable.
     */
    private static final long ORDERED = 1700000000000L;
    /**
     * Set by openDetail and used by openIssue and backToDetail to pause and resume the detail.
     */
    private ActivityController<deliveryOrderDetail> detail;

    /**
     * Idles after each write so listeners see the data before the next step.
     */
    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A paid charge on the back end, as checkout makes it. */
    private static String charge(int cents) throws Exception {
        // Creates a customer, adds a card token and charges the given cents in USD, returning the
        // charge id that refunds are later counted against.
        HerokuService s = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build().create(HerokuService.class);
        String customer = new JSONObject(s.createAccount("ann@example.com").execute().body().string()).getString("id");
        s.addCreditCard("tok_1_4242_12_2030_Visa", customer).execute();
        return new JSONObject(s.chargePayment(customer, cents, "USD").execute().body().string()).getString("id");
    }

    /** Burger x2 ($8.00 + $3.00 add-ons) and Fries $3.00, tax 10%, fee $3, tip $2: checkout charges 3280 cents. */
    private static Map<String, Object> deliveryOrder(String chargeId) {
        // Side effect: cust1 gets a token entry, so every order built here has a customer with a
        // token when the push counts are taken.
        put("users/cust1/tokens/tokA", true);
        return map("status", "new", "timestamp", ORDERED, "number", "+15551234567", "name", "Ann",
                "img", "", "id", "cust1", "tax", 0.1, "chargeId", chargeId, "bizName", "Joe's", "bizUsername", "joes",
                "bizAddress", "1 Food St", "bizNumber", "(555) 000-1111", "deliveryAddress", "12 Main St",
                "deliverySpec", "Apt 4", "deliveryCity", "Springfield, IL", "deliveryFee", 3.0, "tip", "$2.00",
                "order", map(
                        "i1", map("name", "Burger", "quantity", "2", "cost", "$8.00", "addOnPrices", 3.0,
                                "addOns", "Cheese: Extra ($1.00)\nMeat: Bacon ($2.00)\nIf Unavailable: Contact me"),
                        "i2", map("name", "Fries", "quantity", "1", "cost", "$3.00")));
    }

    /** Opens courierA's dashboard and taps its first new (or completed) order. */
    private deliveryOrderDetail openDetail(boolean completed) {
        // Builds the dashboard with the company key it needs, then taps row 0 of the new or
        // finished list, since an assigned done order sits in the finished one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), deliveryAdminDashboard.class);
        intent.putExtra("deliveryCompanyUsername", "courierA");
        deliveryAdminDashboard dash = Robolectric.buildActivity(deliveryAdminDashboard.class, intent).setup().get();
        idle();
        shadowOf((ListView) dash.findViewById(completed ? R.id.finDeliveryListview : R.id.deliveryListview)).performItemClick(0);
        // The detail is built from the intent the dashboard started, so it gets the same extras as
        // in the app.
        detail = Robolectric.buildActivity(deliveryOrderDetail.class, shadowOf(dash).getNextStartedActivity()).setup();
        idle();
        return detail.get();
    }

    private ActivityController<deliveryAdminOrderIssue> openIssue() {
        // Opens the issue screen through the detail's own handler, then pauses the detail as
        // leaving it would.
        detail.get().issue(null);
        Intent intent = shadowOf(detail.get()).getNextStartedActivity();
        detail.pause();
        return Robolectric.buildActivity(deliveryAdminOrderIssue.class, intent).setup();
    }

    private void backToDetail(ActivityController<deliveryAdminOrderIssue> issue) {
        // Tears the issue screen down fully before resuming the detail, and the assertions after
        // each return check that the detail reflects what the issue screen wrote.
        issue.pause().stop().destroy();
        detail.resume();
        idle();
    }

    /** Taps an item row (scrolled into view, as the popup menu needs its row) and picks a menu entry. */
    private static void tapItem(deliveryAdminOrderIssue issue, int pos, int menuItem) {
        ListView list = issue.findViewById(R.id.allItemsListview);
        // setSelection scrolls the row into view, and idling 20 ms lets layout create its child
        // view.
        list.setSelection(pos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // getChildAt takes a visible-child index, so the adapter position is offset by the first
        // visible one; for example, position 1 with row 0 at the top gives child 1.
        list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
        // The menu item from the latest popup is fed straight to the activity's listener.
        issue.onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(menuItem));
    }

    private static void markItemUnavailable(deliveryAdminOrderIssue issue, String itemId, int pushes) {
        // Finds the row by item id, picks "unavailable", confirms the dialog, then waits until the
        // total push count reaches pushes. That count is a running total, not an increment, so a
        // second call in one test passes 2.
        tapItem(issue, issue.itemIds.indexOf(itemId), R.id.itemUnavailable);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> BackendServer.pushes().size() == pushes);
    }

    private static String readyIn(int minutes) {
        // Now plus the given minutes, in the same "h:mm a, EEE" form the detail shows.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, minutes);
        return new SimpleDateFormat("h:mm a, EEE").format(cal.getTime());
    }

    @Test
    public void answersWithATimeCopiesTheOrderAndAssignsIt() {
        // Empty charge id, because this test never refunds.
        put("deliveryOrders/courierA/o1", deliveryOrder(""));
        deliveryOrderDetail det = openDetail(false);
        assertEquals("+1(555) 123-4567", text(det, R.id.order_detail_customer_number2));
        assertEquals("12 Main St, Apt 4 Springfield", text(det, R.id.order_detail_customer_address2));
        // Burger is 2 × ($8.00 + $3.00 add-ons) = $22.00, plus Fries at $3.00, giving $25.00. The
        // total adds 10% tax ($2.50), the $3 fee and the $2 tip for $32.50.
        assertEquals("$25.00", text(det, R.id.order_detail_subtotal));
        assertEquals("$32.50", text(det, R.id.order_detail_total));
        assertEquals("New", text(det, R.id.orderReadyTime));

        // The ready time is sampled before and after the tap, so a minute rollover between them
        // cannot fail the check.
        String before = readyIn(60);
        det.findViewById(R.id.setTimeLayout).findViewWithTag("3").performClick();
        idle();
        String ready = text(det, R.id.orderReadyTime);
        assertTrue(ready.equals(before) || ready.equals(readyIn(60)));
        // The delivery copy keeps status new until it is assigned, while the customer's copy under
        // userOrders is marked done with the same response time.
        assertEquals("30", read("deliveryOrders/courierA/o1/responseTime"));
        assertEquals("new", read("deliveryOrders/courierA/o1/status"));
        assertEquals("done", read("userOrders/cust1/o1/status"));
        assertEquals("30", read("userOrders/cust1/o1/responseTime"));
        assertEquals(View.VISIBLE, det.findViewById(R.id.assignResponseLayout).getVisibility());
        idleUntil(() -> BackendServer.pushes().size() == 1);
        assertTrue(BackendServer.pushes().get(0).contains("Your order from Joe's will be ready in 60 min."));

        det.findViewById(R.id.copyOrder).performClick();
        ClipboardManager clipboard = (ClipboardManager) det.getSystemService(Context.CLIPBOARD_SERVICE);
        // Expected clipboard layout: the business block, then the customer block, then order and
        // pickup times.
        assertEquals("\uD83E\uDD61 : Joe's\n1 Food St\n(555) 000-1111\n\n\uD83C\uDFE0: Ann\n12 Main St, Apt 4 Springfield\n+1(555) 123-4567\n\n"
                        + "Order Time:  " + new SimpleDateFormat("h:mm a").format(new Date(ORDERED)) + "\nPickup Time: " + ready + "\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        det.findViewById(R.id.assignOrder).performClick();
        idle();
        // Assigning marks the order done, stores a numeric assign value and closes the detail.
        assertEquals("done", read("deliveryOrders/courierA/o1/status"));
        assertTrue(read("deliveryOrders/courierA/o1/assign") instanceof Long);
        assertTrue(det.isFinishing());
    }

    @Test
    public void anUnavailableItemIsRefundedWithItsTaxThenDeclineRefundsTheRest() throws Exception {
        // 3280 cents is the amount deliveryOrder's comment gives, so a full refund can be checked
        // against it.
        String charge = charge(3280);
        put("deliveryOrders/courierA/o1", deliveryOrder(charge));
        openDetail(false);
        ActivityController<deliveryAdminOrderIssue> issue = openIssue();
        idle();
        // Two rows, one per order item.
        assertEquals(2, ((ListView) issue.get().findViewById(R.id.allItemsListview)).getChildCount());
        markItemUnavailable(issue.get(), "i2", 1);
        // Fries at $3.00 plus 10% tax is $3.30, refunded as 330 cents.
        assertEquals(330, BackendServer.refunded(charge));
        assertTrue(BackendServer.pushes().get(0).contains("Fries is currently unavailable. $3.30 was refunded."));
        assertEquals(true, read("deliveryOrders/courierA/o1/unavailable/i2"));
        backToDetail(issue);
        assertEquals("2", text(detail.get(), R.id.itemCount));
        // $25.00 minus the Fries' $3.00.
        assertEquals("$22.00", text(detail.get(), R.id.order_detail_subtotal));

        ActivityController<deliveryAdminOrderIssue> again = openIssue();
        again.get().findViewById(R.id.declineButton).performClick();
        idleUntil(() -> BackendServer.pushes().size() == 2);
        // refunded is cumulative: the 330 already refunded plus the remaining 2950 makes the full
        // 3280.
        assertEquals(3280, BackendServer.refunded(charge));
        assertEquals("cancel", read("deliveryOrders/courierA/o1/status"));
        assertEquals(true, read("userOrders/cust1/o1/refund"));
        assertTrue(BackendServer.pushes().get(1).contains("Joe's is unable to complete your order. Your order was refunded."));
        backToDetail(again);
        assertTrue(detail.get().isFinishing());
    }

    @Test
    public void changesToAnAssignedOrderShowOnReturn() throws Exception {
        String charge = charge(3280);
        Map<String, Object> order = deliveryOrder(charge);
        // A done order with an assign time sits in the finished list, hence openDetail(true).
        order.put("status", "done");
        order.put("assign", System.currentTimeMillis());
        put("deliveryOrders/courierA/o1", order);
        openDetail(true);
        ActivityController<deliveryAdminOrderIssue> issue = openIssue();
        // Declining is not offered once the order is assigned.
        assertEquals(View.GONE, issue.get().findViewById(R.id.declineButton).getVisibility());

        tapItem(issue.get(), issue.get().itemIds.indexOf("i1"), R.id.addOnUnavailable);
        ListView addOns = ShadowDialog.getLatestDialog().findViewById(R.id.allItemsListview);
        assertEquals("Cheese: Extra", addOns.getAdapter().getItem(0));
        shadowOf(addOns).performItemClick(0);
        // After the first add-on is chosen, the list's last row is tapped, and the test expects
        // the refund to follow.
        shadowOf(addOns).performItemClick(addOns.getAdapter().getCount() - 1);
        idleUntil(() -> BackendServer.pushes().size() == 1);
        // Cheese: Extra at $1.00 on 2 Burgers is $2.00, and adding 10% tax gives 220 cents.
        assertEquals(220, BackendServer.refunded(charge));
        assertEquals(220L, read("userOrders/cust1/o1/refundedInt"));
        assertTrue(BackendServer.pushes().get(0).contains("Cheese: Extra is unavailable. $2.20 was refunded."));

        markItemUnavailable(issue.get(), "i2", 2);
        // Running total: 220 for the add-on plus 330 for the Fries.
        assertEquals(550, BackendServer.refunded(charge));
        backToDetail(issue);
        deliveryOrderDetail det = detail.get();
        assertEquals("2", text(det, R.id.itemCount));
        // $25.00 less $2.00 for the cheese and $3.00 for the Fries.
        assertEquals("$20.00", text(det, R.id.order_detail_subtotal));
        assertTrue(det.itemAddOns.get(det.itemIds.indexOf("i1")).contains("**Unavailable - Cheese: Extra (-$1.00)"));
        // the issue screen no longer offers the refunded item
        assertTrue(openIssue().get().unavailableItems.contains("i2"));
    }

    @Test
    public void aRefusedRefundLeavesTheOrderAsItWas() {
        // no charge on the back end for this order: it answers the refund with 404
        put("deliveryOrders/courierA/o1", deliveryOrder("ch_unknown"));
        openDetail(false);
        ActivityController<deliveryAdminOrderIssue> issue = openIssue();
        issue.get().findViewById(R.id.declineButton).performClick();
        // Waits for either outcome, so the wrong one fails the assertions below instead of
        // hanging.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null || issue.get().isFinishing());
        // When the refund fails, no status, refund flag or push is written.
        assertEquals("new", read("deliveryOrders/courierA/o1/status"));
        assertEquals(null, read("userOrders/cust1/o1/refund"));
        assertTrue(BackendServer.pushes().isEmpty());
        assertFalse(issue.get().isFinishing());
        assertEquals("Refund did not go through. Please check your internet connection.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theLastAvailableItemRefundsTheRestAndCancels() throws Exception {
        String charge = charge(860);
        Map<String, Object> order = deliveryOrder(charge);
        ((Map<?, ?>) order.get("order")).remove("i1");
        put("deliveryOrders/courierA/o1", order);
        openDetail(false);
        ActivityController<deliveryAdminOrderIssue> issue = openIssue();
        markItemUnavailable(issue.get(), "i2", 1);
        // The whole charge is refunded, not just the item's share.
        assertEquals(860, BackendServer.refunded(charge));
        assertEquals("cancel", read("deliveryOrders/courierA/o1/status"));
        assertTrue(BackendServer.pushes().get(0).contains("Your order was refunded."));
        backToDetail(issue);
        assertTrue(detail.get().isFinishing());
    }
}
