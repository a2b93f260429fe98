/*
 * Runs an order dashboard on Firebase Realtime Database. Listeners on "orders" add new orders to a
 * sidebar, and the selected order is shown with its totals. Staff answer an order with a pickup
 * time, an acceptance or a decline. Each answer writes the business's and the customer's copy of
 * the order in one update, then moves the order's entry from the new parallel lists to the
 * completed ones and pushes a message to the customer. nameList, the parallel lists and statusDic
 * must stay aligned index by index. It also alerts on unassigned courier deliveries and closes
 * itself after two minutes offline.
 */
package co.bridera.ness.ness.nessOrdering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.bridera.ness.ness.FCMNotification;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.bizOrdering.order_detail_listadapter;
import co.bridera.ness.ness.deliveryAdminDashboard;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.settings;

import com.google.firebase.database.ChildEventListener;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ness_order_main extends AppCompatActivity {
    ImageButton menuButton;
    ConstraintLayout outerFrame;
    TextView customerName, paidStatus, stayHere, orderReadyTime, itemNumber, subtotal, total, taxAmount, businessNameInfo, timeUntilClose1, onlineColor, onlineText;
    Button notifyButton;
    private DatabaseReference mDatabase;
    View progressOverlay, codeOverlay;
    /**
     * Fields of the order open in the detail pane. loadOrder copies them in, and the three answer
     * handlers read them to build database paths and the customer message. selectedBizName may be
     * filled later by getBizNameAndPhoneNumber, delivKey is set by nessConnect and etaValue by
     * tapSetMin.
     */
    String etaValue, selectedCustomerId, selectedCustomerName, selectedCustomerNumber, selectedDeliveryAddress, selectedBizUsername, selectedBizName, delivKey, selectedOrderId, selectedFutureValue, selectedOrderStatusValue;
    /**
     * Static, so it is shared by every instance of the class. loadOrder sets it, and the cancel
     * branch there reads it to choose between "Canceled" and "Canceled and Refunded".
     */
    static String selectedChargeId;
    TextView deliverToAddress;
    /**
     * internetGone records that the grace timer for the current outage is already running, so
     * repeated disconnect broadcasts do not start another. connectedToServer is set by the
     * .info/connected listener and cleared on a disconnect. showFlashing keeps the orange frame
     * animation from being set up twice.
     */
    Boolean selectedIsDelivery, internetGone = false, connectedToServer = false, showFlashing = false;
    /**
     * Total of the open order in cents. loadOrder and onResume derive it from finalCost with a
     * truncating cast.
     */
    Integer selectedPennyTotal;
    Double selectedTaxRate;
    Map<String, Map<String, String>> hoursMap;
    ImageView wifiLogo;
    /**
     * 120-second grace timer started on the first disconnect broadcast. A reconnect broadcast or
     * onDestroy cancels it; if it runs out, internetOff closes the screen.
     */
    CountDownTimer killInternetTimer;
    AnimationDrawable frameAnimation, responseBarAnimation;
    MediaPlayer mp;
    Handler frameHandler, responseBarHandler;
    ListView orderDetailHorizontalListView;
    /**
     * Listeners on this courier's deliveries, kept so removeFirebaseConnections can detach them.
     * The first fires for deliveries with status "new", the second for those whose "assign" value
     * falls at or after the start of today.
     */
    ChildEventListener completeDeliveryListener, newDeliveryListener;
    /**
     * Fixed courier username. It forms delivKey and is handed to the delivery dashboard by
     * segueToDeliveries.
     */
    String deliveryCompanyUsername = "exampleCourier";
    /**
     * Keys of courier deliveries seen with status "new" and not yet seen in today's assigned
     * query. While it is non-empty, the alert sound plays and the delivery banner shows.
     */
    ArrayList<String> unassignedDeliveryIds = new ArrayList<String>();
    /**
     * Rows of the order open in the detail pane, parallel by index. They hold item names,
     * quantities, "$"-prefixed line prices, unit prices without the sign, add-on text, the summed
     * add-on price, add-on text indented for printing, and item ids. loadOrder refills or replaces
     * them, and onResume edits them in place.
     */
    ArrayList<String> itemNames = new ArrayList<String>(), itemQuantities = new ArrayList<String>(), itemPrices = new ArrayList<String>(), singleItemPrice = new ArrayList<String>(), itemAddOns = new ArrayList<String>(), itemAddOnPrices = new ArrayList<String>(), itemAddOnsPrint = new ArrayList<String>(), horizontalItemIds = new ArrayList<String>();
    /**
     * Item ids of the open order that are marked unavailable. loadOrder points it at that order's
     * own list inside unavailItems or unavailItems2, so the clear and refill in onResume also
     * change that stored entry.
     */
    ArrayList<String> unavailableItemIds = new ArrayList<String>();
    /**
     * Subtotal, tax amount and grand total of the open order in dollars. Tax and total are rounded
     * to cents as they are computed.
     */
    Double cumulativeTotal, tTotal, finalCost;
    /**
     * Database paths set by nessConnect ("response" and "orders"), or "allOrders" by
     * nessAllOrdersConnect. removeFirebaseConnections reuses them to detach the listeners from the
     * same references.
     */
    String responseKey, orderKey;
    DatabaseReference connectedRef;
    ChildEventListener newListener, completeListener;
    ValueEventListener responseListener, connectionListener;
    /**
     * Rows filled only by addOrderToList on the "allOrders" path. They are kept apart from the
     * per-business lists below.
     */
    List<String> bizNames = new ArrayList<String>(), bizUsernames = new ArrayList<String>(), bizPhoneNumbers = new ArrayList<String>(), orderIds = new ArrayList<String>(), orderTimes = new ArrayList<>();
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();
    /**
     * Completed-order counterparts of the lists above, also filled only by addOrderToList.
     */
    List<String> completedBizNames = new ArrayList<String>(), completedBizUsernames = new ArrayList<String>(), completedBizPhoneNumbers = new ArrayList<String>(), completedOrderIds = new ArrayList<String>(), completedOrderTimes = new ArrayList<>();
    /**
     * Maps a business username to every order id seen under it. The map is recorded when the
     * business first appears, so change events can tell orders never seen before from updates to
     * known ones.
     */
    HashMap<String, List<String>> orderIdDic = new HashMap<String, List<String>>();
    /**
     * Maps a business username to order id to "new", "done" or "cancel", for orders this screen
     * listed. Answer handlers mark an order before writing, so the echo of their own write is not
     * moved a second time by addCompletedOrderInfo. Each handler goes ahead only while the mark is
     * still "new".
     */
    HashMap<String, HashMap<String, String> > statusDic = new HashMap<String, HashMap<String, String> >();
    /**
     * Parallel lists for new orders, one entry per order in arrival order. Entry i is the sidebar
     * row at nameList position i + 1. orderStatus holds "new" or "future", and futureValue holds
     * the requested time or null. chargeId and deliveryAddress hold "" when the order has none.
     */
    final List<String> bizUsernamesList = new ArrayList<String>(), bizNamesList = new ArrayList<String>(), bizNumbersList = new ArrayList<String>(), names = new ArrayList<>(), timeStamp = new ArrayList<>(), images = new ArrayList<>(), phoneNumber = new ArrayList<>(), orderPreview = new ArrayList<>(), orderId = new ArrayList<>(), userId = new ArrayList<>(), futureValue = new ArrayList<>(), orderStatus = new ArrayList<>(), chargeId = new ArrayList<>(), deliveryAddress = new ArrayList<>();
    /**
     * These are the parallel lists for completed orders, together with orderId2 and
     * orderStatus2. An order moves here from the new lists by copying its entry before removing
     * it.
     */
    final List<String> bizUsernamesList2 = new ArrayList<String>(), bizNamesList2 = new ArrayList<String>(), bizNumbersList2 = new ArrayList<String>(), names2 = new ArrayList<>(), timeStamp2 = new ArrayList<>(), images2 = new ArrayList<>(), phoneNumber2 = new ArrayList<>(), chargeId2 = new ArrayList<>(), eta = new ArrayList<>(), futureValue2 = new ArrayList<>(), deliveryAddress2 = new ArrayList<>();
    /**
     * Each order's item map, from item id to that item's fields, as read from the order's "order"
     * child.
     */
    final List<Map<String, Map<String, Object>>> orders = new ArrayList<>(), orders2 = new ArrayList<>();
    final List<String> userId2 = new ArrayList<>();
    /**
     * Tax rate per order, multiplied by the subtotal; 0.0 when the order carries no "tax" value.
     */
    final List<Double> tax = new ArrayList<>(), tax2 = new ArrayList<>();
    List<String> orderId2 = new ArrayList<String>();
    /**
     * Holds "done" or "cancel" for each completed order, parallel to orderId2.
     */
    List<String> orderStatus2 = new ArrayList<String>();
    /**
     * Per-order lists of unavailable item ids, taken from the keys of the order's "unavailable"
     * child.
     */
    final ArrayList<ArrayList<String>> unavailItems = new ArrayList<ArrayList<String>>(), unavailItems2 = new ArrayList<ArrayList<String>>();
    TextView newDeliveryOrderAlert;
    ListView newCompleteOrdersListView;
    LinearLayout orderDetailDisplay, deliveryLayout, horizontalView, noOrderDisplay, respondLayout, futureResponseLayout;
    HorizontalScrollView timeScroll;
    LinearLayout responseBar;
    /**
     * Static adapter over nameList for the sidebar. It holds the same list object, so every change
     * to nameList is followed by notifyDataSetChanged.
     */
    static newCompleteOrderAdapter newCompleteOrderAdapter;
    /**
     * Static adapter of the detail pane, rebuilt by each loadOrder call. onResume recomputes
     * totals only once it exists.
     */
    static order_detail_listadapter orderDetailAdapter;
    /**
     * Sidebar rows: a "New" header at 0, then one entry per new order or a single placeholder,
     * then a "Completed" header with completed entries or a placeholder. With n new orders the
     * completed header sits at n + 1, or at 2 when n is 0, since the placeholder takes row 1.
     */
    ArrayList<Item> nameList = new ArrayList<Item>();
    /**
     * Set while an answer from tapSetMin or tapAcceptOrder is pending, so further taps on those
     * two are ignored. The write's completion callback, the missed-order branch or the dialog's
     * Back button clears it.
     */
    Boolean didTapResponse = false;
    /**
     * Sidebar position of the highlighted row. For a new order it equals the list index plus 1,
     * and -1 means no row is selected.
     */
    int selectedIndex = 1;
    /**
     * True while the response bar is flashing. loadOrder starts the flashing for new orders and
     * stops it for completed ones.
     */
    Boolean showResponseFlashing = false;


    /**
     * Opens the delivery dashboard for the same courier username this screen watches.
     */
    public void segueToDeliveries(View view) {
        Intent intent = new Intent(getApplicationContext(), deliveryAdminDashboard.class);
        intent.putExtra("deliveryCompanyUsername", deliveryCompanyUsername);
        startActivity(intent);
    }

    /**
     * Reacts to connectivity broadcasts. A connected active network ends the grace period for the
     * outage; anything else starts it, once per outage.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo gives null when there is no active network, which counts as
            // disconnected below.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                internetGone = false;
                System.out.println("vagggg-----");
                // The server listener is what shows the online state. Until it reports a
                // connection, a returned network only shows that reconnection is pending. These
                // status views are touched only in landscape.
                if (connectedToServer == false && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    wifiLogo.setImageResource(R.drawable.payonsite);
                    stayHere.setText("Attempting to reconnect to the internet...");
                    onlineColor.setBackgroundResource(R.drawable.redcircle);
                    onlineText.setText("Offline");
                    onlineText.setTextColor(Color.parseColor("#e74c3c"));
                }
                // Reconnecting in time cancels the countdown, so internetOff never runs for this
                // outage.
                if (killInternetTimer != null) {
                    killInternetTimer.cancel();
                }
                // Internet is connected
            } else {
                // internetGone keeps a burst of disconnect broadcasts from starting several
                // timers. It resets only when a connected broadcast arrives.
                if (!internetGone) {
                    internetGone = true;
                    connectedToServer = false;

                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        wifiLogo.setImageResource(R.drawable.nowifi);
                    }
                    // Ticks each second for 120 seconds. At 95,000 ms left, the label reads 120 -
                    // 95 = 25 seconds disconnected.
                    killInternetTimer = new CountDownTimer(120000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            long secondsDisconnected = 120 - millisUntilFinished / 1000;
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                stayHere.setText("Internet is unstable. Disconnected for " + secondsDisconnected + " seconds.");
                                onlineColor.setBackgroundResource(R.drawable.redcircle);
                                onlineText.setText("Offline");
                                onlineText.setTextColor(Color.parseColor("#e74c3c"));
                            }
                        }

                        // Two full minutes without a connected broadcast close the screen.
                        public void onFinish() {
                            internetOff();
                        }
                    }.start();
                }
                // Internet connection is not present
            }
        }
    };

    /**
     * Ends the screen after the grace period. It detaches the Firebase listeners and the receiver
     * before finish, so the isFinishing check in onDestroy skips doing it again.
     */
    private void internetOff() {
        removeFirebaseConnections();
        unregisterReceiver(networkChangeReceiver);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            globalOrderItem globalVariable = (globalOrderItem) getApplicationContext();
            // A current-order status of "fail" or "cancel" in globalOrderItem hides the response
            // bar.
            if (globalVariable.globalCurrentOrderStatus != null) {
                if (globalVariable.globalCurrentOrderStatus.equals("fail")) {
                    responseBar.setVisibility(View.GONE);
                } else if (globalVariable.globalCurrentOrderStatus.equals("cancel")) {
                    responseBar.setVisibility(View.GONE);
                }
            }

            // Needs an order already loaded by loadOrder, since the loop below reads the
            // detail-pane lists and selectedTaxRate.
            if (orderDetailAdapter != null) {
                if (selectedOrderId != null) {
                    Boolean didUpdateOrder = false;
                    if (globalVariable.globalUnavailableItems != null) {
                        if (globalVariable.globalUnavailableItems.get(selectedOrderId) != null) {
                            didUpdateOrder = true;
                            unavailableItemIds.clear();
                            // Replaces the open order's unavailable ids with the application-wide
                            // ones. Because unavailableItemIds aliases the stored entry, that
                            // entry changes too.
                            unavailableItemIds.addAll(globalVariable.globalUnavailableItems.get(selectedOrderId));
                        }
                    }
                    if (globalVariable.globalUnavailableAddOns != null) {
                        if (globalVariable.globalUnavailableAddOns.get(selectedOrderId) != null) {
                            didUpdateOrder = true;
                            unavailableAddOns = globalVariable.globalUnavailableAddOns.get(selectedOrderId);
                        }
                    }

                    // The subtotal and item count are rebuilt from scratch on every resume, so
                    // nothing from an earlier resume is counted twice.
                    cumulativeTotal = 0.0;
                    Integer totalItems = 0;
                    for (int i = 0; i < itemNames.size(); i++) {
                        String itemQty = itemQuantities.get(i);
                        // Unavailable items count for nothing: not in the item count and not in
                        // the subtotal.
                        if (!unavailableItemIds.contains(horizontalItemIds.get(i))) {
                            totalItems += Integer.valueOf(itemQty);
                            String singlePrice = singleItemPrice.get(i);
                            Double curAddOnPrice = 0.0;
                            // An empty add-on price string means the item has no priced add-ons,
                            // and add-on withdrawals are skipped for it.
                            if (!itemAddOnPrices.get(i).equals("")) {
                                curAddOnPrice =  Double.valueOf(itemAddOnPrices.get(i));
                                System.out.println("starting curaddonprice = " + curAddOnPrice);
                                // Each unavailable entry has the form "Name: Option (price)". The
                                // name, and the option text before "(", select which option in the
                                // item's add-on text is withdrawn.
                                if (unavailableAddOns.get(horizontalItemIds.get(i)) != null) {
                                    for (String unavailableAddOn : unavailableAddOns.get(horizontalItemIds.get(i))) {
                                        // Rebuilt for each unavailable entry, so it holds just
                                        // that entry's one name and option.
                                        HashMap<String, ArrayList<String>> unavailAddOns = new HashMap<>();
                                        String addOnsDescription = itemAddOns.get(i);
                                        // Line price without its leading "$". It is lowered once
                                        // per newly marked option and written back rounded.
                                        Double itemDescriptionPrice = Double.valueOf(itemPrices.get(i).substring(1));
                                        Double thisPrice = 0.0;
                                        String[] itemNameSplit = unavailableAddOn.split(":");
                                        String[] itemPriceSplit = itemNameSplit[1].trim().split("\\(");

                                        if (unavailAddOns.get(itemNameSplit[0].trim()) != null) {
                                            ArrayList<String> addOnOption = unavailAddOns.get(itemNameSplit[0].trim());
                                            addOnOption.add(itemPriceSplit[0].trim());
                                            unavailAddOns.put(itemNameSplit[0].trim(), addOnOption);
                                        } else {
                                            ArrayList<String> addOnOption = new ArrayList<String>();
                                            addOnOption.add(itemPriceSplit[0].trim());
                                            unavailAddOns.put(itemNameSplit[0].trim(), addOnOption);
                                        }

                                        // Add-on text has one line per add-on in the form "Name:
                                        // opt1 ($1.50), opt2". The part before ":" is matched
                                        // exactly as written, untrimmed.
                                        String[] addOnsDescriptionArray = addOnsDescription.split("\n");
                                        if (addOnsDescriptionArray != null) {
                                            for (String addOnSplit : addOnsDescriptionArray) {
                                                String[] addOnSplitFrame = addOnSplit.split(":");
                                                String addOnName = addOnSplitFrame[0];
                                                if (unavailAddOns.get(addOnName) != null) {
                                                    String addOnOptions = addOnSplitFrame[1];
                                                    String[] addOnOptionsArray = addOnOptions.split(",");

                                                    // For " Large ($1.50)", splitting on "(" gives "
                                                    // Large " and "$1.50)". Trimming the first yields
                                                    // "Large", and dropping the first and last
                                                    // characters of the second yields 1.50.
                                                    for (String aO : addOnOptionsArray) {
                                                        String[] addOnDetailsSplit = aO.split("\\(");
                                                        if (unavailAddOns.get(addOnName).contains(addOnDetailsSplit[0].trim())) {
                                                            System.out.println(addOnName + " : " + addOnDetailsSplit[0].trim() + " is unavail");
                                                            if (addOnDetailsSplit.length > 1) {
                                                                System.out.println("amt increasing by : " + addOnDetailsSplit[1].substring(1, addOnDetailsSplit[1].length() - 1));
                                                                thisPrice += Double.valueOf(addOnDetailsSplit[1].substring(1, addOnDetailsSplit[1].length() - 1));
                                                            }
                                                            // The marker line doubles as a record, for example
                                                            // "**Unavailable - Size: Large (-$1.50)". Once it is
                                                            // present, later resumes neither append it nor lower
                                                            // the line price again, yet thisPrice is still
                                                            // subtracted from curAddOnPrice.
                                                            if (!addOnsDescription.contains("**Unavailable - " + addOnName + ": " + addOnDetailsSplit[0].trim())) {
                                                                addOnsDescription += "\n**Unavailable - " + addOnName + ": " + addOnDetailsSplit[0].trim();
                                                                if (addOnDetailsSplit.length > 1) {
                                                                    addOnsDescription += " (-" + addOnDetailsSplit[1].trim();
                                                                }
                                                                itemDescriptionPrice -= thisPrice * Double.parseDouble(itemQty);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // thisPrice sums every withdrawn option of this entry. An
                                        // add-on price of 1.50 with Large at 1.50 withdrawn leaves
                                        // 0.
                                        curAddOnPrice -= thisPrice;

                                        itemPrices.set(i, Utility.roundTwoDecimals(itemDescriptionPrice));
                                        itemAddOns.set(i, addOnsDescription);
                                        itemAddOnsPrint.set(i, addOnsDescription);
                                    }
                                }
                            }
                            // With a unit price of 8.00, add-ons at 0 after withdrawal and
                            // quantity 2, the subtotal grows by 16.00.
                            cumulativeTotal += (Double.parseDouble(singlePrice) + curAddOnPrice) * Double.parseDouble(itemQty);
                        }
                    }
                    // The list is redrawn and resized only when the application-wide data held
                    // something for this order.
                    if (didUpdateOrder) {
                        orderDetailAdapter.notifyDataSetChanged();
                        setListViewHeight();
                    }

                    // Singular label for exactly one item, plural otherwise, including 0.
                    if (totalItems == 1) {
                        itemNumber.setText(totalItems + " Item");
                    } else {
                        itemNumber.setText(totalItems + " Items");
                    }

                    // Tax and total are rounded to cents through a US-locale format, so the
                    // decimal point parses back on any device locale. For example, 16.00 at 0.0925
                    // gives 1.48 and a total of 17.48.
                    tTotal = Double.parseDouble(String.format(Locale.US, "%.2f", cumulativeTotal * selectedTaxRate));
                    finalCost = Double.parseDouble(String.format(Locale.US, "%.2f", tTotal + cumulativeTotal));
                    // The cast truncates the cent amount instead of rounding it.
                    selectedPennyTotal = (int) (finalCost * 100);

                    subtotal.setText(Utility.roundTwoDecimals(cumulativeTotal));
                    taxAmount.setText(Utility.roundTwoDecimals(tTotal));
                    total.setText(Utility.roundTwoDecimals(finalCost));
                }

            }
        }

    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to leave the page?");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Stop the activity
                        removeFirebaseConnections();
                        unregisterReceiver(networkChangeReceiver);
                        pauseSound();
                        finish();
                    }
                });

        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The exit paths and internetOff detach everything before finishing; any other end of this
        // screen (a rotation recreating it) detaches here. A grace timer still running would call
        // internetOff on a screen that is gone.
        if (!isFinishing()) {
            removeFirebaseConnections();
            unregisterReceiver(networkChangeReceiver);
            pauseSound();
        }
        // The grace timer is cancelled on every path, including after internetOff has already run.
        if (killInternetTimer != null) {
            killInternetTimer.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_ness_order_main);
        // Keeps the display awake for as long as this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        outerFrame = (ConstraintLayout) findViewById(R.id.outerFrame);
        wifiLogo = (ImageView) findViewById(R.id.wifiLogo);
        stayHere = (TextView) findViewById(R.id.stayHere);
        timeUntilClose1 = (TextView) findViewById(R.id.timeUntilClose2);
        horizontalView = (LinearLayout) findViewById(R.id.horizontalView);
        newCompleteOrdersListView = (ListView) findViewById(R.id.newCompleteOrders);
        orderDetailHorizontalListView = (ListView)findViewById(R.id.order_detail_listview);
        // One looping player is shared by new-order and delivery alerts. playSound and pauseSound
        // start and rewind it.
        mp = MediaPlayer.create(getApplicationContext(), R.raw.illuminate);
        mp.setVolume(1.0f, 1.0f);
        mp.setLooping(true);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        horizontalView.setVisibility(View.VISIBLE);
        // Initial sidebar: headers at 0 and 2, with placeholders at 1 and 3.
        nameList.add(new SectionItem("New"));
        nameList.add(new noneItem("No new orders"));
        nameList.add(new SectionItem("Completed"));
        nameList.add(new noneItem("No completed orders"));

        orderDetailDisplay = (LinearLayout) findViewById(R.id.orderDetailDisplay);
        noOrderDisplay = (LinearLayout) findViewById(R.id.noOrderDisplay);
        responseBar = (LinearLayout) findViewById(R.id.responseBar);
        newCompleteOrderAdapter = new newCompleteOrderAdapter(this, nameList);
        newCompleteOrdersListView.setAdapter(newCompleteOrderAdapter);
        // Clicks on section headers and on the completed placeholder fall through both branches
        // and do nothing.
        newCompleteOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int selectedIdx, long l) {

                // The new-order placeholder at row 1 shows the empty pane and clears the
                // selection.
                if (selectedIdx == 1 && nameList.get(selectedIdx).isNone() == true) {
                    orderDetailDisplay.setVisibility(View.GONE);
                    noOrderDisplay.setVisibility(View.VISIBLE);
                    responseBar.setVisibility(View.GONE);
                    selectedIndex = -1;
                    newCompleteOrderAdapter.notifyDataSetChanged();
                } else if (nameList.get(selectedIdx).isSection() == false && nameList.get(selectedIdx).isNone() == false) {
                    orderDetailDisplay.setVisibility(View.VISIBLE);
                    noOrderDisplay.setVisibility(View.GONE);
                    responseBar.setVisibility(View.VISIBLE);
                    selectedIndex = selectedIdx;
                    // Rows 1 to names.size() are new orders, and anything further down is a
                    // completed row whose offset loadOrder works out. With 2 new orders, row 2 is
                    // new index 1 and row 4 is completed index 0.
                    if (selectedIdx <= names.size()) {
                        loadOrder(selectedIdx, 0);
                    } else {
                        loadOrder(selectedIdx, 1);
                    }
                    newCompleteOrderAdapter.notifyDataSetChanged();
                }
            }
        });
        customerName = (TextView) findViewById(R.id.order_detail_customer_info);
        businessNameInfo = (TextView) findViewById(R.id.order_detail_biz_info);
        itemNumber = (TextView) findViewById(R.id.itemCount);
        orderReadyTime = (TextView) findViewById(R.id.orderReadyTime);
        deliveryLayout = (LinearLayout) findViewById(R.id.deliveryLayout);
        deliverToAddress = (TextView) findViewById(R.id.deliveryAddress);
        subtotal = (TextView) findViewById(R.id.order_detail_subtotal);
        taxAmount = (TextView) findViewById(R.id.order_detail_tax);
        paidStatus =(TextView) findViewById(R.id.paidStatus);
        total = (TextView) findViewById(R.id.order_detail_total);
        menuButton = (ImageButton) findViewById(R.id.menuButton);
        responseBar = (LinearLayout) findViewById(R.id.responseBar);
        timeScroll = (HorizontalScrollView) findViewById(R.id.setTimeScroll);
        futureResponseLayout = (LinearLayout) findViewById(R.id.futureResponseLayout);
        respondLayout = (LinearLayout) findViewById(R.id.respondlayout);
        onlineText = (TextView) findViewById(R.id.onlineText);
        onlineColor = (TextView) findViewById(R.id.onlineColor);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);
        codeOverlay = (FrameLayout) findViewById(R.id.code_overlay);


        notifyButton = (Button) findViewById(R.id.orderReady);
        // The detail pane and the response bar stay hidden until an order is loaded.
        orderDetailDisplay.setVisibility(View.GONE);
        responseBar.setVisibility((View.GONE));
        newDeliveryOrderAlert = (TextView) findViewById(R.id.newDeliveryAlert);
        newDeliveryOrderAlert.setVisibility(View.GONE);

        // The receiver is registered before the Firebase listeners start. Each exit path, or
        // onDestroy, unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Listens for CONNECTIVITY_ACTION broadcasts. networkChangeReceiver shows the offline
        // state and starts the grace timer.
        registerReceiver(networkChangeReceiver, filter);
        nessConnect();


    }

    /**
     * Detaches the listeners nessConnect attached, using the paths and listener fields it stored,
     * so nessConnect must have run first. It also clears statusDic.
     */
    private void removeFirebaseConnections() {
        statusDic.clear();
        mDatabase.child(responseKey).removeEventListener(responseListener);
        mDatabase.child(orderKey).removeEventListener(newListener);
        mDatabase.child(delivKey).removeEventListener(newDeliveryListener);
        mDatabase.child(delivKey).removeEventListener(completeDeliveryListener);
        connectedRef.removeEventListener(connectionListener);
    }

    /**
     * Attaches the screen's long-lived listeners. Each listener and path is kept in a field so
     * removeFirebaseConnections can detach it.
     */
    private void nessConnect() {
        responseKey = "response";
        orderKey = "orders";
        delivKey = "deliveryOrders/" + deliveryCompanyUsername;

        // Every change under "response" runs receiveNessResponse on the whole subtree.
        responseListener = mDatabase.child(responseKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                receiveNessResponse(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println(databaseError);
            }
        });

        // Deliveries that enter the status "new" query are added to the unassigned set. Change and
        // removal events are ignored, so ids leave the set only through the assigned listener.
        newDeliveryListener = mDatabase.child(delivKey).orderByChild("status").equalTo("new").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                showData(dataSnapshot, 0);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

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

        loadCompleteDelivery();

        // Each child of "orders" is one business. onChildAdded fires once per business when
        // attached and for businesses added later; onChildChanged fires whenever anything under a
        // business changes.
        newListener = mDatabase.child(orderKey).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                loadOrdersFromDB(dataSnapshot);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                addNewOrderToQueue(dataSnapshot);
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

        // .info/connected is the database client's own connection flag, and true restores the
        // online display. A false value changes nothing here, since the receiver handles going
        // offline.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    connectedToServer = true;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        wifiLogo.setImageResource(R.drawable.yeswifi);
                        stayHere.setText("Stay on this page! Your next order is coming right up...");
                        onlineColor.setBackgroundResource(R.drawable.circlegreen);
                        onlineText.setText("Online");
                        onlineText.setTextColor(getResources().getColor(R.color.bizOpen));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    private void loadCompleteDelivery() {
        // Listens for courier deliveries whose "assign" value is at or after the start of today.
        // Each one removes that delivery from the unassigned set.
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        // Seconds since midnight, from hours and minutes only. At 14:30:25 this is 14·3600 + 30·60
        // = 52,200, so the start point below is 00:00:25 today, in milliseconds.
        Double secondsSince = Double.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60);
        // Start of today in milliseconds
        Double startOfToday = (System.currentTimeMillis() / 1000L - secondsSince) * 1000;
        completeDeliveryListener = mDatabase.child("deliveryOrders/" + deliveryCompanyUsername).startAt(startOfToday).orderByChild("assign").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                showData(dataSnapshot, 1);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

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
     * Mode 0 means a delivery was added with status "new". Mode 1 means a delivery appeared in
     * today's assigned query; an id that was never added is simply not removed. The alert sound
     * keeps looping while any delivery is unassigned. It shares one MediaPlayer with the order
     * alert, so it is paused here only when no new order awaits a response either.
     */
    private void showData(DataSnapshot dataSnapshot, Integer mode) {
        if (mode == 0) {
            unassignedDeliveryIds.add(dataSnapshot.getKey());
        } else if (mode == 1) {
            if (unassignedDeliveryIds.contains(dataSnapshot.getKey())) {
                unassignedDeliveryIds.remove(dataSnapshot.getKey());
            }
        }

        // An empty unassigned list hides the delivery banner, and stops the sound unless a new
        // order still awaits a response.
        if (unassignedDeliveryIds.size() > 0) {
            playSound();
            newDeliveryOrderAlert.setVisibility(View.VISIBLE);
        } else {
            if (names.size() == 0) {
                pauseSound();
            }
            newDeliveryOrderAlert.setVisibility(View.GONE);
        }
    }

    private void receiveNessResponse(DataSnapshot dataSnapshot) {
        // Reads "response" as business username to key to boolean and writes true over each false
        // value, one update per entry. Each value must be a Boolean for the cast. Every write
        // fires this listener again, which then finds nothing left to flip.
        Map<String, Map<String, Object> > itemHashMap = (Map<String, Map<String, Object>>) dataSnapshot.getValue();
        if (itemHashMap != null) {
            for (Map.Entry<String, Map<String, Object>> entry : itemHashMap.entrySet()) {
                String bizUsername = entry.getKey();
                for (Map.Entry<String, Object> orderItem : entry.getValue().entrySet()) {
                    if (orderItem != null && !(Boolean)orderItem.getValue()) {
                        Map<String, Object> childUpdates = new HashMap<>();
                        childUpdates.put(orderItem.getKey(), true);
                        mDatabase.child("response/" + bizUsername).updateChildren(childUpdates);
                    }
                }
            }
        }
    }

    private void loadOrdersFromDB(DataSnapshot dataSnapshot) {
        // Handles a business appearing under "orders". It lists each of its orders with status
        // "new", except under one fixed business key, and records all of its order ids so later
        // change events can spot new ones.
        List<String> orderIdList = new ArrayList<String>();
        for (final DataSnapshot post_datasapshot : dataSnapshot.getChildren()) {
            orderIdList.add(post_datasapshot.getKey());
            final HashMap<String, Object> order = (HashMap<String, Object>) post_datasapshot.getValue();
            // Every order under the business needs a "status" value for this comparison.
            if (order.get("status").equals("new") && !dataSnapshot.getKey().equals("\u6587\u6587\u5718\u8cfc_arcadia")) {
                addNewOrderInfo(post_datasapshot.getKey(), dataSnapshot.getKey(), order);
            }
        }
        orderIdDic.put(dataSnapshot.getKey(), orderIdList);
    }

    private void addNewOrderToQueue(DataSnapshot dataSnapshot) {
        // Handles a change under a known business. Order ids missing from orderIdDic are listed as
        // new whatever their status; known ones go to addCompletedOrderInfo. It relies on
        // loadOrdersFromDB having recorded the business, since the child-added event comes before
        // any change event for it.
        List<String> orderIdList = orderIdDic.get(dataSnapshot.getKey());
        for (final DataSnapshot post_datasapshot : dataSnapshot.getChildren()) {
            final HashMap<String, Object> order = (HashMap<String, Object>) post_datasapshot.getValue();
            if (!orderIdList.contains(post_datasapshot.getKey())) {
                if (!dataSnapshot.getKey().equals("\u6587\u6587\u5718\u8cfc_arcadia")) {
                    addNewOrderInfo(post_datasapshot.getKey(), dataSnapshot.getKey(), order);
                    // Recording the id stops the next change event on this business from listing
                    // the order again.
                    orderIdList.add(post_datasapshot.getKey());
                }
            } else {
                // statusDic only has businesses whose orders were listed here, so changes under
                // other businesses are skipped.
                if (statusDic.get(dataSnapshot.getKey()) != null) {
                    addCompletedOrderInfo(post_datasapshot.getKey(), dataSnapshot.getKey(), order);
                }
            }

        }
    }

    private void addNewOrderInfo(String key, String bizUsername, HashMap<String, Object> order) {
        // Appends one order to every new-order list, marks it "new" in statusDic and adds its
        // sidebar row. It then reloads the detail pane on the oldest new order, sounding the alert
        // and flashing the frame each time.
        playSound();
        addFlashing();

        HashMap<String, String> hash = new HashMap<String, String>();
        if (statusDic.get(bizUsername) != null) {
            hash = statusDic.get(bizUsername);
        }
        hash.put(key, "new");
        statusDic.put(bizUsername, hash);

        // The timestamp is taken as epoch milliseconds and shown as "h:mm a" in the device time
        // zone.
        long time = Long.parseLong(order.get("timestamp").toString());
        Date date = new Date(time);
        final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("h:mm a");
        sdf.setTimeZone(java.util.TimeZone.getDefault());
        String formattedDate = sdf.format(date);

        String phoneNum = order.get("number").toString();
        // Inserts at fixed offsets, each counted after the previous insert, so "+12223334444"
        // becomes "+1 (222) 333-4444". The last insert needs the original string to have at least
        // eight characters.
        StringBuilder phoneBuilder = new StringBuilder(phoneNum);
        phoneBuilder.insert(2, ' ');
        phoneBuilder.insert(3, '(');
        phoneBuilder.insert(7, ')');
        phoneBuilder.insert(8, ' ');
        phoneBuilder.insert(12, '-');


        bizUsernamesList.add(bizUsername);
        // A missing bizName or bizNumber is stored as "". loadOrder then fetches both from "biz".
        if (order.get("bizName") != null) {
            bizNamesList.add(order.get("bizName").toString());
        } else {
            bizNamesList.add("");
        }
        if (order.get("bizNumber") != null) {
            bizNumbersList.add(order.get("bizNumber").toString());
        } else {
            bizNumbersList.add("");
        }
        names.add(order.get("name").toString());
        timeStamp.add(formattedDate);
        phoneNumber.add(phoneBuilder.toString());
        orderId.add(key);
        images.add(order.get("img").toString());
        ArrayList<String> unavailables = new ArrayList<String>();
        if (order.get("unavailable") != null) {
            Map<String, Object> unavails = (Map<String, Object>) order.get("unavailable");

            for (Map.Entry<String, Object> unavail : unavails.entrySet()) {
                unavailables.add(unavail.getKey());
            }
        }
        unavailItems.add(unavailables);
        orders.add((Map<String, Map<String, Object>>) order.get("order"));
        userId.add(order.get("id").toString());
        // A "futureOrder" value makes this a scheduled order. It is answered by accept or decline
        // instead of a minute count.
        if (order.get("futureOrder") != null) {
            futureValue.add(order.get("futureOrder").toString());
            orderStatus.add("future");
        } else {
            futureValue.add(null);
            orderStatus.add("new");
        }
        if (order.get("tax") != null) {
            tax.add(Double.parseDouble(order.get("tax").toString()));
        } else {
            tax.add(0.0);
        }
        if (order.get("chargeId") != null) {
            chargeId.add(order.get("chargeId").toString());
        } else {
            chargeId.add("");
        }
        if (order.get("deliveryAddress") != null) {
            // With street, spec and city the result is "street, spec, city"; with no spec it is
            // "street city"; without a city it is the street alone. No address means pickup,
            // stored as "".
            String addy = order.get("deliveryAddress").toString();
            String preAddy = order.get("deliveryAddress").toString();
            if (order.get("deliveryCity") != null) {
                if (order.get("deliverySpec") != null) {
                    addy += ", " + order.get("deliverySpec").toString() + ", " + order.get("deliveryCity").toString();
                    preAddy += ", " + order.get("deliverySpec").toString() + ", " + order.get("deliveryCity").toString();
                } else {
                    addy += " " + order.get("deliveryCity").toString();
                    preAddy += " " + order.get("deliveryCity").toString();
                }
            }
            deliveryAddress.add(addy);
            orderPreview.add("Deliver to " + preAddy);
        } else {
            deliveryAddress.add("");
            orderPreview.add("Pickup in store");
        }


        // The placeholder at row 1 gives way to the first entry.
        if (nameList.get(1).isNone()) {
            nameList.remove(1);
        }
        // names.size() + 1 - 1 equals names.size(). With n orders including this one, the row goes
        // at n, after the n - 1 earlier entries and before the "Completed" header, which keeps row
        // = index + 1.
        nameList.add(names.size()+1-1, new EntryItem(names.get(names.size() -1), timeStamp.get(names.size() - 1)));
        noOrderDisplay.setVisibility(View.VISIBLE);
        orderDetailDisplay.setVisibility(View.VISIBLE);
        responseBar.setVisibility(View.VISIBLE);
        // Every arrival reselects row 1, the oldest new order, and reloads it.
        selectedIndex = 1;
        if (names.size() > 0) {
            loadOrder(1, 0);
        }
        newCompleteOrderAdapter.notifyDataSetChanged();
    }

    private void addCompletedOrderInfo(String key, String bizUsername, HashMap<String, Object> order) {
        // Moves an order that another client answered. It acts only when statusDic still has the
        // order as "new" and the database now says "done". Orders answered on this screen were
        // marked "done" before writing, so their echo is skipped here.
        HashMap<String, String> hash = statusDic.get(bizUsername);
        if (hash.get(key) != null && hash.get(key).equals("new")) {
            if (order.get("status") != null && order.get("status").equals("done")) {
                hash.put(key, "done");
                statusDic.put(bizUsername, hash);

                // Scans orderId for the order's position in the new lists.
                int indexNum = 0;
                for (int z = 0; z < orderId.size(); z++) {
                    if (orderId.get(z).equals(key)) {
                        indexNum = z;
                    }
                }

                Integer responseTime = 0;
                // responseTime is a number of minutes, taken as 0 when absent.
                if (order.get("responseTime") != null) {
                    responseTime = Integer.parseInt(order.get("responseTime").toString());
                }
                String timeString = "";
                // The ETA is responseAt plus responseTime minutes; 15 minutes adds 900,000 ms. If
                // either value is missing, the ETA stays "".
                if (order.get("responseAt") != null && responseTime > 0) {
                    Long responseAt = Long.parseLong(order.get("responseAt").toString());
                    long estMillis = responseAt + (long) responseTime * 60 * 1000;
                    final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("h:mm a, MMM d");
                    sdf.setTimeZone(java.util.TimeZone.getDefault());
                    timeString = sdf.format(new Date(estMillis));
                }

                // The entry is copied to the completed lists first, then removed from the new
                // lists at the same index. orderPreview has no completed counterpart and is only
                // removed.
                bizUsernamesList2.add(bizUsernamesList.get(indexNum));
                bizNamesList2.add(bizNamesList.get(indexNum));
                bizNumbersList2.add(bizNumbersList.get(indexNum));
                names2.add(names.get(indexNum));
                timeStamp2.add(timeStamp.get(indexNum));
                images2.add(images.get(indexNum));
                phoneNumber2.add(phoneNumber.get(indexNum));
                tax2.add(tax.get(indexNum));
                orderId2.add(orderId.get(indexNum));
                orders2.add(orders.get(indexNum));
                userId2.add(userId.get(indexNum));
                orderStatus2.add("done");
                chargeId2.add(chargeId.get(indexNum));
                eta.add(timeString);
                futureValue2.add(futureValue.get(indexNum));
                deliveryAddress2.add(deliveryAddress.get(indexNum));
                unavailItems2.add(unavailItems.get(indexNum));

                bizUsernamesList.remove(indexNum);
                bizNamesList.remove(indexNum);
                bizNumbersList.remove(indexNum);
                names.remove(indexNum);
                timeStamp.remove(indexNum);
                images.remove(indexNum);
                phoneNumber.remove(indexNum);
                tax.remove(indexNum);
                orderPreview.remove(indexNum);
                orderId.remove(indexNum);
                orders.remove(indexNum);
                userId.remove(indexNum);
                futureValue.remove(indexNum);
                orderStatus.remove(indexNum);
                chargeId.remove(indexNum);
                deliveryAddress.remove(indexNum);
                unavailItems.remove(indexNum);

                // When the last new order leaves, the sound and the frame flashing stop.
                if (names.size() == 0 || orderId.size() == 0) {
                    pauseSound();
                    removeFlashing();
                }

                // The completed placeholder, last in the list, leaves once an entry arrives.
                if (nameList.get(nameList.size() - 1).isNone()) {
                    nameList.remove(nameList.size() - 1);
                }
                // The order's row at indexNum + 1 is appended as the newest completed row and then
                // removed from the new section. Appending first keeps indexNum + 1 pointing at the
                // same row.
                nameList.add(nameList.size(), nameList.get(indexNum + 1));
                nameList.remove(indexNum+1);
                // An emptied new section gets its placeholder back at row 1 and the detail pane is
                // hidden.
                if (names.size() == 0) {
                    nameList.add(1, new noneItem("No new orders"));
                    orderDetailDisplay.setVisibility(View.GONE);
                    noOrderDisplay.setVisibility(View.VISIBLE);
                    responseBar.setVisibility(View.GONE);
                    selectedIndex = -1;
                } else {
                    // If the removed row was the one shown, row 1 is loaded instead. If it was
                    // above the shown row, the selection shifts up one; selectedIndex 3 with index
                    // 0 removed becomes 2.
                    if (indexNum == selectedIndex - 1) {
                        selectedIndex = 1;
                        loadOrder(1, 0);
                    } else if (indexNum < selectedIndex - 1) {
                        selectedIndex--;
                    }
                }

                newCompleteOrderAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills the detail pane for sidebar row selectedIdx, from the new lists (listType 0) or the
     * completed lists (1). It sets the selected fields the answer handlers use, then rebuilds the
     * item rows and totals.
     */
    private void loadOrder(Integer selectedIdx, Integer listType) {
        noOrderDisplay.setVisibility(View.GONE);
        orderDetailDisplay.setVisibility(View.VISIBLE);
        responseBar.setVisibility(View.VISIBLE);
        String curBizUsername;
        String curBizName = "";
        String curOrderId;
        String curUserId;
        String deliverAddress = "";
        Boolean isDelivery = false;
        String curCustomerName;
        String orderStatusValue;
        Map<String, Map<String, Object>> curOrders;
        ArrayList<String> unavails = new ArrayList<String>();
        Double curTax;
        String curPhoneNum;
        String responseTimeString;
        Boolean isPaid = false;
        String chargeIdVal;
        String futureOrderValue;
        if (listType == 0) {
            // For new orders, row r maps to list index r - 1.
            selectedIdx -= 1;
            curBizUsername = bizUsernamesList.get(selectedIdx);
            // A missing business name or number is fetched asynchronously; until it arrives,
            // curBizName stays "".
            if (bizNumbersList.get(selectedIdx).equals("") || bizNamesList.get(selectedIdx).equals("")) {
                getBizNameAndPhoneNumber(curBizUsername);
            } else {
                curBizName = bizNamesList.get(selectedIdx);
                String curBizNumber = bizNumbersList.get(selectedIdx);
                businessNameInfo.setText(curBizName + "    |    " + curBizNumber);
            }
            curOrderId = orderId.get(selectedIdx);
            curUserId = userId.get(selectedIdx);
            curCustomerName = names.get(selectedIdx);
            curPhoneNum = phoneNumber.get(selectedIdx);
            if (deliveryAddress.get(selectedIdx).equals("")) {
                isDelivery = false;
            } else {
                deliverAddress = deliveryAddress.get(selectedIdx);
                isDelivery = true;
            }
            orderStatusValue = orderStatus.get(selectedIdx);
            curOrders = orders.get(selectedIdx);
            curTax = tax.get(selectedIdx);
            chargeIdVal = chargeId.get(selectedIdx);
            if (!chargeId.get(selectedIdx).equals("")) {
                isPaid = true;
            }
            futureOrderValue = futureValue.get(selectedIdx);
            unavails = unavailItems.get(selectedIdx);
            responseTimeString = "";
            // New orders make the response bar flash, unless it already is.
            if (showResponseFlashing == false) {
                flashOptions();
            }
        } else {
            // Completed rows start after the new rows and both headers, plus the new placeholder
            // when there are no new orders. With 0 new orders, row 3 is completed index 0.
            int index = 2 + names.size();
            if (names.size() == 0) {
                index++;
            }
            selectedIdx -= index;
            curBizUsername = bizUsernamesList2.get(selectedIdx);
            if (bizNumbersList2.get(selectedIdx).equals("") || bizNamesList2.get(selectedIdx).equals("")) {
                getBizNameAndPhoneNumber(curBizUsername);
            } else {
                curBizName = bizNamesList2.get(selectedIdx);
                String curBizNumber = bizNumbersList2.get(selectedIdx);
                businessNameInfo.setText(curBizName + "    |    " + curBizNumber);
            }
            curOrderId = orderId2.get(selectedIdx);
            curUserId = userId2.get(selectedIdx);
            curCustomerName = names2.get(selectedIdx);
            curPhoneNum = phoneNumber2.get(selectedIdx);
            if (deliveryAddress2.get(selectedIdx).equals("")) {
                isDelivery = false;
            } else {
                deliverAddress = deliveryAddress2.get(selectedIdx);
                isDelivery = true;
            }
            orderStatusValue = orderStatus2.get(selectedIdx);
            curOrders = orders2.get(selectedIdx);
            curTax = tax2.get(selectedIdx);
            unavails = unavailItems2.get(selectedIdx);
            chargeIdVal = chargeId2.get(selectedIdx);
            if (!chargeId2.get(selectedIdx).equals("")) {
                isPaid = true;
            }
            futureOrderValue = futureValue2.get(selectedIdx);
            responseTimeString = eta.get(selectedIdx);
            if (showResponseFlashing == true) {
                removeFlashOptions();
            }

        }

        // Unavailable add-ons for this order come from globalOrderItem, whose map must exist here.
        // A null entry for this order means there are none.
        globalOrderItem globalVariable = (globalOrderItem) getApplicationContext();
        Map<String, ArrayList<String>> orderUnavailableAddOns = globalVariable.globalUnavailableAddOns.get(curOrderId);

        selectedOrderId = curOrderId;
        selectedBizUsername = curBizUsername;
        selectedBizName = curBizName;
        selectedCustomerId = curUserId;
        selectedFutureValue = futureOrderValue;
        selectedCustomerName = curCustomerName;
        selectedCustomerNumber = curPhoneNum;
        selectedChargeId = chargeIdVal;
        selectedIsDelivery = isDelivery;
        selectedDeliveryAddress = deliverAddress;
        selectedOrderStatusValue = orderStatusValue;
        selectedTaxRate = curTax;
        // From here on, unavailableItemIds aliases the stored per-order list.
        unavailableItemIds = unavails;
        customerName.setText(curCustomerName + "    |    " + curPhoneNum);
        if (isDelivery == false) {
            deliveryLayout.setVisibility(View.GONE);
        } else {
            deliveryLayout.setVisibility(View.VISIBLE);
            deliverToAddress.setText(deliverAddress);
        }
        // The detail lists are emptied before refilling. If the grouping below is discarded, the
        // fields are then pointed at the temp lists instead.
        itemNames.clear();
        itemQuantities.clear();
        itemPrices.clear();
        singleItemPrice.clear();
        itemAddOns.clear();
        itemAddOnPrices.clear();
        itemAddOnsPrint.clear();
        horizontalItemIds.clear();
        // sectionIds holds the distinct section numbers, sectionNames each number's name, and
        // sectionItemIndexes each number's item positions in the temp lists.
        ArrayList<Integer> sectionIds = new ArrayList<Integer>();
        HashMap<Integer, String> sectionNames = new HashMap<Integer, String>();
        HashMap<Integer, ArrayList<Integer>> sectionItemIndexes = new HashMap<Integer, ArrayList<Integer>>();
        ArrayList<String> tempName = new ArrayList<> ();
        ArrayList<String> tempQuantity = new ArrayList<> ();
        ArrayList<String> tempPrice = new ArrayList<> ();
        ArrayList<String> tempAddOn = new ArrayList<> ();
        ArrayList<String> tempItemId = new ArrayList<> ();
        ArrayList<String> tempSinglePrice = new ArrayList<String> ();
        ArrayList<String> tempAddOnPrices = new ArrayList<String> ();
        ArrayList<String> tempAddOnsPrint = new ArrayList<String> ();
        Integer totalNumber = 0;
        Integer sectionCounter = 0;
        cumulativeTotal = 0.0;
        // Iterates the order's items in map order, collecting each into the temp lists. Items
        // carrying a section number also record their temp position under it.
        for (Map.Entry<String, Map<String, Object>> entry : curOrders.entrySet()) {
            if (entry.getValue().get("sectionIndex") != null) {
                Integer sectionId = Integer.valueOf(entry.getValue().get("sectionIndex").toString());
                if (entry.getValue().get("sectionName") != null) {
                    String sectionName = entry.getValue().get("sectionName").toString();
                    // sectionCounter counts items that have both a section number and a name. It
                    // decides below whether the sorted grouping is used.
                    sectionCounter += 1;
                    if (!sectionIds.contains(sectionId)) {
                        sectionIds.add(sectionId);
                        sectionNames.put(sectionId, sectionName);
                    }
                }
                ArrayList<Integer> curSectionItemIndexes = new ArrayList<Integer>();
                if (sectionItemIndexes.get(sectionId) != null) {
                    curSectionItemIndexes = sectionItemIndexes.get(sectionId);
                }
                curSectionItemIndexes.add(tempItemId.size());
                sectionItemIndexes.put(sectionId, curSectionItemIndexes);
            }
            tempItemId.add(entry.getKey());
            String curName = entry.getValue().get("name").toString();
            tempName.add(curName);
            String curQuantity = entry.getValue().get("quantity").toString();
            tempQuantity.add(curQuantity);
            String curAddOn = "";
            if (entry.getValue().get("addOns") != null) {
                curAddOn = entry.getValue().get("addOns").toString();
            }

            String curAddOnPrice = "";
            if (entry.getValue().get("addOnPrices") != null) {
                curAddOnPrice = entry.getValue().get("addOnPrices").toString();
            }

            // Unit cost with its first character, the currency sign, removed: "$8.00" gives
            // "8.00".
            String singleCost = entry.getValue().get("cost").toString().substring(1);
            tempSinglePrice.add(singleCost);
            // Unavailable items stay listed at "$0.00". They skip the count, the add-on withdrawal
            // and the subtotal.
            if (unavails.contains(entry.getKey())) {
                tempPrice.add("$0.00");
                tempAddOnPrices.add(curAddOnPrice);
                tempAddOn.add(curAddOn);
                curAddOn = curAddOn.replaceAll("\n", "\n    ");
                tempAddOnsPrint.add(curAddOn);
                continue;
            } else {
                totalNumber += Integer.parseInt(curQuantity);
            }

            Double curAddOnPriceForOption = 0.0;
            // An empty add-on price string counts as 0.
            if (!curAddOnPrice.equals("")) {
                curAddOnPriceForOption =  Double.valueOf(curAddOnPrice);
            }
            // Same parsing as in onResume: each "Name: Option" entry withdraws matching options
            // from the add-on price and appends an "**Unavailable" line unless one is already
            // there.
            if (!curAddOn.equals("") && orderUnavailableAddOns != null) {
                if (orderUnavailableAddOns.get(entry.getKey()) != null) {
                    for (String unavailableAddOn : orderUnavailableAddOns.get(entry.getKey())) {
                        HashMap<String, ArrayList<String>> unavailAddOns = new HashMap<>();
                        Double thisPrice = 0.0;
                        String[] itemNameSplit = unavailableAddOn.split(":");
                        String[] itemPriceSplit = itemNameSplit[1].trim().split("\\(");

                        if (unavailAddOns.get(itemNameSplit[0].trim()) != null) {
                            ArrayList<String> addOnOption = unavailAddOns.get(itemNameSplit[0].trim());
                            addOnOption.add(itemPriceSplit[0].trim());
                            unavailAddOns.put(itemNameSplit[0].trim(), addOnOption);
                        } else {
                            ArrayList<String> addOnOption = new ArrayList<String>();
                            addOnOption.add(itemPriceSplit[0].trim());
                            unavailAddOns.put(itemNameSplit[0].trim(), addOnOption);
                        }

                        String[] addOnsDescriptionArray = curAddOn.split("\n");
                        if (addOnsDescriptionArray != null) {
                            for (String addOnSplit : addOnsDescriptionArray) {
                                String[] addOnSplitFrame = addOnSplit.split(":");
                                String addOnName = addOnSplitFrame[0];
                                if (unavailAddOns.get(addOnName) != null) {
                                    String addOnOptions = addOnSplitFrame[1];
                                    String[] addOnOptionsArray = addOnOptions.split(",");

                                    for (String aO : addOnOptionsArray) {
                                        String[] addOnDetailsSplit = aO.split("\\(");
                                        if (unavailAddOns.get(addOnName).contains(addOnDetailsSplit[0].trim())) {
                                            if (addOnDetailsSplit.length > 1) {
                                                thisPrice += Double.valueOf(addOnDetailsSplit[1].substring(1, addOnDetailsSplit[1].length() - 1));
                                            }
                                            if (!curAddOn.contains("**Unavailable - " + addOnName + ": " + addOnDetailsSplit[0].trim())) {
                                                curAddOn += "\n**Unavailable - " + addOnName + ": " + addOnDetailsSplit[0].trim();
                                                if (addOnDetailsSplit.length > 1) {
                                                    curAddOn += " (-" + addOnDetailsSplit[1].trim();
                                                }
                                            }
                                        }

                                    }

                                }
                            }
                        }
                        // Takes the summed prices of this entry's withdrawn options off the item's
                        // add-on price.
                        curAddOnPriceForOption -= thisPrice;

                    }
                }
            }
            tempAddOnPrices.add(curAddOnPrice);
            tempAddOn.add(curAddOn);
            // The print copy indents each continuation line by four spaces.
            curAddOn = curAddOn.replaceAll("\n", "\n    ");
            tempAddOnsPrint.add(curAddOn);
            // Line total = (unit + add-ons) × quantity. (8.00 + 1.50) × 2 = 19.00 is added to the
            // subtotal and shown as the line price.
            cumulativeTotal += (Double.parseDouble(singleCost) + curAddOnPriceForOption)* Double.parseDouble(curQuantity);
            tempPrice.add(Utility.roundTwoDecimals((Double.parseDouble(singleCost) + curAddOnPriceForOption)* Double.parseDouble(curQuantity)));

        }

        // Sections are sorted by number and items are copied section by section. newSections gives
        // each copied item its section's position in processedSectionNames.
        Collections.sort(sectionIds);
        ArrayList<String> processedSectionNames = new ArrayList<String>();
        ArrayList<Integer> cumulativeItemNumbers = new ArrayList<Integer>();
        cumulativeItemNumbers.add(0);
        ArrayList<Integer> newSections = new ArrayList<Integer>();
        Integer cum = 0;
        for (int z = 0; z < sectionIds.size(); z++) {
            processedSectionNames.add(sectionNames.get(sectionIds.get(z)));
            cum += sectionItemIndexes.get(sectionIds.get(z)).size();
            cumulativeItemNumbers.add(cum);
            for (Integer itemIndex : sectionItemIndexes.get(sectionIds.get(z))) {
                newSections.add(z);

                itemNames.add(tempName.get(itemIndex));
                itemQuantities.add(tempQuantity.get(itemIndex));
                itemAddOns.add(tempAddOn.get(itemIndex));
                itemPrices.add(tempPrice.get(itemIndex));
                horizontalItemIds.add(tempItemId.get(itemIndex));
                singleItemPrice.add(tempSinglePrice.get(itemIndex));
                itemAddOnPrices.add(tempAddOnPrices.get(itemIndex));
                itemAddOnsPrint.add(tempAddOnsPrint.get(itemIndex));
            }
        }
        cumulativeItemNumbers.remove(cumulativeItemNumbers.size()-1);
        // Items without a section: show them in their original order
        if (sectionCounter != tempName.size()) {
            itemNames = tempName;
            itemQuantities = tempQuantity;
            itemAddOns = tempAddOn;
            itemPrices = tempPrice;
            horizontalItemIds = tempItemId;
            singleItemPrice = tempSinglePrice;
            itemAddOnPrices = tempAddOnPrices;
            itemAddOnsPrint = tempAddOnsPrint;
        }

        // Built only after the fields above are final, since the adapter receives these list
        // objects.
        orderDetailAdapter = new order_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices, false, unavailableItemIds, horizontalItemIds, newSections, processedSectionNames);
        orderDetailHorizontalListView.setAdapter(orderDetailAdapter);
        orderDetailAdapter.notifyDataSetChanged();
        setListViewHeight();

        itemNumber.setText(String.valueOf(totalNumber));
        // Rounds tax and total to cents the same way as onResume.
        tTotal = Double.parseDouble(String.format(Locale.US, "%.2f", cumulativeTotal * curTax));
        finalCost = Double.parseDouble(String.format(Locale.US, "%.2f", tTotal + cumulativeTotal));
        selectedPennyTotal = (int) (finalCost * 100);
        subtotal.setText(Utility.roundTwoDecimals(cumulativeTotal));
        taxAmount.setText(Utility.roundTwoDecimals(tTotal));
        // An order counts as paid when it has a non-empty charge id.
        if (!isPaid) {
            paidStatus.setText("NOT PAID");
            paidStatus.setBackgroundResource(R.drawable.roundedacceptorder);
        } else {
            paidStatus.setText("PAID IN FULL");
            paidStatus.setBackgroundResource(R.drawable.roundedprint);
        }
        total.setText(Utility.roundTwoDecimals(finalCost));
        subtotal.setTextColor(Color.BLACK);
        taxAmount.setTextColor(Color.BLACK);
        total.setTextColor(Color.BLACK);
        // "new" shows the minute picker and "future" shows the accept or decline buttons. Every
        // other status shows the layout for answered orders.
        if (orderStatusValue.equals("new")) {
            orderReadyTime.setText("..." );
            orderReadyTime.setTextColor(Color.WHITE);
            responseBar.setVisibility(View.VISIBLE);
            timeScroll.setVisibility(View.VISIBLE);
            futureResponseLayout.setVisibility(View.GONE);
            respondLayout.setVisibility(View.GONE);
        } else if (orderStatusValue.equals("future")) {
            orderReadyTime.setText(futureOrderValue);
            orderReadyTime.setTextColor(Color.WHITE);
            responseBar.setVisibility(View.VISIBLE);
            timeScroll.setVisibility(View.GONE);
            futureResponseLayout.setVisibility(View.VISIBLE);
            respondLayout.setVisibility(View.GONE);
        } else {
            // Failed and canceled orders hide the notify button and the response bar.
            if (orderStatusValue.equals("fail")) {
                notifyButton.setVisibility(View.GONE);
                orderReadyTime.setText("Not Picked Up");
                orderReadyTime.setTextColor(Color.rgb(219,50,54));
                responseBar.setVisibility(View.GONE);
            } else if (orderStatusValue.equals("cancel")) {
                notifyButton.setVisibility(View.GONE);
                // A charge id on a canceled order means the label mentions the refund.
                if (selectedChargeId.equals("")) {
                    orderReadyTime.setText("Canceled");
                } else {
                    orderReadyTime.setText("Canceled and Refunded");
                }
                orderReadyTime.setTextColor(Color.rgb(134,134,134));
                responseBar.setVisibility(View.GONE);
            } else {
                notifyButton.setVisibility(View.VISIBLE);
                orderReadyTime.setTextColor(Color.WHITE);
                // An answered order shows its requested time, or else the ETA when one was
                // recorded.
                if (futureOrderValue != null) {
                    orderReadyTime.setText(futureOrderValue);
                } else if (!responseTimeString.equals("")) {
                    orderReadyTime.setText(responseTimeString);
                }
            }
            timeScroll.setVisibility(View.GONE);
            futureResponseLayout.setVisibility(View.GONE);
            respondLayout.setVisibility(View.VISIBLE);
        }
    }

    public void playSound() {
        // Rewinds and starts only when not already playing, so repeated alerts do not restart the
        // loop.
        if (!mp.isPlaying()) {
            mp.seekTo(0);
            mp.start();
        }
    }

    public void pauseSound(){
        // Pausing also rewinds, so the next playSound starts from the top.
        if (mp.isPlaying()) {
            mp.pause();
            mp.seekTo(0);
        }
    }



    private void getTokens(final String message, final String selectedCustomerId) {

        mDatabase.child("users/" + selectedCustomerId + "/tokens").addListenerForSingleValueEvent(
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
        // Chosen over the delivery overload by its String argument. Each child key under "tokens"
        // counts as one device token.
        List<String> tokens = new ArrayList<String>();
        for (DataSnapshot post : dataSnapshot.getChildren()) {
            tokens.add(post.getKey());
        }
        sendNotification(tokens, message);
    }



    private void sendNotification(List<String> tokens, String message) {
        // Errors from the push are printed and swallowed, so a failed message leaves the answer
        // already written in place.
        try {
            FCMNotification.pushFCMNotification(tokens, message, selectedBizName, "", "0");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    public void tapSetMin(View view) {
        // Answers a new order with a ready time in minutes. The tapped view's tag times 5 gives
        // the minutes, so tag "3" means 15.
        if (didTapResponse == false) {
            didTapResponse = true;
            // Needs statusDic entries for the selected business and order, which addNewOrderInfo
            // creates.
            if (statusDic.get(selectedBizUsername).get(selectedOrderId).equals("new")) {
                Utility.animateView(progressOverlay, View.VISIBLE, (float) 0.4, 200);
                final Integer minTimeSet = Integer.parseInt((String) view.getTag()) * 5;
                HashMap<String, String> hash = new HashMap<String, String>();
                // The order is marked "done" before writing, so the change event for this write
                // finds it no longer "new" and leaves it alone.
                if (statusDic.get(bizUsernamesList.get(selectedIndex-1)) != null) {
                    hash = statusDic.get(bizUsernamesList.get(selectedIndex -1));
                }
                hash.put(orderId.get(selectedIndex - 1), "done");
                statusDic.put(bizUsernamesList.get(selectedIndex-1), hash);

                // updateChildren with several paths writes them together, keeping the business and
                // customer copies in step. ServerValue.TIMESTAMP is filled in by the database
                // server.
                Map<String, Object> newPostValues = new HashMap<>();
                newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/status", "done");
                newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/responseTime", minTimeSet.toString());
                newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);
                newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/status", "done");
                newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseTime", minTimeSet.toString());
                newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);

                // A new order arriving before the write finishes reselects row 1 and reloads the
                // selected* fields, so the callback finds the written order again by its id.
                final String respondedOrderId = selectedOrderId, respondedBizName = selectedBizName, respondedCustomerId = selectedCustomerId;
                mDatabase.updateChildren(newPostValues, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        if (databaseError == null) {
                            selectedIndex = orderId.indexOf(respondedOrderId) + 1;
                            String message = "Your order from " + respondedBizName + " will be ready in "+ String.valueOf(minTimeSet) + " min.";
                            getTokens(message, respondedCustomerId);
                            // The ETA shown on the completed row uses the device clock, not the
                            // server's responseAt.
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.MINUTE, minTimeSet);
                            String estimatedTime = new SimpleDateFormat("h:mm a, MMM d").format(cal.getTime());
                            etaValue = estimatedTime;
                            // The entry is copied to the completed lists and then removed from the
                            // new lists at the same index, as in addCompletedOrderInfo.
                            bizUsernamesList2.add(bizUsernamesList.get(selectedIndex-1));
                            bizNamesList2.add(bizNamesList.get(selectedIndex-1));
                            bizNumbersList2.add(bizNumbersList.get(selectedIndex-1));
                            names2.add(names.get(selectedIndex-1));
                            timeStamp2.add(timeStamp.get(selectedIndex-1));
                            images2.add(images.get(selectedIndex-1));
                            phoneNumber2.add(phoneNumber.get(selectedIndex-1));
                            tax2.add(tax.get(selectedIndex-1));
                            orderId2.add(orderId.get(selectedIndex-1));
                            orders2.add(orders.get(selectedIndex-1));
                            userId2.add(userId.get(selectedIndex-1));
                            orderStatus2.add("done");
                            chargeId2.add(chargeId.get(selectedIndex-1));
                            eta.add(estimatedTime);
                            futureValue2.add(futureValue.get(selectedIndex-1));
                            deliveryAddress2.add(deliveryAddress.get(selectedIndex-1));
                            unavailItems2.add(unavailItems.get(selectedIndex-1));

                            bizUsernamesList.remove(selectedIndex-1);
                            bizNamesList.remove(selectedIndex-1);
                            bizNumbersList.remove(selectedIndex-1);
                            names.remove(selectedIndex-1);
                            timeStamp.remove(selectedIndex-1);
                            images.remove(selectedIndex-1);
                            phoneNumber.remove(selectedIndex-1);
                            tax.remove(selectedIndex-1);
                            orderPreview.remove(selectedIndex-1);
                            orderId.remove(selectedIndex-1);
                            orders.remove(selectedIndex-1);
                            userId.remove(selectedIndex-1);
                            futureValue.remove(selectedIndex-1);
                            orderStatus.remove(selectedIndex-1);
                            chargeId.remove(selectedIndex-1);
                            deliveryAddress.remove(selectedIndex-1);
                            unavailItems.remove(selectedIndex-1);

                            if (names.size() == 0 || orderId.size() == 0) {
                                pauseSound();
                                removeFlashing();
                            }
                            if (nameList.get(nameList.size() - 1).isNone()) {
                                nameList.remove(nameList.size() - 1);
                            }
                            // For a new order the sidebar row is at selectedIndex. It is appended
                            // as the newest completed row, then removed from the new section.
                            nameList.add(nameList.size(), nameList.get(selectedIndex));
                            nameList.remove(selectedIndex);
                            if (names.size() == 0) {
                                nameList.add(1, new noneItem("No new orders"));
                                orderDetailDisplay.setVisibility(View.GONE);
                                noOrderDisplay.setVisibility(View.VISIBLE);
                                responseBar.setVisibility(View.GONE);
                                selectedIndex = -1;
                            } else {
                                orderDetailDisplay.setVisibility(View.VISIBLE);
                                noOrderDisplay.setVisibility(View.GONE);
                                responseBar.setVisibility(View.VISIBLE);
                                // When new orders remain, the oldest one is loaded next.
                                selectedIndex = 1;
                                loadOrder(1, 0);
                            }

                            newCompleteOrderAdapter.notifyDataSetChanged();

                        } else {
                            // On a failed write the order stays in the new lists and the guard is
                            // released below.
                            Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                        }
                        didTapResponse = false;
                        Utility.animateView(progressOverlay, View.GONE, 0, 200);

                    }
                });
            } else {
                // When statusDic no longer has the order as "new", the pane is greyed out and a
                // dialog reports the customer canceled.
                didTapResponse = false;
                timeScroll.setVisibility(View.GONE);
                orderReadyTime.setText("ORDER MISSED");
                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                subtotal.setTextColor(Color.parseColor("#a8a8a8"));
                taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
                total.setTextColor(Color.parseColor("#a8a8a8"));
                customerCancelAlert();
            }
        }
    }

    public void tapAcceptOrder(View view) {
        // Answers a scheduled order. After confirmation it writes "done" with a response time
        // stamp and no minute count, and tells the customer the requested time.
        if (didTapResponse == false) {
            didTapResponse = true;
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setMessage("Accept order for " + selectedFutureValue + "?");
            builder1.setCancelable(false);
            builder1.setPositiveButton(
                    "Accept",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Same open-order check as tapSetMin, made when Accept is pressed, not
                            // when the dialog opened.
                            if (statusDic.get(selectedBizUsername).get(selectedOrderId).equals("new")) {
                                Utility.animateView(progressOverlay, View.VISIBLE, (float) 0.4, 200);
                                HashMap<String, String> hash = new HashMap<String, String>();
                                if (statusDic.get(bizUsernamesList.get(selectedIndex-1)) != null) {
                                    hash = statusDic.get(bizUsernamesList.get(selectedIndex -1));
                                }
                                hash.put(orderId.get(selectedIndex - 1), "done");
                                statusDic.put(bizUsernamesList.get(selectedIndex-1), hash);

                                Map<String, Object> newPostValues = new HashMap<>();
                                newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/status", "done");
                                newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);
                                newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/status", "done");
                                newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);

                                // As in tapSetMin, the callback finds the written order again by its id.
                                final String respondedOrderId = selectedOrderId, respondedBizName = selectedBizName,
                                        respondedCustomerId = selectedCustomerId, respondedFutureValue = selectedFutureValue;
                                mDatabase.updateChildren(newPostValues, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            selectedIndex = orderId.indexOf(respondedOrderId) + 1;
                                            String message = "Your order from " + respondedBizName + " will be ready at "+ respondedFutureValue + ".";
                                            getTokens(message, respondedCustomerId);

                                            bizUsernamesList2.add(bizUsernamesList.get(selectedIndex-1));
                                            bizNamesList2.add(bizNamesList.get(selectedIndex-1));
                                            bizNumbersList2.add(bizNumbersList.get(selectedIndex-1));
                                            names2.add(names.get(selectedIndex-1));
                                            timeStamp2.add(timeStamp.get(selectedIndex-1));
                                            images2.add(images.get(selectedIndex-1));
                                            phoneNumber2.add(phoneNumber.get(selectedIndex-1));
                                            tax2.add(tax.get(selectedIndex-1));
                                            orderId2.add(orderId.get(selectedIndex-1));
                                            orders2.add(orders.get(selectedIndex-1));
                                            userId2.add(userId.get(selectedIndex-1));
                                            orderStatus2.add("done");
                                            chargeId2.add(chargeId.get(selectedIndex-1));
                                            // Scheduled orders get no ETA; loadOrder shows their
                                            // requested time instead.
                                            eta.add("");
                                            futureValue2.add(futureValue.get(selectedIndex-1));
                                            deliveryAddress2.add(deliveryAddress.get(selectedIndex-1));
                                            unavailItems2.add(unavailItems.get(selectedIndex-1));

                                            bizUsernamesList.remove(selectedIndex-1);
                                            bizNamesList.remove(selectedIndex-1);
                                            bizNumbersList.remove(selectedIndex-1);
                                            names.remove(selectedIndex-1);
                                            timeStamp.remove(selectedIndex-1);
                                            images.remove(selectedIndex-1);
                                            phoneNumber.remove(selectedIndex-1);
                                            tax.remove(selectedIndex-1);
                                            orderPreview.remove(selectedIndex-1);
                                            orderId.remove(selectedIndex-1);
                                            orders.remove(selectedIndex-1);
                                            userId.remove(selectedIndex-1);
                                            futureValue.remove(selectedIndex-1);
                                            orderStatus.remove(selectedIndex-1);
                                            chargeId.remove(selectedIndex-1);
                                            deliveryAddress.remove(selectedIndex-1);
                                            unavailItems.remove(selectedIndex-1);

                                            if (names.size() == 0 || orderId.size() == 0) {
                                                pauseSound();
                                                removeFlashing();
                                            }
                                            if (nameList.get(nameList.size() - 1).isNone()) {
                                                nameList.remove(nameList.size() - 1);
                                            }
                                            nameList.add(nameList.size(), nameList.get(selectedIndex));
                                            nameList.remove(selectedIndex);
                                            if (names.size() == 0) {
                                                nameList.add(1, new noneItem("No new orders"));
                                                orderDetailDisplay.setVisibility(View.GONE);
                                                noOrderDisplay.setVisibility(View.VISIBLE);
                                                responseBar.setVisibility(View.GONE);
                                                selectedIndex = -1;
                                            } else {
                                                orderDetailDisplay.setVisibility(View.VISIBLE);
                                                noOrderDisplay.setVisibility(View.GONE);
                                                responseBar.setVisibility(View.VISIBLE);
                                                selectedIndex = 1;
                                                loadOrder(1, 0);
                                            }
                                            newCompleteOrderAdapter.notifyDataSetChanged();

                                        } else {
                                            Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                                        }
                                        didTapResponse = false;
                                        Utility.animateView(progressOverlay, View.GONE, 0, 200);
                                    }
                                });
                            } else {
                                didTapResponse = false;
                                futureResponseLayout.setVisibility(View.GONE);
                                orderReadyTime.setText("ORDER MISSED");
                                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                                subtotal.setTextColor(Color.parseColor("#a8a8a8"));
                                taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
                                total.setTextColor(Color.parseColor("#a8a8a8"));
                                customerCancelAlert();
                            }
                        }
                    });

            builder1.setNegativeButton(
                    "Back",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Backing out releases the double-tap guard set when the dialog
                            // opened.
                            didTapResponse = false;
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder1.create();
            alert11.show();
        }
    }

    public void tapIssue(View view) {
        // Declines the selected order after confirmation. It writes "cancel" with completion and
        // response time stamps and moves the entry to the completed lists. This handler does not
        // check didTapResponse.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("Decline customer's order?");
        builder1.setCancelable(false);
        builder1.setPositiveButton(
                "YES",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (statusDic.get(selectedBizUsername).get(selectedOrderId).equals("new")) {

                            Utility.animateView(progressOverlay, View.VISIBLE, (float) 0.4, 200);
                            HashMap<String, String> hash = new HashMap<String, String>();
                            if (statusDic.get(bizUsernamesList.get(selectedIndex-1)) != null) {
                                hash = statusDic.get(bizUsernamesList.get(selectedIndex -1));
                            }
                            // A "cancel" mark also keeps addCompletedOrderInfo from moving the
                            // order, since it acts only on "new".
                            hash.put(orderId.get(selectedIndex - 1), "cancel");
                            statusDic.put(bizUsernamesList.get(selectedIndex-1), hash);

                            Map<String, Object> newPostValues = new HashMap<>();
                            newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/status", "cancel");
                            newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                            newPostValues.put("orders/" + selectedBizUsername + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);
                            newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/status", "cancel");
                            newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                            newPostValues.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);

                            // As in tapSetMin, the callback finds the written order again by its id.
                            final String respondedOrderId = selectedOrderId, respondedBizName = selectedBizName, respondedCustomerId = selectedCustomerId;
                            mDatabase.updateChildren(newPostValues, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        selectedIndex = orderId.indexOf(respondedOrderId) + 1;
                                        String message = "Your order from " + respondedBizName + " was canceled.";
                                        getTokens(message, respondedCustomerId);

                                        bizUsernamesList2.add(bizUsernamesList.get(selectedIndex-1));
                                        bizNamesList2.add(bizNamesList.get(selectedIndex-1));
                                        bizNumbersList2.add(bizNumbersList.get(selectedIndex-1));
                                        names2.add(names.get(selectedIndex-1));
                                        timeStamp2.add(timeStamp.get(selectedIndex-1));
                                        images2.add(images.get(selectedIndex-1));
                                        phoneNumber2.add(phoneNumber.get(selectedIndex-1));
                                        tax2.add(tax.get(selectedIndex-1));
                                        orderId2.add(orderId.get(selectedIndex-1));
                                        orders2.add(orders.get(selectedIndex-1));
                                        userId2.add(userId.get(selectedIndex-1));
                                        // Completed entries keep "cancel", so loadOrder later
                                        // shows them as canceled.
                                        orderStatus2.add("cancel");
                                        chargeId2.add(chargeId.get(selectedIndex-1));
                                        eta.add("");
                                        futureValue2.add(futureValue.get(selectedIndex-1));
                                        deliveryAddress2.add(deliveryAddress.get(selectedIndex-1));
                                        unavailItems2.add(unavailItems.get(selectedIndex-1));

                                        bizUsernamesList.remove(selectedIndex-1);
                                        bizNamesList.remove(selectedIndex-1);
                                        bizNumbersList.remove(selectedIndex-1);
                                        names.remove(selectedIndex-1);
                                        timeStamp.remove(selectedIndex-1);
                                        images.remove(selectedIndex-1);
                                        phoneNumber.remove(selectedIndex-1);
                                        tax.remove(selectedIndex-1);
                                        orderPreview.remove(selectedIndex-1);
                                        orderId.remove(selectedIndex-1);
                                        orders.remove(selectedIndex-1);
                                        userId.remove(selectedIndex-1);
                                        futureValue.remove(selectedIndex-1);
                                        orderStatus.remove(selectedIndex-1);
                                        chargeId.remove(selectedIndex-1);
                                        deliveryAddress.remove(selectedIndex-1);
                                        unavailItems.remove(selectedIndex-1);

                                        if (names.size() == 0 || orderId.size() == 0) {
                                            pauseSound();
                                            removeFlashing();
                                        }
                                        if (nameList.get(nameList.size() - 1).isNone()) {
                                            nameList.remove(nameList.size() - 1);
                                        }
                                        nameList.add(nameList.size(), nameList.get(selectedIndex));
                                        nameList.remove(selectedIndex);
                                        if (names.size() == 0) {
                                            nameList.add(1, new noneItem("No new orders"));
                                            orderDetailDisplay.setVisibility(View.GONE);
                                            noOrderDisplay.setVisibility(View.VISIBLE);
                                            responseBar.setVisibility(View.GONE);
                                            selectedIndex = -1;
                                        } else {
                                            orderDetailDisplay.setVisibility(View.VISIBLE);
                                            noOrderDisplay.setVisibility(View.GONE);
                                            responseBar.setVisibility(View.VISIBLE);
                                            selectedIndex = 1;
                                            loadOrder(1, 0);
                                        }
                                        newCompleteOrderAdapter.notifyDataSetChanged();

                                    } else {
                                        Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                                    }
                                    didTapResponse = false;
                                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                                }
                            });
                        } else {
                            didTapResponse = false;
                            futureResponseLayout.setVisibility(View.GONE);
                            orderReadyTime.setText("ORDER MISSED");
                            orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                            subtotal.setTextColor(Color.parseColor("#a8a8a8"));
                            taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
                            total.setTextColor(Color.parseColor("#a8a8a8"));
                            customerCancelAlert();
                        }
                    }
                });
        builder1.setNegativeButton(
                "NO",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    public void remove_overlay(View view) {
        // Hides the overlay that the printer menu item shows.
        codeOverlay.setVisibility(View.GONE);
    }

    private void customerCancelAlert() {
        // Shown when an answer finds the order no longer open.
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage("You took more than 5 minutes to respond and customer canceled their order.");
        builder1.setCancelable(false);
        builder1.setNegativeButton(
                "Okay",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    private void addFlashing() {
        // Padding of 8 exposes the frame's own background as an 8-pixel border, whose two orange
        // frames alternate every 400 ms. The guard keeps repeat arrivals from stacking animations.
        if (showFlashing == false) {
            showFlashing = true;
            outerFrame.setPadding(8, 8, 8, 8);
            frameAnimation = new AnimationDrawable();
            frameHandler = new Handler();

            frameAnimation.addFrame(new ColorDrawable(Color.parseColor("#ffb029")), 400);
            frameAnimation.addFrame(new ColorDrawable(Color.parseColor("#ff9808")), 400);
            frameAnimation.setOneShot(false);
            outerFrame.setBackground(frameAnimation);
            // The start is posted 100 ms later rather than called right away.
            frameHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    frameAnimation.start();
                }
            }, 100);
        }
    }

    private void removeFlashing() {
        // Clears pending starts as well as the running animation, so a start posted moments
        // earlier cannot restart it.
        showFlashing = false;
        outerFrame.setBackground(null);
        outerFrame.setPadding(0, 0, 0, 0);
        if (frameHandler != null) {
            frameHandler.removeCallbacksAndMessages(null);
        }
        if (frameAnimation != null) {
            frameAnimation.stop();
        }
    }

    private void flashOptions() {
        // Alternates white and light blue every 400 ms. It has no guard of its own, so loadOrder
        // checks showResponseFlashing before calling it.
        showResponseFlashing = true;
        responseBarAnimation = new AnimationDrawable();
        responseBarHandler = new Handler();

        responseBarAnimation.addFrame(new ColorDrawable(Color.parseColor("#FFFFFF")), 400);
        responseBarAnimation.addFrame(new ColorDrawable(Color.parseColor("#d6f3ff")), 400);
        responseBarAnimation.setOneShot(false);
        responseBar.setBackground(responseBarAnimation);
        responseBarHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                responseBarAnimation.start();
            }
        }, 100);
    }

    private void removeFlashOptions() {
        showResponseFlashing = false;
        // Resource 0 removes the animated background.
        responseBar.setBackgroundResource(0);
        if (responseBarHandler != null) {
            responseBarHandler.removeCallbacksAndMessages(null);
        }
        if (responseBarAnimation != null) {
            responseBarAnimation.stop();
        }
    }

    public void goToMenu(View view) {
        //Creating the instance of PopupMenu
        final PopupMenu popup = new PopupMenu(ness_order_main.this, menuButton);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.exit_orders, popup.getMenu());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                int clickItem = item.getItemId();
                switch (clickItem) {
                    // Same confirmation and teardown as onBackPressed.
                    case R.id.exitOrder:
                        AlertDialog.Builder builder = new AlertDialog.Builder(ness_order_main.this);
                        builder.setMessage("Do you want to leave the page?");
                        builder.setCancelable(true);
                        builder.setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //Stop the activity
                                        removeFirebaseConnections();
                                        unregisterReceiver(networkChangeReceiver);
                                        pauseSound();
                                        finish();
                                    }
                                });
                        builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        final AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        break;
                    case R.id.printer:
                        codeOverlay.setVisibility(View.VISIBLE);
                        break;
                    case R.id.orderSettings:
                        final Intent settingsActivity = new Intent(getApplicationContext(), settings.class);
                        startActivity(settingsActivity);
                        break;
                    // Unknown items are left unhandled by returning false.
                    default:
                        return false;
                }
                return true;
            }
        });

        popup.show();//showing popup menu
    }


    private void setListViewHeight() {
        // Passes the screen width in pixels to the utility that sizes the item list to its rows.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        Utility.setListViewHeightBasedOnChildren(orderDetailHorizontalListView, screenWidth);
    }

    private void getBizNameAndPhoneNumber(String selectedUsername) {
        // Fills the business header from "biz/<username>" with a single read and updates
        // selectedBizName for the customer message. The record needs "name" and "number" children.
        mDatabase.child("biz/" + selectedUsername).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        selectedBizName = dataSnapshot.child("name").getValue().toString();
                        businessNameInfo.setText(dataSnapshot.child("name").getValue().toString() + "    |    " + dataSnapshot.child("number").getValue().toString());
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void nessAllOrdersConnect() {
        // Wires listeners on "allOrders" instead of per-business "orders". It reuses orderKey,
        // newListener, completeListener and the connection fields, so it replaces whatever
        // nessConnect stored there.
        orderKey = "allOrders";
        newListener = mDatabase.child(orderKey).orderByChild("status").equalTo("new").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addOrderToList(dataSnapshot, 0);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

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
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        Double secondsSince = Double.valueOf(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60);
        Long nowMillis = System.currentTimeMillis();
        timeMillis = nowMillis;
        // Start of today in milliseconds, computed as in loadCompleteDelivery and ignoring the
        // current minute's seconds.
        Double orderStart = (nowMillis / 1000L - secondsSince) * 1000;
        completeListener = mDatabase.child(orderKey).startAt(orderStart).orderByChild("completion").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                addOrderToList(dataSnapshot, 2);
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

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
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    connectedToServer = true;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        wifiLogo.setImageResource(R.drawable.yeswifi);
                        stayHere.setText("Stay on this page! Your next order is coming right up...");
                        onlineColor.setBackgroundResource(R.drawable.circlegreen);
                        onlineText.setText("Online");
                        onlineText.setTextColor(getResources().getColor(R.color.bizOpen));
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Time at which nessAllOrdersConnect attached its listeners.
     */
    Long timeMillis;
    private void addOrderToList(DataSnapshot datasapshot, Integer listType) {
        // Formats an "allOrders" entry and files it by listType. 0 adds a new row at the top; 1
        // records a completed order and places its row.
        String orderId = datasapshot.getKey();
        String bizUsername = datasapshot.child("bizUsername").getValue().toString();
        String bizName = datasapshot.child("bizName").getValue().toString();
        long time = Long.parseLong(datasapshot.child("timestamp").getValue().toString());
        Date date = new Date(time);
        final java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("h:mm a");
        sdf.setTimeZone(java.util.TimeZone.getDefault());
        String formattedDate = sdf.format(date);
        String phoneNum = datasapshot.child("bizNumber").getValue().toString();
        StringBuilder phoneBuilder = new StringBuilder(phoneNum);
        // Same fixed-offset phone formatting as addNewOrderInfo.
        phoneBuilder.insert(2, ' ');
        phoneBuilder.insert(3, '(');
        phoneBuilder.insert(7, ')');
        phoneBuilder.insert(8, ' ');
        phoneBuilder.insert(12, '-');

        if (listType == 0) {
            playSound();
            addFlashing();
            bizNames.add(bizName);
            bizUsernames.add(bizUsername);
            bizPhoneNumbers.add(phoneBuilder.toString());
            orderIds.add(orderId);
            orderTimes.add(formattedDate);
            if (nameList.get(1).isNone()) {
                nameList.remove(1);
            }
            // Unlike addNewOrderInfo, rows here go in at row 1, newest first.
            nameList.add(1, new EntryItem(bizName, formattedDate));

            noOrderDisplay.setVisibility(View.VISIBLE);
            orderDetailDisplay.setVisibility(View.VISIBLE);
            responseBar.setVisibility(View.VISIBLE);
            selectedIndex = 1;
            if (bizNames.size() > 0) {
                loadSingleOrder(bizUsername, orderId);
            }
            newCompleteOrderAdapter.notifyDataSetChanged();
        } else if (listType == 1) {
            completedBizNames.add(bizName);
            completedBizUsernames.add(bizUsername);
            completedBizPhoneNumbers.add(phoneBuilder.toString());
            completedOrderIds.add(orderId);
            completedOrderTimes.add(formattedDate);
            // When statusDic has an entry under this order's key, the selected row moves to the
            // completed section and the selection follows it.
            if (statusDic.get(datasapshot.getKey()) != null) {
                if (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
                    if (nameList.get(nameList.size() - 1).isNone()) {
                        nameList.remove(nameList.size() - 1);
                    }
                    // bizNames.size() + 3 lands just past the completed header, counted before the
                    // selected row is removed.
                    nameList.add(bizNames.size() + 3, nameList.get(selectedIndex));
                    nameList.remove(selectedIndex);
                    if (bizNames.size() == 0) {
                        nameList.add(1, new noneItem("No new orders"));
                    }
                    // The moved row's position is 2 plus the number of new rows, or 3 when none
                    // remain.
                    selectedIndex = bizNames.size() + 2;
                    if (bizNames.size() == 0) {
                        selectedIndex++;
                    }

                    loadSingleOrder(bizUsername, orderId);
                    newCompleteOrderAdapter.notifyDataSetChanged();
                }
            } else {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (completedBizNames.size() > 0) {
                        if (nameList.get(nameList.size() - 1).isNone()) {
                            nameList.remove(nameList.size() - 1);
                        }
                    }
                    int num = 2;
                    if (bizNames.size() == 0) {
                        num += 1;
                    }
                    // Inserts the first completed order recorded at the top of the completed
                    // section: row 2 plus the new count, or 3 when there are no new orders.
                    nameList.add(num + bizNames.size(), new EntryItem(completedBizNames.get(0), completedOrderTimes.get(0)));
                    newCompleteOrderAdapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void loadSingleOrder(String bizUsername, String orderId) {
        mDatabase.child("orders/").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }


    /**
     * Renders nameList rows by kind. It inflates a fresh view on every call instead of reusing the
     * recycled one.
     */
    public class newCompleteOrderAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Item> item;

        public newCompleteOrderAdapter(Context context, ArrayList<Item> item) {
            this.context = context;
            this.item = item;
        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public Object getItem(int pos) {
            return item.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(int pos, View view, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v;
            // Header rows show their title.
            if (item.get(pos).isSection()) {
                v = mInflater.inflate(R.layout.layout_section, parent, false);
                TextView tvTitle = (TextView) v.findViewById(R.id.tvSectionTitle);
                SectionItem si = (SectionItem) item.get(pos);
                tvTitle.setText(si.getName());
            } else if (item.get(pos).isNone()) {
                v = mInflater.inflate(R.layout.layout_none, parent, false);
                TextView nameText = (TextView) v.findViewById(R.id.emptyOrdersText);
                if (pos == 1) {
                    nameText.setText("No new orders");
                } else {
                    nameText.setText("No completed orders");
                }
            } else {
                v = mInflater.inflate(R.layout.layout_item, parent, false);
                TextView nameText = (TextView) v.findViewById(R.id.nameText);
                EntryItem ei = (EntryItem) item.get(pos);
                nameText.setText(ei.getName());
                TextView timeText = (TextView) v.findViewById(R.id.timeOrdered);
                timeText.setText(ei.getTime());
                // The row at selectedIndex is drawn dark with white text. Callers change
                // selectedIndex and then call notifyDataSetChanged to move the highlight.
                if (selectedIndex == pos) {
                    v.setBackgroundColor(Color.parseColor("#767f85"));
                    nameText.setTextColor(Color.WHITE);
                    timeText.setTextColor(Color.WHITE);
                } else {
                    v.setBackgroundColor(Color.WHITE);
                    nameText.setTextColor(Color.parseColor("#1e2c36"));
                    timeText.setTextColor(Color.parseColor("#858585"));
                }
            }
            return v;
        }
    }

    /**
     * Sidebar row kind. isSection and isNone decide the layout and whether a click loads an order.
     */
    public interface Item {
        public boolean isSection();
        public boolean isNone();
        public String getTime();
        public String getName();
    }

    /**
     * Placeholder row; the adapter chooses its text by position, not from title.
     */
    public class noneItem implements Item {
        private final String title;
        public noneItem(String title) {
            this.title = title;
        }
        @Override
        public boolean isSection() {
            return false;
        }
        @Override
        public boolean isNone() {
            return true;
        }
        @Override
        public String getTime(){
            return title;
        }
        @Override
        public String getName() {
            return title;
        }
    }
    /**
     * Header row for the "New" and "Completed" sections.
     */
    public class SectionItem implements Item {
        private final String title;
        public SectionItem(String title) {
            this.title = title;
        }
        @Override
        public boolean isSection() {
            return true;
        }
        @Override
        public boolean isNone() {
            return false;
        }
        @Override
        public String getTime(){
            return title;
        }
        @Override
        public String getName() {
            return title;
        }
    }
    /**
     * Order row holding the customer or business name and the "h:mm a" order time.
     */
    public class EntryItem implements Item {
        public final String title, time;
        public EntryItem(String title, String time) {
            this.title = title;
            this.time = time;
        }
        @Override
        public boolean isSection() {
            return false;
        }
        @Override
        public boolean isNone() {
            return false;
        }
        @Override
        public String getTime(){
            return time;
        }
        @Override
        public String getName() {
            return title;
        }
    }
}
