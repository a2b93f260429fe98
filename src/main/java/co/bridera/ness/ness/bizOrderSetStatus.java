/*
 * Lets staff cancel a business order, mark it not picked up, or mark a whole item or some of its
 * add ons unavailable, refunding the matching amount when the order was paid. onCreate copies the
 * order from the intent and parses each item's add-on text into per-item name and price lists.
 * Each staff choice goes through a confirm dialog that sets the shared didTapResponse guard and
 * shows the overlay. refund then asks the remote service for money back, or skips that call for an
 * unpaid order, and finishRefund hands the type code to one finish method. That method writes one
 * multi-path database update, pushes a message to the customer's devices and records the change in
 * globalOrderItem.
 */
package co.bridera.ness.ness;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Staff screen for a problem with a business order, opened by bizOrder and bizOrderDetail with the
 * tapped button's tag as "orderType":
 * "unavailable" lists the items (tap one to mark it or some of its add ons unavailable) and offers
 * to cancel the order, "cancel" only offers to cancel the order, "notPickedUp" only offers to mark
 * it as not picked up. Money goes back only for a paid order (chargeId not empty). What changed is
 * left in globalOrderItem for the screen that opened this one to read in onResume.
 */
public class bizOrderSetStatus extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    String customerName;
    String customerNumber;
    String customerId;
    String orderId;
    String bizUsername;
    String bizName;
    /**
     * Charge id of a paid order; onCreate turns a missing value into "", and every refund and
     * message choice tests for that empty string.
     */
    String chargeId;
    String orderType;
    /**
     * Pennies still held by the order; each finish method subtracts what it refunded, and a full
     * cancel refunds whatever is left here.
     */
    Integer pennyTotal = 0;
    /**
     * Fraction added to taxed prices, so 0.08 turns a $4.00 price into 4.00 × 1.08 = 4.32 dollars,
     * or 432 pennies.
     */
    Double taxRate;
    /**
     * The item lists run in parallel: index i in each list describes the same order item, and list
     * positions use the same index.
     */
    ArrayList<String> itemNames;
    ArrayList<String> itemQuantities;
    ArrayList<String> itemPrices;
    ArrayList<String> itemIds;
    ArrayList<Boolean> itemIsTaxed;
    ArrayList<String> itemAddOns;
    /**
     * Ids of items already marked unavailable; these rows ignore taps and are left out of
     * totalAvailableItems.
     */
    ArrayList<String> unavailableItems;
    /**
     * One list per item, in item order, of the add ons still offered as "Header: Name";
     * separatedAddOnPrices holds the matching "$price" strings at the same positions.
     */
    ArrayList<ArrayList<String>> separatedAddOns = new ArrayList<>();
    ArrayList<ArrayList<String>> separatedAddOnPrices = new ArrayList<>();
    /**
     * Item id mapped to its unavailable add-on entries, written as "Header: Name" or "Header: Name
     * (-$price)" so onCreate can match them against the parsed text.
     */
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();
    /**
     * Positions checked in the add-on dialog; the dialog adapter is handed this same list, so
     * toggles made here show when it is notified.
     */
    ArrayList<Integer> selectedAddOnIndex = new ArrayList<>();
    /**
     * Rounded dollar amount of the pending refund, built before refund is called and used later in
     * the customer message.
     */
    String selectedDollarAmount;
    String selectedItemName;
    String selectedItemId;
    /**
     * Position of the tapped item; the finish methods and the add-on dialog read it after the
     * asynchronous refund call returns.
     */
    Integer selectedIndex;
    /**
     * Units, not rows, still available: quantities 2, 1 and 3 with the middle item unavailable
     * give 5.
     */
    Integer totalAvailableItems = 0;
    /**
     * True while a refund or database write is running; taps, menus and back are ignored until a
     * completion callback or refundFailed sets it false again.
     */
    Boolean didTapResponse = false;
    View progressOverlay;
    ListView listView;
    issue_detail_listadapter adapter;
    issue_add_on_listadapter addOnAdapter;
    AlertDialog alertDialog;
    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_order_set_status);

        // fetch intent data; the lists are copied so the calling screen's own lists stay as they
        // are until it reads globalOrderItem in onResume
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            customerName = extras.getString("customerName");
            customerNumber = extras.getString("customerNumber");
            customerId = extras.getString("customerId");
            orderId = extras.getString("orderId");
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
            chargeId = extras.getString("chargeId");
            // getInt gives 0 and getDouble gives 0.0 when the key is absent.
            pennyTotal = extras.getInt("pennyTotal");
            taxRate = extras.getDouble("tax");
            orderType = extras.getString("orderType");
            itemNames = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("itemNames"));
            itemQuantities = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("itemQuantities"));
            itemPrices = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("itemPrices"));
            itemAddOns = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("itemAddOns"));
            itemIds = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("itemIds"));
            itemIsTaxed = new ArrayList<>((ArrayList<Boolean>) getIntent().getSerializableExtra("itemIsTaxed"));
            unavailableItems = new ArrayList<>((ArrayList<String>) getIntent().getSerializableExtra("unavailable"));
        }
        // Turned into "" so the many chargeId.equals("") checks can run without a null test.
        if (chargeId == null) {
            chargeId = "";
        }

        // add ons already made unavailable for this order
        final globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        // The application object keeps unavailable add ons per order id, so reopening this screen
        // for the same order hides the ones already removed.
        if (mApp.globalUnavailableAddOns.get(orderId) != null) {
            unavailableAddOns = mApp.globalUnavailableAddOns.get(orderId);
        }

        // fetch database reference
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // set progress overlay
        progressOverlay = (FrameLayout)findViewById(R.id.progress_overlay);

        TextView customerInfo = (TextView)findViewById(R.id.customerInfo);
        customerInfo.setText(customerName + "  " + customerNumber);

        // the tapped button's tag decides what this screen offers
        Button declineButton = (Button)findViewById(R.id.declineButton);
        Button notPickedUpButton = (Button)findViewById(R.id.notPickedUpButton);
        TextView issueInstruction = (TextView)findViewById(R.id.issueInstruction);
        listView = (ListView)findViewById(R.id.allItemsListview);
        // "notPickedUp" keeps only the not-picked-up button; "cancel" keeps only the decline
        // button; any other value, such as "unavailable", also shows the item list.
        if ("notPickedUp".equals(orderType)) {
            declineButton.setVisibility(View.GONE);
            issueInstruction.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
        } else {
            notPickedUpButton.setVisibility(View.GONE);
            if ("cancel".equals(orderType)) {
                issueInstruction.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
        }

        // fetch total quantities
        for (int i = 0; i < itemQuantities.size(); i++) {
            // Only items not yet unavailable are counted, so the last-item test in onMenuItemClick
            // compares against units that can still be removed.
            if (!unavailableItems.contains(itemIds.get(i)))
                totalAvailableItems += Integer.valueOf(itemQuantities.get(i));
        }

        // separate addOns, one "Header: Name (price)" per line; lines marked unavailable and add
        // ons already made unavailable are left out
        for (int x = 0; x < itemAddOns.size(); x++) {
            ArrayList<String> addOnList = new ArrayList<>();
            ArrayList<String> addOnPrice = new ArrayList<>();
            // An item with no add-ons text still gets empty lists below, keeping separatedAddOns
            // aligned with the item positions.
            if (!itemAddOns.get(x).equals("")) {
                String[] allAddOns = itemAddOns.get(x).split("\n");
                for (String aAddOn : allAddOns) {
                    // Lines appended by finishAddOnUnavailable start with this marker and describe
                    // add ons that are already gone, so they are not offered again.
                    if (aAddOn.trim().startsWith("**Unavailable - "))
                        continue;
                    // Example: "Size: Large ($1.50), Small" splits into header "Size" and " Large
                    // ($1.50), Small"; a line without a colon is ignored.
                    String[] aAddOnIncludingPrice = aAddOn.trim().split(":");
                    if (aAddOnIncludingPrice.length > 1) {
                        String addOnType = aAddOnIncludingPrice[0];
                        String[] addOnKindsOriginalString = aAddOnIncludingPrice[1].split(",");
                        for (String newAddOnKind : addOnKindsOriginalString) {
                            // separate add ons price
                            String[] addOnName = newAddOnKind.split("\\(");
                            // check if add on is unavailable
                            Boolean skipThisAddOn = false;
                            if (unavailableAddOns.get(itemIds.get(x)) != null) {
                                // Rebuilds the stored form: " Large " and "$1.50)" become "Large
                                // (-$1.50)", so the check looks for "Size: Large (-$1.50)", the
                                // form finishAddOnUnavailable saves.
                                String cleanedUpAddOn = addOnName[0].trim();
                                if (addOnName.length > 1)
                                    cleanedUpAddOn += " (-" + addOnName[1].trim();
                                if (unavailableAddOns.get(itemIds.get(x)).contains(addOnType + ": " + cleanedUpAddOn))
                                    skipThisAddOn = true;
                            }
                            if (!skipThisAddOn) {
                                addOnList.add(addOnType + ": " + addOnName[0].trim());
                                // An add on with no parenthesised price, such as "Small", costs
                                // nothing, so its refund adds nothing.
                                if (addOnName.length == 1) {
                                    addOnPrice.add("$0.00");
                                } else {
                                    String priceWithoutLastCharacter = addOnName[1].trim();
                                    // Drops the closing parenthesis: "$1.50)" becomes "$1.50",
                                    // which onMenuItemClick later parses after removing the dollar
                                    // sign.
                                    priceWithoutLastCharacter = priceWithoutLastCharacter.substring(0, priceWithoutLastCharacter.length() - 1);
                                    addOnPrice.add(priceWithoutLastCharacter);
                                }
                            }
                        }
                    }
                }
            }
            // Added even when empty, so separatedAddOns.get(position) in the click listener always
            // exists for each item.
            separatedAddOns.add(addOnList);
            separatedAddOnPrices.add(addOnPrice);
        }

        // setting listView data
        adapter = new issue_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices, itemIds, unavailableItems);
        listView.setAdapter(adapter);
        // if staff taps on an item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // if not tapped on an unavailable item
                if (!didTapResponse && !unavailableItems.contains(itemIds.get(position))) {
                    // fetch details of clicked item
                    selectedIndex = position;
                    selectedItemName = itemNames.get(position);
                    selectedItemId = itemIds.get(position);

                    // create popup menu with options item unavailable, add ons unavailable
                    PopupMenu popup = new PopupMenu(bizOrderSetStatus.this, v, Gravity.RIGHT);
                    popup.setOnMenuItemClickListener(bizOrderSetStatus.this);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.issue_menu, popup.getMenu());

                    MenuItem itemAddOn = popup.getMenu().findItem(R.id.addOnUnavailable);
                    // The add-on option is hidden when no add ons remain for the item, so the
                    // dialog never opens with only its done row.
                    itemAddOn.setVisible(!separatedAddOns.get(position).isEmpty());

                    popup.show();
                }
            }
        });
    }

    /**
     * Confirms a full cancel; the wording mentions a refund only when a charge id exists.
     */
    public void tapDeclineOrder(View view) {
        if (!didTapResponse) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (chargeId.equals("")) {
                builder.setMessage("Cancel this order?");
            } else {
                builder.setMessage("Cancel this order and refund the customer?");
            }
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            didTapResponse = true;
                            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                            // Type 0 asks for everything still held, so after earlier partial
                            // refunds only the remainder goes back.
                            refund(pennyTotal, 0);
                        }
                    });
            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    /**
     * Marking an order not picked up refunds nothing, so it goes straight to the database write.
     */
    public void tapNotPickedUp(View view) {
        if (!didTapResponse) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Mark this order as not picked up?");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            didTapResponse = true;
                            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                            finishNotPickedUp();
                        }
                    });
            builder.setNegativeButton(
                    "No",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    // type 0: cancel order, 1: item unavailable, 2: last item unavailable and cancel,
    // 3: add ons unavailable. An unpaid order goes straight on with nothing refunded.
    private void refund(final Integer pennyAmount, final int type) {
        // An unpaid order skips the remote call; finishRefund gets 0, so no refund amount or
        // customer charge is involved.
        if (chargeId.equals("")) {
            finishRefund(0, type);
            return;
        }
        // Built without a converter, so the call returns the raw ResponseBody and only the HTTP
        // outcome is used.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL).build();
        HerokuService service = retrofit.create(HerokuService.class);
        // The service gets the amount in pennies together with the charge, customer and order ids.
        Call<ResponseBody> call = service.issueRefund(pennyAmount, chargeId, customerId, orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful HTTP status leads to a database write; any other status, like
                // a network failure, ends in refundFailed and nothing is recorded.
                if (response.isSuccessful()) {
                    finishRefund(pennyAmount, type);
                } else {
                    refundFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //probably a poor internet connection error
                refundFailed();
            }
        });
    }

    /**
     * Dispatches on the type code passed through refund; the same pennyAmount that was refunded is
     * what the finish methods subtract and add up.
     */
    private void finishRefund(Integer pennyAmount, int type) {
        if (type == 0) {
            finishDecline();
        } else if (type == 1) {
            finishItemUnavailable(pennyAmount);
        } else if (type == 2) {
            finishItemUnavailableAndDecline(pennyAmount);
        } else if (type == 3) {
            finishAddOnUnavailable(pennyAmount);
        }
    }

    /**
     * Clears the guard and hides the overlay so the staff member can try the same action again.
     */
    private void refundFailed() {
        Context dialogContext = bizOrderSetStatus.this;
        didTapResponse = false;
        Utility.animateView(progressOverlay, View.GONE, 0, 200);
        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
        builder.setMessage("Refund did not go through. Please check your internet connection.");
        builder.setCancelable(true);

        builder.setNegativeButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    // adds this refund to what was refunded before for the order and returns the sum
    private Integer addRefunded(Integer pennyAmount) {
        globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        // Example: 300 pennies refunded earlier for the order plus 432 now gives 732, which is
        // stored here and written as refundedInt.
        if (mApp.globalOrderRefundedPenny.get(orderId) != null) {
            Integer previousRefund = mApp.globalOrderRefundedPenny.get(orderId);
            pennyAmount += previousRefund;
        }
        mApp.globalOrderRefundedPenny.put(orderId, pennyAmount);
        return pennyAmount;
    }

    /**
     * Full cancel: status becomes cancel, a completion time is set and a refund flag is added for
     * paid orders.
     */
    public void finishDecline() {
        // Zeroed before the write because type 0 refunded everything still held.
        pennyTotal = 0;
        // update Firebase
        Map<String, Object> updates = new HashMap<>();
        putOrder(updates, "status", "cancel");
        // ServerValue.TIMESTAMP is replaced by the database server's clock when the write is
        // applied.
        putOrder(updates, "completion", ServerValue.TIMESTAMP);
        if (!chargeId.equals("")) {
            putOrder(updates, "refund", true);
        }

        // updateChildren applies all the paths in one multi-path update, so the business and
        // customer copies change together or not at all.
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // The customer is notified and the screen closes only after the write succeeded;
                // on error the screen stays open for another try.
                if (error == null) {
                    if (chargeId.equals("")) {
                        getTokens("Your order from " + bizName + " was canceled.");
                    } else {
                        getTokens("Your order from " + bizName + " was canceled and refunded.");
                    }
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    mApp.globalCurrentOrderStatus = "cancel";
                    // globalCurrentOrderStatus tells the screen that opened this one what happened
                    // to the order.
                    finish();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                // Cleared on both outcomes so a failed write can be retried.
                didTapResponse = false;

                // remove progress overlay and display
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Sets status fail with a completion time; no money moves.
     */
    public void finishNotPickedUp() {
        Map<String, Object> updates = new HashMap<>();
        putOrder(updates, "status", "fail");
        putOrder(updates, "completion", ServerValue.TIMESTAMP);

        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    getTokens("Your order from " + bizName + " was not picked up.");
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    mApp.globalCurrentOrderStatus = "fail";
                    finish();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                didTapResponse = false;

                // remove progress overlay and display
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /** Puts one change under both copies of the order: the business's and the customer's. */
    private void putOrder(Map<String, Object> updates, String key, Object value) {
        // Example: key "status" becomes "orders/<bizUsername>/<orderId>/status" and
        // "userOrders/<customerId>/<orderId>/status".
        updates.put("orders/" + bizUsername + "/" + orderId + "/" + key, value);
        updates.put("userOrders/" + customerId + "/" + orderId + "/" + key, value);
    }

    /**
     * Used when the item taken away held the last available units: the remainder is refunded and
     * the whole order is cancelled.
     */
    public void finishItemUnavailableAndDecline(Integer pennyAmount) {
        // pennyAmount here is the old pennyTotal, so this leaves 0.
        pennyTotal -= pennyAmount;
        // Runs before the write, so the running refund total in globalOrderItem already includes
        // this amount even if the write later fails.
        Integer refundedInt = addRefunded(pennyAmount);

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        putOrder(updates, "status", "cancel");
        putOrder(updates, "completion", ServerValue.TIMESTAMP);
        // The item is recorded as unavailable as well as the order cancelled, so both facts show
        // on the order.
        putOrder(updates, "unavailable/" + selectedItemId, true);
        if (!chargeId.equals("")) {
            putOrder(updates, "refundedInt", refundedInt);
            putOrder(updates, "refund", true);
        }

        // commit updates
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    if (chargeId.equals("")) {
                        getTokens(bizName + " is unable to complete your order. Your order was canceled.");
                    } else {
                        getTokens(bizName + " is unable to complete your order. Your order was refunded.");
                    }
                    // The id is added only after a successful write; the copy stored below is what
                    // the calling screen reads.
                    unavailableItems.add(selectedItemId);
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    mApp.globalUnavailableItems.put(orderId, new ArrayList<>(unavailableItems));
                    mApp.globalCurrentOrderStatus = "cancel";
                    finish();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                didTapResponse = false;

                // remove progress overlay and display
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Marks one item unavailable while the order continues with its other items.
     */
    public void finishItemUnavailable(Integer pennyAmount) {
        pennyTotal -= pennyAmount;
        Integer refundedInt = addRefunded(pennyAmount);

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        putOrder(updates, "unavailable/" + selectedItemId, true);
        if (!chargeId.equals("")) {
            putOrder(updates, "refundedInt", refundedInt);
        }

        // commit updates
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    if (chargeId.equals("")) {
                        getTokens(selectedItemName + " is currently unavailable.");
                    } else {
                        // selectedDollarAmount was set in the item-unavailable dialog from the
                        // item's price, taxed when the item is taxed.
                        getTokens(selectedItemName + " is currently unavailable. " + selectedDollarAmount + " was refunded.");
                    }
                    // Lowering the count makes a later choice of the remaining last units take the
                    // cancel path in onMenuItemClick.
                    totalAvailableItems -= (Integer.valueOf(itemQuantities.get(selectedIndex)));
                    unavailableItems.add(selectedItemId);
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    mApp.globalUnavailableItems.put(orderId, new ArrayList<>(unavailableItems));
                    adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                didTapResponse = false;

                // remove progress overlay and display
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Records the checked add ons of the selected item as unavailable and updates the lists and
     * the item's add-on text to match.
     */
    public void finishAddOnUnavailable(Integer pennyAmount) {
        pennyTotal -= pennyAmount;
        Integer refundedInt = addRefunded(pennyAmount);

        // "Header: Name" or "Header: Name (-$price)" for each selected add on
        final ArrayList<String> unavailableAddOn = new ArrayList<>();
        String unavailableAddOnString = "";
        String unavailableAddOnPriceString = "";
        // Example: checked entries "Size: Large" at "$1.50" and "Sauce: Hot" at "$0.00" give
        // "Size: Large, Sauce: Hot" and "$1.50,$0.00".
        for (int i = 0; i < selectedAddOnIndex.size(); i++) {
            Integer index = selectedAddOnIndex.get(i);
            unavailableAddOnString += separatedAddOns.get(selectedIndex).get(index);
            unavailableAddOnPriceString += separatedAddOnPrices.get(selectedIndex).get(index);
            // Free add ons are stored without a price suffix, matching how onCreate rebuilds the
            // key for an add on without parentheses.
            if (separatedAddOnPrices.get(selectedIndex).get(index).equals("$0.00")) {
                unavailableAddOn.add(separatedAddOns.get(selectedIndex).get(index));
            } else {
                unavailableAddOn.add(separatedAddOns.get(selectedIndex).get(index) + " (-" + separatedAddOnPrices.get(selectedIndex).get(index) + ")");
            }
            if (i != (selectedAddOnIndex.size() - 1)) {
                unavailableAddOnString += ", ";
                unavailableAddOnPriceString += ",";
            }
        }

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        String unavailableAddOnsKey;
        for (String unavailableItem : unavailableAddOn) {
            // push().getKey() makes a unique child key on the client without writing, so each
            // entry gets its own slot under the item.
            unavailableAddOnsKey = mDatabase.child("unavail").push().getKey();
            putOrder(updates, "unavailableAddOn/" + selectedItemId + "/" + unavailableAddOnsKey, unavailableItem);
        }
        if (!chargeId.equals("")) {
            putOrder(updates, "refundedInt", refundedInt);
        }

        final String finalUnavailableAddOnString = unavailableAddOnString;
        final String finalUnavailableAddOnPriceString = unavailableAddOnPriceString;
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    // A zero-cost selection or an unpaid order gets a message without a refund
                    // amount.
                    if (chargeId.equals("") || selectedDollarAmount.equals("$0.00")) {
                        getTokens(finalUnavailableAddOnString + " is unavailable.");
                    } else {
                        getTokens(finalUnavailableAddOnString + " is unavailable. " + selectedDollarAmount + " was refunded.");
                    }

                    // hand the unavailable add ons to the screen this one returns to
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    // Merges into the add ons already recorded for this order and item, so several
                    // rounds of removal build up under one item id.
                    Map<String, ArrayList<String>> orderAddOns = mApp.globalUnavailableAddOns.get(orderId);
                    if (orderAddOns == null) {
                        orderAddOns = new HashMap<>();
                    }
                    ArrayList<String> itemUnavailableAddOns = orderAddOns.get(selectedItemId);
                    if (itemUnavailableAddOns == null) {
                        itemUnavailableAddOns = new ArrayList<>();
                    }
                    itemUnavailableAddOns.addAll(unavailableAddOn);
                    orderAddOns.put(selectedItemId, itemUnavailableAddOns);
                    mApp.globalUnavailableAddOns.put(orderId, orderAddOns);

                    // update selected item add on string
                    String prevItemAddOns = itemAddOns.get(selectedIndex);
                    // Splitting on "," lines up names and prices by position; the names are
                    // trimmed because they were joined with ", ".
                    String[] allNames = finalUnavailableAddOnString.split(",");
                    String[] allPrices = finalUnavailableAddOnPriceString.split(",");
                    for (int i = 0; i < allNames.length; i++) {
                        // These marker lines are what onCreate skips when it parses the add-on
                        // text again.
                        prevItemAddOns += ("\n**Unavailable - " + allNames[i].trim());
                        if (!allPrices[i].equals("$0.00"))
                            prevItemAddOns += (" (-" + allPrices[i] + ")");
                    }
                    itemAddOns.set(selectedIndex, prevItemAddOns);

                    // remove them from the add ons still offered
                    ArrayList<String> changedAddOns = separatedAddOns.get(selectedIndex);
                    ArrayList<String> changedAddOnPrice = separatedAddOnPrices.get(selectedIndex);
                    // Sorted then reversed so the highest position is removed first; removing a
                    // lower one first would shift the later positions.
                    Collections.sort(selectedAddOnIndex);
                    Collections.reverse(selectedAddOnIndex);
                    for (int j : selectedAddOnIndex) {
                        // j is an int, so this removes by position.
                        changedAddOns.remove(j);
                        changedAddOnPrice.remove(j);
                    }

                    // refresh adapter
                    adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }
                didTapResponse = false;

                // remove progress overlay and display
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    // when a popup menu option is selected
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Both options act on selectedIndex and selectedItemId, set by the item click that opened
        // this menu.
        switch (item.getItemId()) {
            case R.id.addOnUnavailable:
                alertDialog = new AlertDialog.Builder(this).create();
                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.add_on_dialogue, null);
                alertDialog.setView(convertView);
                alertDialog.setTitle("Select Unavailable Add Ons:");

                // add ons still available, with one last row for the done button
                final ArrayList<String> itemList = new ArrayList<>(separatedAddOns.get(selectedIndex));
                // Not copied: this is the live price list, read in the done branch before
                // finishAddOnUnavailable removes any entries.
                final ArrayList<String> curAddOnPrices = separatedAddOnPrices.get(selectedIndex);
                // Empty last row stands for the done button; with three add ons rows 0 to 2 are
                // add ons and row 3 is done.
                itemList.add("");
                // Cleared so checks left from an earlier dialog do not carry over.
                selectedAddOnIndex.clear();
                ListView addOnListView = (ListView)convertView.findViewById(R.id.allItemsListview);
                addOnAdapter = new issue_add_on_listadapter(this, itemList, curAddOnPrices, selectedAddOnIndex);
                addOnListView.setAdapter(addOnAdapter);
                addOnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                        // if clicked on doneButton (position == (itemList.size() - 1)
                        if (position == (itemList.size() - 1)) {
                            alertDialog.dismiss();
                            // Pressing done with nothing checked, or while a request runs, only
                            // closes the dialog.
                            if (selectedAddOnIndex.isEmpty() || didTapResponse) {
                                return;
                            }
                            didTapResponse = true;
                            // display transparent overlay progress view
                            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

                            //calculate refund total
                            Double selectedTotal = 0.0;
                            for (int i : selectedAddOnIndex) {
                                String priceString = curAddOnPrices.get(i);
                                // substring(1) drops the dollar sign: "$1.50" parses as 1.5.
                                selectedTotal += Double.valueOf(priceString.substring(1));
                            }
                            // times item quantity
                            selectedTotal *= (Double.valueOf(itemQuantities.get(selectedIndex)));

                            if (itemIsTaxed.get(selectedIndex)) {
                                selectedDollarAmount = Utility.roundTwoDecimals(selectedTotal * (taxRate + 1));
                            } else {
                                selectedDollarAmount = Utility.roundTwoDecimals(selectedTotal);
                            }

                            // nothing to refund, skip the refund call
                            if (selectedTotal == 0) {
                                finishAddOnUnavailable(0);
                            } else {
                                Integer unavailableRefund = 0;
                                if (itemIsTaxed.get(selectedIndex)) {
                                    // Example: 4.00 taxed at 0.08 is 4.00 × 1.08 × 100 = 432
                                    // pennies; Math.round absorbs floating error such as 431.9999.
                                    Double unavailablePennyValue = selectedTotal * (taxRate + 1) * 100;
                                    unavailableRefund = (int) Math.round(unavailablePennyValue);
                                } else {
                                    Double amountValue = selectedTotal * 100;
                                    unavailableRefund = (int) Math.round(amountValue);
                                }
                                refund(unavailableRefund, 3);
                            }
                        } else {
                            // removeAll with a list of the Integer removes the value;
                            // remove(position) would remove by index instead.
                            if (selectedAddOnIndex.contains(position))
                                selectedAddOnIndex.removeAll(Arrays.asList(position));
                            else
                                selectedAddOnIndex.add(position);
                            addOnAdapter.notifyDataSetChanged();
                        }
                    }
                });
                alertDialog.show();
                break;
            case R.id.itemUnavailable:
                AlertDialog.Builder unavailableBuilder = new AlertDialog.Builder(this);
                unavailableBuilder.setMessage("Mark item as unavailable?");

                unavailableBuilder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                didTapResponse = true;
                                Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                                // The price string loses its dollar sign before parsing, like the
                                // add-on prices.
                                String stringItemPrice = itemPrices.get(selectedIndex);
                                stringItemPrice = stringItemPrice.substring(1);
                                Double doublePrice = Double.valueOf(stringItemPrice);
                                if (itemIsTaxed.get(selectedIndex)) {
                                    selectedDollarAmount = Utility.roundTwoDecimals(doublePrice * (taxRate + 1));
                                } else {
                                    selectedDollarAmount = Utility.roundTwoDecimals(doublePrice);
                                }

                                // Example: 5 available units and an item of quantity 3 leave 2, so
                                // only that item is refunded with type 1; if it left 0 the order
                                // is cancelled with type 2.
                                if ((totalAvailableItems - Integer.valueOf(itemQuantities.get(selectedIndex))) == 0) {
                                    // last available item: refund what is left and cancel
                                    refund(pennyTotal, 2);
                                } else {
                                    // convert to penny
                                    Integer unavailableRefund = 0;
                                    if (itemIsTaxed.get(selectedIndex)) {
                                        Double unavailablePennyValue = doublePrice * (taxRate + 1) * 100;
                                        unavailableRefund = (int) Math.round(unavailablePennyValue);
                                    } else {
                                        Double priceValue = doublePrice * 100;
                                        unavailableRefund = (int) Math.round(priceValue);
                                    }

                                    // Only the unit price is converted here, without the item's
                                    // quantity, unlike the add-on refund.
                                    refund(unavailableRefund, 1);
                                }
                            }
                        });

                unavailableBuilder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert12 = unavailableBuilder.create();
                alert12.show();

                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Reads the customer's device tokens once; each child key under the tokens path is used as a
     * token.
     */
    private void getTokens(final String message) {
        mDatabase.child("users/" + customerId + "/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showData(dataSnapshot, message);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                }
        );
    }

    /**
     * Collects the child keys as the token list and passes them on with the message.
     */
    private void showData(DataSnapshot dataSnapshot, String message) {
        List tokenList = new ArrayList<String>();
        for (DataSnapshot aToken : dataSnapshot.getChildren()) {
            tokenList.add(aToken.getKey());
        }
        sendNotification(tokenList, message);
    }

    /**
     * Any exception from the push is printed and swallowed, so the database update already made
     * stands and the screen flow continues.
     */
    private void sendNotification(List tokenList, String message) {
        try {
            FCMNotification.pushFCMNotification(tokenList, message, bizName, "", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored while a request runs, so the screen does not close before its callback resets the
     * overlay and the guard.
     */
    public void popBack(View v) {
        if (!didTapResponse) {
            finish();
        }
    }
}
