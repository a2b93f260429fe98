/*
 * Checkout screen for the cart held in the shared application object (globalOrderItem): it shows
 * pickup or delivery details, computes the order total and checks the order, optionally charges a
 * saved card, and writes the order to Firebase. onCreate reads business and fee settings from
 * intent extras, builds per-item add-on text, and fills the parallel methods/selections lists that
 * user_order_place_order_adapter renders. onResume picks up address or payment changes made in
 * other screens. Placing an order runs through validation, an opening-hours check, reserving
 * orderId, an optional credits lookup, then chargeCC and saveOrder, or straight to saveOrder for
 * pay-later orders. showingOverlay blocks back navigation while a request is in flight.
 */
package co.bridera.ness.ness.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.finishViewController;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.search.maproute.TaskLoadedCallback;
import co.bridera.ness.ness.user_order_place_order_adapter;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class place_order extends AppCompatActivity implements OnMapReadyCallback, TaskLoadedCallback{

    /**
     * Shared application state: cart contents, subtotals, user profile, selected address and
     * payment choice, and the database root reference.
     */
    globalOrderItem mApp;
    /**
     * Business details and settings copied from the launching intent; orderId is filled in only
     * when an order is placed, and futureTime only when a later pickup time is picked.
     */
    String bizName, bizAddress, bizImgLink, adminId, bizUsername, curDeliveryAddress, tax, futureTime, finTime, bizPrice, bizNumber, bizCategories, todaysHours, latitude, longitude,
            orderId;

    /**
     * methods holds the row labels and selections the matching row values; the two lists are
     * index-aligned and shared with the adapter, so a row is updated by setting its index and then
     * calling notifyDataSetChanged.
     */
    ArrayList<String> methods = new ArrayList<>();
    ArrayList<String> selections = new ArrayList<>();
    /**
     * curPayNowSelected and curDeliverySelected cache the global choices so onResume can detect
     * changes; hasRemainingCredits is set by checkRemainingCredits and decides whether the coupon
     * and the credit records apply.
     */
    Boolean payLater, reqPay, orderNow = true, showingOverlay = false, usingCredits, curPayNowSelected = false, curDeliverySelected = false, futureDeliveryError = false, hasRemainingCredits = false;
    user_order_place_order_adapter adapter;
    /**
     * Money values are in dollars; tipAmountAsDouble starts at the middle tip option and is only
     * added to the total for delivery orders.
     */
    Double userLat, userLong, deliveryOrderMin = 0.0, totalDeliveryFee = 0.0, tipAmountAsDouble = 0.0, minOrder, creditCardFee=0.0;
    /**
     * orderCount is the summed item quantity of the cart, not the number of cart lines.
     */
    Integer lastCall, orderCount=0;

    View progressOverlay;
    TextView order_type_textView;
    ListView listView;
    Button placeOrderButton;
    GoogleMap mGoogleMap;

    /**
     * Row label templates: pickup uses three rows, delivery five, one of them a blank row with no
     * value.
     */
    ArrayList<String> defaultMethods = new ArrayList<>();
    ArrayList<String> deliveryMethods = new ArrayList<>();
    ArrayList<String> tipArray = new ArrayList<>();

    Boolean deliveryEnabled = false, deliveryOnly = false, sendToAdmin=false, nonRestaurant;
    String deliveryCompany = "", deliveryCompanyNumber = "", deliveryOrderMinString = "", flatFeeString = "";
    /**
     * Delivery pricing inputs for calculateDeliveryFee: distances are in miles, mileVar is the
     * step size in miles charged per perMile, and discountPercent is a fraction, such as 0.1 for
     * ten percent.
     */
    Double maxDistance = 0.0, flatFee = 0.0, baseDistance=0.0, perMile=0.0, mileVar=0.0, discountPercent=0.0;


    /**
     * Per-item add-on text, add-on price total and reward points, each with one entry per cart
     * line in cart order, so saveOrder can read them by the same index i.
     */
    final List<String> itemAddOns = new ArrayList<String>();
    final List<Double> itemAddOnPrices = new ArrayList<Double>();
    final List<Integer> itemPoints = new ArrayList<Integer>();

    /**
     * Up navigation is ignored while the progress overlay is up, so a charge or database write in
     * flight can't be abandoned halfway.
     */
    @Override
    public boolean onSupportNavigateUp(){
        if(!showingOverlay){
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed(){
        if(!showingOverlay) {
            super.onBackPressed();
        }
    }

    /**
     * Another screen (delivery address or payment method) may have changed the global choices;
     * this compares them with the cached copies and refreshes only the rows that changed.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Selections is empty until onCreate has built the rows, so nothing is synced before then.
        if(selections.size() > 0) {
            Boolean deliveryChanged = false;

            if (deliveryEnabled) {
                //check if delivery address changed
                if(!curDeliveryAddress.equals(mApp.globalCustomerDeliveryAddress)) {
                    curDeliveryAddress = mApp.globalCustomerDeliveryAddress;
                    if(curDeliveryAddress.equals("")) {
                        selections.set(0, "❗");
                    } else {
                        selections.set(0, curDeliveryAddress);
                    }
                    deliveryChanged = true;

                    // A new address changes the distance, so the fee must be recomputed before the
                    // total on the button is refreshed.
                    calculateDeliveryFee();//recalculate new total

                    Double newTotal = calculateOrderTotal(usingCredits);
                    placeOrderButton.setText("Place Order - " + Utility.roundTwoDecimals(newTotal));
                }
            }

            // The payment row can only change when the business both requires payment and allows
            // paying later; it is always the last row in both layouts.
            if (reqPay && payLater) {
                //check if payment method changed
                if (curPayNowSelected != mApp.selectedPayNow) {
                    if (mApp.selectedPayNow) {//payNow selected
                        selections.set(selections.size() - 1, mApp.myDefaultCC);
                    } else {
                        selections.set(selections.size() - 1, "Pay at Pickup  \u26a0\ufe0f");
                    }
                    curPayNowSelected = mApp.selectedPayNow;
                    deliveryChanged = true;
                }
            }

            if (deliveryChanged) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads every business and delivery setting from the intent, then builds the add-on data, the
     * map and the list rows, and finally shows the total on the button. setUpMethodsAndSelections
     * must run before calculateOrderTotal, because it sets the default tip the total uses.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_order);

        mApp = ((globalOrderItem) getApplicationContext());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
            bizAddress = extras.getString("bizAddress");
            bizImgLink = extras.getString("bizImg");
            adminId = extras.getString("adminId");
            tax = extras.getString("tax");
            bizPrice = extras.getString("price");
            bizNumber = extras.getString("number");
            bizCategories = extras.getString("categories");
            // Minutes before closing after which orders are refused; it is subtracted from each
            // phase end time in the hours checks.
            lastCall = extras.getInt("lastCall");
            todaysHours = extras.getString("hours");
            usingCredits = extras.getBoolean("usingCredits");
            latitude = extras.getString("lat");
            longitude = extras.getString("long");
            reqPay = extras.getBoolean("reqPay");
            payLater = extras.getBoolean("payLater");
            minOrder = extras.getDouble("minOrder");

            //delivery stuff
            deliveryEnabled = extras.getBoolean("deliveryEnabled");
            deliveryOnly = extras.getBoolean("deliveryOnly");
            sendToAdmin = extras.getBoolean("sendToAdmin");
            deliveryCompany = extras.getString("deliveryCompany");
            deliveryCompanyNumber = extras.getString("deliveryCompanyNumber");
            deliveryOrderMin = extras.getDouble("deliveryOrderMin");
            deliveryOrderMinString = extras.getString("deliveryOrderMinString");
            maxDistance = extras.getDouble("maxDistance");
            flatFee = extras.getDouble("flatFee");
            flatFeeString = extras.getString("flatFeeString");
            baseDistance = extras.getDouble("baseDistance");
            perMile = extras.getDouble("perMile");
            mileVar = extras.getDouble("mileVar");
            userLat = extras.getDouble("userLat");
            userLong = extras.getDouble("userLong");
            totalDeliveryFee = extras.getDouble("totalDeliveryFee");

            discountPercent = extras.getDouble("discountPercent");
            creditCardFee = extras.getDouble("creditCardFee");
            nonRestaurant = extras.getBoolean("nonRestaurant");
        }

        listView = findViewById(R.id.options_list);
        progressOverlay = findViewById(R.id.progress_overlay);
        order_type_textView = findViewById(R.id.order_type_textView);

        setTitle(bizName);

        // Pay-now defaults to whether the business requires payment, but when paying later is
        // allowed and no card is saved, pay-later is forced instead.
        mApp.selectedPayNow = reqPay;
        if(payLater){
            if(mApp.myDefaultCC.equals("")) {
                mApp.selectedPayNow = false; //not possible to have saved card
            }
        }

        curPayNowSelected = mApp.selectedPayNow;
        curDeliverySelected = mApp.globalDeliverySelected;
        curDeliveryAddress = mApp.globalCustomerDeliveryAddress;

        defaultMethods.add("Pickup At");
        defaultMethods.add("Pickup Time");
        defaultMethods.add("Payment Method");

        deliveryMethods.add("Deliver To");
        deliveryMethods.add("");//spot for future time that we set in listView
        deliveryMethods.add("Deliver Time");
        deliveryMethods.add("Driver Tip");
        deliveryMethods.add("Payment Method");

        //check if any addons on menu item and if so then concatenate them to string
        int addedCountCurrentOrder = 0;
        // Each cart line is a map with at least points, quantity and, optionally, addOn (section
        // name to option map) and addOnSections (ordered section names); the text is built in
        // section order.
        for(Map item : mApp.globalCurrentOrder) {
            itemPoints.add(
                    Integer.parseInt(item.get("points").toString())
            );

            addedCountCurrentOrder += Integer.valueOf(item.get("quantity").toString());

            Double curAddOnPrice = 0.0;
            String curAddOns = "";
            if (item.get("addOn") != null && item.get("addOn") instanceof Map) {
                //get map of listed addOns
                Map itemAddOnMap = (Map) item.get("addOn");
                //check if id for sections is correct type **DB check
                if (item.get("addOnSections") instanceof List) {
                    //iterate through addOn sections
                    List<String> addOnSections = (List<String>) item.get("addOnSections");
                    for (String s : addOnSections) {
                        if (itemAddOnMap.get(s) != null) {
                            //get options for each section
                            Map<String, String> options = (Map) itemAddOnMap.get(s);
                            int curIndex = 0;
                            //concatenate each option for section
                            for (Map.Entry<String, String> o : options.entrySet()) {
                                // Free options are listed by name only; priced options show their
                                // price in parentheses and add it to the line's add-on total. For
                                // example, a "Size" section with {"Large": "$1.50"} gives "Size:
                                // Large ($1.50)" and adds 1.50.
                                if (o.getValue().equals("$0.00")) {
                                    curAddOns = curAddOns + s + ": " + o.getKey();
                                } else {
                                    curAddOns = curAddOns + s + ": " + o.getKey() + " (" + o.getValue() + ")";
                                    // substring(1) drops the leading currency sign from a value
                                    // such as "$1.50" before parsing it.
                                    curAddOnPrice += Double.valueOf(o.getValue().substring(1));
                                }
                                // A newline goes between options but not after the last one in a
                                // section, so sections stay on separate, unpadded lines.
                                if (curIndex < (options.size() - 1)) {
                                    curAddOns += "\n";
                                }
                                curIndex++;
                            }
                            //separate sections
                            if (!s.equals(addOnSections.get(addOnSections.size() - 1))) {
                                curAddOns += "\n";
                            }
                        }
                    }
                    //concatenate final curAddOns list
                    curAddOns = curAddOns + "\nIf Unavailable: Contact me";
                }
            }
            //an item with NO ADD-ON gets an empty entry, so these lists line up with the order
            itemAddOnPrices.add(curAddOnPrice);
            itemAddOns.add(curAddOns);
        }
        // The total quantity is kept for the payment-method screen and the finish screen.
        orderCount = addedCountCurrentOrder;
        //initialize map
        initMap();
        //initialize adapter and set ListView data
        setUpMethodsAndSelections();

        //send data to our place order adapter
        Double newTotal = calculateOrderTotal(usingCredits);
        placeOrderButton = findViewById(R.id.place_order_button);
        placeOrderButton.setText("Place Order - " + Utility.roundTwoDecimals(newTotal));
    }

    /**
     * Builds the row lists for the chosen mode. Delivery gives [address, blank, time, tip,
     * payment] and pickup gives [business address, time, payment], so the payment row is always
     * last, while the time row is index 2 for delivery and index 1 for pickup.
     */
    private void setUpMethodsAndSelections() {
        //ordered list of tip options
        tipArray.add("$4.00");
        tipArray.add("$5.00");
        tipArray.add("$6.00");
        tipArray.add("Other");
        //check if delivery selected to add delivery array methods and selections
        if(mApp.globalDeliverySelected){
            methods.addAll(deliveryMethods);//add method names
            order_type_textView.setText("Delivery Details");
            if (mApp.globalCustomerDeliveryAddress.equals("")) {
                selections.add("❗");
            } else {
                selections.add(mApp.globalCustomerDeliveryAddress);
            }
            selections.add("");
        } else {
            methods.addAll(defaultMethods);
            order_type_textView.setText("Pickup Details");
            selections.add(bizAddress);
        }

        //set time text
        Integer orderTimeInt = 0;
        if(mApp.getGlobalCurrentOrderCount() != null){
            orderTimeInt = mApp.getGlobalCurrentOrderCount();
        }
        String lowerTimeVar = Integer.toString(5*orderTimeInt);
        String higherTimeVar = Integer.toString(5*(orderTimeInt + 1));

        if(mApp.globalDeliverySelected) {//add 30 extra minutes for delivery orders
            lowerTimeVar = Integer.toString(5*orderTimeInt + 30);
            higherTimeVar = Integer.toString(5*(orderTimeInt + 1) + 30);
        }

        String fullTimeText =  "ASAP (" + lowerTimeVar + "-" + higherTimeVar + ") mins";
        // finTime keeps the ASAP text so the time picker's ASAP button can restore it.
        finTime = fullTimeText;

        selections.add(fullTimeText);

        // The middle tip option ("$5.00") is the default; its value is parsed even for pickup, but
        // only the delivery total adds it.
        String centerTipText = tipArray.get(1);
        tipAmountAsDouble = Double.valueOf(centerTipText.substring(1));//"$x.00" to doubleValue
        //add default tip if delivery
        if(mApp.globalDeliverySelected) {
            selections.add(centerTipText);
        }
        if(mApp.selectedPayNow){
            selections.add(mApp.myDefaultCC);
        } else if(mApp.globalDeliverySelected) {
            selections.add("Pay at Delivery  \u26a0\ufe0f");
        } else {
            selections.add("Pay at Pickup  \u26a0\ufe0f");
        }

        adapter = new user_order_place_order_adapter(this, methods, selections, futureDeliveryError, tipArray);
        listView.setAdapter(adapter);
        // Row taps: the address row opens the delivery address screen only in delivery mode. In
        // pickup mode the second-to-last index is the time row and opens the time picker; in
        // delivery mode that index is the tip row, and the guard leaves it without action. The
        // last row opens payment method selection only when paying later is allowed.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(i == 0 && curDeliverySelected) {//allow delivery address editing
                    Intent intent = new Intent(getApplicationContext(), deliveryAddress.class);
                    intent.putExtra("viewOnly", true);
                    intent.putExtra("maxDistance", maxDistance);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("long", longitude);
                    startActivity(intent);
                } else if(i == selections.size() - 2) {//time
                    if(!mApp.globalDeliverySelected) {//allow future pickup ordering
                        showTimePicker();
                    }
                } else if(i == selections.size() - 1) {//payment method
                    if(reqPay && payLater) {
                        Intent intent = new Intent(getApplicationContext(), payment_method.class);
                        intent.putExtra("type", 0);
                        intent.putExtra("itemCount", orderCount);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    /**
     * Updates the delivery tip. A tip text of "0.0" asks for a custom amount in a dialog; anything
     * else is a "$x.00" option parsed after its first character. Either way the total on the
     * button and tip row 3 are refreshed.
     */
    public void changeTipAmount(String tipText) {
        if(tipText.equals("0.0")) {//user picked other
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.requestFocus();
            alert.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // An empty input leaves the tip unchanged; the numeric-decimal input type
                    // limits what can be typed, so the parse sees only digits and a decimal point.
                    if(!input.getText().toString().equals("")) {
                        //get string input and convert to double
                        tipAmountAsDouble = Double.valueOf(input.getText().toString());
                        //send data to our place order adapter
                        Double newTotal = calculateOrderTotal(usingCredits);
                        placeOrderButton.setText("Place Order - " + Utility.roundTwoDecimals(newTotal));
                        //Update UI of selections list for tip amount
                        selections.set(3, Utility.roundTwoDecimals(tipAmountAsDouble));
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //do nothing
                }
            });

            AlertDialog dialog = alert.create();
            dialog.setTitle("Tip Your Driver");
            dialog.setMessage("How much would you like to tip your driver?");
            // Set up the input
            dialog.setView(input);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();

        } else {//$x.00 tip amount chosen
            //convert "$x.00" to doubleValue
            tipAmountAsDouble = Double.valueOf(tipText.substring(1));
            //send data to our place order adapter
            Double newTotal = calculateOrderTotal(usingCredits);
            placeOrderButton.setText("Place Order - " + Utility.roundTwoDecimals(newTotal));
            //Update UI of selections list for tip amount
            selections.set(3, Utility.roundTwoDecimals(tipAmountAsDouble));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Button handler for placing the order. The checks run in order and the first that fails shows
     * its alert and stops: a future delivery time, the delivery minimum, an empty delivery
     * address, and a delivery that isn't prepaid. Then it checks that the business is open at this
     * moment before any payment or write.
     */
    public void place_order(View view) {
        if(futureDeliveryError) {
            //delivery orders must be ASAP
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delivery order must be ASAP");
            builder.setCancelable(true);
            builder.setPositiveButton(""
                    + "Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if(curDeliverySelected && mApp.globalCurrentOrderSubtotal < deliveryOrderMin){
            //delivery minimum not met
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The delivery minimum for " + bizName + " is " + Utility.roundTwoDecimals(deliveryOrderMin)  + " excluding fees.");
            builder.setCancelable(true);
            builder.setPositiveButton(""
                    + "\u2190"+ "    Menu",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToMenu();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if(curDeliverySelected && curDeliveryAddress.equals("")){
            //address cannot be blank
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delivery address cannot be empty.");
            builder.setCancelable(true);
            builder.setPositiveButton("Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if(curDeliverySelected && !curPayNowSelected){
            //delivery orders must be prepaid
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Delivery orders must be prepaid.");
            builder.setCancelable(true);
            builder.setPositiveButton("Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            //Current time
            Calendar c = Calendar.getInstance();
            c.setTime(c.getTime());
            // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one indexes the day-name
            // array.
            Integer dayOfWeek = c.get(Calendar.DAY_OF_WEEK); //1 - 7, starting at Sunday
            String[] dayStringArray = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

            Integer isBizOpen = 0;//closed = 0, open = 1
            //current time in terms of minutes
            Integer currTimeInt = splitTime(new SimpleDateFormat("H:mm").format(new Date()));
            Integer startTimeInt;
            Integer endTimeInt;
            //get current day's hours
            if(mApp.allPhaseHours.containsKey(dayStringArray[dayOfWeek - 1])) {

                String[] loopString = mApp.allPhaseHours.get(dayStringArray[dayOfWeek - 1]).split("\\|");
                for (String s: loopString) {
                    String[] phaseNewArray = s.split(",");
                    startTimeInt = splitTime(phaseNewArray[0]);
                    //last call conversion for end time
                    endTimeInt = splitTime(phaseNewArray[1]) - lastCall;

                    if(currTimeInt>= startTimeInt && currTimeInt< endTimeInt){
                        //current time is within an open phase
                        isBizOpen = 1;
                        break;
                    }
                }
            }

            // Orders also need globalBizResponse to be true. The key from push().getKey() is
            // generated on the client without writing anything, and it becomes the shared id for
            // every path saveOrder writes and for the referral credit.
            if(isBizOpen == 1 && mApp.globalBizResponse) {
                //reserve an order id in the DB
                orderId = mApp.mDatabase.child("order").push().getKey();

                if(mApp.selectedPayNow) {
                    // The minimum-order check applies only to pay-now orders, and a saved card is
                    // required before charging.
                    if(mApp.globalCurrentOrderSubtotal >= minOrder) {
                        if(mApp.myDefaultCC.equals("")){
                            vibrate();
                            Toast.makeText(this, "Add Payment Method", Toast.LENGTH_LONG).show();
                        } else {
                            // With credits in use, the credits lookup runs first and then calls
                            // chargeCC itself, so hasRemainingCredits is set before the total is
                            // computed.
                            if(usingCredits){
                                //check remaining credits and then charge
                                checkRemainingCredits();
                            } else {
                                chargeCC();
                            }
                        }

                    } else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage("The minimum order requirement is " + Utility.roundTwoDecimals(minOrder) + ".");
                        builder.setCancelable(true);
                        builder.setPositiveButton(""
                                + "Okay",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } else {
                    // Pay-later orders skip the charge: an empty chargeId and a zero penny total
                    // mark the order as not prepaid in saveOrder.
                    animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                    showingOverlay = true;

                    saveOrder("",0);
                }

            } else {
                //pop-up alert that store is no longer accepting orders
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(bizName + "  is no longer accepting orders for today.");
                builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        cleanOrder();
                        Intent intent = new Intent(getApplicationContext(), business_info.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("name", bizName);
                        intent.putExtra("address", bizAddress);
                        intent.putExtra("price", bizPrice);
                        intent.putExtra("imgLink", bizImgLink);
                        intent.putExtra("categories", bizCategories);
                        intent.putExtra("username", bizUsername);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Charges the saved customer through HerokuService's chargePayment endpoint for the total in
     * cents and USD, then saves the order with the returned charge id. A failed response or
     * network failure only hides the overlay; a response body that can't be read or parsed shows
     * the payment-received toast and no order is saved.
     */
    private void chargeCC() {

        animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
        showingOverlay = true;

        // The coupon argument is hasRemainingCredits, so the one-dollar discount applies only when
        // the credits lookup found unspent credits.
        Double newTotal = calculateOrderTotal(hasRemainingCredits);
        final Integer pennyTotal = convertToPenny(newTotal);

        //Sending request to Heroku
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build();

        //service for the Heroku endpoints
        HerokuService service = retrofit.create(HerokuService.class);

        Call<ResponseBody> call = service.chargePayment(mApp.myStripeId, pennyTotal, "USD");

        call.enqueue(new Callback<ResponseBody>() {
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // response.isSuccessful() is true if the response code is 2xx
                if (response == null || !response.isSuccessful()) {
                    animateView(progressOverlay, View.GONE, 0f, 200);
                    showingOverlay = false;
                } else {

                    String s = null;
                    try {
                        s = response.body().string();

                        try {
                            JSONObject reader = new JSONObject(s);
                            // The charge id is read from the "id" field of the JSON response and
                            // stored on the order as chargeId.
                            String chargeId = reader.get("id").toString();

                            // A pending referral is recorded and rewarded only after a successful
                            // charge. It is then cleared from preferences and from memory so it is
                            // used once.
                            if (!mApp.appliedFriendCode.equals("") && !mApp.appliedFriendId.equals("")) {//check if referrer code was applied
                                //save referral
                                saveMyReferral(mApp.appliedFriendId, mApp.appliedFriendCode);
                                //give credits to friend
                                giveCreditsToFriend(mApp.appliedFriendId);

                                //delete friend code and id
                                SharedPreferences mPrefs = getSharedPreferences("MyDetails", MODE_PRIVATE);
                                SharedPreferences.Editor editor = mPrefs.edit();
                                editor.putString("friendCode", null);
                                editor.putString("friendId", null);
                                editor.apply();

                                mApp.appliedFriendId = "";
                                mApp.appliedFriendCode = "";
                            }

                            saveOrder(chargeId, pennyTotal);

                        } catch(JSONException e){
                            e.printStackTrace();
                            animateView(progressOverlay, View.GONE, 0f, 200);
                            showingOverlay = false;
                            Toast.makeText(place_order.this, "Payment received, but the order could not be placed.", Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        animateView(progressOverlay, View.GONE, 0f, 200);
                        showingOverlay = false;
                        Toast.makeText(place_order.this, "Payment received, but the order could not be placed.", Toast.LENGTH_LONG).show();
                    }

                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                animateView(progressOverlay, View.GONE, 0f, 200);
                showingOverlay = false;
            }
        });

    }

    /**
     * Sets totalDeliveryFee to flatFee plus perMile for each mileVar step beyond baseDistance,
     * rounding any partial step up. Without customer coordinates (either is 0.0) only the flat fee
     * is charged.
     */
    private void calculateDeliveryFee() {
        Double rLat = Double.valueOf(latitude);
        Double rLong = Double.valueOf(longitude);
        //Calculate Total Delivery Fee in Miles
        Double dMileMult= 0.0;//"Plus 'perMile' rate for each additional mile"
        //get distance from user to restaurant:
        if(mApp.globalCustomerDeliveryLat != 0.0 && mApp.globalCustomerDeliveryLong != 0.0) {
            Double Distance = Double.valueOf(distanceToRestaurant(rLat, rLong, mApp.globalCustomerDeliveryLat, mApp.globalCustomerDeliveryLong));//in meters convert to miles
            // Dividing meters by 161, rounding and dividing by ten gives miles to one decimal
            // place. For example, 8047 m / 161 ≈ 49.98, which rounds to 50 and gives 5.0 miles.
            Distance = Math.round(Distance / 161.0) / 10.0;
            //calculate based on user Distance
            if (Distance < baseDistance) {
                //no additional fee
            } else {
                // Example: 5.3 miles with baseDistance 3 and mileVar 2 leaves 2.3 miles;
                // floor(2.3/2) = 1 and the remainder 0.3 > 0 adds one more step, so the fee is
                // flatFee + 2·perMile.
                dMileMult = Distance - baseDistance;

                dMileMult = Math.floor(dMileMult/mileVar);
                if(((Distance - baseDistance) % mileVar) > 0.0){
                    dMileMult += 1.0;//give user leeway add +1 when order has any fractional distance left over (ie. 6.2miles for 2mileVar increment)
                }
            }
        }

        //Summing the Total Delivery Fee
        totalDeliveryFee = flatFee + perMile*dMileMult;//calculate delivery fee based on number of miles
    }

    /**
     * Total in dollars. Taxed items plus the delivery fee are taxed at the business rate; untaxed
     * items, the card fee and, for delivery, the tip are added without tax. Then the percent
     * discount on the full subtotal and the optional one-dollar coupon are subtracted. Example:
     * subtotal 20 with 5 untaxed, tax "8", fee 3, card fee 0.5 and tip 5 gives (15+3)·1.08 + 5 +
     * 0.5 + 5 = 29.94; a 0.1 discount takes off 2.00, giving 27.94, and the coupon gives 26.94.
     */
    private Double calculateOrderTotal(Boolean couponApplied){
        //Calculate Totals
        Double subTotal = mApp.globalCurrentOrderSubtotal;
        Double untaxedTotal = mApp.globalCurrentOrderSubtotalUntaxed;//untaxed part of the order subtotal
        Double taxedTotal = (mApp.globalCurrentOrderSubtotal - untaxedTotal);//only get the taxed amount of items
        // The tax extra is a percentage string such as "8", turned into the rate 0.08.
        Double taxRate = Double.parseDouble(tax)/100.0;
        Double orderTotalNew;
        if(curDeliverySelected){
            orderTotalNew = (taxedTotal + totalDeliveryFee)*(taxRate+1) + (untaxedTotal + creditCardFee + tipAmountAsDouble);//taxed items + delivery fee with tax, plus untaxed items, card fee and tip
        } else {
            orderTotalNew = (taxedTotal + totalDeliveryFee)*(taxRate+1) + (untaxedTotal + creditCardFee);//taxed items + delivery fee with tax, plus untaxed items and card fee
        }

        Double orderDiscount = 0.0;
        Double couponMinus = 0.0;
        Double newTotal;
        if(discountPercent > 0.0) {//apply discount
            orderDiscount = subTotal * discountPercent;
            newTotal = orderTotalNew - orderDiscount;
        } else{//if no percent discount returns new total from above
            newTotal = orderTotalNew;
        }

        //COUPON CODE $1.00 APPLIED (if applicable) if order > 5.00
        if(couponApplied && reqPay && subTotal > 5.0){
            couponMinus = 1.0;
            newTotal = newTotal - couponMinus;
        }

        return newTotal;
    }

    /**
     * Builds every record for the order and writes them in one updateChildren call, so the user,
     * business and all-orders entries are written together or not at all. On success it clears the
     * cart and opens the finish screen; on failure it shows a toast, and any card charge already
     * made stays in place.
     */
    private void saveOrder(String chargeId, Integer pennyTotal){

        //move to orders on firebase
        List orderList = mApp.globalCurrentOrder;
        //Combining single item data into one large map
        Map<String,Object> multiItemData = new HashMap<String,Object>();

        HashMap<String, Object> orderItemIds = new HashMap<>();
        // Each cart line gets a fresh "item" key, which links its full detail under the order to
        // its stock-tracking entry under the user's previous orders.
        for(int i = 0; i< orderList.size(); i++) {
            //Get an ID from the DB for each item under "item"
            String pushString = mApp.mDatabase.child("item").push().getKey();
            //create map for single order item using setValue
            Map<String, Object> orderVal = new HashMap<>();
            orderVal.put("name", ((Map)orderList.get(i)).get("name"));
            orderVal.put("cost", ((Map)orderList.get(i)).get("price"));
            orderVal.put("quantity", ((Map)orderList.get(i)).get("quantity").toString());
            orderVal.put("sectionId", ((Map)orderList.get(i)).get("sectionId").toString());
            orderVal.put("itemId", ((Map)orderList.get(i)).get("itemId").toString());
            orderVal.put("sectionName", ((Map)orderList.get(i)).get("sectionName").toString());
            orderVal.put("sectionIndex", ((Map)orderList.get(i)).get("sectionIndex").toString());
            //ADD ON - add to order item "addOns" section
            if (!itemAddOns.get(i).equals("")) {
                orderVal.put("addOns", itemAddOns.get(i));
                orderVal.put("addOnPrices", itemAddOnPrices.get(i));
            }
            //REWARD - add to order item if point count >0
            if (itemPoints.get(i) > 0) {
                orderVal.put("points", itemPoints.get(i));
            }
            // The cart's "tax" flag is cast to Boolean, so each cart line must carry it; only
            // untaxed items record it.
            if (!(Boolean) ((Map) orderList.get(i)).get("tax")) {
                orderVal.put("tax", false);
            }

            //add newly created map to mapped list
            multiItemData.put(pushString, orderVal);


            //add soldOut data
            HashMap<String, ArrayList<String>> addOnIds = (HashMap<String, ArrayList<String>>)((Map)orderList.get(i)).get("addOnId");
            HashMap<String, Object> soAddOnFinalData = new HashMap<>();
            for(Map.Entry<String, ArrayList<String>> entry : addOnIds.entrySet()) {
                //iterate through arraylist and collect the options
                HashMap<String, Boolean> options = new HashMap<>();
                for(String oid: entry.getValue()) {
                    options.put(oid, true);
                }
                HashMap<String, Object> sectionInnerData = new HashMap<>();
                sectionInnerData.put("options", options);

                soAddOnFinalData.put(entry.getKey(), sectionInnerData);
            }


            HashMap<String, Object> orderIdInnerData = new HashMap<>();
            orderIdInnerData.put("addOn", soAddOnFinalData);
            orderIdInnerData.put("quantity", Integer.valueOf(((Map)orderList.get(i)).get("quantity").toString()));
            orderIdInnerData.put("sectionId", ((Map)orderList.get(i)).get("sectionId").toString());
            orderIdInnerData.put("itemId", ((Map)orderList.get(i)).get("itemId").toString());
            orderIdInnerData.put("soldOut", 0);

            orderItemIds.put(pushString, orderIdInnerData);
        }

        /*
        new ORDER (single result for each different order (1 item, 2 item, etc) */
        Double taxRate = Double.parseDouble(tax)/100.0;
        HashMap<String, Object> orderObj = new HashMap<>();
        orderObj.put("timestamp", ServerValue.TIMESTAMP);
        orderObj.put("order", multiItemData);
        orderObj.put("status", "new");
        orderObj.put("tax", taxRate);

        Boolean orderPrepaid = false;
        // A non-empty chargeId marks the order as prepaid and stores the charged cents; pay-later
        // orders keep pennyTotal only in the all-orders record, where it is 0.
        if(!chargeId.equals("")) {
            orderObj.put("chargeId", chargeId);
            orderObj.put("pennyTotal", pennyTotal);
            orderPrepaid = true;
        }


        HashMap<String, Object> deliveryOrderObj = new HashMap<>();
        if (mApp.globalDeliverySelected) {
            orderObj.put("deliveryAddress", mApp.globalCustomerDeliveryAddress);
            orderObj.put("deliveryCity", mApp.globalCustomerDeliveryCityState);
            orderObj.put("deliveryFee", totalDeliveryFee);
            orderObj.put("tip", Utility.roundTwoDecimals(tipAmountAsDouble));

            // Optional delivery instructions are read from a static field on the adapter and
            // stored only when non-empty.
            String tempOptDeliv = user_order_place_order_adapter.optDelivery;
            if(!tempOptDeliv.equals("")){

                orderObj.put("deliverySpec", tempOptDeliv);
            }


            // For delivery handled by a separate delivery admin, the customer and business details
            // go into the order itself, and deliveryOrderObj points to the same map. So entries
            // added to orderObj later, such as futureOrder, appear in it too.
            if(sendToAdmin) {//if third party company
                orderObj.put("name", mApp.myName);
                orderObj.put("img", mApp.myImgLink);
                orderObj.put("id", mApp.myID);
                orderObj.put("number", mApp.myNumber);
                orderObj.put("bizName", bizName);
                orderObj.put("bizUsername", bizUsername);
                orderObj.put("bizAddress", bizAddress);
                orderObj.put("bizNumber", bizNumber);
                //deliveryOrderObj created
                deliveryOrderObj = orderObj;
            }
        }
        // orderNow is false only after a valid future pickup time was picked in showTimePicker.
        if (!orderNow) { //Future time ordering
            orderObj.put("futureOrder", futureTime);
        }

        /*datacodes (used): order (spot to put in order list), timestamp*/
        HashMap<String, Object> userSubsetObj = new HashMap<>();
        userSubsetObj.put("order", orderItemIds);
        userSubsetObj.put("timestamp", ServerValue.TIMESTAMP);

        /*datacodes (used): order (stores .update complete obj), timestamp, name, img, number, bizname, bizNumber*/
        HashMap<String, Object> orderRestaurantObj = new HashMap<>(orderObj);
        orderRestaurantObj.put("name", mApp.myName);
        orderRestaurantObj.put("img", mApp.myImgLink);
        orderRestaurantObj.put("id", mApp.myID);
        orderRestaurantObj.put("number", mApp.myNumber);
        orderRestaurantObj.put("totalPoints", mApp.rewardCount);
        orderRestaurantObj.put("nonRestaurant", nonRestaurant);

        /*datacodes (used): order (stores .update complete obj), status, timestamp,
        pennyTotal, tax, img, bizUsername, bizName, credits, number, bizNumber*/
        Map<String, Object> orderUserObj = new HashMap<>(orderObj);
        orderUserObj.put("bizName", bizName);
        orderUserObj.put("bizUsername", bizUsername);
        orderUserObj.put("img", bizImgLink);
        orderUserObj.put("number", bizNumber);

        orderRestaurantObj.put("nonRestaurant", nonRestaurant);

        // When a credit is used, both order copies carry credits = 1 and one credit is recorded as
        // spent under the same orderId.
        if(hasRemainingCredits) {//add credits to user order object
            orderUserObj.put("credits", 1);
            orderRestaurantObj.put("credits", 1);
        }

        /*DataCodes (used): status, timestamp, userId, bizName, bizNumber, userName, pennyTotal, bizUsername
        */
        Map<String, Object> allOrderBase = new HashMap<>();
        allOrderBase.put("bizName", bizName);
        allOrderBase.put("bizUsername", bizUsername);
        allOrderBase.put("timestamp", ServerValue.TIMESTAMP);
        allOrderBase.put("bizNumber", bizNumber);
        allOrderBase.put("status", "new");
        allOrderBase.put("userId", mApp.myID);
        allOrderBase.put("userName", mApp.myName);
        allOrderBase.put("tax", taxRate);
        allOrderBase.put("pennyTotal", pennyTotal);


        //Performing all the updates at once (map of objects to update tree)
        Map<String, Object> childUpdates = new HashMap<>();
        // All paths share orderId, so the user copy, the all-orders summary and the business or
        // delivery-company copy can be joined by key.
        childUpdates.put("users/" + mApp.myID + "/previousOrders/" + bizUsername + "/" + orderId, userSubsetObj);
        childUpdates.put("userOrders/" + mApp.myID + "/" + orderId, orderUserObj);
        childUpdates.put("allOrders/" + orderId, allOrderBase);

        // A delivery order goes to the delivery company's queue instead of the business's order
        // list when sendToAdmin is set and a company is named; the admin is also texted.
        if (mApp.globalDeliverySelected && sendToAdmin && !deliveryCompany.equals("")) {//if third party company
            childUpdates.put("deliveryOrders/" + deliveryCompany + "/" + orderId, deliveryOrderObj);
            sendTextToDeliveryAdmin(deliveryCompanyNumber, "NESS ORDER: New delivery order for " + bizName + ".");
        } else {
            childUpdates.put("orders/" + bizUsername + "/" + orderId, orderRestaurantObj);
        }
        if(hasRemainingCredits) {//delete a credit from user if credits applied
            HashMap<String, Object> creditObj = new HashMap<>();
            creditObj.put("amount", 1);
            creditObj.put("timestamp", ServerValue.TIMESTAMP);

            childUpdates.put("credits/"+mApp.myID+"/spend/"+orderId, creditObj);
        }
        //Actual Update
        final Boolean finalOrderPrepaid = orderPrepaid;
        mApp.mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference ref) {
                // on success, move to the finish screen
                if (databaseError == null) {
                    animateView(progressOverlay, View.GONE, 0f, 200);
                    showingOverlay = false;

                    cleanOrder();

                    Intent intent = new Intent(getApplicationContext(), finishViewController.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("name", bizName);
                    intent.putExtra("address", bizAddress);
                    intent.putExtra("price", bizPrice);
                    intent.putExtra("imgLink", bizImgLink);
                    intent.putExtra("categories", bizCategories);
                    intent.putExtra("username", bizUsername);
                    intent.putExtra("number", bizNumber);
                    intent.putExtra("lat", latitude);
                    intent.putExtra("long", longitude);
                    intent.putExtra("paid", finalOrderPrepaid);

                    // The finish screen gets the text "null" rather than a null extra when no
                    // future time was picked.
                    if(futureTime == null){
                        intent.putExtra("futureTime", "null");
                    } else {
                        intent.putExtra("futureTime", futureTime);
                    }

                    intent.putExtra("customerAddress", mApp.globalCustomerDeliveryAddress);
                    intent.putExtra("customerAddressCity", mApp.globalCustomerDeliveryCityState);
                    intent.putExtra("itemCount", orderCount);
                    intent.putExtra("userLat", userLat);
                    intent.putExtra("userLong", userLong);
                    startActivity(intent);
                } else {
                    animateView(progressOverlay, View.GONE, 0f, 200);
                    showingOverlay = false;
                    Toast.makeText(place_order.this, "The order could not be placed.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Lets a pickup order be scheduled for later today. The picked time must be more than 25
     * minutes ahead and inside an open phase of today's hours, less lastCall; otherwise the phone
     * vibrates, a toast is shown and nothing changes. The neutral ASAP button resets the order to
     * immediate.
     */
    private void showTimePicker() {
        final Calendar c = Calendar.getInstance();
        int initHour = c.get(Calendar.HOUR_OF_DAY);
        int initMinute = c.get(Calendar.MINUTE);
        TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // isShown filters out the time-set callback when the picker view is no longer on
                // screen.
                if (view.isShown()) {
                    //user set time in terms of minutes
                    Integer userTimeMin = splitTime(hourOfDay+":"+minute);
                    //current time in terms of minutes
                    String currTime = new SimpleDateFormat("H:mm").format(new Date());
                    Integer currTimeMin = splitTime(currTime);
                    String amPm = "AM";//placeholder value
                    // The hour is turned into 12-hour form only for display and futureTime; both
                    // checks use minutes since midnight.
                    if(hourOfDay >= 12){
                        amPm = "PM";
                        if(hourOfDay > 12){
                            hourOfDay -= 12;
                        }
                    }

                    //make sure user time is ahead
                    if(currTimeMin >= (userTimeMin-25)) {//user needs to choose at least 25 minutes ahead for order to process
                        vibrate();
                        //show client error and return
                        Toast.makeText(place_order.this, "Order time must be at least 25 minutes ahead.", Toast.LENGTH_LONG).show();
                    } else {
                        Date d = c.getTime();
                        c.setTime(d);
                        Integer dayOfWeek = c.get(Calendar.DAY_OF_WEEK); //1 - 7, starting at Sunday
                        String[] dayStringArray = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

                        Integer isBizOpen = 0;//closed = 0, open = 1
                        Integer startTimeInt;
                        Integer endTimeInt;
                        //get current day's hours
                        if(mApp.allPhaseHours.containsKey(dayStringArray[dayOfWeek - 1])) {

                            String[] loopString = mApp.allPhaseHours.get(dayStringArray[dayOfWeek - 1]).split("\\|");
                            for (String s: loopString) {
                                String[] phaseNewArray = s.split(",");
                                startTimeInt = splitTime(phaseNewArray[0]);
                                //last call conversion for end time
                                endTimeInt = splitTime(phaseNewArray[1]) - lastCall;

                                if(userTimeMin>= startTimeInt && userTimeMin< endTimeInt){
                                    //user time is within an open phase
                                    isBizOpen = 1;
                                    break;
                                }
                            }
                        }



                        String minText = String.valueOf(minute);
                        if(minute < 10){
                            minText = "0" + minute;
                        }

                        // Row 1 is the pickup time row; futureTime is what saveOrder stores as
                        // futureOrder.
                        if(isBizOpen == 1) {
                            orderNow = false;
                            futureTime = hourOfDay + ":" + minText + " " + amPm;
                            //Update order type fields
                            selections.set(1, hourOfDay + ":" + minText + " " + amPm);
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            vibrate();
                            //show client error and return
                            Toast.makeText(place_order.this, bizName + " is unavailable for ordering at " + hourOfDay + ":" + minText + " " + amPm, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        };

        // The final false selects the 12-hour picker; it opens at the current time.
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, myTimeListener, initHour, initMinute, false);

        timePickerDialog.setTitle("Choose Time:");
        timePickerDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        timePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL,"ASAP", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                orderNow = true;
                //Update order type fields
                selections.set(1, finTime);
                adapter.notifyDataSetChanged();
            }
        });

        timePickerDialog.show();
    }

    /**
     * Converts dollars to whole cents by rounding to the nearest cent, for example 23.47 becomes
     * 2347; this is the amount sent to the charge endpoint.
     */
    Integer convertToPenny(double amount) {
        Integer finalPennyTotal = (int) Math.round((amount*100));

        return finalPennyTotal;
    }

    /**
     * Turns "H:mm" or "h:mm AM/PM" into minutes since midnight. For example, "1:30 PM" gives
     * 13·60+30 = 810, "12:15 AM" gives 15 and "9:05" gives 545. Input without a colon or with a
     * non-numeric part throws.
     */
    private Integer splitTime(String time) {
        String[] timeArray = time.split(":");
        String[] minArray = timeArray[1].split(" ");
        Integer hour = Integer.valueOf(timeArray[0]);
        if(minArray.length == 2) {
            if (minArray[1].equals("PM") && hour != 12) {
                hour += 12;
            }
            if (minArray[1].equals("AM") && hour == 12) {
                hour = 0;
            }
        }
        Integer minute = Integer.valueOf(minArray[0]);

        Integer finalTime = (hour * 60) + minute;

        return finalTime;
    }

    /**
     * Requests the map asynchronously; onMapReady runs once it is available, and nothing happens
     * if the layout has no map fragment.
     */
    private void initMap(){
        SupportMapFragment mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        //usual mapFragment initialization
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        //check if user allowed locationTracking
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(false);

            Double mapCenterLat;
            Double mapCenterLong;
            if(curDeliverySelected) {
                mapCenterLat = mApp.globalCustomerDeliveryLat;
                mapCenterLong = mApp.globalCustomerDeliveryLong;
            } else {
                mapCenterLat = Double.valueOf(latitude);
                mapCenterLong = Double.valueOf(longitude);
            }

            LatLng defaultLatLng = new LatLng(mapCenterLat, mapCenterLong);
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 16));

            mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
            mGoogleMap.getUiSettings().setZoomControlsEnabled(false);

            MarkerOptions place1 = new MarkerOptions().title(bizName).position(defaultLatLng);
            mGoogleMap.addMarker(place1);
        }

    }

    @Override
    public void onTaskDone(Object... values) {

        System.out.println("Finished loading map");
    }

    /**
     * Short 150 ms buzz used with error toasts; API 26+ needs a VibrationEffect, and 10 is the
     * amplitude.
     */
    private void vibrate(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
        } else {
            ((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(150);
        }
    }

    /**
     * Straight-line distance in meters from Location.distanceTo; calculateDeliveryFee turns it
     * into miles.
     */
    private float distanceToRestaurant(Double rbLatitude, Double rbLongitude, Double goalLatitude, Double goalLongitude){

        //gets distance in meters
        Location bizLocation = new Location("");
        bizLocation.setLatitude(rbLatitude);
        bizLocation.setLongitude(rbLongitude);

        Location goalLocation = new Location("");
        goalLocation.setLatitude(goalLatitude);
        goalLocation.setLongitude(goalLongitude);

        float distance = bizLocation.distanceTo(goalLocation);
        return distance;
    }

    /**
     * Fades the overlay in or out. Showing starts from alpha 0 and fades to toAlpha; hiding keeps
     * the view visible during the fade to 0 and applies the target visibility only when the
     * animation ends.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        final boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * Texts the delivery admin through HerokuService's sendSMS endpoint; an empty number sends
     * nothing, and the response is read and discarded, so a failure doesn't affect the saved
     * order.
     */
    private void sendTextToDeliveryAdmin(String num, String message) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build();

        if (!num.equals("")) { //only when an admin number is set
            HerokuService service = retrofit.create(HerokuService.class);
            Call<ResponseBody> call = service.sendSMS(num, message);

            call.enqueue(new Callback<ResponseBody>() {
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response == null || !response.isSuccessful()) {
                        //connection failed
                    } else {
                        String s = null;
                        try {
                            s = response.body().string();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }

            });
        }
        //else no admin number
    }

    /**
     * Sums every "amount" under the user's earn and spend credit records and sets
     * hasRemainingCredits when earned exceeds spent, for example 3 earned and 2 spent leaves one.
     * It then starts the charge. With no credit data the flag keeps its previous value, and if the
     * read is cancelled no charge starts.
     */
    private void checkRemainingCredits() {
        mApp.mDatabase.child("credits/"+mApp.myID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.getValue() != null) {
                    HashMap<String, Object> creditInfo = (HashMap<String, Object>) dataSnapshot.getValue();
                    Integer totalEarnCredits = 0;
                    Integer totalSpendCredits = 0;

                    //get earned credits
                    if(creditInfo.get("earn") != null) {
                        HashMap<String, HashMap<String, Object>> earnCredits = (HashMap<String, HashMap<String, Object>>) creditInfo.get("earn");
                        for(HashMap<String,Object> value : earnCredits.values()) {
                            //add creditObject amount to earned total
                            if(value.get("amount") != null) {
                                totalEarnCredits += Integer.valueOf(value.get("amount").toString());//"amount" var ref under HashMap creditObj
                            }
                        }
                    }

                    //get spend credits
                    if(creditInfo.get("spend") != null) {
                        HashMap<String, HashMap<String, Object>> spendCredits = (HashMap<String, HashMap<String, Object>>) creditInfo.get("spend");
                        for(HashMap<String,Object> value : spendCredits.values()) {
                            //add creditObject amount to spent total
                            if(value.get("amount") != null) {
                                totalSpendCredits += Integer.valueOf(value.get("amount").toString());//"amount" var ref under HashMap creditObj
                            }
                        }

                    }

                    if(totalEarnCredits - totalSpendCredits > 0){
                        hasRemainingCredits = true;
                    } else {
                        hasRemainingCredits = false;
                    }

                }

                //RUN THIS AFTER
                chargeCC();

            }
            @Override
            public void onCancelled(DatabaseError firebaseError) {
            }
        });
    }

    /**
     * Returns to the existing menu screen; the two flags remove the screens above it and reuse
     * that instance instead of creating a new one.
     */
    private void goToMenu() {
        Intent intent = new Intent(this, business_menu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Empties the shared cart and its totals and resets the reward count after an order is saved
     * or the business has closed, so the next visit starts empty.
     */
    private void cleanOrder() {
        //reset orders
        mApp.globalCurrentOrder.clear();
        mApp.globalCurrentItemAddOns.clear();
        mApp.globalCurrentItemAddOnSections.clear();
        mApp.setGlobalCurrentOrderCount(0);
        mApp.globalCurrentOrderSubtotal = 0.0;
        mApp.globalCurrentOrderSubtotalUntaxed = 0.0;
        mApp.rewardCount = 0;
    }

    /**
     * Stores the applied referral under the user's profile; the write isn't awaited.
     */
    private void saveMyReferral(String friendId, String friendCode) {
        HashMap<String, Object> saveMeObj = new HashMap<>();
        saveMeObj.put("friendId", friendId);
        saveMeObj.put("friendCode", friendCode);
        mApp.mDatabase.child("users/"+mApp.myID+"/referral").updateChildren(saveMeObj);
    }

    /**
     * Credits the referring user with 3 earned credits keyed by this orderId; orderId is set in
     * place_order before chargeCC runs, so the credit and the order share a key.
     */
    private void giveCreditsToFriend(String friendId) {
        HashMap<String, Object> creditObj = new HashMap<>();
        creditObj.put("friend", mApp.myName);
        creditObj.put("friendId", mApp.myID);
        creditObj.put("amount", 3);
        creditObj.put("timestamp", ServerValue.TIMESTAMP);
        mApp.mDatabase.child("credits/"+friendId+"/earn/"+orderId).updateChildren(creditObj);
    }

}
