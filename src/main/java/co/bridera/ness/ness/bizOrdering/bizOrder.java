/*
 * Runs a business's live order screen: Firebase listeners feed incoming orders into parallel lists
 * of new orders and of orders completed since the day began, with the newest at index 0. Portrait
 * shows them in two tabs whose rows open bizOrderDetail; landscape shows one sectioned list,
 * nameList, beside a detail pane that loadOrder fills. Staff responses are multi-path
 * updateChildren writes followed by push messages. Bonded Bluetooth devices are connected on a
 * background thread for receipt printing, and business hours drive a closing countdown that also
 * reminds of scheduled orders. Every exit path detaches the Firebase listeners and connectivity
 * receiver and closes Bluetooth first.
 */
package co.bridera.ness.ness.bizOrdering;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import co.bridera.ness.ness.BusinessMenu.bizMenu;
import co.bridera.ness.ness.FCMNotification;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.bizOrderSetStatus;
import co.bridera.ness.ness.completeListAdapter;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.orderListAdapter;
import co.bridera.ness.ness.settings;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * All state lives in fields: one family of parallel lists for new orders, a second family, mostly
 * suffixed 2, for completed orders, and the selected* fields describing whatever loadOrder last
 * put in the detail pane. Several lists and widgets are static, so the static helpers
 * insertProgNotify and setGivenPointsBool can reach them without an instance.
 */
public class bizOrder extends AppCompatActivity {

    /**
     * Root reference; every read and write builds its path as a string from here, most of them
     * keyed by bizUsername.
     */
    private DatabaseReference mDatabase;
    /**
     * Read from the launching intent in onCreate and used in every database path, so it must be
     * set before updateVersion, the biz read and connectToFirebase run.
     */
    private String bizUsername;
    private String bizName;
    private String bizNumber;
    private String bizAddress;
    /**
     * Set in showBizData only when reward/toggle reads as true, so it stays null when rewards are
     * off or absent; it is passed to bizOrderDetail as an extra either way.
     */
    private Boolean rewardEnabled;
    /**
     * Hidden in onCreate and shown by showBizData only when rewards are enabled and reward/items
     * exists.
     */
    ImageButton orderToRewards;
    ListView listView;
    /**
     * Portrait adapter for the new-orders tab, rebuilt over the same lists each time a new order
     * or the training order arrives.
     */
    static orderListAdapter adapter;
    ListView listView2;
    /**
     * Portrait adapter for the completed tab. It is only created in portrait, and changeCompletion
     * takes a non-null value to mean the tab must redraw rather than the landscape detail pane.
     */
    static completeListAdapter adapter2;
    ListView newCompleteOrdersListView;
    /**
     * Landscape adapter over nameList; every change to nameList or selectedIndex is followed by
     * notifyDataSetChanged on it.
     */
    static newCompleteOrderAdapter newCompleteOrderAdapter;
    ListView orderDetailHorizontalListView;
    /**
     * Rebuilt by each loadOrder call; onResume treats a non-null value together with a selected
     * order id as the sign that there is a detail pane to recompute.
     */
    static order_detail_listadapter orderDetailAdapter;
    /**
     * requiredPoints and pointDescriptions are parallel: showBizData adds to both only for reward
     * items that have a points child, and showReward passes both to bizRewards.
     */
    ArrayList<Integer> requiredPoints = new ArrayList<>();
    ArrayList<String> pointDescriptions = new ArrayList<>();
    /**
     * futureOrderStringTimes, futureOrderTimes and futureOrderID are parallel and describe
     * scheduled completed orders whose time is still ahead; the times are seconds since midnight
     * from splitTime. runTimerToClose removes an entry from all three once it is less than 30
     * minutes away.
     */
    ArrayList<String> futureOrderStringTimes = new ArrayList<>();
    ArrayList<Integer> futureOrderTimes = new ArrayList<>();
    ArrayList<String> futureOrderID = new ArrayList<>();
    /**
     * The biz record's menu child, passed unchanged to bizMenu; empty when the record has no menu.
     */
    HashMap<String, HashMap<String, Object>> menuMap = new HashMap<>();
    /**
     * The listener objects are kept only so removeFirebaseConnections can detach exactly what
     * connectToFirebase attached.
     */
    ChildEventListener newListener;
    ChildEventListener completeListener;
    ValueEventListener connectionListener;
    ValueEventListener responseListener;
    DatabaseReference connectedRef;
    ImageView nessLogo;
    TextView customerName;
    TextView itemNumber;
    TextView orderType;
    /**
     * Shows the ready time or final status of the selected order; loadOrder, the seek bar, the
     * response handlers and changeCompletion all write to it.
     */
    static TextView orderReadyTime;
    LinearLayout deliveryLayout;
    TextView deliverToAddress;
    TextView taxAmount;
    TextView subtotal;
    TextView paidStatus;
    TextView total;
    Button confirmButton;
    Button acceptButton;
    /**
     * Only the reader thread started last by beginListenData is kept here; earlier readers end
     * only through stopWorker.
     */
    Thread thread;
    Handler overlayHandler;
    Handler responseBarHandler;
    /**
     * An empty string means no delivery partner; tapSetMin hands a delivery order on only when
     * both this and the order's address are non-empty. showBizData sets it from
     * biz/delivery/company.
     */
    String deliveryCompanyId = "";
    /**
     * readBuffer and readBufferPosition collect bytes up to a newline in beginListenData. Every
     * reader thread shares them, and beginListenData resets both each time it starts one.
     */
    byte[] readBuffer;
    int readBufferPosition;
    /**
     * Volatile because reader threads poll it while the UI thread sets it in disconnectBT; setting
     * it ends every reader loop at its next check.
     */
    volatile boolean stopWorker;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Sockets and input streams opened by manageMyConnectedSocket, kept so disconnectBT can close
     * them; the matching output streams live in globalOrderItem instead.
     */
    List<BluetoothSocket> bluetoothSockets = new ArrayList<>();
    List<InputStream> inputStreams = new ArrayList<>();
    /**
     * Tax amount and final total of the order in the detail pane, computed by loadOrder or
     * onResume and printed by printData.
     */
    Double tTotal;
    Double finalCost;
    /**
     * cumulativeTotal is the subtotal of available items including add-ons; cumulativeTotalUntax
     * is the part of it from items whose tax flag is false.
     */
    Double cumulativeTotalUntax = 0.0;
    Double cumulativeTotal = 0.0;
    /**
     * Per-item lists for the order in the detail pane, all index-aligned: name, quantity, line
     * price as "$" text, unit price without "$", add-on text, add-on unit price ("" when none),
     * indented print copy of the add-ons, item key and tax flag. loadOrder rebuilds them together
     * and onResume edits them in place.
     */
    ArrayList<String> itemNames = new ArrayList<>();
    ArrayList<String> itemQuantities = new ArrayList<>();
    ArrayList<String> itemPrices = new ArrayList<>();
    ArrayList<String> singleItemPrice = new ArrayList<>();
    ArrayList<String> itemAddOns = new ArrayList<>();
    ArrayList<String> itemAddOnPrices = new ArrayList<>();
    ArrayList<String> itemAddOnsPrint = new ArrayList<>();
    ArrayList<String> horizontalItemIds = new ArrayList<>();
    ArrayList<String> unavailableItemIds = new ArrayList<>();
    ArrayList<Boolean> itemIsTaxed = new ArrayList<>();
    /**
     * Item key to the unavailable add-on entries for the selected order, each of the form "Header:
     * Name (...", taken from globalOrderItem in onResume.
     */
    Map<String, ArrayList<String>> unavailableAddOns = new HashMap<>();
    /**
     * mp loops the new-order alert until pauseSound; mp_reminder plays once for scheduled-order
     * reminders.
     */
    MediaPlayer mp;
    MediaPlayer mp_reminder;
    /**
     * New-order lists, index-aligned with index 0 the newest: every insert in showData and
     * sendTrainingOrder and every removal in showData and tapSetMin touches all fifteen of them,
     * orderPreview and unavailItems included. A list missed on either side would shift every later
     * row against the others.
     */
    final List<String> names = new ArrayList<>();
    final List<String> timeStamp = new ArrayList<>();
    final List<String> images = new ArrayList<>();
    final List<String> phoneNumber = new ArrayList<>();
    final List<Double> tax = new ArrayList<>();
    final List<String> orderPreview = new ArrayList<>();
    final List<String> orderId = new ArrayList<>();
    final List<HashMap<String, Object>> orders = new ArrayList<>();
    final List<String> userId = new ArrayList<>();
    final List<String> futureValue = new ArrayList<>();
    final List<String> orderStatus = new ArrayList<>();
    final List<String> chargeId = new ArrayList<>();
    final List<Integer> rewardPoints = new ArrayList<>();
    final List<String> deliveryAddress = new ArrayList<>();
    final ArrayList<ArrayList<String>> unavailItems = new ArrayList<>();
    /**
     * Each new order's whole record by order id, for the fields the delivery hand-off copies.
     */
    final HashMap<String, HashMap<String, Object>> orderRecords = new HashMap<>();
    /**
     * Completed-order lists, index-aligned with index 0 the newest; completed rows in nameList and
     * in the completed tab use the same index. eta, isRefunded, completedTimestamp, givenPoints
     * and notified belong to this family despite their names.
     */
    final List<String> names2 = new ArrayList<>();
    final List<String> timeStamp2 = new ArrayList<>();
    final List<String> images2 = new ArrayList<>();
    final List<Double> tax2 = new ArrayList<>();
    /**
     * Status text for each completed row: an ETA, a scheduled time, or a missed, canceled or
     * no-pickup note; changeCompletion rewrites entries in place.
     */
    static List<String> completedTime2 = new ArrayList<>();
    static List<String> orderId2 = new ArrayList<>();
    final List<HashMap<String, Object>> orders2 = new ArrayList<>();
    final List<String> userId2 = new ArrayList<>();
    final List<String> phoneNumber2 = new ArrayList<>();
    final List<Boolean> userCancel2 = new ArrayList<>();
    final List<String> chargeId2 = new ArrayList<>();
    final List<Boolean> isRefunded = new ArrayList<>();
    final List<Double> completedTimestamp = new ArrayList<>();
    final List<String> eta = new ArrayList<>();
    static List<String> orderStatus2 = new ArrayList<>();
    final List<String> futureValue2 = new ArrayList<>();
    final List<Integer> rewardPoints2 = new ArrayList<>();
    /**
     * Whether reward points were already added for each completed order; setGivenPointsBool and
     * saveReward set entries to true after a successful write.
     */
    static List<Boolean> givenPoints = new ArrayList<>();
    final List<String> deliveryAddress2 = new ArrayList<>();
    /**
     * The "h:mm a" time at which the customer was told the order is ready, or "" when not yet;
     * insertProgNotify sets an entry after tapNotify succeeds.
     */
    static final List<String> notified = new ArrayList<>();
    final ArrayList<ArrayList<String>> unavailItems2 = new ArrayList<>();
    /**
     * Rows of the landscape list: a "New" section at 0, then one EntryItem per new order or a
     * single noneItem, then a "Completed" section, then one EntryItem per completed order or a
     * noneItem. With n new orders (n > 0), new order i is row i+1, the Completed header is row n+1
     * and completed order j is row n+2+j; with none, the header is row 2 and completed order j is
     * row 3+j.
     */
    ArrayList<Item> nameList = new ArrayList<>();

    /**
     * Paths set by connectToFirebase; removeFirebaseConnections relies on them to detach.
     */
    String orderKey;
    String responseKey;
    /**
     * The estimate in minutes for the selected new order, already including the seek bar offset;
     * it is written as responseTime and used for the customer's ETA.
     */
    Integer estimatedMinutes;
    /**
     * Set while a response write or dialog is pending so a second tap is ignored; every completion
     * path sets it back.
     */
    Boolean didTapResponse = false;
    /**
     * Row of nameList drawn as selected by newCompleteOrderAdapter; -1 when nothing is selected.
     */
    int selectedIndex = 1;
    static Button notifyButton;
    static Button rewardButton;
    Button printButton;
    LinearLayout responseBar;
    LinearLayout confirmLayout;
    LinearLayout respondLayout;
    TextView orderInstruction;
    ImageButton menuButton;
    LinearLayout adjustTimeLayout;
    TextView adjustTimeButton;
    SeekBar seekBar;
    TextView adjustTime1;
    TextView adjustTime2;
    TextView adjustTime3;
    TextView adjustTime4;
    TextView adjustTime5;

    TextView printerStatus;
    TextView hPrinterStatus;
    /**
     * internetGone is true from the first disconnected broadcast until a connected one, so only
     * one kill timer starts per outage; connectedToServer follows the .info/connected flag and is
     * cleared on disconnect.
     */
    Boolean internetGone = false;
    Boolean connectedToServer = false;
    CountDownTimer killInternetTimer;

    /**
     * True until showData first runs and for 10 seconds after each retry; while true, retry only
     * shows how many seconds remain.
     */
    Boolean retryMode = true;
    /**
     * Keeps getCurrentDayAndTime from starting a second closing countdown, for example on each
     * onResume.
     */
    Boolean timerRunning = false;

    View new_order_overlay;
    TextView order_pending_counter;
    TextView order_pending_counter_subtitle;
    AnimationDrawable overlayAnimation;
    AnimationDrawable responseBarAnimation;
    /**
     * showFlashing and showResponseFlashing stop addFlashing and flashOptions from stacking a
     * second animation on the same view.
     */
    Boolean showFlashing = false;

    Boolean showResponseFlashing = false;

    /**
     * Order id to seek bar position 0 to 4; position p shifts the estimate by p*5-10 minutes, so 0
     * gives -10, the default 2 gives 0 and 4 gives +10. loadOrder reads the entry without a null
     * check, so every new order shown must have one.
     */
    HashMap<String, Integer> selectedTimeAdjustIndex = new HashMap<>();

    /**
     * Snapshot of the order in the detail pane, assigned together by loadOrder and read by the tap
     * handlers, onResume and printData; they change only when another order is loaded.
     */
    String selectedOrderId;
    String selectedCustomerId;
    Integer selectedRewardPoints;
    String selectedFutureValue;
    String selectedCustomerName;
    String selectedCustomerNumber;
    static String selectedChargeId;
    Boolean selectedIsDelivery;
    String selectedDeliveryAddress;
    String selectedOrderStatusValue;
    Boolean selectedUserCancel;
    Double selectedTaxRate;
    /**
     * Final total in cents, e.g. 13.45 gives 1345, passed to bizOrderSetStatus.
     */
    Integer selectedPennyTotal;
    HashMap<String, Object> selectedCustomersOrder;
    /**
     * Set by loadOrder when the customer number equals the training order's number; tapSetMin,
     * tapIssue and tapNotify branch on it.
     */
    Boolean didSelectTrainingOrder;

    ConstraintLayout outerFrame;
    TabHost host;
    TextView noOrdersText;
    LinearLayout noOrderDisplay;
    LinearLayout orderDetailDisplay;


    ImageView wifiLogo;
    TextView stayHere;

    TextView onlineText;
    TextView onlineColor;
    TextView timeUntilClose;
    TextView timeUntilClose1;
    View progressOverlay;

    LinearLayout horizontalView;

    /**
     * The seek bar applies each change as soon as it is released, so this and saveAdjustTime only
     * swap the layout with its button and save nothing themselves.
     */
    public void showAdjustLayout(View view) {
        adjustTimeButton.setVisibility(View.GONE);
        adjustTimeLayout.setVisibility(View.VISIBLE);
    }

    public void saveAdjustTime(View view){
        adjustTimeLayout.setVisibility(View.GONE);
        adjustTimeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Simulates a new order without touching the database: it runs the same steps as showData does
     * for a new order, with fixed values, so staff can practise confirming. The "#TRAINING" id and
     * its fixed phone number are what loadOrder and tapSetMin use to recognise it.
     */
    public void sendTrainingOrder(View view){

        globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        TabWidget tw = host.getTabWidget();
        TextView tv0 = (TextView) tw.getChildAt(0).findViewById(android.R.id.title);
        // The tab count is set before the insert below, hence the +1.
        tv0.setText("New ("+(names.size()+1)+")");

        // Marks the id as new in the shared status map, as showData does for real orders.
        mApp.statusDic.put("#TRAINING", "new");

        // Starts the looping alert; it stops only when pauseSound runs, for example when the new
        // list empties.
        playSound();

        //flash when received an order
        if (!showFlashing) {
            // Only the first order of a burst starts the overlay and sets its counter; while it
            // flashes, later arrivals leave the counter as it was.
            addFlashing();
            update_new_order_counter();
        }

        // The list shows the arrival time as "h:mm a" in the device time zone.
        Date date = new Date();
        SimpleDateFormat df2 = new SimpleDateFormat("h:mm a");
        df2.setTimeZone(TimeZone.getDefault());
        String dateString = df2.format(date);

        // Every new-order list gets its entry at index 0, in step with the others.
        names.add(0, "Jon #TRAINING");
        timeStamp.add(0,dateString);
        phoneNumber.add(0, "(626) 555 - 1234");
        orderId.add(0,"#TRAINING");
        images.add(0, "");


        ArrayList<String> unavailableIds = new ArrayList<>();
        unavailItems.add(0, unavailableIds);

        // Items follow the shape of a stored order: item key to a map with cost as "$" text,
        // quantity as text, optional addOns and addOnPrices, and a section index and name.
        // loadOrder sorts them by sectionIndex into Sandwiches, Dessert, Iced Drinks and sums 2 ×
        // 8.50 + 3.50 + 2.50 = 23.00, all taxed because no item has a tax flag.
        HashMap<String, Object> trainingItem1 = new HashMap<>();
        trainingItem1.put("addOnPrices", 0);
        // Add-on text uses one "Header: a, b" line per group, the format the unavailable add-on
        // parsing splits on newline, colon and comma.
        String txtAddOn =  "Add Ons: Tomato ";
        txtAddOn = txtAddOn+"\nRequests: No Mayonnaise";
        trainingItem1.put("addOns", txtAddOn);
        trainingItem1.put("cost", "$8.50");
        trainingItem1.put("itemId", "testItemId");
        trainingItem1.put("name", "Ham and Cheese Sandwich");
        trainingItem1.put("quantity", "2");
        trainingItem1.put("sectionId", "testSecId");
        trainingItem1.put("sectionIndex", 0);
        trainingItem1.put("sectionName", "Sandwiches");

        HashMap<String, Object> trainingItem2 = new HashMap<>();
        trainingItem2.put("cost", "$3.50");
        trainingItem2.put("itemId", "testItemId1");
        trainingItem2.put("name", "Chocolate Cake");
        trainingItem2.put("quantity", "1");
        trainingItem2.put("sectionId", "testSecId1");
        trainingItem2.put("sectionIndex", 1);
        trainingItem2.put("sectionName", "Dessert");

        HashMap<String, Object> trainingItem3 = new HashMap<>();
        trainingItem3.put("cost", "$2.50");
        trainingItem3.put("itemId", "testItemId2");
        trainingItem3.put("name", "Iced Tea");
        trainingItem3.put("quantity", "1");
        trainingItem3.put("sectionId", "testSecId2");
        trainingItem3.put("sectionIndex", 2);
        trainingItem3.put("sectionName", "Iced Drinks");

        HashMap<String, Object> trainingOrder = new HashMap<>();
        trainingOrder.put("trainingItem1", trainingItem1);
        trainingOrder.put("trainingItem2", trainingItem2);
        trainingOrder.put("trainingItem3", trainingItem3);

        orders.add(0, trainingOrder);
        userId.add(0, "#TRAININGUSER");
        // A null future value makes loadOrder treat this as an order to confirm with a time rather
        // than a scheduled one.
        futureValue.add(0, null);
        orderStatus.add(0, "new");
        // Tax rate applied to the 23.00 subtotal when loadOrder computes the totals.
        tax.add(0, 0.095);
        chargeId.add(0,"");
        rewardPoints.add(0,0);
        deliveryAddress.add(0, "");
        orderPreview.add(0, "Pickup in store");

        listView.setVisibility(View.VISIBLE);
        noOrdersText.setVisibility(View.GONE);
        nessLogo.setVisibility(View.GONE);

        //check orientation
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // The first new order replaces the placeholder at row 1; later ones go in above
            // earlier ones at row 1, matching index 0 of the lists.
            if(nameList.get(1).isNone()){
                nameList.remove(1);
            }
            nameList.add(1, new EntryItem(names.get(0), timeStamp.get(0)));
            // Seek position 2 is the zero offset, so the estimate starts unadjusted.
            selectedTimeAdjustIndex.put("#TRAINING", 2);

            noOrderDisplay.setVisibility(View.VISIBLE);
            orderDetailDisplay.setVisibility(View.VISIBLE);
            responseBar.setVisibility(View.VISIBLE);
            // The just-added order at row 1 becomes selected and is loaded into the detail pane
            // with status 0.
            selectedIndex = 1;
            if(names.size() > 0) {
                loadOrder(1, 0);
            }
            newCompleteOrderAdapter.notifyDataSetChanged();
        }else {
            // Portrait rebuilds the adapter and click listener over the same lists.
            adapter = new orderListAdapter(bizOrder.this, names, images, timeStamp, phoneNumber, orderPreview);
            listView.setAdapter(adapter);
            // The row index is the list index. Each field goes as an extra, except the order's
            // item map, which goes through globalOrderItem together with the index.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    Intent intent = new Intent(getApplicationContext(), bizOrderDetail.class);
                    intent.putExtra("name", names.get(index));
                    intent.putExtra("userId", userId.get(index));
                    intent.putExtra("time", timeStamp.get(index));
                    intent.putExtra("phoneNumber", phoneNumber.get(index));
                    intent.putExtra("orderId", orderId.get(index));
                    intent.putExtra("futureVal", futureValue.get(index));
                    intent.putExtra("orderStatus", orderStatus.get(index));
                    intent.putExtra("imgLink", images.get(index));
                    intent.putExtra("tax", tax.get(index));
                    intent.putExtra("bizUsername", bizUsername);
                    intent.putExtra("bizName", bizName);
                    intent.putExtra("bizNumber", bizNumber);
                    intent.putExtra("bizAddress", bizAddress);
                    intent.putExtra("rewardEnabled", rewardEnabled);
                    intent.putExtra("chargeId", chargeId.get(index));
                    intent.putExtra("rewardPoints", rewardPoints.get(index));
                    intent.putExtra("deliveryCompanyId", deliveryCompanyId);
                    intent.putExtra("address", deliveryAddress.get(index));
                    // The training flag comes from the id; orderRecords has no entry for the
                    // training order, so its orderRecord extra is null.
                    intent.putExtra("trainingOrder", orderId.get(index).equals("#TRAINING"));
                    intent.putExtra("orderRecord", orderRecords.get(orderId.get(index)));
                    intent.putStringArrayListExtra("unavailable", unavailItems.get(index));

                    globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                    mApp.setGlobalVarValue(orders.get(index));
                    mApp.setGlobalIntValue(index);
                    startActivity(intent);
                }
            });
        }


    }

    /**
     * Opens the rewards screen with the reward items read in showBizData.
     */
    public void showReward(View view){
        Intent intent = new Intent(getApplicationContext(), bizRewards.class);
        intent.putExtra("requiredPoints", requiredPoints);
        intent.putExtra("pointDescriptions", pointDescriptions);
        intent.putExtra("bizUsername", bizUsername);
        intent.putExtra("bizName", bizName);
        startActivity(intent);
    }

    /**
     * Handles CONNECTIVITY_ACTION broadcasts. A connected network clears internetGone and cancels
     * any pending kill timer, and if Firebase has not reported a connection yet shows a
     * reconnecting message. The first disconnected broadcast starts a two-minute countdown that
     * ends in internetOff unless a connected broadcast cancels it first.
     */
    private  BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                internetGone = false;
                // connectedToServer becomes true only in the .info/connected listener, so the
                // reconnecting message stays until Firebase actually reports the link.
                if(!connectedToServer) {
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        wifiLogo.setImageResource(R.drawable.payonsite);
                        stayHere.setText("Attempting to reconnect to the internet...");
                        onlineColor.setBackgroundResource(R.drawable.redcircle);
                        onlineText.setText("Offline");
                        onlineText.setTextColor(Color.parseColor("#e74c3c"));
                    }else {
                        nessLogo.setImageResource(R.drawable.payonsite);
                        noOrdersText.setText("Attempting to reconnect to the internet...");
                    }

                }
                if(killInternetTimer != null){
                    killInternetTimer.cancel();
                }

            }else if (!internetGone) {
                // Repeated disconnected broadcasts within one outage do nothing, because
                // internetGone stays true until a connected broadcast arrives.
                internetGone = true;
                connectedToServer = false;

                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    wifiLogo.setImageResource(R.drawable.nowifi);
                }else {
                    nessLogo.setImageResource(R.drawable.nowifi);
                }

                // 120000 ms in total, ticking once a second.
                killInternetTimer = new CountDownTimer(120000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Seconds elapsed so far: with 115000 ms left, 120 - 115 = 5.
                        long totalSeconds = 120 - millisUntilFinished/1000;
                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            stayHere.setText("Internet is unstable. Disconnected for "+totalSeconds+" seconds.");
                            onlineColor.setBackgroundResource(R.drawable.redcircle);
                            onlineText.setText("Offline");
                            onlineText.setTextColor(Color.parseColor("#e74c3c"));
                        }else {
                            noOrdersText.setText("Internet is unstable. Disconnected for "+totalSeconds+" seconds.");
                        }
                    }

                    @Override
                    public void onFinish() {
                        internetOff();
                    }
                }.start();
            }
        }
    };


    /**
     * Called when the outage lasts the full two minutes. It detaches everything this screen
     * attached and starts bizProfile with FLAG_ACTIVITY_CLEAR_TOP, which closes this activity only
     * when bizProfile is already below it in the task.
     */
    private void internetOff(){
        removeFirebaseConnections();
        unregisterReceiver(networkChangeReceiver);
        try {
            disconnectBT();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent mainScreen = new Intent(getApplicationContext(), bizProfile.class);
        mainScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainScreen.putExtra("bizUsername", bizUsername);
        startActivity(mainScreen);
    }

    /**
     * Runs on first start and on every return from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // hoursMap is null until showBizData has run; timerRunning keeps later calls from starting
        // a second countdown.
        if(hoursMap != null){
            getCurrentDayAndTime();
        }

        // Only the landscape layout has the detail pane whose state another screen may have
        // changed.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            //don't automatically refresh approve/cancel response buttons after placing them
            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
            // A "fail" or "cancel" left in globalOrderItem hides the response bar on return and is
            // applied once to the selected order.
            if (mApp.globalCurrentOrderStatus != null) {
                // changeCompletion looks the id up among completed orders, so these statuses only
                // apply cleanly when the selected order is a completed one.
                if (mApp.globalCurrentOrderStatus.equals("fail")) {
                    responseBar.setVisibility(View.GONE);
                    changeCompletion("fail", selectedOrderId);
                }
                else if (mApp.globalCurrentOrderStatus.equals("cancel")) {
                    responseBar.setVisibility(View.GONE);
                    changeCompletion("cancel", selectedOrderId);
                }
                // Cleared so the same status is not applied again on the next resume.
                mApp.globalCurrentOrderStatus = null;
            }
            // Recomputes the totals of the selected order with any unavailable items and add-ons
            // that other screens stored under its id in globalOrderItem.
            if (orderDetailAdapter != null && selectedOrderId != null) {

                Boolean changeLayout = false;

                // loadOrder made unavailableItemIds the very list it stored in unavailItems or
                // unavailItems2 and gave to orderDetailAdapter, so clear and addAll here change
                // that stored entry and what the adapter shows without any reassignment.
                if (mApp.globalUnavailableItems != null && mApp.globalUnavailableItems.get(selectedOrderId) != null) {
                    changeLayout = true;
                    unavailableItemIds.clear();
                    unavailableItemIds.addAll(mApp.globalUnavailableItems.get(selectedOrderId));
                }
                if (mApp.globalUnavailableAddOns != null && mApp.globalUnavailableAddOns.get(selectedOrderId) != null) {
                    changeLayout = true;
                    // This map, unlike the id list, is replaced outright; only the parsing below
                    // reads it.
                    unavailableAddOns = mApp.globalUnavailableAddOns.get(selectedOrderId);
                }

                cumulativeTotal = 0.0;
                cumulativeTotalUntax = 0.0;
                Integer totalQuantity = 0;
                // Unavailable items add nothing to the totals or the quantity; every other item
                // adds (unit price + add-on price) × quantity.
                for (int i = 0; i < itemNames.size(); i++) {
                    String itemQuantity = itemQuantities.get(i);
                    if(!unavailableItemIds.contains(horizontalItemIds.get(i))) {
                        totalQuantity = totalQuantity + Integer.valueOf(itemQuantity);
                        String cost = singleItemPrice.get(i);
                        Double addOnCost = 0.0;
                        // An empty add-on price means the item has no priced add-ons, so only its
                        // unit price counts.
                        if (!itemAddOnPrices.get(i).equals("")) {
                            addOnCost = Double.valueOf(itemAddOnPrices.get(i));

                            if (unavailableAddOns.get(horizontalItemIds.get(i)) != null) {
                                // Each unavailable entry is matched on its own, because
                                // unavailItemAddOns is created fresh for every entry and so holds
                                // a single header and name.
                                for (String key : unavailableAddOns.get(horizontalItemIds.get(i))) {
                                    HashMap<String, ArrayList<String>> unavailItemAddOns = new HashMap<>();
                                    String listNames = itemAddOns.get(i);
                                    Double itemPrice = Double.valueOf(itemPrices.get(i).substring(1));
                                    Double amtToAddBack = 0.0;

                                    // An entry such as "Cheese: Cheddar ($0.50)" gives the header
                                    // "Cheese" and, after splitting at "(" and trimming, the name
                                    // "Cheddar".
                                    String[] parts = key.split(":");
                                    String header = parts[0];
                                    parts[1] = parts[1].trim();
                                    String[] nextPart = parts[1].split("\\(");
                                    String item = nextPart[0].trim();

                                    if (unavailItemAddOns.get(header.trim()) != null) {
                                        ArrayList<String> currentList = unavailItemAddOns.get(header.trim());
                                        currentList.add(item);
                                        unavailItemAddOns.put(header.trim(), currentList);
                                    } else {
                                        ArrayList<String> currentList = new ArrayList<>();
                                        currentList.add(item);
                                        unavailItemAddOns.put(header.trim(), currentList);
                                    }

                                    // The item's add-on text is scanned line by line; a line's
                                    // header is compared untrimmed, so it must equal the entry's
                                    // trimmed header exactly.
                                    String[] splitup = listNames.split("\n");
                                    for (String listItem : splitup) {
                                        parts = listItem.split(":");
                                        header = parts[0];
                                        if (unavailItemAddOns.get(header) != null) {
                                            // Choices on a matching line are comma separated; a
                                            // choice such as " Cheddar ($0.50)" splits at "(" into
                                            // the name and "$0.50)", and the substring dropping
                                            // the first and last characters yields 0.50.
                                            String[] items = parts[1].split(",");
                                            for (String checkItem : items) {
                                                nextPart = checkItem.split("\\(");
                                                if (unavailItemAddOns.get(header).contains(nextPart[0].trim())) {
                                                    System.out.println(header + " : " + nextPart[0].trim() + " is unavail");
                                                    if (nextPart.length > 1) {
                                                        System.out.println("amt increasing by : " + nextPart[1].substring(1, nextPart[1].length() - 1));
                                                        amtToAddBack += Double.valueOf(nextPart[1].substring(1, nextPart[1].length() - 1));
                                                    }

                                                    // The marker line is appended only once per add-on,
                                                    // so repeated resumes neither duplicate it nor lower
                                                    // the line price again. For quantity 2 and a 0.50
                                                    // add-on, a "$6.00" line price becomes 6.00 - 1.00 =
                                                    // 5.00 and the text gains "**Unavailable - Cheese:
                                                    // Cheddar (-$0.50)".
                                                    if (!listNames.contains("**Unavailable - " + header + ": " + nextPart[0].trim())) {
                                                        listNames = listNames + "\n**Unavailable - " + header + ": " + nextPart[0].trim();
                                                        if (nextPart.length > 1) {
                                                            listNames = listNames + " (-" + nextPart[1].trim();
                                                        }
                                                        itemPrice = itemPrice - (amtToAddBack * Double.parseDouble(itemQuantity));
                                                    }
                                                }
                                            }

                                        }

                                    }

                                    // The add-on unit price starts from the stored value on every
                                    // resume and loses each matched amount here, so the total
                                    // below comes out the same however often onResume runs.
                                    addOnCost = addOnCost - amtToAddBack;
                                    // The line price is written back as "$" text, which the
                                    // substring(1) above expects on the next pass.
                                    itemPrices.set(i, roundTwoDecimals(itemPrice));
                                    itemAddOns.set(i, listNames);
                                    itemAddOnsPrint.set(i, listNames);

                                }
                            }

                        }

                        // Example: unit 4.00 plus 0.50 of add-ons at quantity 2 adds 9.00; untaxed
                        // items add the same amount to cumulativeTotalUntax.
                        cumulativeTotal += (Double.parseDouble(cost) + addOnCost) * Double.parseDouble(itemQuantity);
                        if (!itemIsTaxed.get(i)) {
                            cumulativeTotalUntax += (Double.parseDouble(cost) + addOnCost) * Double.parseDouble(itemQuantity);
                        }
                    }
                }
                // The list redraws only when another screen actually reported changes; the totals
                // are recomputed either way.
                if(changeLayout){
                    orderDetailAdapter.notifyDataSetChanged();
                    setListViewHeight();
                }

                // Tax applies only to the taxed part, as in loadOrder, but here finalCost is not
                // first rounded to cents: subtotal 20.00, all taxed at 0.095, gives 1.90 tax,
                // 21.90 total and 2190 cents.
                Double taxableAmount = cumulativeTotal - cumulativeTotalUntax;
                tTotal = selectedTaxRate * taxableAmount;
                finalCost = tTotal + taxableAmount + cumulativeTotalUntax;
                selectedPennyTotal = (int) Math.round(finalCost * 100);

                subtotal.setText(roundTwoDecimals(cumulativeTotal));

                taxAmount.setText(roundTwoDecimals(tTotal));

                total.setText(roundTwoDecimals(finalCost));


            }
        }

    }

    /**
     * Portrait options menu; landscape hides the action bar and offers the same menu resource
     * through goToMenu's popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exit_orders, menu);
        return true;
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Leaving asks first; on Yes it detaches the Firebase listeners, unregisters the connectivity
     * receiver, cancels the kill timer, closes Bluetooth, stops the alert and finishes, the same
     * teardown as the popup menu and the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exitOrder:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("Do you want to leave the page?");
                dialog.setCancelable(true);
                dialog.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                removeFirebaseConnections();

                                //destroy network and bluetooth listeners
                                unregisterReceiver(networkChangeReceiver);
                                if(killInternetTimer != null){
                                    killInternetTimer.cancel();
                                }
                                try {
                                    disconnectBT();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                pauseSound();

                                finish();
                            }
                        });

                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //  Action for 'NO' Button
                        dialog.cancel();
                    }
                });
                AlertDialog alert = dialog.create();
                alert.show();
                return true;
            case R.id.orderSettings:
                Intent settings = new Intent(getApplicationContext(), settings.class);
                startActivity(settings);
                return true;
            case R.id.printer:
                Intent printer = new Intent(getApplicationContext(), select_epson_printer.class);
                startActivity(printer);
                return true;
            case R.id.viewMenu:
                // The menu snapshot from showBizData goes along as a serializable extra.
                Intent menu = new Intent(getApplicationContext(), bizMenu.class);
                menu.putExtra("menu", menuMap);
                menu.putExtra("username", bizUsername);
                startActivity(menu);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Back does not call the superclass, so the activity is left only through the Yes button,
     * which runs the full teardown first.
     */
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Do you want to leave the page?");
        dialog.setCancelable(true);
        dialog.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        try {
                            disconnectBT();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        removeFirebaseConnections();
                        //destroy network and bluetooth listeners
                        unregisterReceiver(networkChangeReceiver);
                        if(killInternetTimer != null){
                            killInternetTimer.cancel();
                        }

                        pauseSound();

                        finish();
                    }
                });

        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The landscape layout has no action bar; goToMenu's popup stands in for its menu there.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getSupportActionBar().hide();
        }

        setContentView(R.layout.activity_biz_order);

        outerFrame = (ConstraintLayout) findViewById(R.id.outerFrame);

        // TabHost needs setup() before tabs are added; tab 0 lists new orders and tab 1 completed
        // ones, and showData and tapSetMin rewrite their titles with counts.
        host = (TabHost)findViewById(R.id.tabHost);
        host.setup();

        //Tab 1
        TabHost.TabSpec spec = host.newTabSpec("Tab One");
        spec.setContent(R.id.tab1);
        spec.setIndicator("New");
        host.addTab(spec);

        //Tab 2
        spec = host.newTabSpec("Tab Two");
        spec.setContent(R.id.tab2);
        spec.setIndicator("Completed");
        host.addTab(spec);

        orderToRewards = findViewById(R.id.orderToRewards);
        orderToRewards.setVisibility(View.GONE);

        // Only bizUsername and bizName come from the intent; the number, address, menu, rewards,
        // hours and delivery partner come from the biz record read below.
        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
        }

        listView = findViewById(R.id.ordersListView);
        listView2 = findViewById(R.id.completedListView);
        nessLogo = findViewById(R.id.nessLogo);
        noOrdersText = findViewById(R.id.noOrdersText);

        wifiLogo = (ImageView) findViewById(R.id.wifiLogo);
        stayHere = (TextView) findViewById(R.id.stayHere);

        timeUntilClose = findViewById(R.id.timeUntilClose);
        timeUntilClose1 = findViewById(R.id.timeUntilClose2);


        horizontalView = (LinearLayout) findViewById(R.id.horizontalView);
        newCompleteOrdersListView = (ListView) findViewById(R.id.newCompleteOrders);
        orderDetailHorizontalListView = (ListView) findViewById(R.id.order_detail_listview);

        ////sound////
        mp = MediaPlayer.create(getApplicationContext(), R.raw.illuminate);
        // mp loops so a new order keeps sounding until staff act; mp_reminder plays once.
        mp.setVolume(1.0f, 1.0f);
        mp.setLooping(true);

        mp_reminder = MediaPlayer.create(getApplicationContext(), R.raw.reminder);
        mp_reminder.setVolume(1.0f, 1.0f);
        mp_reminder.setLooping(false);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        // Writes the app version under biz/<bizUsername>, so it needs bizUsername from the extras
        // above.
        updateVersion();

        // One-time read of the business record; showBizData fills the fields used by the detail
        // intents, the rewards screen and the closing countdown.
        mDatabase.child("biz/"+bizUsername).addListenerForSingleValueEvent(
                new ValueEventListener() {


                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        showBizData(dataSnapshot);

                    }


                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        //check orientation
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Locks the session to the orientation it started in; everything below fills either
            // the landscape pane or the portrait tabs, never both.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            host.setVisibility(View.GONE);
            horizontalView.setVisibility(View.VISIBLE);


            //list display
            nameList.add(new SectionItem("New"));
            // These four rows, section, placeholder, section, placeholder, are the starting layout
            // every index calculation on nameList assumes.
            nameList.add(new noneItem("No new orders"));
            nameList.add(new SectionItem("Completed"));
            nameList.add(new noneItem("No completed orders"));

            orderDetailDisplay = findViewById(R.id.orderDetailDisplay);
            noOrderDisplay = findViewById(R.id.noOrderDisplay);
            responseBar = findViewById(R.id.responseBar);


            newCompleteOrderAdapter = new newCompleteOrderAdapter(bizOrder.this, nameList);
            newCompleteOrdersListView.setAdapter(newCompleteOrderAdapter);
            // Row 1 as placeholder clears the selection; rows 1 to names.size() are new orders
            // loaded with status 0, and any later entry row is a completed order loaded with
            // status 1. With two new orders, rows 1 and 2 are new, row 3 is the Completed header
            // and row 4 the newest completed order.
            newCompleteOrdersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int i, long id) {
                    if( i == 1 && nameList.get(i).isNone()){
                        orderDetailDisplay.setVisibility(View.GONE);
                        noOrderDisplay.setVisibility(View.VISIBLE);
                        responseBar.setVisibility(View.GONE);
                        selectedIndex = -1;
                        newCompleteOrderAdapter.notifyDataSetChanged();
                    }else if(!nameList.get(i).isSection() && !nameList.get(i).isNone()) {
                        orderDetailDisplay.setVisibility(View.VISIBLE);
                        noOrderDisplay.setVisibility(View.GONE);
                        responseBar.setVisibility(View.VISIBLE);
                        selectedIndex = i;
                        if (i <= names.size()) {
                            loadOrder(i, 0);
                        } else {
                            loadOrder(i, 1);
                        }
                        newCompleteOrderAdapter.notifyDataSetChanged();
                    }
                }
            });




            //Orders
            customerName = (TextView) findViewById(R.id.order_detail_customer_info);
            // The detail pane views exist only in the landscape layout.
            itemNumber = (TextView) findViewById(R.id.itemCount);
            orderType = (TextView) findViewById(R.id.orderType);
            orderReadyTime = (TextView) findViewById(R.id.orderReadyTime);
            deliveryLayout = (LinearLayout) findViewById(R.id.deliveryLayout);
            deliverToAddress = (TextView) findViewById(R.id.deliveryAddress);
            subtotal = (TextView)findViewById(R.id.order_detail_subtotal);
            taxAmount = (TextView)findViewById(R.id.order_detail_tax);
            paidStatus = (TextView)findViewById(R.id.paidStatus);
            total = (TextView)findViewById(R.id.order_detail_total);
            orderInstruction = findViewById(R.id.horizontalSelectTimeInstruction);


            menuButton = (ImageButton) findViewById(R.id.menuButton);

            respondLayout = (LinearLayout) findViewById(R.id.respondlayout);
            onlineText = (TextView) findViewById(R.id.onlineText);
            onlineColor = (TextView) findViewById(R.id.onlineColor);

            progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);

            rewardButton = (Button) findViewById(R.id.rewardButton);
            printButton = (Button) findViewById(R.id.print);
            notifyButton = (Button) findViewById(R.id.orderReady);

            // The pane and response bar stay hidden until an order is loaded.
            orderDetailDisplay.setVisibility(View.GONE);
            responseBar.setVisibility(View.GONE);

            adjustTimeLayout = (LinearLayout) findViewById(R.id.adjustTimeLayout);
            adjustTimeButton = (TextView) findViewById(R.id.adjustTimeButton);

            //show response layout
            responseBar = (LinearLayout) findViewById(R.id.responseBar);
            confirmLayout = (LinearLayout) findViewById(R.id.confirmResponseLayout);
            confirmButton = (Button) findViewById(R.id.confirmOrder);
            acceptButton = (Button) findViewById(R.id.acceptorder);
            seekBar = (SeekBar) findViewById(R.id.seekBar);
            adjustTime1 = (TextView) findViewById(R.id.timeAdjust1);
            adjustTime2 =(TextView) findViewById(R.id.timeAdjust2);
            adjustTime3 =(TextView) findViewById(R.id.timeAdjust3);
            adjustTime4 =(TextView) findViewById(R.id.timeAdjust4);
            adjustTime5 =(TextView) findViewById(R.id.timeAdjust5);

            adjustTimeLayout.setVisibility(View.GONE);
            if(seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        // The estimate already includes the old position's offset, so that offset
                        // is taken back out, the old label unbolded, the new position stored for
                        // this order, its label bolded and its offset added. Moving from 2 to 4 on
                        // a 15-minute estimate gives 15 - 0 + 10 = 25; then from 4 to 0 gives 25 -
                        // 10 - 10 = 5.
                        Integer timeAdjustTag = selectedTimeAdjustIndex.get(selectedOrderId);
                        estimatedMinutes += (-(timeAdjustTag * 5 - 10));
                        if(timeAdjustTag == 0){
                            adjustTime1.setTypeface(null, Typeface.NORMAL);
                        }else if(timeAdjustTag == 1){
                            adjustTime2.setTypeface(null, Typeface.NORMAL);
                        }else if(timeAdjustTag == 2){
                            adjustTime3.setTypeface(null, Typeface.NORMAL);
                        }else if (timeAdjustTag == 3){
                            adjustTime4.setTypeface(null, Typeface.NORMAL);
                        }else if(timeAdjustTag == 4){
                            adjustTime5.setTypeface(null, Typeface.NORMAL);
                        }
                        selectedTimeAdjustIndex.put(selectedOrderId, seekBar.getProgress());

                        if(seekBar.getProgress() == 0){
                            adjustTime1.setTypeface(null, Typeface.BOLD);
                        }else if(seekBar.getProgress() == 1){
                            adjustTime2.setTypeface(null, Typeface.BOLD);
                        }else if(seekBar.getProgress() == 2){
                            adjustTime3.setTypeface(null, Typeface.BOLD);
                        }else if (seekBar.getProgress() == 3){
                            adjustTime4.setTypeface(null, Typeface.BOLD);
                        }else if(seekBar.getProgress() == 4){
                            adjustTime5.setTypeface(null, Typeface.BOLD);
                        }

                        estimatedMinutes += (seekBar.getProgress() * 5 - 10);
                        // The ready time and the confirm button both show the adjusted estimate.
                        orderReadyTime.setText(estimatedMinutes + " min");
                        confirmButton.setText("CONFIRM ORDER - "+ estimatedMinutes +" min");
                    }
                });
            }


        }else{
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            host.setVisibility(View.VISIBLE);
            horizontalView.setVisibility(View.GONE);
        }


        // Flashing overlay for new orders, present in both layouts.
        new_order_overlay = (View) findViewById(R.id.new_order_overlay);
        order_pending_counter = (TextView)findViewById(R.id.pending_orders);
        order_pending_counter_subtitle = (TextView)findViewById(R.id.pending_orders_subtitle);

        new_order_overlay.setVisibility(View.GONE);

        // Both printer status views stay hidden until openBluetoothPrinter posts a status.
        printerStatus = (TextView) findViewById(R.id.printerStatus);
        printerStatus.setVisibility(View.GONE);
        hPrinterStatus = (TextView) findViewById(R.id.printerStatusHorizontal);
        hPrinterStatus.setVisibility(View.GONE);


        // Every exit path unregisters this receiver and retry registers it again, so registration
        // and unregistration must stay paired.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkChangeReceiver, intentFilter);

        //firebase
        connectToFirebase();

        //connect bluetooth
        Thread printThread = new Thread(new Runnable() {

            // Runs on its own thread because connecting a Bluetooth socket blocks until it
            // succeeds or fails.
            public void run() {
                try {
                    FindBluetoothDevice();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        printThread.start();
    }

    /**
     * Detaches the response, new-order and completion listeners and the connection listener;
     * connectToFirebase must have run first, since this reads the keys and listener objects it
     * set. Clearing statusDic makes later completions count as orders never seen as new in this
     * session.
     */
    private void removeFirebaseConnections(){
        globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        mApp.statusDic.clear();
        mDatabase.child(responseKey).removeEventListener(responseListener);
        mDatabase.child(orderKey).removeEventListener(newListener);
        mDatabase.child(orderKey).removeEventListener(completeListener);
        connectedRef.removeEventListener(connectionListener);
    }

    private void connectToFirebase() {

        // The lists are emptied first, because freshly attached listeners report every existing
        // matching child again, which would otherwise duplicate every row after retry.
        removeStaticVariables();

        //response to device
        responseKey = "response/"+bizUsername;
        orderKey = "orders/"+bizUsername;

        //responses

        responseListener = mDatabase.child(responseKey).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // Any change under response/<bizUsername> is acknowledged by receiveResponse.
                receiveResponse(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.out.println(error);
            }
        });

        //New Orders

        newListener = mDatabase.child(orderKey).orderByChild("status").equalTo("new").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                // Only additions are handled: each order whose status is "new" arrives here once,
                // and its later move out of "new" reaches showData through the completion listener
                // as type 2.
                showData(dataSnapshot,0);

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //Completed Orders

        Date time = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // Seconds elapsed today, counted from hours and minutes only; at 14:30 this is 52200.
        Double secondsSinceBeginningOfDay = (double)((cal.get(Calendar.HOUR_OF_DAY) * 3600)+(cal.get(Calendar.MINUTE) * 60));

        timeMillis = System.currentTimeMillis();
        // Subtracting from the current epoch seconds gives the start of the day plus the current
        // minute's seconds, turned back into milliseconds as the lower bound for completion times.
        // timeMillis keeps the current time of this connect.
        Double millisecondsBeginningOfDay = (((double)(timeMillis/1000)) - secondsSinceBeginningOfDay) * 1000;

        // Orders whose completion time is at or after that bound reach showData as type 2: both
        // orders completed earlier today and ones this screen just moved out of "new".
        completeListener = mDatabase.child("orders/"+bizUsername).startAt(millisecondsBeginningOfDay).orderByChild("completion").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {

                showData(dataSnapshot,2);

            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        //check connection

        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        // .info/connected reports the client's link to the Firebase servers. Only the connected
        // case is handled here; the offline display comes from the connectivity receiver.
        connectionListener = connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    connectedToServer = true;
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        wifiLogo.setImageResource(R.drawable.yeswifi);
                        stayHere.setText("Stay on this page! Your next order is coming right up...");
                        onlineColor.setBackgroundResource(R.drawable.circlegreen);
                        onlineText.setText("Online");
                        onlineText.setTextColor(getResources().getColor(R.color.bizOpen));
                    } else {
                        nessLogo.setImageResource(R.drawable.yeswifi);
                        noOrdersText.setText("Stay on this page! Your next order is coming right up...");
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });

    }

    //receive response from firebase and send boolean true to confirm receipt
    private void receiveResponse(DataSnapshot ds){


        // The node maps keys to booleans, and each false entry is written back as true. That write
        // fires this listener again, but then no entry is false, so it settles after one round.
        Map<String, Boolean> responses = (Map<String, Boolean>) ds.getValue();
        if(responses!= null) {
            for (Map.Entry<String, Boolean> entry : responses.entrySet()) {
                Boolean receive = entry.getValue();
                if (!receive) {
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put(entry.getKey(), true);
                    mDatabase.child("response/" + bizUsername).updateChildren(childUpdates);

                }
            }
        }
    }

    /**
     * x is an index into the completed lists, computed by tapNotify from selectedIndex.
     */
    public static void insertProgNotify(Integer x, String date){
        notified.set(x, date);
    }

    /**
     * type 0 is a new order from the status query and type 2 a record from the completion query;
     * no other value is passed.
     */
    private void showData(DataSnapshot ds, Integer type){

            // The order timestamp is in milliseconds and shows as "h:mm a" in the device time
            // zone.
            long millisecond = Long.parseLong(ds.child("timestamp").getValue().toString());
            Date timeDate = new Date(millisecond);
            SimpleDateFormat df2 = new SimpleDateFormat("h:mm a");
            df2.setTimeZone(TimeZone.getDefault());
            String dateString = df2.format(timeDate);
             // Formats the stored number by inserting characters at fixed offsets, so it needs at
             // least 12 characters: "+10123456789" becomes "+1 (012) 345-6789".
             String phone = ds.child("number").getValue().toString();
            StringBuilder numberString = new StringBuilder(phone);
            numberString.insert(2, ' ');
            numberString.insert(3, '(');
            numberString.insert(7, ')');
            numberString.insert(8, ' ');
            numberString.insert(12, '-');

            globalOrderItem mApp = (globalOrderItem) getApplicationContext();

            // The tab count is set before the insert, hence the +1.
            if(type == 0) {
                TabWidget tw = host.getTabWidget();
                TextView tv0 = (TextView) tw.getChildAt(0).findViewById(android.R.id.title);
                tv0.setText("New ("+(names.size()+1)+")");

                // statusDic records that this session saw the order as new; type 2 uses this to
                // tell a just-handled order from one completed before the screen opened, and
                // tapSetMin and tapAcceptOrder answer only while it still reads "new".
                mApp.statusDic.put(ds.getKey(), "new");

                playSound();

                //flash when received an order
                if (!showFlashing) {
                    addFlashing();
                    update_new_order_counter();
                }

                names.add(0, ds.child("name").getValue().toString());
                timeStamp.add(0,dateString);
                phoneNumber.add(0, numberString.toString());
                orderId.add(0,ds.getKey());
                images.add(0, ds.child("img").getValue().toString());
                // The keys of the unavailable child are the ids of items marked unavailable; its
                // values are ignored.
                ArrayList<String> unavailableIds = new ArrayList<>();
                if(ds.child("unavailable").exists()) {
                    Map<String, Object> listOfUnavail = (Map<String, Object>) ds.child("unavailable").getValue();
                    for (Map.Entry<String, Object> entry : listOfUnavail.entrySet()) {
                        unavailableIds.add(entry.getKey());
                    }
                }
                unavailItems.add(0, unavailableIds);

                // The order child is the item map loadOrder walks; the whole record is kept
                // separately for the delivery copy written in tapSetMin.
                orders.add(0, (HashMap<String, Object>) ds.child("order").getValue());
                orderRecords.put(ds.getKey(), (HashMap<String, Object>) ds.getValue());
                userId.add(0, ds.child("id").getValue().toString());

                // A futureOrder child makes this a scheduled order answered with Accept instead of
                // an estimated time.
                if(ds.child("futureOrder").exists()){
                    futureValue.add(0,ds.child("futureOrder").getValue().toString());
                    orderStatus.add(0,"future");
                }else {
                    futureValue.add(0,null);
                    orderStatus.add(0,"new");
                }

                // Missing tax, charge id and points default to 0.0, "" and 0; an empty charge id
                // is what the pane and receipt read as not prepaid.
                if (ds.child("tax").exists()) {
                    tax.add(0, Double.parseDouble(ds.child("tax").getValue().toString()));
                } else {
                    tax.add(0, 0.0);
                }
                if(ds.child("chargeId").exists()){
                    chargeId.add(0, ds.child("chargeId").getValue().toString());
                }else{
                    chargeId.add(0,"");
                }
                if(ds.child("totalPoints").exists()){
                    rewardPoints.add(0, Integer.parseInt(ds.child("totalPoints").getValue().toString()));
                }else {
                    rewardPoints.add(0, 0);
                }
                // The address gets ", unit, city" when a unit is present and " city" otherwise;
                // the preview line prefixes it with "Deliver to ".
                if(ds.child("deliveryAddress").exists()){
                    String deliverToAddressString = ds.child("deliveryAddress").getValue().toString();
                    String deliveryListString = ds.child("deliveryAddress").getValue().toString();
                    if(ds.child("deliveryCity").exists()){
                        String city = ds.child("deliveryCity").getValue().toString();
                        if(ds.child("deliverySpec").exists()){
                            String unitNum = ds.child("deliverySpec").getValue().toString();
                            deliverToAddressString += ", " + unitNum + ", " + city;
                            deliveryListString += ", " + unitNum + ", " + city;
                        }else {
                            deliverToAddressString += " " + city;
                            deliveryListString += " " + city;
                        }
                    }
                    deliveryAddress.add(0,deliverToAddressString);
                    orderPreview.add(0, "Deliver to "+deliveryListString);
                }else {
                    deliveryAddress.add(0,"");
                    orderPreview.add(0, "Pickup in store");
                }

                if (names.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    noOrdersText.setVisibility(View.GONE);
                    nessLogo.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    noOrdersText.setVisibility(View.VISIBLE);
                    nessLogo.setVisibility(View.VISIBLE);
                }

                // In landscape each arrival becomes the selected row and is loaded at once, so the
                // newest order is always the one in the pane.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // The seek bar for this order starts at position 2, the zero offset.
                    selectedTimeAdjustIndex.put(ds.getKey(), 2);
                    if(nameList.get(1).isNone()){
                        nameList.remove(1);
                    }
                    nameList.add(1, new EntryItem(names.get(0), timeStamp.get(0)));
                    noOrderDisplay.setVisibility(View.VISIBLE);
                    orderDetailDisplay.setVisibility(View.VISIBLE);
                    responseBar.setVisibility(View.VISIBLE);
                    selectedIndex = 1;
                    if(names.size() > 0) {
                        loadOrder(1, 0);
                    }
                    newCompleteOrderAdapter.notifyDataSetChanged();
                }else {

                    // Portrait rebuilds the adapter and its click listener over the same lists
                    // each time.
                    adapter = new orderListAdapter(bizOrder.this, names, images, timeStamp, phoneNumber, orderPreview);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            Intent intent = new Intent(getApplicationContext(), bizOrderDetail.class);
                            intent.putExtra("name", names.get(index));
                            intent.putExtra("userId", userId.get(index));
                            intent.putExtra("time", timeStamp.get(index));
                            intent.putExtra("phoneNumber", phoneNumber.get(index));
                            intent.putExtra("orderId", orderId.get(index));
                            intent.putExtra("futureVal", futureValue.get(index));
                            intent.putExtra("orderStatus", orderStatus.get(index));
                            intent.putExtra("imgLink", images.get(index));
                            intent.putExtra("tax", tax.get(index));
                            intent.putExtra("bizUsername", bizUsername);
                            intent.putExtra("bizName", bizName);
                            intent.putExtra("bizNumber", bizNumber);
                            intent.putExtra("bizAddress", bizAddress);
                            intent.putExtra("rewardEnabled", rewardEnabled);
                            intent.putExtra("chargeId", chargeId.get(index));
                            intent.putExtra("rewardPoints", rewardPoints.get(index));
                            intent.putExtra("deliveryCompanyId", deliveryCompanyId);
                            intent.putExtra("address", deliveryAddress.get(index));
                            intent.putStringArrayListExtra("unavailable", unavailItems.get(index));
                            intent.putExtra("trainingOrder", orderId.get(index).equals("#TRAINING"));
                            intent.putExtra("orderRecord", orderRecords.get(orderId.get(index)));

                            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                            mApp.setGlobalVarValue(orders.get(index));
                            mApp.setGlobalIntValue(index);
                            startActivity(intent);
                        }
                    });
                }


            }else if(type == 2) {

                if (mApp.statusDic.get(ds.getKey()) != null) {//if contains new order (should match any value in "orders")
                    // The landscape row of this order: new-order index i sits at position i+1.
                    int movedRow = 1;
                    // The id is found by scanning from the end and counting steps, so its index is
                    // size - 1 - steps: with ids [C, B, A] and key B the scan stops after one step
                    // at index 1. If the id is absent the count equals the size and the index
                    // clamps to 0.
                    if (orderId.size() > 0) {
                        int index = orderId.size() - 1;
                        int count = 0;
                        while (index >= 0 && !orderId.get(index).equals(ds.getKey())) {
                            count++;
                            index--;
                        }
                        index = orderId.size() - 1;
                        index -= count;
                        if (index < 0) {
                            index = 0;
                        }
                        movedRow = index + 1;
                        // All fifteen new-order lists drop the same index together.
                        names.remove(index);
                        timeStamp.remove(index);
                        phoneNumber.remove(index);
                        orderId.remove(index);
                        images.remove(index);
                        orderPreview.remove(index);
                        orders.remove(index);
                        userId.remove(index);
                        futureValue.remove(index);
                        orderStatus.remove(index);
                        chargeId.remove(index);
                        rewardPoints.remove(index);
                        tax.remove(index);
                        deliveryAddress.remove(index);
                        unavailItems.remove(index);
                    }



                    TabWidget tw = host.getTabWidget();
                    TextView tv0 = (TextView) tw.getChildAt(0).findViewById(android.R.id.title);
                    // An empty new list stops the alert and the overlay and resets the tab title.
                    if (names.size() == 0 || orderId.size() == 0){
                        pauseSound();
                        removeFlashing();
                        tv0.setText("New");
                    }
                    else {
                        tv0.setText("New (" + (names.size()) + ")");
                    }
                    TextView tv1 = (TextView) tw.getChildAt(1).findViewById(android.R.id.title);
                    // The count is set before the insert, hence the +1.
                    tv1.setText("Completed ("+(names2.size()+1)+")");

                    // The order no longer needs a seek position, and statusDic now marks it done,
                    // so a later response tap on it shows the missed notice.
                    selectedTimeAdjustIndex.remove(ds.getKey());
                    mApp.statusDic.put(ds.getKey(), "done");

                    names2.add(0, ds.child("name").getValue().toString());
                    timeStamp2.add(0,dateString);
                    phoneNumber2.add(0, numberString.toString());
                    ArrayList<String> unavailableIds = new ArrayList<>();
                    if(ds.child("unavailable").exists()) {
                        Map<String, Object> listOfUnavail = (Map<String, Object>) ds.child("unavailable").getValue();
                        for (Map.Entry<String, Object> entry : listOfUnavail.entrySet()) {
                            unavailableIds.add(entry.getKey());
                        }
                    }
                    unavailItems2.add(0, unavailableIds);

                    // Turns item id → {entry key → add-on text} into item id → list of texts and
                    // stores it by order id in globalOrderItem, where loadOrder and onResume read
                    // it.
                    if(ds.child("unavailableAddOn").exists()){
                        Map<String, Object> listOfUnavailAddOns = (Map<String, Object>) ds.child("unavailableAddOn").getValue();
                        Map<String, ArrayList<String>> addOnArray = new HashMap<>();
                        for (Map.Entry<String, Object> entry : listOfUnavailAddOns.entrySet()) {
                            String key = entry.getKey();
                            ArrayList values = new ArrayList<>();
                            Map<String, Object> itemAddOnEntries = (Map<String, Object>) entry.getValue();
                            for(Map.Entry<String, Object> entry2 : itemAddOnEntries.entrySet()){
                                values.add(entry2.getValue());
                            }
                            addOnArray.put(key, values);
                        }
                        mApp.globalUnavailableAddOns.put(ds.getKey(), addOnArray);
                    }

                    if (ds.child("tax").exists()) {
                        tax2.add(0, Double.parseDouble(ds.child("tax").getValue().toString()));
                    } else {
                        tax2.add(0, 0.0);
                    }
                    orderId2.add(0,ds.getKey());
                    images2.add(0, ds.child("img").getValue().toString());
                    orders2.add(0, (HashMap<String, Object>) ds.child("order").getValue());
                    userId2.add(0, ds.child("id").getValue().toString());
                    orderStatus2.add(0, ds.child("status").getValue().toString());


                    // A scheduled time still later today, compared in seconds since midnight, is
                    // queued for the 30-minute reminder in runTimerToClose.
                    if(ds.child("futureOrder").exists()){
                        String futureOrderValue = ds.child("futureOrder").getValue().toString();
                        futureValue2.add(0,futureOrderValue);
                        Integer currentTime = splitTime(df2.format(new Date()));
                        if(splitTime(futureOrderValue) > currentTime ){
                            futureOrderTimes.add(splitTime(futureOrderValue));
                            futureOrderStringTimes.add(futureOrderValue);
                            futureOrderID.add(ds.getKey());
                        }

                    }else {
                        futureValue2.add(0,null);
                    }
                    if(ds.child("chargeId").exists()){
                        chargeId2.add(0, ds.child("chargeId").getValue().toString());
                    }else{
                        chargeId2.add(0,"");
                    }
                    if(ds.child("totalPoints").exists()){
                        rewardPoints2.add(0, Integer.parseInt(ds.child("totalPoints").getValue().toString()));
                    }else {
                        rewardPoints2.add(0, 0);
                    }
                    if(ds.child("deliveryAddress").exists()){
                        String addressString = ds.child("deliveryAddress").getValue().toString();
                        if(ds.child("deliveryCity").exists()){
                            String city = ds.child("deliveryCity").getValue().toString();
                            if(ds.child("deliverySpec").exists()){
                                String unitNum = ds.child("deliverySpec").getValue().toString();
                                addressString += ", " + unitNum + ", " + city;
                            }else {
                                addressString += " " + city;
                            }
                        }
                        deliveryAddress2.add(0,addressString);
                    }else {
                        deliveryAddress2.add(0,"");
                    }
                    // For an order just moved from the new list the flag starts false instead of
                    // being read from earn.
                    givenPoints.add(0,false);
                    if(ds.child("refund").exists()){
                        isRefunded.add(0, true);
                    }else {
                        isRefunded.add(0, false);
                    }
                    // completion is in epoch milliseconds, kept both as a number and as "h:mm a,
                    // MMM d" text.
                    completedTimestamp.add(0,Double.valueOf(ds.child("completion").getValue().toString()));

                    long timeMilli = Long.parseLong(ds.child("completion").getValue().toString());
                    Date completedTime = new Date(timeMilli);
                    SimpleDateFormat df = new SimpleDateFormat("h:mm a, MMM d");
                    df.setTimeZone(TimeZone.getDefault());
                    String convertTime = df.format(completedTime);

                    // The status text follows a precedence, each later rule replacing the earlier:
                    // an ETA at responseAt plus responseTime minutes, then a scheduled time, then
                    // a customer cancel, otherwise a cancel or fail status. A response with
                    // responseTime 20 gives an ETA twenty minutes after responseAt, stored in eta
                    // as well.
                    String completedValue = "";
                    Integer responseTime = 0;
                    if(ds.child("responseTime").exists()){
                        responseTime = Integer.parseInt(ds.child("responseTime").getValue().toString());
                    }
                    if(ds.child("responseAt").exists()){
                        if(responseTime > 0) {
                            long resTimeMilli = Long.parseLong(ds.child("responseAt").getValue().toString()) + (responseTime * 60000);
                            Date etaDate = new Date(resTimeMilli);
                            String convertETATime = df.format(etaDate);
                            if(ds.child("deliveryAddress").exists()){
                                completedValue = "Deliver by " + convertETATime;
                            }else {
                                completedValue = "ETA at " + convertETATime;
                            }
                            eta.add(0,convertETATime);
                        }else {
                            eta.add(0, "");
                        }
                    }else {
                        eta.add(0, "");
                    }
                    if(ds.child("futureOrder").exists()){
                        if(ds.child("deliveryAddress").exists()){
                            completedValue = "Deliver at " + ds.child("futureOrder").getValue().toString();
                        }else {
                            completedValue = "Pick up at " + ds.child("futureOrder").getValue().toString();
                        }

                    }
                    Boolean userCancel = false;
                    if(ds.child("userCancel").exists()){
                        completedValue = "ORDER MISSED. Customer canceled order.";
                        userCancel = true;
                    }else {
                        if (ds.child("status").getValue().toString().equals("cancel")) {
                            completedValue = "Canceled at " + convertTime;
                        } else if (ds.child("status").getValue().toString().equals("fail")) {
                            completedValue = "No Pickup at " + convertTime;
                        }
                    }
                    completedTime2.add(0,completedValue);
                    userCancel2.add(0, userCancel);

                    // A customer cancel also raises a dialog that must be acknowledged.
                    if(userCancel){
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                        dialog.setCancelable(false);
                        dialog.setMessage("MISSED AN ORDER. Customer waited too long for a response.");
                        dialog.setPositiveButton(
                                "I Understand",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = dialog.create();
                        alert.show();
                    }

                    // notify is the epoch time of the ready message; its "h:mm a" form is what the
                    // Notified button shows.
                    if(ds.child("notify").exists()){
                        long timeMilliNotify = Long.parseLong(ds.child("notify").getValue().toString());
                        Date notifiedTime = new Date(timeMilliNotify);
                        SimpleDateFormat dfNotify = new SimpleDateFormat("h:mm a");
                        dfNotify.setTimeZone(TimeZone.getDefault());
                        String notifyTime = dfNotify.format(notifiedTime);
                        notified.add(0, notifyTime);
                    }else {
                        notified.add(0, "");
                    }


                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        // The trailing placeholder goes when present, because this order becomes
                        // the first completed row.
                        if(nameList.get(nameList.size()-1).isNone()){
                            nameList.remove(nameList.size()-1);
                        }
                        // Before this insert the new section still spans names.size()+1 rows,
                        // because names has already lost this order. The Completed header
                        // therefore sits at names.size()+2, and the first completed slot is
                        // names.size()+3. Inserting there and then removing movedRow, which lies
                        // above that slot, shifts the moved row up into names.size()+2. The row
                        // moved is this order's own, whichever row is selected. Example with one
                        // new order and no completed ones: [New, A, Completed] becomes [New, A,
                        // Completed, A], then [New, Completed, A], and the placeholder added below
                        // gives [New, none, Completed, A] with A at 3.
                        nameList.add((names.size() + 3),nameList.get(movedRow));
                        nameList.remove(movedRow);
                        // An emptied new section gets its placeholder back at row 1, and the
                        // selection moves to the first completed row, names.size()+2 with new
                        // orders left or 3 without, which is then loaded.
                        if(names.size()==0){
                            nameList.add(1, new noneItem("No new orders"));
                        }
                        selectedIndex = names.size() + 2;
                        if(names.size()==0){
                            selectedIndex = 3;
                        }

                        loadOrder(selectedIndex, 1);
                        newCompleteOrderAdapter.notifyDataSetChanged();
                    }else {
                        // Portrait only redraws the new-orders tab here; the completed tab adapter
                        // is rebuilt further down.
                        adapter.notifyDataSetChanged();
                    }




                } else {
                    // This record was not seen as new in this session, such as an order completed
                    // earlier today or one whose status entry was cleared by a retry, so it only
                    // joins the completed lists.
                    TabWidget tw = host.getTabWidget();
                    TextView tv1 = (TextView) tw.getChildAt(1).findViewById(android.R.id.title);
                    tv1.setText("Completed ("+(names2.size()+1)+")");

                    long timeMilli = Long.parseLong(ds.child("completion").getValue().toString());
                    Date completedTime = new Date(timeMilli);
                    SimpleDateFormat df = new SimpleDateFormat("h:mm a, MMM d");
                    df.setTimeZone(TimeZone.getDefault());
                    String convertTime = df.format(completedTime);

                    completedTimestamp.add(0,Double.valueOf(ds.child("completion").getValue().toString()));
                    names2.add(0, ds.child("name").getValue().toString());
                    timeStamp2.add(0,dateString);
                    phoneNumber2.add(0, numberString.toString());
                    if (ds.child("tax").exists()) {
                        tax2.add(0, Double.parseDouble(ds.child("tax").getValue().toString()));
                    } else {
                        tax2.add(0, 0.0);
                    }
                    ArrayList<String> unavailableIds = new ArrayList<>();
                    if(ds.child("unavailable").exists()) {
                        Map<String, Object> listOfUnavail = (Map<String, Object>) ds.child("unavailable").getValue();
                        for (Map.Entry<String, Object> entry : listOfUnavail.entrySet()) {
                            unavailableIds.add(entry.getKey());
                        }
                    }

                    unavailItems2.add(0, unavailableIds);

                    if(ds.child("unavailableAddOn").exists()){
                        Map<String, Object> listOfUnavailAddOns = (Map<String, Object>) ds.child("unavailableAddOn").getValue();
                        Map<String, ArrayList<String>> addOnArray = new HashMap<>();
                        for (Map.Entry<String, Object> entry : listOfUnavailAddOns.entrySet()) {
                            String key = entry.getKey();
                            ArrayList values = new ArrayList<>();
                            Map<String, Object> itemAddOnEntries = (Map<String, Object>) entry.getValue();
                            for(Map.Entry<String, Object> entry2 : itemAddOnEntries.entrySet()){
                                values.add(entry2.getValue());
                            }
                            addOnArray.put(key, values);
                        }
                        mApp.globalUnavailableAddOns.put(ds.getKey(), addOnArray);
                    }

                    mApp.statusDic.put(ds.getKey(), "done");

                    String completedValue = "";
                    // Here the scheduled time is set first, so an ETA from responseAt replaces it
                    // and a cancel or fail replaces both; this branch has no delivery wording for
                    // scheduled orders.
                    if(ds.child("futureOrder").exists()){
                        completedValue = "Pick up at " + ds.child("futureOrder").getValue().toString();
                    }
                    orderId2.add(0,ds.getKey());
                    images2.add(0, ds.child("img").getValue().toString());
                    orders2.add(0, (HashMap<String, Object>) ds.child("order").getValue());
                    userId2.add(0, ds.child("id").getValue().toString());
                    orderStatus2.add(0, ds.child("status").getValue().toString());
                    if(ds.child("refund").exists()){
                        isRefunded.add(0, true);
                    }else {
                        isRefunded.add(0, false);
                    }
                    if(ds.child("chargeId").exists()){
                        chargeId2.add(0, ds.child("chargeId").getValue().toString());
                    }else{
                        chargeId2.add(0,"");
                    }
                    if(ds.child("totalPoints").exists()){
                        rewardPoints2.add(0, Integer.parseInt(ds.child("totalPoints").getValue().toString()));
                    }else {
                        rewardPoints2.add(0, 0);
                    }
                    // earn is written by saveReward and saveRewardPoints, so its presence means
                    // points were already added.
                    if(ds.child("earn").exists()){
                        givenPoints.add(0,true);
                    }else {
                        givenPoints.add(0,false);
                    }
                    Integer responseTime = 0;
                    if(ds.child("responseTime").exists()){
                        responseTime = Integer.parseInt(ds.child("responseTime").getValue().toString());
                    }
                    if(ds.child("responseAt").exists()){
                        if(responseTime > 0) {
                            long resTimeMilli = Long.parseLong(ds.child("responseAt").getValue().toString()) + (responseTime * 60000);
                            Date etaDate = new Date(resTimeMilli);
                            String convertETATime = df.format(etaDate);
                            if(ds.child("deliveryAddress").exists()){
                                completedValue = "Deliver by " + convertETATime;
                            }else {
                                 completedValue = "ETA at " + convertETATime;
                            }
                            eta.add(0,convertETATime);
                        }else {
                            eta.add(0, "");
                        }
                    }else {
                        eta.add(0, "");
                    }
                    Boolean userCancel = false;
                    if(ds.child("userCancel").exists()){
                        completedValue = "ORDER MISSED. Customer canceled order.";
                        userCancel = true;
                    }else {
                        if (ds.child("status").getValue().toString().equals("cancel")) {
                            completedValue = "Canceled at " + convertTime;
                        } else if (ds.child("status").getValue().toString().equals("fail")) {
                            completedValue = "No Pickup at " + convertTime;
                        }
                    }

                    userCancel2.add(0, userCancel);
                    completedTime2.add(0,completedValue);

                    if(ds.child("deliveryAddress").exists()){
                        String addressString = ds.child("deliveryAddress").getValue().toString();
                        if(ds.child("deliveryCity").exists()){
                            String city = ds.child("deliveryCity").getValue().toString();
                            if(ds.child("deliverySpec").exists()){
                                String unitNum = ds.child("deliverySpec").getValue().toString();
                                addressString += ", " + unitNum + ", " + city;
                            }else {
                                addressString += " " + city;
                            }
                        }
                        deliveryAddress2.add(0,addressString);
                    }else {
                        deliveryAddress2.add(0,"");
                    }

                    if(ds.child("futureOrder").exists()){
                        String futureOrderValue = ds.child("futureOrder").getValue().toString();
                        futureValue2.add(0,futureOrderValue);
                        Integer currentTime = splitTime(df2.format(new Date()));
                        System.out.println(splitTime(futureOrderValue));
                        System.out.println(currentTime);
                        if(splitTime(futureOrderValue) > currentTime ){
                            System.out.println("add bitch");
                            futureOrderTimes.add(splitTime(futureOrderValue));
                            futureOrderStringTimes.add(futureOrderValue);
                            futureOrderID.add(ds.getKey());
                        }

                    }else {
                        futureValue2.add(0,null);
                    }

                    if(ds.child("notify").exists()){
                        long timeMilliNotify = Long.parseLong(ds.child("notify").getValue().toString());
                        Date notifiedTime = new Date(timeMilliNotify);
                        SimpleDateFormat dfNotify = new SimpleDateFormat("h:mm a");
                        dfNotify.setTimeZone(TimeZone.getDefault());
                        String notifyTime = dfNotify.format(notifiedTime);
                        notified.add(0, notifyTime);
                    }else {
                        notified.add(0, "");
                    }



                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                        if(names2.size() >0) {
                            if (nameList.get(nameList.size() - 1).isNone()) {
                                nameList.remove(nameList.size() - 1);
                            }
                        }
                        // The first completed row is names.size()+2 when new orders exist, since
                        // the Completed header sits at names.size()+1; with none, the placeholder
                        // holds row 1 and the header row 2, so it is 3. The newest completed order
                        // goes there, matching index 0 of the lists.
                        int buffer = 2;
                        if(names.size()==0){
                            buffer = 3;
                        }

                        nameList.add((names.size() + buffer), new EntryItem(names2.get(0), timeStamp2.get(0)));

                        newCompleteOrderAdapter.notifyDataSetChanged();
                    }

                }
                // Shared by both branches: the empty-state views follow the size of the new list
                // after any removal.
                if(names.size() > 0){
                    listView.setVisibility(View.VISIBLE);
                    noOrdersText.setVisibility(View.GONE);
                    nessLogo.setVisibility(View.GONE);
                }else {
                    listView.setVisibility(View.GONE);
                    noOrdersText.setVisibility(View.VISIBLE);
                    nessLogo.setVisibility(View.VISIBLE);
                }
                // Portrait rebuilds the completed adapter and its listener on every record,
                // passing every completed field for the tapped index.
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    adapter2 = new completeListAdapter(bizOrder.this, names2, images2, completedTime2, timeStamp2, rewardPoints2, givenPoints, deliveryAddress2);
                    listView2.setAdapter(adapter2);
                    listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                            Intent intent = new Intent(getApplicationContext(), bizOrderDetail.class);
                            intent.putExtra("name", names2.get(index));
                            intent.putExtra("userId", userId2.get(index));
                            intent.putExtra("time", timeStamp2.get(index));
                            intent.putExtra("orderId", orderId2.get(index));
                            intent.putExtra("orderStatus", orderStatus2.get(index));
                            intent.putExtra("imgLink", images2.get(index));
                            intent.putExtra("completionTime", completedTime2.get(index));
                            intent.putExtra("phoneNumber", phoneNumber2.get(index));
                            intent.putExtra("futureVal", futureValue2.get(index));
                            intent.putExtra("tax", tax2.get(index));
                            intent.putExtra("bizUsername", bizUsername);
                            intent.putExtra("bizName", bizName);
                            intent.putExtra("bizNumber", bizNumber);
                            intent.putExtra("bizAddress", bizAddress);
                            intent.putExtra("rewardEnabled", rewardEnabled);
                            intent.putExtra("userCanceled", userCancel2.get(index));
                            intent.putExtra("isRefunded", isRefunded.get(index));
                            intent.putExtra("completedTimestamp", completedTimestamp.get(index));
                            intent.putExtra("eta", eta.get(index));
                            intent.putExtra("chargeId", chargeId2.get(index));
                            intent.putExtra("rewardPoints", rewardPoints2.get(index));
                            intent.putExtra("index", index);
                            intent.putExtra("rewardGiven", givenPoints.get(index));
                            intent.putExtra("deliveryCompanyId", deliveryCompanyId);
                            intent.putExtra("notified", notified.get(index));
                            intent.putExtra("address", deliveryAddress2.get(index));
                            intent.putExtra("trainingOrder", false);
                            intent.putStringArrayListExtra("unavailable", unavailItems2.get(index));

                            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                            mApp.setGlobalVarValue(orders2.get(index));
                            mApp.setGlobalIntValue(index);
                            startActivity(intent);
                        }
                    });
                }
            }
            // The first record of any kind unlocks retry.
            retryMode = false;
    }

    /**
     * Updates the completed row for changedOrderId after its status changed to value. In portrait
     * the list adapter redraws. In landscape the detail pane is updated directly for "cancel" and
     * "fail".
     */
    public void changeCompletion(String value, String changedOrderId) {

        // Same end-scan lookup as in showData: the index of changedOrderId in orderId2, or 0 when
        // it is absent.
        int index = orderId2.size() - 1;
        int count = 0;
        while (index >= 0 && !orderId2.get(index).equals(changedOrderId)) {
            count++;
            index--;
        }
        index = orderId2.size() - 1;
        index -= count;
        if (index < 0) {
            index = 0;
        }
        orderStatus2.set(index,value);

        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("h:mm a, MMM d");
        df.setTimeZone(TimeZone.getDefault());
        String timeValue = df.format(date);

        // Only "cancel" and "fail" change the text; other values change the status alone.
        if(value.equals("cancel")) {
            completedTime2.set(index, "Canceled at " + timeValue);
        }else if(value.equals("fail")) {
            completedTime2.set(index, "No pick up at " + timeValue);
        }


        // With a portrait adapter the tab redraws; otherwise the landscape pane is updated
        // directly, and the charge id decides between "Canceled" and "Canceled and Refunded".
        if(adapter2 != null){
            adapter2.notifyDataSetChanged();
        }else if(value.equals("cancel")) {
            if (selectedChargeId != null && !selectedChargeId.equals("")) {
                orderReadyTime.setText("Canceled and Refunded");
            } else {
                orderReadyTime.setText("Canceled");
            }
            orderReadyTime.setTextColor(Color.rgb(134, 134, 134));
            notifyButton.setVisibility(View.GONE);
            rewardButton.setVisibility(View.GONE);

        }else if(value.equals("fail")){
            orderReadyTime.setText("Not Picked Up");
            orderReadyTime.setTextColor(Color.rgb(219,50,54));
            notifyButton.setVisibility(View.GONE);
            rewardButton.setVisibility(View.GONE);
        }

    }

    /**
     * Restarts from the beginning only when not already playing, so repeated arrivals keep one
     * continuous alert.
     */
    public void playSound() {
        if(!mp.isPlaying()){
            mp.seekTo(0);
            mp.start();
        }

    }

    /**
     * Rewinds as well as pauses, so the next order starts the sound from its beginning.
     */
    public void pauseSound() {
        if(mp.isPlaying()){
            mp.pause();
            mp.seekTo(0);
        }

    }

    public void playReminderSound() {
        if(!mp_reminder.isPlaying()){
            mp_reminder.seekTo(0);
            mp_reminder.start();
        }

    }

    /**
     * Empties the selected order's item lists and every new and completed list so a fresh
     * connectToFirebase can rebuild them from the listener replay; retry resets nameList
     * separately.
     */
    public void removeStaticVariables() {
        itemNames.clear();
        itemQuantities.clear();
        itemPrices.clear();
        singleItemPrice.clear();
        itemAddOns.clear();
        itemAddOnPrices.clear();
        itemAddOnsPrint.clear();
        horizontalItemIds.clear();
        itemIsTaxed.clear();

        tax.clear();
        chargeId.clear();
        rewardPoints.clear();
        deliveryAddress.clear();

        names2.clear();
        timeStamp2.clear();
        images2.clear();
        tax2.clear();
        completedTime2.clear();
        orderId2.clear();
        orders2.clear();
        userId2.clear();
        orderStatus2.clear();
        phoneNumber2.clear();
        userCancel2.clear();

        chargeId2.clear();
        isRefunded.clear();
        completedTimestamp.clear();
        eta.clear();
        futureValue2.clear();
        rewardPoints2.clear();
        givenPoints.clear();
        deliveryAddress2.clear();
        notified.clear();
        unavailItems2.clear();

        names.clear();
        timeStamp.clear();
        images.clear();
        phoneNumber.clear();
        orderPreview.clear();
        orderId.clear();
        orders.clear();
        userId.clear();
        futureValue.clear();
        orderStatus.clear();
        unavailItems.clear();
    }

    /**
     * pos is an index into the completed lists. One multi-path write records the points on the
     * order, adds an entry under the customer's rewards for this business and stores the business
     * name there; only on success is the flag set and the customer notified. The toast shows as
     * soon as the write is queued.
     */
    public void saveRewardPoints(final Integer pos){
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("orders/"+bizUsername+"/"+orderId2.get(pos)+"/earn/", rewardPoints2.get(pos));

        Map<String,Object> rewardPts = new HashMap<>();
        rewardPts.put("earn", rewardPoints2.get(pos));
        // ServerValue.TIMESTAMP is replaced by the server's time when the write is applied.
        rewardPts.put("timestamp", ServerValue.TIMESTAMP);

        childUpdates.put("rewards/"+userId2.get(pos)+"/"+bizUsername+"/pts/"+orderId2.get(pos), rewardPts);
        childUpdates.put("rewards/"+userId2.get(pos)+"/"+bizUsername+"/name", bizName);
        mDatabase.updateChildren(childUpdates,new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference rewardUpdate) {
                if(databaseError == null){
                    setGivenPointsBool(pos);
                    String notificationMessage = "You earned "+String.valueOf(rewardPoints2.get(pos)) + " points from "+bizName + ".";
                    getTokens(notificationMessage, userId2.get(pos));
                }
            }
        });
        Toast.makeText(this, "Points Added", Toast.LENGTH_LONG).show();
    }

    /**
     * Uses adapter2, so it serves the portrait completed tab.
     */
    public static void setGivenPointsBool(Integer pos){
        givenPoints.set(pos, true);
        adapter2.notifyDataSetChanged();

    }

    /**
     * Tokens are read once; for delivery profiles the token strings are the children's values.
     */
    private void getDeliveryTokens(final String message, final String deliver_id){

        mDatabase.child("deliveryProfiles/"+deliver_id+"/tokens").addListenerForSingleValueEvent(
                new ValueEventListener() {

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        showDeliveryData(dataSnapshot, message);

                    }


                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }

    private void showDeliveryData(DataSnapshot dataSnapshot, String message) {
        List<String> tokens = new ArrayList<>();
        for(DataSnapshot ds: dataSnapshot.getChildren()) {
            tokens.add(ds.getValue().toString());
        }
        sendNotification(tokens, message);
    }

    /**
     * For customers the token strings are the children's keys, read by the String overload of
     * showData; the Integer overload handles orders.
     */
    private void getTokens(final String message, final String customerId){

        mDatabase.child("users/"+customerId+"/tokens").addListenerForSingleValueEvent(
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
        List<String> tokens = new ArrayList<>();
        for(DataSnapshot ds: dataSnapshot.getChildren()) {
            tokens.add(ds.getKey());
        }
        sendNotification(tokens, message);
    }

    /**
     * A failure is only printed, so callers carry on as if the message went out.
     */
    private void sendNotification(List<String> tokens, String message){
        try {
            FCMNotification.pushFCMNotification(tokens, message, bizName,"","0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A one-element array so the retry timer's anonymous class can update the seconds left that
     * the refusal toast shows.
     */
    final int[] sec = {10};

    /**
     * Rebuilds the session from scratch at most once per 10 seconds: the exit teardown, cleared
     * lists, the four starting rows of nameList, then the same receiver, Firebase and Bluetooth
     * setup as onCreate.
     */
    public void retry(View view) throws IOException {

        if(!retryMode) {
            System.out.println("reloading");
            retryMode = true;
            new CountDownTimer(10000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // Whole seconds left, e.g. 7400 ms gives 7.
                    sec[0] = (int) millisUntilFinished / 1000;
                }

                public void onFinish() {
                    retryMode = false;
                }
            }.start();

            try {
                disconnectBT();
            } catch (Exception e) {
                e.printStackTrace();
            }

            removeFirebaseConnections();

            //destroy network and bluetooth listeners
            unregisterReceiver(networkChangeReceiver);

            pauseSound();

            removeStaticVariables();
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // nameList returns to section, placeholder, section, placeholder, the layout the
                // row arithmetic assumes.
                nameList.clear();
                nameList.add(new SectionItem("New"));
                nameList.add(new noneItem("No new orders"));
                nameList.add(new SectionItem("Completed"));
                nameList.add(new noneItem("No completed orders"));
                orderDetailDisplay.setVisibility(View.GONE);
                noOrderDisplay.setVisibility(View.VISIBLE);
                responseBar.setVisibility(View.GONE);
                selectedIndex = -1;
                newCompleteOrderAdapter.notifyDataSetChanged();
            }

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkChangeReceiver, intentFilter);

            //firebase
            connectToFirebase();

            //connect bluetooth
            Thread printThread = new Thread(new Runnable() {

                public void run() {
                    try {
                        FindBluetoothDevice();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            printThread.start();

        }else {
            Toast.makeText(this, "Try again in "+sec[0]+" seconds", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs on a background thread. If Bluetooth is off it asks the user to enable it but continues
     * at once without waiting for the answer; with no adapter at all the getBondedDevices call
     * throws and the catch ends the search. Every bonded device is tried in turn, each connect
     * blocking until it succeeds or fails.
     */
    private void FindBluetoothDevice() {

        try {

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, 1);
                }
            }

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                    .getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    openBluetoothPrinter(device);
                }
            }else {
                System.out.println("paired devices = 0");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status text is posted to the views because this runs off the UI thread. A failed connect
     * closes the socket and shows Offline; a connected socket goes to manageMyConnectedSocket.
     */
    private void openBluetoothPrinter(BluetoothDevice bluetoothPrinter) throws IOException {

        try {

            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                hPrinterStatus.post(new Runnable() {
                    public void run() {
                        hPrinterStatus.setVisibility(View.VISIBLE);
                        hPrinterStatus.setText("Connecting to printer...");
                    }
                });
            }else {
                printerStatus.post(new Runnable() {
                    public void run() {
                        printerStatus.setVisibility(View.VISIBLE);
                        printerStatus.setText("Connecting to printer...");
                    }
                });
            }

            BluetoothSocket mSocket = null;

            // Fixed service UUID looked up in the remote device's RFCOMM service record.
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

            try {
                // If creation fails mSocket stays null and the connect below throws, which the
                // outer catch prints.
                mSocket = bluetoothPrinter.createRfcommSocketToServiceRecord(uuid);
            } catch (IOException e) {
                Log.e("goc", "Socket's create() method failed", e);
            }

            // Cancel discovery because it otherwise slows down the connection.
            bluetoothAdapter.cancelDiscovery();

            try {
                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mSocket.connect();

            } catch (IOException connectException) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hPrinterStatus.post(new Runnable() {
                        public void run() {
                            hPrinterStatus.setText("Printer Status: Offline");
                        }
                    });
                }else {
                    printerStatus.post(new Runnable() {
                        public void run() {
                            printerStatus.setText("Printer Status: Offline");
                        }
                    });
                }
                // Unable to connect; close the socket and return.
                try {
                    mSocket.close();
                } catch (IOException closeException) {
                    Log.e("goc", "Could not close the client socket", closeException);
                }
                return;
            }
            // The connection attempt succeeded.
            if (mSocket != null) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    hPrinterStatus.post(new Runnable() {
                        public void run() {
                            hPrinterStatus.setText("Printer Status: Online");
                        }
                    });
                }else {
                    printerStatus.post(new Runnable() {
                        public void run() {
                            printerStatus.setText("Printer Status: Online");
                        }
                    });
                }
                manageMyConnectedSocket(mSocket);

            }
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * The output stream goes into globalOrderItem, where printData writes to it and loadOrder
     * checks whether any printer is connected; the input stream and socket stay here for
     * disconnectBT.
     */
    private void manageMyConnectedSocket(BluetoothSocket mSocket) throws IOException {

        OutputStream mmOutputStream = mSocket.getOutputStream();
        globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        mApp.globalOutputStream.add(mmOutputStream);
        InputStream mmInputStream = mSocket.getInputStream();
        inputStreams.add(mmInputStream);
        bluetoothSockets.add(mSocket);

        beginListenData(mmInputStream);

    }


    /**
     * Starts a thread that polls the stream and splits incoming bytes into newline-ended lines,
     * which are only logged on the main thread.
     */
    private void beginListenData(final InputStream mmInputStream) {
        try {

            // This runs on the printer thread, which has no looper of its own.
            final Handler handler = new Handler(Looper.getMainLooper());

            // This is the ASCII code for a newline character
            final byte delimiter = 10;

            // Each call resets the shared buffer state, so a second printer's reader restarts any
            // line the first one was collecting.
            stopWorker = false;
            readBufferPosition = 0;
            // A line longer than 1024 bytes runs past the buffer; the exception is caught and sets
            // stopWorker, which ends every reader loop.
            readBuffer = new byte[1024];

            thread = new Thread(new Runnable() {
                public void run() {
                    // available() does not wait, so the loop keeps checking between packets until
                    // the thread is interrupted or stopWorker is set.
                    while (!Thread.currentThread().isInterrupted() && !stopWorker) {
                        try {
                            int bytesAvailable = mmInputStream.available();
                            if (bytesAvailable > 0) {
                                byte[] packetBytes = new byte[bytesAvailable];
                                mmInputStream.read(packetBytes);

                                for (int i = 0; i < bytesAvailable; i++) {
                                    byte b = packetBytes[i];
                                    if (b == delimiter) {
                                        byte[] encodedBytes = new byte[readBufferPosition];
                                        System.arraycopy(readBuffer, 0, encodedBytes, 0, encodedBytes.length);
                                        // The bytes before the newline become one line; the
                                        // newline itself is not kept.
                                        final String data = new String(encodedBytes, "US-ASCII");
                                        readBufferPosition = 0;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                System.out.println(data);
                                            }
                                        });
                                    } else {
                                        readBuffer[readBufferPosition++] = b;
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            stopWorker = true;
                        }
                    }
                }
            });

            thread.start();
        } catch (Exception e){
            Toast.makeText(this, "Printer Not Connected", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Sets stopWorker first so the readers stop, then closes every output stream, input stream and
     * socket. Only the shared output list is emptied; the local lists keep their closed entries.
     * One failing close skips the rest, and the failure is only printed.
     */
    private void disconnectBT() throws IOException {
        try{
            stopWorker = true;
            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
            for(OutputStream mmOutputStream: mApp.globalOutputStream){
                mmOutputStream.close();
            }
            for(InputStream mmInputStream: inputStreams){
                mmInputStream.close();
            }
            for(BluetoothSocket mSocket: bluetoothSockets){
                mSocket.close();
            }
            mApp.globalOutputStream.clear();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Formats as "$" text with exactly two decimals and no forced integer digit, using
     * DecimalFormat's default half-even rounding: 13.4 gives "$13.40" and 0.5 gives "$.50".
     * Callers that parse it back drop the first character.
     */
    String roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("$#.##");
        twoDForm.setMinimumFractionDigits(2);
        return twoDForm.format(d);
    }


    /**
     * The version is versionName, a dot and versionCode, e.g. "2.1" and 14 give "2.1.14"; if the
     * package lookup fails, an empty update is sent instead.
     */
    private void updateVersion() {
        String versionName = "";

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            int versionCode = packageInfo.versionCode;
            versionName+="."+String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Map<String, Object> updateChildren = new HashMap<>();
        if(!versionName.equals("")) {
            updateChildren.put("version", versionName);
        }
        mDatabase.child("biz/"+bizUsername).updateChildren(updateChildren);

    }

    /**
     * Shows one order in the landscape pane. selectedListItem is its row in nameList and status
     * picks the family: 0 is a new order at list index row - 1, anything else a completed order at
     * row - start, where start is names.size()+2, or 3 with no new orders. With two new orders,
     * row 5 is completed index 1. It then sets every selected* field, rebuilds the per-item lists
     * and totals, and sets up the controls for new, scheduled or finished orders.
     */
    private void loadOrder(Integer selectedListItem, Integer status) {

        noOrderDisplay.setVisibility(View.GONE);
        orderDetailDisplay.setVisibility(View.VISIBLE);
        responseBar.setVisibility(View.VISIBLE);

        String customerId = null;
        String customerNumber = "";
        Boolean isDelivery = false;
        String deliveryAddress = "";
        String orderStatus = "";
        Boolean userCancel = false;
        Double taxPercent = 0.0;
        String orderId = null;
        HashMap<String, Object> ordersHash = new HashMap<>();
        Boolean trainingOrder = false;
        String futureValue = "";
        String customerNameValue = null;
        String chargeId = "";
        Boolean isPaid = false;
        Integer rewardPts = 0;
        ArrayList<String> unavailableIds = new ArrayList<>();
        String eta = "";
        Boolean rewardPointsGiven = false;
        String notified = "";

        if (status == 0){
            // Locals named like the list fields shadow them, so the lists are reached through
            // this. and, for the static notified, through bizOrder.
            orderId = this.orderId.get(selectedListItem - 1);
            customerId = userId.get(selectedListItem - 1);
            customerNameValue = names.get(selectedListItem - 1);
            customerNumber = phoneNumber.get(selectedListItem -1);
            if(this.deliveryAddress.get(selectedListItem -1).equals("")){
                isDelivery = false;
            }else{
                deliveryAddress = this.deliveryAddress.get(selectedListItem -1);
                isDelivery = true;
            }

            // The training order is recognised by its fixed phone number rather than by its id.
            if(customerNumber.equals("(626) 555 - 1234")){
                trainingOrder = true;
            }
            orderStatus = this.orderStatus.get(selectedListItem -1);
            ordersHash = orders.get(selectedListItem -1);
            taxPercent = tax.get(selectedListItem -1);
            chargeId = this.chargeId.get(selectedListItem -1);
            if(!this.chargeId.get(selectedListItem -1).equals("")){
                isPaid = true;
            }
            futureValue = this.futureValue.get(selectedListItem -1);
            rewardPts = rewardPoints.get(selectedListItem -1);
            unavailableIds = unavailItems.get(selectedListItem -1);
            // A null future value means an order to confirm with a time; otherwise it is scheduled
            // and answered with Accept.
            if(futureValue == null){
                orderInstruction.setText("SELECT ESTIMATED ORDER TIME:");
            }else {
                orderInstruction.setText("SELECT RESPONSE:");
            }
            // New orders make the response bar flash; completed ones stop it.
            if(!showResponseFlashing) {
                flashOptions();
            }
        }else {
            int numberOfCompletedStartPos = names.size() + 2;
            if(names.size()==0){
                numberOfCompletedStartPos = 3;
            }

            orderId = orderId2.get(selectedListItem - numberOfCompletedStartPos);
            customerId = userId2.get(selectedListItem - numberOfCompletedStartPos);
            customerNameValue = names2.get(selectedListItem - numberOfCompletedStartPos);
            customerNumber = phoneNumber2.get(selectedListItem -numberOfCompletedStartPos);
            rewardPointsGiven = givenPoints.get(selectedListItem - numberOfCompletedStartPos);
            if(deliveryAddress2.get(selectedListItem -numberOfCompletedStartPos).equals("")){
                isDelivery = false;
            }else{
                deliveryAddress = deliveryAddress2.get(selectedListItem -numberOfCompletedStartPos);
                isDelivery = true;
            }

            if(customerNumber.equals("(626) 555 - 1234")){
                trainingOrder = true;
            }
            orderStatus = orderStatus2.get(selectedListItem -numberOfCompletedStartPos);
            ordersHash = orders2.get(selectedListItem -numberOfCompletedStartPos);
            userCancel = userCancel2.get(selectedListItem - numberOfCompletedStartPos);
            taxPercent = tax2.get(selectedListItem - numberOfCompletedStartPos);
            unavailableIds = unavailItems2.get(selectedListItem - numberOfCompletedStartPos);
            chargeId = chargeId2.get(selectedListItem -numberOfCompletedStartPos);
            if(!chargeId2.get(selectedListItem -numberOfCompletedStartPos).equals("")){
                isPaid = true;
            }
            futureValue = futureValue2.get(selectedListItem -numberOfCompletedStartPos);
            rewardPts = rewardPoints2.get(selectedListItem -numberOfCompletedStartPos);
            eta = this.eta.get(selectedListItem -numberOfCompletedStartPos);
            notified = bizOrder.notified.get(selectedListItem -numberOfCompletedStartPos);
            orderInstruction.setText("ADDITIONAL OPTIONS:");
            if(showResponseFlashing) {
                removeFlashOptions();
            }
        }

        globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        // Unavailable add-ons for this order as stored in globalOrderItem; null when none were
        // reported.
        Map<String, ArrayList<String>> listOfUnavailAddOns = mApp.globalUnavailableAddOns.get(orderId);

        selectedOrderId = orderId;
        selectedCustomerId = customerId;
        selectedRewardPoints = rewardPts;
        selectedFutureValue = futureValue;
        selectedCustomerName = customerNameValue;
        selectedCustomerNumber = customerNumber;
        selectedChargeId = chargeId;
        selectedIsDelivery = isDelivery;
        selectedDeliveryAddress = deliveryAddress;
        selectedOrderStatusValue = orderStatus;
        // The receipt shows the selected order's own ETA; new orders and orders without one have
        // none.
        etaValue = eta.equals("") ? null : eta;
        selectedUserCancel = userCancel;
        selectedTaxRate = taxPercent;
        selectedCustomersOrder = ordersHash;
        didSelectTrainingOrder = trainingOrder;
        // The stored list itself is assigned, not a copy, so the detail adapter and the stored
        // unavailable ids share one list.
        unavailableItemIds = unavailableIds;

        customerName.setText(customerNameValue + "    |    " + customerNumber);

        if(!isDelivery){
            orderType.setText("Pickup At");
            deliveryLayout.setVisibility(View.GONE);
        }else {
            orderType.setText("Deliver By");
            deliveryLayout.setVisibility(View.VISIBLE);
            deliverToAddress.setText(deliveryAddress);
        }

        // Cleared before the rebuild; when not every item has a section, the fields are replaced
        // below by the unsorted lists instead.
        itemNames.clear();
        itemQuantities.clear();
        itemPrices.clear();
        singleItemPrice.clear();
        itemAddOns.clear();
        itemAddOnPrices.clear();
        itemAddOnsPrint.clear();
        horizontalItemIds.clear();
        itemIsTaxed.clear();
        cumulativeTotal = 0.0;
        cumulativeTotalUntax = 0.0;

        ArrayList<Integer> allSectionIndex = new ArrayList<>();
        HashMap<Integer, String> allSectionNamesHash = new HashMap<>();
        HashMap<Integer, ArrayList<Integer>> allSectionOrder = new HashMap<>();

        ArrayList<String> itemNameOrder = new ArrayList<>();
        ArrayList<String> itemQuantityOrder = new ArrayList<>();
        ArrayList<String> itemPricesOrder = new ArrayList<>();
        ArrayList<String> singleItemOrder = new ArrayList<>();
        ArrayList<String> itemAddOnsOrder = new ArrayList<>();
        ArrayList<String> itemAddonsPrintOrder = new ArrayList<>();
        ArrayList<String> itemAddOnPricesOrder = new ArrayList<>();
        ArrayList<String> itemHorizontalIdOrder = new ArrayList<>();
        ArrayList<Boolean> itemIsTaxedOrder = new ArrayList<>();

        Integer sections = 0;
        Integer totalQuantity = 0;

        // The item map is a HashMap, so this pass meets items in no set order; sectioned items are
        // reordered afterwards. Each item's fields go into the *Order lists at the same position,
        // and that position is recorded under its section index.
        for (Map.Entry<String, Object> entry2 : ordersHash.entrySet()) {
            HashMap<String, Object> nestedMap =
                    (HashMap<String, Object>) entry2.getValue();
            if(nestedMap.get("sectionIndex") != null){
                Integer sectionIndex = Integer.valueOf(nestedMap.get("sectionIndex").toString());
                if(nestedMap.get("sectionName") != null){
                    String sectionName = nestedMap.get("sectionName").toString();
                    // sections counts items with both a section index and a name; it decides below
                    // whether the sorted order is used.
                    sections++;
                    if(!allSectionIndex.contains(sectionIndex)){
                        allSectionIndex.add(sectionIndex);
                        allSectionNamesHash.put(sectionIndex, sectionName);
                    }
                }
                ArrayList<Integer> currentList;
                if(allSectionOrder.get(sectionIndex) != null){
                    currentList = allSectionOrder.get(sectionIndex);
                }else {
                    currentList = new ArrayList<>();
                }
                // Records the position this item is about to take, since itemHorizontalIdOrder
                // grows by one per item further down.
                currentList.add(itemHorizontalIdOrder.size());
                allSectionOrder.put(sectionIndex, currentList);
            }
            // A missing tax flag counts as taxed.
            Boolean isTaxed = true;
            if(nestedMap.get("tax") != null){
                isTaxed = (Boolean) nestedMap.get("tax");
            }
            itemIsTaxedOrder.add(isTaxed);
            itemHorizontalIdOrder.add(entry2.getKey());
            itemNameOrder.add(nestedMap.get("name").toString());
            String quantity = nestedMap.get("quantity").toString();
            itemQuantityOrder.add(quantity);
            String addOn = "";
            if(nestedMap.get("addOns") != null){
                addOn = nestedMap.get("addOns").toString();
            }
            String addOnCost = "";
            if(nestedMap.get("addOnPrices") != null){
                addOnCost = nestedMap.get("addOnPrices").toString();
            }
            String cost = nestedMap.get("cost").toString();
            // Costs are stored as "$" text; dropping the first character leaves the number, so
            // "$8.50" gives "8.50".
            cost = cost.substring(1);

            singleItemOrder.add(cost);

            // An unavailable item keeps its row but adds nothing to the quantity or totals and
            // shows "$0.00".
            if(!unavailableItemIds.contains(entry2.getKey())) {
                totalQuantity += Integer.parseInt(quantity);
                Double addOnDouble = 0.0;
                if (!addOnCost.equals("")) {
                    addOnDouble = Double.valueOf(addOnCost);
                }
                // The same parsing as in onResume, but here only the per-unit add-on price is
                // reduced and the marker added to the text; the line price below is computed from
                // the reduced value. Without add-on text or a stored entry for this item, the
                // stored add-on price is used unchanged.
                if (!addOn.equals("") && listOfUnavailAddOns != null && listOfUnavailAddOns.get(entry2.getKey()) != null) {
                    for (String key : listOfUnavailAddOns.get(entry2.getKey())) {
                        HashMap<String, ArrayList<String>> unavailItemAddOns = new HashMap<>();
                        Double amtToAddBack = 0.0;

                        String[] parts = key.split(":");
                        String header = parts[0];
                        parts[1] = parts[1].trim();
                        String[] nextPart = parts[1].split("\\(");
                        String item = nextPart[0].trim();

                        if (unavailItemAddOns.get(header.trim()) != null) {
                            ArrayList<String> currentList = unavailItemAddOns.get(header.trim());
                            currentList.add(item);
                            unavailItemAddOns.put(header.trim(), currentList);
                        } else {
                            ArrayList<String> currentList = new ArrayList<>();
                            currentList.add(item);
                            unavailItemAddOns.put(header.trim(), currentList);
                        }

                        String[] splitup = addOn.split("\n");
                        for (String listItem : splitup) {
                            parts = listItem.split(":");
                            header = parts[0];
                            if(unavailItemAddOns.get(header) != null){
                                String[] items = parts[1].split(",");
                                for(String checkItem: items){
                                    nextPart = checkItem.split("\\(");
                                    if (unavailItemAddOns.get(header).contains(nextPart[0].trim())){
                                        if(nextPart.length > 1) {
                                            amtToAddBack += Double.valueOf(nextPart[1].substring(1, nextPart[1].length() - 1));
                                        }

                                        if(!addOn.contains("**Unavailable - "+header+": "+nextPart[0].trim())) {
                                            addOn = addOn + "\n**Unavailable - " + header + ": " + nextPart[0].trim();
                                            if (nextPart.length > 1) {
                                                addOn += " (-" + nextPart[1].trim();
                                            }
                                        }
                                    }
                                }

                            }

                        }

                        // The per-unit add-on price loses every matched amount.
                        addOnDouble = addOnDouble - amtToAddBack;

                    }
                }

                // Example: unit 8.50 with no add-ons at quantity 2 adds 17.00; untaxed items add
                // the same amount to cumulativeTotalUntax.
                cumulativeTotal += (addOnDouble + Double.parseDouble(cost)) * Double.parseDouble(quantity);
                if(!isTaxed){
                    cumulativeTotalUntax += (addOnDouble + Double.parseDouble(cost)) * Double.parseDouble(quantity);
                }
                // Line price = (unit + add-ons) × quantity, kept as "$" text such as "$17.00".
                addOnDouble += Double.parseDouble(cost);
                addOnDouble = addOnDouble * Double.parseDouble(quantity);
                String setTotalPrice = roundTwoDecimals(addOnDouble);
                itemPricesOrder.add(setTotalPrice);

            }else {
                itemPricesOrder.add("$0.00");
            }

            // The raw add-on price text is kept, not the reduced one, so onResume starts again
            // from it.
            itemAddOnPricesOrder.add(addOnCost);

            itemAddOnsOrder.add(addOn);

            //indents the continuation lines of the add-on text for printing
            String manyLiner = addOn.replaceAll("\n", "\n    ");

            // The print copy indents continuation lines so they line up under the first add-on
            // line on the receipt.
            itemAddonsPrintOrder.add(manyLiner);
        }

        // Sections are laid out by ascending section index, and items within a section keep the
        // order the map loop met them. sectionPosition gives each item the ordinal of its section
        // in allSectionNames, e.g. 0, 1 and 2 for the training order's three items.
        Collections.sort(allSectionIndex);
        ArrayList<String> allSectionNames = new ArrayList<>();
        ArrayList<Integer> sectionTitlesLoc = new ArrayList<>();
        Integer sectionTitleCount = 0;
        sectionTitlesLoc.add(sectionTitleCount);
        ArrayList<Integer> sectionPosition = new ArrayList<>();
        for(int i = 0; i < allSectionIndex.size(); i++){
            allSectionNames.add(allSectionNamesHash.get(allSectionIndex.get(i)));
            sectionTitleCount += allSectionOrder.get(allSectionIndex.get(i)).size();
            sectionTitlesLoc.add(sectionTitleCount);
            for(Integer item: allSectionOrder.get(allSectionIndex.get(i))){
                sectionPosition.add(i);
                itemNames.add(itemNameOrder.get(item));
                itemQuantities.add(itemQuantityOrder.get(item));
                itemAddOns.add(itemAddOnsOrder.get(item));
                itemPrices.add(itemPricesOrder.get(item));
                horizontalItemIds.add(itemHorizontalIdOrder.get(item));
                singleItemPrice.add(singleItemOrder.get(item));
                itemAddOnPrices.add(itemAddOnPricesOrder.get(item));
                itemAddOnsPrint.add(itemAddonsPrintOrder.get(item));
                itemIsTaxed.add(itemIsTaxedOrder.get(item));

            }
        }

        // sectionTitlesLoc ends with the running item count after the last section; that final
        // total is dropped here, leaving the start position of each section.
        sectionTitlesLoc.remove(sectionTitlesLoc.size()-1);


        //keep the unsorted order when not every item has a section
        if(sections != itemNameOrder.size()){
            // If any item lacks a section, the fields point at the unsorted lists, so later
            // readers such as onResume and printData see the map's order; the section lists built
            // above still go to the adapter.
            itemNames = itemNameOrder;
            itemQuantities = itemQuantityOrder;
            itemAddOns = itemAddOnsOrder;
            itemPrices = itemPricesOrder;
            horizontalItemIds = itemHorizontalIdOrder;
            singleItemPrice = singleItemOrder;
            itemAddOnPrices = itemAddOnPricesOrder;
            itemAddOnsPrint = itemAddonsPrintOrder;
            itemIsTaxed = itemIsTaxedOrder;
        }

        // The adapter receives the very lists held in the fields, which is why onResume can edit
        // them in place and just notify.
        orderDetailAdapter = new order_detail_listadapter(bizOrder.this,itemNames, itemQuantities, itemAddOns, itemPrices, userCancel, unavailableItemIds, horizontalItemIds, sectionPosition, allSectionNames);
        orderDetailHorizontalListView.setAdapter(orderDetailAdapter);
        orderDetailAdapter.notifyDataSetChanged();
        setListViewHeight();
        // Counts only available items.
        itemNumber.setText(String.valueOf(totalQuantity));
        // taxableAmount is the subtotal minus the untaxed items.
        // Example: 10.00 taxed plus 2.50 untaxed at a rate of 0.095 gives tax 0.95 and a total of
        // 13.45, so selectedPennyTotal is 1345.
        Double taxableAmount = cumulativeTotal - cumulativeTotalUntax;
        tTotal = taxPercent * taxableAmount;
        finalCost = tTotal + taxableAmount + cumulativeTotalUntax;
        // finalCost is rounded to two decimals through its text form before the cents are taken,
        // unlike in onResume.
        finalCost = Double.parseDouble(String.format("%.2f", finalCost));
        selectedPennyTotal = (int) Math.round(finalCost * 100);

        subtotal.setText(roundTwoDecimals(cumulativeTotal));

        taxAmount.setText(roundTwoDecimals(tTotal));
        if(!isPaid) {
            paidStatus.setText("Not Paid");
            paidStatus.setTextColor(Color.parseColor("#F77043"));
        }else {
            paidStatus.setText("Prepaid");
            paidStatus.setTextColor(Color.parseColor("#1AAB56"));

        }

        total.setText(roundTwoDecimals(finalCost));

        if(userCancel){
            subtotal.setTextColor(Color.parseColor("#a8a8a8"));
            taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
            total.setTextColor(Color.parseColor("#a8a8a8"));
        }else{
            subtotal.setTextColor(Color.BLACK);
            taxAmount.setTextColor(Color.BLACK);
            total.setTextColor(Color.BLACK);

        }

        // The base estimate grows with the quantity: 1 gives 10 minutes, 2 to 5 give 5 per item (2
        // → 10, 5 → 25), 6 to 9 give 5 per item minus 5 (6 → 25, 9 → 40), and 10 or more give 5
        // per item minus 10 (10 → 40). A quantity of 0, when every item is unavailable, gives 0.
        if(orderStatus.equals("new")){
            if (totalQuantity == 1) {
                estimatedMinutes = 10;
            } else if (totalQuantity <= 5) {
                estimatedMinutes = ((totalQuantity - 1) * 5) + 5;
            } else if (totalQuantity <= 9) {
                estimatedMinutes = ((totalQuantity - 2) * 5) + 5;
            } else {
                estimatedMinutes = ((totalQuantity - 3) * 5) + 5;
            }

            // The five labels are the base estimate at offsets -10 to +10, matching seek positions
            // 0 to 4.
            adjustTime1.setText((estimatedMinutes-10)+" min");
            adjustTime2.setText((estimatedMinutes-5)+" min");
            adjustTime3.setText(estimatedMinutes+" min");
            adjustTime4.setText((estimatedMinutes+5)+" min");
            adjustTime5.setText((estimatedMinutes+10)+" min");

            // The stored position for this order is applied on top of the base estimate; it must
            // exist, and showData and sendTrainingOrder set it for each new order.
            Integer timeAdjustTag = selectedTimeAdjustIndex.get(selectedOrderId);
            estimatedMinutes += (timeAdjustTag * 5 - 10);
            seekBar.setProgress(timeAdjustTag);
            confirmButton.setText("CONFIRM ORDER - "+estimatedMinutes+" min");
            orderReadyTime.setText(estimatedMinutes+" min");
            orderReadyTime.setTextColor(Color.WHITE);
            if(adjustTimeLayout.getVisibility() == View.VISIBLE){
                adjustTimeButton.setVisibility(View.GONE);
            }else {
                adjustTimeButton.setVisibility(View.VISIBLE);
            }

            responseBar.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            acceptButton.setVisibility(View.GONE);
            respondLayout.setVisibility(View.GONE);
        }else if(orderStatus.equals("future")){
            // A scheduled order is answered with Accept at its set time; no time adjustment is
            // offered.
            orderReadyTime.setText(futureValue);
            orderReadyTime.setTextColor(Color.WHITE);
            acceptButton.setText("ACCEPT ORDER - "+ selectedFutureValue);
            adjustTimeButton.setVisibility(View.GONE);
            responseBar.setVisibility(View.VISIBLE);
            confirmLayout.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.VISIBLE);
            respondLayout.setVisibility(View.GONE);

        }else {

            // The print button appears only while at least one printer output stream is connected.
            if(mApp.globalOutputStream.size()>0){
                printButton.setVisibility(View.VISIBLE);
            }else {
                printButton.setVisibility(View.GONE);
            }
            // Shown only when the order carries points; once they are added the button shows the
            // count instead of its default text.
            if(rewardPts > 0){
                rewardButton.setVisibility(View.VISIBLE);
                if(rewardPointsGiven){
                    rewardButton.setText(selectedRewardPoints + " Points Added");
                }

            }else {
                rewardButton.setVisibility(View.GONE);
            }

            if(notified.equals("")) {
                notifyButton.setText("Order Ready");
            }else {
                notifyButton.setText("Notified: " + notified);
            }

            // Final states in order of precedence: customer cancel, then fail, then cancel; each
            // hides the ready and reward buttons and the response bar. Otherwise the ready button
            // shows, with the scheduled time or the ETA as the ready time.
            if(userCancel) {
                notifyButton.setVisibility(View.GONE);
                rewardButton.setVisibility(View.GONE);
                orderReadyTime.setText("ORDER MISSED");
                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                responseBar.setVisibility(View.GONE);
            } else if(orderStatus.equals("fail")) {
                notifyButton.setVisibility(View.GONE);
                rewardButton.setVisibility(View.GONE);
                orderReadyTime.setText("Not Picked Up");
                orderReadyTime.setTextColor(Color.rgb(219, 50, 54));
                responseBar.setVisibility(View.GONE);
            }else if(orderStatus.equals("cancel")){
                notifyButton.setVisibility(View.GONE);
                rewardButton.setVisibility(View.GONE);
                if(selectedChargeId.equals("")){
                    orderReadyTime.setText("Canceled");
                }else{
                    orderReadyTime.setText("Canceled and Refunded");
                }
                orderReadyTime.setTextColor(Color.rgb(134,134,134));
                responseBar.setVisibility(View.GONE);
            }else {
                notifyButton.setVisibility(View.VISIBLE);
                orderReadyTime.setTextColor(Color.WHITE);
                if (futureValue != null) {
                    orderReadyTime.setText(futureValue);
                } else if (!eta.equals("")) {
                    orderReadyTime.setText(eta);
                }
            }
            adjustTimeLayout.setVisibility(View.GONE);
            adjustTimeButton.setVisibility(View.GONE);
            confirmLayout.setVisibility(View.GONE);
            respondLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The ETA printed on receipts for the selected order, or null; loadOrder sets it from the
     * completed order's eta and tapSetMin sets it after a confirmation.
     */
    String etaValue;
    /**
     * Confirms the selected new order. The training order moves to the completed lists locally
     * with the tapped time; a real order is written as done with its estimate in one multi-path
     * update covering the business's order, the customer's copy and, for delivery, a copy for the
     * delivery partner.
     */
    public void tapSetMin(View view) {

        //if participating in training
        if(didSelectTrainingOrder){
            //move the training order out of the new tab
            if (orderId.size() > 0) {
                // The same end-scan lookup as in showData, here for the "#TRAINING" id; all
                // fifteen new-order lists then drop that index.
                int indexAtEndOfList = orderId.size() - 1;
                int indexesBack = 0;
                while (indexAtEndOfList >= 0 && !orderId.get(indexAtEndOfList).equals("#TRAINING")) {
                    indexesBack++;
                    indexAtEndOfList--;
                }
                indexAtEndOfList = orderId.size() - 1;
                indexAtEndOfList -= indexesBack;
                if (indexAtEndOfList < 0) {
                    indexAtEndOfList = 0;
                }
                names.remove(indexAtEndOfList);
                timeStamp.remove(indexAtEndOfList);
                phoneNumber.remove(indexAtEndOfList);
                orderId.remove(indexAtEndOfList);
                images.remove(indexAtEndOfList);
                orderPreview.remove(indexAtEndOfList);
                orders.remove(indexAtEndOfList);
                userId.remove(indexAtEndOfList);
                futureValue.remove(indexAtEndOfList);
                orderStatus.remove(indexAtEndOfList);
                chargeId.remove(indexAtEndOfList);
                rewardPoints.remove(indexAtEndOfList);
                tax.remove(indexAtEndOfList);
                deliveryAddress.remove(indexAtEndOfList);
                unavailItems.remove(indexAtEndOfList);
            }
            //get the new orders tab
            TabWidget tw = host.getTabWidget();
            TextView tv0 = (TextView) tw.getChildAt(0).findViewById(android.R.id.title);
            //if 0 orders set title to "NEW"
            if (names.size() == 0 || orderId.size() == 0) {
                pauseSound();
                removeFlashing();
                tv0.setText("New");
            } else {
                tv0.setText("New (" + (names.size()) + ")");
            }

            TextView tv1 = (TextView) tw.getChildAt(1).findViewById(android.R.id.title);
            tv1.setText("Completed (" + (names2.size() + 1) + ")");

            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
            mApp.statusDic.put("#TRAINING", "done");

            //add to completed tab
            names2.add(0, "Jon #TRAINING");
            // The time column holds the training marker instead of a clock time.
            timeStamp2.add(0, "#TRAINING");
            phoneNumber2.add(0, "(626) 555 - 1234");

            //add unavableItems
            ArrayList<String> unavailableIds = new ArrayList<>();
            unavailItems2.add(0, unavailableIds);

            //add tax
            tax2.add(0, 0.095);
            orderId2.add(0, "#TRAINING");
            images2.add(0, "");

            //add order
            HashMap<String, Object> trainingItem1 = new HashMap<>();
            // The same three items as sendTrainingOrder, rebuilt here for the completed lists.
            trainingItem1.put("addOnPrices", 0);
            String txtAddOn = "Add Ons: Tomato ";
            txtAddOn = txtAddOn + "\nRequests: No Mayonnaise";
            trainingItem1.put("addOns", txtAddOn);
            trainingItem1.put("cost", "$8.50");
            trainingItem1.put("itemId", "testItemId");
            trainingItem1.put("name", "Ham and Cheese Sandwich");
            trainingItem1.put("quantity", "2");
            trainingItem1.put("sectionId", "testSecId");
            trainingItem1.put("sectionIndex", 0);
            trainingItem1.put("sectionName", "Sandwiches");

            HashMap<String, Object> trainingItem2 = new HashMap<>();
            trainingItem2.put("cost", "$3.50");
            trainingItem2.put("itemId", "testItemId1");
            trainingItem2.put("name", "Chocolate Cake");
            trainingItem2.put("quantity", "1");
            trainingItem2.put("sectionId", "testSecId1");
            trainingItem2.put("sectionIndex", 1);
            trainingItem2.put("sectionName", "Dessert");

            HashMap<String, Object> trainingItem3 = new HashMap<>();
            trainingItem3.put("cost", "$2.50");
            trainingItem3.put("itemId", "testItemId2");
            trainingItem3.put("name", "Iced Tea");
            trainingItem3.put("quantity", "1");
            trainingItem3.put("sectionId", "testSecId2");
            trainingItem3.put("sectionIndex", 2);
            trainingItem3.put("sectionName", "Iced Drinks");

            HashMap<String, Object> trainingOrder = new HashMap<>();
            trainingOrder.put("trainingItem1", trainingItem1);
            trainingOrder.put("trainingItem2", trainingItem2);
            trainingOrder.put("trainingItem3", trainingItem3);
            orders2.add(0, trainingOrder);

            //set user Id
            userId2.add(0, "#TRAININGUSER");

            //set orderStatus
            orderStatus2.add(0, "done");

            futureValue2.add(0, null);
            chargeId2.add(0, "");
            rewardPoints2.add(0, 0);
            deliveryAddress2.add(0, "");
            givenPoints.add(0, false);

            isRefunded.add(0, false);
            completedTimestamp.add(0, 0.0);

            // The view's tag counts five-minute steps: a tag of "3" gives 15 minutes.
            Integer estimatedTime = Integer.parseInt((String) view.getTag()) * 5;

            Calendar cal = Calendar.getInstance(); // creates calendar
            cal.add(Calendar.MINUTE, estimatedTime); // adds ETA

            SimpleDateFormat df = new SimpleDateFormat("h:mm a, MMM d");
            String time = df.format(cal.getTime());

            String value = "ETA at " + time;

            eta.add(0, time);
            completedTime2.add(0, value);

            userCancel2.add(0, false);
            notified.add(0, "");

            //check orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Unlike showData, which moves the row found by id, this moves the selected row,
                // which is the training order since didSelectTrainingOrder comes from loading it;
                // it lands on the first completed slot by the same arithmetic as in showData.
                if (nameList.get(nameList.size() - 1).isNone()) {
                    nameList.remove(nameList.size() - 1);
                }
                nameList.add((names.size() + 3), nameList.get(selectedIndex));
                nameList.remove(selectedIndex);
                if (names.size() == 0) {
                    nameList.add(1, new noneItem("No new orders"));
                }
                selectedIndex = names.size() + 2;
                if (names.size() == 0) {
                    selectedIndex = 3;
                }

                loadOrder(selectedIndex, 1);
                newCompleteOrderAdapter.notifyDataSetChanged();
            } else {
                adapter.notifyDataSetChanged();
            }

        }else if (!didTapResponse) {
            didTapResponse = true;
            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
            // A status other than "new" means the order already left the new state, so the missed
            // notice and the customer-cancel dialog show and nothing is written.
            if(mApp.statusDic.get(selectedOrderId).equals("new")) {
                // The progress overlay fades in while the write is pending and fades out in the
                // completion callback.
                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                Map<String, Object> childUpdates = new HashMap<>();
                // Setting status done and a completion time is what lets the completion query pick
                // the order up and move it to the completed lists; responseTime is stored as text.
                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/status", "done");
                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/responseTime", estimatedMinutes.toString());
                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);
                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/status", "done");
                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseTime", estimatedMinutes.toString());
                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);

                //if order is delivery
                if(!selectedDeliveryAddress.equals("") && !deliveryCompanyId.equals("")){
                    // The delivery copy combines the selected fields, the unavailable ids, and the
                    // timestamp, delivery fee and tip from the stored record, and is written with
                    // status "new" for the partner. orderRecords has entries only for real orders
                    // that arrived as new in this session.
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/name", selectedCustomerName);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/number", selectedCustomerNumber);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/img", "");
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/id", selectedCustomerId);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/deliveryAddress", selectedDeliveryAddress);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/bizName", bizName);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/bizUsername", bizUsername);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/bizAddress", bizAddress);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/bizNumber", bizNumber);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/order", selectedCustomersOrder);
                    for (String unavailableId : unavailableItemIds) {
                        childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/unavailable/"+unavailableId, true);
                    }
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/timestamp", orderRecords.get(selectedOrderId).get("timestamp"));
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/deliveryFee", orderRecords.get(selectedOrderId).get("deliveryFee"));
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/tip", orderRecords.get(selectedOrderId).get("tip"));
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/tax", selectedTaxRate);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/chargeId", selectedChargeId);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/responseTime", estimatedMinutes.toString());
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/responseAt", ServerValue.TIMESTAMP);
                    childUpdates.put("deliveryOrders/"+deliveryCompanyId+"/"+selectedOrderId+"/status", "new");
                }

                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError er, DatabaseReference updateComplete) {

                        if (er == null) {
                            Integer order_ready_minutes = estimatedMinutes;

                            // A delivery order handed to the delivery company is quoted 30 minutes
                            // more than estimatedMinutes: a 20-minute estimate reads 50.
                            if (!selectedDeliveryAddress.equals("") && !deliveryCompanyId.equals("")) {
                                order_ready_minutes = order_ready_minutes + 30;
                                getDeliveryTokens("New delivery order for " + bizName + "!", deliveryCompanyId);
                            }

                            adjustTimeButton.setVisibility(View.GONE);
                            adjustTimeLayout.setVisibility(View.GONE);

                            // The customer hears the estimate plus any delivery margin, while the
                            // receipt ETA below uses the estimate alone.
                            String notificationMessage = "Your order from "+bizName+" will be ready in "+order_ready_minutes +" min.";
                            getTokens(notificationMessage, selectedCustomerId);

                            Calendar cal = Calendar.getInstance(); // creates calendar
                            cal.add(Calendar.MINUTE, estimatedMinutes); // adds ETA

                            SimpleDateFormat df = new SimpleDateFormat("h:mm a, MMM d");
                            String time = df.format(cal.getTime());
                            // etaValue is the selected order's ETA, which printData prints; the
                            // confirmed order is the selected one.
                            etaValue = time;

                        } else {
                            Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                        }
                        // Reset on success and failure alike so the buttons work again.
                        didTapResponse = false;
                        animateView(progressOverlay, View.GONE, 0.0f, 200);

                    }
                });
            }else {
                didTapResponse = false;
                confirmLayout.setVisibility(View.GONE);
                orderReadyTime.setText("ORDER MISSED");
                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                subtotal.setTextColor(Color.parseColor("#a8a8a8"));
                taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
                total.setTextColor(Color.parseColor("#a8a8a8"));
                customerCancelAlert();
            }
        }

    }

    /**
     * Accepts a scheduled order after a confirmation dialog. didTapResponse is set before the
     * dialog, so further taps do nothing until Accept's write completes or Back is chosen. The
     * write marks the order done with completion and responseAt but no responseTime.
     */
    public void tapAcceptOrder(View view) {
        if(!didTapResponse) {
            didTapResponse = true;
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Accept order for "+selectedFutureValue+"?");
            dialog.setCancelable(false);
            dialog.setPositiveButton(
                    "Accept",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                            // As in tapSetMin, a status other than "new" shows the missed notice
                            // instead of writing.
                            if(mApp.statusDic.get(selectedOrderId).equals("new")) {
                                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                                Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/status", "done");
                                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                                childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);
                                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/status", "done");
                                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/completion", ServerValue.TIMESTAMP);
                                childUpdates.put("userOrders/" + selectedCustomerId + "/" + selectedOrderId + "/responseAt", ServerValue.TIMESTAMP);

                                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError er, DatabaseReference updateComplete) {

                                        if (er == null) {

                                            String notificationMessage = "Your order from "+bizName+" will be ready at " + selectedFutureValue + ".";
                                            getTokens(notificationMessage, selectedCustomerId);

                                        } else {
                                            Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                                        }
                                        didTapResponse = false;
                                        animateView(progressOverlay, View.GONE, 0.0f, 200);

                                    }
                                });
                            }else {
                                didTapResponse = false;
                                acceptButton.setVisibility(View.GONE);
                                orderReadyTime.setText("ORDER MISSED");
                                orderReadyTime.setTextColor(getResources().getColor(R.color.red));
                                subtotal.setTextColor(Color.parseColor("#a8a8a8"));
                                taxAmount.setTextColor(Color.parseColor("#a8a8a8"));
                                total.setTextColor(Color.parseColor("#a8a8a8"));
                                customerCancelAlert();
                            }

                        }
                    });

            dialog.setNegativeButton("Back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    didTapResponse = false;
                    //  Action for 'NO' Button
                    dialog.cancel();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();


        }
    }

    /**
     * Opens bizOrderSetStatus for the selected order with the tapped view's tag as the order type,
     * plus the current totals and item lists; the training order is skipped. onResume is where
     * this screen reads status and unavailable-item values left in globalOrderItem on return.
     */
    public void tapIssue(View view) {
        if(!didSelectTrainingOrder) {
            Intent intent = new Intent(getApplicationContext(), bizOrderSetStatus.class);
            String tag = (String) view.getTag();
            intent.putExtra("customerName", selectedCustomerName);
            intent.putExtra("customerNumber", selectedCustomerNumber);
            intent.putExtra("customerId", selectedCustomerId);
            intent.putExtra("orderId", selectedOrderId);
            intent.putExtra("bizUsername", bizUsername);
            intent.putExtra("bizName", bizName);
            intent.putExtra("chargeId", selectedChargeId);
            intent.putExtra("pennyTotal", selectedPennyTotal);

            intent.putExtra("cumulativeTotal", cumulativeTotal);
            intent.putExtra("cumulativeTotalUntax", cumulativeTotalUntax);
            intent.putExtra("itemIsTaxed", itemIsTaxed);
            intent.putExtra("orderType", tag);
            intent.putExtra("itemNames", itemNames);
            intent.putExtra("itemQuantities", itemQuantities);
            intent.putExtra("itemPrices", itemPrices);
            intent.putExtra("itemAddOns", itemAddOns);
            intent.putExtra("tax", selectedTaxRate);
            intent.putExtra("itemIds", horizontalItemIds);
            intent.putExtra("unavailable", unavailableItemIds);
            startActivity(intent);
        }
    }

    /**
     * Writes the notify time; on success it shows that time on the button, stores it in the
     * notified list and tells the customer. Skipped for the training order and while another
     * response is pending.
     */
    public void tapNotify(View view) {
        if (!didSelectTrainingOrder && !didTapResponse) {
            didTapResponse = true;
            animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

            Map<String, Object> childUpdates = new HashMap<>();
            childUpdates.put("orders/" + bizUsername + "/" + selectedOrderId + "/notify", ServerValue.TIMESTAMP);

            mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                @Override
                public void onComplete(DatabaseError er, DatabaseReference updateComplete) {

                    if (er == null) {
                        Date time = new Date();
                        SimpleDateFormat df2 = new SimpleDateFormat("h:mm a");
                        String dateString = df2.format(time);
                        notifyButton.setText("Notified: " + dateString);
                        // Completed index from the selected row: selectedIndex - 2 - names.size(),
                        // or selectedIndex - 3 with no new orders. With two new orders, row 4
                        // gives 0.
                        Integer index = selectedIndex - 2;
                        if (names.size() == 0) {
                            index = index - 1;
                        } else {
                            index = index - names.size();
                        }
                        insertProgNotify(index, dateString);

                        String notificationMessage = "Your order from "+bizName+" is ready for pick up.";
                        getTokens(notificationMessage, selectedCustomerId);

                    } else {
                        Toast.makeText(getBaseContext(), "Error. Check your internet connection.", Toast.LENGTH_LONG).show();
                    }
                    didTapResponse = false;
                    animateView(progressOverlay, View.GONE, 0.0f, 200);

                }
            });
        }
    }

    /**
     * A row of nameList: a section title, a placeholder or an order entry; the adapter and the
     * click handler branch on isSection and isNone.
     */
    public interface Item{
        public boolean isSection();
        public boolean isNone();
        public String getName();
        public String getTime();

    }

    /**
     * Builds each row fresh without reusing the recycled view, choosing the layout from the item
     * type; the entry whose position equals selectedIndex is drawn as selected.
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
        public Object getItem(int i) {
            return item.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            View row;

            if(item.get(i).isSection()) {//return different type of layout design
                row = inflater.inflate(R.layout.layout_section, viewGroup, false);

                TextView tvTitle = row.findViewById(R.id.tvSectionTitle);
                tvTitle.setText(((SectionItem)item.get(i)).getName());

            } else if(item.get(i).isNone()) {//return different type of layout design
                row = inflater.inflate(R.layout.layout_none, viewGroup, false);

                TextView tvTitle = row.findViewById(R.id.emptyOrdersText);
                // The placeholder text depends only on position: row 1 is always the new-orders
                // placeholder, any other the completed one.
                if(i==1){
                    tvTitle.setText("No new orders");
                }else {
                    tvTitle.setText("No completed orders");
                }


            }else {

                row = inflater.inflate(R.layout.layout_item, viewGroup, false);
                TextView nameText = (TextView) row.findViewById(R.id.nameText);
                nameText.setText(((EntryItem)item.get(i)).getName());
                TextView timeText = (TextView) row.findViewById(R.id.timeOrdered);
                timeText.setText(((EntryItem)item.get(i)).getTime());
                if (selectedIndex == i) {
                    row.setBackgroundColor(Color.parseColor("#767f85"));
                    nameText.setTextColor(Color.WHITE);
                    timeText.setTextColor(Color.WHITE);
                } else {
                    row.setBackgroundColor(Color.WHITE);
                    nameText.setTextColor(Color.parseColor("#1e2c36"));
                    timeText.setTextColor(Color.parseColor("#858585"));
                }
            }
            return row;
        }
    }

    /**
     * An order row holding the customer name and the "h:mm a" time.
     */
    public class EntryItem implements Item{
        public final String title;
        public final String time;

        public EntryItem(String name, String time) {
            this.title = name;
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
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {
            return time;
        }
    }

    /**
     * Header row; getTime returns the title because a header has no time.
     */
    public class SectionItem implements Item{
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
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {
            return title;
        }
    }

    /**
     * Placeholder row for an empty section; nameList keeps at most one per section.
     */
    public class noneItem implements Item{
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
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {
            return title;
        }
    }

    /**
     * Converts a time string to seconds since midnight. With an AM or PM part it reads 12-hour
     * time, 12 AM being 0 and PM adding 12 hours except for 12 PM; without one it reads 24-hour
     * time. "1:30 PM" gives 48600, "12:15 AM" gives 900 and "24:00" gives 86400. The string must
     * contain a colon, or num[1] does not exist.
     */
    private Integer splitTime(String futureValue) {
        String num[] = futureValue.split(":");
        Integer totalTimeInSeconds = 0;
        String spaceAmPm[] = num[1].split(" ");

        if (spaceAmPm.length == 2) {

            if (spaceAmPm[1].equals("AM")){
                if(num[0].equals("12")){
                    num[0] = "0";
                }
            }

            totalTimeInSeconds = totalTimeInSeconds + ((Integer.valueOf(num[0]) * 3600) + (Integer.valueOf(spaceAmPm[0]) * 60));

            if (spaceAmPm[1].equals("PM") && !num[0].equals("12")) {
                totalTimeInSeconds = totalTimeInSeconds + (12 * 3600);
            }

        }else if(spaceAmPm.length == 1){
            totalTimeInSeconds = totalTimeInSeconds + ((Integer.valueOf(num[0]) * 3600) + (Integer.valueOf(num[1]) * 60));
        }
        return totalTimeInSeconds;
    }

    /**
     * Current time in milliseconds as of the last connectToFirebase call.
     */
    Long timeMillis;

    /**
     * Business hours by English day name, each with an optional "times" entry of comma-separated
     * open and close pairs joined by "|", as parsed in getCurrentDayAndTime.
     */
    Map<String, Map<String, String>> hoursMap;

    /**
     * Works out when the business closes tonight and starts the countdown to it. If tomorrow's
     * first range opens at "0:00 AM", closing carries past midnight to 86400 plus that range's
     * close; otherwise it is the close of today's last range. Every day name must be present in
     * hoursMap, since tomorrow's map is read without a null check.
     */
    private void getCurrentDayAndTime(){
        SimpleDateFormat df = new SimpleDateFormat("H:mm");
        String timeValue = df.format(new Date());
        Integer currentTimeInSeconds = splitTime(timeValue);

        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTime(mCalendar.getTime());
        // Calendar numbers Sunday as 1, so day - 1 indexes days; tomorrow wraps from Saturday (7)
        // to Sunday (0).
        Integer day = mCalendar.get(Calendar.DAY_OF_WEEK);

        String[] days = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        Integer position = day - 1;
        Integer nextDayPosition = day;
        if(nextDayPosition > 6){
            nextDayPosition = 0;
        }


        Map<String,String> currentDayMap = hoursMap.get(days[position]);
        Map<String,String> nextDayMap = hoursMap.get(days[nextDayPosition]);
        Boolean carryOverTomorrow = false;
        String lastHourTomorrow = "";


        if(nextDayMap.containsKey("times")) {
            // A value such as "9:00 AM,2:00 PM|5:00 PM,10:00 PM" splits into ranges at "|", and
            // each range into open and close at the comma; the last range's close, "10:00 PM", is
            // 79200 seconds.
            String[] openMin = nextDayMap.get("times").split("\\|");
            String[] open = openMin[0].split(",");
            if(open[0].equals("0:00 AM")){
                carryOverTomorrow = true;
                lastHourTomorrow = open[1];
            }
        }

        Integer lastOpenTimeToday = 0;

        if(!carryOverTomorrow) {
            if (currentDayMap.containsKey("times")) {
                String[] openMin = currentDayMap.get("times").split("\\|");
                String[] close = openMin[openMin.length - 1].split(",");
                lastOpenTimeToday = splitTime(close[1]);

            }
        }else {
            lastOpenTimeToday = splitTime("24:00") + splitTime(lastHourTomorrow);
        }

        if(!timerRunning) {
            // With that close, at 21:15 (76500 s) the countdown runs for 2700 s; at or after the
            // close the labels say closed for the day.
            if (lastOpenTimeToday - currentTimeInSeconds > 0) {
                runTimerToClose(lastOpenTimeToday - currentTimeInSeconds);
            } else {
                timeUntilClose.setText("Closed for the day.");
                timeUntilClose1.setText("Closed for the day.");
            }
        }
    }

    /**
     * Ticks once a minute, the first tick right away, and shows the time left as H:MM, e.g.
     * 2700000 ms gives "0:45". Each tick also raises a reminder for any queued scheduled order now
     * less than 30 minutes away and drops it from the three queue lists.
     */
    private void runTimerToClose(Integer totalSeconds){
        timerRunning = true;
        new CountDownTimer(totalSeconds*1000, 60000) {

            public void onTick(long millisecondsRemaining) {
                long secondsRemaining = millisecondsRemaining/1000;
                long minutesRemaining = (secondsRemaining/60)%60;
                long hoursRemaining = (secondsRemaining/3600)%24;
                String label = String.format("%d:%02d",
                        hoursRemaining,
                        minutesRemaining);
                timeUntilClose.setText("Shut off in: "+label);
                timeUntilClose1.setText("Shut off in: "+label);

                SimpleDateFormat df = new SimpleDateFormat("H:mm");
                String timeValue = df.format(new Date());
                Integer currentTimeInSeconds = splitTime(timeValue);
                // Walking backwards means removals do not shift entries still to be checked.
                for(int i = futureOrderTimes.size()-1; i >= 0; i--){
                    System.out.println(futureOrderTimes.get(i));
                    // Compares seconds since midnight: an order at 1:00 PM (46800) is reminded
                    // from 12:31 PM, when now plus 1800 first exceeds it.
                    if(currentTimeInSeconds+(60*30) > futureOrderTimes.get(i) ){
                        sendFutureOrderReminder(futureOrderStringTimes.get(i), futureOrderID.get(i));
                        futureOrderTimes.remove(i);
                        futureOrderStringTimes.remove(i);
                        futureOrderID.remove(i);
                    }
                }

            }

            public void onFinish() {
                timerRunning = false;
            }

        }.start();
    }

    /**
     * Plays the reminder sound and shows a dialog; View Order finds the order in the completed
     * lists, using index 0 if it is gone, and shows it in the pane in landscape or opens
     * bizOrderDetail in portrait.
     */
    private void sendFutureOrderReminder(final String futureTime, final String order_pickup_id){

        playReminderSound();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("Reminder: Order at "+futureTime+".");
        dialog.setCancelable(false);
        dialog.setPositiveButton(
                "View Order",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int index = 0;
                        for(int i = 0; i < orderId2.size(); i++){
                            if(orderId2.get(i).equals(order_pickup_id)){
                                index = i;
                                break;
                            }
                        }

                        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

                            if (orderId2.size() > 0) {
                                // Row from completed index: index + 3 with no new orders,
                                // otherwise index + names.size() + 2.
                                int selectedListItem = index;
                                if (names.size() == 0) {
                                    selectedListItem += 3;
                                } else {
                                    selectedListItem += (names.size() + 2);
                                }
                                selectedIndex = selectedListItem;
                                newCompleteOrderAdapter.notifyDataSetChanged();
                                loadOrder(selectedListItem, 1);
                            }

                            dialog.cancel();
                        }else {
                            Intent intent = new Intent(getApplicationContext(), bizOrderDetail.class);
                            intent.putExtra("name", names2.get(index));
                            intent.putExtra("userId", userId2.get(index));
                            intent.putExtra("time", timeStamp2.get(index));
                            intent.putExtra("orderId", orderId2.get(index));
                            intent.putExtra("orderStatus", orderStatus2.get(index));
                            intent.putExtra("imgLink", images2.get(index));
                            intent.putExtra("completionTime", completedTime2.get(index));
                            intent.putExtra("phoneNumber", phoneNumber2.get(index));
                            intent.putExtra("futureVal", futureValue2.get(index));
                            intent.putExtra("tax", tax2.get(index));
                            intent.putExtra("userCanceled", userCancel2.get(index));
                            intent.putExtra("isRefunded", isRefunded.get(index));
                            intent.putExtra("completedTimestamp", completedTimestamp.get(index));
                            intent.putExtra("eta", eta.get(index));
                            intent.putExtra("chargeId", chargeId2.get(index));
                            intent.putExtra("rewardPoints", rewardPoints2.get(index));
                            intent.putExtra("index", index);
                            intent.putExtra("rewardGiven", givenPoints.get(index));
                            intent.putExtra("notified", notified.get(index));
                            intent.putExtra("address", deliveryAddress2.get(index));
                            intent.putExtra("bizUsername", bizUsername);
                            intent.putExtra("bizName", bizName);
                            intent.putExtra("bizNumber", bizNumber);
                            intent.putExtra("bizAddress", bizAddress);
                            intent.putExtra("rewardEnabled", rewardEnabled);

                            intent.putExtra("deliveryCompanyId", deliveryCompanyId);
                            intent.putExtra("trainingOrder", false);

                            intent.putStringArrayListExtra("unavailable", unavailItems2.get(index));

                            globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                            mApp.setGlobalVarValue(orders2.get(index));
                            mApp.setGlobalIntValue(index);
                            dialog.cancel();
                            startActivity(intent);
                        }
                    }
                });
        dialog.setNegativeButton("Got It", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Fills the business number, address as "address, city", menu, reward items, hours and
     * delivery partner from the biz record. The number, address and city children must exist,
     * since getValue() is called on them directly. The toggle is read as text, so both a boolean
     * true and the string "true" enable rewards.
     */
    private void showBizData(DataSnapshot ds){
        bizNumber = ds.child("number").getValue().toString();
        bizAddress = ds.child("address").getValue().toString()+", "+ds.child("city").getValue().toString();
        if(ds.child("menu").exists()) {
            menuMap = (HashMap<String, HashMap<String, Object>>) ds.child("menu").getValue();
        }

        if(ds.child("reward").exists()) {
            if(Boolean.valueOf(String.valueOf(ds.child("reward/toggle").getValue()))){
                rewardEnabled = Boolean.valueOf(String.valueOf(ds.child("reward/toggle").getValue()));
                if(ds.child("reward/items").exists()) {
                    for (DataSnapshot item : ds.child("reward/items").getChildren()) {
                        if (item.child("points").exists()) {
                            requiredPoints.add(Integer.valueOf(item.child("points").getValue().toString()));
                            pointDescriptions.add(item.child("description").getValue().toString());
                        }
                    }
                    if(rewardEnabled){
                        orderToRewards.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // The countdown starts only when hours are a map; any other shape leaves hoursMap null,
        // and onResume then skips it.
        if(ds.child("hours").getValue() instanceof Map){
            hoursMap = (Map<String, Map<String, String>>) ds.child("hours").getValue();
            getCurrentDayAndTime();
        }

        if(ds.child("delivery").exists()){
            Map<String,Object> deliveryMap = (HashMap<String, Object>) ds.child("delivery").getValue();
            deliveryCompanyId = deliveryMap.get("company").toString();
        }
    }

    /**
     * Fades a view to toAlpha over duration ms. When showing it starts from alpha 0; when hiding
     * it stays visible during the fade and takes toVisibility only when the animation ends.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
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

    /**
     * The completed index is computed as in tapNotify; the dialog appears only when points were
     * not yet added for that order.
     */
    public void addReward(View view) {
        Integer index = selectedIndex - 2;
        if(names.size()==0){
            index = index - 1;
        }else {
            index = index - names.size();
        }
        Boolean addedAlready = givenPoints.get(index);
        if(!addedAlready) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Add " + selectedRewardPoints + " Reward Points?");
            final int finalIndex = index;
            dialog.setPositiveButton(
                    "Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveReward(finalIndex);

                        }
                    });
            dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //  Action for 'NO' Button
                    dialog.cancel();
                }
            });
            AlertDialog alert = dialog.create();
            alert.show();
        }else {
            Toast.makeText(this, "Points  Added.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Like saveRewardPoints but for the order in the landscape pane, using the selected fields;
     * index is its completed-list position, flagged only after the write succeeds.
     */
    public void saveReward(final int index){
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("orders/"+bizUsername+"/"+selectedOrderId+"/earn/", selectedRewardPoints);

        Map<String,Object> rewardPts = new HashMap<>();
        rewardPts.put("earn", selectedRewardPoints);
        rewardPts.put("timestamp", ServerValue.TIMESTAMP);

        childUpdates.put("rewards/"+selectedCustomerId+"/"+bizUsername+"/pts/"+selectedOrderId, rewardPts);
        childUpdates.put("rewards/"+selectedCustomerId+"/"+bizUsername+"/name", bizName);
        mDatabase.updateChildren(childUpdates,new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference rewardUpdate) {
                if(databaseError == null){
                    givenPoints.set(index, true);
                    rewardButton.setText("Points Added.");

                    String notificationMessage = "You earned "+selectedRewardPoints.toString() + " points from "+bizName + ".";
                    getTokens(notificationMessage, selectedCustomerId);
                }
            }

        });
        Toast.makeText(this, "Points Added", Toast.LENGTH_LONG).show();
    }

    /**
     * Any exception from printing shows a reconnect message instead of ending the activity.
     */
    public void printScreen(View view) {
        try {
            printData();
        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Error. Reconnect the printer.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Builds the receipt for the order in the landscape pane: business name, guest and number, one
     * status line, one block per item with its indented add-ons, totals and payment status. It is
     * written as GB18030 bytes to every connected printer. The totals come from the last loadOrder
     * or onResume, so the receipt matches the pane.
     */
    private void printData() throws IOException {
        try {
            Integer newLines = 2;

            String space = "";
            for(int i = 0; i < newLines; i++){
                space += "\n";
            }
            String message = space + bizName + "\n";

            message += "Guest: " + selectedCustomerName + "\n";
            message+= "Number: " + selectedCustomerNumber + "\n";

            // The status line is chosen in order: scheduled time, then the selected order's ETA,
            // then missed, no pickup or canceled.
            if(selectedFutureValue != null){
                if(selectedIsDelivery) {
                    message += "Deliver at: "+selectedFutureValue+"\n";
                    message += "Delivery Address: "+selectedDeliveryAddress+"\n";
                }else {
                    message+= "Pickup At: "+selectedFutureValue+"\n";
                }
            }else if(etaValue != null){
                if(selectedIsDelivery){
                    message += "Deliver by: "+etaValue+"\n";
                    message += "Delivery Address: "+selectedDeliveryAddress+"\n";
                }else {
                    message += "ETA: "+etaValue+"\n";
                }
            }else if(selectedUserCancel){
                message += "Order Status: Order Missed\n";
            } else if(selectedOrderStatusValue.equals("fail")){
                message += "Order Status: No Pickup\n";
            }else if(selectedOrderStatusValue.equals("cancel")){
                message += "Order Status: Canceled\n";
            }


            message += "--------------------\n\n";
            // Unavailable items still print, with their "$0.00" price and any unavailable add-on
            // markers.
            for(int i = 0; i < itemNames.size(); i++){
                message += itemQuantities.get(i)+"   "+itemNames.get(i)+" - "+itemPrices.get(i)+"\n";
                if(!itemAddOns.get(i).equals("")) {
                    message += "    "+itemAddOnsPrint.get(i)+"\n";
                }

                message += "\n";
            }


            message += "SUBTOTAL:     "+roundTwoDecimals(cumulativeTotal)+"\n";
            message += "TAX:          "+roundTwoDecimals(tTotal)+"\n";
            message += "TOTAL DUE:    "+roundTwoDecimals(finalCost)+"\n\n\n";


            // A non-empty charge id is what marks the order as prepaid, as in the pane.
            if(selectedChargeId.equals("")){
                message += "Payment Status: Pay at pickup\n";
            }else{
                message += "Payment Status: PREPAID\n";
            }

            message += "--------------------\n\n\n";
            message += "THANKS FOR ORDERING ON NESS!\n";
            message += "ENJOY YOUR FOOD\n";

            message += "\n\n\n\n\n";

            globalOrderItem mApp = (globalOrderItem) getApplicationContext();

            for(OutputStream mmOutputStream: mApp.globalOutputStream){

                mmOutputStream.write(message.getBytes("GB18030"));

            }

        } catch (Exception e) {
            Toast.makeText(getBaseContext(), "Error. Reconnect the printer.", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    private void customerCancelAlert() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("You took more than 5 minutes to respond and customer canceled their order.");
        dialog.setCancelable(false);

        dialog.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //  Action for 'NO' Button
                dialog.cancel();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Called before the new order is inserted, so names.size()+1 counts it; exactly 1 gets the
     * singular label.
     */
    private void update_new_order_counter(){
        String new_orders = String.valueOf(names.size() + 1);
        order_pending_counter.setText(new_orders);

        if(!new_orders.equals("1")){
            order_pending_counter_subtitle.setText("NEW ORDERS");
        }else {
            order_pending_counter_subtitle.setText("NEW ORDER");
        }
    }

    /**
     * Two colour frames of 400 ms each, looped. The start is posted 100 ms later through
     * overlayHandler, so removeFlashing can still cancel it.
     */
    private void addFlashing() {
        showFlashing = true;
        new_order_overlay.setVisibility(View.VISIBLE);
        overlayAnimation = new AnimationDrawable();
        overlayHandler = new Handler();
        overlayAnimation.addFrame(new ColorDrawable(Color.parseColor("#ffb029")), 400);
        overlayAnimation.addFrame(new ColorDrawable(Color.parseColor("#ff9808")), 400);
        overlayAnimation.setOneShot(false);
        new_order_overlay.setBackground(overlayAnimation);
        overlayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayAnimation.start();
            }
        }, 100);
    }

    /**
     * Dismisses only the overlay; the alert sound keeps going until pauseSound.
     */
    public void remove_flash(View view) {
        removeFlashing();
    }
    private void removeFlashing(){
        showFlashing = false;
        new_order_overlay.setBackground(null);
        new_order_overlay.setVisibility(View.GONE);
        // Removing the overlayHandler's callbacks cancels a start still pending from addFlashing.
        if(overlayHandler != null) {
            overlayHandler.removeCallbacksAndMessages(null);
        }
        if(overlayAnimation != null) {
            overlayAnimation.stop();
        }

    }

    /**
     * The same pattern as addFlashing, for the response bar of a new order; removeFlashOptions
     * cancels a start still pending and clears the background.
     */
    private void flashOptions(){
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

    private void removeFlashOptions(){
        showResponseFlashing = false;
        responseBar.setBackgroundResource(0);
        if(responseBarHandler != null) {
            responseBarHandler.removeCallbacksAndMessages(null);
        }
        if(responseBarAnimation != null) {
            responseBarAnimation.stop();
        }
    }

    /**
     * The landscape replacement for the options menu, inflating the same menu resource and
     * handling the same items; unknown ids return false.
     */
    public void goToMenu(View view){
        final PopupMenu popup = new PopupMenu(this, menuButton);
        popup.getMenuInflater().inflate(R.menu.exit_orders, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.exitOrder:
                        AlertDialog.Builder dialog = new AlertDialog.Builder(bizOrder.this);
                        dialog.setMessage("Do you want to leave the page?");
                        dialog.setCancelable(true);
                        dialog.setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        removeFirebaseConnections();

                                        //destroy network and bluetooth listeners

                                        unregisterReceiver(networkChangeReceiver);
                                        if(killInternetTimer != null){
                                            killInternetTimer.cancel();
                                        }
                                        try {
                                            disconnectBT();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        pauseSound();

                                        finish();
                                    }
                                });

                        dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //  Action for 'NO' Button
                                dialog.cancel();
                            }
                        });
                        AlertDialog alert = dialog.create();
                        alert.show();
                        return true;
                    case R.id.orderSettings:
                        Intent settingIntent = new Intent(getApplicationContext(), settings.class);
                        startActivity(settingIntent);
                        return true;
                    case R.id.printer:
                        Intent printer = new Intent(getApplicationContext(), select_epson_printer.class);
                        startActivity(printer);
                        return true;
                    case R.id.viewMenu:
                        Intent menu = new Intent(getApplicationContext(), bizMenu.class);
                        menu.putExtra("menu", menuMap);
                        menu.putExtra("username", bizUsername);
                        startActivity(menu);
                        return true;
                    default:
                        return false;
                }
            }
        });


        popup.show();
    }

    /**
     * Passes the detail list and the screen width in pixels to
     * Utility.setListViewHeightBasedOnChildren after each change to the detail items.
     */
    private void setListViewHeight(){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenWidth = displaymetrics.widthPixels;
        Utility.setListViewHeightBasedOnChildren(orderDetailHorizontalListView, screenWidth);
    }

}
