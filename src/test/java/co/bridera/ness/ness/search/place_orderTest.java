/*
 * Robolectric tests drive the checkout screen from a filled cart to a written order, checking the
 * option rows, the total on the Place Order button and the records saved under the database paths
 * that read and write reach. Most tests reach place_order through the cart review's Confirm Order
 * button, change rows through list clicks and dialogs, then press Place Order and read the order
 * back by its id. The @Before method sets the local clock to about 10:00 AM so the time-picker and
 * opening-hour checks have a known now, and the @After method restores the previous default zone.
 */
package co.bridera.ness.ness.search;

import static co.bridera.ness.ness.search.confirm_order_viewControllerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.GeocoderShadow;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.finishViewController;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.promoCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class place_orderTest extends AppTest {

    /**
     * Application object shared with the screens; tests read and change its cart, delivery flag
     * and opening hours directly.
     */
    globalOrderItem app;
    /**
     * Default zone in force before the test, kept so restoreZone can put it back.
     */
    TimeZone zone;

    /** The phone's clock reads 10:00 AM: a time zone is chosen for it, as the screen reads the local time. */
    @Before
    public void tenInTheMorning() {
        zone = TimeZone.getDefault();
        long day = 86400000L;
        // Milliseconds to add to UTC so the local time of day reads 10:00. Example: at 14:00 UTC,
        // floorMod(10 h - 14 h, 24 h) gives 20 h.
        long offset = Math.floorMod(10 * 3600000L - System.currentTimeMillis() % day, day);
        // Offsets over half a day are moved back by one day, so 20 h becomes -4 h and 14:00 UTC
        // reads 10:00 locally. This keeps the value within plus or minus 12 hours, which fits the
        // int that SimpleTimeZone takes.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "ten"));
        app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // Every test starts with the same cart. Placing an order empties it, so the referral test
        // refills it before each order.
        fillCart(app);
    }

    @After
    public void restoreZone() {
        // The default zone is global to the JVM, so without this the fixed zone would carry into
        // later tests.
        TimeZone.setDefault(zone);
    }

    /** Cart review for these extras, Confirm Order, and the place_order screen it opens. */
    private ActivityController<place_order> fromCart(Intent cart) {
        // idle runs posted work so the review screen has finished loading before its Confirm
        // button is clicked.
        confirm_order_viewController review = Robolectric.buildActivity(confirm_order_viewController.class, cart).setup().get();
        idle();
        review.findViewById(R.id.confirmButton).performClick();
        // place_order is built from the intent the review started, so it gets exactly the extras
        // the review passes on, not the raw cart intent.
        ActivityController<place_order> controller = Robolectric.buildActivity(place_order.class, shadowOf(review).getNextStartedActivity()).setup();
        idle();
        return controller;
    }

    private static List<String> rows(place_order checkout) {
        ListView list = checkout.findViewById(R.id.options_list);
        List<String> rows = new ArrayList<>();
        // getView with a null convertView inflates a new row on each call, so the strings show the
        // adapter's data at this moment.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView option = row.findViewById(R.id.option_textview);
            // A row without option_textview is taken to be the note row and is read from its
            // EditText, giving "Note: " while it is empty.
            rows.add(option == null ? "Note: " + ((EditText) row.findViewById(R.id.optDelivery)).getText()
                    : option.getText() + ": " + ((TextView) row.findViewById(R.id.selection_textview)).getText());
        }
        return rows;
    }

    private static View row(place_order checkout, int position) {
        ListView list = checkout.findViewById(R.id.options_list);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Clicks through the list's item-click listener with no view; the position is also passed as
     * the id.
     */
    private static void click(place_order checkout, int position) {
        ((ListView) checkout.findViewById(R.id.options_list)).performItemClick(null, position, position);
    }

    private static void pickTime(int hour, int minute) {
        // The click just before must have opened a TimePickerDialog, or this cast throws.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // The positive button passes the set time to the screen's listener; idle lets the row and
        // any toast appear.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Place Order, then the finish screen's intent once the order is written. */
    private static Intent place(place_order checkout) {
        checkout.findViewById(R.id.place_order_button).performClick();
        // peek leaves the recorded start in place, so this waits until the order has been written
        // and the finish screen started; getNextStartedActivity then consumes it.
        idleUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);
        Intent finish = shadowOf(checkout).getNextStartedActivity();
        assertEquals(finishViewController.class.getName(), finish.getComponent().getClassName());
        return finish;
    }

    private static String onlyOrderId() {
        Map<String, Object> all = (Map<String, Object>) read("allOrders");
        // Fails if any other order exists, so it suits tests that place a single order; the
        // referral test counts allOrders itself.
        assertEquals(1, all.size());
        return all.keySet().iterator().next();
    }

    private static EditText editTextIn(View view) {
        EditText found = view instanceof EditText ? (EditText) view : null;
        // Depth-first search that stops at the first EditText found and yields null when the tree
        // has none.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = editTextIn(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    @Test
    public void pickupAtAFutureTimePaidNowChargesTheCardAndWritesTheOrder() throws Exception {
        signIn(app, true);
        // Three credits earned beforehand; the order spends one, as checked in credits and
        // credits/uid1/spend below.
        write("credits/uid1/earn/e1", Collections.singletonMap("amount", 3));
        place_order checkout = fromCart(cartIntent(app)).get();
        assertEquals("Pickup Details", text(checkout, R.id.order_type_textView));
        assertEquals(Arrays.asList("Pickup At: 1 Main St", "Pickup Time: ASAP (15-20) mins", "Payment Method: Visa 4242"), rows(checkout));
        assertEquals("Place Order - $11.88", text(checkout, R.id.place_order_button));

        // Row 1 is the pickup time; clicking it opens the time picker.
        click(checkout, 1);
        // 12:30 PM is two and a half hours after the pinned 10:00 AM, well past the 25-minute lead
        // and inside the opening hours.
        pickTime(12, 30);
        assertEquals("Pickup Time: 12:30 PM", rows(checkout).get(1));

        Intent finish = place(checkout);
        assertEquals("12:30 PM", finish.getStringExtra("futureTime"));
        assertTrue(finish.getBooleanExtra("paid", false));
        String id = onlyOrderId();
        Map<String, Object> order = (Map<String, Object>) read("orders/joes/" + id);
        // 1188 pennies matches the $11.88 shown on the button before placing.
        assertEquals(1188L, order.get("pennyTotal"));
        assertEquals(0, backend.BackendServer.refunded((String) order.get("chargeId"))); // a charge the back end made
        assertEquals("12:30 PM", order.get("futureOrder"));
        assertEquals("Ann Lee", order.get("name"));
        assertEquals(1L, order.get("credits"));
        assertEquals(1L, order.get("totalPoints"));
        assertEquals(2, ((Map<?, ?>) order.get("order")).size());
        assertEquals("Joe's", ((Map<?, ?>) read("userOrders/uid1/" + id)).get("bizName"));
        assertEquals(1188L, ((Map<?, ?>) read("allOrders/" + id)).get("pennyTotal"));
        assertEquals(2, ((Map<?, ?>) read("users/uid1/previousOrders/joes/" + id + "/order")).size());
        assertEquals(1L, read("credits/uid1/spend/" + id + "/amount"));
        // A placed order empties the app's cart and zeroes its subtotal.
        assertTrue(app.globalCurrentOrder.isEmpty());
        assertEquals(0.0, app.globalCurrentOrderSubtotal, 0);
    }

    @Test
    public void deliveryWithANewAddressNoteAndTipGoesToTheCourier() throws Exception {
        signIn(app, true);
        deliverTo(app, "12 Oak St", 40.01);
        // The geocoder shadow is given coordinates for the full Elm St address so choosing it on
        // the address screen can resolve.
        GeocoderShadow.add("40 Elm St, Springfield, IL 62701", 40.04, -75.0);
        ActivityController<place_order> controller = fromCart(cartIntent(app).putExtra("sendToAdmin", true)
                .putExtra("deliveryCompany", "speedy").putExtra("deliveryCompanyNumber", "5550199"));
        place_order checkout = controller.get();
        // Delivery shows five rows: address, note, time, tip and payment, the indices used below.
        assertEquals(Arrays.asList("Deliver To: 12 Oak St", "Note: ", "Deliver Time: ASAP (45-50) mins", "Driver Tip: $5.00",
                "Payment Method: Visa 4242"), rows(checkout));
        assertEquals("Place Order - $21.12", text(checkout, R.id.place_order_button)); // (11 + 3) * 1.08 + 2 + 0.30 + 5 - 1.30

        click(checkout, 0);
        Intent change = shadowOf(checkout).getNextStartedActivity();
        assertEquals(deliveryAddress.class.getName(), change.getComponent().getClassName());
        // The address screen opens in view-only mode when reached from checkout.
        assertTrue(change.getBooleanExtra("viewOnly", false));
        // place_order is paused while the address screen runs and resumed afterwards, as when the
        // user comes back, so it picks up the new address.
        controller.pause();
        deliveryAddress address = Robolectric.buildActivity(deliveryAddress.class, change).setup().get();
        ((EditText) address.findViewById(R.id.deliveryAddressEditText)).setText("40 Elm");
        idle();
        ((ListView) address.findViewById(R.id.address_listview)).performItemClick(null, 0, 0);
        // The address screen finishes itself once an entry is picked; wait for that before
        // resuming checkout.
        idleUntil(address::isFinishing);
        controller.resume();
        assertEquals("Deliver To: 40 Elm St", rows(checkout).get(0));
        assertEquals("Place Order - $22.74", text(checkout, R.id.place_order_button)); // 2.8 mi: $4.50 delivery

        ((EditText) row(checkout, 1).findViewById(R.id.optDelivery)).setText("Ring twice");
        row(checkout, 3).findViewById(R.id.segment3).performClick(); // Other
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // The custom tip is typed into the first EditText in the dialog's view tree.
        editTextIn(tip.getWindow().getDecorView()).setText("7.5");
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Driver Tip: $7.50", rows(checkout).get(3));
        // Raising the tip from $5.00 to $7.50 adds $2.50: 22.74 + 2.50 = 25.24.
        assertEquals("Place Order - $25.24", text(checkout, R.id.place_order_button));

        Intent finish = place(checkout);
        assertEquals("40 Elm St", finish.getStringExtra("customerAddress"));
        // With a delivery company in the extras, the order is stored under that company's key, and
        // the check below shows nothing is written under the business's orders.
        Map<String, Object> order = (Map<String, Object>) read("deliveryOrders/speedy/" + onlyOrderId());
        assertEquals("40 Elm St", order.get("deliveryAddress"));
        assertEquals("Springfield, IL 62701", order.get("deliveryCity"));
        assertEquals(4.5, order.get("deliveryFee"));
        assertEquals("$7.50", order.get("tip"));
        assertEquals("Ring twice", order.get("deliverySpec"));
        assertEquals(2524L, order.get("pennyTotal"));
        assertEquals("Joe's", order.get("bizName"));
        assertNull(read("orders/joes"));
        // The courier text is sent asynchronously, so wait until the back end has recorded one.
        idleUntil(() -> !backend.BackendServer.sms().isEmpty());
        assertEquals("5550199: NESS ORDER: New delivery order for Joe's.", backend.BackendServer.sms().get(0));
    }

    @Test
    public void payingAtPickupChosenOnPaymentMethodSkipsTheCharge() throws Exception {
        signIn(app, true);
        ActivityController<place_order> controller = fromCart(cartIntent(app).putExtra("payLater", true));
        place_order checkout = controller.get();
        // Row 2 is the payment method; clicking it opens the payment method list.
        click(checkout, 2);
        Intent choose = shadowOf(checkout).getNextStartedActivity();
        assertEquals(payment_method.class.getName(), choose.getComponent().getClassName());
        controller.pause();
        payment_method methods = Robolectric.buildActivity(payment_method.class, choose).setup().get();
        ListView list = methods.findViewById(R.id.payMethodListView);
        assertEquals("Select Payment Method", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.title_textview)).getText().toString());
        // Row 0 of the list is a header and row 1 the saved card, so row 2 is the Pay at Pickup
        // entry.
        assertEquals("Visa 4242", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.selection_textview)).getText().toString());
        list.performItemClick(null, 2, 2); // Pay at Pickup
        // Choosing a method finishes the list at once, with no idle needed.
        assertTrue(methods.isFinishing());
        controller.resume();
        assertEquals("Payment Method: Pay at Pickup  \u26a0\ufe0f", rows(checkout).get(2));

        Intent finish = place(checkout);
        assertFalse(finish.getBooleanExtra("paid", true));
        String id = onlyOrderId();
        // Paying later means no card charge, so no charge id is saved and allOrders records a
        // total of 0.
        assertNull(read("orders/joes/" + id + "/chargeId"));
        assertEquals(0L, read("allOrders/" + id + "/pennyTotal"));
    }

    @Test
    public void aLineWithoutAnAddOnMapIsSavedAndTheOthersKeepTheirOwnAddOns() throws Exception {
        signIn(app, true);
        // The second cart line loses its add-on keys and moves to the front, so a line without
        // add-ons comes before one that has them.
        Map<String, Object> soda = app.globalCurrentOrder.remove(1);
        soda.remove("addOn");
        soda.remove("addOnSections");
        app.globalCurrentOrder.add(0, soda);
        // The cart intent is sent straight to place_order, skipping the review screen.
        place(Robolectric.buildActivity(place_order.class, cartIntent(app).setClass(app, place_order.class)).setup().get());
        Map<String, Map<String, Object>> items = (Map<String, Map<String, Object>>) read("orders/joes/" + onlyOrderId() + "/order");
        assertEquals(2, items.size());
        // Saved lines come back as a map with no set order, so each is identified by name.
        for (Map<String, Object> item : items.values()) {
            if (item.get("name").equals("Soda")) {
                assertNull(item.get("addOns"));
                assertEquals(false, item.get("tax"));
                assertEquals(1L, item.get("points"));
            } else {
                assertEquals("Burger", item.get("name"));
                assertEquals("Cheese: Cheddar ($1.00)\nIf Unavailable: Contact me", item.get("addOns"));
                assertEquals(1L, item.get("addOnPrices"));
                assertNull(item.get("tax"));
            }
        }
    }

    @Test
    public void placingNeedsAPrepaidDeliveryAnAddressAndOpenHours() throws Exception {
        signIn(app, false);
        // One intent is reused for three new screens; each is built fresh after the app state
        // changes so it reads the new state at setup.
        Intent intent = cartIntent(app).setClass(app, place_order.class).putExtra("payLater", true).putExtra("totalDeliveryFee", 3.0);
        deliverTo(app, "12 Oak St", 40.01);
        place_order checkout = Robolectric.buildActivity(place_order.class, intent).setup().get();
        checkout.findViewById(R.id.place_order_button).performClick();
        // The first rule: delivery with payLater set is refused before anything is written.
        assertEquals("Delivery orders must be prepaid.", dialogMessage());

        // With an empty address the row shows a warning mark and placing is refused.
        deliverTo(app, "", 0);
        checkout = Robolectric.buildActivity(place_order.class, intent).setup().get();
        assertEquals("Deliver To: \u2757", rows(checkout).get(0));
        checkout.findViewById(R.id.place_order_button).performClick();
        assertEquals("Delivery address cannot be empty.", dialogMessage());

        // Switch to pickup and set today's hours to 1 PM to 11 PM while the clock reads about 10
        // AM, so the store is not open yet. The weekday name is taken in the zone set by
        // tenInTheMorning, in US English.
        app.globalDeliverySelected = false;
        app.allPhaseHours.put(new java.text.SimpleDateFormat("EEEE", java.util.Locale.US).format(new java.util.Date()), "1:00 PM,11:00 PM");
        checkout = Robolectric.buildActivity(place_order.class, intent).setup().get();
        checkout.findViewById(R.id.place_order_button).performClick();
        // The message is asserted as the screen builds it, double space included.
        assertEquals("Joe's  is no longer accepting orders for today.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent info = shadowOf(checkout).getNextStartedActivity();
        assertEquals(business_info.class.getName(), info.getComponent().getClassName());
        assertEquals("joes", info.getStringExtra("username"));
        // Confirming the closed-store dialog opens the business page, clears the cart and writes
        // no order.
        assertTrue(app.globalCurrentOrder.isEmpty());
        assertNull(read("allOrders"));
    }

    @Test
    public void futurePickupMustBeOpenAndAtLeast25MinutesAhead() throws Exception {
        signIn(app, true);
        place_order checkout = fromCart(cartIntent(app)).get();
        click(checkout, 1);
        // 10:10 is about ten minutes after the pinned clock, under the 25-minute minimum.
        pickTime(10, 10);
        assertEquals("Order time must be at least 25 minutes ahead.", ShadowToast.getTextOfLatestToast());
        click(checkout, 1);
        pickTime(22, 40); // past the 30-minute last call before 11 PM
        assertEquals("Joe's is unavailable for ordering at 10:40 PM", ShadowToast.getTextOfLatestToast());
        // Rejected picks leave the time row at ASAP.
        assertEquals("Pickup Time: ASAP (15-20) mins", rows(checkout).get(1));
    }

    @Test
    public void hoursOpeningAt12AmCountAsOpen() throws Exception {
        signIn(app, true);
        // Every day opens at 12:00 AM and closes at 2:00 PM, so 10 AM falls inside; a midnight
        // opening must count as open.
        for (String day : app.allPhaseHours.keySet()) {
            app.allPhaseHours.put(day, "12:00 AM,2:00 PM");
        }
        place_order checkout = fromCart(cartIntent(app).putExtra("reqPay", false)).get();
        place(checkout);
        assertEquals("new", read("orders/joes/" + onlyOrderId() + "/status"));
    }

    @Test
    public void referralCreditGoesToTheFriendOnceAndLaterOrdersStillGoThrough() throws Exception {
        signIn(app, true);
        // The promo key is stored upper case and typed lower case below, so applying it must match
        // regardless of case.
        write("userPromo/BOB3", "bob");
        promoCode promo = Robolectric.setupActivity(promoCode.class);
        ((EditText) promo.findViewById(R.id.promoEditText)).setText("bob3");
        promo.applyPromo(null);
        idle();
        String first = null;
        // Two orders are placed, each from a refilled cart.
        for (int order = 0; order < 2; order++) {
            fillCart(app);
            place(fromCart(cartIntent(app)).get());
            Map<String, Object> earned = (Map<String, Object>) read("credits/bob/earn");
            assertEquals(1, earned.size());
            // The first earn key is kept; on the second order the map must still hold only that
            // entry, so the friend is credited once.
            first = first == null ? earned.keySet().iterator().next() : first;
            assertEquals(3L, ((Map<?, ?>) earned.get(first)).get("amount"));
            assertEquals("Ann Lee", ((Map<?, ?>) earned.get(first)).get("friend"));
        }
        // Both orders are written even though the second earns no referral credit.
        assertEquals(2, ((Map<?, ?>) read("allOrders")).size());
        assertEquals("BOB3", read("users/uid1/referral/friendCode"));
        // The friend code is kept on the user record and is no longer held in local preferences.
        assertFalse(app.getSharedPreferences("MyDetails", 0).contains("friendCode"));
    }
}
