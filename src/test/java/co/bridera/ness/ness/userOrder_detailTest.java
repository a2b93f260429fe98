/*
 * Checks how userOrder_detail turns a saved order into its screen: the status line, the payment
 * label, item rows grouped by section, and the subtotal, tax, fees, credit and total. The first
 * test arrives as a user does, from home's My Orders tab reading userOrders/u1, so the extras home
 * builds from the record are covered too. The second builds the intent itself with open() to reach
 * each status, payment and total branch. signedIn() saves user u1 in the MyDetails preferences
 * before each test.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

public class userOrder_detailTest extends AppTest {
    private globalOrderItem app;

    @Before
    public void signedIn() {
        app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so home finds user u1 as soon as it is built.
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "u1").putString("fName", "Ann")
                .putString("lName", "Lee").putString("email", "ann@example.com").putString("myCustomerId", "cus_1")
                .putString("defaultCC", "Visa 4242").commit();
    }

    @Test
    public void pastOrderFromMyOrders() {
        // a paid delivery order of yesterday, as place_order wrote it, after the business marked
        // the muffin and the latte's oat milk unavailable
        Map<String, Object> order = map("item1", item("Latte", "$4.50", "2", "1", "Drinks"),
                "item2", item("Bagel", "$3.00", "1", "0", "Food"), "item3", item("Muffin", "$2.50", "1", "0", "Food"));
        ((Map<String, Object>) order.get("item1")).putAll(map("addOnPrices", 1.75,
                "addOns", "Milk: Oat ($0.75)\nSize: Large ($1.00)\nIf Unavailable: Contact me"));
        ((Map<String, Object>) order.get("item2")).put("tax", false);
        // timestamp is one day before now; credits 1 is one dollar, shown as -$1.00; the keys with
        // slashes are paths, so updateChildren writes them as nested children of the order.
        Map<String, Object> saved = map("order", order, "status", "done", "tax", 0.08, "chargeId", "ch_1",
                "timestamp", System.currentTimeMillis() - 86400000L, "pennyTotal", 2188, "credits", 1,
                "deliveryAddress", "12 Oak St", "deliveryCity", "Springfield, IL", "deliveryFee", 3.0, "tip", "$2.00",
                "bizName", "Bean Cafe", "bizUsername", "beancafe", "img", "",
                "unavailable/item3", true, "unavailableAddOn/item1/-k1", "Milk: Oat (-$0.75)");
        FirebaseDatabase.getInstance().getReference("userOrders/u1/-o1").updateChildren(saved);

        home home = Robolectric.buildActivity(home.class).setup().get();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_orders);
        idle();
        ListView orders = home.findViewById(R.id.myOrders);
        // With one saved order the count is 2, so the order itself is at position 1, the row
        // clicked next.
        assertEquals(2, orders.getCount());
        orders.performItemClick(null, 1, 1);
        Intent next = shadowOf(home).getNextStartedActivity();
        userOrder_detail detail = Robolectric.buildActivity(userOrder_detail.class, next).setup().get();
        assertEquals("Bean Cafe", text(detail, R.id.userOrderDetail_name));
        assertEquals("Order completed", text(detail, R.id.orderStatus));
        // The count sums quantities, 2 + 1 + 1 = 4, including the unavailable muffin.
        assertEquals("Your Order (4)", text(detail, R.id.userOrderDetail_count_textView));
        assertEquals("PAID", text(detail, R.id.paymentStatus));
        assertEquals("Order Total", text(detail, R.id.totalTypeTextView));
        assertEquals("12 Oak St,  Springfield, IL", text(detail, R.id.delivAddy));

        // sections in menu order; the unavailable muffin and oat milk are priced out
        ListView items = detail.findViewById(R.id.userOrderDetail_listview);
        // Bagel and Muffin share sectionIndex 0 and come before the Latte at index 1; only the
        // first row of each section shows the section name.
        assertEquals(3, items.getCount());
        assertRow(items, 0, "Food", "Bagel", "$3.00");
        assertRow(items, 1, null, "Muffin - UNAVAILABLE", "$0.00");
        // Latte: (4.50 + 1.75 add-ons - 0.75 for the unavailable oat milk) x 2 = 11.00.
        assertRow(items, 2, "Drinks", "Latte", "$11.00");
        assertTrue(text(items.getAdapter().getView(2, null, items), R.id.order_item_addon)
                .endsWith("\n**Unavailable - Milk: Oat (-$0.75)"));

        // 14.00 subtotal, 8% tax on the 11.00 taxed, 3.00 delivery, 2.00 tip, 1.00 credit
        assertEquals("$14.00", text(detail, R.id.userOrderDetail_subtotal));
        // Only the latte is taxed, since the bagel has tax false and the muffin is priced out:
        // 0.08 x 11.00 = 0.88.
        assertEquals("$0.88", text(detail, R.id.userOrderDetail_tax));
        assertEquals("$3.00", text(detail, R.id.bookFee));
        assertEquals("$2.00", text(detail, R.id.tipAmount));
        assertEquals("-$1.00", text(detail, R.id.creditAmount));
        // 14.00 + 0.88 + 3.00 + 2.00 - 1.00 = 18.88.
        assertEquals("$18.88", text(detail, R.id.userOrderDetail_total));
    }

    @Test
    public void statusPaymentAndTotalBranches() {
        Map<String, Object> order = map("item1", item("Soup", "$5.00", "1", "0", "Food"));

        // an unpaid pickup order waiting for the business: no delivery rows, no credit row
        userOrder_detail pickup = open(order, "new", false, false, "", 0);
        // Status new shows the availability check; an unpaid order shows PAY AT PICKUP and an
        // Estimated Total.
        assertEquals("Checking availability...", text(pickup, R.id.orderStatus));
        assertEquals("PAY AT PICKUP", text(pickup, R.id.paymentStatus));
        assertEquals("Estimated Total", text(pickup, R.id.totalTypeTextView));
        assertEquals(View.GONE, pickup.findViewById(R.id.deliverLayout).getVisibility());
        assertEquals(View.GONE, pickup.findViewById(R.id.creditLayout).getVisibility());
        // 5.00 plus 8% tax is 5.40, with no fee or tip on a pickup.
        assertEquals("$5.40", text(pickup, R.id.userOrderDetail_total));

        // a confirmed delivery order shows its ETA; a refunded one says so
        userOrder_detail delivery = open(order, "done", true, true, "12 Oak St", 0);
        // Status done with a delivery address shows the eta extra.
        assertEquals("Estimated delivery at 6:30 PM, Jan 3", text(delivery, R.id.orderStatus));
        assertEquals("REFUNDED", text(delivery, R.id.paymentStatus));
        // 5.00 + 0.40 tax + 3.00 fee + 2.00 tip = 10.40.
        assertEquals("$10.40", text(delivery, R.id.userOrderDetail_total));

        // credits larger than the bill leave nothing to pay
        userOrder_detail canceled = open(order, "cancel", true, false, "12 Oak St", 20);
        assertEquals("Order canceled", text(canceled, R.id.orderStatus));
        // 10.40 - 20.00 is below zero, and the total is shown as $0.00.
        assertEquals("$0.00", text(canceled, R.id.userOrderDetail_total));
    }

    /** userOrder_detail with the extras home's My Orders sends (a delivery: 3.00 fee, 2.00 tip). */
    private userOrder_detail open(Map<String, Object> order, String status, boolean paid, boolean refund, String address, int credits) {
        // The status travels in the color extra; an address of "" makes a pickup with no fee and a
        // $0.00 tip.
        Intent intent = new Intent(app, userOrder_detail.class)
                .putExtra("imgLink", "").putExtra("name", "Bean Cafe").putExtra("time", "Jan 3 | 5:30 PM")
                .putExtra("color", status).putExtra("count", "1").putExtra("order", new HashMap<>(order))
                .putExtra("taxRate", "0.08").putExtra("future", "").putExtra("eta", "6:30 PM, Jan 3")
                .putExtra("paid", paid).putExtra("refund", refund).putExtra("orderComplete", false)
                .putExtra("deliveryAddress", address).putExtra("deliveryFee", address.equals("") ? 0.0 : 3.0)
                .putExtra("tip", address.equals("") ? "$0.00" : "$2.00")
                .putExtra("creditsUsed", credits).putStringArrayListExtra("unavailable", new java.util.ArrayList<>());
        return Robolectric.buildActivity(userOrder_detail.class, intent).setup().get();
    }

    private static Map<String, Object> item(String name, String cost, String quantity, String sectionIndex, String sectionName) {
        // Prices, quantities and section indexes are strings, as in the saved orders.
        return map("name", name, "cost", cost, "quantity", quantity, "sectionIndex", sectionIndex, "sectionName", sectionName);
    }

    private static void assertRow(ListView list, int row, String section, String name, String price) {
        View view = list.getAdapter().getView(row, null, list);
        TextView sectionView = view.findViewById(R.id.order_section_name);
        // A null section means the row continues the section above it, so its name view must be
        // hidden.
        if (section == null) {
            assertEquals(View.GONE, sectionView.getVisibility());
        } else {
            assertEquals(section, sectionView.getText().toString());
        }
        assertEquals(name, text(view, R.id.order_item_name));
        assertEquals(price, text(view, R.id.order_item_price));
    }

    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
