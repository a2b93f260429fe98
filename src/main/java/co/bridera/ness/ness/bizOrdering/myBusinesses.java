/*
 * Chooses which business the signed-in user works with, in two modes set by the isBiz extra. In
 * business mode, a business saved in the MyDetails preferences opens in bizOrder at once.
 * Otherwise the user's businesses are read from userBizAccounts/<myID>, falling back to
 * independent/<myID>, and showData lists them. It saves and opens a lone business, or sends taps
 * to bizOrder. Outside business mode, taps open bizProfile, the settings menu is hidden, and back
 * and up leave the screen; in business mode both are ignored.
 */
package co.bridera.ness.ness.bizOrdering;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.search_restaurants;
import co.bridera.ness.ness.settings;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class myBusinesses extends AppCompatActivity {

    Button search;
    ListView listView;
    /**
     * The application object, cast to globalOrderItem, supplies the shared database reference and
     * the user's id used in the lookups below.
     */
    globalOrderItem mApp;
    /**
     * Defaults to false, so a launch without extras runs in customer mode.
     */
    Boolean isBusiness = false;

    public void search(View view){
        Intent goToSearch = new Intent(getApplicationContext(),search_restaurants.class);
        startActivity(goToSearch);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_businesses);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mApp = (globalOrderItem) getApplicationContext();

        Bundle extras = getIntent().getExtras();

        if (extras != null){
            isBusiness = extras.getBoolean("isBiz");
        }

        SharedPreferences saved = getSharedPreferences("MyDetails", MODE_PRIVATE);

        // "*" is the default when nothing is saved and marks that no business has been saved;
        // bizName uses the same default.
        final String savedBizUsername = saved.getString("bizUsername","*");
        final String savedBizName = saved.getString("bizName","*");

        listView = findViewById(R.id.myBusinessListView);
        search = findViewById(R.id.search_button);
        // The search button is hidden on every path through onCreate.
        search.setVisibility(View.GONE);

        // Fast path: a saved business in business mode skips the database read entirely.
        if ((!savedBizUsername.equals("*")) && isBusiness){
            final List<Map<String, String>> userBusinesses = new ArrayList<Map<String, String>>();
            Map<String, String> datum = new HashMap<String, String>(2);
            datum.put("bizName", savedBizName);
            datum.put("bizUsername", savedBizUsername);
            userBusinesses.add(datum);
            // The list still shows the saved business, so after returning here, tapping its single
            // row reopens it.
            SimpleAdapter adapter = new SimpleAdapter(this, userBusinesses,
                    android.R.layout.simple_list_item_2,
                    new String[] {"bizName", "bizUsername" },
                    new int[] {android.R.id.text1,
                            android.R.id.text2 });
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent goToBizOrdering = new Intent(getApplicationContext(),bizOrder.class);
                    // The list has exactly one entry, so index 0 is used whatever row was tapped.
                    goToBizOrdering.putExtra("bizUsername", userBusinesses.get(0).get("bizUsername"));
                    goToBizOrdering.putExtra("bizName", userBusinesses.get(0).get("bizName"));
                    startActivity(goToBizOrdering);
                }
            });

            // Opens bizOrder straight away without waiting for a tap; this activity is not
            // finished, so it stays beneath bizOrder.
            Intent goToBizOrdering = new Intent(getApplicationContext(),bizOrder.class);
            goToBizOrdering.putExtra("bizUsername",savedBizUsername);
            goToBizOrdering.putExtra("bizName", savedBizName);
            startActivity(goToBizOrdering);

        } else {
            // Slow path: first look for businesses linked to the account under userBizAccounts.
            mApp.mDatabase.child("userBizAccounts/" + mApp.myID).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                showData(dataSnapshot);
                            } else {
                                // Nothing is linked there, so try the independent node for the
                                // same id.
                                mApp.mDatabase.child("independent/" + mApp.myID).addListenerForSingleValueEvent(
                                        new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                if (dataSnapshot.exists()) {
                                                    showData(dataSnapshot);
                                                } else {
                                                    Log.i("doesn't exist","nope");
                                                    // Called even when the node is missing, so showData
                                                    // reaches its else branch and shows the claim
                                                    // dialog.
                                                    showData(dataSnapshot);
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {
                                                Log.i("Got cancelled","");
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Log.i("Got cancelled","");
                        }
                    });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // In business mode up does nothing, yet the event is still reported as handled.
        if (!isBusiness){
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Because super is not called, back is swallowed in business mode; only customer mode
        // finishes.
        if (!isBusiness){
            finish();
        }
    }

    /**
     * Each child of the snapshot becomes one row, keyed by its name child and its own key. Three
     * cases follow. A lone business in business mode is saved and opened; with several in business
     * mode, a tap opens bizOrder; in customer mode, a tap opens bizProfile. A missing snapshot
     * shows a dialog about claiming a business instead.
     */
    private void showData(DataSnapshot dataSnapshot){
        if (dataSnapshot.exists()) {
            final List<Map<String, String>> userBusinesses = new ArrayList<Map<String, String>>();
            for (DataSnapshot biz : dataSnapshot.getChildren()) {
                Map<String, String> datum = new HashMap<String, String>(2);
                datum.put("bizName", biz.child("name").getValue().toString());
                datum.put("bizUsername", biz.getKey());
                // The business keyed "ness" is moved to the top and the rest keep snapshot order,
                // e.g. keys a, ness, b are listed as ness, a, b.
                if (biz.getKey().equals("ness")) {
                    userBusinesses.add(0, datum);
                } else {
                    userBusinesses.add(datum);
                }
            }
            // Only a single business in business mode is remembered; with two or more the user
            // picks one each time.
            if ((userBusinesses.size() == 1) && isBusiness) {
                SharedPreferences saved = getSharedPreferences("MyDetails", MODE_PRIVATE);
                SharedPreferences.Editor editor = saved.edit();
                editor.putString("bizUsername", userBusinesses.get(0).get("bizUsername"));
                editor.putString("bizName", userBusinesses.get(0).get("bizName"));
                // Saving here lets the next business-mode launch take the fast path in onCreate.
                editor.apply();

                Intent goToBizOrdering = new Intent(getApplicationContext(), bizOrder.class);
                goToBizOrdering.putExtra("bizUsername", userBusinesses.get(0).get("bizUsername"));
                goToBizOrdering.putExtra("bizName", userBusinesses.get(0).get("bizName"));
                // The list is set up after the launch, so it is ready when the user comes back
                // from bizOrder.
                startActivity(goToBizOrdering);

                SimpleAdapter adapter = new SimpleAdapter(this, userBusinesses,
                        android.R.layout.simple_list_item_2,
                        new String[]{"bizName", "bizUsername"},
                        new int[]{android.R.id.text1,
                                android.R.id.text2});
                listView.setAdapter(adapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent goToBizOrdering = new Intent(getApplicationContext(), bizOrder.class);
                        goToBizOrdering.putExtra("bizUsername", userBusinesses.get(position).get("bizUsername"));
                        goToBizOrdering.putExtra("bizName", userBusinesses.get(position).get("bizName"));
                        startActivity(goToBizOrdering);
                    }
                });
            } else {
                // Customer mode: rows open bizProfile rather than bizOrder.
                if (!isBusiness) {
                    SimpleAdapter adapter = new SimpleAdapter(this, userBusinesses,
                            android.R.layout.simple_list_item_2,
                            new String[]{"bizName", "bizUsername"},
                            new int[]{android.R.id.text1,
                                    android.R.id.text2});
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent goToBizProfile = new Intent(getApplicationContext(), bizProfile.class);
                            goToBizProfile.putExtra("bizUsername", userBusinesses.get(position).get("bizUsername"));
                            goToBizProfile.putExtra("bizName", userBusinesses.get(position).get("bizName"));
                            startActivity(goToBizProfile);
                        }
                    });
                } else {
                    SimpleAdapter adapter = new SimpleAdapter(this, userBusinesses,
                            android.R.layout.simple_list_item_2,
                            new String[]{"bizName", "bizUsername"},
                            new int[]{android.R.id.text1,
                                    android.R.id.text2});
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Intent goToBizOrdering = new Intent(getApplicationContext(), bizOrder.class);
                            goToBizOrdering.putExtra("bizUsername", userBusinesses.get(position).get("bizUsername"));
                            goToBizOrdering.putExtra("bizName", userBusinesses.get(position).get("bizName"));
                            startActivity(goToBizOrdering);
                        }
                    });
                }
            }
        } else {
            // Reached when neither node exists for this user; the dialog explains how to claim a
            // business and closes from its button or by cancelling.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(myBusinesses.this);

            alertDialogBuilder.setMessage("Send us an email at claims@shop.example to claim your business.");

            alertDialogBuilder.setCancelable(true);

            alertDialogBuilder.setPositiveButton("Got it",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        // Returning false keeps the inflated menu from showing, so settings can be reached from
        // here only in business mode.
        if (isBusiness){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id= item.getItemId();
        // Any other item is left to the superclass.
        if(id==R.id.menuSettings)
        {
            Intent goToSettings = new Intent(getApplicationContext(),settings.class);
            startActivity(goToSettings);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
