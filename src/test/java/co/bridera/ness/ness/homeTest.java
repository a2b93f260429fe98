/*
 * Covers the home screen's bottom tabs: nearby businesses by distance, search, the user's orders,
 * rewards and the profile rows. It also covers moving an old user id's data to a newly signed-in
 * account on launch. Tests seed the database and MyDetails preferences before building home, then
 * switch tabs through the bottom navigation's item views. Each tap is checked by reading the next
 * started activity.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import co.bridera.ness.ness.UserPaymentMethods.myCreditCards;
import co.bridera.ness.ness.bizOrdering.myBusinesses;
import co.bridera.ness.ness.search.business_info;

public class homeTest extends AppTest {

    /**
     * No idle here; each test idles or builds the activity after its writes.
     */
    private static void put(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    /**
     * The deliveryDashboard flag is passed in, and the profile test sets it and expects the
     * delivery row to be shown.
     */
    private static void signedIn(boolean delivery) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).edit().putString("myId", "u1")
                .putString("fName", "Ann").putString("lName", "Lee").putString("email", "ann@example.com")
                .putString("myCustomerId", "cus_1").putBoolean("deliveryDashboard", delivery).commit();
    }

    private static Map<String, Object> biz(String name, double lat) {
        // Only the business named Closed has ordering off, and all sit at longitude -118.25, so
        // distance varies by latitude alone.
        return Map.of("name", name, "address", name + " St", "prices", "$$", "photo", "", "ordering", !name.equals("Closed"),
                "lat", lat, "long", -118.25, "categories", Map.of("Tacos", true));
    }

    /** A paid order of $300 (pennyTotal includes 10%), worth 3000 points. */
    private static Map<String, Object> order(long when) {
        // The single item's quantity "2" is what the opened order later reports as count.
        return Map.of("bizName", "Taco Hut", "bizUsername", "tacohut", "img", "", "timestamp", when, "status", "done",
                "chargeId", "ch_1", "pennyTotal", 33000L, "order", Map.of("i1", Map.of("cost", "$5.00", "quantity", "2")));
    }

    private static void tab(home h, int index) {
        ((ViewGroup) ((ViewGroup) h.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(index).performClick();
        idle();
    }

    private static String next(home h) {
        // Consumes the next started intent, so successive calls see successive starts.
        return shadowOf(h).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void nearbyListsTheBandByDistanceAfterTheInviteRow() {
        signedIn(false);
        // With the user at 34.05, Near is 0.01 degrees of latitude away, Mid 0.05, Far 0.25 and
        // Out 0.95.
        put("location/all/far", biz("Far", 33.80));
        put("location/all/near", biz("Near", 34.06));
        put("location/all/mid", biz("Mid", 34.10));
        put("location/all/out", biz("Out", 35.00));
        put("location/all/closed", biz("Closed", 34.05));
        // The permission plus a last known network location give home a position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(34.05);
        here.setLongitude(-118.25);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        home h = Robolectric.buildActivity(home.class).setup().get();
        idle();
        ListView list = h.findViewById(R.id.restaurantsListView);
        // The invite row plus Near, Mid and Far. The test expects Out, far off, and Closed, with
        // ordering off though at the user's own spot, to be left out.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Near", list.getAdapter().getItem(1));
        assertEquals("Mid", list.getAdapter().getItem(2));
        assertEquals("Far", list.getAdapter().getItem(3));
        shadowOf(list).performItemClick(0);
        assertEquals(inviteCode.class.getName(), next(h));
        // Row 2 is Mid, the second business after the invite row.
        shadowOf(list).performItemClick(2);
        Intent intent = shadowOf(h).getNextStartedActivity();
        assertEquals(business_info.class.getName(), intent.getComponent().getClassName());
        assertEquals("mid", intent.getStringExtra("username"));
        assertEquals("Tacos", intent.getStringExtra("categories"));
        // The user's latitude travels with the business intent.
        assertEquals(34.05, intent.getDoubleExtra("userLat", 0), 1e-9);
    }

    @Test
    public void searchTabOpensResultsForACategoryOrATypedName() {
        // Registers an address the geocoder can resolve, while Atlantis later has no entry and
        // fails.
        GeocoderShadow.add("12 Oak St, Springfield, IL 62701", 39.78, -89.65);
        home h = Robolectric.buildActivity(home.class).setup().get();
        shadowOf(h).clearNextStartedActivities(); // the location permission request
        tab(h, 1);
        EditText where = h.findViewById(R.id.locationTextField);
        EditText name = h.findViewById(R.id.bizNameTextField);
        GridView grid = h.findViewById(R.id.gridView);
        where.setText("Springfield");
        // Grid cell 1 is the burgers category, and the search carries the geocoded latitude.
        grid.performItemClick(null, 1, 1);
        Intent intent = shadowOf(h).getNextStartedActivity();
        assertEquals(search_results.class.getName(), intent.getComponent().getClassName());
        assertEquals("burgers", intent.getStringExtra("searchParam"));
        assertEquals(39.78, intent.getDoubleExtra("lat", 0), 1e-9);

        name.setText("Taco Hut");
        name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A typed name is lowercased to form the search parameter.
        assertEquals("taco hut", shadowOf(h).getNextStartedActivity().getStringExtra("searchParam"));

        where.setText("Atlantis");
        grid.performItemClick(null, 1, 1);
        // An unresolvable place starts nothing and shows an error.
        assertNull(shadowOf(h).getNextStartedActivity());
        assertEquals("Please enter a valid zip code or address.", ((TextView) h.findViewById(R.id.searchErrorMsg)).getText().toString());
    }

    @Test
    public void myOrdersListsTheUsersOrdersAndOpensOne() {
        signedIn(false);
        put("userOrders/u1/o1", order(System.currentTimeMillis() - 60000));
        // This order belongs to another user and must not be listed.
        put("userOrders/other/o2", order(System.currentTimeMillis()));
        home h = Robolectric.buildActivity(home.class).setup().get();
        tab(h, 2);
        ListView list = h.findViewById(R.id.myOrders);
        assertEquals(2, list.getAdapter().getCount()); // month header, then the order
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(h).getNextStartedActivity();
        assertEquals(userOrder_detail.class.getName(), intent.getComponent().getClassName());
        assertEquals("Taco Hut", intent.getStringExtra("name"));
        assertEquals("2", intent.getStringExtra("count"));
    }

    @Test
    public void rewardsTabShowsTheWalletAndRedeems3000Points() {
        signedIn(false);
        // Earned 2 minus spent 1 leaves $1.00 in credits.
        put("credits/u1/earn/c1", Map.of("friend", "Sign Up Bonus", "friendId", "u1", "amount", 2, "timestamp", 1L));
        put("credits/u1/spend/o1", Map.of("amount", 1, "timestamp", 2L)); // as place_order writes a credit used
        put("userOrders/u1/o1", order(System.currentTimeMillis() - 60000));
        home h = Robolectric.buildActivity(home.class).setup().get();
        tab(h, 3);
        TextView credits = h.findViewById(R.id.currentCreditsTextView);
        TextView points = h.findViewById(R.id.curPointsTV);
        assertEquals("$1.00", credits.getText().toString());
        assertEquals("3000", points.getText().toString());
        assertTrue(h.findViewById(R.id.redeemCredButton).isEnabled());

        // Redeeming 3000 points adds $5, so credits go from $1.00 to $6.00, points drop to 0 and
        // the button is disabled.
        h.findViewById(R.id.redeemCredButton).performClick();
        idle();
        assertEquals("$6.00", credits.getText().toString());
        assertEquals("0", points.getText().toString());
        assertFalse(h.findViewById(R.id.redeemCredButton).isEnabled());
        Map<String, Object> earn = (Map<String, Object>) read("credits/u1/earn");
        assertEquals(2, earn.size());
        earn.remove("c1");
        // With the seeded entry removed, the one left is the redemption record.
        Map<String, Object> redeemed = (Map<String, Object>) earn.values().iterator().next();
        assertEquals(5L, redeemed.get("amount"));
        assertEquals(3000L, redeemed.get("pointsRedeemed"));
    }

    @Test
    public void profileTabShowsTheUsersRowsAndEachOpensItsScreen() {
        signedIn(true);
        home h = Robolectric.buildActivity(home.class).setup().get();
        tab(h, 4);
        assertEquals("Ann Lee", ((TextView) h.findViewById(R.id.usersName)).getText().toString());
        assertEquals(View.GONE, h.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.GONE, h.findViewById(R.id.login_button).getVisibility());
        // rows[i] must open screens[i], so the two arrays are kept in the same order.
        int[] rows = {R.id.promoCode, R.id.myCreditCards, R.id.goToBusinesses, R.id.delivery, R.id.settings};
        Class<?>[] screens = {promoCode.class, myCreditCards.class, myBusinesses.class, deliveryOptions.class, settings.class};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(View.VISIBLE, h.findViewById(rows[i]).getVisibility());
            h.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(h));
        }
    }

    @Test
    public void launchMovesAnOldIdsOrdersToTheSignedInAccount() {
        // Signing up signs in and gives a new uid, while MyDetails still holds the old id u1.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        signedIn(false);
        put("users/u1", Map.of("fName", "Ann", "lName", "Lee"));
        put("userOrders/u1/o1", order(1000L));
        Robolectric.buildActivity(home.class).setup();
        idle();
        // The order moves under the new uid, and the old users and userOrders entries are deleted.
        assertEquals("Taco Hut", read("userOrders/" + uid + "/o1/bizName"));
        assertNull(read("userOrders/u1"));
        assertNull(read("users/u1"));
        // myId is rewritten to the new uid.
        assertEquals(uid, RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).getString("myId", ""));
    }
}
