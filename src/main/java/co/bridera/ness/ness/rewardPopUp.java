/*
 * Lets a business add stamps to, or redeem rewards from, a customer identified by a ten-digit
 * number that is always stored with a "+1" prefix. onCreate reads the reward tiers and business
 * details from the intent, sorts the tiers by cost, and starts an asynchronous lookup chain. The
 * chain checks phoneNumber/, then unverifiedNumber/, then rewards/<uid>/<bizUsername>, and from
 * these it sets user, isVerified and the displayed balance. confirmReward and redeemReward each
 * write a point entry as one multi-path update and close the screen only on success. When the
 * customer is verified, they are then sent a push notification to every token stored under their
 * user record. Until the lookup sets user, earning does nothing.
 */
package co.bridera.ness.ness;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class rewardPopUp extends AppCompatActivity {
    private DatabaseReference mDatabase;
    /**
     * bizUsername is the key under rewards/<uid> for this business; bizName is written beside it
     * and used in notification text.
     */
    private String bizName, bizUsername;
    ListView listView;
    String phoneNumber;
    Button redeemButton, addTabButton, redeemTabButton;
    TextView rewardNum, currentPoints, redeemLine, addLine;
    LinearLayout addOptions, addAmountLayer;
    rewardPopUpListAdapter adapter;

    /**
     * requiredPoints and pointDescriptions are kept in the same sorted order, and selectedRewards
     * holds one checked flag per row; all three lists are shared by reference with the list
     * adapter.
     */
    ArrayList<Integer> requiredPoints = new ArrayList<>();
    ArrayList<String> pointDescriptions = new ArrayList<>();
    ArrayList<Boolean> selectedRewards = new ArrayList<>();

    /**
     * Null until the lookup finishes, "unknown" when the number is in neither number table, and
     * otherwise the customer's uid read from the database.
     */
    String user;
    /**
     * Number of points to add, kept at 1 or more.
     */
    Integer stampNum = 1;
    /**
     * selectedRewardPoints is the sum of the costs of the checked rows; customerPoints is the
     * balance computed by showData.
     */
    Integer selectedRewardPoints, customerPoints;
    Boolean isVerified;

    /**
     * These start at 0 and false because they are compared through unboxing, for example
     * selectedRewardPoints == 0, which would throw on null. customerPoints stays 0 when the
     * customer has no history here.
     */
    public rewardPopUp() {
        selectedRewardPoints = 0;
        customerPoints = 0;
        isVerified = false;
    }

    /**
     * Has no upper bound.
     */
    public void increaseNum(View view) {
        stampNum += 1;
        rewardNum.setText(String.valueOf(stampNum));
    }

    /**
     * The floor of 1 means an earn entry is never zero.
     */
    public void decreaseNum(View view) {
        if (stampNum > 1) {
            stampNum -= 1;
            rewardNum.setText(String.valueOf(stampNum));
        }
    }

    /**
     * Shows the add-points controls and hides the reward list and redeem button.
     */
    public void selectAddButton(View view) {
        redeemLine.setVisibility(View.GONE);
        addLine.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        addOptions.setVisibility(View.VISIBLE);
        addAmountLayer.setVisibility(View.VISIBLE);
    }

    /**
     * The redeem button is enabled only when something is selected and the total fits the balance.
     * For example, with a balance of 50 and rewards costing 30 and 40 both checked, 70 > 50
     * disables it.
     */
    public void selectRedeemButton(View view) {
        redeemLine.setVisibility(View.VISIBLE);
        addLine.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        redeemButton.setVisibility(View.VISIBLE);
        if ((selectedRewardPoints == 0) || (selectedRewardPoints > customerPoints)) {
            redeemButton.setBackgroundColor(Color.parseColor("#d6d7d7"));
            redeemButton.setEnabled(false);
        } else {
            redeemButton.setBackgroundColor(Color.parseColor("#FF9602"));
            redeemButton.setEnabled(true);
        }
        addOptions.setVisibility(View.GONE);
        addAmountLayer.setVisibility(View.GONE);
    }

    /**
     * A tap before the lookup chain has set user is ignored.
     */
    public void confirmReward(View view) {
        if (user == null) {
            return;
        }
        // push().getKey() only generates a unique, time-ordered key on the client and writes
        // nothing; the key names the new point entry.
        String pushKey = mDatabase.child("id").push().getKey();

        // For an unknown number a new id is generated, and the number-to-id mapping, the
        // id-to-number mapping and the first point entry are written in one updateChildren call,
        // so they are applied together.
        if (user.equals("unknown")) {
            String newUserId = mDatabase.child("id").push().getKey();

            Map<String, Object> childUpdates = new HashMap<>();
            // The key uses the same "+1" form that checkNumber's fallback query reads, so the next
            // lookup of this number finds the new id.
            childUpdates.put("unverifiedNumber/+1" + phoneNumber, newUserId);
            childUpdates.put("unverifiedId/" + newUserId, "+1" + phoneNumber);

            Map<String, Object> myMap = new HashMap<>();
            myMap.put("earn", stampNum);
            // The server fills in its own time when the write is applied.
            myMap.put("timestamp", ServerValue.TIMESTAMP);
            childUpdates.put("rewards/" + newUserId + "/" + bizUsername + "/pts/" + pushKey, myMap);
            childUpdates.put("rewards/" + newUserId + "/" + bizUsername + "/name", bizName);
            // The screen closes only when the write succeeded; on error it stays open with its
            // state unchanged.
            mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference databaseReference) {
                    if (error == null) {
                        finish();
                    }
                }
            });
        } else {
            Map<String, Object> myMap = new HashMap<>();
            myMap.put("earn", stampNum);
            myMap.put("timestamp", ServerValue.TIMESTAMP);
            Map<String, Object> childUpdates2 = new HashMap<>();
            childUpdates2.put("rewards/" + user + "/" + bizUsername + "/pts/" + pushKey, myMap);
            childUpdates2.put("rewards/" + user + "/" + bizUsername + "/name", bizName);
            mDatabase.updateChildren(childUpdates2, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError error, DatabaseReference databaseReference) {
                    if (error == null) {
                        // Only verified customers are notified, since device tokens are read from
                        // users/<uid>, which this screen only looks up for numbers found under
                        // phoneNumber/.
                        if (isVerified == true) {
                            getTokens("You earned " + stampNum.toString() + " points from " + bizName + ".");
                        }
                        finish();
                    }
                }
            });
        }
    }

    /**
     * Writes a "redeem" entry for the summed cost of all checked rows; showData subtracts such
     * entries when computing the balance.
     */
    public void redeemReward(View view) {
        String pushKey = mDatabase.child("id").push().getKey();
        Map<String, Object> myMap = new HashMap<>();
        myMap.put("redeem", selectedRewardPoints);
        myMap.put("timestamp", ServerValue.TIMESTAMP);
        Map<String, Object> childUpdates2 = new HashMap<>();
        childUpdates2.put("rewards/" + user + "/" + bizUsername + "/pts/" + pushKey, myMap);
        childUpdates2.put("rewards/" + user + "/" + bizUsername + "/name", bizName);
        mDatabase.updateChildren(childUpdates2, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference databaseReference) {
                if (error == null) {
                    if (isVerified == true) {
                        getTokens("You redeemed a reward from " + bizName + ".");
                    }
                    finish();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_pop_up);
        // Empty defaults make the sorting loop run zero times when the intent carries no extras.
        ArrayList<Integer> storedReqPoints = new ArrayList<>();
        ArrayList<String> storedPointDescriptions = new ArrayList<>();
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            storedReqPoints = (ArrayList<Integer>) getIntent().getSerializableExtra("requiredPoints");
            storedPointDescriptions = extras.getStringArrayList("pointDescriptions");
            phoneNumber = extras.getString("number");
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
        }

        // Insertion sort by required points, ascending, that moves each description together with
        // its cost. For stored costs [50, 20, 30]: i=0 gives [50]; 20 < 50 goes to the front,
        // giving [20, 50]; 30 scans from index 1, stops before 50, and is inserted at 1, giving
        // [20, 30, 50]. Because the scan continues while costs are >=, equal costs keep their
        // original order. Each entry also adds one unchecked flag.
        for (int i = 0; i < storedReqPoints.size(); i++) {
            selectedRewards.add(false);
            if (i == 0) {
                requiredPoints.add(storedReqPoints.get(i));
                pointDescriptions.add(storedPointDescriptions.get(i));
            } else {
                if (requiredPoints.size() > 0) {
                    if (storedReqPoints.get(i) < requiredPoints.get(0)) {
                        requiredPoints.add(0, storedReqPoints.get(i));
                        pointDescriptions.add(0, storedPointDescriptions.get(i));
                    } else {
                        int at = 1;
                        while (at < requiredPoints.size() && storedReqPoints.get(i) >= requiredPoints.get(at)) {
                            at++;
                        }
                        requiredPoints.add(at, storedReqPoints.get(i));
                        pointDescriptions.add(at, storedPointDescriptions.get(i));
                    }
                }
            }
        }

        addLine = findViewById(R.id.addLine);
        redeemLine = findViewById(R.id.redeemLine);
        // The screen opens on the add tab: the redeem underline, the list and the redeem button
        // start hidden.
        redeemLine.setVisibility(View.GONE);

        TextView rewardsNumberTextView = (TextView) findViewById(R.id.rewardsNumberTextView);
        rewardsNumberTextView.setText("+1" + phoneNumber);

        currentPoints = (TextView) findViewById(R.id.currentPoints);
        rewardNum = (TextView) findViewById(R.id.rewardNum);
        redeemButton = (Button) findViewById(R.id.redeemButton);
        listView = (ListView) findViewById(R.id.rewardListView);
        addTabButton = (Button) findViewById(R.id.addButton);
        redeemTabButton = (Button) findViewById(R.id.redeemTabButton);

        addOptions = (LinearLayout) findViewById(R.id.addOptions);
        addAmountLayer = (LinearLayout) findViewById(R.id.addAmountLayout);

        listView.setVisibility(View.GONE);
        redeemButton.setVisibility(View.GONE);
        redeemButton.setEnabled(false);

        adapter = new rewardPopUpListAdapter(this, requiredPoints, pointDescriptions, selectedRewards);
        listView.setAdapter(adapter);
        // Each tap toggles the row and adjusts the running total. With a balance of 40, tapping a
        // 20-point row gives 20 and enables the button; then tapping a 30-point row gives 50 and
        // disables it. notifyDataSetChanged redraws the check icons from selectedRewards.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (selectedRewards.get(i) == true) {
                    selectedRewards.set(i, false);
                    selectedRewardPoints = selectedRewardPoints - requiredPoints.get(i);
                } else {
                    selectedRewards.set(i, true);
                    selectedRewardPoints = selectedRewardPoints + requiredPoints.get(i);
                }
                redeemButton.setText("Redeem (" + selectedRewardPoints.toString() + ")");
                System.out.println(selectedRewardPoints);
                System.out.println(customerPoints);
                if ((selectedRewardPoints == 0) || (selectedRewardPoints > customerPoints)) {
                    System.out.println("gochu1");
                    redeemButton.setBackgroundColor(Color.parseColor("#d6d7d7"));
                    redeemButton.setEnabled(false);
                } else {
                    System.out.println("gochu2");
                    redeemButton.setBackgroundColor(Color.parseColor("#FF9602"));
                    redeemButton.setEnabled(true);
                }
                adapter.notifyDataSetChanged();
            }
        });

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Starts the lookup chain with verified numbers; the callbacks continue in checkNumber.
        Query query = mDatabase.child("phoneNumber/" + "+1" + phoneNumber);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                checkNumber(dataSnapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The snapshot's value is taken as the customer's uid. isVerified is set right after the
     * history query starts, before its result arrives.
     */
    private void checkNumber(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            checkRewardHistory(dataSnapshot.getValue().toString());
            isVerified = true;
        } else {
            // A number not found among verified users is tried among numbers that earlier earns
            // registered.
            Query query = mDatabase.child("unverifiedNumber/" + "+1" + phoneNumber);
            query.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    isVerified = false;
                    checkUnverifiedNumber(dataSnapshot);
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }

    private void checkUnverifiedNumber(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            checkRewardHistory(dataSnapshot.getValue().toString());
        } else {
            // Neither table has the number, so confirmReward will create the unverified records on
            // the first earn.
            user = "unknown";
            currentPoints.setText("Points: 0");
        }
    }

    /**
     * user is set before the history read, so earning works even before the balance is shown.
     */
    private void checkRewardHistory(String uid) {
        user = uid;
        Query query = mDatabase.child("rewards/" + uid + "/" + bizUsername);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                showData(dataSnapshot);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The balance is the sum of earn values minus redeem values across all pts entries; an entry
     * holding both counts only as an earn. For example, earn 3, earn 2 and redeem 4 give 1. When
     * no history exists, customerPoints keeps its initial 0.
     */
    private void showData(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            Integer totalPoints = 0;
            for (DataSnapshot ds : dataSnapshot.child("pts").getChildren()) {
                if (ds.child("earn").exists()) {
                    totalPoints += Integer.valueOf(ds.child("earn").getValue().toString());
                } else if (ds.child("redeem").exists()) {
                    totalPoints -= Integer.valueOf(ds.child("redeem").getValue().toString());
                }
            }
            customerPoints = totalPoints;
            currentPoints.setText("Points: " + totalPoints.toString());
        } else {
            currentPoints.setText("Points: 0");
        }
    }

    /**
     * Reads users/<user>/tokens once and passes the result, together with the message, to the
     * two-argument showData.
     */
    private void getTokens(String message) {
        mDatabase.child("users/" + user + "/tokens").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                showData(dataSnapshot, message);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * The device tokens are the child keys, not their values; a user with no tokens yields an
     * empty list, which is still passed on.
     */
    private void showData(DataSnapshot dataSnapshot, String message) {
        List<String> theTokens = new ArrayList<>();
        for (DataSnapshot ds : dataSnapshot.getChildren()) {
            theTokens.add(ds.getKey());
        }
        sendNotification(theTokens, message);
    }

    private void sendNotification(List<String> theTokens, String message) {
        try {
            // Any exception from sending is printed and swallowed, so a notification failure never
            // affects the saved points.
            FCMNotification.pushFCMNotification(theTokens, message, bizName, "", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
