/*
 * Shows one delivery's details as a single vertical list. Customer and business details sit at the
 * top, one row follows per ordered item, and the order total sits at the bottom, all laid out by
 * custom_delivery_details_header. onCreate gives the adapter whatever the activity's fields and
 * itemsList hold at that moment.
 */
package co.bridera.ness.ness.delivery_customers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.ArrayList;

public class custom_delivery_details extends AppCompatActivity {

    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * onCreate reads these once. Assigning them later does not reach the adapter, which keeps its
     * own references.
     */
    String orderTotal;
    String businessName;
    String businessAddress;
    String customerName;
    String customerAddress;
    String customerNumber;
    String deliveryDistance;
    /**
     * Passed to the adapter by reference. While it is empty, the adapter shows only the header and
     * footer rows.
     */
    ArrayList<String> itemsList = new ArrayList<>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_delivery_details);
        
        recyclerView = (RecyclerView) findViewById(R.id.delivery_details_rv);

        //Implementing the list
        recyclerView.setHasFixedSize(true);

        //Setting by Linear list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Setting our custom RecyclerViewAdapter
        mAdapter = new custom_delivery_details_header(customerName, customerAddress, customerNumber, businessName, businessAddress, deliveryDistance, itemsList, orderTotal);
        recyclerView.setAdapter(mAdapter);
    }
}
