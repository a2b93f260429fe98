/*
 * Checks the first-run gallery screen: it shows three pages, and leaving it for home records the
 * tutorial flag in MyDetails and finishes the screen. A later launch then sees the flag and goes
 * straight to home.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Initial_ScreenTest extends AppTest {

    @Test
    public void galleryThenHomeAndSecondLaunchSkipsIt() {
        Initial_Screen first = Robolectric.setupActivity(Initial_Screen.class);
        LinearLayout gallery = first.findViewById(R.id.gallery);
        assertEquals(3, gallery.getChildCount());
        assertEquals("NO CALLS. NO WAITING.", ((TextView) gallery.getChildAt(1).findViewById(R.id.descripText)).getText().toString());

        // goToHome is called directly, with no view, as the button's click would call it.
        first.goToHome(null);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(home.class.getName(), next.getComponent().getClassName());
        assertTrue(first.getSharedPreferences("MyDetails", 0).getBoolean("tutorial", false));
        assertTrue(first.isFinishing());

        // Preferences persist within the test, so this second launch reads the flag written above.
        Initial_Screen second = Robolectric.setupActivity(Initial_Screen.class);
        assertEquals(home.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertTrue(second.isFinishing());
    }
}
