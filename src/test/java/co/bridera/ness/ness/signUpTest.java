/*
 * Walks both sign-up paths screen by screen: email, where signUp takes name, email, password and
 * number and signUp3 takes the texted code, and Facebook, where verify_email asks for an email the
 * account lacks, then verifyNumber and verify_code follow. Each screen is built from the intent
 * the previous one started, so a step that starts nothing breaks the chain. type() fills fields,
 * taps and reads the visible error; code() does the same on a code screen; assertSignedUp checks
 * everything a finished sign-up must leave. The refusal tests preload a used number and a used
 * email to reach each error in turn and confirm nothing lands under users.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.BackendServer;
import co.bridera.ness.ness.SignInSignUp.signUpWithEmail.signUp;
import co.bridera.ness.ness.SignInSignUp.signUpWithEmail.signUp3;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verifyNumber;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verify_code;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verify_email;

/** Sign-up by email (signUp, signUp3) and by Facebook (verify_email, verifyNumber, verify_code). */
public class signUpTest extends AppTest {
    /**
     * The order matches the text arguments given to type: first name, last name, email, password,
     * phone number.
     */
    private static final int[] SIGN_UP = {R.id.signUpFirstName, R.id.signUpLastName, R.id.signUpEmail, R.id.signUpPassword, R.id.signUpPhoneNumber};

    /** Types text into the fields, taps button and returns the error shown ("" if none). */
    private static String type(Activity screen, int[] fields, int button, int error, String... text) {
        // text must hold at least fields.length values; the i-th value goes into the i-th field.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) screen.findViewById(fields[i])).setText(text[i]);
        }
        screen.findViewById(button).performClick();
        idle();
        TextView shown = screen.findViewById(error);
        // A hidden error view counts as no error, so "" means the tap was accepted even if the
        // view still holds an older message.
        return shown.getVisibility() == View.VISIBLE ? shown.getText().toString() : "";
    }

    private static String code(Activity screen, String code) {
        // A code screen has a single field, so a single value is typed.
        return type(screen, new int[]{R.id.verifyCodeTextView}, R.id.verifyButton, R.id.signUpErrorPhoneCode, code);
    }

    /** An email account already using email, signed out. */
    private static void usedEmail(String email) {
        // idle lets the account creation complete before signing out, so the email is taken in
        // auth while no one is signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        FirebaseAuth.getInstance().signOut();
    }

    private static String wrongCode() {
        // Returns a six-digit code that always differs from the last one sent: 111111 when that
        // was 000000, otherwise 000000.
        return PhoneAuthProvider.lastCodeSent().equals("000000") ? "111111" : "000000";
    }

    /** Opens home's Profile tab, taps button and returns the screen home opens. */
    private static Intent fromProfile(int button) {
        home h = Robolectric.buildActivity(home.class).setup().get();
        ((ViewGroup) ((ViewGroup) h.findViewById(R.id.bottom_navigation)).getChildAt(0)).getChildAt(4).performClick();
        // Drops screens started during setup, so only the one opened by button is returned.
        shadowOf(h).clearNextStartedActivities();
        h.findViewById(button).performClick();
        // Polls because the screen may be started only after work on other threads finishes;
        // idleUntil fails after 10 s.
        idleUntil(() -> shadowOf(h).peekNextStartedActivity() != null);
        return shadowOf(h).getNextStartedActivity();
    }

    /** Checks the user record, number, sign-up bonus, saved sign-in and welcome mail of uid. */
    private static void assertSignedUp(Activity last, String uid, String email, String number) {
        idleUntil(() -> shadowOf(last).peekNextStartedActivity() != null);
        // A finished sign-up ends by opening home.
        assertEquals(home.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> user = (Map<String, Object>) read("users/" + uid);
        assertEquals(email, user.get("email"));
        // The ten typed digits are stored with a +1 prefix, e.g. 5551234567 becomes +15551234567.
        assertEquals(number, user.get("number"));
        // phoneNumber maps each stored number back to its owner's uid; a number already present
        // there is refused as in use, as the refusal tests show.
        assertEquals(uid, read("phoneNumber/" + number));
        Map<String, Object> earn = (Map<String, Object>) read("credits/" + uid + "/earn");
        // The key of the single earn entry is not known to the test, so the first value is taken;
        // its friend field names the bonus.
        assertEquals("Sign Up Bonus", ((Map<String, Object>) earn.values().iterator().next()).get("friend"));
        assertEquals(uid, RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).getString("myId", ""));
        // The welcome mail is sent through the back end on another thread, so the test waits until
        // a sent mail contains the address.
        idleUntil(() -> BackendServer.mails().contains(email));
    }

    @Test
    public void signUpByEmailCreatesTheUserAndGoesHome() {
        signUp screen = Robolectric.buildActivity(signUp.class, fromProfile(R.id.createAccountButton)).setup().get();
        // "" means no error showed and signUp started signUp3.
        assertEquals("", type(screen, SIGN_UP, R.id.sendCodeButton, R.id.signUpError, "Ann", "Lee", "ann@example.com", "secret1", "5551234567"));
        signUp3 code = Robolectric.buildActivity(signUp3.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        // Typing the code just sent makes the verification succeed.
        code(code, PhoneAuthProvider.lastCodeSent());
        // The uid is read from whoever the code step signed in.
        assertSignedUp(code, FirebaseAuth.getInstance().getCurrentUser().getUid(), "ann@example.com", "+15551234567");
    }

    @Test
    public void signUpRefusesBadFieldsAUsedNumberAWrongCodeAndAUsedEmail() {
        // Marks +15550000000 as taken by another uid.
        FirebaseDatabase.getInstance().getReference("phoneNumber/+15550000000").setValue("someone");
        usedEmail("ann@example.com");
        ((globalOrderItem) RuntimeEnvironment.getApplication()).loadFireBase(); // as home does
        signUp screen = Robolectric.buildActivity(signUp.class).setup().get();
        int b = R.id.sendCodeButton, e = R.id.signUpError;
        // Each case breaks one field of an otherwise valid set; 555123 has too few digits, and
        // 5550000000 becomes the preloaded +15550000000.
        assertEquals("Enter your first and last name.", type(screen, SIGN_UP, b, e, "", "Lee", "ann@example.com", "secret1", "5551234567"));
        assertEquals("Invalid email address.", type(screen, SIGN_UP, b, e, "Ann", "Lee", "ann@example", "secret1", "5551234567"));
        assertEquals("Password must be at least 6 characters.", type(screen, SIGN_UP, b, e, "Ann", "Lee", "ann@example.com", "12345", "5551234567"));
        assertEquals("Invalid phone number format.", type(screen, SIGN_UP, b, e, "Ann", "Lee", "ann@example.com", "secret1", "555123"));
        assertEquals("This phone number is currently in use.", type(screen, SIGN_UP, b, e, "Ann", "Lee", "ann@example.com", "secret1", "5550000000"));
        // None of the refused taps started signUp3.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The valid set passes here; the email already used in auth is refused only later, at the
        // code step.
        type(screen, SIGN_UP, b, e, "Ann", "Lee", "ann@example.com", "secret1", "5551234567");
        signUp3 code = Robolectric.buildActivity(signUp3.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("Code cannot be empty.", code(code, ""));
        // A wrong code fails verification; the right code then passes it, but creating the account
        // fails on the used email, with a message of its own.
        assertEquals("Error with sign up. Try again.", code(code, wrongCode()));
        assertEquals("Error with sign up. This email may already be in use.", code(code, PhoneAuthProvider.lastCodeSent()));
        assertTrue(code.findViewById(R.id.verifyButton).isEnabled());
        // No failure wrote anything under users.
        assertNull(read("users"));
        assertNull(shadowOf(code).getNextStartedActivity());
    }

    @Test
    public void facebookSignUpWithoutEmailAsksForEmailNumberAndCode() {
        // The Facebook account gives no email (the last argument is null), so signing in with it
        // leads to verify_email.
        LoginButton.setAccount("100000000000042", "Sam", "Rivera", null);
        Intent toEmail = fromProfile(R.id.login_button);
        // Read after fromProfile returns, once Facebook sign-in has signed this uid in.
        String fbUid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(verify_email.class.getName(), toEmail.getComponent().getClassName());
        verify_email email = Robolectric.buildActivity(verify_email.class, toEmail).setup().get();
        // Entering an email moves on to verifyNumber.
        type(email, new int[]{R.id.email}, R.id.nextButton, R.id.errorEmail, "sam@example.com");
        verifyNumber number = Robolectric.buildActivity(verifyNumber.class, shadowOf(email).getNextStartedActivity()).setup().get();
        type(number, new int[]{R.id.fbVerifyNumberEditText}, R.id.verifyButton, R.id.verifyErrorPhoneNumber, "5559876543");
        verify_code code = Robolectric.buildActivity(verify_code.class, shadowOf(number).getNextStartedActivity()).setup().get();
        code(code, PhoneAuthProvider.lastCodeSent());
        // the record lives under the Facebook account's uid, where home's Facebook sign-in looks
        assertSignedUp(code, fbUid, "sam@example.com", "+15559876543");
    }

    @Test
    public void facebookSignUpRefusesABadOrUsedNumberAWrongCodeAndAUsedEmail() {
        FirebaseDatabase.getInstance().getReference("phoneNumber/+15550000000").setValue("someone");
        usedEmail("sam@example.com");
        // Here Facebook gives an email, so home skips verify_email and hands it to verifyNumber as
        // the email extra.
        LoginButton.setAccount("100000000000044", "Sam", "Rivera", "sam@example.com");
        Intent toNumber = fromProfile(R.id.login_button);
        assertEquals("sam@example.com", toNumber.getStringExtra("email"));
        verifyNumber number = Robolectric.buildActivity(verifyNumber.class, toNumber).setup().get();
        int[] field = {R.id.fbVerifyNumberEditText};
        // Both the number in use and the dashed 555-123-45 are refused, and the button stays
        // usable with no screen started.
        assertEquals("This phone number is currently in use.", type(number, field, R.id.verifyButton, R.id.verifyErrorPhoneNumber, "5550000000"));
        assertEquals("Invalid phone number format.", type(number, field, R.id.verifyButton, R.id.verifyErrorPhoneNumber, "555-123-45"));
        assertTrue(number.findViewById(R.id.verifyButton).isEnabled());
        assertNull(shadowOf(number).getNextStartedActivity());
        type(number, field, R.id.verifyButton, R.id.verifyErrorPhoneNumber, "5559876543");
        verify_code code = Robolectric.buildActivity(verify_code.class, shadowOf(number).getNextStartedActivity()).setup().get();
        // The code step refuses a wrong code and then the used email with the same messages as the
        // email path.
        assertEquals("Error with sign up. Try again.", code(code, wrongCode()));
        assertEquals("Error with sign up. This email may already be in use.", code(code, PhoneAuthProvider.lastCodeSent()));
        assertTrue(code.findViewById(R.id.verifyButton).isEnabled());
        assertNull(read("users"));
    }

    @Test
    public void returningFacebookUserGoesStraightIn() throws Exception {
        LoginButton.setAccount("100000000000043", "Sam", "Rivera", "sam@example.com");
        // Signs in once with this account's credential only to learn its uid, then signs out
        // before writing its record.
        FirebaseAuth.getInstance().signInWithCredential(FacebookAuthProvider.getCredential("fbtoken_0_100000000000043"));
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        FirebaseAuth.getInstance().signOut();
        // A record already exists for the uid, with a token from another phone, so the login must
        // take the returning-user path.
        FirebaseDatabase.getInstance().getReference("users/" + uid).setValue(Map.of("email", "sam@example.com",
                "fName", "Sam", "lName", "Rivera", "number", "+15559876543", "profPic", "", "tokens", Map.of("otherPhone", true)));

        // A returning user goes straight home, skipping verify_email and verifyNumber.
        assertEquals(home.class.getName(), fromProfile(R.id.login_button).getComponent().getClassName());
        assertEquals(uid, RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).getString("myId", ""));
        // The customer id saved on the phone must match the one in the user's record.
        assertEquals(read("users/" + uid + "/customerId"), RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0).getString("myCustomerId", ""));
        // this phone's token is added beside the user's other phones
        assertEquals(true, read("users/" + uid + "/tokens/otherPhone"));
        assertEquals(true, read("users/" + uid + "/tokens/" + FirebaseInstanceId.getInstance().getToken()));
    }
}
