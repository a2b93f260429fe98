/*
 * Lists a business's missed orders from a one-time Firebase read of biz/<username>/missedOrders.
 * showData turns each order into one entry in several parallel lists and passes five of them to
 * orderListAdapter. Every entry is inserted at index 0, so the list shows the snapshot's children
 * in reverse order. When nothing exists at that path, the star and the no-missed-orders text stay
 * visible as the empty state.
 */
package co.bridera.ness.ness.bizOrdering;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.orderListAdapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class missedOrders extends AppCompatActivity {

    ListView listView;
    private String bizUsername;
    private DatabaseReference mDatabase;
    /**
     * Static, so it is shared by every instance of this activity.
     */
    static orderListAdapter adapter;
    /**
     * These lists are parallel: index i of each describes the same order, so every add must use
     * the same index in all of them.
     */
    final List<String> names = new ArrayList<String>();
    final List<String> timeStamp = new ArrayList<String>();
    final List<String> images = new ArrayList<String>();
    final List<String> phoneNumber = new ArrayList<String>();
    final List<String> itemsOrdered = new ArrayList<String>();
    final List<String> orderId = new ArrayList<String>();
    final List<DataSnapshot> orders = new ArrayList<DataSnapshot>();
    final List<String> userId = new ArrayList<String>();
    ImageView star;
    TextView noMissedText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missed_orders);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            bizUsername = extras.getString("username");
        }

        listView = findViewById(R.id.missedOrdersListView);

        star = findViewById(R.id.rewardStar);
        noMissedText = findViewById(R.id.noMissedOrdersText);


        mDatabase = FirebaseDatabase.getInstance().getReference();

        DatabaseReference missedOrders = mDatabase.child("biz/"+bizUsername+"/missedOrders");

        missedOrders.addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showData(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showData(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()){
            // Both empty-state views are hidden only when the missedOrders path exists.
            star.setVisibility(View.GONE);
            noMissedText.setVisibility(View.GONE);
            for (DataSnapshot order : dataSnapshot.getChildren()){
                // The timestamp is read as epoch milliseconds, which is what Date(long) expects;
                // the pattern "h:mm a" then gives e.g. 9:05 PM in the device's time zone.
                long ts = Long.parseLong(order.child("timestamp").getValue().toString());

                Date date = new Date(ts);
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");

                sdf.setTimeZone(TimeZone.getDefault());

                String formattedDate = sdf.format(date);

                String phone = order.child("number").getValue().toString();
                StringBuilder phoneBuilder = new StringBuilder(phone);

                // The five inserts assume a two-character prefix followed by ten digits.
                // "+15551234567" becomes "+1 5551234567", then "+1 (5551234567", "+1
                // (555)1234567", "+1 (555) 1234567" and finally "+1 (555) 123-4567". A number
                // shorter than 8 characters makes one of the inserts throw.
                phoneBuilder.insert(2, ' ');

                phoneBuilder.insert(3, '(');

                phoneBuilder.insert(7, ')');

                phoneBuilder.insert(8, ' ');

                phoneBuilder.insert(12, '-');
                Integer quantity = 0;

                // Sums the quantity of every item in the order, so lines of 2 and 1 give 3 items.
                for (DataSnapshot item : order.child("order").getChildren()){
                    quantity = quantity + Integer.parseInt(item.child("quantity").getValue().toString());
                }

                names.add(0,order.child("name").getValue().toString());
                timeStamp.add(0,formattedDate);
                phoneNumber.add(0,phoneBuilder.toString());
                orderId.add(0,order.getKey());

                images.add(0,order.child("img").getValue().toString());

                // The singular is used only for exactly one; 0 still reads "0 items".
                if (quantity == 1){
                    itemsOrdered.add(0,quantity+" item");
                } else {
                    itemsOrdered.add(0,quantity+" items");
                }

                // orders, orderId and userId are filled alongside the others but are not passed to
                // the adapter.
                orders.add(0,order.child("order"));
                userId.add(0,order.child("id").getValue().toString());
            }
            adapter = new orderListAdapter(missedOrders.this, names, images,timeStamp,phoneNumber,itemsOrdered);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                }
            });
        }
    }
}
