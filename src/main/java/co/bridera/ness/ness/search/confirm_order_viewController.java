/*
 * Shows the customer's current order before checkout and works out what it will cost. onCreate
 * reads the business and fee settings from the intent extras and connects the views. It then
 * copies each entry of mApp.globalCurrentOrder into six static parallel lists for the list
 * adapter, works out the delivery fee, and draws the totals through loadUserCredits and
 * calculateTotal. confirmOrder checks the order and delivery minimums, then sends the user to sign
 * in, to add a card, or on to place_order. onResume picks that flow back up when the user returns,
 * and recomputes the fee if the delivery address changed. removeItemFromOrder updates both mApp
 * and the static lists.
 */
package co.bridera.ness.ness.search;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.SignInSignUp.altSignInOptions;
import co.bridera.ness.ness.UserPaymentMethods.addCreditCard;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.user_order_detail_listadapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class confirm_order_viewController extends AppCompatActivity {
    /**
     * Application object, cast in onCreate. It holds the user id, default card, current order, its
     * subtotals and the delivery selection that this screen reads and writes.
     */
    globalOrderItem mApp;
    Boolean nonRestaurant;
    String bizUsername, bizName, bizAddress, bizImgLink, adminId, bizPrice, bizNumber, bizCategories, todaysHours, latitude, longitude;
    /**
     * Tax percentage as text. calculateTotal parses it and multiplies by 0.01, so "8" means 8%.
     */
    static String tax;
    Integer lastCall;
    Double minOrder;
    /**
     * When true, confirmOrder requires a default card, and credits can apply to the total.
     */
    static Boolean reqPay;
    Boolean payLater;
    /**
     * Taken from mApp in onCreate. onResume compares the address with mApp's current one to detect
     * a change; curDeliverySelected decides whether confirmOrder checks the delivery minimum.
     */
    String curDeliveryAddress, curDeliveryCityState;
    Boolean curDeliverySelected;

    Boolean deliveryEnabled = false;
    Boolean deliveryOnly = false;
    Boolean sendToAdmin = false;
    String  deliveryCompany = "",
            deliveryCompanyNumber = "";
    Double  deliveryOrderMin = 0.0;
    String deliveryOrderMinString = "";
    Double  maxDistance = 0.00,
            flatFee = 0.00;
    String flatFeeString = "";
    /**
     * Miles up to baseDistance are free; each started block of mileVar miles beyond it costs
     * perMile.
     */
    Double  baseDistance = 0.00,
            perMile = 0.00,
            mileVar = 0.00;

    Double userLat, userLong;
    static LinearLayout order_container;
    View progressOverlay;
    TextView restaurantNameTextView;
    static ListView orderListView;
    static Button confirmButton;
    static LinearLayout noItemLayout;
    static View shadowTop;
    static View confirmBase;
    TextView totalBar;
    static TextView subtotalTextView;
    static TextView taxTextView;
    TextView bookingFeeTextView;
    TextView discountTextView;
    TextView creditsFeeTextView;
    static TextView totalTextView;
    TextView todaysHoursTextView;
    LinearLayout subtotalLayout;
    LinearLayout taxLayout;
    LinearLayout bookingLayout;
    LinearLayout discountLayout;
    static LinearLayout creditsLayout;
    LinearLayout totalLayout;
    TextView discountTitle;

    /**
     * Parallel lists: index i in each list describes the same order entry. They are static, so
     * onCreate clears them, and removeItemFromOrder removes the same index from all six.
     */
    static final List<String> itemNames = new ArrayList<>();
    static final List<String> itemQuantities = new ArrayList<>();
    static final List<String> itemPrices = new ArrayList<>();
    static final List<String> itemAddOns = new ArrayList<>();
    static final List<Double> itemAddOnPrices = new ArrayList<>();
    static final List<Integer> itemPoints = new ArrayList<>();

    Boolean loadAltSignIn = false, startedAddCC = false;
    Boolean showingOverlay = false;
    /**
     * Earned minus spent credits, filled in by loadUserCredits. It stays 0 until the database read
     * returns.
     */
    static Integer remainingNessCredits = 0;

    static user_order_detail_listadapter adapter;

    //fees
    Double creditCardFee = 0.00,
            discountPercent = 0.00;

    /**
     * globalOrderSubtotal mirrors mApp.globalCurrentOrderSubtotal. totalDeliveryFee is the
     * computed delivery charge, used by calculateTotal and passed to place_order.
     */
    static Double globalOrderSubtotal = 0.0, totalDeliveryFee = 0.0;

    /**
     * Public with a View parameter so a layout onClick can call it.
     */
    public void backToMenu(View view) {
        goToMenu();
    }

    private void goToMenu() {
        Intent intent = new Intent(this, business_menu.class);
        // CLEAR_TOP with SINGLE_TOP brings back the business_menu already in the back stack and
        // finishes the activities above it, this one included, instead of stacking a new menu.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void goToAltSignIn() {
        Intent listIntent = new Intent(getApplicationContext(), altSignInOptions.class);
        // onResume continues checkout after this returns, because loadAltSignIn is set first.
        startActivity(listIntent);
    }

    private void goToAddCard() {
        Intent pageIntent = new Intent(getApplicationContext(), addCreditCard.class);
        pageIntent.putExtra("fromConfirm", true);
        pageIntent.putExtra("payLater", payLater);
        startActivity(pageIntent);
    }

    /**
     * Forwards every business and fee setting, plus the computed totalDeliveryFee. usingCredits is
     * worked out at the moment of the call.
     */
    private void goToPlaceOrder() {
        Intent nextIntent = new Intent(getApplicationContext(), place_order.class);
        nextIntent.putExtra("bizUsername", bizUsername);
        nextIntent.putExtra("bizName", bizName);
        nextIntent.putExtra("bizAddress", bizAddress);
        nextIntent.putExtra("bizImg", bizImgLink);
        nextIntent.putExtra("adminId", adminId);
        nextIntent.putExtra("tax", tax);
        nextIntent.putExtra("price", bizPrice);
        nextIntent.putExtra("number", bizNumber);
        nextIntent.putExtra("categories", bizCategories);
        nextIntent.putExtra("lastCall", lastCall);
        nextIntent.putExtra("hours", todaysHours);
        nextIntent.putExtra("lat", latitude);
        nextIntent.putExtra("long", longitude);
        nextIntent.putExtra("reqPay", reqPay);
        nextIntent.putExtra("payLater", payLater);
        nextIntent.putExtra("minOrder", minOrder);
        nextIntent.putExtra("usingCredits", subtotalGreaterThanCredits());
        nextIntent.putExtra("deliveryEnabled", deliveryEnabled);
        nextIntent.putExtra("deliveryOnly", deliveryOnly);
        nextIntent.putExtra("sendToAdmin", sendToAdmin);
        nextIntent.putExtra("deliveryCompany", deliveryCompany);
        nextIntent.putExtra("deliveryCompanyNumber", deliveryCompanyNumber);
        nextIntent.putExtra("deliveryOrderMin", deliveryOrderMin);
        nextIntent.putExtra("deliveryOrderMinString", deliveryOrderMinString);
        nextIntent.putExtra("maxDistance", maxDistance);
        nextIntent.putExtra("flatFee", flatFee);
        nextIntent.putExtra("flatFeeString", flatFeeString);
        nextIntent.putExtra("baseDistance", baseDistance);
        nextIntent.putExtra("perMile", perMile);
        nextIntent.putExtra("mileVar", mileVar);
        nextIntent.putExtra("userLat", userLat);
        nextIntent.putExtra("userLong", userLong);
        nextIntent.putExtra("totalDeliveryFee", totalDeliveryFee);
        nextIntent.putExtra("discountPercent", discountPercent);
        nextIntent.putExtra("creditCardFee", creditCardFee);
        nextIntent.putExtra("nonRestaurant", nonRestaurant);
        startActivity(nextIntent);
    }

    /**
     * Checks run in a fixed order: delivery minimum (only when delivery is selected), then order
     * minimum, then sign-in, then card, then place order. For example, with delivery selected,
     * subtotal 12 and deliveryOrderMin 15, only the delivery dialog shows, even if minOrder also
     * fails.
     */
    public void confirmOrder(View view) {
        if (curDeliverySelected && globalOrderSubtotal < deliveryOrderMin) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The delivery minimum for "+bizName+" is "+ Utility.roundTwoDecimals(deliveryOrderMin)+" excluding fees.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "←    Menu",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToMenu();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (globalOrderSubtotal < minOrder) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The order minimum for "+bizName+" is "+Utility.roundTwoDecimals(minOrder)+" excluding fees.");
            builder.setCancelable(true);
            builder.setPositiveButton(
                    "←    Menu",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            goToMenu();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } else if (mApp.myID.equals("")) {
            loadAltSignIn = true;
            goToAltSignIn();
        } else if (reqPay && mApp.myDefaultCC.equals("")) {
            startedAddCC = true;
            goToAddCard();
        } else {
            goToPlaceOrder();
        }
    }

    /**
     * Also runs right after onCreate. On that first pass both flags are false and the address
     * matches the copy just taken, so nothing navigates or recalculates.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mApp.myID.equals("")) {
            //not logged in
        } else {
            // Back from sign-in: clear the flag so this runs once, then continue as confirmOrder
            // would after the sign-in check.
            if (loadAltSignIn) {
                loadAltSignIn = false;
                if (reqPay && mApp.myDefaultCC.equals("")) {
                    startedAddCC = true;
                    goToAddCard();
                } else {
                    goToPlaceOrder();
                }
            } else if (startedAddCC) {
                // Back from adding a card: go on only if a card now exists or the skip flag was
                // set. The skip flag is reset so it does not carry over to a later checkout. If
                // neither holds, the user stays here.
                if (reqPay && (!mApp.myDefaultCC.equals("") || mApp.globalSkipCC)) {
                    mApp.globalSkipCC = false;
                    goToPlaceOrder();
                }
                startedAddCC = false;
            }
        }

        // The delivery address changed while away, so the fee and totals are recomputed for it.
        if (!curDeliveryAddress.equals(mApp.globalCustomerDeliveryAddress)) {
            curDeliveryAddress = mApp.globalCustomerDeliveryAddress;
            curDeliveryCityState = mApp.globalCustomerDeliveryCityState;
            Double creditsTotal = 0.00;
            // A credits value of 1 makes calculateTotal take 1.00 off the total.
            if (subtotalGreaterThanCredits()) {
                creditsTotal = 1.00;
            }
            if (mApp.globalDeliverySelected) { //delivery option selected with updated address
                Double bLat = Double.valueOf(latitude);
                Double bLong = Double.valueOf(longitude);
                Double dist = 0.00;
                Double bizMetersAway = 0.00;
                // Zero coordinates are treated as unknown: dist stays 0 and only flatFee is
                // charged.
                if (mApp.globalCustomerDeliveryLat != 0 && mApp.globalCustomerDeliveryLong != 0) {
                    bizMetersAway = (double) distanceToRestaurant(bLat, bLong, mApp.globalCustomerDeliveryLat, mApp.globalCustomerDeliveryLong);
                    dist = calculateDeliveryDistanceFee(bizMetersAway);
                }
                // For example, flatFee 3.00, perMile 1.50 and 2 chargeable blocks give 3.00 + 3.00
                // = 6.00.
                totalDeliveryFee = flatFee + (dist*perMile);
                bookingFeeTextView.setText(Utility.roundTwoDecimals(flatFee + (dist*perMile)));
                bookingLayout.setVisibility(View.VISIBLE);
                calculateTotal(creditsTotal.intValue());
            } else { //pick up order address updated
                totalDeliveryFee = 0.0;
                bookingLayout.setVisibility(View.GONE);
                bookingFeeTextView.setText("$0.00");
                calculateTotal(creditsTotal.intValue());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_order_view_controller);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = ((globalOrderItem) getApplicationContext());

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
            // Missing keys fall back to the Bundle defaults: 0 for numbers and false for booleans.
            lastCall = extras.getInt("lastCall");
            todaysHours = extras.getString("hours");
            latitude = extras.getString("lat");
            longitude = extras.getString("long");
            reqPay = extras.getBoolean("reqPay");
            payLater = extras.getBoolean("payLater");
            minOrder = extras.getDouble("minOrder");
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
            discountPercent = extras.getDouble("discountPercent");
            creditCardFee = extras.getDouble("creditCardFee");
            userLat = extras.getDouble("userLat");
            userLong = extras.getDouble("userLong");
            nonRestaurant = extras.getBoolean("nonRestaurant");
        }

        // Runs after the extras are read, because it writes todaysHours and bizName into views.
        connectViewOutlets();

        // Without a subtotal in mApp, the static field keeps the value it already holds.
        if (mApp.globalCurrentOrderSubtotal != null) {
            globalOrderSubtotal = mApp.globalCurrentOrderSubtotal;
        }

        // The static lists outlive earlier instances of this screen, so they are emptied before
        // refilling.
        itemNames.clear();
        itemQuantities.clear();
        itemPoints.clear();
        itemPrices.clear();
        itemAddOns.clear();
        itemAddOnPrices.clear();
        // Each order map must have name, quantity (an Integer, see the cast below), points and
        // price. The price's first character is dropped, so "$4.50" parses as 4.50.
        for (Map<String, Object> orderedItem : mApp.globalCurrentOrder) {
            itemNames.add(orderedItem.get("name").toString());
            itemQuantities.add(orderedItem.get("quantity").toString());
            itemPoints.add(Integer.parseInt(orderedItem.get("points").toString()));
            String priceStr = orderedItem.get("price").toString();
            Double itemPrice = Double.valueOf(priceStr.substring(1));
            Double addOnPrices = 0.00;
            String addOnString = "";
            // addOn maps each section name to a map of option name to price text. Sections are
            // visited in the order of addOnSections; sections with no entry in addOn are skipped.
            if (orderedItem.get("addOn") != null && orderedItem.get("addOn") instanceof Map) {
                Map<String, Object> addOns = (Map<String, Object>) orderedItem.get("addOn");
                if (orderedItem.get("addOnSections") instanceof List) {
                    List<String> addOnSections = (List<String>) orderedItem.get("addOnSections");
                    for (String section : addOnSections) {
                        if (addOns.get(section) != null) {
                            Map<String, String> sectionAddOns = (Map<String, String>) addOns.get(section);
                            Integer addOnCount = 0;
                            for (Map.Entry<String, String> option : sectionAddOns.entrySet()) {
                                // Free options are listed without a price. Priced options add to
                                // both the add-on total and the unit price.
                                if (option.getValue().equals("$0.00")) {
                                    addOnString += section + ": " + option.getKey();
                                } else {
                                    addOnString += section + ": " + option.getKey() + " (" + option.getValue() + ")";
                                    addOnPrices += Double.valueOf(option.getValue().substring(1)); //remove $ and calc subtotal
                                    itemPrice += Double.valueOf(option.getValue().substring(1)); //remove $ and calc subtotal
                                }
                                // Puts a newline between options but not after the last one in a
                                // section. The check at the section level puts a newline between
                                // sections. For example, Size {Large: $1.00} and Sauce {Ranch:
                                // $0.00} give "Size: Large ($1.00)\nSauce: Ranch".
                                if (addOnCount < sectionAddOns.size() - 1) {
                                    addOnString += "\n";
                                }
                                addOnCount++;
                            }
                            if (!section.equals(addOnSections.get(addOnSections.size() - 1))) {
                                addOnString += "\n";
                            }
                        }

                    }
                }
            }
            // Every item gets an entry, empty when it has no addOn map or addOnSections list, so
            // these lists line up index for index with itemNames.
            itemAddOnPrices.add(addOnPrices);
            itemAddOns.add(addOnString);
            Integer itemQuantity = (Integer) orderedItem.get("quantity");
            // Unit price including add-ons times quantity. For example, (4.50 + 1.00) × 2 = 11.00,
            // stored as formatted text. removeItemFromOrder reads it back by splitting on "$".
            Double itemPriceTotal = itemPrice*itemQuantity;
            itemPrices.add(Utility.roundTwoDecimals(itemPriceTotal));
        }

        // The adapter gets four of the lists; points and add-on prices are kept only for
        // removeItemFromOrder.
        adapter = new user_order_detail_listadapter(this, itemNames, itemQuantities, itemAddOns, itemPrices);
        orderListView.setAdapter(adapter);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Sizes the list's height to fit all its rows at the screen width.
        Utility.setListViewHeightBasedOnChildren(orderListView, width);

        curDeliverySelected = mApp.globalDeliverySelected;
        curDeliveryAddress = mApp.globalCustomerDeliveryAddress;
        curDeliveryCityState = mApp.globalCustomerDeliveryCityState;
        // Same fee calculation as in onResume, done here for the address selected on arrival.
        if (mApp.globalDeliverySelected) { //delivery selected
            Double bLat = Double.valueOf(latitude);
            Double bLong = Double.valueOf(longitude);
            Double dist = 0.00;
            Double bizMetersAway = 0.00;
            if (mApp.globalCustomerDeliveryLat != 0 && mApp.globalCustomerDeliveryLong != 0) {
                bizMetersAway = (double) distanceToRestaurant(bLat, bLong, mApp.globalCustomerDeliveryLat, mApp.globalCustomerDeliveryLong);
                dist = calculateDeliveryDistanceFee(bizMetersAway);
            }
            totalDeliveryFee = flatFee + (dist*perMile);
            bookingFeeTextView.setText(Utility.roundTwoDecimals(flatFee + (dist*perMile)));
        } else {
            totalDeliveryFee = 0.0;
            bookingLayout.setVisibility(View.GONE);
            bookingFeeTextView.setText("$0.00");
        }

        // Draws a total straight away, then asks for credits.
        loadUserCredits();
    }

    /**
     * Some views are stored in static fields. The empty-order message and the credits row stay
     * hidden until they apply.
     */
    private void connectViewOutlets() {
        order_container = (LinearLayout) findViewById(R.id.order_container);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);
        restaurantNameTextView = (TextView) findViewById(R.id.restaurant_name_textView);
        orderListView = (ListView) findViewById(R.id.confirm_order_listview);
        confirmButton = (Button) findViewById(R.id.confirmButton);
        shadowTop = (View) findViewById(R.id.shadowTop);
        confirmBase = (View) findViewById(R.id.rectangleBase);
        totalBar = (TextView) findViewById(R.id.totalTextview);
        noItemLayout = (LinearLayout) findViewById(R.id.noItemLayout);
        noItemLayout.setVisibility(View.GONE);
        subtotalLayout = (LinearLayout) findViewById(R.id.subtotalLayout);
        taxLayout = (LinearLayout) findViewById(R.id.taxLayout);
        bookingLayout = (LinearLayout) findViewById(R.id.bookingLayout);
        discountLayout = (LinearLayout) findViewById(R.id.discountLayout);
        creditsLayout = (LinearLayout) findViewById(R.id.creditsLayout);
        creditsLayout.setVisibility(View.GONE);
        totalLayout = (LinearLayout) findViewById(R.id.totalLayout);
        todaysHoursTextView = (TextView) findViewById(R.id.todaysHoursTextView);
        todaysHoursTextView.setText("Hours: "+todaysHours);
        restaurantNameTextView.setText(bizName);
        discountTitle = (TextView) findViewById(R.id.discountLabel);
        subtotalTextView = findViewById(R.id.order_detail_subtotal);
        taxTextView = findViewById(R.id.order_detail_tax);
        bookingFeeTextView = findViewById(R.id.bookingFee);
        discountTextView = findViewById(R.id.discountAmount);
        creditsFeeTextView = findViewById(R.id.creditsFee);
        totalTextView = findViewById(R.id.order_detail_total);
    }

    /**
     * Returns the number of chargeable distance blocks, not money; callers multiply the result by
     * perMile. Meters divided by 161, rounded, then divided by 10 give miles to one decimal. For
     * example, 4828 m gives 30, so 3.0 miles. With base 1 and mileVar 0.5: 2.0 / 0.5 = 4 blocks.
     * With 3.2 miles: floor(4.4) = 4, and the remainder 0.2 adds one more, so 5.
     */
    private double calculateDeliveryDistanceFee(double distance) {
        Double miles = (double) Math.round( distance/161 );
        miles = miles/10;
        System.out.println("BizDist = "+miles);
        Double cost = 0.00;
        // Distances up to the base cost nothing; exactly the base gives costDist 0, which is also
        // 0 blocks.
        if (miles < baseDistance) {
            cost = 0.00;
        } else {
            Double costDist = miles - baseDistance; //for miles above base offset
            cost = Math.floor(costDist / mileVar);
            if (costDist % mileVar > 0.00) {
                cost += 1;
            }
        } return cost;
    }

    /**
     * Quantity, points and price are read at this index before the list removals below. Reordering
     * these steps would read the next item's values.
     */
    public void removeItemFromOrder(int index, globalOrderItem app) {
        Map<String, Object> removedItem = app.globalCurrentOrder.remove(index);
        app.setGlobalCurrentOrderCount(app.getGlobalCurrentOrderCount() - Integer.parseInt(itemQuantities.get(index)));
        app.rewardCount -= Integer.parseInt(itemQuantities.get(index))*itemPoints.get(index);
        // Parses the line total back from text, for example "$11.00" to 11.00.
        Double itemSubtotal = Double.parseDouble(itemPrices.get(index).split("\\$")[1]);
        Double globalOrderSubtotal = app.globalCurrentOrderSubtotal - itemSubtotal;

        app.globalCurrentOrderSubtotal = globalOrderSubtotal;
        // Each removed map must have a Boolean "tax". Untaxed items also come off the untaxed
        // subtotal, so calculateTotal's taxable amount stays correct.
        if (!(Boolean) removedItem.get("tax")) {
            app.globalCurrentOrderSubtotalUntaxed -= itemSubtotal;
        }
        // Keeps the static mirror equal to mApp's subtotal, since calculateTotal reads both.
        confirm_order_viewController.globalOrderSubtotal = globalOrderSubtotal;
        itemQuantities.remove(index);
        itemNames.remove(index);
        itemAddOns.remove(index);
        itemAddOnPrices.remove(index);
        itemPrices.remove(index);
        itemPoints.remove(index);
        adapter.notifyDataSetChanged();

        // Once the last item is gone, the screen finishes and switches to the empty-order layout.
        if (itemQuantities.size() == 0) {
            finish();
            orderListView.setVisibility(View.GONE);
            order_container.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            confirmBase.setVisibility(View.GONE);
            shadowTop.setVisibility(View.GONE);
            noItemLayout.setVisibility(View.VISIBLE);
        } else {
            // Credit eligibility is checked again for the new subtotal. For example, if it drops
            // to 5.00, the credits row hides and no credit is taken off.
            Integer creditsTotal = 0;
            if (subtotalGreaterThanCredits()) {
                creditsTotal = 1;
            } else {
                creditsLayout.setVisibility(View.GONE);
            }

            calculateTotal(creditsTotal);
        }
        // The list has fewer rows, so its height is measured again.
        Utility.setListViewHeightBasedOnChildren(orderListView, orderListView.getWidth());
    }

    private void loadUserCredits() {
        calculateTotal(0);
        // Credits are looked up only for a signed-in user, with payment required and a subtotal
        // above 5, read once from "credits/<id>".
        if (!mApp.myID.equals("") && reqPay && mApp.globalCurrentOrderSubtotal > 5) {
            mApp.mDatabase.child("credits/"+mApp.myID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        HashMap<String, Object> allCredits = (HashMap<String, Object>) dataSnapshot.getValue();
                        Integer earnAmount = 0;
                        Integer spendAmount = 0;
                        if (allCredits.get("earn") != null) {
                            HashMap<String, HashMap<String, Object>> allEarns = (HashMap<String, HashMap<String, Object>>) allCredits.get("earn");
                            for (HashMap<String, Object> earnObject : allEarns.values()) {
                                if (earnObject.get("amount") != null) {
                                    // Amounts are read as integer text; a value such as "1.5"
                                    // throws NumberFormatException.
                                    Integer earnInt = Integer.valueOf(earnObject.get("amount").toString());
                                    earnAmount += earnInt;
                                }
                            }
                        }
                        if (allCredits.get("spend") != null) {
                            HashMap<String, HashMap<String, Object>> allSpends = (HashMap<String, HashMap<String, Object>>) allCredits.get("spend");
                            for (HashMap<String, Object> spendObject : allSpends.values()) {
                                if (spendObject.get("amount") != null) {
                                    Integer spendInt = Integer.valueOf(spendObject.get("amount").toString());
                                    spendAmount += spendInt;
                                }
                            }
                        }
                        // For example, earns of 3 and 2 and a spend of 1 leave 4. The row then
                        // shows and 1.00 comes off the total.
                        remainingNessCredits = earnAmount - spendAmount;
                        if (subtotalGreaterThanCredits()) {
                            creditsLayout.setVisibility(View.VISIBLE);
                            calculateTotal(1);
                        }
                    }
                }

                // On a failed read, the total drawn earlier without credit stays as it is.
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    private void calculateTotal(Integer creditsStatus) {
        subtotalTextView.setText(Utility.roundTwoDecimals(globalOrderSubtotal));
        // Delivery is taxed along with the taxed items; the untaxed subtotal is added back in full
        // below.
        Double taxableTotal = mApp.globalCurrentOrderSubtotal - mApp.globalCurrentOrderSubtotalUntaxed + totalDeliveryFee;
        Double taxVar = (taxableTotal)*(Double.valueOf(tax)*0.01);
        Double totalApplicableFees = creditCardFee;
        taxVar = taxVar + totalApplicableFees;
        taxTextView.setText(Utility.roundTwoDecimals(taxVar));
        Double totalPrice =  mApp.globalCurrentOrderSubtotalUntaxed + taxVar + taxableTotal - creditsStatus;
        // discountPercent is a fraction: 0.10 shows as "10%" and is applied to the item subtotal
        // only.
        if (discountPercent > 0.00) {
            Double discountAmount = globalOrderSubtotal * discountPercent;
            totalPrice = totalPrice - discountAmount;
            int discountPercentInt = (int) (discountPercent*100);
            discountTitle.setText("Discount ("+discountPercentInt+"%)");
            discountTextView.setText("-"+Utility.roundTwoDecimals(discountAmount));
        } else {
            discountLayout.setVisibility(View.GONE);
        }
        totalTextView.setText(Utility.roundTwoDecimals(totalPrice));
    }

    /**
     * True only when credits remain, payment is required and the subtotal is above 5. A subtotal
     * of exactly 5.00 does not qualify.
     */
    private Boolean subtotalGreaterThanCredits() {
        Boolean greaterThan = false;
        if (remainingNessCredits > 0 && reqPay && globalOrderSubtotal > 5) {
            greaterThan = true;
        } return greaterThan;
    }

    /**
     * Returning true marks the up arrow as handled, even while the overlay blocks finishing.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (!showingOverlay) {
            finish();
        }
        return true;
    }

    /**
     * Back does nothing while showingOverlay is true.
     */
    @Override
    public void onBackPressed() {
        if (!showingOverlay) {
            super.onBackPressed();
        }
    }

    /**
     * Location.distanceTo gives the distance in meters; the provider name is not used in the
     * calculation.
     */
    private float distanceToRestaurant(Double bLat, Double bLong, Double uLat, Double uLong) {
        Location bizLocation = new Location("");//provider name is unnecessary
        bizLocation.setLatitude(bLat);
        bizLocation.setLongitude(bLong);
        Location userLocation = new Location("");
        userLocation.setLatitude(uLat);
        userLocation.setLongitude(uLong);
        float distanceInMeters = bizLocation.distanceTo(userLocation);
        return distanceInMeters;
    }

    /**
     * The view stays VISIBLE while the fade runs so it can be seen. A shown view starts at alpha 0
     * and fades to toAlpha. A hidden view fades to 0, and only at the end of the animation gets
     * toVisibility.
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
}
