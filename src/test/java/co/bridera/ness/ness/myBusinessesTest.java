/*
 * Tests myBusinesses for user u1 in two modes chosen by the isBiz extra. With no extra or with
 * false, the screen lists the businesses under userBizAccounts/u1 and a row opens bizProfile. With
 * true, it reads independent/u1, goes straight to the bizOrder console, saves the business name in
 * the MyDetails prefs and offers a settings menu. Each test writes its database data and waits
 * with idle() before opening the screen, so the screen's reads see that data.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import co.bridera.ness.ness.bizOrdering.bizOrder;
import co.bridera.ness.ness.bizOrdering.bizProfile;
import co.bridera.ness.ness.bizOrdering.myBusinesses;

public class myBusinessesTest extends AppTest {

    private SharedPreferences prefs;

    @Before
    public void signedInBusiness() {
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MyDetails", 0);
        // myId is what ties the app to u1's database paths once loaded.
        prefs.edit().putString("myId", "u1").commit();
        app.loadFireBase();
        app.getUserDefault();
    }

    @Test
    public void listsTheBusinessesNessFirstAndARowOpensItsProfile() {
        Map<String, Object> businesses = new HashMap<>();
        businesses.put("cafe", Collections.singletonMap("name", "Cafe"));
        businesses.put("ness", Collections.singletonMap("name", "Ness"));
        // A HashMap has no order, yet Ness must be row 0, so its place comes from the screen and
        // not from the data.
        FirebaseDatabase.getInstance().getReference("userBizAccounts/u1").setValue(businesses);
        idle();

        myBusinesses screen = open(false);
        ListView list = screen.findViewById(R.id.myBusinessListView);
        assertEquals(2, list.getAdapter().getCount());
        // text1 carries the business name and text2 its username key.
        assertEquals("Ness", ((TextView) row(list, 0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals("cafe", ((TextView) row(list, 1).findViewById(android.R.id.text2)).getText().toString());

        // Row 1 is cafe; its username and name go to bizProfile as extras.
        list.performItemClick(row(list, 1), 1, 1);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(bizProfile.class.getName(), next.getComponent().getClassName());
        assertEquals("cafe", next.getStringExtra("bizUsername"));
        assertEquals("Cafe", next.getStringExtra("bizName"));
        // false from onCreateOptionsMenu means no menu is shown outside business mode.
        assertFalse(screen.onCreateOptionsMenu(new RoboMenu(screen)));
    }

    @Test
    public void businessModeGoesToTheOnlyOrSavedBusinessConsoleAndOffersSettings() {
        // A single business under independent/u1 is enough to go straight to its console.
        FirebaseDatabase.getInstance().getReference("independent/u1/cafe/name").setValue("Cafe");
        idle();

        myBusinesses screen = open(true);
        Intent console = shadowOf(screen).getNextStartedActivity();
        assertEquals(bizOrder.class.getName(), console.getComponent().getClassName());
        assertEquals("cafe", console.getStringExtra("bizUsername"));
        // The default * tells a missing key apart from a saved name.
        assertEquals("Cafe", prefs.getString("bizName", "*"));
        assertTrue(screen.onCreateOptionsMenu(new RoboMenu(screen)));
        shadowOf(screen).clickMenuItem(R.id.menuSettings);
        assertEquals(settings.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // With the server entry removed, opening again must still reach cafe with the name Cafe,
        // the values saved in the prefs earlier.
        FirebaseDatabase.getInstance().getReference("independent/u1").removeValue();
        idle();
        myBusinesses again = open(true);
        console = shadowOf(again).getNextStartedActivity();
        assertEquals("cafe", console.getStringExtra("bizUsername"));
        assertEquals("Cafe", console.getStringExtra("bizName"));
    }

    @Test
    public void openedWithoutExtrasItListsTheBusinessesForTheirProfiles() {
        FirebaseDatabase.getInstance().getReference("userBizAccounts/u1/cafe/name").setValue("Cafe");
        idle();

        // No isBiz extra at all: the screen behaves as with false.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), myBusinesses.class);
        myBusinesses screen = Robolectric.buildActivity(myBusinesses.class, intent).setup().get();
        idle();
        ListView list = screen.findViewById(R.id.myBusinessListView);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(bizProfile.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertFalse(screen.onCreateOptionsMenu(new RoboMenu(screen)));
    }

    /**
     * idle() after setup lets the screen's database reads finish before the caller looks at it.
     */
    private static myBusinesses open(boolean isBiz) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), myBusinesses.class).putExtra("isBiz", isBiz);
        myBusinesses screen = Robolectric.buildActivity(myBusinesses.class, intent).setup().get();
        idle();
        return screen;
    }

    private static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }
}
