/*
 * Lets the signed-in user pick a delivery dashboard. One read of users/<myID>/delivery lists the
 * companies under that user. Each company child with an admin child yields an "Admin Dashboard"
 * entry, and each with a driver child yields a "Driver Dashboard" entry, with the company key
 * stored at the same index. Selecting an admin entry opens deliveryAdminDashboard with that key as
 * deliveryCompanyUsername.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class deliveryOptions extends AppCompatActivity {

    globalOrderItem mApp;
    ListView listView;
    deliveryOptionsAdapter adapter;

    /**
     * The two lists are parallel: entry i of one names the dashboard, and entry i of the other
     * names the company. For example, a company with both children adds two entries, both carrying
     * its key.
     */
    ArrayList<String> selections = new ArrayList<>();
    ArrayList<String> deliveryIDs = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_options);
        //showing the back button in action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        //configure globalorderitem
        mApp= (globalOrderItem) getApplicationContext();
    
        // A single-value read runs once, so later changes under this path do not refresh the list,
        // and a cancelled read leaves it empty.
        mApp.mDatabase.child("users/"+mApp.myID+"/delivery").addListenerForSingleValueEvent(new ValueEventListener(){
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showData(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {}
        });
    
    }

    private void showData(DataSnapshot dataSnapshot) {
        // When the node is absent, nothing is added and no adapter is attached, so the list stays
        // empty.
        if (dataSnapshot.exists()) {
            for (DataSnapshot ds: dataSnapshot.getChildren()) {
                Boolean admin = false;
                Boolean driver = false;
                
                if(ds.child("admin").exists()){
                    admin = true;
                }
                if(ds.child("driver").exists()){
                    driver = true;
                }
                
                // one company id per selection so both lists share indices
                if(admin){
                    selections.add("Admin Dashboard");
                    deliveryIDs.add(ds.getKey());
                }  
                if(driver){
                    selections.add("Driver Dashboard");
                    deliveryIDs.add(ds.getKey());
                }

                // The adapter and click listener are reassigned for each company, each wrapping
                // the same growing lists, so the last assignment shows every entry.
                listView = (ListView) findViewById(R.id.listView);
                adapter = new deliveryOptionsAdapter(this, selections);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    public void onItemClick(AdapterView<?> parent,  final View view,
                                            int position, long id) {
                        // Only admin entries open a screen. The clicked index picks the company
                        // key from deliveryIDs.
                        if(selections.get(position).equals("Admin Dashboard")){
                            Intent deliveryAdminDashboard = new Intent(getApplicationContext(), deliveryAdminDashboard.class);
                            deliveryAdminDashboard.putExtra("deliveryCompanyUsername",deliveryIDs.get(position));
                            
                            startActivity(deliveryAdminDashboard);
                        }
                        else{
                            selections.get(position).equals("Driver Dashboard");
                        }
                    }
                });

            }
        }
    }
  

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
