/*
 * Tests business sign-up. bizCreateAccount checks the email, phone and password, stores an
 * application under the +1 phone number and moves to bizCreateAccount2, which checks the texted
 * code and creates the user; home then sends that business user on to myBusinesses. The second
 * test covers the rejections and the third only opens the info screens.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.bridera.ness.ness.bizOrdering.myBusinesses;
import co.bridera.ness.ness.bizOrdering.ness_catch_all;

public class bizCreateAccountTest extends AppTest {

    @Test
    public void signUpVerifiesThePhoneAndHomeSendsTheBusinessToMyBusinesses() {
        bizCreateAccount first = Robolectric.setupActivity(bizCreateAccount.class);
        // The ten digits are stored under "+1" plus the number, so 5551234567 becomes
        // bizUserApplication/+15551234567.
        fill(first, "owner@cafe.example", "5551234567", "secret123");
        idle();
        assertEquals("owner@cafe.example", read("bizUserApplication/+15551234567/email"));

        Intent step2 = shadowOf(first).getNextStartedActivity();
        assertEquals(bizCreateAccount2.class.getName(), step2.getComponent().getClassName());
        final bizCreateAccount2 second = Robolectric.buildActivity(bizCreateAccount2.class, step2).setup().get();
        idle();
        ((EditText) second.findViewById(R.id.verifyCodeTextView)).setText(PhoneAuthProvider.lastCodeSent());
        second.findViewById(R.id.verifyButton).performClick();
        // Verification runs on back-end threads, so the test waits until an activity is started
        // instead of idling once.
        idleUntil(() -> shadowOf(second).peekNextStartedActivity() != null);

        Intent toHome = shadowOf(second).getNextStartedActivity();
        assertEquals(home.class.getName(), toHome.getComponent().getClassName());
        // The uid saved in MyDetails must match both the phone index and the users record, whose
        // customerId, created during sign-up, starts with cus_.
        String uid = second.getSharedPreferences("MyDetails", 0).getString("myId", "");
        assertEquals(uid, read("phoneNumber/+15551234567"));
        assertEquals("owner@cafe.example", read("users/" + uid + "/email"));
        assertTrue(read("users/" + uid + "/customerId").toString().startsWith("cus_"));

        // Home is started with the intent from verification and at once forwards to myBusinesses
        // with isBiz set.
        home h = Robolectric.buildActivity(home.class, toHome).setup().get();
        Intent next = shadowOf(h).getNextStartedActivity();
        assertEquals(myBusinesses.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isBiz", false));
    }

    @Test
    public void takenOrPunctuatedPhoneAndShortPasswordStopTheSignUp() {
        // Reserves the number first so the third attempt reaches the in-use check.
        FirebaseDatabase.getInstance().getReference("phoneNumber/+15551234567").setValue("someone");
        idle();
        bizCreateAccount a = Robolectric.setupActivity(bizCreateAccount.class);

        // A five-character password fails while the phone error stays hidden.
        fill(a, "owner@cafe.example", "5551234567", "short");
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.signUpErrorPassword).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.signUpErrorPhoneNumber).getVisibility());

        // the phone keypad also types dots, which no database path may hold
        fill(a, "owner@cafe.example", "555.123.45", "secret123");
        idle();
        TextView phoneError = a.findViewById(R.id.signUpErrorPhoneNumber);
        assertEquals("Invalid phone number format.", phoneError.getText().toString());
        assertEquals(View.VISIBLE, phoneError.getVisibility());
        // The progress bar stays hidden after a rejected format.
        assertEquals(View.GONE, a.findViewById(R.id.signUpProgressBar).getVisibility());

        fill(a, "owner@cafe.example", "5551234567", "secret123");
        idle();
        assertEquals("This phone number is currently in use.", phoneError.getText().toString());
        assertEquals(View.VISIBLE, phoneError.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.signUpErrorPassword).getVisibility());
        // None of the three attempts wrote an application or left the screen.
        assertNull(read("bizUserApplication"));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void infoScreensOpen() {
        assertFalse(Robolectric.setupActivity(newBizInfo.class).isFinishing());
        assertFalse(Robolectric.setupActivity(taxRate.class).isFinishing());
        assertFalse(Robolectric.setupActivity(ness_catch_all.class).isFinishing());
    }

    private static void fill(bizCreateAccount a, String email, String phone, String pass) {
        ((EditText) a.findViewById(R.id.emailTextField)).setText(email);
        ((EditText) a.findViewById(R.id.newPhoneNumberTextField)).setText(phone);
        ((EditText) a.findViewById(R.id.signUpPasswordTextField)).setText(pass);
        // Calls the sign-up button's handler directly, with no view.
        a.createAccount(null);
    }
}
