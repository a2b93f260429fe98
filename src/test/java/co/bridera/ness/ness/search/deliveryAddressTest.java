/*
 * Robolectric tests for the delivery-address screen. Typed text is turned into address predictions
 * by a test geocoder. Choosing a prediction geocodes it, compares its distance from the business
 * with maxDistance, and stores the street and the city, state and ZIP on globalOrderItem. The
 * screen then opens the menu, or finishes when it was launched with viewOnly. ThreadGeocoder wraps
 * the test geocoder and records which thread ran the lookup by name, so a test can check that the
 * lookup ran off the main thread.
 */
package co.bridera.ness.ness.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.GeocoderShadow;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

public class deliveryAddressTest extends AppTest {

    /** The test geocoder, noting the thread of the last lookup by name (a phone's waits on the network). */
    @Implements(Geocoder.class)
    public static class ThreadGeocoder extends GeocoderShadow {
        /**
         * Static so the test can read it after the lookup. The value stays set from one test to
         * the next.
         */
        static Thread nameThread;

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // The thread is recorded before delegating, so it is set even if the lookup finds
            // nothing.
            nameThread = Thread.currentThread();
            return super.getFromLocationName(name, max);
        }
    }

    /** Types text and waits for the predictions; returns the list of them. */
    private static ListView type(deliveryAddress activity, String text) {
        ((EditText) activity.findViewById(R.id.deliveryAddressEditText)).setText(text);
        // Setting the text starts the prediction lookup; idle() runs pending work so the list is
        // filled before it is returned.
        idle();
        return activity.findViewById(R.id.address_listview);
    }

    @Test
    @Config(shadows = ThreadGeocoder.class)
    public void aChosenAddressWithinRangeIsStoredAndTheMenuOpens() throws Exception {
        // The business has delivery on and a 5-mile range, and the business page is opened with an
        // empty user id.
        business_infoTest.business(business_infoTest.ALL_DAY, "{delivery:{toggle:true, maxDistance:5}}");
        business_info info = business_infoTest.open("");
        business_infoTest.answer();
        info.findViewById(R.id.delivery).performClick();
        Intent intent = shadowOf(info).getNextStartedActivity();
        // The address is registered only after the delivery tap, but before deliveryAddress is
        // built and any lookup runs.
        GeocoderShadow.add("12 Oak St, Springfield, IL 62701", 34.06, -118.25);

        deliveryAddress activity = Robolectric.buildActivity(deliveryAddress.class, intent).setup().get();
        ListView list = type(activity, "12 Oak");
        assertEquals(1, list.getAdapter().getCount());
        // The prediction shows the street and city only, without the state and ZIP.
        assertEquals("12 Oak St, Springfield", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // The lookup runs on another thread, so the test waits until the menu launch is queued.
        // peekNextStartedActivity leaves the intent in place for the later read.
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertNotSame(Looper.getMainLooper().getThread(), ThreadGeocoder.nameThread);

        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        assertEquals("12 Oak St", app.globalCustomerDeliveryAddress);
        // The chosen address is split at its first comma into the street and the city, state and
        // ZIP.
        assertEquals("Springfield, IL 62701", app.globalCustomerDeliveryCityState);
        assertEquals(34.06, app.globalCustomerDeliveryLat, 0);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(business_menu.class.getName(), menu.getComponent().getClassName());
        assertEquals("pizzeria", menu.getStringExtra("username"));
        assertTrue(menu.hasExtra("menu"));
    }

    @Test
    public void anAddressAtMaxDistanceIsRejectedAndFromCheckoutAChoiceJustReturns() {
        // 0.0725 degrees north of the business: 8,04x m, rounded to 5.0 miles
        GeocoderShadow.add("900 Far Rd, Springfield, IL 62702", 34.1225, -118.25);
        GeocoderShadow.add("12 Oak St, Springfield, IL 62701", 34.06, -118.25);
        // Started directly with viewOnly, as checkout does. The business coordinates arrive as
        // strings.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), deliveryAddress.class);
        intent.putExtra("viewOnly", true);
        intent.putExtra("maxDistance", 5.0);
        intent.putExtra("lat", "34.05");
        intent.putExtra("long", "-118.25");
        deliveryAddress activity = Robolectric.buildActivity(deliveryAddress.class, intent).setup().get();
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();

        shadowOf(type(activity, "Far Rd")).performItemClick(0);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("This address is outside of the restaurant delivery area.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // A rejected address is not stored.
        assertEquals("", app.globalCustomerDeliveryAddress);

        // 0.01 degree north is well inside the 5-mile range, so this choice is accepted.
        shadowOf(type(activity, "Oak")).performItemClick(0);
        idleUntil(activity::isFinishing);
        assertEquals("12 Oak St", app.globalCustomerDeliveryAddress);
        assertTrue(activity.isFinishing());
        // With viewOnly, an accepted address finishes the screen instead of opening the menu.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
