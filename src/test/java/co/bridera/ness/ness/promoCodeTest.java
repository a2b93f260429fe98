/*
 * Robolectric tests for the promoCode screen, which lists referral credits earned by the signed-in
 * user and lets that user apply a friend's referral code. Every test starts from the same user
 * saved in the MyDetails preferences, plus a userPromo entry mapping code BOB301 to user u2. Each
 * test then seeds credits, orders or a saved referral in the database. It checks the credit list,
 * the dialog message that apply returns and the preferences the screen writes.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class promoCodeTest extends AppTest {
    private SharedPreferences prefs;
    private DatabaseReference db;

    @Before
    public void signedIn() {
        // The signed-in identity is user u1, whose own code is ANN300. commit() writes
        // synchronously, so the activity sees these values when it is created.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyDetails", 0);
        prefs.edit().putString("myId", "u1").putString("fName", "Ann").putString("lName", "Lee")
                .putString("userDiscountCode", "ANN300").commit();
        db = FirebaseDatabase.getInstance().getReference();
        // Codes are looked up by key under userPromo, with the owning user id as the value.
        db.child("userPromo/BOB301").setValue("u2");
    }

    @Test
    public void creditsListedAndFriendCodeApplied() {
        // Bob used Ann's code on his first prepaid order (written as place_order gives the credit)
        Map<String, Object> credit = new HashMap<>();
        credit.put("friend", "Bob Ray");
        credit.put("friendId", "u2");
        credit.put("amount", 3);
        credit.put("timestamp", 1699963200000L);
        // One earned credit of 3 for u1. Its row shows it as "$3 Ness Credit", with the friend's
        // name in the description and the timestamp as an earned date.
        db.child("credits/u1/earn/-o9").updateChildren(credit);

        promoCode promo = Robolectric.setupActivity(promoCode.class);
        idle();
        ListView list = promo.findViewById(R.id.listView);
        // With at least one credit the list is shown and the empty-state layout hidden;
        // ownUnknownAndLateCodesAreRefused checks the reverse.
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, promo.findViewById(R.id.emptyPromoLayout).getVisibility());
        assertEquals(1, list.getCount());
        // getView is called with no recycled view, which inflates the first row so its texts can
        // be read.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("$3 Ness Credit", text(row, R.id.promoTitleTV));
        assertEquals("Bob Ray used your promo code!", text(row, R.id.promoDescTV));
        assertEquals("Earned on: November 14, 2023", text(row, R.id.promoTimeTV));

        // Lowercase input is accepted: the code is saved uppercased as BOB301, together with its
        // owner id from userPromo.
        assertEquals("Your friend will receive credits when you complete your first prepaid order!", apply(promo, "bob301"));
        assertEquals("BOB301", prefs.getString("friendCode", null));
        assertEquals("u2", prefs.getString("friendId", null));
        assertEquals("Friends's Code: BOB301", text(promo.getWindow().getDecorView(), R.id.friendCodeTextView));

        // A fresh activity reads the saved friend code from preferences, shows the friend-code
        // layout and labels it "Friend Code".
        promoCode again = Robolectric.setupActivity(promoCode.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.friendCodeLayout).getVisibility());
        assertEquals("Friend Code: BOB301", text(again.getWindow().getDecorView(), R.id.friendCodeTextView));
    }

    @Test
    public void ownUnknownAndLateCodesAreRefused() {
        promoCode promo = Robolectric.setupActivity(promoCode.class);
        assertEquals(View.VISIBLE, promo.findViewById(R.id.emptyPromoLayout).getVisibility());
        // The user's own code, in any letter case, gets the same message as a malformed code.
        assertEquals("Please enter a valid referral code.", apply(promo, "ann300"));
        // A well-formed code with no userPromo entry is reported as invalid.
        assertEquals("Invalid referral code.", apply(promo, "ZED999"));
        assertEquals("Please enter a valid referral code.", apply(promo, "BOB.301"));

        // Once the user has a completed order, the code is refused as not first-time, and no
        // friend code is saved.
        db.child("userOrders/u1/-o1/status").setValue("done");
        assertEquals("Promo is only valid for first time users.", apply(promo, "BOB301"));
        assertEquals(null, prefs.getString("friendCode", null));
    }

    @Test
    public void alreadyReferredUserIsToldSo() {
        // after a first prepaid order with Carl's code, place_order saved the referral
        Map<String, Object> referral = new HashMap<>();
        referral.put("friendId", "u3");
        referral.put("friendCode", "CARL300");
        db.child("users/u1/referral").updateChildren(referral);
        // Both a saved referral and a completed order exist, yet the already-used message is
        // shown, so the referral check wins over the first-time check.
        db.child("userOrders/u1/-o1/status").setValue("done");

        promoCode promo = Robolectric.setupActivity(promoCode.class);
        assertEquals("Sorry, you have already used a referral.", apply(promo, "BOB301"));
    }

    /** Types the code, taps Apply and returns the message of the dialog that follows. */
    private static String apply(promoCode promo, String code) {
        ((EditText) promo.findViewById(R.id.promoEditText)).setText(code);
        clickText(promo, "Apply");
        idle();
        // The dialog is dismissed after reading, so no dialog from an earlier apply stays open
        // over the activity.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String message = text(dialog.getWindow().getDecorView(), android.R.id.message);
        dialog.dismiss();
        return message;
    }

    private static void clickText(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches by case-insensitive substring, and the first match is
        // clicked; get(0) throws if no view carries the label.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
