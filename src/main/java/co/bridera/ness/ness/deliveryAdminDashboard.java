/*
 * Shows a delivery company's orders in two tabs, New and Completed, both fed live from the
 * company's node under deliveryOrders in the Firebase database. onCreate wires two list views to
 * adapters that share the newOrderIds and completedOrderIds lists with this activity. It then
 * registers two child listeners: one for children whose status is "new", and one built from a
 * start time of today ordered by assign. Each added child goes through showData, which flattens
 * the snapshot into a map stored in the application's globalDeliveryOrderMap under the order id
 * and appends the id to the matching list; each changed child goes through updateOrder, which
 * edits that stored map. Tapping a row opens deliveryOrderDetail with the order id and company
 * username, and onDestroy detaches both listeners.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class deliveryAdminDashboard extends AppCompatActivity {

    private DatabaseReference mDatabase;

    /**
     * Both adapters are built in onCreate before either listener is registered.
     */
    deliveryListAdapter adapter;
    ListView newListView;
    TextView emptyText;
    ImageView emptyImg;
    TabHost host;
    deliveryListAdapter completedAdapter;
    ListView completedListView;
    /**
     * Read from the launching intent. When the extra is absent it stays null, and the query paths
     * become "deliveryOrders/null".
     */
    String deliveryCompanyUsername;
    /**
     * Kept so onDestroy can detach the exact listener objects that addChildEventListener returned.
     */
    ChildEventListener newListener,completeListener;

    /**
     * These lists are the adapters' backing lists. Adding or removing an id here and then calling
     * notifyDataSetChanged is what changes the rows, and row i of a list view maps to entry i
     * here.
     */
    ArrayList<String> newOrderIds = new ArrayList<>();
    ArrayList<String> completedOrderIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_admin_dashboard);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            deliveryCompanyUsername = extras.getString("deliveryCompanyUsername");
        }

        // getSupportActionBar returns null when the theme has no action bar, and the next call
        // would then throw.
        ActionBar actionBar = getSupportActionBar();
        // showing the back button in action bar
        actionBar.setDisplayHomeAsUpEnabled(true);

        //configure Firebase
        mDatabase = FirebaseDatabase.getInstance().getReference();

        //display new order and completed order
        host = (TabHost) findViewById(R.id.tabHost);
        // setup must run before addTab, because this TabHost is found by id rather than created by
        // a TabActivity.
        host.setup();
        // Tab order matters. Index 0 is New and index 1 is Completed, and showData and
        // displayNewListviewAndTitle rename the tab titles by these indices.
        TabHost.TabSpec spec = host.newTabSpec("Tab One");
        spec.setContent(R.id.tab1);
        spec.setIndicator("New");
        host.addTab(spec);
        spec = host.newTabSpec("Tab Two");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Completed");
        host.addTab(spec);

        newListView = (ListView) findViewById(R.id.deliveryListview);
        completedListView = (ListView) findViewById(R.id.finDeliveryListview);
        emptyText = (TextView) findViewById(R.id.emptyText);
        emptyImg = (ImageView) findViewById(R.id.emptyImg);

        // The application object is cast to globalOrderItem. Both adapters read order details from
        // its globalDeliveryOrderMap by id, so an id must be stored there before its list is
        // notified.
        globalOrderItem globalOrderItem = (globalOrderItem) this.getApplicationContext();
        //load new order
        adapter = new deliveryListAdapter(this, newOrderIds, globalOrderItem);
        newListView.setAdapter(adapter);
        //click order to get detail
        newListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent,  final View view,
                                    int position, long id) {
                Intent deliveryOrderDetail = new Intent(getApplicationContext(), deliveryOrderDetail.class);
                // The id at the clicked position is what the detail screen receives, so this
                // list's order must match the rows shown.
                deliveryOrderDetail.putExtra("orderId", newOrderIds.get(position));
                deliveryOrderDetail.putExtra("deliveryCompanyUsername",deliveryCompanyUsername);
                startActivity(deliveryOrderDetail);
            }
        });
        //load completed order
        completedAdapter = new deliveryListAdapter(this, completedOrderIds, globalOrderItem);

        completedListView.setAdapter(completedAdapter);
        //click order to get detail
        completedListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent,  final View view,
                                    int position, long id) {
                Intent deliveryOrderDetail = new Intent(getApplicationContext(), deliveryOrderDetail.class);
                deliveryOrderDetail.putExtra("orderId", completedOrderIds.get(position));
                deliveryOrderDetail.putExtra("deliveryCompanyUsername",deliveryCompanyUsername);
                startActivity(deliveryOrderDetail);
            }
        });

        //load data
        if (newListener == null) {
            // Each query is registered only when no listener is held yet, so one instance does not
            // attach the same query twice.
            loadNewDelivery();
        }
        if (completeListener == null) {
            loadCompleteDelivery();
        } 
    }

    private void loadNewDelivery() {
        // Matches children whose status child equals "new". onChildAdded fires once for each
        // existing match and then for each later one, and onChildChanged fires when a match
        // changes. Removals are ignored here, so an order leaves the New list only through the
        // Completed path in showData.
        newListener  = mDatabase.child("deliveryOrders/"+deliveryCompanyUsername)
        .orderByChild("status")
        .equalTo("new")
        .addChildEventListener(new ChildEventListener() {
             @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                showData(dataSnapshot, 0);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                updateOrder(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void loadCompleteDelivery() {
        Date currentTime = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(currentTime);
        // Counts seconds elapsed today from hour and minute only, in the device time zone. At
        // 14:30:45 this is 14*3600 + 30*60 = 52200; the 45 seconds are left out.
        Double secondsOfDay = Double.valueOf((cal.get(Calendar.HOUR_OF_DAY) * 3600 ) +  (cal.get(Calendar.MINUTE) * 60));
        // Integer division truncates the time to whole epoch seconds before it is wrapped in a
        // Double.
        Double currentTimeStamp = Double.valueOf(System.currentTimeMillis()/1000);
        // Subtracts today's elapsed seconds from now and converts back to milliseconds, landing
        // within the first minute after local midnight. At 14:30:45 the result is 00:00:45 today.
        Double fromTime = ((currentTimeStamp- secondsOfDay) * 1000 );

        // Built from startAt(fromTime) and orderByChild("assign"). Each child this query delivers
        // reaches showData with sequence 1, and its changes go to updateOrder like those from the
        // New query.
        completeListener =  mDatabase.child("deliveryOrders/"+deliveryCompanyUsername)
        .startAt(fromTime)
        .orderByChild("assign")
        .addChildEventListener(new ChildEventListener() {
             @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                showData(dataSnapshot, 1);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                updateOrder(dataSnapshot);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Turns one order snapshot into the flat map the adapters read: sequence 0 files it under New,
     * 1 under Completed, and any other value only records a refund. The children deliveryAddress,
     * deliveryFee, tip, number, timestamp, name, id, bizName, bizUsername, bizAddress, bizNumber
     * and status must exist, plus assign for sequence 1. If any is missing, getValue() returns
     * null and toString throws.
     */
    private void showData(DataSnapshot dataSnapshot, Integer sequence){
        globalOrderItem globalOrderItem = (globalOrderItem) this.getApplicationContext();

        //get delivery address
        String deliveryAddress = dataSnapshot.child("deliveryAddress").getValue().toString();
        // Optional parts are appended only when present. For example, address "S", spec "P" and
        // city "C, R" give "S, P C".
        if(dataSnapshot.child("deliverySpec").exists()){
            deliveryAddress += ", " + dataSnapshot.child("deliverySpec").getValue().toString();
        }
        if(dataSnapshot.child("deliveryCity").exists()){
            // Only the text before the first ", " of the city is kept.
            String[] parts = dataSnapshot.child("deliveryCity").getValue().toString().split(", ");
            if (parts.length > 0){
                deliveryAddress += " " + parts[0];
            }
        }

        // Tax defaults to 0 when absent. A present but non-numeric value throws
        // NumberFormatException.
        Double orderTax = Double.valueOf(0);
        if(dataSnapshot.child("tax").exists()){
            orderTax = Double.parseDouble(dataSnapshot.child("tax").getValue().toString());
        }
        
        // chargeId defaults to an empty string when the child is absent.
        String chargeId ="";
        if(dataSnapshot.child("chargeId").exists()){
            chargeId = dataSnapshot.child("chargeId").getValue().toString();
        }

        // deliveryFee must be present and numeric, unlike tax.
        Double deliveryFee = Double.valueOf(dataSnapshot.child("deliveryFee").getValue().toString());
        // The first character is dropped before parsing, so a stored "$2.50" becomes 2.5. A value
        // without such a leading character would lose its first digit.
        Double tip = Double.valueOf(dataSnapshot.child("tip").getValue().toString().substring(1));

        // Times are shown as hour, minute and AM/PM in the device zone, for example "3:05 PM".
        SimpleDateFormat df = new SimpleDateFormat("h:mm a");
        df.setTimeZone(TimeZone.getDefault());
        //get the pickup time
        String pickupTime = "New";
        // Pickup time is responseAt, in epoch milliseconds, plus responseTime minutes: T with 20
        // minutes gives T + 1,200,000 ms. Without responseTime it stays "New" even when responseAt
        // exists. A zero or negative length formats responseAt unchanged.
        if(dataSnapshot.child("responseAt").exists()){
            long responseTimeNum = Long.parseLong(dataSnapshot.child("responseAt").getValue().toString());
            if(dataSnapshot.child("responseTime").exists()){
                Integer responseLength = Integer.parseInt(dataSnapshot.child("responseTime").getValue().toString());
                if (responseLength > 0 ){
                    // The product is computed in int arithmetic, which exceeds the int range above
                    // 35791 minutes.
                    responseTimeNum = responseTimeNum + (responseLength * 60 * 1000);
                }
                pickupTime = df.format(new Date(responseTimeNum));   
            }
        }
        // convert customer phone number
        String customerPhoneNumber = dataSnapshot.child("number").getValue().toString();
        // Formatting applies only to numbers without a dash. Inserting from right to left keeps
        // each earlier index valid, so "+1AAABBBCCCC" becomes "+1(AAA) BBB-CCCC". A string shorter
        // than 8 characters makes insert throw.
        StringBuilder sb = new StringBuilder(customerPhoneNumber);

        if(!customerPhoneNumber.contains("-")){
            sb.insert(8, '-');
            sb.insert(5, ' ');
            sb.insert(5, ')');
            sb.insert(2, '(');
        }
        //get unavailable 
        ArrayList<String> unavail = new ArrayList<>();
        // Only the keys of the unavailable node are kept, as a list of ids. The cast expects the
        // node to come back as a Map.
        if(dataSnapshot.child("unavailable").exists()){
            for(Map.Entry<String, Object> entry : ((Map<String, Object>)dataSnapshot.child("unavailable").getValue()).entrySet()){
                unavail.add(entry.getKey());
            }
        }

        // Each unavailableAddOn entry keeps its key and the values of its nested map, dropping the
        // inner keys.
        Map<String, ArrayList<Object>> unavailableAddOn = new HashMap<>();
        if(dataSnapshot.child("unavailableAddOn").exists()){
            for(Map.Entry<String, Object> entry : ((Map<String, Object>)dataSnapshot.child("unavailableAddOn").getValue()).entrySet()){
                String key = entry.getKey();
                ArrayList<Object> values = new ArrayList<>();
                for(Map.Entry<String, Object> addonvalue : ((Map<String, Object>)entry.getValue()).entrySet()){
                    values.add(addonvalue.getValue());
                }
                unavailableAddOn.put(key, values);
            }
        }

        //add order to hashmap
        String orderId = dataSnapshot.getKey();

        //added refund amount if order is refunded
        if(dataSnapshot.child("refundedInt").exists()){
            // The refund is recorded in globalOrderRefundedPenny under the order id before the
            // branch, so it happens for every sequence value.
            Integer refundedInt = Integer.valueOf(dataSnapshot.child("refundedInt").getValue().toString());
            globalOrderItem.globalOrderRefundedPenny.put(orderId, refundedInt);
        }

        //get order time
        long timeStamp = Long.parseLong(dataSnapshot.child("timestamp").getValue().toString());

        // timestamp is read as epoch milliseconds. orderedAtTS keeps the raw number next to the
        // formatted orderedAt.
        String orderTime = df.format(new Date(timeStamp));

        if(sequence == 0){

            // The id is appended before the map entry is stored, but notifyDataSetChanged comes
            // after both, so the refresh finds the entry.
            newOrderIds.add(orderId);

            HashMap<String, Object> selectedOrder = new HashMap<String, Object>();
            selectedOrder.put("customerName", dataSnapshot.child("name").getValue().toString());
            selectedOrder.put("customerId", dataSnapshot.child("id").getValue().toString());
            selectedOrder.put("customerPhoneNumber", sb.toString());
            selectedOrder.put("customerImgLink", "");
            selectedOrder.put("customerAddress", deliveryAddress);
            selectedOrder.put("bizName", dataSnapshot.child("bizName").getValue().toString());
            selectedOrder.put("bizUsername", dataSnapshot.child("bizUsername").getValue().toString());
            selectedOrder.put("bizAddress", dataSnapshot.child("bizAddress").getValue().toString());
            selectedOrder.put("bizPhoneNumber", dataSnapshot.child("bizNumber").getValue().toString());
            // New rows preview the item count; for example, three children under order give "3
            // items". Completed rows replace this with the status and assign time.
            selectedOrder.put("preview", dataSnapshot.child("order").getChildrenCount()+ " items");
            selectedOrder.put("deliveryFee", deliveryFee);
            selectedOrder.put("deliveryTip", tip);
            selectedOrder.put("chargeId", chargeId);
            selectedOrder.put("items", dataSnapshot.child("order").getValue());
            selectedOrder.put("orderTaxNum", orderTax);
            selectedOrder.put("pickupTime", pickupTime);
            selectedOrder.put("orderedAt", orderTime);
            selectedOrder.put("orderedAtTS", timeStamp);
            selectedOrder.put("unavail", unavail);
            selectedOrder.put("unavailableAddOn", unavailableAddOn);
            selectedOrder.put("status", dataSnapshot.child("status").getValue().toString());

            // Stored under the order id, so a second snapshot for the same id replaces the earlier
            // map.
            globalOrderItem.globalDeliveryOrderMap.put(orderId, selectedOrder);
            //set the new display if appropriate
            displayNewListviewAndTitle(); 

            adapter.notifyDataSetChanged();
        }
        else if(sequence == 1){
            //if accepted or decline, need to check if new is in it.
            if(newOrderIds.contains(dataSnapshot.getKey())){
                // The loop stops at the first match, so only one copy of the id is removed and the
                // index shift caused by remove never matters.
                for(int i =0; i< newOrderIds.size(); i++){
                    if(newOrderIds.get(i).equals(dataSnapshot.getKey())){
                        newOrderIds.remove(i);
                        adapter.notifyDataSetChanged();

                        //set the new display if appropriate
                        displayNewListviewAndTitle(); 

                        break;
                    }
                }
            }
           

            // The id is appended even if it is already in this list, so a repeated onChildAdded
            // for the same order adds a second row.
            completedOrderIds.add(orderId);

            HashMap<String, Object> selectedOrder = new HashMap<String, Object>();
            selectedOrder.put("customerName", dataSnapshot.child("name").getValue().toString());
            selectedOrder.put("customerId", dataSnapshot.child("id").getValue().toString());
            selectedOrder.put("customerPhoneNumber", sb.toString());
            selectedOrder.put("customerImgLink", "");
            selectedOrder.put("customerAddress", deliveryAddress);
            selectedOrder.put("bizName", dataSnapshot.child("bizName").getValue().toString());
            selectedOrder.put("bizUsername", dataSnapshot.child("bizUsername").getValue().toString());
            selectedOrder.put("bizAddress", dataSnapshot.child("bizAddress").getValue().toString());
            selectedOrder.put("bizPhoneNumber", dataSnapshot.child("bizNumber").getValue().toString());
            selectedOrder.put("deliveryFee", deliveryFee);
            selectedOrder.put("deliveryTip", tip);
            selectedOrder.put("chargeId", chargeId);
            selectedOrder.put("items", dataSnapshot.child("order").getValue());
            selectedOrder.put("orderTaxNum", orderTax);
            selectedOrder.put("pickupTime", pickupTime);
            selectedOrder.put("orderedAt", orderTime);
            selectedOrder.put("orderedAtTS", timeStamp);
            selectedOrder.put("unavail", unavail);
            selectedOrder.put("unavailableAddOn", unavailableAddOn);
            selectedOrder.put("status", dataSnapshot.child("status").getValue().toString());

            // Any status other than "cancel" is labelled "Assigned". For example, a canceled order
            // with an assign time of 9:15 previews "Canceled at 9:15 AM".
            String status = "";
            if(dataSnapshot.child("status").getValue().toString().equals("cancel")){
                status = "Canceled";
            }
            else{
                status = "Assigned";
            }
            // assign is required on this path; a missing child throws.
            long assignTimeStamp = Long.parseLong(dataSnapshot.child("assign").getValue().toString());
            String assignOrderTime = df.format(new Date(assignTimeStamp));

            selectedOrder.put("preview", status + " at " + assignOrderTime);
            selectedOrder.put("assign", assignOrderTime);


            globalOrderItem.globalDeliveryOrderMap.put(orderId, selectedOrder);

            // Child 1 of the tab widget is the Completed tab, following the order the tabs were
            // added in onCreate.
            TabWidget widget = host.getTabWidget();
            View view = widget.getChildAt(1);
            TextView tv = (TextView) view.findViewById(android.R.id.title);
            tv.setText("Completed (" + completedOrderIds.size() + ")");
            
            completedAdapter.notifyDataSetChanged();
        } 
    }


    /**
     * Applies a changed snapshot to the entry showData already stored. If that map entry is
     * missing, the lookup yields null and put throws. A "cancel" status refreshes the Completed
     * list; "new" refreshes pickup time and unavailable items for the New list; any other status
     * is ignored.
     */
    private void updateOrder(DataSnapshot dataSnapshot){

        globalOrderItem globalOrderItem = (globalOrderItem) this.getApplicationContext();
        String orderId = dataSnapshot.getKey();
        String orderStatus = dataSnapshot.child("status").getValue().toString();
        // status is read before either branch, so a changed child without status throws.
        if(orderStatus.equals("cancel")){
            HashMap<String, Object> selectedOrder = globalOrderItem.globalDeliveryOrderMap.get(orderId);
            selectedOrder.put("status",orderStatus);

            SimpleDateFormat df = new SimpleDateFormat("h:mm a");
            df.setTimeZone(TimeZone.getDefault());
            // Rebuilds the preview from assign exactly as showData does for canceled orders.
            long assignTimeStamp = Long.parseLong(dataSnapshot.child("assign").getValue().toString());
            String assignOrderTime = df.format(new Date(assignTimeStamp));
            selectedOrder.put("assign", assignOrderTime);
            selectedOrder.put("preview", "Canceled at " + assignOrderTime);

            // put stores the same map object already held in globalDeliveryOrderMap, so the edits
            // above are visible even before this line.
            globalOrderItem.globalDeliveryOrderMap.put(orderId, selectedOrder);

            completedAdapter.notifyDataSetChanged();

        }
        else if(orderStatus.equals("new")){
            SimpleDateFormat df = new SimpleDateFormat("h:mm a");
            df.setTimeZone(TimeZone.getDefault());
            HashMap<String, Object> selectedOrder = globalOrderItem.globalDeliveryOrderMap.get(orderId);
           
            // Same pickup rule as showData: responseAt plus responseTime minutes, or else "New".
            String pickupTime = "New";
            if(dataSnapshot.child("responseAt").exists()){
                long responseTimeNum = Long.parseLong(dataSnapshot.child("responseAt").getValue().toString());
                if(dataSnapshot.child("responseTime").exists()){
                    Integer responseLength = Integer.parseInt(dataSnapshot.child("responseTime").getValue().toString());
                    if (responseLength > 0 ){
                        responseTimeNum = responseTimeNum + (responseLength * 60 * 1000);
                    }
                    pickupTime = df.format(new Date(responseTimeNum));  
                }
            }
            // Pickup time is written only when the formatted text differs, while the two
            // unavailable collections below are always replaced.
            if(!selectedOrder.get("pickupTime").equals(pickupTime)){
                selectedOrder.put("pickupTime", pickupTime);
            }

            //get unavailable 
            ArrayList<String> unavail = new ArrayList<>();
            if(dataSnapshot.child("unavailable").exists()){
                for(Map.Entry<String, Object> entry : ((Map<String, Object>)dataSnapshot.child("unavailable").getValue()).entrySet()){
                    unavail.add(entry.getKey());
                }
            }
    
            Map<String, ArrayList<Object>> unavailableAddOn = new HashMap<>();
            if(dataSnapshot.child("unavailableAddOn").exists()){
                for(Map.Entry<String, Object> entry : ((Map<String, Object>)dataSnapshot.child("unavailableAddOn").getValue()).entrySet()){
                    String key = entry.getKey();
                    ArrayList<Object> values = new ArrayList<>();
                    for(Map.Entry<String, Object> addonvalue : ((Map<String, Object>)entry.getValue()).entrySet()){
                        values.add(addonvalue.getValue());
                    }
                    unavailableAddOn.put(key, values);
                }
            }
            // Replaced wholesale, so items no longer listed under unavailable drop out.
            selectedOrder.put("unavail", unavail);
            selectedOrder.put("unavailableAddOn", unavailableAddOn);

            globalOrderItem.globalDeliveryOrderMap.put(orderId, selectedOrder);

            // Only the New list is refreshed in this branch.
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Shows the New list when it holds ids, and otherwise hides it in favour of the empty text and
     * image. The tab title follows the count; for example, 3 ids give "New (3)" and none gives
     * "New".
     */
    private void displayNewListviewAndTitle(){
        //set the new display if appropriate
        TabWidget widget = host.getTabWidget();
        View view = widget.getChildAt(0);
        TextView tv = (TextView) view.findViewById(android.R.id.title);
        if(newOrderIds.size()>0){
            newListView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            emptyImg.setVisibility(View.GONE);

            tv.setText("New (" +  newOrderIds.size()  +")");
        }
        else{
            newListView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
            emptyImg.setVisibility(View.VISIBLE);
            
            tv.setText("New");
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the listener objects kept in newListener and completeListener, on the same
        // deliveryOrders path they were registered under.
        mDatabase.child("deliveryOrders/"+deliveryCompanyUsername).removeEventListener(newListener);
        mDatabase.child("deliveryOrders/"+deliveryCompanyUsername).removeEventListener(completeListener);
    }
}
