/*
 * Exercises the inviteContacts screen with a fake contacts provider: asking for READ_CONTACTS,
 * listing one row per phone number, picking numbers for an SMS invite, sharing the code and
 * opening the referral terms. ContactsDouble is registered under the contacts authority so the
 * activity's queries reach it. The activity starts with userCode ANN302, which every message
 * asserted here must carry. All steps share one activity, so later ones depend on the state
 * earlier ones leave, such as the granted permission.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

public class inviteContactsTest extends AppTest {

    /** The phone's contacts: Bob with two numbers, Cy with one, Dee with none. */
    public static class ContactsDouble extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Queries on the contacts table get all three people, including Dee, whose
            // HAS_PHONE_NUMBER is 0.
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[] {1, "Bob Ray", 1});
                contacts.addRow(new Object[] {2, "Cy Ng", 1});
                contacts.addRow(new Object[] {3, "Dee Fox", 0});
                return contacts;
            }
            // Any other URI is answered as the phone table, holding only the numbers of the
            // contact asked for.
            MatrixCursor phones = new MatrixCursor(new String[] {Phone.CONTACT_ID, Phone.NUMBER});
            for (String[] phone : new String[][] {{"1", "555-0101"}, {"1", "555-0102"}, {"2", "555-0200"}}) {
                // A number matches only when the selection is exactly "contact_id = ?" and its
                // contact id string equals args[0]; with any other selection the && stops before
                // args is read, so no rows come back and a null args is never touched.
                if ((Phone.CONTACT_ID + " = ?").equals(selection) && phone[0].equals(args[0])) {
                    phones.addRow(phone);
                }
            }
            return phones;
        }

        /**
         * onCreate returns true so the provider counts as started; the remaining methods do
         * nothing and return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactsAfterPermissionThenSmsInviteShareAndTerms() {
        // Registers ContactsDouble for ContactsContract.AUTHORITY, so content resolver queries for
        // contacts in this test are answered by it.
        Robolectric.setupContentProvider(ContactsDouble.class, ContactsContract.AUTHORITY);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), inviteContacts.class).putExtra("userCode", "ANN302");
        // setup() runs the activity through create, start and resume; the controller is kept for
        // the pause and resume later on.
        ActivityController<inviteContacts> controller = Robolectric.buildActivity(inviteContacts.class, start).setup();
        inviteContacts invite = controller.get();
        ListView list = invite.findViewById(R.id.listView);
        View send = invite.findViewById(R.id.sendInviteButton);
        // Before access is granted the request panel shows and the list stays hidden.
        assertEquals(View.VISIBLE, invite.findViewById(R.id.requestAccessLayout).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // "Allow Contacts" asks for READ_CONTACTS; the person allows it
        clickText(invite, "Allow Contacts");
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(invite).getLastRequestedPermission().requestedPermissions[0]);
        // The permission is granted in the shadow application first, then the result callback is
        // called by hand with request code 1 and a grant result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        invite.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, invite.findViewById(R.id.requestAccessLayout).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Three rows, not three people: Bob's two numbers give two rows, Cy's one number gives one
        // and Dee, with no number, gives none.
        assertEquals(3, list.getCount());
        assertRow(list, 0, "Bob Ray", "555-0101");
        assertRow(list, 1, "Bob Ray", "555-0102");
        assertRow(list, 2, "Cy Ng", "555-0200");

        // picking two numbers (and one picked and dropped) shows Send Invite, which opens the SMS app
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, send.getVisibility());
        // Tapping row 1 a second time drops 555-0102, leaving 555-0101 and 555-0200 picked.
        list.performItemClick(null, 1, 1);
        send.performClick();
        Intent sms = shadowOf(invite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        String to = sms.getData().getSchemeSpecificPart();
        // The recipient part is each picked number followed by a semicolon; both orders are
        // accepted, so the test does not fix the order of the picks.
        assertTrue(to.equals("555-0101;555-0200;") || to.equals("555-0200;555-0101;"));
        assertEquals("Get $5 in order credit! Download the Ness app and use my referral code: ANN302", sms.getStringExtra("sms_body"));

        // back from the SMS app the picks are cleared
        controller.pause().resume();
        assertEquals(View.GONE, send.getVisibility());

        clickText(invite, "Share Link");
        // Share Link also starts a chooser, whose EXTRA_INTENT holds the text with the same code.
        Intent share = shadowOf(invite).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Download the Ness and use my referral code: ANN302", share.getStringExtra(Intent.EXTRA_TEXT));

        // How It Works -> See Terms opens promoTerms
        clickText(invite, "How It Works");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent terms = shadowOf(invite).getNextStartedActivity();
        assertEquals(promoTerms.class.getName(), terms.getComponent().getClassName());
        // The terms screen is built from the very intent that was started, and exactly one view
        // showing REFERRAL TERMS must be found on it.
        promoTerms termsScreen = Robolectric.buildActivity(promoTerms.class, terms).setup().get();
        assertEquals(1, find(termsScreen, "REFERRAL TERMS").size());
    }

    /**
     * getView with a null convertView builds a fresh row, so the texts are checked without the
     * list having to lay out.
     */
    private static void assertRow(ListView list, int row, String name, String number) {
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(name, ((TextView) view.findViewById(R.id.contact_name)).getText().toString());
        assertEquals(number, ((TextView) view.findViewById(R.id.contact_number)).getText().toString());
    }

    private static void clickText(android.app.Activity activity, String label) {
        find(activity, label).get(0).performClick();
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT collects matching views under the decor view; an
     * empty list means none matched.
     */
    private static ArrayList<View> find(android.app.Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
