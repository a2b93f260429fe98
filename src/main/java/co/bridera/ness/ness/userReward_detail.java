/*
 * Shows the rewards a business offers and lets the user redeem one by spending points. onCreate
 * reads the business and the user's current points from the launching intent, then listens to the
 * business's reward node in the realtime database. Each snapshot refills three static parallel
 * lists and attaches a fresh stamp_adapter. The static usePoints reads those same lists, so it
 * relies on onCreate having run. It writes a redemption record and, once the write succeeds, opens
 * stampTime with the reward's description.
 */
package co.bridera.ness.ness;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class userReward_detail extends AppCompatActivity {
    /**
     * Static so the static usePoints can reach the database and the user id; it is assigned in
     * onCreate.
     */
    static globalOrderItem mApp;
    ListView stampListview;
    stamp_adapter adapter;
    String bizName;
    String bizImgLink;
    static String bizUsername;
    Integer currentPoints;
    /**
     * reqs, descrips and rewardIds are parallel: index i in each belongs to the same reward item.
     * They are static so usePoints can read them without an instance.
     */
    static List<Integer> reqs = new ArrayList<>();
    static List<String> descrips = new ArrayList<>();
    static List<String> rewardIds = new ArrayList<>();
    /**
     * The most recently created instance; usePoints starts the next activity from it.
     */
    private static Context mContext;
    DatabaseReference rewardRef;
    ValueEventListener rewardListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reward_detail);
        mApp = ((globalOrderItem)this.getApplicationContext());
        // getInt returns 0 for a missing currentPoints key, but when there are no extras at all,
        // every business field and currentPoints stays null.
        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
            bizImgLink = extras.getString("bizImg");
            currentPoints = extras.getInt("currentPoints");
        }
        mContext = this;

        stampListview = (ListView)findViewById(R.id.stampsListview);
        // addValueEventListener fires on every change under the reward node, so the list is
        // rebuilt each time, until onDestroy removes the listener.
        rewardRef = mApp.mDatabase.child("biz/"+bizUsername+"/reward");
        // The returned listener is kept so onDestroy can remove this exact instance.
        rewardListener = rewardRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showBizInfo(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        rewardRef.removeEventListener(rewardListener);
    }

    private void showBizInfo(DataSnapshot dataSnapshot) {
        // Rewards show only when toggle reads as "true", ignoring case. Any other value, or none,
        // leaves the current list unchanged.
        if (Boolean.valueOf(String.valueOf(dataSnapshot.child("toggle").getValue()))) {
            // If items is missing, the lists and the adapter from the previous snapshot stay as
            // they are.
            if (dataSnapshot.child("items").exists()) {
                // All three lists are cleared together before refilling, so repeated snapshots
                // neither append duplicates nor break the index alignment.
                descrips.clear();
                reqs.clear();
                rewardIds.clear();
                // items is read as a map keyed by reward id, and each value is itself a map
                // holding description and points. Row order follows this map's iteration order.
                Map<String,Object> bizInfo = (Map<String,Object>) dataSnapshot.child("items").getValue();
                for (Map.Entry<String, Object> entry : bizInfo.entrySet()) {
                    Map merchantMap = (Map) entry.getValue();
                    String description = merchantMap.get("description").toString();
                    // Points are parsed from their string form, so a stored 10 becomes "10" and
                    // then 10.
                    Integer points = Integer.parseInt(merchantMap.get("points").toString());
                    descrips.add(description);
                    reqs.add(points);
                    rewardIds.add(entry.getKey());

                }
                // The adapter gets currentPoints from the intent, not from the snapshot, so point
                // changes on the server do not show here.
                adapter = new stamp_adapter(this,currentPoints,descrips,reqs);
                stampListview.setAdapter(adapter);
            }
        }
    }

        /**
         * index is a row position in the lists filled by showBizInfo. With reqs [5, 10],
         * usePoints(1) records redeem 10 together with rewardIds[1]. push().getKey() only
         * generates a unique key on the client, and that key names the new entry under
         * rewards/<myID>/<bizUsername>/pts.
         */
        public static void usePoints(final Integer index) {
        String key = mApp.mDatabase.child("reward").push().getKey();
        Map<String, Object> childUpdates = new HashMap<>();
        Map<String, Object> redeemDeets = new HashMap<>();
        redeemDeets.put("redeem", reqs.get(index));
        // ServerValue.TIMESTAMP is a placeholder that the database replaces with its own server
        // time.
        redeemDeets.put("timestamp", ServerValue.TIMESTAMP);
        redeemDeets.put("rewardId", rewardIds.get(index));
        childUpdates.put("rewards/" + mApp.myID + "/" + bizUsername + "/pts/" + key, redeemDeets);
        // stampTime opens only when the write completes without error; on failure nothing happens.
        mApp.mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Intent intent = new Intent(mContext, stampTime.class);
                    intent.putExtra("description",descrips.get(index));
                    mContext.startActivity(intent);
                }
            }
        });
    }
}
