package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class userReward_detailTest extends AppTest {

    @Test
    public void redeemAStampRewardThenShowItToStaff() {
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "u1").putString("fName", "Ann").commit();
        app.loadFireBase();
        app.getUserDefault();
        Map<String, Object> reward = new HashMap<>();
        reward.put("toggle", true);
        reward.put("items/r1/description", "Free coffee");
        reward.put("items/r1/points", 5);
        reward.put("items/r2/description", "Free lunch");
        reward.put("items/r2/points", 12);
        app.mDatabase.child("biz/beancafe/reward").updateChildren(reward);

        Intent open = new Intent(app, userReward_detail.class).putExtra("bizUsername", "beancafe")
                .putExtra("bizName", "Bean Cafe").putExtra("bizImg", "").putExtra("currentPoints", 7);
        userReward_detail detail = Robolectric.buildActivity(userReward_detail.class, open).setup().get();
        idle();
        ListView stamps = detail.findViewById(R.id.stampsListview);
        assertEquals(2, stamps.getCount());

        // 7 points: the lunch shows its tally, the coffee can be redeemed
        View lunch = stamps.getAdapter().getView(1, null, stamps);
        assertEquals("Free lunch", text(lunch, R.id.rewardDescrip));
        assertEquals("7 out of 12", text(lunch, R.id.stampTotals));
        assertEquals(View.GONE, lunch.findViewById(R.id.redeemButton).getVisibility());
        assertEquals(7, ((ProgressBar) lunch.findViewById(R.id.progBar)).getProgress());

        View coffee = stamps.getAdapter().getView(0, null, stamps);
        assertEquals("When you buy 5", text(coffee, R.id.requiredStamps));
        assertEquals(View.GONE, coffee.findViewById(R.id.stampTotals).getVisibility());
        coffee.findViewById(R.id.redeemButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Map<String, Object> pts = (Map<String, Object>) read("rewards/u1/beancafe/pts");
        assertEquals(1, pts.size());
        Map<String, Object> entry = (Map<String, Object>) pts.values().iterator().next();
        assertEquals(5L, entry.get("redeem"));
        assertEquals("r1", entry.get("rewardId"));
        assertEquals(Long.class, entry.get("timestamp").getClass());

        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(stampTime.class.getName(), next.getComponent().getClassName());
        stampTime shown = Robolectric.buildActivity(stampTime.class, next).setup().get();
        assertEquals("Free coffee", text(shown.getWindow().getDecorView(), R.id.rewardDescriptionTextView));
        assertEquals(true, text(shown.getWindow().getDecorView(), R.id.redeemTimeTextView).startsWith("Redeemed "));
    }

    @Test
    public void rewardsWithoutAToggleShowNoStamps() {
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        app.loadFireBase();
        Map<String, Object> reward = new HashMap<>();
        reward.put("items/r1/description", "Free coffee");
        reward.put("items/r1/points", 5);
        app.mDatabase.child("biz/teahouse/reward").updateChildren(reward);

        Intent open = new Intent(app, userReward_detail.class).putExtra("bizUsername", "teahouse")
                .putExtra("bizName", "Tea House").putExtra("bizImg", "").putExtra("currentPoints", 7);
        userReward_detail detail = Robolectric.buildActivity(userReward_detail.class, open).setup().get();
        idle();
        assertEquals(0, ((ListView) detail.findViewById(R.id.stampsListview)).getCount());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
