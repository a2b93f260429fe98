/*
 * Robolectric tests drive the business profile screen and the screens it launches, against
 * business records seeded into the Firebase Realtime Database before each screen is built. Each
 * test writes a map from business() plus its own keys, sets androidVersion/v, opens bizProfile
 * through open(), and checks views, database paths and the intents taken off the shadow by next().
 * The tests cover the push switch and its token writes, the option list rows and what they start,
 * the take-orders and rewards buttons, the order console falling back to the profile, and the
 * cash-out total held on the application object.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.bridera.ness.ness.BusinessMenu.bizMenu;
import co.bridera.ness.ness.bizOrdering.bizOrder;
import co.bridera.ness.ness.bizOrdering.bizProfile;
import co.bridera.ness.ness.bizOrdering.bizRewards;
import co.bridera.ness.ness.bizOrdering.select_epson_printer;
import co.bridera.ness.ness.nessOrdering.ness_order_main;

public class bizProfileTest extends AppTest {

    /**
     * The device token is read once for the class; the profile stores it as a key under
     * biz/<user>/tokens, so the tests both seed and read that path with it.
     */
    private static final String TOKEN = FirebaseInstanceId.getInstance().getToken();

    @Test
    public void profileShowsTheBusinessRegistersThePushAndOpensPrinterMenuAndOrders() {
        Map<String, Object> biz = business("Cafe");
        biz.put("ordering", true);
        biz.put("version", "0.0");
        biz.put("menu", Collections.singletonMap("s1", Collections.singletonMap("name", "Drinks")));
        FirebaseDatabase.getInstance().getReference("biz/cafe").setValue(biz);
        // The app version is set above the one the profile writes back, so the option list gains
        // the New Version Available! row; where the other tests check, an equal version leaves
        // that row out.
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("99.0");
        idle();

        bizProfile screen = open("cafe");
        assertEquals("Cafe", ((TextView) screen.findViewById(R.id.restaurantName)).getText().toString());
        Switch push = screen.findViewById(R.id.notificationSwitch);
        assertTrue(push.isChecked());
        // Opening the profile with no stored token writes true for it and turns the switch on, and
        // it overwrites the seeded version 0.0 with 1.0.1.
        assertEquals(true, read("biz/cafe/tokens/" + TOKEN));
        assertEquals("1.0.1", read("biz/cafe/version"));
        // Switching push off keeps the token key and stores false under it rather than removing
        // it.
        push.performClick();
        idle();
        assertEquals(false, read("biz/cafe/tokens/" + TOKEN));

        ListView list = screen.findViewById(R.id.listView);
        // Rows are compared by the toString of each adapter item, so the lookups below depend on
        // the exact label text.
        List<String> rows = rows(list);
        assertTrue(rows.toString(), rows.contains("New Version Available!"));
        // indexOf gives -1 for a missing label, and click() would then ask the adapter for
        // position -1, so a renamed row fails here first.
        click(list, rows.indexOf("Printer Connect"));
        assertEquals(select_epson_printer.class.getName(), next(screen).getComponent().getClassName());
        click(list, rows.indexOf("View Menu"));
        Intent menu = next(screen);
        assertEquals(bizMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals("cafe", menu.getStringExtra("username"));
        // The seeded menu travels whole as a serializable map extra, still keyed by section id s1.
        assertTrue(((Map<?, ?>) menu.getSerializableExtra("menu")).containsKey("s1"));

        View takeOrders = screen.findViewById(R.id.takeOrdersButton);
        assertEquals(View.VISIBLE, takeOrders.getVisibility());
        takeOrders.performClick();
        Intent console = next(screen);
        assertEquals(bizOrder.class.getName(), console.getComponent().getClassName());
        assertEquals("cafe", console.getStringExtra("bizUsername"));
        assertEquals("Cafe", console.getStringExtra("bizName"));
        // The 0.08 comes from business(); the delta of 1e-9 absorbs floating-point error in the
        // double extra.
        assertEquals(0.08, console.getDoubleExtra("tax", 0), 1e-9);
    }

    @Test
    public void takeOrdersNeedsAConnectionAndNessOpensTheOperatorConsole() {
        Map<String, Object> ness = business("Ness");
        // A token already stored as false must leave the switch unchecked when the screen opens,
        // so the profile does not reset it to true.
        ness.put("tokens", Collections.singletonMap(TOKEN, false));
        FirebaseDatabase.getInstance().getReference("biz/ness").setValue(ness);
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("1.0.1");
        idle();

        bizProfile screen = open("ness");
        assertFalse(((Switch) screen.findViewById(R.id.notificationSwitch)).isChecked());
        List<String> rows = rows(screen.findViewById(R.id.listView));
        // No menu is seeded, so no View Menu row appears, and an equal app version leaves out the
        // update row.
        assertFalse(rows.contains("View Menu"));
        assertFalse(rows.contains("New Version Available!"));
        // takeOrders is called with a null View, so the handler must not use its argument; the
        // username ness routes to ness_order_main instead of bizOrder.
        screen.takeOrders(null);
        Intent console = next(screen);
        assertEquals(ness_order_main.class.getName(), console.getComponent().getClassName());
        assertEquals("ness", console.getStringExtra("bizUsername"));

        ConnectivityManager cm = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the same call starts nothing and shows an alert with the
        // no-connection message instead.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.takeOrders(null);
        assertNull(next(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No internet connection. Please try again or reset your internet.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theOrderConsoleOpensTheMenuAndFallsBackToTheProfileOfItsBusiness() {
        Map<String, Object> biz = business("Cafe");
        biz.put("number", "+15550000000");
        biz.put("address", "1 Main St");
        biz.put("city", "Irvine");
        FirebaseDatabase.getInstance().getReference("biz/cafe").setValue(biz);
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("1.0");
        idle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bizOrder.class)
                .putExtra("bizUsername", "cafe").putExtra("bizName", "Cafe");
        // The console is built straight from the extras the profile would send, without going
        // through the profile.
        bizOrder console = Robolectric.buildActivity(bizOrder.class, intent).setup().get();
        idle();

        // The viewMenu item starts the menu screen with the business username under the username
        // extra.
        console.onOptionsItemSelected(new RoboMenuItem(R.id.viewMenu));
        assertEquals("cafe", shadowOf(console).getNextStartedActivity().getStringExtra("username"));

        // two minutes without a network end the console's session
        shadowOf((ConnectivityManager) console.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The broadcast is what tells the console the network changed.
        console.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idleFor moves the main looper's clock forward two minutes, running the delayed work due
        // in that span without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        Intent back = shadowOf(console).getNextStartedActivity();
        // The intent the console started is replayed as a real bizProfile, which proves it carries
        // enough for the profile to load the business name.
        bizProfile profile = Robolectric.buildActivity(bizProfile.class, back).setup().get();
        idle();
        assertEquals("Cafe", ((TextView) profile.findViewById(R.id.restaurantName)).getText().toString());
    }

    @Test
    public void rewardsTurnedOnShowTheRewardsButtonWhichLeadsToTheCounterRewards() {
        Map<String, Object> biz = business("Cafe");
        biz.put("ordering", true);
        Map<String, Object> items = new HashMap<>();
        // Lunch at 10 is seeded beside Coffee at 3; the pop-up later lists Coffee first, so its
        // order follows points.
        items.put("r1", reward(10L, "Lunch"));
        items.put("r2", reward(3L, "Coffee"));
        Map<String, Object> reward = new HashMap<>();
        reward.put("toggle", true);
        reward.put("items", items);
        biz.put("reward", reward);
        FirebaseDatabase.getInstance().getReference("biz/cafe").setValue(biz);
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("1.0.1");
        idle();

        bizProfile screen = open("cafe");
        screen.findViewById(R.id.takeOrdersButton).performClick();
        // With the reward toggle on, the take-orders intent carries rewardEnabled true.
        assertTrue(next(screen).getBooleanExtra("rewardEnabled", false));
        View rewards = screen.findViewById(R.id.takeRewardsButton);
        assertEquals(View.VISIBLE, rewards.getVisibility());
        rewards.performClick();
        Intent counterIntent = next(screen);
        assertEquals(bizRewards.class.getName(), counterIntent.getComponent().getClassName());
        bizRewards counter = Robolectric.buildActivity(bizRewards.class, counterIntent).setup().get();
        EditText number = counter.findViewById(R.id.rewardsNumber);
        // Digits are appended one at a time so the field sees each as a separate edit; after the
        // tenth the counter starts rewardPopUp.
        for (char digit : "5551234567".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        rewardPopUp popUp = Robolectric.buildActivity(rewardPopUp.class, shadowOf(counter).getNextStartedActivity()).setup().get();
        idle();
        ListView list = popUp.findViewById(R.id.rewardListView);
        assertEquals("Coffee", list.getAdapter().getItem(0));
        assertEquals("Lunch", list.getAdapter().getItem(1));
    }

    @Test
    public void theUpArrowLetsGoOfTheCashOutsAsBackDoes() {
        FirebaseDatabase.getInstance().getReference("biz/cafe").setValue(business("Cafe"));
        // A single cash-out of 120 is loaded into the application's lastCashOut when the profile
        // opens.
        FirebaseDatabase.getInstance().getReference("biz/cafe/cashOut/a").setValue(120L);
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("1.0.1");
        idle();
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();

        bizProfile screen = open("cafe");
        assertEquals(120.0, app.lastCashOut, 1e-9);
        // The up arrow returns true, finishes the screen and resets lastCashOut to 0, as leaving
        // with back does.
        assertTrue(screen.onSupportNavigateUp());
        assertTrue(screen.isFinishing());
        assertEquals(0.0, app.lastCashOut, 1e-9);
        // A cash-out of 340 written after the screen finished must leave the total at 0, showing
        // the profile no longer follows cashOut.
        FirebaseDatabase.getInstance().getReference("biz/cafe/cashOut/b").setValue(340L);
        idle();
        assertEquals(0.0, app.lastCashOut, 1e-9);
    }

    private static Map<String, Object> reward(long points, String description) {
        Map<String, Object> reward = new HashMap<>();
        reward.put("points", points);
        reward.put("description", description);
        return reward;
    }

    /**
     * Every seeded business starts from a name and a 0.08 tax, which the take-orders intent hands
     * on as its tax extra.
     */
    private static Map<String, Object> business(String name) {
        Map<String, Object> biz = new HashMap<>();
        biz.put("name", name);
        biz.put("tax", 0.08);
        return biz;
    }

    /**
     * Opens the profile with the username under bizUsername, runs setup through resume and
     * visible, and calls idle() before the caller checks any view.
     */
    private static bizProfile open(String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bizProfile.class).putExtra("bizUsername", username);
        bizProfile screen = Robolectric.buildActivity(bizProfile.class, intent).setup().get();
        idle();
        return screen;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /**
     * performItemClick needs a row view, so one is built from the adapter at that position; the id
     * passed is the position as well.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Takes the next started intent off the shadow's queue, so each started activity is consumed
     * once and in order, and null means none is waiting.
     */
    private static Intent next(bizProfile screen) {
        return shadowOf(screen).getNextStartedActivity();
    }
}
