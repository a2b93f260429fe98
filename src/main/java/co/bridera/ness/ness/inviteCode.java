/*
 * Shows the user's referral code and lets them copy it, share it through the system share sheet,
 * or go on to inviteContacts with it. onCreate uses the code cached on the application object when
 * one is present. While that code still holds the "example.domain" default, it reads
 * users/<id>/discountCode from the database and, when nothing is stored there, builds a new code
 * from the first name. Each path that obtains a code ends in saveDiscountCodePreference, which
 * updates the shared field, the label and the "MyDetails" preferences together.
 */
package co.bridera.ness.ness;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;

public class inviteCode extends AppCompatActivity {
    TextView userTextView;
    globalOrderItem mApp;

    public void getStarted(View v){
        Intent intent = new Intent(getApplicationContext(), inviteContacts.class);
        // The code is passed as it stands, which is still the default if the database lookup
        // hasn't finished yet.
        intent.putExtra("userCode",mApp.userDiscountCode);
        startActivity(intent);
    }

    public void copyToPasteboard(View v){
        Toast.makeText(this, "Code copied", Toast.LENGTH_LONG).show();
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        String text;
        text = mApp.userDiscountCode;
        ClipData myClip = ClipData.newPlainText("Copied Text", text);
        myClipboard.setPrimaryClip(myClip);
    }

    public void shareCode(View v) {
        String theText = "Download the Ness and use my referral code: " + mApp.userDiscountCode;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Get $5 in Ness order credit!");
        sendIntent.putExtra(Intent.EXTRA_TEXT, theText);
        (this).startActivity(Intent.createChooser(sendIntent, ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);
        // onSupportNavigateUp handles the Up arrow and simply finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = ((globalOrderItem) getApplicationContext());

        userTextView = (TextView) findViewById(R.id.userCodeTextView);

        if (mApp.userDiscountCode.equals("example.domain")) {
            // This relies on mDatabase having been set by loadFireBase. The read happens once, and
            // the code label stays empty until it returns.
            mApp.mDatabase.child("users/" + mApp.myID+"/discountCode").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        String code = dataSnapshot.getValue().toString();
                        saveDiscountCodePreference(code);
                    } else {
                        // Characters that database paths forbid or read as a separator are left
                        // out of the name, so "J.R." gives codes starting "JR".
                        setUpDiscountCode(mApp.myFName.toUpperCase().replaceAll("[.#$\\[\\]/]", ""), mApp.myID);
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Toast.makeText(inviteCode.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                    // If the read fails, the error is shown and the screen closes rather than
                    // staying open without a code.
                    finish();
                }
            });
        } else {
            userTextView.setText("Code: " + mApp.userDiscountCode);
        }
    }

    /**
     * Numbers codes per first name: the count of users already listed under firstNameCodes/<name>
     * is added to 300, and that number follows the name.
     */
    private void setUpDiscountCode(String name, final String myId) {
        final String myName = name;

        mApp.mDatabase.child("firstNameCodes/"+name).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // For the name "JR", the first user gets "JR300"; with two users already listed,
                // the next gets "JR302".
                Integer childCount = dataSnapshot.exists() ? 300 + (int)dataSnapshot.getChildrenCount(): 300;
                String code = myName + childCount.toString();
                HashMap<String,Object> nameEntry = new HashMap<>();
                nameEntry.put(myId,true);
                HashMap<String,Object> codeOwner = new HashMap<>();
                codeOwner.put(code,myId);
                // Three writes that are not awaited follow: the code on the user's record, the
                // user's id under the name so the next count is one higher, and a code-to-user
                // entry under userPromo.
                mApp.mDatabase.child("users/"+ myId+"/discountCode").setValue(code);
                mApp.mDatabase.child("firstNameCodes/" +myName).updateChildren(nameEntry);
                mApp.mDatabase.child("userPromo/").updateChildren(codeOwner);
                saveDiscountCodePreference(code);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Toast.makeText(inviteCode.this, databaseError.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    private void saveDiscountCodePreference(String code) {
        mApp.userDiscountCode = code;
        userTextView.setText("Code: " + mApp.userDiscountCode);
        // This is the same "MyDetails" file and key that globalOrderItem.getUserDefault reads, so
        // the code is reused on later launches.
        SharedPreferences sharedPref = getSharedPreferences( "MyDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("userDiscountCode", code);
        editor.apply();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
