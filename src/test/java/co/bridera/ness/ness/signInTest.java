/*
 * Drives the email sign-in screen end to end and checks what a successful sign-in leaves behind:
 * the uid and customer id saved in the MyDetails preferences, this phone's token under the user's
 * record, and the next screen started. Each test first makes the account with account(), which
 * signs out again, so the screen starts with no one signed in. A failed sign-in must save nothing
 * and start no screen. Sign-in begun from checkout must hand back to altSignInOptions rather than
 * open home.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import co.bridera.ness.ness.SignInSignUp.altSignInOptions;
import co.bridera.ness.ness.SignInSignUp.signIn;

/** Email sign-in, from home's Profile tab and from checkout (altSignInOptions). */
public class signInTest extends AppTest {

    /** An email account with a user record (with customerId unless null); returns its uid, signed out. */
    private static String account(String customerId) {
        // Creating the account also signs it in; idle lets the completion run before the uid is
        // read, and signOut then leaves the test with no one signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        // Map.of gives an immutable map, so it is copied into a HashMap before customerId can be
        // added to it.
        Map<String, Object> user = new HashMap<>(Map.of("email", "ann@example.com", "fName", "Ann", "lName", "Lee",
                "number", "+15551234567", "profPic", ""));
        if (customerId != null) {
            user.put("customerId", customerId);
        }
        FirebaseDatabase.getInstance().getReference("users/" + uid).setValue(user);
        idle();
        return uid;
    }

    private static signIn typeAndSignIn(Intent intent, String email, String password) {
        signIn screen = Robolectric.buildActivity(signIn.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.signInEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.signInPassword)).setText(password);
        // The click starts the sign-in; idle runs the work it posts to the main looper, so the
        // error text and any started screen are in place when this returns.
        screen.findViewById(R.id.signInButton).performClick();
        idle();
        return screen;
    }

    private static home profileTab(Intent intent) {
        home h = Robolectric.buildActivity(home.class, intent).setup().get();
        ((ViewGroup) ((ViewGroup) h.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(4).performClick();
        // Drops the screens started during setup, so the next getNextStartedActivity returns only
        // what the tab's buttons open.
        shadowOf(h).clearNextStartedActivities();
        return h;
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests read the signed-in user's details from this file name.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0);
    }

    @Test
    public void signInWithEmailShowsTheUserAtHome() {
        String uid = account("cus_1");
        home h = profileTab(new Intent());
        h.findViewById(R.id.signInButton).performClick();
        signIn screen = typeAndSignIn(shadowOf(h).getNextStartedActivity(), "ann@example.com", "secret1");
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(home.class.getName(), next.getComponent().getClassName());
        assertEquals(uid, prefs().getString("myId", ""));
        assertEquals("cus_1", prefs().getString("myCustomerId", ""));
        // The key is this phone's instance-id token, stored as true under the user's record.
        assertEquals(true, read("users/" + uid + "/tokens/" + FirebaseInstanceId.getInstance().getToken()));
        // The home intent that signIn started is opened on its Profile tab, which shows fName and
        // lName joined by a space.
        assertEquals("Ann Lee", ((TextView) profileTab(next).findViewById(R.id.usersName)).getText().toString());
    }

    @Test
    public void signInCreatesTheBackEndCustomerWhenTheUserHasNone() {
        String uid = account(null);
        signIn screen = typeAndSignIn(new Intent(), "ann@example.com", "secret1");
        // The user has no customerId, so sign-in has one made by the back end, off the main
        // thread; the test polls the record until it appears.
        idleUntil(() -> read("users/" + uid + "/customerId") != null);
        assertTrue(prefs().getString("myCustomerId", "").startsWith("cus_"));
        assertEquals(read("users/" + uid + "/customerId"), prefs().getString("myCustomerId", ""));
        assertEquals(home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsOrAWrongPasswordShowAnError() {
        account("cus_1");
        // An empty password is refused with its own message before any check of the password
        // itself.
        signIn screen = typeAndSignIn(new Intent(), "ann@example.com", "");
        assertEquals("Enter your email and password.", ((TextView) screen.findViewById(R.id.signInError)).getText().toString());
        screen = typeAndSignIn(new Intent(), "ann@example.com", "wrong12");
        assertEquals("Incorrect email or password.", ((TextView) screen.findViewById(R.id.signInError)).getText().toString());
        // After the wrong password the button is usable again, no myId was saved and no screen was
        // started.
        assertTrue(screen.findViewById(R.id.signInButton).isEnabled());
        assertEquals("", prefs().getString("myId", ""));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void signInFromCheckoutReturnsThereSignedIn() {
        String uid = account("cus_1");
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        app.loadFireBase(); // as home did before checkout
        app.getUserDefault();
        assertEquals("", app.myID);
        // confirm_order_viewController opens it so when no one is signed in
        ActivityController<altSignInOptions> alt = Robolectric.buildActivity(altSignInOptions.class).setup();
        alt.get().findViewById(R.id.signInButton).performClick();
        Intent toSignIn = shadowOf(alt.get()).getNextStartedActivity();
        // Pauses and stops altSignInOptions as a phone does when signIn covers it, so restart and
        // resume later run its return path.
        alt.pause().stop();
        signIn screen = typeAndSignIn(toSignIn, "ann@example.com", "secret1");
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(screen).getNextStartedActivity()); // not home

        // On return altSignInOptions is expected to finish, with app.myID now the new uid and
        // globalSignedInFromAlt back to false.
        alt.restart().resume();
        assertTrue(alt.get().isFinishing());
        assertEquals(uid, app.myID);
        assertFalse(app.globalSignedInFromAlt);
    }
}
