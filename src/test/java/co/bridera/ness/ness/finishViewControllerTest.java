/*
 * Opens the order confirmation screen with the extras a placed order sends, and checks its
 * greeting, time line, address and buttons for pickup and for delivery. finishIntent sets up the
 * signed-in user before building the intent, since the greeting reads the name from the loaded
 * user defaults. Pickup or delivery is chosen by whether customerAddress is empty, and a
 * futureTime of "null" means no scheduled time.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class finishViewControllerTest extends AppTest {

    /** The extras place_order sends once the order is written. */
    private Intent finishIntent(String futureTime, String customerAddress) {
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // The name pieces stored here become "See you soon, Ann Lee".
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "uid1").putString("fName", "Ann").putString("lName", "Lee").commit();
        app.loadFireBase();
        app.getUserDefault();
        Intent intent = new Intent(app, finishViewController.class).putExtra("paid", true).putExtra("userLat", 40.0).putExtra("userLong", -75.0);
        // Flat key/value pairs, so the loop steps by two: extras[i] is the key and extras[i + 1]
        // is its value.
        String[] extras = {"name", "Joe's", "address", "1 Main St", "imgLink", "", "username", "joes", "number", "5550100", "lat", "40.0",
                "long", "-75.0", "futureTime", futureTime, "customerAddress", customerAddress, "customerAddressCity", "Springfield, IL 62701"};
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    private static String text(finishViewController finish, int id) {
        return ((TextView) finish.findViewById(id)).getText().toString();
    }

    @Test
    public void pickupShowsTheTimeAndDirectionsAndHomeOpensMyOrders() {
        // A set time with no customer address is a scheduled pickup.
        finishViewController finish = Robolectric.buildActivity(finishViewController.class, finishIntent("12:30 PM", "")).setup().get();
        assertEquals("See you soon, Ann Lee", text(finish, R.id.soonName));
        assertEquals("Pick up at 12:30 PM", text(finish, R.id.bizTime));
        assertEquals("1 Main St", text(finish, R.id.bizAddress));

        finish.findViewById(R.id.getDirectionsButton).performClick();
        Intent directions = shadowOf(finish).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // Directions use the business lat and long extras as the maps destination.
        assertEquals("http://maps.google.com/maps?daddr=40.0,-75.0", directions.getDataString());

        finish.returnToBiz(null);
        Intent toHome = shadowOf(finish).getNextStartedActivity();
        assertEquals(home.class.getName(), toHome.getComponent().getClassName());
        // Exact equality means CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toHome.getFlags());
        home screen = Robolectric.buildActivity(home.class, toHome).setup().get();
        // Home opened with that intent lands on the orders tab.
        assertEquals(R.id.action_orders, ((BottomNavigationView) screen.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    @Test
    public void asapPickupAndDeliveryShowTheirEstimates() {
        // "null" as futureTime with no address gives the ASAP pickup estimate.
        finishViewController pickup = Robolectric.buildActivity(finishViewController.class, finishIntent("null", "")).setup().get();
        assertEquals("Pick up in 10 - 15 mins", text(pickup, R.id.bizTime));

        finishViewController delivery = Robolectric.buildActivity(finishViewController.class, finishIntent("null", "40 Elm St")).setup().get();
        assertEquals("Arriving in 40 - 45 min", text(delivery, R.id.bizTime));
        // Delivery joins the customer address and city with a comma and hides the directions
        // button.
        assertEquals("40 Elm St, Springfield, IL 62701", text(delivery, R.id.bizAddress));
        assertEquals("Your order will be delivered as soon as possible.", text(delivery, R.id.instruction));
        assertEquals(View.GONE, delivery.findViewById(R.id.getDirectionsButton).getVisibility());
    }
}
