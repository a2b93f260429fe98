/*
 * Shows one delivery order read from the application-wide order map, and lets the delivery company
 * reply with a ready time, assign a driver, copy the order details or open the issue screen.
 * onCreate reads the order named by the orderId extra, fills the header views, picks which button
 * row to show from the status and assign time, then calls organizeOrder, which rebuilds the item
 * lists, the list view and the totals. Replies write several Firebase paths in one updateChildren
 * call. The didTapResponse guard ignores repeat taps until the write finishes. onResume reruns
 * clearItems and organizeOrder when the static change flags are set, which picks up new
 * unavailable items or add-ons from the shared map.
 */
package co.bridera.ness.ness;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.bizOrdering.order_detail_listadapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class deliveryOrderDetail extends AppCompatActivity {

    /**
     * Holds the order's assign value as text. It stays empty until a driver is assigned, and both
     * onCreate and issue treat an empty value as not assigned.
     */
    String assignTime = "";
    View progressOverlay;
    // Boolean if a change has occurred
    static Boolean didChangeUnavailableItems = false;
    static Boolean didChangeUnavailableAddOns = false;

    LinearLayout setTimeLayout;
    order_detail_listadapter adapter;
    ListView listView;
    LinearLayout orderDetailLayout;

    /**
     * Totals filled by organizeOrder. cumulativeTotal is the subtotal after unavailable items and
     * add-ons are taken out, and cumulativeTotalUntax is the untaxed part of it. tax is the rate
     * read from orderTaxNum, for example 0.08.
     */
    Double finalCost;
    Double cumulativeTotal = 0.0;
    Double cumulativeTotalUntax = 0.0;
    Double tax;
    Double deliveryFee;
    Double deliveryTip;
    Double tTotal;
    /**
     * Order amount in cents, computed from the original prices before any unavailable adjustments
     * and passed to the issue screen.
     */
    Integer pennytotal = 0;

    // Unavailable Item Array
    ArrayList<String> unavailableItems = new ArrayList<>();
    // Unavailable AddOn Map
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();

    String businessName;
    String businessNumber;
    String businessUsername;
    String businessAddress;
    String customerName;
    String customerNumber;
    String customerAddress;
    String orderStatus;
    String orderPickupTime;
    String orderedAt;
    String orderId;
    String msg;

    TextView orderReadyTime;
    TextView horizontalInstruction;
    TextView cancelDisplay;

    String customerImg;
    String customerChargeId;
    String customerId;

    /**
     * Parallel lists with one entry per displayed item at the same index. organizeOrder appends to
     * them, so clearItems must run before it is called again.
     */
    ArrayList<String> itemNames = new ArrayList<>();
    ArrayList<String> itemQuantities = new ArrayList<>();
    ArrayList<String> itemPrices = new ArrayList<>();
    ArrayList<String> itemAddOns = new ArrayList<>();
    ArrayList<String> itemIds = new ArrayList<>();
    ArrayList<Boolean> itemTax = new ArrayList<>();

    LinearLayout assignResponseLayout;
    LinearLayout responseBar;
    Button copyOrder;
    Button assignDriver;

    /**
     * Set while a database write is pending so that repeat taps start no second write. Each
     * completion callback resets it, whether the write succeeded or failed.
     */
    Boolean didTapResponse = false;

    private DatabaseReference mDatabase;
    String deliveryCompanyUsername;

    /*------ NAVIGATION --------*/
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Marks the order done and stores a server timestamp as its assign time in one multi-path
     * update, then closes the screen on success.
     */
    public void tapAssign(View v) {
        if (!didTapResponse) {
            didTapResponse = true;

            animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

            Map<String, Object> updates = new HashMap<>();

            updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/status", "done");
            updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/assign", ServerValue.TIMESTAMP);

            // On failure the screen stays open with a toast, and the guard and overlay are reset
            // so the user can tap again.
            mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {
                        finish();
                    } else {
                        Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                    }
                    didTapResponse = false;
                    animateView(progressOverlay, View.GONE, 0, 200);

                }
            });
        }


    }
    /**
     * Puts the order summary on the clipboard. The text is built on the first copy and reused
     * after that. The copy button is then styled as done and the assign button as the next action.
     */
    public void copyOrder(View v) {

        if (msg == null) {
            createPasteboard();
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Delivery Information", msg);
        clipboard.setPrimaryClip(clip);
        copyOrder.setBackgroundResource(R.drawable.roundedissue);
        copyOrder.setTextColor(Color.parseColor("#000000"));
        assignDriver.setBackgroundResource(R.drawable.roundedacceptorder);
        assignDriver.setTextColor(Color.parseColor("#ffffff"));

        Toast.makeText(this, "COPIED TO CLIPBOARD", Toast.LENGTH_SHORT).show();
    }

    public void selectResponseTime(View v) {

        // Each time button carries its step in its tag, so a tag of 3 gives 30 minutes.
        final Integer estimatedMinutes = Integer.valueOf(v.getTag().toString()) * 10;
        if (!didTapResponse) {
            didTapResponse = true;
            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

            Map<String, Object> updates = new HashMap<>();

            // The same response time and server timestamp go to both the customer's copy and the
            // delivery company's copy of the order in one update, so both are written or neither
            // is.
            updates.put("userOrders/" + customerId + "/" + orderId + "/status", "done");
            updates.put("userOrders/" + customerId + "/" + orderId + "/responseTime", estimatedMinutes.toString());
            updates.put("userOrders/" + customerId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);

            updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/responseTime", estimatedMinutes.toString());
            updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);

            mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                    if (databaseError == null) {

                        // Send notification to the customer
                        getTokens("Your order from " + businessName + " will be ready in " +
                                (estimatedMinutes + 30) + " min.");

                        // The time buttons are swapped for the assign row, matching what onCreate
                        // shows for an order whose pickup time is no longer New.
                        setTimeLayout.setVisibility(View.GONE);
                        assignResponseLayout.setVisibility(View.VISIBLE);

                        // Adjust cooktime accordingly
                        SimpleDateFormat sdf = new SimpleDateFormat("h:mm a, EEE");
                        Calendar cal = Calendar.getInstance(); // creates calendar
                        cal.add(Calendar.MINUTE, estimatedMinutes + 30); // adds the estimated minutes plus 30
                        // With estimatedMinutes of 20, the ready time is now plus 50 minutes,
                        // formatted like 3:45 PM, Mon. It also replaces orderPickupTime, which the
                        // clipboard text uses when it is built.
                        orderPickupTime = sdf.format(cal.getTime());
                        orderReadyTime.setText(orderPickupTime);
                    } else {
                        Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG).show();
                    }
                    didTapResponse = false;
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);

                }
            });


        }
    }
    /**
     * Opens the issue screen with the order's identifiers, tax rate, cent total and the current
     * item lists. assigned is true when assignTime is not empty.
     */
    public void issue(View v) {
        Boolean assigned = false;
        if (!assignTime.equals("")) {
            assigned = true;
        }

        Intent intent = new Intent(getApplicationContext(), deliveryAdminOrderIssue.class);
        intent.putExtra("bizUsername", businessUsername);
        intent.putExtra("bizName", businessName);
        intent.putExtra("pennyTotal", pennytotal);
        intent.putExtra("assigned", assigned);
        intent.putExtra("orderId", orderId);
        intent.putExtra("chargeId", customerChargeId);
        intent.putExtra("customerId", customerId);
        intent.putExtra("taxRate", tax);
        intent.putExtra("deliveryCompanyUsername", deliveryCompanyUsername);
        intent.putExtra("itemNames", itemNames);
        intent.putExtra("itemQuantities", itemQuantities);
        intent.putExtra("itemPrices", itemPrices);
        intent.putExtra("itemAddOns", itemAddOns);
        intent.putExtra("itemIds", itemIds);
        intent.putExtra("itemIsTaxed", itemTax);

        startActivity(intent);
    }

    /**
     * These set the static flags that onResume reads; onResume clears each flag once the new
     * unavailable data has been applied.
     */
    public void changeUnavailItems() {
        didChangeUnavailableItems = true;
    }
    public void changeUnavailAddOn() {
        didChangeUnavailableAddOns = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Variables for checking if global variables changed
        Boolean varChanged = false;
        globalOrderItem ap = ((globalOrderItem) getApplicationContext());
        HashMap<String, Object> pastOrder = ap.globalDeliveryOrderMap.get(orderId);
        // When the shared go-back flag is set, it is cleared and the screen is closed. The code
        // below still runs for this call.
        if (ap.globalGoBack) {
            ap.globalGoBack = false;
            finish();
        }

        // Replaces the unavailable item ids with the list stored in the shared order map.
        if (didChangeUnavailableItems) {
            didChangeUnavailableItems = false;
            varChanged = true;

            // Copied before clearing: pastOrder's list can be this same list object.
            ArrayList<String> unavailIds = new ArrayList<>((ArrayList<String>) pastOrder.get("unavail"));
            unavailableItems.clear();

            unavailableItems.addAll(unavailIds);

        }

        if (didChangeUnavailableAddOns) {
            didChangeUnavailableAddOns = false;
            // Reorganize OrdersMap and reload listview
            varChanged = true;

            // The add-on map is taken by reference from the shared order map. It is keyed by item
            // id, with the unavailable add-on labels as values.
            unavailableAddOns = (Map<String, ArrayList<String>>) pastOrder.get("unavailableAddOn");
        }

        // Reorganize listview with order
        if (varChanged) {

            // The item lists are cleared first because organizeOrder appends to them.
            clearItems();
            organizeOrder();

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_order_detail);
        // show the up button in the action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        // orderId and deliveryCompanyUsername come from the launching intent. The order lookup and
        // every database path built here depend on them.
        Bundle b = getIntent().getExtras();

        if (b != null) {
            orderId = b.getString("orderId");
            deliveryCompanyUsername = b.getString("deliveryCompanyUsername");
        }

        // Load Data && Load Listview
        globalOrderItem ap = ((globalOrderItem) getApplicationContext());
        // Each key read below must be present with a non-null value, since every value is read
        // through toString.
        HashMap<String, Object> mapOrder = ap.globalDeliveryOrderMap.get(orderId);
        customerName = mapOrder.get("customerName").toString();
        customerNumber = mapOrder.get("customerPhoneNumber").toString();
        customerId = mapOrder.get("customerId").toString();
        customerAddress = mapOrder.get("customerAddress").toString();
        customerImg = mapOrder.get("customerImgLink").toString();
        customerChargeId = mapOrder.get("chargeId").toString();
        businessName = mapOrder.get("bizName").toString();
        businessNumber = mapOrder.get("bizPhoneNumber").toString();
        businessUsername = mapOrder.get("bizUsername").toString();
        businessAddress = mapOrder.get("bizAddress").toString();

        orderStatus = mapOrder.get("status").toString();
        orderPickupTime = mapOrder.get("pickupTime").toString();
        orderedAt = mapOrder.get("orderedAt").toString();

        // Tax, fee and tip are stored as text and parsed to doubles. tax is used as a rate, so
        // 0.08 means eight percent.
        tax = Double.valueOf(mapOrder.get("orderTaxNum").toString());
        deliveryFee = Double.valueOf(mapOrder.get("deliveryFee").toString());
        deliveryTip = Double.valueOf(mapOrder.get("deliveryTip").toString());

        // These keep references to the lists held in the shared order map rather than copies.
        unavailableItems = (ArrayList<String>) mapOrder.get("unavail");
        unavailableAddOns = (Map<String, ArrayList<String>>) mapOrder.get("unavailableAddOn");

        // Assign time only exists if delivery company assigned driver
        if (mapOrder.containsKey("assign")) {
            assignTime = mapOrder.get("assign").toString();
        }

        listView = (ListView) findViewById(R.id.order_detail_listview);
        responseBar = (LinearLayout) findViewById(R.id.responseBar);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);

        TextView diBusiness = (TextView) findViewById(R.id.order_detail_biz_info);
        diBusiness.setText(businessName);

        TextView diBusinessNumber = (TextView) findViewById(R.id.order_detail_biz_number);
        diBusinessNumber.setText(businessNumber);

        TextView diBusinessAddress = (TextView) findViewById(R.id.order_detail_biz_address);
        diBusinessAddress.setText(businessAddress);

        TextView diCustomer = (TextView) findViewById(R.id.order_detail_customer_info2);
        diCustomer.setText(customerName);

        TextView diCustomerNumber = (TextView) findViewById(R.id.order_detail_customer_number2);
        diCustomerNumber.setText(customerNumber);

        TextView diCustomerAddress = (TextView) findViewById(R.id.order_detail_customer_address2);
        diCustomerAddress.setText(customerAddress);

        TextView diDeliveryFee = (TextView) findViewById(R.id.order_detail_delivery_fee);
        diDeliveryFee.setText(Utility.roundTwoDecimals(deliveryFee));

        TextView diDeliveryTip = (TextView) findViewById(R.id.order_detail_delivery_tip);
        diDeliveryTip.setText(Utility.roundTwoDecimals(deliveryTip));

        cancelDisplay = (TextView) findViewById(R.id.cancelDisplay);
        orderDetailLayout = (LinearLayout) findViewById(R.id.orderDetails);

        orderReadyTime = (TextView) findViewById(R.id.orderReadyTime);
        orderReadyTime.setText(orderPickupTime);

        copyOrder = (Button) findViewById(R.id.copyOrder);
        assignDriver = (Button) findViewById(R.id.assignOrder);

        assignResponseLayout = (LinearLayout) findViewById(R.id.assignResponseLayout);

        horizontalInstruction = (TextView) findViewById(R.id.horizontalSelectTimeInstruction);
        setTimeLayout = (LinearLayout) findViewById(R.id.setTimeLayout);

        // Customize items based on current Status and time response
        if (orderStatus.equals("cancel") || !assignTime.equals("")) {

            // A canceled or assigned order takes no more replies, so both button rows are hidden
            // and the instruction line shows the assign value instead.
            assignResponseLayout.setVisibility(View.GONE);
            setTimeLayout.setVisibility(View.GONE);

            // A cancellation also hides the order details and shows the cancel notice.
            if (orderStatus.equals("cancel")) {
                horizontalInstruction.setText("Canceled at: " + assignTime);
                cancelDisplay.setVisibility(View.VISIBLE);
                orderDetailLayout.setVisibility(View.GONE);
            } else {
                horizontalInstruction.setText("Assigned at: " + assignTime);
            }

        } else {

            horizontalInstruction.setVisibility(View.GONE);

            // A pickup time of New means no ready time has been chosen yet, so only the time
            // buttons show. Otherwise only the assign and copy row shows.
            if (orderPickupTime.equals("New")) {
                assignResponseLayout.setVisibility(View.GONE);

            } else {
                setTimeLayout.setVisibility(View.GONE);
            }
        }
        organizeOrder();

    }

    private void clearItems() {
        itemNames.clear();
        itemQuantities.clear();
        itemAddOns.clear();
        itemPrices.clear();
        itemIds.clear();
        itemTax.clear();
    }

    /**
     * Rebuilds the item lists, list view and totals from the shared order map. Items are first
     * collected unsorted in map order. Items with a sectionIndex also have their position recorded
     * under that index, and section names are kept per index. Sections are then walked in
     * ascending index order to append items in section order. If not every item has both a section
     * index and a name, the unsorted lists are used instead.
     */
    @SuppressWarnings("unchecked")
    private void organizeOrder() {

        // Load Data && Load Listview
        globalOrderItem ap = ((globalOrderItem) getApplicationContext());
        HashMap<String, Object> mapOrder = ap.globalDeliveryOrderMap.get(orderId);
        Map<String, Object> orderItems = (Map<String, Object>) mapOrder.get("items");

        // Section data
        ArrayList<Integer> sectionIndexes = new ArrayList<>();
        HashMap<Integer, String> sectionNames = new HashMap<>();
        HashMap<Integer, ArrayList<Integer>> sectionItemPositions = new HashMap<>();

        ArrayList<String> iNames = new ArrayList<>();
        ArrayList<String> iQuantities = new ArrayList<>();
        ArrayList<String> iPrices = new ArrayList<>();
        ArrayList<String> iAddOns = new ArrayList<>();

        ArrayList<String> iIds = new ArrayList<>();
        ArrayList<Boolean> iTaxed = new ArrayList<>();

        // iterate through items in order
        cumulativeTotal = 0.0;
        cumulativeTotalUntax = 0.0;
        Integer cumulativeQuantity = 0;

        Double beforeTaxTotal = 0.0;
        Double untaxedTotal = 0.0;
        Integer sectionedItemQuantity = 0;

        for (Map.Entry<String, Object> item : orderItems.entrySet()) {

            // Get item
            HashMap<String, Object> itemMap = (HashMap<String, Object>) item.getValue();

            // Check if section item
            if (itemMap.get("sectionIndex") != null) {

                Integer sIndex = Integer.valueOf(itemMap.get("sectionIndex").toString());
                // Categorize Section names later
                if (itemMap.get("sectionName") != null) {

                    // Get the section Name
                    String sName = itemMap.get("sectionName").toString();
                    // Counts only items that have both a section index and a name. It is compared
                    // with the item count below to decide whether section order applies.
                    sectionedItemQuantity = sectionedItemQuantity + 1;
                    if (!sectionIndexes.contains(sIndex)) {
                        // Add section Index
                        sectionIndexes.add(sIndex);

                        // Add the sectionID and names
                        sectionNames.put(sIndex, sName);
                    }
                }

                // Section Items
                ArrayList<Integer> sItemPositions = new ArrayList<>();
                if (sectionItemPositions.get(sIndex) != null) {
                    sItemPositions = sectionItemPositions.get(sIndex);
                }
                // The recorded position is the item's index in the unsorted lists, since iIds
                // gains this item just below.
                sItemPositions.add(iIds.size());
                sectionItemPositions.put(sIndex, sItemPositions);

            }
            String iId = item.getKey();
            // Add unsorted info
            iIds.add(iId);
            iNames.add(itemMap.get("name").toString());
            Boolean isTaxed = true;
            if (itemMap.containsKey("tax")) {
                // Items count as taxed unless a tax flag says otherwise.
                isTaxed = (Boolean) itemMap.get("tax");
            }
            iTaxed.add(isTaxed);

            String iQuantity = itemMap.get("quantity").toString();
            iQuantities.add(iQuantity);

            // Get Item Cost Per Unit (without toppings), removing the leading $
            Double rawiPrice = Double.valueOf(itemMap.get("cost").toString().substring(1));
            String fullAddOns = "";
            if (itemMap.containsKey("addOns")) {
                fullAddOns = itemMap.get("addOns").toString();
            }
            Double iAddOnPrice = 0.0;
            if (itemMap.containsKey("addOnPrices")) {
                iAddOnPrice = Double.valueOf(itemMap.get("addOnPrices").toString());
            }

            // total of unit + addOns
            Double fullCost = rawiPrice + iAddOnPrice;

            // An unavailable item is still listed, but with a price of zero, and is left out of
            // the quantity count.
            if (unavailableItems.contains(iId)) {
                // Do not add to the items total
                fullCost = 0.0;
            } else {
                // Cumulative quantity after non-unavail items filtered
                cumulativeQuantity = cumulativeQuantity + Integer.valueOf(iQuantity);

                // check for unavailable addOns
                if (unavailableAddOns.containsKey(iId)) {
                    for (String unavailAddOn : unavailableAddOns.get(iId)) {

                        // Add addOn label on items Page
                        fullAddOns = fullAddOns + "\n**Unavailable - " + unavailAddOn;
                        // Break apart by $
                        String[] splitAddOn = unavailAddOn.split("\\$");
                        // The label's cost is read from after its last $ sign with the final
                        // character dropped, so a label ending in ($1.50) gives 1.50, subtracted
                        // once per unit. A label without a $ adds its text but changes no price.
                        if (splitAddOn.length > 1) {

                            String subCostString = splitAddOn[splitAddOn.length - 1].trim();
                            Double subCost = Double.valueOf(subCostString.substring(0, subCostString.length() - 1));
                            // Calculate with new AddOn Price
                            fullCost = fullCost - subCost;


                        }
                    }
                }
            }

            // Get Total cost per item (fullCost x quantity)
            // Checks if the addOns are unavailable, adjusts price of order accordingly
            Double iCost = fullCost * Double.valueOf(iQuantity);

            // Add results to data arrays
            // addOns
            iAddOns.add(fullAddOns);
            // total price of the item
            iPrices.add(Utility.roundTwoDecimals(iCost));

            // update current Totals
            cumulativeTotal = cumulativeTotal + iCost;
            // Example: two units at 4.50 with a 1.00 add-on give 11.00. A 1.00 unavailable add-on
            // lowers that to 9.00 in the subtotal and, for an untaxed item, in the untaxed total
            // too.
            if (!isTaxed) {
                cumulativeTotalUntax = cumulativeTotalUntax + iCost;
            }

            // add on currentTotal for pennyTotal
            beforeTaxTotal = beforeTaxTotal + ((rawiPrice + iAddOnPrice) * Double.valueOf(iQuantity));

            // untaxedTotal collects the untaxed items, at original prices.
            if (!isTaxed) {
                untaxedTotal = untaxedTotal + ((rawiPrice + iAddOnPrice) * Double.valueOf(iQuantity));
            }

        }

        // Sorting the indexes fixes the section display order, so the map's item order does not
        // affect sectioned output.
        Collections.sort(sectionIndexes);

        ArrayList<String> seNames = new ArrayList<>();
        ArrayList<Integer> sePositions = new ArrayList<>();

        // position to place items in
        sePositions.add(0);
        // For each item appended in section order, this records the position of its section within
        // seNames. It is passed to the list adapter together with those names.
        ArrayList<Integer> futureItemSectionPosition = new ArrayList<>();

        Integer sectionPositionEnd = 0;
        for (int s = 0; s < sectionIndexes.size(); s++) {

            Integer sectionKey = sectionIndexes.get(s);

            // Add Section name
            seNames.add(sectionNames.get(sectionKey));

            // Update section + item headers
            // position to add items under
            sectionPositionEnd = sectionPositionEnd + sectionItemPositions.get(sectionKey).size();
            // sePositions ends up holding each section's starting row. With sections of 2 and 3
            // items, it grows from [0] to [0, 2, 5], and dropping the last entry leaves [0, 2].
            sePositions.add(sectionPositionEnd);

            // Add items in the section in sorted order
            for (Integer sItemPosition : sectionItemPositions.get(sectionKey)) {
                futureItemSectionPosition.add(s);
                itemNames.add(iNames.get(sItemPosition));
                itemQuantities.add(iQuantities.get(sItemPosition));
                itemAddOns.add(iAddOns.get(sItemPosition));
                itemPrices.add(iPrices.get(sItemPosition));
                itemIds.add(iIds.get(sItemPosition));
                itemTax.add(iTaxed.get(sItemPosition));
            }

        }

        // remove last item in section positions
        sePositions.remove(sePositions.size() - 1);

        // Fall back to the unsorted items when not every item has a section
        if (sectionedItemQuantity != iNames.size()) {

            // The fields are pointed at the unsorted lists, replacing the section-ordered entries
            // appended above.
            itemNames = iNames;
            itemQuantities = iQuantities;
            itemAddOns = iAddOns;
            itemPrices = iPrices;
            itemIds = iIds;
            itemTax = iTaxed;
        }

        // The adapter receives the unavailable ids alongside the item ids.
        adapter = new order_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices, false, unavailableItems,
                itemIds, futureItemSectionPosition, seNames);

        listView.setAdapter(adapter);
        setListViewHeight();

        TextView diTotalQuantity = (TextView) findViewById(R.id.itemCount);
        diTotalQuantity.setText(String.valueOf(cumulativeQuantity));

        // Penny total uses the original prices, before unavailable adjustments
        pennytotal = (int) Math.round(((beforeTaxTotal - untaxedTotal + deliveryFee) * (tax + 1.0)
                + untaxedTotal + deliveryTip) * 100.0);

        // taxablePrice is the adjusted subtotal minus its untaxed part. The penny total above
        // differs: it starts from original prices and also taxes the delivery fee. For example,
        // 20.00 of items with 5.00 untaxed, a 3.00 fee, a 2.00 tip and tax of 0.08 give (15 + 3) x
        // 1.08 + 5 + 2 = 26.44, or 2644 cents.
        Double taxablePrice = cumulativeTotal - cumulativeTotalUntax;
        Double roundedTax = Double.parseDouble(String.valueOf(tax * taxablePrice));

        tTotal = Double.parseDouble(String.valueOf(roundedTax));

        // finalCost adds the tax to the full adjusted subtotal, tip and fee. With the same numbers
        // and nothing unavailable, the tax is 15 x 0.08 = 1.20 and the total is 1.20 + 20 + 2 + 3
        // = 26.20, with the fee added untaxed.
        finalCost = Double.parseDouble(String.valueOf(tTotal + cumulativeTotalUntax + taxablePrice + deliveryTip + deliveryFee));

        TextView subtotal = (TextView) findViewById(R.id.order_detail_subtotal);
        subtotal.setText(Utility.roundTwoDecimals(cumulativeTotal));

        TextView taxDisplay = (TextView) findViewById(R.id.order_detail_tax);
        taxDisplay.setText(Utility.roundTwoDecimals(tTotal));

        TextView finalTotal = (TextView) findViewById(R.id.order_detail_total);
        finalTotal.setText(Utility.roundTwoDecimals(finalCost));
        // A canceled order shows a zero total, while the subtotal and tax lines keep their
        // computed values.
        if (orderStatus.equals("cancel")) {
            finalTotal.setText("$0.00");
        }
    }

    /**
     * Passes the screen width in pixels to the shared helper that sizes the list view by its rows;
     * it runs after the adapter has been set.
     */
    private void setListViewHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        Utility.setListViewHeightBasedOnChildren(listView, width);
    }

    /**
     * Builds the clipboard text from the business details, the customer details and the order and
     * pickup times. Each value gets its own line, with a blank line between the business, customer
     * and time blocks.
     */
    private void createPasteboard() {

        msg = "\uD83E\uDD61 : " + businessName + "\n";
        msg = msg + businessAddress + "\n";
        msg = msg + businessNumber + "\n\n";

        msg = msg + "\uD83C\uDFE0: " + customerName + "\n";
        msg = msg + customerAddress + "\n";
        msg = msg + customerNumber + "\n\n";

        msg = msg + "Order Time:  " + orderedAt + "\n";
        msg = msg + "Pickup Time: " + orderPickupTime + "\n";

    }

    // Making Views Visible/Invisible
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        // Showing starts from alpha 0 and fades to toAlpha, while hiding fades to 0 and applies
        // the final visibility only when the animation ends. The view is made visible first so the
        // fade can be seen either way.
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    private void getTokens(final String message) {

        // Reads the customer's token node once. Each child key is taken as a device token, and the
        // message goes to all of them.
        mDatabase.child("users/" + customerId + "/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showData(dataSnapshot, message);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {


                    }
                });

    }
    private void showData(DataSnapshot dataSnapshot, String message) {
        List<String> userTokens = new ArrayList<>();
        for (DataSnapshot uniqueKeySnapshot : dataSnapshot.getChildren()) {
            String token = uniqueKeySnapshot.getKey();
            userTokens.add(token);
        }

        sendNotification(userTokens, message);

    }
    private void sendNotification(List<String> deviceTokens, String message) {
        try {
            // The business name is sent along with the message. Any exception from sending is
            // printed and not rethrown, so the reply already saved stays in place.
            FCMNotification.pushFCMNotification(deviceTokens, message, businessName, "", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
