/*
 * Drives the inviteCode screen for a signed-in user u1 named Ann and checks the referral code it
 * shows and writes. Each test seeds database entries, starts the activity, waits with idle(), then
 * asserts on the code label and on values read back under users, userPromo and firstNameCodes. The
 * first test also follows the code through the clipboard, the share chooser and the intent that
 * opens inviteContacts.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

public class inviteCodeTest extends AppTest {
    private globalOrderItem app;

    @Before
    public void signedIn() {
        // The test application is the app's globalOrderItem, whose database handle and user fields
        // the tests read and write.
        app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // commit() writes the prefs synchronously, so they are in place before getUserDefault()
        // below; the period test changes fName and calls getUserDefault() again for the same
        // reason.
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", "u1").putString("fName", "Ann")
                .putString("lName", "Lee").commit();
        app.loadFireBase();
        app.getUserDefault();
    }

    @Test
    public void makesCodeThenCopiesSharesAndInvites() {
        // two Anns already hold codes
        app.mDatabase.child("firstNameCodes/ANN/u7").setValue(true);
        app.mDatabase.child("firstNameCodes/ANN/u8").setValue(true);

        inviteCode invite = Robolectric.setupActivity(inviteCode.class);
        idle();
        TextView code = invite.findViewById(R.id.userCodeTextView);
        // ANN302 goes with the two holders seeded above, while the period test, with no holders
        // seeded, expects 300 as the number part.
        assertEquals("Code: ANN302", code.getText().toString());
        assertEquals("ANN302", read("users/u1/discountCode"));
        assertEquals("u1", read("userPromo/ANN302"));
        assertEquals(true, read("firstNameCodes/ANN/u1"));
        assertEquals("ANN302", app.getSharedPreferences("MyDetails", 0).getString("userDiscountCode", null));

        // A tap on the label puts the bare code, without the Code: prefix, on the clipboard and
        // shows a toast.
        code.performClick();
        assertEquals("Code copied", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ANN302", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clickText(invite, "Share Code");
        // Share Code starts a chooser, and the real send intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download the Ness and use my referral code: ANN302", share.getStringExtra(Intent.EXTRA_TEXT));

        clickText(invite, "Invite Contacts");
        Intent contacts = shadowOf(invite).getNextStartedActivity();
        assertEquals(inviteContacts.class.getName(), contacts.getComponent().getClassName());
        assertEquals("ANN302", contacts.getStringExtra("userCode"));
    }

    @Test
    public void codeKeptOnTheServerIsShownNotRemade() {
        // A code already stored for u1 must be shown as it is; the empty userPromo/ANN301 shows no
        // further code was made.
        app.mDatabase.child("users/u1/discountCode").setValue("ANN300");
        app.mDatabase.child("firstNameCodes/ANN/u1").setValue(true);

        inviteCode invite = Robolectric.setupActivity(inviteCode.class);
        idle();
        assertEquals("Code: ANN300", ((TextView) invite.findViewById(R.id.userCodeTextView)).getText().toString());
        assertEquals(null, read("userPromo/ANN301"));
        assertEquals("ANN300", app.userDiscountCode);
    }

    @Test
    public void nameWithPeriodsGivesACodeWithoutThem() {
        app.getSharedPreferences("MyDetails", 0).edit().putString("fName", "J.R.").commit();
        app.getUserDefault();

        inviteCode invite = Robolectric.setupActivity(inviteCode.class);
        idle();
        // The periods are dropped from J.R. both in the shown code and in the firstNameCodes key.
        assertEquals("Code: JR300", ((TextView) invite.findViewById(R.id.userCodeTextView)).getText().toString());
        assertEquals("u1", read("userPromo/JR300"));
        assertEquals(true, read("firstNameCodes/JR/u1"));
    }

    /**
     * Finds views whose text matches the label and clicks the first; with no match get(0) throws
     * and the test fails.
     */
    private static void clickText(android.app.Activity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }
}
