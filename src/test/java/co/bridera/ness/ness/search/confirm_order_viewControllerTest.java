/*
 * Robolectric tests for the cart screen, confirm_order_viewController, and its handoff to
 * place_order. Before each test, fillCart puts the application-wide cart and its related statics
 * into the state the menu leaves. Tests then sign in through the back-end service and build the
 * cart from cartIntent's business extras. They check the rendered lines, tax, discount, credits
 * and total; the order of the checkout gates (delivery minimum, order minimum, sign-in, card); the
 * effect of removing lines; and the distance-based delivery fee. The static helpers are reused by
 * place_orderTest, and the state they set must be in place before the activity is built, because
 * the cart reads it when it is created and resumed.
 */
package co.bridera.ness.ness.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.SignInSignUp.altSignInOptions;
import co.bridera.ness.ness.UserPaymentMethods.addCreditCard;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.user_order_place_order_adapter;

import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

public class confirm_order_viewControllerTest extends AppTest {

    /**
     * Set in setUpCart before every test to the Robolectric application, which holds the shared
     * cart.
     */
    globalOrderItem app;

    @Before
    public void setUpCart() {
        app = (globalOrderItem) RuntimeEnvironment.getApplication();
        fillCart(app);
    }

    // Helpers shared with place_orderTest.

    /** What the menu leaves (statics of earlier tests cleared): Joe's open 9 AM - 11 PM, pickup, 2 x (Burger $4.50 + Cheddar $1.00) taxed and a $2.00 untaxed Soda worth 1 point. */
    static void fillCart(globalOrderItem app) {
        // These two fields are static, so a value left by an earlier test in the same run would
        // otherwise change this test's totals and delivery choice.
        confirm_order_viewController.remainingNessCredits = 0;
        user_order_place_order_adapter.optDelivery = "";
        // Each weekday gets the same hours, so the open-hours check passes whatever day the tests
        // run on.
        for (String day : new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"}) {
            app.allPhaseHours.put(day, "9:00 AM,11:00 PM");
        }
        app.globalBizResponse = true;
        app.globalDeliverySelected = false;
        app.globalCurrentItemAddOns = new HashMap<>();
        app.globalCurrentItemAddOnSections = new ArrayList<>();
        // The subtotal 13.0 is 2 × (4.50 + 1.00) for the Burgers plus 2.00 for the Soda. The
        // untaxed 2.0 is the Soda, the count 3 is 2 + 1, and rewardCount 1 is the Soda's single
        // point.
        app.globalCurrentOrder = new ArrayList<>(Arrays.asList(line("Burger", 2, "$4.50", true, 0), line("Soda", 1, "$2.00", false, 1)));
        app.globalCurrentOrderSubtotal = 13.0;
        app.globalCurrentOrderSubtotalUntaxed = 2.0;
        app.setGlobalCurrentOrderCount(3);
        app.rewardCount = 1;
    }

    /**
     * Builds a cart line with the keys the cart screen reads. Only a Burger gets an add-on: Cheese
     * mapped to Cheddar at $1.00, with a matching id list cheese → [cheddar]. addOnSections is
     * filled from the add-on names.
     */
    static Map<String, Object> line(String name, int quantity, String price, boolean tax, int points) {
        Map<String, Object> line = new HashMap<>();
        HashMap<String, Object> addOn = new HashMap<>(), addOnId = new HashMap<>();
        if (name.equals("Burger")) {
            addOn.put("Cheese", new HashMap<>(Collections.singletonMap("Cheddar", "$1.00")));
            addOnId.put("cheese", new ArrayList<>(Collections.singletonList("cheddar")));
        }
        Object[] fields = {"name", name, "quantity", quantity, "price", price, "addOn", addOn, "addOnSections", new ArrayList<>(addOn.keySet()),
                "addOnId", addOnId, "itemId", name + "Id", "sectionId", "mains", "sectionName", "Mains", "sectionIndex", 0, "points", points, "tax", tax};
        // fields alternates key and value, so the loop steps by two and the array must have an
        // even length.
        for (int i = 0; i < fields.length; i += 2) {
            line.put((String) fields[i], fields[i + 1]);
        }
        return line;
    }

    /** Ann signed in as sign-in leaves her (MyDetails prefs, getUserDefault), a back-end customer with, if card, a default Visa. */
    static void signIn(globalOrderItem app, boolean card) throws Exception {
        // The Retrofit service has no converter, so each call returns a raw ResponseBody.
        // execute() runs synchronously, and the customer id is read from the "id" field of the
        // JSON that createAccount returns.
        HerokuService service = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build().create(HerokuService.class);
        String customer = new JSONObject(service.createAccount("ann@example.com").execute().body().string()).getString("id");
        SharedPreferences.Editor prefs = app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "uid1")
                .putString("fName", "Ann").putString("lName", "Lee").putString("myCustomerId", customer);
        if (card) {
            // The card response is only closed here, which releases the body without reading it.
            service.addCreditCard("tok_1_4242_12_2030_Visa", customer).execute().body().close();
            prefs.putString("defaultCC", "Visa 4242");
        }
        // commit() writes the preferences synchronously, so they are in place before loadFireBase
        // and getUserDefault read them.
        prefs.commit();
        app.loadFireBase();
        app.getUserDefault();
    }

    /** business_menu's extras for Joe's: 8% tax, $0.30 card fee, 10% off, $5 minimum, delivery $3 + $1.50 a mile past 2. */
    static Intent cartIntent(Context context) {
        Intent intent = new Intent(context, confirm_order_viewController.class);
        Object[] extras = {"bizUsername", "joes", "bizName", "Joe's", "bizAddress", "1 Main St", "bizImg", "", "tax", "8",
                "number", "5550100", "lastCall", 30, "lat", "40.0", "long", "-75.0", "reqPay", true, "payLater", false, "minOrder", 5.0,
                "deliveryEnabled", true, "deliveryCompany", "", "deliveryCompanyNumber", "", "deliveryOrderMin", 10.0, "maxDistance", 10.0,
                "flatFee", 3.0, "baseDistance", 2.0, "perMile", 1.5, "mileVar", 1.0, "discountPercent", 0.10, "creditCardFee", 0.30};
        // Each value is put with the putExtra overload that matches its boxed type. Any value that
        // is not a String, Integer or Boolean is cast to double, so it must be a Double: lastCall
        // is an int, while minOrder and the fees are doubles.
        for (int i = 0; i < extras.length; i += 2) {
            String key = (String) extras[i];
            Object value = extras[i + 1];
            if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) value);
            } else {
                intent.putExtra(key, (double) value);
            }
        }
        return intent;
    }

    /** Delivery as deliveryAddress leaves it; 0.01 degree north of Joe's is 0.7 mi, 0.04 is 2.8 mi. */
    static void deliverTo(globalOrderItem app, String street, double lat) {
        // Only the latitude varies between calls; the longitude is fixed to Joe's, so the distance
        // depends on latitude alone.
        app.globalDeliverySelected = true;
        app.globalCustomerDeliveryAddress = street;
        app.globalCustomerDeliveryCityState = "Springfield, IL 62701";
        app.globalCustomerDeliveryLat = lat;
        app.globalCustomerDeliveryLong = -75.0;
    }

    /**
     * idle() runs pending work after the write, so listeners see the new value before the test
     * goes on.
     */
    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads the message text of the most recent dialog.
     */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call returns the next one,
     * or null once none is left.
     */
    static String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void cartShowsLinesAndTotalsThenGoesToPlaceOrder() throws Exception {
        signIn(app, true);
        // Three credits are earned, but the total below takes off only $1 of credit.
        write("credits/uid1/earn/e1", Collections.singletonMap("amount", 3));
        confirm_order_viewController cart = Robolectric.buildActivity(confirm_order_viewController.class, cartIntent(app)).setup().get();
        idle();
        ListView lines = cart.findViewById(R.id.confirm_order_listview);
        assertEquals(2, lines.getAdapter().getCount());
        View burger = lines.getAdapter().getView(0, null, lines);
        int[] ids = {R.id.order_item_quantity, R.id.order_item_name, R.id.order_item_price, R.id.order_item_addon};
        // The Burger row's $11.00 is 2 × (4.50 + 1.00), with the Cheddar add-on included in the
        // line price.
        String[] shown = {"2x", "Burger", "$11.00", "Cheese: Cheddar ($1.00)"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], ((TextView) burger.findViewById(ids[i])).getText().toString());
        }
        assertEquals("$13.00", text(cart, R.id.order_detail_subtotal));
        assertEquals("$1.18", text(cart, R.id.order_detail_tax)); // 8% of the taxed $11 + $0.30 card fee
        assertEquals("Discount (10%)", text(cart, R.id.discountLabel));
        // The discount is 10% of the whole $13.00 subtotal, untaxed Soda included.
        assertEquals("-$1.30", text(cart, R.id.discountAmount));
        assertEquals(View.VISIBLE, cart.findViewById(R.id.creditsLayout).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.bookingLayout).getVisibility());
        assertEquals("$11.88", text(cart, R.id.order_detail_total)); // 13 + 1.18 - 1.30 - $1 credit

        cart.findViewById(R.id.confirmButton).performClick();
        Intent placeOrder = shadowOf(cart).getNextStartedActivity();
        assertEquals(place_order.class.getName(), placeOrder.getComponent().getClassName());
        // Credits were applied to the total, so place_order is told to use them, and the card fee
        // is passed on unchanged.
        assertTrue(placeOrder.getBooleanExtra("usingCredits", false));
        assertEquals(0.30, placeOrder.getDoubleExtra("creditCardFee", 0), 0);
    }

    @Test
    public void gatesRunInOrderAndCheckoutGoesOnAfterSignInAndTheCardStep() throws Exception {
        app.loadFireBase();
        app.getUserDefault(); // signed out
        deliverTo(app, "12 Oak St", 40.01);
        // Both minimums are raised above the $13.00 subtotal. With delivery selected, the delivery
        // minimum is the gate that fires.
        Intent intent = cartIntent(app).putExtra("deliveryOrderMin", 20.0).putExtra("minOrder", 15.0);
        confirm_order_viewController cart = Robolectric.buildActivity(confirm_order_viewController.class, intent).setup().get();
        cart.findViewById(R.id.confirmButton).performClick();
        assertEquals("The delivery minimum for Joe's is $20.00 excluding fees.", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(business_menu.class.getName(), next(cart));

        // With pickup, the $15 order minimum now applies instead, and its dialog starts no
        // activity.
        app.globalDeliverySelected = false;
        cart = Robolectric.buildActivity(confirm_order_viewController.class, intent).setup().get();
        cart.findViewById(R.id.confirmButton).performClick();
        assertEquals("The order minimum for Joe's is $15.00 excluding fees.", dialogMessage());
        assertNull(next(cart));

        // This intent keeps the default minimums of $5 and $10, which $13.00 passes, so the next
        // gate is sign-in for a signed-out user.
        ActivityController<confirm_order_viewController> controller = Robolectric.buildActivity(confirm_order_viewController.class,
                cartIntent(app).putExtra("payLater", true)).setup();
        cart = controller.get();
        cart.findViewById(R.id.confirmButton).performClick();
        assertEquals(altSignInOptions.class.getName(), next(cart));
        // Signing in while the cart is paused and then resuming it makes checkout continue by
        // itself. The new account has no card, so the card step opens, carrying fromConfirm and
        // payLater.
        controller.pause();
        signIn(app, false);
        controller.resume();
        Intent addCard = shadowOf(cart).getNextStartedActivity();
        assertEquals(addCreditCard.class.getName(), addCard.getComponent().getClassName());
        assertTrue(addCard.getBooleanExtra("fromConfirm", false) && addCard.getBooleanExtra("payLater", false));
        controller.pause();
        app.globalSkipCC = true; // "pay at pickup" instead of a card
        controller.resume();
        // After the skip the cart moves on to place_order and clears globalSkipCC, so a later
        // checkout asks for a card again.
        assertEquals(place_order.class.getName(), next(cart));
        assertFalse(app.globalSkipCC);
    }

    @Test
    public void removingALineKeepsTheTotalRules() throws Exception {
        signIn(app, true);
        // Adding a taxed $3.00 Fries line makes the subtotal 16.0 and the count 4.
        app.globalCurrentOrder.add(line("Fries", 1, "$3.00", true, 0));
        app.globalCurrentOrderSubtotal = 16.0;
        app.setGlobalCurrentOrderCount(4);
        confirm_order_viewController cart = Robolectric.buildActivity(confirm_order_viewController.class, cartIntent(app)).setup().get();
        idle();
        ListView lines = cart.findViewById(R.id.confirm_order_listview);
        lines.getAdapter().getView(1, null, lines).findViewById(R.id.removeItem).performClick(); // the untaxed Soda
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals(0.0, app.globalCurrentOrderSubtotalUntaxed, 1e-9);
        assertEquals(3, (int) app.getGlobalCurrentOrderCount());
        // Removing the Soda takes its $2.00 out of the untaxed subtotal and its one point out of
        // rewardCount.
        assertEquals(0, (int) app.rewardCount);
        assertEquals("$14.00", text(cart, R.id.order_detail_subtotal));
        assertEquals("$1.42", text(cart, R.id.order_detail_tax)); // 8% of 14 + 0.30
        // The discount here is 10% of 14, which is 1.40.
        assertEquals("$14.02", text(cart, R.id.order_detail_total)); // 14 + 1.42 - 1.40

        cart.findViewById(R.id.confirmButton).performClick();
        place_order checkout = Robolectric.buildActivity(place_order.class, shadowOf(cart).getNextStartedActivity()).setup().get();
        // place_order shows the same $14.02 the cart computed.
        assertEquals("Place Order - $14.02", text(checkout, R.id.place_order_button));

        // Each removal shifts the rows up, so row 0 is removed twice. Once the last line goes, the
        // cart finishes.
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.removeItem).performClick();
        lines.getAdapter().getView(0, null, lines).findViewById(R.id.removeItem).performClick();
        assertTrue(cart.isFinishing());
        assertTrue(app.globalCurrentOrder.isEmpty());
    }

    @Test
    public void aLineWithoutAnAddOnMapKeepsEachRowsAddOnsAndRemovesTheRightOne() throws Exception {
        signIn(app, true);
        Map<String, Object> fries = line("Fries", 1, "$3.00", true, 0);
        fries.remove("addOn");
        fries.remove("addOnSections");
        // The Fries line has no addOn or addOnSections keys and sits first, so later rows must not
        // take its add-ons or lose their own.
        app.globalCurrentOrder.add(0, fries);
        app.globalCurrentOrderSubtotal = 16.0;
        app.setGlobalCurrentOrderCount(4);
        confirm_order_viewController cart = Robolectric.buildActivity(confirm_order_viewController.class, cartIntent(app)).setup().get();
        idle();
        ListView lines = cart.findViewById(R.id.confirm_order_listview);
        assertEquals(3, lines.getAdapter().getCount());
        assertEquals(View.GONE, lines.getAdapter().getView(0, null, lines).findViewById(R.id.order_item_addon).getVisibility());
        assertEquals("Cheese: Cheddar ($1.00)", ((TextView) lines.getAdapter().getView(1, null, lines).findViewById(R.id.order_item_addon)).getText().toString());

        lines.getAdapter().getView(0, null, lines).findViewById(R.id.removeItem).performClick(); // the Fries
        assertEquals(2, lines.getAdapter().getCount());
        View burger = lines.getAdapter().getView(0, null, lines);
        assertEquals("Burger", ((TextView) burger.findViewById(R.id.order_item_name)).getText().toString());
        assertEquals("Cheese: Cheddar ($1.00)", ((TextView) burger.findViewById(R.id.order_item_addon)).getText().toString());
        assertEquals(View.GONE, lines.getAdapter().getView(1, null, lines).findViewById(R.id.order_item_addon).getVisibility());
        // Removing the Fries takes $3.00 off 16.0, leaving $13.00.
        assertEquals("$13.00", text(cart, R.id.order_detail_subtotal));
    }

    @Test
    public void deliveryFeeCountsStepsPastTheBaseAndFollowsAnAddressChange() throws Exception {
        signIn(app, true);
        // 0.7 mi is within the 2-mile base distance, so only the $3.00 flat fee applies. That fee
        // is taxed with the $11.00 of taxed items.
        deliverTo(app, "12 Oak St", 40.01); // 0.7 mi: the flat fee only
        ActivityController<confirm_order_viewController> controller = Robolectric.buildActivity(confirm_order_viewController.class, cartIntent(app)).setup();
        confirm_order_viewController cart = controller.get();
        idle();
        assertEquals("$3.00", text(cart, R.id.bookingFee));
        assertEquals("$1.42", text(cart, R.id.order_detail_tax)); // 8% of (11 + 3) + 0.30
        assertEquals("$16.12", text(cart, R.id.order_detail_total)); // 2 + 1.42 + 14 - 1.30

        // The cart works out the fee again on resume, so an address changed while it is paused
        // shows up.
        controller.pause();
        deliverTo(app, "40 Elm St", 40.04); // 2.8 mi, changed from place_order: 0.8 past the base is one more step
        controller.resume();
        // 0.8 mi past the base counts as one whole $1.50 step, so the fee is 3.00 + 1.50 = 4.50.
        // Tax is then 8% of (11 + 4.50) + 0.30 = 1.54, and the total is 13 + 4.50 + 1.54 − 1.30 =
        // 17.74.
        assertEquals("$4.50", text(cart, R.id.bookingFee));
        assertEquals("$1.54", text(cart, R.id.order_detail_tax));
        assertEquals("$17.74", text(cart, R.id.order_detail_total));
    }
}
