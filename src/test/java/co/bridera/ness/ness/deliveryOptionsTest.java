/*
 * Checks that the delivery options screen lists one row per delivery role stored for the signed-in
 * user, and that tapping an admin row opens that company's admin dashboard. The test seeds roles
 * in the database, points the app at the user, then drives the list.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class deliveryOptionsTest extends AppTest {

    @Test
    public void listsTheUsersRolesAndOpensTheAdminDashboard() {
        // Three role flags across two companies: courierA has admin and driver, while courierB has
        // only driver.
        FirebaseDatabase.getInstance().getReference("users/admin1/delivery/courierA/admin").setValue(true);
        FirebaseDatabase.getInstance().getReference("users/admin1/delivery/courierA/driver").setValue(true);
        FirebaseDatabase.getInstance().getReference("users/admin1/delivery/courierB/driver").setValue(true);
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // The app reads the signed-in id from MyDetails, so it must be written before loadFireBase
        // and getUserDefault run.
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "admin1").commit();
        app.loadFireBase();
        app.getUserDefault();

        deliveryOptions options = Robolectric.setupActivity(deliveryOptions.class);
        idle();
        ListView list = options.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        String[] rows = {"Admin Dashboard", "Driver Dashboard", "Driver Dashboard"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }

        // Row 2 is courierB's driver row, and the test expects tapping it to start nothing.
        shadowOf(list).performItemClick(2);
        assertNull(shadowOf(options).getNextStartedActivity());
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(options).getNextStartedActivity();
        assertEquals(deliveryAdminDashboard.class.getName(), next.getComponent().getClassName());
        // The admin row passes its company key as the extra the dashboard reads.
        assertEquals("courierA", next.getStringExtra("deliveryCompanyUsername"));
    }
}
