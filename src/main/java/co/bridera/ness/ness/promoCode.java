/*
 * Lets a user see the credits they have earned and enter a friend's referral code. On creation it
 * reads the user's id, name, own discount code and any saved friend code from local preferences.
 * It then does one database read of the user's credits to fill three parallel lists that back the
 * list adapter. Entering a code starts a chain of single reads, each callback starting the next,
 * which ends either in showError or in saving the code locally and showing a confirmation dialog.
 * The progress bar stays visible from the start of that chain until either end is reached.
 */
package co.bridera.ness.ness;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class promoCode extends AppCompatActivity {
    /**
     * Root database reference. Every path below is built from it by joining strings with myID or
     * the typed code.
     */
    private DatabaseReference mDatabase;

    LinearLayout emptyStateLayout;
    ListView listView;
    promoCode_adapter adapter;

    LinearLayout friendCodeLayout;
    TextView friendCodeTextView;

    /**
     * The adapter holds these same lists, so loadEarnHistory adds to them and then calls
     * notifyDataSetChanged. An index in one list lines up with the same index in the other two.
     */
    ArrayList<String> rewardTitle = new ArrayList<String>();
    ArrayList<String> rewardDesc = new ArrayList<String>();
    ArrayList<String> rewardTime = new ArrayList<String>();

    EditText promoEditText;

    /**
     * The user's own code, loaded in onCreate. applyPromo rejects an entry equal to it as invalid.
     */
    String discountCode;
    String myID;
    String myName;

    ProgressBar searchProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_code);

        // Shows the up arrow, which onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        searchProgressBar = (ProgressBar) findViewById(R.id.searchProgressBar);

        friendCodeLayout = (LinearLayout) findViewById(R.id.friendCodeLayout);
        friendCodeTextView = (TextView) findViewById(R.id.friendCodeTextView);
        promoEditText = (EditText) findViewById(R.id.promoEditText);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new promoCode_adapter(this, rewardTitle, rewardDesc, rewardTime);
        listView.setAdapter(adapter);

        emptyStateLayout = (LinearLayout) findViewById(R.id.emptyPromoLayout);

        // Missing keys fall back to empty strings.
        SharedPreferences myDetails = getSharedPreferences("MyDetails",  MODE_PRIVATE);
        myID = myDetails.getString("myId", "");
        String myFirstName = myDetails.getString("fName", "");
        String myLastName = myDetails.getString("lName", "");

        String myFriendCode = myDetails.getString("friendCode", "");

        // A saved friend code means one was already applied, so it is shown; with none saved the
        // block is hidden.
        if (myFriendCode.equals("")) {
            friendCodeLayout.setVisibility(View.GONE);
        } else {
            friendCodeLayout.setVisibility(View.VISIBLE);
            friendCodeTextView.setText("Friend Code: " + myFriendCode);
        }

        // Joins first and last name with a space, so with both missing the result is a single
        // space.
        myName = myFirstName + " " + myLastName;

        discountCode = myDetails.getString("userDiscountCode", "");

        // Runs after myID is read and the adapter is attached, because the read path uses myID and
        // the callback updates the adapter.
        loadEarnHistory();

    }

    /**
     * Click handler, so it takes the clicked View. Checks run in this order: blank, own or unusable
     * code, then an existing referral, then whether the code exists, then no earlier orders. Each
     * step is an async single read that starts the next, and every failure goes through showError.
     */
    public void applyPromo (View view) {
        // Uppercasing first makes the user's typing case-insensitive: "ab12" and "AB12" both look
        // up userPromo/AB12.
        final String uppercasePromo = promoEditText.getText().toString().toUpperCase();

        // A code holding a character that database paths forbid names no stored code.
        if (uppercasePromo.equals("") || uppercasePromo.equals(discountCode)
                || uppercasePromo.matches(".*[.#$\\[\\]].*")) {
            showError("Please enter a valid referral code.");
        } else {
            // The keyboard is closed only after the entry passes the local checks.
            final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(promoEditText.getWindowToken(), 0);

            searchProgressBar.setVisibility(View.VISIBLE);

            // A referral node under the user means a code was already applied. Only when that node
            // is absent does the chain move on to look up the typed code.
            mDatabase.child("users/" + myID + "/referral").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()) {
                        showError("Sorry, you have already used a referral.");
                    } else {
                        // check if code exists in referral database
                        checkIfTypedCodeExists(uppercasePromo);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showError(databaseError.getMessage());
                }
            });

        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Reads credits/<myID> once. It expects an "earn" map whose children carry friend, friendId, a
     * timestamp in milliseconds, and amount.
     */
    private void loadEarnHistory() {
        mDatabase.child("credits/" + myID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    final HashMap creditsDic = (HashMap) dataSnapshot.getValue();

                    if (creditsDic.get("earn") != null) {
                        // has earned credit/s
                        final HashMap earnDic = (HashMap) creditsDic.get("earn");
                        // Only the values are used; the keys of the earn map are ignored. Because
                        // the map is a HashMap, rows come out in no defined order.
                        for (Object keyObject: earnDic.values()) {
                            final HashMap earnChildDic = (HashMap) keyObject;

                            // Entries without a friend field add no row.
                            if (earnChildDic.get("friend") != null) {
                                String friendName = earnChildDic.get("friend").toString();
                                String friendId = earnChildDic.get("friendId").toString();

                                // Date takes milliseconds since the epoch. The pattern formats it
                                // in the device's time zone as full month name, day and year.
                                long timeStamp = Long.parseLong(earnChildDic.get("timestamp").toString());
                                Date dateObj = new Date(timeStamp);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, y");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                String earnDate = dateFormat.format(dateObj);

                                String amount = earnChildDic.get("amount").toString();

                                // For an amount of 5, the title is "$5" followed by the credit
                                // label.
                                rewardTitle.add("$" + amount + " Ness Credit");

                                String displayName = friendName;
                                // When friendId equals the user's own id, the name shows alone.
                                // Any other id adds the suffix, so the line reads "<name> used
                                // your promo code!".
                                if (!friendId.equals(myID)) {
                                    displayName = friendName + " used your promo code!";
                                }

                                rewardDesc.add(displayName);
                                rewardTime.add("Earned on: " + earnDate);
                            }
                        }
                    }

                    // This only runs when the credits node exists. With no node at all, both views
                    // keep their layout defaults, which show the empty state.
                    if (rewardTitle.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyStateLayout.setVisibility(View.GONE);
                    } else {
                        listView.setVisibility(View.GONE);
                        emptyStateLayout.setVisibility(View.VISIBLE);
                    }

                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Every failing step ends here, so it hides the progress bar that applyPromo showed and then
     * opens a cancelable dialog whose Okay button just dismisses it.
     */
    private void showError(String errorMessage) {

        searchProgressBar.setVisibility(View.GONE);

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Promo Error");
        builder1.setMessage(errorMessage);
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

    private void checkIfTypedCodeExists (final String typedCode) {
        // userPromo maps a code to its owner's user id. Any stored value counts as a match and is
        // turned into a string to use as the friend id.
        mDatabase.child("userPromo/" + typedCode).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // check if first time order

                    String friendId = dataSnapshot.getValue().toString();

                    checkIfFirstOrderPlaced(typedCode, friendId);

                } else {
                    showError("Invalid referral code.");
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showError(databaseError.getMessage());
            }
        });
    }

    private void checkIfFirstOrderPlaced (final String typedCode, final String friendId) {
        // Any data under userOrders/<myID> means the user has ordered before, which makes the code
        // unusable.
        mDatabase.child("userOrders/" + myID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    // has made at least one order
                    showError("Promo is only valid for first time users.");
                } else {
                    // valid referral - save friend code
                    searchProgressBar.setVisibility(View.GONE);

                    // The code and the friend's id are saved in local preferences, and the app's
                    // fields reload from them; nothing is written to the database here.
                    SharedPreferences.Editor editor = getSharedPreferences("MyDetails", MODE_PRIVATE).edit();
                    editor.putString("friendCode", typedCode);
                    editor.putString("friendId", friendId);

                    // apply writes to disk in the background, but the in-memory preferences
                    // already hold the new values, so the reload on the next line reads them.
                    editor.apply();
                    ((globalOrderItem) getApplicationContext()).getUserDefault();

                    // friendCode is the same key onCreate checks, so the applied code keeps
                    // showing on later visits.
                    friendCodeLayout.setVisibility(View.VISIBLE);
                    friendCodeTextView.setText("Friends's Code: " + typedCode);
                    howItWorks();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                showError(databaseError.getMessage());
            }
        });
    }


    /**
     * Confirms a successful application. Like showError, it builds a cancelable dialog with one
     * Okay button.
     */
    private void howItWorks() {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Promo Code Applied");
        builder1.setMessage("Your friend will receive credits when you complete your first prepaid order!");
        builder1.setCancelable(true);
        builder1.setPositiveButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }

}
