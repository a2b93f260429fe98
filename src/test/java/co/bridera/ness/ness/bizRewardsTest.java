/*
 * Robolectric tests run the rewards counter and the rewardPopUp it opens against a seeded Firebase
 * database and the BackendServer push log. popUpIntent() builds bizRewards with reward thresholds,
 * types a phone number and returns the intent the counter starts, and popUpFor() turns that intent
 * into a live pop-up. Tests then add or redeem points and check the paths under rewards/,
 * phoneNumber/, unverifiedNumber/ and unverifiedId/, and which pushes went out.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import co.bridera.ness.ness.bizOrdering.bizRewards;

public class bizRewardsTest extends AppTest {

    @Test
    public void stampsAreAddedAndRedeemedForAKnownCustomerWhoIsNotified() {
        Map<String, Object> seed = new HashMap<>();
        // A known customer: the phone maps to user u9, who has one push token and 5 points already
        // earned at cafe.
        seed.put("phoneNumber/+15551234567", "u9");
        seed.put("users/u9/tokens/tokA", true);
        seed.put("rewards/u9/cafe/pts/p1/earn", 5L);
        FirebaseDatabase.getInstance().getReference().updateChildren(seed);
        idle();

        rewardPopUp popUp = popUpFor("5551234567");
        // The ten typed digits come back with a +1 prefix.
        assertEquals("+15551234567", text(popUp, R.id.rewardsNumberTextView));
        assertEquals("Points: 5", text(popUp, R.id.currentPoints));
        // The add tab starts the count at 1 and two increases bring it to 3, so confirming adds 3
        // to the earlier 5, which the redeem pop-up shows as 8.
        popUp.findViewById(R.id.addButton).performClick();
        popUp.increaseNum(null);
        popUp.increaseNum(null);
        popUp.confirmReward(null);
        // The test waits until exactly one push is logged, not for a fixed idle, before checking
        // the finished pop-up and its message.
        idleUntil(() -> BackendServer.pushes().size() == 1);
        assertTrue(popUp.isFinishing());
        assertEquals("Cafe", read("rewards/u9/cafe/name"));
        assertTrue(BackendServer.pushes().get(0), BackendServer.pushes().get(0).contains("You earned 3 points from Cafe."));

        rewardPopUp redeem = popUpFor("5551234567");
        assertEquals("Points: 8", text(redeem, R.id.currentPoints));
        redeem.findViewById(R.id.redeemTabButton).performClick();
        ListView rewards = redeem.findViewById(R.id.rewardListView);
        // Position 1 is Lunch at 10, more than the 8 points held, so selecting it disables redeem;
        // a second click on it and a click on position 0, Coffee at 3, leave redeem enabled.
        rewards.performItemClick(null, 1, 1);
        assertFalse(redeem.redeemButton.isEnabled());
        rewards.performItemClick(null, 1, 1);
        rewards.performItemClick(null, 0, 0);
        assertTrue(redeem.redeemButton.isEnabled());
        redeem.redeemButton.performClick();
        idleUntil(() -> BackendServer.pushes().size() == 2);
        Map<?, ?> points = (Map<?, ?>) read("rewards/u9/cafe/pts");
        // Redeeming Coffee stores a redeem value of 3 among the point entries, beside the earn
        // entries.
        assertTrue(points.toString(), points.toString().contains("redeem=3"));
    }

    @Test
    public void anUnknownPhoneGetsAnUnverifiedIdAndNoPush() {
        // An unknown number starts at 0 points and still gets one point on confirm.
        rewardPopUp popUp = popUpFor("5559876543");
        assertEquals("Points: 0", text(popUp, R.id.currentPoints));
        popUp.confirmReward(null);
        idle();
        // The generated id is stored both ways, number to id and id to number, and points are
        // filed under that id; with no user tokens no push is sent.
        String id = (String) read("unverifiedNumber/+15559876543");
        assertEquals("+15559876543", read("unverifiedId/" + id));
        assertEquals(1L, ((Map<?, ?>) ((Map<?, ?>) read("rewards/" + id + "/cafe/pts")).values().iterator().next()).get("earn"));
        assertEquals("Cafe", read("rewards/" + id + "/cafe/name"));
        assertEquals(Collections.emptyList(), BackendServer.pushes());
    }

    @Test
    public void rewardsAreListedFromFewestToMostPoints() {
        // Thresholds already in ascending order keep that order, while popUpFor passes 10 before 3
        // and still sees Coffee first.
        rewardPopUp popUp = Robolectric.buildActivity(rewardPopUp.class,
                popUpIntent("5559876543", Arrays.asList(3, 5, 10), Arrays.asList("Coffee", "Lunch", "Dinner"))).setup().get();
        idle();
        ListView rewards = popUp.findViewById(R.id.rewardListView);
        assertEquals(Arrays.asList("Coffee", "Lunch", "Dinner"),
                Arrays.asList(rewards.getAdapter().getItem(0), rewards.getAdapter().getItem(1), rewards.getAdapter().getItem(2)));
    }

    @Test
    public void addingPointsBeforeTheCustomerIsLookedUpMakesNoSecondCustomer() {
        FirebaseDatabase.getInstance().getReference("phoneNumber/+15551234567").setValue("u9");
        idle();

        // the screen is up, the customer's lookup has not answered yet
        rewardPopUp popUp = Robolectric.buildActivity(rewardPopUp.class,
                popUpIntent("5551234567", Arrays.asList(10, 3), Arrays.asList("Lunch", "Coffee"))).create().start().resume().get();
        // Built without setup or idle, the lookup is still pending, so this first confirm must
        // write nothing: no unverified id and no rewards node.
        popUp.confirmReward(null);
        idle();
        assertEquals(null, read("unverifiedNumber/+15551234567"));
        assertEquals(null, read("unverifiedId"));
        assertEquals(null, read("rewards"));

        // After idle the lookup has found u9, so a second confirm files 1 point under u9 and
        // closes the pop-up.
        popUp.confirmReward(null);
        idle();
        assertTrue(popUp.isFinishing());
        assertEquals(1L, ((Map<?, ?>) ((Map<?, ?>) read("rewards/u9/cafe/pts")).values().iterator().next()).get("earn"));
    }

    /** Types the number on bizRewards, opened as the order console opens it, and follows to rewardPopUp. */
    private static rewardPopUp popUpFor(String number) {
        // Thresholds are passed out of order, Lunch 10 before Coffee 3, so every pop-up opened
        // here also goes through the sort.
        rewardPopUp popUp = Robolectric.buildActivity(rewardPopUp.class,
                popUpIntent(number, Arrays.asList(10, 3), Arrays.asList("Lunch", "Coffee"))).setup().get();
        idle();
        return popUp;
    }

    /** Types the number on bizRewards, opened with these rewards, and gives the intent it starts rewardPopUp with. */
    private static Intent popUpIntent(String number, List<Integer> points, List<String> descriptions) {
        // Thresholds and descriptions travel as parallel lists, index i of one matching index i of
        // the other.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bizRewards.class)
                .putExtra("requiredPoints", new ArrayList<>(points))
                .putExtra("pointDescriptions", new ArrayList<>(descriptions))
                .putExtra("bizUsername", "cafe")
                .putExtra("bizName", "Cafe");
        bizRewards counter = Robolectric.buildActivity(bizRewards.class, intent).setup().get();
        EditText field = counter.findViewById(R.id.rewardsNumber);
        for (char digit : number.toCharArray()) {
            field.append(String.valueOf(digit));
        }
        // The field is empty after the last digit, showing the counter took the whole number and
        // cleared it.
        assertEquals("", field.getText().toString());
        return shadowOf(counter).getNextStartedActivity();
    }

    private static String text(rewardPopUp popUp, int id) {
        return ((TextView) popUp.findViewById(id)).getText().toString();
    }
}
