/*
 * Checks the phone lookup screen against business records: a ten-digit number matching a saved
 * business number reports that business and clears the field, an unmatched one is echoed in (555)
 * 000-0000 form, and any other length is rejected with the input kept.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;

public class search_restaurantsTest extends AppTest {

    @Test
    public void tellsWhetherATenDigitPhoneIsAlreadyABusiness() {
        FirebaseDatabase.getInstance().getReference("biz/joes/name").setValue("Joe's");
        FirebaseDatabase.getInstance().getReference("biz/joes/number").setValue("(555) 123-4567");
        // A business saved with no number, so the lookup must pass over a record that lacks the
        // field.
        FirebaseDatabase.getInstance().getReference("biz/nonumber/name").setValue("No Number");
        search_restaurants screen = Robolectric.setupActivity(search_restaurants.class);
        idle();
        EditText phone = screen.findViewById(R.id.phone_edit_text);
        TextView response = screen.findViewById(R.id.response);
        assertEquals("Ready for Search", response.getText().toString());

        // Plain digits must match the stored formatted number (555) 123-4567.
        phone.setText("5551234567");
        screen.search(null);
        assertEquals("Joe's, ALREADY exists...", response.getText().toString());
        assertEquals("", phone.getText().toString());

        phone.setText("5550000000");
        screen.search(null);
        assertEquals("(555) 000-0000 DOES NOT exist!", response.getText().toString());

        // Nine digits, one short, fails the length check before any lookup.
        phone.setText("555123456");
        screen.search(null);
        assertEquals("INVALID PHONE NUMBER LENGTH", response.getText().toString());
        assertEquals("555123456", phone.getText().toString());
    }
}
