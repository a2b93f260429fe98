/*
 * Robolectric tests cover the passcode screen that guards a business profile and the missed-orders
 * list, both opened with a username extra through open(). Passcode tests seed biz/<user>/code,
 * type digits one by one with type(), and check whether bizProfile is started; the missed-orders
 * test seeds one order and checks the row's formatted fields and the empty-state text.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import co.bridera.ness.ness.bizOrdering.bizProfile;
import co.bridera.ness.ness.bizOrdering.code;
import co.bridera.ness.ness.bizOrdering.missedOrders;

public class codeTest extends AppTest {

    @Test
    public void rightPasscodeOpensTheBusinessProfile() {
        Map<String, Object> biz = new HashMap<>();
        biz.put("name", "Cafe");
        biz.put("tax", 0.08);
        biz.put("code", "1234");
        FirebaseDatabase.getInstance().getReference("biz/cafe").setValue(biz);
        FirebaseDatabase.getInstance().getReference("androidVersion/v").setValue("1.0");
        idle();

        code gate = open(code.class, "cafe");
        // The profile starts from typing alone; no button is pressed.
        type(gate, "1234");
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(bizProfile.class.getName(), next.getComponent().getClassName());
        bizProfile profile = Robolectric.buildActivity(bizProfile.class, next).setup().get();
        idle();
        assertEquals("Cafe", ((TextView) profile.findViewById(R.id.restaurantName)).getText().toString());
    }

    @Test
    public void wrongPasscodeVibratesAndClears() {
        // Only the code is seeded, here as a number, since a wrong entry needs no business data.
        FirebaseDatabase.getInstance().getReference("biz/cafe/code").setValue(1234L);
        idle();

        code gate = open(code.class, "cafe");
        type(gate, "1235");
        // A wrong entry of 1235 starts nothing, empties the field and vibrates for 150 ms.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertEquals("", ((EditText) gate.findViewById(R.id.textCode)).getText().toString());
        assertEquals(150, shadowOf((Vibrator) gate.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void missedOrdersListsTheBusinessMissedOrders() {
        Map<String, Object> order = new HashMap<>();
        order.put("name", "Ann");
        order.put("number", "+15551234567");
        order.put("timestamp", 1700000000000L);
        order.put("img", "");
        order.put("id", "u9");
        Map<String, Object> items = new HashMap<>();
        // Quantities 2 and 1 across two items give the 3 items text, so this row sums quantities
        // rather than counting entries.
        items.put("i1", Collections.singletonMap("quantity", 2L));
        items.put("i2", Collections.singletonMap("quantity", 1L));
        order.put("order", items);
        FirebaseDatabase.getInstance().getReference("biz/cafe/missedOrders/o1").setValue(order);
        idle();

        missedOrders screen = open(missedOrders.class, "cafe");
        ListView list = screen.findViewById(R.id.missedOrdersListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.userName)).getText().toString());
        // The stored +1 number is shown split into area code, exchange and line.
        assertEquals("+1 (555) 123-4567", ((TextView) row.findViewById(R.id.userNumber)).getText().toString());
        assertEquals("3 items", ((TextView) row.findViewById(R.id.itemsCount)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.noMissedOrdersText).getVisibility());

        // A username with no missed orders shows the empty-state text instead.
        missedOrders none = open(missedOrders.class, "deli");
        assertEquals(View.VISIBLE, none.findViewById(R.id.noMissedOrdersText).getVisibility());
    }

    /**
     * Both screens tested read the username from the username extra; setup runs create through
     * visible and idle() is called before returning.
     */
    private static <T extends android.app.Activity> T open(Class<T> screen, String username) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("username", username);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Digits are appended singly so the field sees each one, as typing would.
     */
    private static void type(code gate, String digits) {
        EditText field = gate.findViewById(R.id.textCode);
        for (char digit : digits.toCharArray()) {
            field.append(String.valueOf(digit));
        }
    }
}
