/*
 * Checks whether a business number is already stored. On create, the whole biz node is read once
 * into a map from each stored number to its business name. A search formats a ten-digit entry as
 * "(XXX) XXX-XXXX" and looks it up in that map. A search made before the read completes finds an
 * empty map and reports the number as absent.
 */
package co.bridera.ness.ness;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;

public class search_restaurants extends AppCompatActivity {
    DatabaseReference myDatabase;
    ArrayList<String> phoneNumbers = new ArrayList<>();
    /**
     * Keyed by the number string exactly as stored, so lookups must use the same formatting.
     */
    HashMap<String, String> bizDic = new HashMap<>();
    EditText textField;
    TextView response;

    public void search(View view) {
        String phone = textField.getText().toString();

        // Only the length is checked, so non-digit characters of the right length are still
        // formatted and looked up.
        if (phone.length() != 10) {
            response.setText("INVALID PHONE NUMBER LENGTH");
            response.setTextColor(Color.parseColor("#DB4437"));
        } else {
            // Format as "(XXX) XXX-XXXX" to match the stored numbers
            phone = new StringBuilder(phone).insert(phone.length() - 4, "-").toString();
            // Trace for "5551234567": inserting "-" at index 6 gives "555123-4567", inserting ") "
            // at index 3 gives "555) 123-4567", and the prefix gives "(555) 123-4567".
            phone = "(" + new StringBuilder(phone).insert(3, ") ").toString();

            if (bizDic.get(phone) != null) {
                response.setText(bizDic.get(phone) + ", ALREADY exists...");
                response.setTextColor(Color.parseColor("#DB4437"));
            } else {
                response.setText(phone + " DOES NOT exist!");
                response.setTextColor(Color.parseColor("#0F9D58"));
            }

            // The field is cleared only after a search of valid length; input of the wrong length
            // is left in place for editing.
            textField.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_restaurants);

        textField = (EditText) findViewById(R.id.phone_edit_text);
        response = (TextView) findViewById(R.id.response);

        response.setText("Loading List...");

        myDatabase = FirebaseDatabase.getInstance().getReference();
        // A single read; businesses added later are not seen until the screen is recreated.
        myDatabase.child("biz").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        // Entries without a number are skipped.
                        if (ds.child("number").getValue() != null) {
                            // A business saved without a name is shown by its number
                            String bizName = ds.child("name").exists() ? ds.child("name").getValue().toString() : ds.child("number").getValue().toString();
                            String num = ds.child("number").getValue().toString();
                            // When several businesses share a number, the last one read keeps its
                            // name in the map, while the list holds the number once for each of
                            // them.
                            bizDic.put(num, bizName);
                            phoneNumbers.add(num);
                        }
                    }
                    // If the biz node is absent, the status stays at "Loading List...".
                    response.setText("Ready for Search");
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // A cancelled read is only logged, and the status text is left unchanged.
                Log.i("Got cancelled", "");
            }
        });
    }
}
