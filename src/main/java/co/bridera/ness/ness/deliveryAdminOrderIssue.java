/*
 * Lets a delivery admin report problems with one order: decline it outright, mark a whole item
 * unavailable, or mark chosen add-ons of an item unavailable. Each action first asks a remote
 * refund endpoint, through Retrofit, to refund a penny amount. Only on a successful response does
 * it run a finish method picked by a type code. That method writes one multi-path Firebase update
 * to both the deliveryOrders and userOrders copies of the order, updates the shared application
 * object's refund total and order map, and notifies the customer's devices. onCreate must run
 * first: it loads intent extras, subtracts earlier refunds from pennyTotal, and splits each item's
 * add-on text into the parallel name and price lists that the popup and picker index by
 * selectedIndex.
 */
package co.bridera.ness.ness;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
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

public class deliveryAdminOrderIssue extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener {

    String bizUsername;
    String bizName;
    /**
     * Remaining refundable amount in pennies. It starts from the intent extra, onCreate lowers it
     * by refunds already recorded for this order, and each successful refund lowers it again; a
     * decline refunds whatever is left.
     */
    Integer pennyTotal = 0;
    View progressOverlay;
    /**
     * When true, onCreate hides the decline button, so only item and add-on actions remain.
     */
    Boolean assigned;
    String orderId;
    String chargeId;
    String customerId;
    Double taxRate;
    /**
     * itemNames, itemQuantities, itemPrices, itemIds, itemIsTaxed and itemAddOns are parallel
     * lists: the same index refers to the same order line in each. Prices are strings whose first
     * character is dropped before parsing.
     */
    ArrayList<String> itemNames;
    ArrayList<String> itemQuantities;
    ArrayList<String> itemPrices;
    ArrayList<String> itemIds;
    ArrayList<Boolean> itemIsTaxed;
    ArrayList<String> itemAddOns;
    /**
     * Per item, the add-ons still available, as "Type: Name" strings. separatedAddOnPrices holds
     * the matching "$x.xx" strings at the same inner index. The outer index is the item's list
     * position.
     */
    ArrayList<ArrayList<String>> separatedAddOns = new ArrayList<>();
    ArrayList<ArrayList<String>> separatedAddOnPrices = new ArrayList<>();
    /**
     * Formatted refund amount, tax included where the item is taxed; it is placed into the
     * customer notification text.
     */
    String selectedDollarAmount;
    String selectedItemName;
    String selectedItemId;
    ListView listView;
    /**
     * Ids of items already marked unavailable, taken from the shared order map. Taps on rows whose
     * id is in here are ignored.
     */
    ArrayList<String> unavailableItems;
    issue_detail_listadapter adapter;
    /**
     * Set while a decline refund and its database write are pending. It stops a second decline tap
     * from sending another refund and makes the up button ask for confirmation. Refund failure and
     * every finish method clear it again.
     */
    Boolean didTapResponse = false;
    /**
     * Sum of quantities of items not yet unavailable. Marking an item unavailable compares against
     * it to decide whether the whole order must be cancelled instead.
     */
    Integer totalAvailableItems = 0;
    String deliveryCompanyUsername;
    issue_add_on_listadapter addOnAdapter;
    /**
     * Positions ticked in the add-on picker. These are indices into the selected item's separated
     * name and price lists. The same list object is handed to the picker adapter so it can show
     * the ticks.
     */
    ArrayList<Integer> selectedAddOnIndex = new ArrayList<>();
    private DatabaseReference mDatabase;
    AlertDialog alertDialog;
    /**
     * List position of the last tapped available item. The popup, picker and finish methods all
     * index the parallel lists with it, so it must be set before any of them run.
     */
    Integer selectedIndex;
    /**
     * Unavailable add-ons per item id, each string in the form "Type: Name (-$price)", or just
     * "Type: Name" for free ones. onCreate replaces the empty map with the shared order map's
     * entry when one exists.
     */
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();

    public deliveryAdminOrderIssue() {
    }

    /**
     * The guard makes a repeated tap a no-op until the refund fails or the database write
     * finishes. Type 0 sends the whole remaining pennyTotal.
     */
    public void tapDeclineOrder(View view) {
        if (!didTapResponse) {
            didTapResponse = true;
            animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
            refund(pennyTotal, 0);
        }
    }

    /**
     * Builds a Retrofit client for each call and sends the amount together with the charge,
     * customer and order ids. The type code chooses what follows a success: 0 decline, 1 single
     * item, 2 item that empties the order, 3 add-ons. Retrofit on Android delivers enqueue
     * callbacks on the main thread, so the finish methods can update views directly.
     */
    private void refund(final Integer pennyAmount, final int type) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL).build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.issueRefund(pennyAmount, chargeId, customerId, orderId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A refused refund is handled as a failure, so nothing is marked refunded.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                } else if (type == 0) {
                    finishDecline();
                } else if (type == 1) {
                    finishItemUnavailable(pennyAmount);
                } else if (type == 2) {
                    finishItemUnavailableAndDecline(pennyAmount);
                } else if (type == 3) {
                    finishAddOnUnavailable(pennyAmount);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //probably a poor internet connection error, or the refund was refused
                Context dialogContext = deliveryAdminOrderIssue.this;
                // Clearing the guard and hiding the overlay lets the admin try the same action
                // again after dismissing the message.
                didTapResponse = false;
                animateView(progressOverlay, View.GONE, 0, 200);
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
        });
    }

    /**
     * Runs only after the full remaining amount was refunded.
     */
    public void finishDecline() {
        // Zeroing it reflects that the whole remainder has just been refunded.
        pennyTotal = 0;
        // update Firebase
        Map<String, Object> updates = new HashMap<>();
        // All six paths go into one updateChildren call, so Firebase applies the delivery-side and
        // customer-side changes together or not at all.
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/status", "cancel");
        // ServerValue.TIMESTAMP is replaced with the server's clock when written, so these times
        // do not depend on the device clock.
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/assign", ServerValue.TIMESTAMP);
        updates.put("userOrders/" + customerId + "/" + orderId + "/status", "cancel");
        updates.put("userOrders/" + customerId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
        updates.put("userOrders/" + customerId + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
        // The customer copy gets a refund flag but no refundedInt, unlike the item and add-on
        // paths.
        updates.put("userOrders/" + customerId + "/" + orderId + "/refund", true);

        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    // The customer is notified only after the write succeeded. The shared
                    // globalGoBack flag is set on the application object before this screen
                    // closes.
                    getTokens(bizName + " is unable to complete your order. Your order was refunded.");
                    globalOrderItem mApp = (globalOrderItem)getApplicationContext();
                    mApp.globalGoBack = true;
                    finish();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                // This runs on success and on error alike, so the overlay never stays up after the
                // write returns.
                didTapResponse = false;

                // remove progress overlay and display
                animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Used when marking the chosen item unavailable would leave no available items. refund was
     * called with the full pennyTotal, so the item flag and the cancellation go out in one write.
     */
    public void finishItemUnavailableAndDecline(Integer pennyAmount) {
        // pennyAmount equals the full remaining pennyTotal here, so this brings pennyTotal to
        // zero.
        pennyTotal -= pennyAmount;

        // fetch previous refund amount
        globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        // The stored refund is cumulative per order. For example, 350 refunded earlier plus 1200
        // now stores and writes 1550 as refundedInt. It is stored before the write completes.
        if (mApp.globalOrderRefundedPenny.get(orderId) != null) {
            Integer previousRefund = mApp.globalOrderRefundedPenny.get(orderId);
            pennyAmount += previousRefund;
        }

        mApp.globalOrderRefundedPenny.put(orderId, pennyAmount);

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/status", "cancel");
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/assign", ServerValue.TIMESTAMP);
        // Flags the item id under "unavailable" in both copies, alongside the cancel status and
        // timestamps.
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/unavailable/" + selectedItemId, true);
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/refundedInt", pennyAmount);
        updates.put("userOrders/" + customerId + "/" + orderId + "/unavailable/" + selectedItemId, true);
        updates.put("userOrders/" + customerId + "/" + orderId + "/refundedInt", pennyAmount);
        updates.put("userOrders/" + customerId + "/" + orderId + "/status", "cancel");
        updates.put("userOrders/" + customerId + "/" + orderId + "/responseAt", ServerValue.TIMESTAMP);
        updates.put("userOrders/" + customerId + "/" + orderId + "/completion", ServerValue.TIMESTAMP);
        updates.put("userOrders/" + customerId + "/" + orderId + "/refund", true);

        // commit updates
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    getTokens(bizName + " is unable to complete your order. Your order was refunded.");
                    // The local list is put back on the shared order map under "unavail", so that
                    // map records the item too.
                    unavailableItems.add(selectedItemId);
                    HashMap<String, Object> orderObject = mApp.globalDeliveryOrderMap.get(orderId);
                    orderObject.put("unavail", unavailableItems);
                    mApp.globalDeliveryOrderMap.put(orderId, orderObject);
                    mApp.globalGoBack = true;
                    finish();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                didTapResponse = false;

                // remove progress overlay and display
                animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Keeps the order open and records only this item as unavailable, with the running refund
     * total.
     */
    public void finishItemUnavailable(Integer pennyAmount) {
        // Lowers the remaining refundable amount, so a later decline refunds only what is still
        // charged.
        pennyTotal -= pennyAmount;

        // fetch previous refund amount
        globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        // Same cumulative rule as the other finish methods: the stored total per orderId grows
        // with each refund and is what refundedInt receives.
        if (mApp.globalOrderRefundedPenny.get(orderId) != null) {
            Integer previousRefund = mApp.globalOrderRefundedPenny.get(orderId);
            pennyAmount += previousRefund;
        }

        mApp.globalOrderRefundedPenny.put(orderId, pennyAmount);

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        // Only the flag and refundedInt are written here; status and timestamps stay unchanged
        // because the order continues.
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/unavailable/" + selectedItemId, true);
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/refundedInt", pennyAmount);
        updates.put("userOrders/" + customerId + "/" + orderId + "/unavailable/" + selectedItemId, true);
        updates.put("userOrders/" + customerId + "/" + orderId + "/refundedInt", pennyAmount);

        // commit updates
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    // The message shows the item's price with tax applied, not the cumulative
                    // total.
                    getTokens(selectedItemName + " is currently unavailable. " + selectedDollarAmount + " was refunded.");
                    // For example, quantities 2 and 1 give 3 available. Marking the first leaves
                    // 1. Marking the second then computes 1 - 1 = 0 in onMenuItemClick and takes
                    // the full-refund cancel path.
                    totalAvailableItems -= (Integer.valueOf(itemQuantities.get(selectedIndex)));
                    deliveryOrderDetail nextPage = new deliveryOrderDetail();
                    nextPage.changeUnavailItems();
                    // After this, the row click listener ignores this item, so it cannot be
                    // refunded twice.
                    unavailableItems.add(selectedItemId);
                    adapter.notifyDataSetChanged();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }

                didTapResponse = false;

                // remove progress overlay and display
                animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Runs after an add-on refund succeeded, or directly with 0 when every picked add-on is free.
     * It records the add-ons as unavailable and rewrites the item's display text.
     */
    public void finishAddOnUnavailable(Integer pennyAmount) {
        pennyTotal -= pennyAmount;

        // orderObject is fetched before the write so the completion callback can update its
        // unavailableAddOn map.
        final globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        HashMap<String, Object> orderObject = mApp.globalDeliveryOrderMap.get(orderId);

        // fetch previous refund amount
        if (mApp.globalOrderRefundedPenny.get(orderId) != null) {
            Integer previousRefund = mApp.globalOrderRefundedPenny.get(orderId);
            pennyAmount += previousRefund;
        }

        mApp.globalOrderRefundedPenny.put(orderId, pennyAmount);
        // change listview values
        ArrayList<String> unavailableAddOn = new ArrayList<>();
        // The loop builds three things in selection order. Picking "Size: Large" at "$1.50" and
        // "Sauce: Hot" at "$0.00" gives names "Size: Large, Sauce: Hot", prices "$1.50,$0.00", and
        // entries "Size: Large (-$1.50)" and "Sauce: Hot".
        String unavailableAddOnString = "";
        String unavailableAddOnPriceString = "";
        for (int i = 0; i < selectedAddOnIndex.size(); i++) {
            Integer index = selectedAddOnIndex.get(i);
            unavailableAddOnString += separatedAddOns.get(selectedIndex).get(index);
            unavailableAddOnPriceString += separatedAddOnPrices.get(selectedIndex).get(index);
            // Free add-ons are stored without a price suffix, matching the form onCreate rebuilds
            // when it checks for unavailable add-ons.
            if (separatedAddOnPrices.get(selectedIndex).get(index).equals("$0.00")) {
                unavailableAddOn.add(separatedAddOns.get(selectedIndex).get(index));
            } else {
                unavailableAddOn.add(separatedAddOns.get(selectedIndex).get(index) + " (-" + separatedAddOnPrices.get(selectedIndex).get(index) + ")");
            }
            // Separators go only between entries, so neither joined string has a trailing comma.
            if (i != (selectedAddOnIndex.size() - 1)) {
                unavailableAddOnString += ", ";
                unavailableAddOnPriceString += ",";
            }
        }

        //Update Firebase Order
        Map<String, Object> updates = new HashMap<>();
        String unavailableAddOnsKey;
        for (String unavailableItem : unavailableAddOn) {
            // push().getKey() generates a unique ordered key on the client without writing
            // anything. The same key is used in both copies so their entries line up.
            unavailableAddOnsKey = mDatabase.child("unavail").push().getKey();
            updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/unavailableAddOn/" + selectedItemId + "/" + unavailableAddOnsKey, unavailableItem);
            updates.put("userOrders/" + customerId + "/" + orderId + "/unavailableAddOn/" + selectedItemId + "/" + unavailableAddOnsKey, unavailableItem);
        }

        // refundedInt receives the cumulative total computed above, not just this refund.
        updates.put("deliveryOrders/" + deliveryCompanyUsername + "/" + orderId + "/refundedInt", pennyAmount);
        updates.put("userOrders/" + customerId + "/" + orderId + "/refundedInt", pennyAmount);

        // Final copies let the anonymous completion listener capture the built strings.
        final String finalUnavailableAddOnString = unavailableAddOnString;
        final String finalUnavailableAddOnPriceString = unavailableAddOnPriceString;
        mDatabase.updateChildren(updates, new DatabaseReference.CompletionListener() {
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                if (error == null) {
                    getTokens(finalUnavailableAddOnString + " is unavailable. " + selectedDollarAmount + " was refunded.");

                    // change arraylists and adapters on delivery Order Detail item list
                    String prevItemAddOns = itemAddOns.get(selectedIndex);
                    // Both strings were joined in the same order, so allNames[i] and allPrices[i]
                    // describe the same add-on. Names were joined with ", ", so trim() removes the
                    // leading space.
                    String[] allNames = finalUnavailableAddOnString.split(",");
                    String[] allPrices = finalUnavailableAddOnPriceString.split(",");

                    // update selected item add on string
                    for (int i = 0; i < allNames.length; i++) {
                        // Each add-on becomes a new "**Unavailable - " line on the item's display
                        // text, with a negative price for paid ones. For example: "**Unavailable -
                        // Size: Large (-$1.50)".
                        prevItemAddOns += ("\n**Unavailable - " + allNames[i].trim());
                        if (!allPrices[i].equals("$0.00"))
                            prevItemAddOns += (" (-" + allPrices[i] + ")");
                    }

                    itemAddOns.set(selectedIndex, prevItemAddOns);

                    // change separate add ons arrayList on both activities
                    ArrayList<String> changedAddOns = separatedAddOns.get(selectedIndex);
                    // These are the same list objects held in the outer lists, so the removals
                    // below change them in place.
                    ArrayList<String> changedAddOnPrice = separatedAddOnPrices.get(selectedIndex);
                    // Removing in descending index order keeps the remaining indices valid. For
                    // picks [0, 2], removing 2 and then 0 works. Ascending order would shift the
                    // old index 2 to 1 before it was removed.
                    Collections.sort(selectedAddOnIndex);
                    Collections.reverse(selectedAddOnIndex);
                    // j is an int, so remove(int) removes by position, not by value.
                    for (int j : selectedAddOnIndex) {
                        changedAddOns.remove(j);
                        changedAddOnPrice.remove(j);
                    }
                    separatedAddOns.set(selectedIndex, changedAddOns);
                    separatedAddOnPrices.set(selectedIndex, changedAddOnPrice);

                    // refresh adapter and change listview height
                    adapter.notifyDataSetChanged();
                    // The edited row text has more lines, so the list height is recomputed after
                    // the adapter refresh.
                    setListViewHeight();
                    // the detail page reads the unavailable add-ons from the shared order map
                    Map<String, ArrayList<String>> shownAddOns = (Map<String, ArrayList<String>>) orderObject.get("unavailableAddOn");
                    if (shownAddOns.get(selectedItemId) == null) {
                        shownAddOns.put(selectedItemId, new ArrayList<String>());
                    }
                    for (String addOn : unavailableAddOn) {
                        if (!shownAddOns.get(selectedItemId).contains(addOn)) {
                            shownAddOns.get(selectedItemId).add(addOn);
                        }
                    }
                    deliveryOrderDetail nextPage = new deliveryOrderDetail();
                    nextPage.changeUnavailAddOn();
                } else {
                    Toast toast = Toast.makeText(getBaseContext(), "Error. Please try again.", Toast.LENGTH_LONG);
                    toast.show();
                }
                didTapResponse = false;

                // remove progress overlay and display
                animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Reads the order passed in the intent, applies earlier refunds and unavailable items from the
     * shared application state, then builds the item list and its tap handling.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below.
        setContentView(R.layout.activity_delivery_admin_order_issue);

        // fetch intent data
        Bundle extras = getIntent().getExtras();
        // Without extras the fields stay null, and the lookups and loops below depend on them.
        if (extras != null) {
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
            pennyTotal = extras.getInt("pennyTotal");
            assigned = extras.getBoolean("assigned");
            orderId = extras.getString("orderId");
            chargeId = extras.getString("chargeId");
            customerId = extras.getString("customerId");
            taxRate = extras.getDouble("taxRate");
            deliveryCompanyUsername = extras.getString("deliveryCompanyUsername");
            // The six lists arrive as serializable extras and must have equal lengths, since every
            // loop indexes them together.
            itemNames = (ArrayList<String>) getIntent().getSerializableExtra("itemNames");
            itemQuantities = (ArrayList<String>) getIntent().getSerializableExtra("itemQuantities");
            itemPrices = (ArrayList<String>) getIntent().getSerializableExtra("itemPrices");
            itemAddOns = (ArrayList<String>) getIntent().getSerializableExtra("itemAddOns");
            itemIds = (ArrayList<String>) getIntent().getSerializableExtra("itemIds");
            itemIsTaxed = (ArrayList<Boolean>) getIntent().getSerializableExtra("itemIsTaxed");
        }

        // change pennyTotal if some items have already been refunded
        final globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
        // For example, a 2500 penny charge with 400 already refunded leaves 2100, which is what a
        // decline would refund.
        if (mApp.globalOrderRefundedPenny.get(orderId) != null) {
            Integer previousRefund = mApp.globalOrderRefundedPenny.get(orderId);
            pennyTotal -= previousRefund;
        }

        // fetch unavail items data
        HashMap<String, Object> orderObject = mApp.globalDeliveryOrderMap.get(orderId);
        // The lists taken from orderObject are the same objects held in the shared map, so adding
        // to them here also changes that map.
        if (orderObject.containsKey("unavail")) {
            unavailableItems = (ArrayList<String>) orderObject.get("unavail");
        }

        if (orderObject.containsKey("unavailableAddOn")) {
            unavailableAddOns = (Map<String, ArrayList<String>>) orderObject.get("unavailableAddOn");
        }

        // fetch database reference
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // set progress overlay
        progressOverlay = (FrameLayout)findViewById(R.id.progress_overlay);

        // fetch total quantities
        for (int i = 0; i < itemQuantities.size(); i++) {
            // Only items not yet unavailable count. Quantities "2" and "3" with the second
            // unavailable give 2.
            if (!unavailableItems.contains(itemIds.get(i)))
                totalAvailableItems += Integer.valueOf(itemQuantities.get(i));
        }

        // separate addOns
        for (int x = 0; x < itemAddOns.size(); x++) {
            // Every item gets an entry, even an empty one, so the outer indices of separatedAddOns
            // match item positions.
            ArrayList<String> addOnList = new ArrayList<>();
            ArrayList<String> addOnPrice = new ArrayList<>();
            if (!itemAddOns.get(x).equals("")) {
                // Each line is expected to look like "Type: Kind, Kind (price)".
                String[] allAddOns = itemAddOns.get(x).split("\n");
                for (String aAddOn : allAddOns) {
                    // Lines without a colon split into one part and are skipped by the length
                    // check below.
                    String[] aAddOnIncludingPrice = aAddOn.trim().split(":");
                    if (aAddOnIncludingPrice.length > 1) {
                        String addOnType = aAddOnIncludingPrice[0];
                        // For example, "Sauce: Mild, Hot ($0.50)" gives type "Sauce" and kinds "
                        // Mild" and " Hot ($0.50)". Splitting each kind at "(" separates the name
                        // from the price part "$0.50)".
                        String[] addOnKindsOriginalString = aAddOnIncludingPrice[1].split(",");
                        for (String newAddOnKind : addOnKindsOriginalString) {
                            // separate add ons price
                            String[] addOnName = newAddOnKind.split("\\(");
                            // check if add on is unavailable
                            Boolean skipThisAddOn = false;
                            // Rebuilds the stored form: " Hot ($0.50)" becomes "Hot (-$0.50)", so
                            // the lookup checks for "Sauce: Hot (-$0.50)". A kind without a price
                            // is checked as "Sauce: Mild".
                            if (unavailableAddOns != null && unavailableAddOns.get(itemIds.get(x)) != null) {
                                String cleanedUpAddOn = addOnName[0].trim();
                                if (addOnName.length > 1)
                                    cleanedUpAddOn += " (-" + addOnName[1].trim();
                                if (unavailableAddOns.get(itemIds.get(x)).contains(addOnType + ": " + cleanedUpAddOn))
                                    skipThisAddOn = true;
                            }
                            if (!skipThisAddOn) {
                                // Available add-ons keep only "Type: Name"; the price goes into
                                // the parallel price list at the same index.
                                addOnList.add(addOnType + ": " + addOnName[0].trim());
                                // A kind with no "(" part is free and recorded as "$0.00".
                                if (addOnName.length == 1) {
                                    addOnPrice.add("$0.00");
                                } else {
                                    String priceWithoutLastCharacter = addOnName[1].trim();
                                    // Drops the closing parenthesis, so "$0.50)" becomes "$0.50".
                                    priceWithoutLastCharacter = priceWithoutLastCharacter.substring(0, priceWithoutLastCharacter.length() - 1);
                                    addOnPrice.add(priceWithoutLastCharacter);
                                }
                            }
                        }
                    }
                }
            }
            // Both lists grow together, keeping the name and price indices aligned per item.
            separatedAddOns.add(addOnList);
            separatedAddOnPrices.add(addOnPrice);
        }

        // The decline button is hidden only when assigned is true.
        if (assigned) {
            Button declineButton = (Button)findViewById(R.id.declineButton);
            declineButton.setVisibility(View.GONE);
        }


        // setting listView data
        listView = (ListView)findViewById(R.id.allItemsListview);
        // The adapter receives unavailableItems along with the item data.
        adapter = new issue_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices, itemIds, unavailableItems);
        listView.setAdapter(adapter);
        // if customer clicks on an item
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Records the tapped position, name and id before showing the popup, because
            // onMenuItemClick reads these fields.
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // if not tapped on an unavailable item
                if (!unavailableItems.contains(itemIds.get(position))) {
                    // fetch details of clicked item
                    selectedIndex = position;
                    selectedItemName = itemNames.get(position);
                    selectedItemId = itemIds.get(position);

                    // create popup menu with options refund item etc
                    PopupMenu popup = new PopupMenu(deliveryAdminOrderIssue.this, v, Gravity.RIGHT);

//set a listener for menu item click
                    popup.setOnMenuItemClickListener(deliveryAdminOrderIssue.this);

//inflate menu
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.issue_menu, popup.getMenu());

                    // The add-on option appears only when the item still has add-ons left in its
                    // separated list.
                    MenuItem itemDecline= popup.getMenu().findItem(R.id.addOnUnavailable);
                    itemDecline.setVisible(!separatedAddOns.get(position).isEmpty());

//show the popup menu
                    popup.show();

                    // refresh listview to show change
                    adapter.notifyDataSetChanged();

                }
            }
        });
        // Called once the adapter is attached, so the height is based on the filled rows.
        setListViewHeight();
    }

    // when a dialog option is selected
    @Override
    public boolean onMenuItemClick(MenuItem item){
        // Both menu actions work on the item chosen by the last row tap, through selectedIndex and
        // selectedItemId.
        switch (item.getItemId()) {
            case R.id.addOnUnavailable:
                // With exactly one add-on left, only an informational dialog is shown and the
                // picker does not open.
                if (separatedAddOns.get(selectedIndex).size() == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("All add ons have been made unavailable.");

                    builder.setNegativeButton(
                            "Okay",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                } else {
                    // The picker dialog is kept in a field so its row click handler can dismiss
                    // it.
                    alertDialog = new AlertDialog.Builder(this).create();
                    LayoutInflater inflater = getLayoutInflater();
                    View convertView = inflater.inflate(R.layout.add_on_dialogue, null);
                    alertDialog.setView(convertView);
                    alertDialog.setTitle("Select Unavailable Add Ons:");

                    // list items that are currently available
                    // if fetching item data from this list, must use curAddOns and not this list
                    final ArrayList<String> availableAddOns = new ArrayList<>();
                    // The picker shows a filtered copy: add-ons carrying the "**Unavailable - "
                    // marker are left out.
                    final ArrayList<String> availableAddOnPrices = new ArrayList<>();
                    final ArrayList<String> curAddOns = separatedAddOns.get(selectedIndex);
                    final ArrayList<String> curAddOnPrices = separatedAddOnPrices.get(selectedIndex);
                    for (int i = 0; i < curAddOns.size(); i++) {
                        if (!curAddOns.get(i).contains("**Unavailable - ")) {
                            availableAddOns.add(curAddOns.get(i));
                            availableAddOnPrices.add(curAddOnPrices.get(i));
                        }
                    }
                    // A trailing empty string is added as the last row, and the click handler
                    // treats it as the done row. The contains check keeps it to a single empty
                    // row.
                    if (!availableAddOns.contains("")) {
                        availableAddOns.add("");
                    }
                    // Cleared each time the picker opens, so ticks from an earlier picker do not
                    // carry over.
                    selectedAddOnIndex.clear();
                    ListView listView = (ListView)convertView.findViewById(R.id.allItemsListview);
                    addOnAdapter = new issue_add_on_listadapter(this, availableAddOns, availableAddOnPrices, selectedAddOnIndex);
                    listView.setAdapter(addOnAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                            // if clicked on doneButton (position == (availableAddOns.size() - 1)
                            if (position == (availableAddOns.size() - 1)) {
                                // The picker closes before the refund starts; the overlay then
                                // stays up until refund or the finish method hides it.
                                alertDialog.dismiss();
                                // display transparent overlay progress view
                                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

                                //calculate refund total
                                Double selectedTotal = 0.0;
                                // substring(1) strips the "$". For example, picks at "$1.50" and
                                // "$0.50" on an item of quantity 2 give 4.0.
                                for (int i : selectedAddOnIndex) {
                                    // fetch price by changing curAddOn into curAddOnPrices
                                    String priceString = curAddOnPrices.get(i);
                                    selectedTotal += Double.valueOf(priceString.substring(1));
                                }
                                // times item quantity
                                selectedTotal *= (Double.valueOf(itemQuantities.get(selectedIndex)));

                                // With a tax rate of 0.08, 4.0 becomes 4.32 for the message.
                                if (itemIsTaxed.get(selectedIndex)) {
                                    selectedDollarAmount = Utility.roundTwoDecimals(selectedTotal * (taxRate + 1));
                                } else {
                                    selectedDollarAmount = Utility.roundTwoDecimals(selectedTotal);
                                }

                                // nothing to refund, skip the refund call
                                if (selectedTotal == 0) {
                                    //change listview values:
                                    finishAddOnUnavailable(0);
                                } else {
                                    // Math.round turns floating results such as 431.99999 into
                                    // whole pennies. 4.0 taxed at 0.08 gives 432.
                                    Integer unavailableRefund = 0;
                                    if (itemIsTaxed.get(selectedIndex)) {
                                        Double unavailablePennyValue = selectedTotal * (taxRate + 1) * 100;
                                        unavailableRefund = (int) Math.round(unavailablePennyValue);
                                    } else {
                                        Double amountValue = selectedTotal * 100;
                                        unavailableRefund = (int) Math.round(amountValue);
                                    }
                                    // Type 3 sends a successful refund on to
                                    // finishAddOnUnavailable with the same amount.
                                    refund(unavailableRefund, 3);
                                }
                            } else {
                                // removeAll with a one-element list removes by value. remove(int)
                                // would instead remove by index, which is a different element.
                                if (selectedAddOnIndex.contains(position))
                                    selectedAddOnIndex.removeAll(Arrays.asList(position));
                                else
                                    selectedAddOnIndex.add(position);
                                addOnAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    alertDialog.show();
                }
                break;
            // Asks for confirmation, then refunds either the item price or, if no items would
            // remain, the full remainder.
            case R.id.itemUnavailable:
                AlertDialog.Builder unavailableBuilder = new AlertDialog.Builder(this);
                unavailableBuilder.setMessage("Mark item as unavailable?");

                unavailableBuilder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                                // itemPrices strings carry a leading "$", which substring(1)
                                // strips before parsing.
                                String stringItemPrice = itemPrices.get(selectedIndex);
                                stringItemPrice = stringItemPrice.substring(1);
                                Double doublePrice = Double.valueOf(stringItemPrice);
                                if (itemIsTaxed.get(selectedIndex)) {
                                    selectedDollarAmount = Utility.roundTwoDecimals(doublePrice * (taxRate + 1));
                                } else {
                                    selectedDollarAmount = Utility.roundTwoDecimals(doublePrice);
                                }

                                // This uses the same available-quantity count that
                                // finishItemUnavailable lowers. If this item's quantity is all
                                // that remains, type 2 refunds the whole remaining pennyTotal and
                                // cancels the order.
                                if ((totalAvailableItems - Integer.valueOf(itemQuantities.get(selectedIndex))) == 0) {
                                    // ALL ITEMS UNAVAILABLE
                                    // REFUND FULL AMOUNT
                                    refund(pennyTotal, 2);
                                } else {
                                    // convert to penny
                                    Integer unavailableRefund = 0;
                                    // For example, "$10.00" taxed at 0.08 gives about
                                    // 1080.0000000000002, which rounds to 1080 pennies.
                                    if (itemIsTaxed.get(selectedIndex)) {
                                        Double unavailablePennyValue = doublePrice * (taxRate + 1) * 100;
                                        unavailableRefund = (int) Math.round(unavailablePennyValue);
                                    } else {
                                        Double priceValue = doublePrice * 100;
                                        unavailableRefund = (int) Math.round(priceValue);
                                    }

                                    // Type 1 leads to finishItemUnavailable, which keeps the order
                                    // open.
                                    refund(unavailableRefund, 1);
                                }
                            }
                        });

                unavailableBuilder.setNegativeButton(
                        "No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Declining the confirmation clears the guard, so other actions
                                // are not blocked.
                                didTapResponse = false;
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


    @Override
    public boolean onSupportNavigateUp() {
        // A pending decline makes the up button ask before leaving; otherwise the screen simply
        // closes.
        if (didTapResponse) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Do you want to leave the page? Changes may not be saved.");
            alertDialogBuilder.setCancelable(true);

            // set dialog message
            alertDialogBuilder
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });

            alertDialogBuilder
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

            // create alert dialog
            AlertDialog backDialog = alertDialogBuilder.create();

            // show it
            backDialog.show();
        } else {
            finish();
        }


        return true;
    }

    /**
     * Fades a view in to toAlpha or out to 0 over duration milliseconds. The overlay uses 0.4 and
     * 200.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        // Any target other than VISIBLE is treated as hiding.
        boolean show = toVisibility == View.VISIBLE;
        if (show)
        {
            view.setAlpha(0);
        }
        // The view is made visible first so a fade-out can be seen; the final visibility is
        // applied only when the animation ends.
        view.setVisibility(View.VISIBLE);
        // Setting a new listener replaces the previous one, so only the latest call's end
        // visibility is applied.
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // For a hide, the view becomes GONE only after its alpha reaches 0.
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * Reads the customer's token node once and notifies every token found. onCancelled does
     * nothing, so a failed read sends no notification.
     */
    private void getTokens(final String message) {
        mDatabase.child("users/" + customerId + "/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // The read completes after the finish method may already have closed the
                        // screen; the notification still goes out because it only uses the
                        // snapshot and fields.
                        showData(dataSnapshot, message);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {

                    }
                }
        );
    }

    /**
     * The token strings are the child keys; their values are not read.
     */
    private void showData(DataSnapshot dataSnapshot, String message) {
        List tokenList = new ArrayList<String>();
        for (DataSnapshot aToken : dataSnapshot.getChildren()) {
            tokenList.add(aToken.getKey());
        }
        // An empty list is passed on unchanged when the customer has no tokens.
        sendNotification(tokenList, message);
    }

    /**
     * Sends the push with the business name and fixed extra arguments.
     */
    private void sendNotification(List tokenList, String message) {
        // Any exception is printed and swallowed, so a push failure does not affect the database
        // write that already succeeded.
        try {
            FCMNotification.pushFCMNotification(tokenList, message, bizName, "", "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the list so it fits all its rows.
     */
    private void setListViewHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The display width in pixels is what the utility receives as its size argument.
        int height = metrics.widthPixels;
        Utility.setListViewHeightBasedOnChildren(listView, height);
    }

    /**
     * Closes the screen at once, without the confirmation onSupportNavigateUp shows while a
     * decline is pending.
     */
    public void popBack(View v) {
        finish();
    }
}
