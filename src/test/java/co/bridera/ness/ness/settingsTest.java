/*
 * Tests the settings screen reached from the home screen's profile tab: the legal rows open the
 * terms and privacy screens, and signing out clears the Firebase user and the saved id and returns
 * to home with the signed-out profile controls showing. A settings screen opened while signed out
 * hides the sign-out button, and the terms choice and rewards screens are checked only to start.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class settingsTest extends AppTest {

    private static home profileTab(Intent intent) {
        home h = Robolectric.buildActivity(home.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) h.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(4).performClick();
        // Clears starts recorded so far so the next getNextStartedActivity sees only what follows.
        shadowOf(h).clearNextStartedActivities();
        return h;
    }

    /** The settings row showing text (the rows have no ids). */
    private static View row(settings screen, String text) {
        // The rows are the TextView children of the first view under the content root; the cast
        // assumes every child is a TextView.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        // Fails the test, naming the text, when no row shows it.
        throw new AssertionError(text);
    }

    @Test
    public void legalPagesOpenAndSignOutShowsTheSignedOutProfile() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        // Saves the signed-in user's id and details where the screens read them, so the profile
        // tab shows the signed-in view.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).edit()
                .putString("myId", FirebaseAuth.getInstance().getCurrentUser().getUid()).putString("fName", "Ann")
                .putString("lName", "Lee").putString("email", "ann@example.com").putString("myCustomerId", "cus_1").commit();
        home h = profileTab(new Intent());
        h.findViewById(R.id.settings).performClick();
        // settings is built from the intent the profile's settings button started.
        settings screen = Robolectric.buildActivity(settings.class, shadowOf(h).getNextStartedActivity()).setup().get();

        row(screen, "Terms of Use").performClick();
        tOS terms = Robolectric.buildActivity(tOS.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) terms.findViewById(R.id.termsTextView)).getText().toString().startsWith("Last updated"));
        row(screen, "Privacy Policy").performClick();
        privacyPolicy privacy = Robolectric.buildActivity(privacyPolicy.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertTrue(((TextView) privacy.findViewById(R.id.privacyTextView)).getText().toString().contains("USER CONSENT"));

        // Sign out must clear the Firebase user and the saved id, then start home.
        screen.findViewById(R.id.signOutButton).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).getString("myId", ""));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(home.class.getName(), next.getComponent().getClassName());
        // The home intent started by sign out is opened on its profile tab to check the signed-out
        // controls.
        home after = profileTab(next);
        assertEquals(View.VISIBLE, after.findViewById(R.id.signInButton).getVisibility());
        assertEquals(View.VISIBLE, after.findViewById(R.id.createAccountButton).getVisibility());
        assertEquals(View.VISIBLE, after.findViewById(R.id.login_button).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.usersName).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.myCreditCards).getVisibility());

        // Built with no intent after sign out, so the sign-out button is hidden.
        settings signedOut = Robolectric.setupActivity(settings.class);
        assertEquals(View.GONE, signedOut.findViewById(R.id.signOutButton).getVisibility());
    }

    @Test
    public void termsChoiceAndRewardsOpen() {
        // Only checks that each screen starts and has a content view.
        assertTrue(Robolectric.setupActivity(termsChoice.class).findViewById(android.R.id.content) != null);
        assertTrue(Robolectric.setupActivity(rewards.class).findViewById(android.R.id.content) != null);
    }
}
