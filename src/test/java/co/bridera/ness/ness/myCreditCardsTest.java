/*
 * Tests the saved-card screens, myCreditCards, addCreditCard and edit_credit_card, for a signed-in
 * user with a payment customer created through HerokuService. Setup signs up with FirebaseAuth,
 * creates the customer and stores uid, names, email and customer id in MyDetails before the app
 * loads them. Tests add cards through the backend or by typing them, then use idleUntil to wait
 * for the list to reach a row count. They check the default card label, kept in three places that
 * assertDefault compares. Other tests cover refused input, the slashes, spaces and card icons the
 * text watchers manage, and deleting cards.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import co.bridera.ness.ness.UserPaymentMethods.addCreditCard;
import co.bridera.ness.ness.UserPaymentMethods.edit_credit_card;
import co.bridera.ness.ness.UserPaymentMethods.myCreditCards;

import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import retrofit2.Retrofit;

public class myCreditCardsTest extends AppTest {
    /**
     * A two-digit year three years ahead, so typed expiries stay in the future; %100 keeps two
     * digits and %02d zero-pads, so 5 becomes 05.
     */
    private static final String YY = String.format("%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);
    private globalOrderItem app;
    private String uid, customer;

    @Before
    public void signedInCustomer() throws Exception {
        // The sign-up completes asynchronously, so idle() runs before getCurrentUser() is read.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret123");
        idle();
        uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The backend creates the payment customer, and the id in its JSON reply becomes
        // myCustomerId.
        customer = new JSONObject(backend().createAccount("ann@example.com").execute().body().string()).getString("id");
        app = (globalOrderItem) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyDetails", 0).edit().putString("myId", uid).putString("fName", "Ann")
                .putString("lName", "Lee").putString("email", "ann@example.com").putString("myCustomerId", customer).commit();
        // The prefs are committed before loadFireBase and getUserDefault so the app picks up this
        // user.
        app.loadFireBase();
        app.getUserDefault();
    }

    @Test
    public void listAddMakeDefault() throws Exception {
        // Cards added by token go straight through the backend, without the add screen.
        backend().addCreditCard("tok_0_4242_4_2030_Visa", customer).execute();
        ActivityController<myCreditCards> controller = Robolectric.buildActivity(myCreditCards.class).setup();
        myCreditCards list = controller.get();
        ListView listView = list.findViewById(R.id.myCCListView);
        // The list has two rows besides the cards: with one card the count is 3, row 1 is the card
        // and row 2 the add row.
        idleUntil(() -> listView.getAdapter().getCount() == 3);
        assertCard(listView, 1, "•••• 4242", true);
        assertDefault("Visa 4242");

        // the add row opens addCreditCard; a MasterCard is typed in and saved
        listView.performItemClick(null, 2, 2);
        addCreditCard add = Robolectric.buildActivity(addCreditCard.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Month 08 of the future year; the number comes back grouped by four with spaces.
        typeCard(add, "5555555555554444", "08" + YY, "123", "94107");
        assertEquals("5555 5555 5555 4444", text(add, R.id.cardNumEditText));
        Button save = add.findViewById(R.id.saveCCButton);
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving waits on the network, so the test waits for the screen to finish rather than for
        // a fixed time.
        idleUntil(add::isFinishing);

        // Pause and resume stand for the return to the list, which reloads the cards; with two
        // cards the count is 4.
        controller.pause().resume();
        idleUntil(() -> listView.getAdapter().getCount() == 4);
        assertCard(listView, 1, "•••• 4242", true);
        assertCard(listView, 2, "•••• 4444", false);

        // the MasterCard row opens edit_credit_card, whose menu makes it the default
        listView.performItemClick(null, 2, 2);
        // Row 2 is now the MasterCard, and its started intent builds the edit screen.
        Intent editIntent = shadowOf(list).getNextStartedActivity();
        edit_credit_card edit = Robolectric.buildActivity(edit_credit_card.class, editIntent).setup().get();
        // The edit screen masks all but the last four digits and shows the year with four digits.
        assertEquals("•••• •••• •••• 4444", text(edit, R.id.cardNum));
        assertEquals("08/20" + YY, text(edit, R.id.expDate));
        shadowOf(edit).clickMenuItem(R.id.setDefault);
        idleUntil(edit::isFinishing);

        controller.pause().resume();
        idleUntil(() -> listView.getAdapter().getCount() == 4);
        // After the next reload the default marker has moved from the Visa to the MasterCard.
        assertCard(listView, 1, "•••• 4242", false);
        assertCard(listView, 2, "•••• 4444", true);
        assertDefault("MasterCard 4444");
    }

    @Test
    public void fromCheckoutNewCardBecomesDefaultLabelAndSkipIsOffered() throws Exception {
        // fromConfirm and payLater mark an add from checkout; the saved card becomes the default
        // without the list being opened.
        Intent fromCheckout = new Intent(app, addCreditCard.class).putExtra("fromConfirm", true).putExtra("payLater", true);
        addCreditCard add = Robolectric.buildActivity(addCreditCard.class, fromCheckout).setup().get();
        typeCard(add, "4242424242424242", "12" + YY, "321", "10001");
        add.findViewById(R.id.saveCCButton).performClick();
        idleUntil(add::isFinishing);
        assertDefault("Visa 4242");

        addCreditCard skip = Robolectric.buildActivity(addCreditCard.class, fromCheckout).setup().get();
        idle();
        // The toolbar menu of an add from checkout offers Skip.
        assertTrue(actionBar(skip).getMenu().findItem(R.id.skip) != null);
        // Skip asks for confirmation; accepting sets globalSkipCC on the app and closes the
        // screen.
        shadowOf(skip).clickMenuItem(R.id.skip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.globalSkipCC);
        assertTrue(skip.isFinishing());
    }

    @Test
    public void invalidNumberOrExpiryIsRefusedBeforeAnyRequest() throws Exception {
        addCreditCard add = Robolectric.setupActivity(addCreditCard.class);
        // The number differs from the valid 4242 4242 4242 4242 only in its last digit: Save still
        // enables, but pressing it only shows the toast and the screen stays open.
        typeCard(add, "4242424242424241", "08" + YY, "123", "94107");
        assertTrue(add.findViewById(R.id.saveCCButton).isEnabled());
        add.findViewById(R.id.saveCCButton).performClick();
        idle();
        assertEquals("Please enter a valid credit card.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ShadowToast.reset();
        ((EditText) add.findViewById(R.id.cardNumEditText)).setText("");
        ((EditText) add.findViewById(R.id.expEditText)).setText("");
        // Only number and expiry were cleared, so CVV 123 and ZIP 94107 from above remain and the
        // refusal comes from the expiry 0120.
        typeCard(add, "4242424242424242", "0120", "", "");
        add.findViewById(R.id.saveCCButton).performClick();
        idle();
        assertEquals("Please enter a valid credit card.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        // a one-digit month typed with its slash: the slash is added again after it
        ShadowToast.reset();
        ((EditText) add.findViewById(R.id.expEditText)).setText("");
        typeCard(add, "", "1/" + YY, "", "");
        // The field ends as 1//YY, and Save, though enabled, is refused.
        assertEquals("1//" + YY, text(add, R.id.expEditText));
        assertTrue(add.findViewById(R.id.saveCCButton).isEnabled());
        add.findViewById(R.id.saveCCButton).performClick();
        idle();
        assertEquals("Please enter a valid credit card.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // The customer has no sources, so none of the three refused tries sent a card to the
        // backend.
        assertEquals(0, new JSONObject(backend().retrieveCustomer(customer).execute().body().string())
                .getJSONObject("sources").getJSONArray("data").length());
    }

    @Test
    public void backspaceGoesBackPastTheAddedSlashAndSpace() {
        addCreditCard add = Robolectric.setupActivity(addCreditCard.class);
        EditText expiry = add.findViewById(R.id.expEditText);
        typeCard(add, "", "07", "", "");
        // After a two-digit month the slash is added; one backspace removes it and the next
        // removes a digit.
        assertEquals("07/", expiry.getText().toString());
        backspace(expiry);
        assertEquals("07", expiry.getText().toString());
        backspace(expiry);
        assertEquals("0", expiry.getText().toString());

        // "6011" shows the Discover icon; after typing a fifth digit and deleting back to "601"
        // the plain card icon returns
        EditText number = add.findViewById(R.id.cardNumEditText);
        ImageView icon = add.findViewById(R.id.ccCardImg);
        typeCard(add, "60115", "", "", "");
        // A space follows each group of four digits; one backspace from 6011 5 removes the 5 and
        // the space together.
        assertEquals("6011 5", number.getText().toString());
        assertEquals(R.drawable.discover, shadowOf(icon.getDrawable()).getCreatedFromResId());
        backspace(number);
        assertEquals("6011", number.getText().toString());
        backspace(number);
        assertEquals("601", number.getText().toString());
        assertEquals(R.drawable.cc, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingTheListWhileItReloadsAfterReturningKeepsItWorking() throws Exception {
        backend().addCreditCard("tok_0_4242_4_2030_Visa", customer).execute();
        ActivityController<myCreditCards> controller = Robolectric.buildActivity(myCreditCards.class).setup();
        myCreditCards list = controller.get();
        ListView listView = list.findViewById(R.id.myCCListView);
        idleUntil(() -> listView.getAdapter().getCount() == 3);

        // back from another screen, the Add row is tapped before the cards have been fetched again
        controller.pause().resume();
        // With one card the add row is child 2; it gets raw touch events five pixels in from its
        // left edge and halfway down, so the tap passes through the list's own touch handling
        // while the reload is pending.
        View addRow = listView.getChildAt(2);
        float x = addRow.getLeft() + 5, y = addRow.getTop() + addRow.getHeight() / 2f;
        listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // The reload still ends with the same three rows, the card still default and the list
        // screen still open.
        idleUntil(() -> listView.getAdapter().getCount() == 3);
        assertCard(listView, 1, "•••• 4242", true);
        assertFalse(list.isFinishing());
    }

    @Test
    public void deletingTheDefaultCardMovesOrClearsTheLabel() throws Exception {
        backend().addCreditCard("tok_0_4242_4_2030_Visa", customer).execute();
        backend().addCreditCard("tok_0_4444_5_2030_MasterCard", customer).execute();
        ActivityController<myCreditCards> controller = Robolectric.buildActivity(myCreditCards.class).setup();
        myCreditCards list = controller.get();
        ListView listView = list.findViewById(R.id.myCCListView);
        idleUntil(() -> listView.getAdapter().getCount() == 4);
        assertDefault("Visa 4242");

        // Each round deletes the card in row 1: after the first round the MasterCard is left and
        // becomes the default, after the second no card is left and the label stays null.
        for (String left : new String[] {"MasterCard 4444", null}) {
            listView.performItemClick(null, 1, 1);
            edit_credit_card edit = Robolectric.buildActivity(edit_credit_card.class, shadowOf(list).getNextStartedActivity()).setup().get();
            shadowOf(edit).clickMenuItem(R.id.delete);
            idleUntil(edit::isFinishing);
            // Right after a delete the label is cleared everywhere: empty in the app, absent in
            // prefs and database.
            assertEquals("", app.myDefaultCC);
            assertDefault(null);

            // The row count to wait for is taken before the reload: one fewer than now.
            int rows = listView.getCount() - 1;
            controller.pause().resume();
            idleUntil(() -> listView.getCount() == rows);
            assertDefault(left);
        }
        // Only the two non-card rows remain.
        assertEquals(2, listView.getCount());
    }

    /** The label in the app, the MyDetails prefs and users/<uid>/defaultCC (null: none). */
    private void assertDefault(String label) {
        SharedPreferences prefs = app.getSharedPreferences("MyDetails", 0);
        assertEquals(label, prefs.getString("defaultCC", null));
        assertEquals(label, read("users/" + uid + "/defaultCC"));
        // The app field is compared only when a label is expected, since after a delete it holds
        // an empty string, not null.
        if (label != null) {
            assertEquals(label, app.myDefaultCC);
        }
    }

    /**
     * Rows are built with getView and a null convertView; the default card is the one whose
     * selectedCard marker is visible.
     */
    private static void assertCard(ListView listView, int row, String number, boolean isDefault) {
        View view = listView.getAdapter().getView(row, null, listView);
        assertEquals(number, ((TextView) view.findViewById(R.id.ccNum)).getText().toString());
        assertEquals(isDefault, view.findViewById(R.id.selectedCard).getVisibility() == View.VISIBLE);
    }

    /** Types each field a key at a time, as the text watchers see a person type. */
    private static void typeCard(addCreditCard add, String number, String expiry, String cvv, String zip) {
        int[] ids = {R.id.cardNumEditText, R.id.expEditText, R.id.cvvEditText, R.id.zipEditText};
        String[] texts = {number, expiry, cvv, zip};
        for (int i = 0; i < ids.length; i++) {
            EditText field = add.findViewById(ids[i]);
            // An empty string appends nothing and leaves that field as it is.
            for (char c : texts[i].toCharArray()) {
                field.append(String.valueOf(c));
            }
        }
    }

    private static void backspace(EditText field) {
        int length = field.getText().length();
        // Removes the last character; the field must not be empty, since length - 1 would then be
        // -1.
        field.getText().delete(length - 1, length);
    }

    private static Toolbar actionBar(android.app.Activity activity) {
        // Finds the appcompat toolbar by its action_bar id so its menu can be inspected.
        return activity.findViewById(androidx.appcompat.R.id.action_bar);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static HerokuService backend() {
        // A Retrofit client with no converter, so calls return raw response bodies, read here with
        // body().string().
        return new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build().create(HerokuService.class);
    }
}
