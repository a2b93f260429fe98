/*
 * Robolectric tests for the business_info page, which shows one business read from biz/<username>
 * with its hours, perks, map marker and order count. The page lets ordering start only after the
 * business answers a handshake under response/<username>. Each test writes biz/pizzeria with
 * business(), opens the page with open() and may answer with answer(). It then checks texts,
 * toasts and the intents started by the order, call, directions, pickup and delivery buttons. Some
 * tests also change shared globalOrderItem state or the default time zone, restoring the zone in
 * finally.
 */
package co.bridera.ness.ness.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

public class business_infoTest extends AppTest {
    /**
     * Day names in Calendar.DAY_OF_WEEK order, Sunday first, so index DAY_OF_WEEK - 1 gives
     * today's name.
     */
    private static final String DAYS = "Sunday Monday Tuesday Wednesday Thursday Friday Saturday";
    /** Hours of a day when the business is open all day. */
    static final String ALL_DAY = "{opening:'12:00 AM', closing:'11:59 PM', times:'0:00,24:00'}";

    private static DatabaseReference db() {
        return FirebaseDatabase.getInstance().getReference();
    }

    /** biz/pizzeria with the same hours every day; extra holds the fields a test adds or replaces. */
    static void business(String day, String extra) throws Exception {
        // The base business has tax, location, phone, ordering switched on and a one-item menu.
        // extra is merged last with putAll, so a key in extra replaces that key's whole base
        // value.
        Map<String, Object> biz = json("{adminId:'admin1', tax:'0.08', lat:'34.05', long:'-118.25', number:'5551234567', ordering:true,"
                + " menu:{sec1:{name:'Pizzas', timestamp:1, items:{i1:{name:'Margherita', price:'$8.00', descrip:'', timestamp:1}}}}}");
        Map<String, Object> hours = new HashMap<>();
        // Each day gets its own parsed copy of the same hours.
        for (String name : DAYS.split(" ")) hours.put(name, json(day));
        biz.put("hours", hours);
        biz.putAll(json(extra));
        db().child("biz/pizzeria").setValue(biz);
    }

    static business_info open(String userId) {
        // The user id is committed before the application state is reloaded below, so this order
        // matters. The tests use an empty id for a user not on the ban list.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).edit().putString("myId", userId).commit();
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        app.loadFireBase();
        app.getUserDefault();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(app, business_info.class);
        intent.putExtra("name", "Pizzeria");
        intent.putExtra("price", "$$");
        intent.putExtra("categories", "Pizza");
        intent.putExtra("username", "pizzeria");
        business_info activity = Robolectric.buildActivity(business_info.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The business side answers the handshake. */
    static void answer() {
        // The flag must still be false here, since only an answer written after the page has asked
        // counts.
        assertEquals(false, ((globalOrderItem) RuntimeEnvironment.getApplication()).globalBizResponse);
        db().child("response/pizzeria/key").setValue(true);
        idle();
    }

    private static String text(business_info activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBusinessAndAfterTheHandshakeOpensMenuOrDeliveryAddress() throws Exception {
        // Perk type 0 with spend 20 and earn 5 reads "Receive $5.00 off when you spend $20.00.",
        // followed by a blank line and the shout message.
        business(ALL_DAY, "{perk:{type:0, spend:20, earn:5}, shout:{msg:'Half off today', duration:0, timestamp:1}, delivery:{toggle:true, maxDistance:5}}");
        business_info activity = open("");

        assertEquals("Pizzeria", text(activity, R.id.business_name_info));
        assertEquals("$$ • Pizza", text(activity, R.id.business_categories_info));
        assertEquals("Hours Today: 12:00 AM - 11:59 PM", text(activity, R.id.business_hours_info));
        assertEquals("Open", text(activity, R.id.open_close_info));
        assertEquals("Receive $5.00 off when you spend $20.00.\n\nHalf off today", text(activity, R.id.shout));
        assertEquals("Pizzeria", activity.mGoogleMap.getMarkers().get(0).getTitle());
        assertEquals(34.05, activity.mGoogleMap.getMarkers().get(0).getPosition().latitude, 0);
        // Delivery is switched on in the data, but its choice stays hidden until the handshake
        // answer arrives.
        assertEquals(View.GONE, activity.findViewById(R.id.deliveryLayout).getVisibility());
        answer();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deliveryLayout).getVisibility());

        activity.findViewById(R.id.callButton).performClick();
        // The stored 10-digit number is dialed with +1 in front; directions use the stored lat and
        // long as the destination.
        assertEquals("tel:+15551234567", shadowOf(activity).getNextStartedActivity().getData().toString());
        activity.findViewById(R.id.directionButton).performClick();
        assertEquals("http://maps.google.com/maps?daddr=34.05,-118.25", shadowOf(activity).getNextStartedActivity().getData().toString());

        activity.findViewById(R.id.pickup).performClick();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(business_menu.class.getName(), menu.getComponent().getClassName());
        assertEquals("0.08", menu.getStringExtra("tax"));
        assertTrue(((Map) menu.getSerializableExtra("menu")).containsKey("sec1"));
        // Pickup leaves globalDeliverySelected false, while choosing delivery below sets it to
        // true.
        assertFalse(((globalOrderItem) activity.getApplication()).globalDeliverySelected);

        activity.findViewById(R.id.delivery).performClick();
        Intent address = shadowOf(activity).getNextStartedActivity();
        assertEquals(deliveryAddress.class.getName(), address.getComponent().getClassName());
        assertEquals(5.0, address.getDoubleExtra("maxDistance", 0), 0);
        assertTrue(((globalOrderItem) activity.getApplication()).globalDeliverySelected);
    }

    @Test
    public void orderingRefusedWithoutAFreshAnswerWithin4sOrForABannedUser() throws Exception {
        business(ALL_DAY, "{dnp:{order1:{u1:true}}}");
        // This answer is written before the page opens and is ignored. After 4 seconds of
        // main-looper time with no new answer, the page shows ordering as unavailable.
        db().child("response/pizzeria/key").setValue(true); // an earlier answer does not count
        business_info guest = open("");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Ordering Unavailable", text(guest, R.id.startOrderText));
        guest.findViewById(R.id.startOrderText).performClick();
        assertEquals("Ordering unavailable.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(guest).getNextStartedActivity());

        // u1 is listed under dnp/order1. Even with a fresh answer and the button reading ORDER
        // TAKEOUT, a tap only toasts the ban message.
        business_info banned = open("u1");
        answer();
        assertEquals("ORDER TAKEOUT", text(banned, R.id.startOrderText));
        banned.findViewById(R.id.startOrderText).performClick();
        assertEquals("You were banned for missing an order.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(banned).getNextStartedActivity());
    }

    @Test
    public void closedTodayOrPastLastCallShowsOrderingUnavailable() throws Exception {
        // A day marked Closed with times 0:00,0:00 shows Closed Today, hides the open/closed label
        // and refuses ordering with a closed toast.
        business("{opening:'Closed', closing:'Closed', times:'0:00,0:00'}", "{}");
        business_info closed = open("");
        assertEquals("Closed Today", text(closed, R.id.business_hours_info));
        assertEquals(View.INVISIBLE, closed.findViewById(R.id.open_close_info).getVisibility());
        assertEquals("Ordering Unavailable", text(closed, R.id.startOrderText));
        closed.findViewById(R.id.startOrderText).performClick();
        assertEquals("Business currently closed.", ShadowToast.getTextOfLatestToast());

        // the phone's clock reads 10:00 AM (a time zone is chosen for it): open for 10 more minutes
        // with a 30-minute last call (2 steps of 15)
        TimeZone zone = TimeZone.getDefault();
        // offset shifts the zone so the current instant reads 10:00, folded into ±12 hours. At
        // 03:00 UTC, (10h - 3h) mod 24h = +7h. At 20:00 UTC, (10h - 20h) mod 24h = 14h, which is
        // over 12h and so becomes -10h.
        long day = 86400000L, offset = Math.floorMod(10 * 3600000L - System.currentTimeMillis() % day, day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "ten"));
        try {
            // Closing at 10:10 with lastCall 2 stops ordering 30 minutes earlier, at 9:40. At
            // 10:00 the page is still Open, but ordering is unavailable.
            business("{opening:'12:00 AM', closing:'11:59 PM', times:'0:00,10:10'}", "{lastCall:2}");
            business_info lastCall = open("");
            assertEquals("Open", text(lastCall, R.id.open_close_info));
            assertEquals("Ordering Unavailable", text(lastCall, R.id.startOrderText));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void viewCountTakesTheLastTwoWeeksWhateverTheTimeOfDay() throws Exception {
        business(ALL_DAY, "{}");
        long day = 86400000L, now = System.currentTimeMillis();
        // Views from 1 day, 13.995 days (13995 × day / 1000, just inside two weeks) and 15 days
        // ago. Only the first two count, so the label reads 2 whatever hour the test runs.
        db().child("views/pizzeria/a").setValue(json("{user:'u1', timestamp:" + (now - day) + "}"));
        db().child("views/pizzeria/b").setValue(json("{user:'u2', timestamp:" + (now - 13995 * day / 1000) + "}"));
        db().child("views/pizzeria/c").setValue(json("{user:'u3', timestamp:" + (now - 15 * day) + "}"));
        business_info activity = open("");
        assertEquals("2 orders in the last week", text(activity, R.id.orderedNum));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aDayChangeToAClosedDayHidesTheOpenStateAsOnLoad() throws Exception {
        business(ALL_DAY, "{}");
        business_info activity = open("");
        answer();
        // the day changes while the page is open: today is now closed
        String today = DAYS.split(" ")[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        ((globalOrderItem) activity.getApplication()).allPhaseHours.put(today, "0:00,0:00");
        activity.hoursMap.put(today, (Map) json("{opening:'Closed', closing:'Closed'}"));
        // initialDOTW moves one day on, wrapping 7 to 1, so the next tap sees a changed day and
        // redraws as it does on load.
        activity.initialDOTW = activity.initialDOTW % 7 + 1;
        activity.findViewById(R.id.startOrderText).performClick();
        assertEquals("Closed Today", text(activity, R.id.business_hours_info));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.open_close_info).getVisibility());
    }

    @Test
    public void aWholeNumberMinimumPaymentReachesTheMenu() throws Exception {
        // minPayment 10 parses as a whole number and must still reach the menu as the double 10.0.
        business(ALL_DAY, "{reqPay:true, minPayment:10}");
        business_info activity = open("");
        answer();
        activity.findViewById(R.id.startOrderText).performClick();
        assertEquals(10.0, shadowOf(activity).getNextStartedActivity().getDoubleExtra("minOrder", 0), 0);
    }

    @Test
    public void aBusinessWithoutPhaseTimesKeepsNoneFromTheBusinessSeenBefore() throws Exception {
        business(ALL_DAY, "{}");
        open("");
        // This business has no times field, so the page must not keep the 0:00,24:00 phase times
        // from the first one, and ordering is refused as closed.
        business("{opening:'Closed', closing:'Closed'}", "{}");
        business_info closed = open("");
        assertTrue(((globalOrderItem) closed.getApplication()).allPhaseHours.isEmpty());
        closed.findViewById(R.id.startOrderText).performClick();
        assertEquals("Business currently closed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageLeftBeforeTheAnswerIsNotUpdatedByIt() throws Exception {
        business(ALL_DAY, "{}");
        business_info shown = open("");
        // A second page for the same business is built from the same intent and destroyed before
        // the answer arrives.
        ActivityController<business_info> left = Robolectric.buildActivity(business_info.class, shown.getIntent()).setup();
        idle();
        left.pause().stop().destroy();
        answer();
        assertEquals("ORDER TAKEOUT", text(shown, R.id.startOrderText));
        // The destroyed page keeps its order button hidden, while the page still shown gets the
        // answered label.
        assertEquals(View.GONE, left.get().findViewById(R.id.startOrderText).getVisibility());
    }

    /** A JSON object (single quotes allowed) as the nested maps the database stand-in stores. */
    public static Map<String, Object> json(String text) throws Exception {
        // Lenient parsing accepts the single-quoted keys and strings used throughout. Nested
        // objects become maps recursively, and other values keep their parsed type, so 10 stays a
        // whole number and true a Boolean.
        JSONObject object = new JSONObject(text);
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            map.put(key, value instanceof JSONObject ? json(value.toString()) : value);
        }
        return map;
    }
}
