package co.bridera.ness.ness.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.menuSetUp.menu_item_view;
import co.bridera.ness.ness.menuSetUp.menu_section_adapter;
import co.bridera.ness.ness.menuSetUp.menu_section_item_adapter;
import co.bridera.ness.ness.menuSetUp.past_item_adapter;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class business_menu extends AppCompatActivity {

    /**
     * The application object, cast from getApplicationContext in onCreate. It carries the cart
     * (globalCurrentOrder, the two subtotals and the order count), the database reference
     * mDatabase and the user id myID.
     */
    globalOrderItem mApp;
    /**
     * The section name list. It is static, like the next two lists and the cart bar views, and
     * onCreate reassigns it on every launch.
     */
    static ListView listView;
    /**
     * The flat item list built from namesList and its parallel lists, with one header row before
     * each section's items.
     */
    static ListView listView1;
    /**
     * The past-orders list, filled by showPreviousOrders and kept hidden until showPast is tapped.
     */
    static ListView pastListView;

    // rows shown in the past orders list
    static ArrayList<HashMap<String,Object>> tempPastItems = new ArrayList<>();

    /**
     * The business fields from here down are read from the launching intent in onCreate and passed
     * on unchanged by clickedCart.
     */
    String bizUsername;
    String bizName;
    String bizAddress;
    String bizImgLink;
    String adminId;
    String tax;
    String bizPrice;
    String bizNumber;
    String bizCategories;
    /**
     * Filled with Bundle.getInt, so it is 0 rather than null when the extra is absent.
     */
    Integer lastCall;
    String todaysHours;
    String latitude;
    String longitude;
    Boolean reqPay;
    Boolean payLater;
    /**
     * Filled with Bundle.getDouble, so a missing extra gives 0.0.
     */
    Double minOrder;

    /**
     * Section id to that section's raw menu map, taken from the "menu" extra. loadMenu reads it
     * and never changes it; it stays empty when the intent has no extras.
     */
    HashMap<String, Map<String, Object>> bizMenu = new HashMap<>();
    /**
     * Adapter for the section list, built over sectionNames and sectionSelectList.
     */
    menu_section_adapter adapter;
    /**
     * Adapter for the flat item list, built over the five parallel row lists in separateItems
     * order.
     */
    menu_section_item_adapter adapter1;

    /**
     * Set in onCreate to the same application object as mApp.
     */
    static globalOrderItem context;
    /**
     * Cart bar views, hidden in onCreate and shown by onResume or quickAddItem once the order
     * count is above zero.
     */
    static View rectangleView;
    static View rectangleBase;
    static View shadowTop;
    static TextView cartCount;
    static TextView reviewOrder;
    static TextView orderTotal;
    /**
     * The container of the past-orders button and list. It is hidden in onCreate and shown only
     * when showPreviousOrders builds at least one row.
     */
    LinearLayout pastLayout;
    LinearLayout pastButtonLayout;
    TextView pastSideColor;

    /**
     * True while the past-orders list replaces the item list; showPast sets it and a section tap
     * clears it.
     */
    Boolean showingPast = false;
    Boolean deliveryEnabled = false;
    Boolean deliveryOnly = false;
    Boolean sendToAdmin = false;
    String deliveryCompany = "";
    String deliveryCompanyNumber = "";
    /**
     * The delivery and fee values from here down keep these defaults when the intent has no
     * extras, and clickedCart forwards most of them.
     */
    Double deliveryOrderMin = 0.0;
    String deliveryOrderMinString = "";
    Double maxDistance = 0.0;
    Double flatFee = 0.0;
    String flatFeeString = "";
    Double baseDistance = 0.0;
    Double perMile = 0.0;
    Double mileVar = 0.0;
    Double userLat;
    Double userLong;
    /**
     * Added to every item's price in loadMenu before the price is stored, so every displayed and
     * cart price already includes it.
     */
    Double merchantFees = 0.0;
    Double creditCardFee = 0.0;
    Double discountPercent = 0.0;
    Boolean nonRestaurant;

    /**
     * One highlight flag per section row, read by the section adapter. Handlers clear and refill
     * this same list before notifyDataSetChanged instead of replacing it, because the adapter was
     * built with this instance.
     */
    List<Boolean> sectionSelectList = new ArrayList<>();
    /**
     * Section names in the same order as sectionIds; unavailableSectionToast indexes into it.
     */
    List<String> sectionNames = new ArrayList<>();
    /**
     * Timestamps kept sorted in step with sectionIds during the section insertion sort in
     * loadMenu.
     */
    List<Long> secTimestamp = new ArrayList<>();
    /**
     * Section ids sorted by timestamp, oldest first. A row's section index in belongsToSectionList
     * is a position in this list.
     */
    static List<String> sectionIds = new ArrayList<>();
    /**
     * Image, name, description, price and section-name lists are parallel, one entry per row of
     * the item list. Header rows hold "" everywhere except secNameList.
     */
    final List<String> imgList = new ArrayList<>();
    final List<String> namesList = new ArrayList<>();
    final List<String> descripList = new ArrayList<>();
    final List<String> priceList = new ArrayList<>();
    /**
     * The section name on header rows and "" on item rows, which the item adapter can use to tell
     * the two apart.
     */
    final List<String> secNameList = new ArrayList<>();
    /**
     * For each section index, the row position of its header in the flat lists. Section taps
     * scroll to it and the scroll listener matches against it.
     */
    ArrayList<Integer> lengthList = new ArrayList<>();
    /**
     * For each flat row, the index into sectionIds of the section the row belongs to; header rows
     * carry their own section's index.
     */
    ArrayList<Integer> belongsToSectionList = new ArrayList<>();
    /**
     * The item id per flat row, "" on header rows.
     */
    final List<String> itemIdList = new ArrayList<>();
    /**
     * Section id to a map with "name", "tax", and "itemIds" and "addOnIds" when present. It is
     * static and emptied in clearStaticVariables.
     */
    static HashMap<String, Map<String, Object>> sectionDictionary = new HashMap<>();
    /**
     * Item id to a map with "name", "price" (merchant fee included), "descrip", "imgLink", and
     * "addOnIds" when the item has add-ons.
     */
    static HashMap<String, Map<String, Object>> itemDictionary = new HashMap<>();
    /**
     * Add-on section id to its "name" and, where present, "addOnItemIds", "selection", "required",
     * "default" and "enabled". Item-level and section-level add-ons share this map, so a repeated
     * id keeps whichever entry loadMenu wrote last.
     */
    HashMap<String, Map<String, Object>> addOnDictionary = new HashMap<>();
    /**
     * Add-on option id to its "name" and optional "price" string, as written in the menu data.
     */
    HashMap<String, Map<String, String>> addOnItemDictionary = new HashMap<>();
    /**
     * Section id to its "start" and "end" time strings. Only sections whose "time" has both keys
     * appear here; the others are open at all hours.
     */
    HashMap<String, Map<String, String>> sectionHours = new HashMap<>();
    /**
     * Section id to the integer "points" value from the menu, sent as the "points" extra when an
     * item of that section is opened.
     */
    HashMap<String, Integer> sectionRewards = new HashMap<>();

    /**
     * Redraws the cart bar from the shared order count each time the screen returns, for example
     * after items were added on the item screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        Integer globalOrderCount = 0;
        // A null count is read as an empty cart.
        if (mApp.getGlobalCurrentOrderCount() != null) {
            globalOrderCount = mApp.getGlobalCurrentOrderCount();
        }

        LinearLayout.LayoutParams listParameter = (LinearLayout.LayoutParams) listView.getLayoutParams();
        LinearLayout.LayoutParams listParameter1 = (LinearLayout.LayoutParams) listView1.getLayoutParams();
        LinearLayout.LayoutParams pastParams = (LinearLayout.LayoutParams) pastListView.getLayoutParams();
        // With an empty cart the bar is hidden and the three lists drop their bottom margin.
        if (globalOrderCount == 0) {
            rectangleBase.setVisibility(View.GONE);
            rectangleView.setVisibility(View.GONE);
            shadowTop.setVisibility(View.GONE);
            cartCount.setVisibility(View.GONE);
            reviewOrder.setVisibility(View.GONE);
            orderTotal.setVisibility(View.GONE);
            listParameter.bottomMargin = 0;
            listParameter1.bottomMargin = 0;
            pastParams.bottomMargin = 0;
        } else {
            rectangleBase.setVisibility(View.VISIBLE);
            rectangleView.setVisibility(View.VISIBLE);
            shadowTop.setVisibility(View.VISIBLE);
            cartCount.setVisibility(View.VISIBLE);
            reviewOrder.setVisibility(View.VISIBLE);
            orderTotal.setVisibility(View.VISIBLE);
            String string = String.valueOf(globalOrderCount);
            cartCount.setText(string);
            // Formats the shared subtotal in the device's default currency, for example 12.5 shows
            // as "$12.50" in a US locale.
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String orderTotalString = formatter.format(mApp.globalCurrentOrderSubtotal);
            orderTotal.setText(orderTotalString);
            // A 50-pixel bottom margin keeps the last rows of each list clear of the cart bar.
            listParameter.bottomMargin = 50;
            listParameter1.bottomMargin = 50;
            pastParams.bottomMargin = 50;
        }
        // The margins only take effect once the edited params are set back on each view.
        listView.setLayoutParams(listParameter);
        listView1.setLayoutParams(listParameter1);
        pastListView.setLayoutParams(pastParams);
    }

    /**
     * Swaps the item list for the past-orders list and clears every section highlight; a second
     * tap while past orders are shown does nothing.
     */
    public void showPast(View sender) {
        if (!showingPast) {
            showingPast = true;
            listView1.setVisibility(View.GONE);
            pastListView.setVisibility(View.VISIBLE);
            pastSideColor.setVisibility(View.VISIBLE);
            pastButtonLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            sectionSelectList.clear();
            // Refills the flags with false only, so no section stays highlighted while past orders
            // are showing.
            for (int x=0; x<=sectionNames.size(); x++) {
                sectionSelectList.add(false);
            }
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Opens the order confirmation screen with the business details, but only when the cart holds
     * at least one item.
     */
    public void clickedCart(View sender){

        Integer globalOrderCount = 0;
        if (mApp.getGlobalCurrentOrderCount() != null) {
            globalOrderCount = mApp.getGlobalCurrentOrderCount();
        }
        if (globalOrderCount > 0) {
            // The cart contents are not put in the intent; they stay on the shared application
            // object.
            Intent confirmIntent = new Intent(getApplicationContext(), confirm_order_viewController.class);

            confirmIntent.putExtra("bizUsername", bizUsername);
            confirmIntent.putExtra("bizName", bizName);
            confirmIntent.putExtra("bizAddress", bizAddress);
            confirmIntent.putExtra("bizImg", bizImgLink);
            confirmIntent.putExtra("adminId", adminId);
            confirmIntent.putExtra("tax", tax);
            confirmIntent.putExtra("price", bizPrice);
            confirmIntent.putExtra("number", bizNumber);
            confirmIntent.putExtra("categories", bizCategories);
            confirmIntent.putExtra("lastCall", lastCall);
            confirmIntent.putExtra("hours", todaysHours);
            confirmIntent.putExtra("lat", latitude);
            confirmIntent.putExtra("long", longitude);
            confirmIntent.putExtra("reqPay", reqPay);
            confirmIntent.putExtra("payLater", payLater);
            confirmIntent.putExtra("minOrder", minOrder);
            confirmIntent.putExtra("deliveryEnabled", deliveryEnabled);
            confirmIntent.putExtra("deliveryOnly", deliveryOnly);
            confirmIntent.putExtra("sendToAdmin", sendToAdmin);
            confirmIntent.putExtra("deliveryCompany", deliveryCompany);
            confirmIntent.putExtra("deliveryCompanyNumber", deliveryCompanyNumber);
            confirmIntent.putExtra("deliveryOrderMin", deliveryOrderMin);
            confirmIntent.putExtra("deliveryOrderMinString", deliveryOrderMinString);
            confirmIntent.putExtra("maxDistance", maxDistance);
            confirmIntent.putExtra("flatFee", flatFee);
            confirmIntent.putExtra("flatFeeString", flatFeeString);
            confirmIntent.putExtra("baseDistance", baseDistance);
            confirmIntent.putExtra("perMile", perMile);
            confirmIntent.putExtra("mileVar", mileVar);
            confirmIntent.putExtra("discountPercent", discountPercent);
            confirmIntent.putExtra("creditCardFee", creditCardFee);
            confirmIntent.putExtra("userLat", userLat);
            confirmIntent.putExtra("userLong", userLong);
            confirmIntent.putExtra("nonRestaurant", nonRestaurant);

            startActivity(confirmIntent);
        }
    }
    /**
     * Reads the extras, looks up the views, clears the static state, builds the menu, and starts
     * the past-orders read when a user id is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_menu);
        mApp = (globalOrderItem) getApplicationContext();
        // The up arrow is handled by onSupportNavigateUp, which simply finishes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.menu_sections);
        listView1 = findViewById(R.id.menu_listview);
        pastListView = findViewById(R.id.past_items);

        Bundle objetoBundle = this.getIntent().getExtras();
        // Without extras every field keeps its initial value, so loadMenu then works on an empty
        // menu and shows no sections.
        if(objetoBundle!=null) {
            bizUsername = objetoBundle.getString("username");
            bizName = objetoBundle.getString("name");
            bizAddress = objetoBundle.getString("address");
            adminId = objetoBundle.getString("adminId");
            tax = objetoBundle.getString("tax");
            bizImgLink = objetoBundle.getString("bizImgLink");
            bizPrice = objetoBundle.getString("price");
            bizNumber = objetoBundle.getString("number");
            bizCategories = objetoBundle.getString("categories");
            // For absent keys getInt, getBoolean and getDouble give 0, false and 0.0, while
            // getString gives null.
            lastCall = objetoBundle.getInt("lastCall");
            // An unchecked cast of the serialized menu; each section map must hold at least
            // "timestamp" and "name" for loadMenu.
            bizMenu = (HashMap<String,Map<String, Object>>) objetoBundle.getSerializable("menu");
            todaysHours = objetoBundle.getString("hours");
            latitude = objetoBundle.getString("lat");
            longitude = objetoBundle.getString("long");
            reqPay = objetoBundle.getBoolean("reqPay");
            payLater = objetoBundle.getBoolean("payLater");
            minOrder = objetoBundle.getDouble("minOrder");
            deliveryEnabled = objetoBundle.getBoolean("deliveryEnabled");
            deliveryOnly = objetoBundle.getBoolean("deliveryOnly");
            sendToAdmin = objetoBundle.getBoolean("sendToAdmin");
            deliveryCompany = objetoBundle.getString("deliveryCompany");
            deliveryCompanyNumber = objetoBundle.getString("deliveryCompanyNumber");
            deliveryOrderMin = objetoBundle.getDouble("deliveryOrderMin");
            deliveryOrderMinString = objetoBundle.getString("deliveryOrderMinString");
            maxDistance = objetoBundle.getDouble("maxDistance");
            flatFee = objetoBundle.getDouble("flatFee");
            flatFeeString = objetoBundle.getString("flatFeeString");
            baseDistance = objetoBundle.getDouble("baseDistance");
            perMile = objetoBundle.getDouble("perMile");
            mileVar = objetoBundle.getDouble("mileVar");
            merchantFees = objetoBundle.getDouble("merchantFees");
            discountPercent = objetoBundle.getDouble("discountPercent");
            creditCardFee = objetoBundle.getDouble("creditCardFee");
            userLat = objetoBundle.getDouble("userLat");
            userLong = objetoBundle.getDouble("userLong");
            nonRestaurant = objetoBundle.getBoolean("nonRestaurant");
        }
        System.out.println(discountPercent);

        context = (globalOrderItem) getApplicationContext();

        rectangleView = findViewById(R.id.myRectangleView);
        rectangleBase = findViewById(R.id.rectangleBase);
        shadowTop = findViewById(R.id.shadowTop);
        cartCount = findViewById(R.id.cartCount);
        reviewOrder = findViewById(R.id.reviewOrderText);
        orderTotal = findViewById(R.id.orderTotal);

        // The cart bar starts hidden; onResume, which runs after onCreate, shows it if the cart
        // already holds items.
        rectangleBase.setVisibility(View.GONE);
        rectangleView.setVisibility(View.GONE);
        shadowTop.setVisibility(View.GONE);
        cartCount.setVisibility(View.GONE);
        reviewOrder.setVisibility(View.GONE);
        orderTotal.setVisibility(View.GONE);

        pastLayout = findViewById(R.id.pastOrdersLayout);
        // Stays hidden unless showPreviousOrders produces at least one row.
        pastLayout.setVisibility(View.GONE);
        pastButtonLayout = findViewById(R.id.pastButtonLayout);
        pastSideColor = findViewById(R.id.pastSideColor);

        // The static lists outlive this activity. Clearing them before loadMenu keeps sections and
        // items of a business opened earlier from being appended to this one.
        clearStaticVariables();

        loadMenu();
        // An empty user id skips the past-orders read, so the past section never appears.
        if (!mApp.myID.equals("")) {
            loadPastOrders(mApp.myID);
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Reads the user's previous orders at this business once, sorted by their "timestamp" child,
     * so the orders arrive oldest first. Nothing happens when there are none or the read is
     * cancelled.
     */
    private void loadPastOrders(final String myUserId) {
        mApp.mDatabase.child("users/" + myUserId + "/previousOrders/" + bizUsername).orderByChild("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    showPreviousOrders(snapshot);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Turns each saved order item that is still on today's menu into a row map in tempPastItems,
     * using the add-on dictionaries to rebuild display text and add-on cost. It then orders the
     * rows newest first and attaches the past list adapter and its tap handler.
     */
    private void showPreviousOrders(final DataSnapshot snapshot) {
        // One empty string per row, passed to the past list adapter alongside the rows.
        ArrayList<String> space = new ArrayList<>();
        // The running total of rows after each order, later turned into the row index where that
        // order's date header starts.
        ArrayList<Integer> sentCountArray = new ArrayList<>();

        for (DataSnapshot orderSnapshot : snapshot.getChildren()) {
            HashMap<String, Object> hashOrder = (HashMap) orderSnapshot.getValue();
            String timestampDisplay = "";
            // The timestamp is read as epoch milliseconds and shown as, for example, "Mar 4, 2021"
            // in the device's time zone; orders without one get an empty date.
            if (hashOrder.containsKey("timestamp")) {
                long longTimestamp = Long.parseLong(hashOrder.get("timestamp").toString());
                Date netDate = (new Date(longTimestamp));
                SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
                sdf.setTimeZone(TimeZone.getDefault());
                timestampDisplay = sdf.format(netDate);
            }

            // Only orders with an "order" map produce rows and add an entry to sentCountArray.
            if (hashOrder.containsKey("order") ) {
                for (Map.Entry<String, Object> itemsItem : ((HashMap<String, Object>) hashOrder.get("order")).entrySet()) {

                    HashMap<String, Object> orderItemInfo = (HashMap) itemsItem.getValue();

                    String sectionId = "";
                    if (orderItemInfo.containsKey("sectionId")) {
                        sectionId = orderItemInfo.get("sectionId").toString();
                    }

                    String itemId = "";
                    if (orderItemInfo.containsKey("itemId")) {
                        itemId = orderItemInfo.get("itemId").toString();

                    }
                    // The values from here on default to "" or false or 0 when the saved item
                    // lacks the key.
                    Boolean specialMenu = false;
                    if (orderItemInfo.containsKey("specialMenu")) {
                        specialMenu = (Boolean) orderItemInfo.get("specialMenu");
                    }
                    int soldOutOption = 0;
                    if (orderItemInfo.containsKey("soldOut")) {
                        soldOutOption = Integer.valueOf((orderItemInfo.get("soldOut")).toString());
                    }
                    // Add-on section id to every saved option id, including ids no longer on the
                    // menu.
                    HashMap<String, ArrayList<String>> options = new HashMap<>();
                    // The sum of the saved options' current prices, used for the row price and for
                    // quick adds.
                    Double addOnCost = 0.0;
                    ArrayList<String> addOnSections = new ArrayList<>();
                    // Add-on section name to a map of option name to price string, the form used
                    // for cart items.
                    HashMap<String, Map<String, String>> addOn = new HashMap<>();
                    // Add-on section id to only those saved option ids that still exist in
                    // addOnItemDictionary, passed to the item screen when a past row is opened.
                    HashMap<String, ArrayList<String>> sectionIdToItemId = new HashMap<>();

                    String addOnString = "";
                    // Add-ons saved in any other form are ignored.
                    if (orderItemInfo.containsKey("addOn") && orderItemInfo.get("addOn") instanceof HashMap) {
                        HashMap<String, Object> addOnItem = (HashMap) orderItemInfo.get("addOn");
                        int addOnCount = 0;
                        for (Map.Entry<String, Object> addOnValues : addOnItem.entrySet()) {
                            String addOnSectionId = addOnValues.getKey();
                            HashMap<String, Object> opt = (HashMap<String, Object>) addOnValues.getValue();

                            ArrayList<String> addOnItemIds = new ArrayList<>();
                            // An add-on section no longer on the menu is left out of the text and
                            // cost, but its saved ids still go into options below.
                            if (addOnDictionary.containsKey(addOnSectionId) && addOnDictionary.get(addOnSectionId).containsKey("name")) {
                                ArrayList<String> knownAddOnItemIds = new ArrayList<>();
                                String sectionName = addOnDictionary.get(addOnSectionId).get("name").toString();
                                if (opt.containsKey("options")) {
                                    HashMap<String, Object> savedOptions = (HashMap<String, Object>) opt.get("options");
                                    addOnSections.add(sectionName);
                                    Integer itemCount = 0;
                                    String optionString = "";
                                    for (Map.Entry<String, Object> savedOption : savedOptions.entrySet()) {
                                        String savedOptionId = savedOption.getKey();
                                        addOnItemIds.add(savedOptionId);
                                        // Options no longer on the menu are skipped here, yet
                                        // still counted by itemCount, which the separator check
                                        // uses.
                                        if (addOnItemDictionary.containsKey(savedOptionId)) {
                                            knownAddOnItemIds.add(savedOptionId);
                                            Map<String, String> addOnItemInfo = addOnItemDictionary.get(savedOptionId);
                                            if (addOnItemInfo.containsKey("name")) {
                                                String addOnText = addOnItemInfo.get("name");
                                                String price = "$0.00";
                                                // An absent price or "Free" keeps "$0.00" and adds
                                                // nothing. Otherwise the first character is dropped
                                                // and the rest parsed, so "$1.25" adds 1.25 to
                                                // addOnCost.
                                                if (addOnItemInfo.containsKey("price") && !addOnItemInfo.get("price").equals("Free")) {
                                                    price = addOnItemInfo.get("price");
                                                    Double addOnPrice = Double.valueOf(price.substring(1));
                                                    addOnCost += addOnPrice;
                                                }
                                                Map<String, String> displayAddOn = new HashMap<>();
                                                if (addOn.containsKey(sectionName)) {
                                                    displayAddOn = addOn.get(sectionName);
                                                }
                                                // Two options with the same name in one add-on
                                                // section share a key, so the later price wins.
                                                displayAddOn.put(addOnText, price);
                                                addOn.put(sectionName, displayAddOn);
                                                // Builds text such as "Cheese ($1.00), Onion",
                                                // showing a price only when it is not "$0.00".
                                                optionString += addOnText;
                                                if (!price.equals("$0.00")) {
                                                    optionString += " (" + price + ")";
                                                }
                                                if (itemCount != savedOptions.size() - 1) {
                                                    optionString += ", ";
                                                }
                                            }
                                        }
                                        itemCount++;
                                    }
                                    // Each add-on section becomes a line of the form "Sauce: Mild,
                                    // Hot ($0.50)", with lines split by "\n".
                                    addOnString += sectionName + ": " + optionString;
                                    if (addOnCount != addOnItem.size() - 1) {
                                        addOnCount++;
                                        addOnString += "\n";
                                    }
                                }
                                sectionIdToItemId.put(addOnSectionId, knownAddOnItemIds);
                            }
                            options.put(addOnSectionId, addOnItemIds);
                        }
                    }

                    // Special requests are shown as one more add-on section named "Requests",
                    // priced "$0.00", and added to the display text on a new line.
                    String requests = "";
                    if (orderItemInfo.containsKey("requests")) {
                        requests = (orderItemInfo.get("requests")).toString();
                        addOnSections.add("Requests");
                        HashMap<String, String> requestItem = new HashMap<>();
                        requestItem.put(requests, "$0.00");
                        addOn.put("Requests", requestItem);
                        if (!addOnString.equals("")) {
                            addOnString += "\n";
                        }
                        addOnString += "Requests: " + requests;
                    }

                    // Uses the same two-decimal formatting as item prices; quickAddItem later
                    // drops its first character and parses the rest.
                    String addOnCostTwoDecimals = Utility.roundTwoDecimals(addOnCost);
                    String itemName;
                    String itemPrice;
                    String itemImg;
                    // Items no longer in itemDictionary, such as removed or unavailable ones,
                    // produce no row at all.
                    if (itemDictionary.containsKey(itemId)) {
                        itemName = itemDictionary.get(itemId).get("name").toString();
                        itemPrice = "";
                        if (itemDictionary.get(itemId).containsKey("price")) {
                            // The current menu price, merchant fee included, plus today's add-on
                            // cost; for example 4.75 with 1.25 of add-ons is formatted from 6.0.
                            Double price = Double.valueOf(itemDictionary.get(itemId).get("price").toString().substring(1));
                            price += addOnCost;
                            itemPrice = Utility.roundTwoDecimals(price);
                        }
                        itemImg = "";
                        if (itemDictionary.get(itemId).containsKey("imgLink")) {
                            itemImg = itemDictionary.get(itemId).get("imgLink").toString();
                        }
                        // An item moved since the order goes with the first section that lists it now.
                        if (!sectionDictionary.containsKey(sectionId)) {
                            for (String secId: sectionIds) {
                                Object secItemIds = sectionDictionary.get(secId).get("itemIds");
                                if (secItemIds != null && ((List<Object>) secItemIds).contains(itemId)) {
                                    sectionId = secId;
                                    break;
                                }
                            }
                        }
                        // One row for the past list and for quickAddItem, holding the saved
                        // choices together with today's name, image and price.
                        HashMap<String, Object> tempPastItem = new HashMap<>();
                        tempPastItem.put("sectionId",sectionId);
                        tempPastItem.put("itemId",itemId);
                        tempPastItem.put("addOnPrice",addOnCostTwoDecimals);
                        tempPastItem.put("addOnDisplay",addOnString);
                        tempPastItem.put("specialMenu",specialMenu);
                        tempPastItem.put("requests",requests);
                        tempPastItem.put("addOnSections",addOnSections);
                        tempPastItem.put("addOnDic",addOn);
                        tempPastItem.put("addOnIds",options);
                        tempPastItem.put("soldOutOption", soldOutOption);
                        tempPastItem.put("displayDate",timestampDisplay);
                        tempPastItem.put("name", itemName);
                        tempPastItem.put("imgLink",itemImg);
                        tempPastItem.put("displayPrice",itemPrice);
                        tempPastItem.put("addOnSectionToAddOnItemArray",sectionIdToItemId);
                        tempPastItems.add(tempPastItem);
                        // Keeps space the same length as tempPastItems.
                        space.add("");
                    }
                }
                // Runs once per order, after all of its items, so it records how many rows exist
                // up to and including that order.
                sentCountArray.add(tempPastItems.size());
            }
        }

        if (tempPastItems.size()>0){
            // Both lists are reversed so the newest order comes first, matching the header index
            // arithmetic below.
            Collections.reverse(tempPastItems);
            Collections.reverse(sentCountArray);

            // sentCountArray held the running row count after each order, oldest first. After both
            // lists are reversed, subtracting each count from the total gives the index where that
            // order's rows start. Example: orders of 2 and then 3 items give [2, 5], reversed [5,
            // 2], and with 5 rows headerIndex is [0, 3].
            ArrayList<Integer> headerIndex = new ArrayList<Integer>();
            for (Integer sentCount : sentCountArray) {
                int count = sentCount;
                headerIndex.add(tempPastItems.size() - count);
            }
            // Shown only when at least one saved item is still on the menu.
            pastLayout.setVisibility(View.VISIBLE);

            final past_item_adapter pastAdapter = new past_item_adapter(this, tempPastItems, headerIndex, space);
            pastListView.setAdapter(pastAdapter);

            // Reopens a past row on the item screen with its saved add-on choices, after the same
            // section-hours check as a menu tap.
            pastListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                    boolean sectionAvailable = true;
                    HashMap<String, Object> pastItem = tempPastItems.get(i);
                    String sectionId = pastItem.get("sectionId").toString();

                    // The position of the past item's section in sectionIds. It equals
                    // sectionIds.size() when no section on the menu lists the item.
                    int sectionIndex = 0;
                    for (String secId: sectionIds) {
                        if (secId.equals(sectionId)) {
                            break;
                        }
                        sectionIndex++;
                    }
                    // Sections without hours are always available. The bounds are exclusive, so at
                    // exactly the start or end time the section counts as closed.
                    if (sectionHours.get(sectionId)!=null) {
                        Map<String, String> hours = sectionHours.get(sectionId);
                        // The current time as "H:mm", so 2:05 PM becomes "14:05" and splitTime
                        // turns it into 14.05.
                        String currentTimeString = new SimpleDateFormat("H:mm").format(new Date());
                        Double currentTime = splitTime(currentTimeString);
                        Double openTime = splitTime(hours.get("start"));
                        Double closeTime = splitTime(hours.get("end"));
                        if (currentTime > openTime && currentTime < closeTime) {
                        } else {
                            sectionAvailable = false;
                            unavailableSectionToast(sectionIndex);
                        }
                    }
                    if (sectionAvailable) {
                        String itemId = pastItem.get("itemId").toString();


                        // The row was built only for items in itemDictionary, and onCreate emptied
                        // that map before loadMenu, so the lookups use today's item data.
                        String name = itemDictionary.get(itemId).get("name").toString();
                        String descrip = itemDictionary.get(itemId).get("descrip").toString();
                        String price = itemDictionary.get(itemId).get("price").toString();
                        String image = itemDictionary.get(itemId).get("imgLink").toString();
                        // The saved add-on section to option id mapping, so the item screen can
                        // preselect the earlier choices.
                        HashMap<String,Object> addOnSectionToAddOn = (HashMap<String,Object>) pastItem.get("addOnSectionToAddOnItemArray");

                        Intent itemIntent = new Intent(getApplicationContext(), menu_item_view.class);
                        itemIntent.putExtra("imgLink",image);
                        itemIntent.putExtra("name",name);
                        itemIntent.putExtra("descrip",descrip);
                        itemIntent.putExtra("price",price);

                        Bundle objetoBundle = new Bundle();
                        objetoBundle.putSerializable("addOnSectionToAddOnItemArray",addOnSectionToAddOn);
                        itemIntent.putExtras(objetoBundle);

                        itemIntent.putExtra("sectionIndex",sectionIndex);
                        itemIntent.putExtra("sectionId",sectionId);
                        itemIntent.putExtra("itemId",itemId);
                        itemIntent.putExtra("sectionDictionary",sectionDictionary);
                        itemIntent.putExtra("itemDictionary",itemDictionary);
                        itemIntent.putExtra("addOnDictionary",addOnDictionary);
                        itemIntent.putExtra("addOnItemDictionary",addOnItemDictionary);
                        // Past rows always send 0 points, unlike menu taps, which use
                        // sectionRewards.
                        itemIntent.putExtra("points",0);
                        startActivity(itemIntent);
                    }
                }
            });
        }

    }

    /**
     * Builds every dictionary from bizMenu, sorts sections and items, sets up both lists and their
     * listeners, and flattens the rows through separateItems. Each section must have "timestamp"
     * and "name", and each available item "timestamp", "name", "price" and "descrip".
     */
    private void loadMenu(){
        // Section id and timestamp pairs in bizMenu's iteration order, the same order as
        // sectionTimestamp, so index i in both refers to one section.
        List<Map<String,String>> secTimestampString = new ArrayList<>();
        List<Long> sectionTimestamp = new ArrayList<>();
        List<String> sectionIdsString = new ArrayList<>();

        for (Map.Entry<String,Map<String, Object>> section: bizMenu.entrySet()) {
            String sectionTimestampString = section.getValue().get("timestamp").toString();
            sectionTimestamp.add(Long.parseLong(sectionTimestampString));
            Map<String,String> sectionSecId = new HashMap<>();
            sectionSecId.put("id", section.getKey());
            sectionSecId.put("timestamp",sectionTimestampString);
            secTimestampString.add(sectionSecId);

            Map<String, Object> sectionsData = new HashMap<>();
            sectionsData.put("name", section.getValue().get("name").toString());
            // A section without "taxEnabled" is taxed. This local tax is separate from the
            // business's tax field.
            Boolean tax = true;
            if (section.getValue().containsKey("taxEnabled")) {
                tax = (Boolean) section.getValue().get("taxEnabled");
            }
            sectionsData.put("tax",tax);

            if (section.getValue().containsKey("points")){
                Integer points = Integer.parseInt(section.getValue().get("points").toString());
                sectionRewards.put(section.getKey(),points);
            }

            // Ids of items listed under "unavailable". They are left out of itemDictionary and of
            // the section's item order, so they never appear on the menu.
            List<Object> unavailable = new ArrayList<>();
            if (section.getValue().containsKey("unavailable")){
                for (Map.Entry<String,Object> unavailableValue: ((Map<String,Object>) section.getValue().get("unavailable")).entrySet()) {
                    unavailable.add(unavailableValue.getKey());
                }
            }

            // Hours are kept only when both "start" and "end" exist.
            if (section.getValue().containsKey("time")){
                Map<String,String> timeValue = (Map<String, String>) section.getValue().get("time");
                if (timeValue.containsKey("start") && timeValue.containsKey("end")) {
                    Map<String,String> timeValues = new HashMap<>();
                    timeValues.put("start",timeValue.get("start"));
                    timeValues.put("end",timeValue.get("end"));
                    sectionHours.put(section.getKey(),timeValues);
                }
            }

            if (section.getValue().containsKey("items")) {
                // These two lists stay parallel in the items map's iteration order, for the
                // timestamp sort below.
                List<Long> itemTimestamp = new ArrayList<>();
                List<Object> itemItemId = new ArrayList<>();

                for (Map.Entry<String,Object> item: ((HashMap<String,Object>) section.getValue().get("items")).entrySet()) {
                    if (!unavailable.contains(item.getKey())) {
                        itemItemId.add(item.getKey());
                        Long itemTime = Long.parseLong(((Map<String, Object>) item.getValue()).get("timestamp").toString());
                        itemTimestamp.add(itemTime);

                        Map<String, Object> itemsData = new HashMap<>();
                        itemsData.put("name", ((Map<String, Object>) item.getValue()).get("name").toString());
                        // The price string loses its first character before parsing, then the
                        // merchant fee is added: "$4.50" with 0.25 in fees is stored from 4.75.
                        Double price = Double.valueOf(((Map<String, Object>) item.getValue()).get("price").toString().substring(1));
                        price = price + merchantFees;
                        itemsData.put("price",Utility.roundTwoDecimals(price));
                        itemsData.put("descrip", ((Map<String, Object>) item.getValue()).get("descrip").toString());
                        // Items without "img" get "" so later reads of "imgLink" always find a
                        // value.
                        if (((Map<String, Object>) item.getValue()).containsKey("img")) {
                            itemsData.put("imgLink", ((Map<String, Object>) item.getValue()).get("img").toString());
                        } else {
                            itemsData.put("imgLink", "");
                        }

                        // Item-level add-ons fill the same addOnDictionary and addOnItemDictionary
                        // as section-level ones, and the item keeps their ids in order under
                        // "addOnIds".
                        if (((Map<String, Object>) item.getValue()).containsKey("addOn")) {
                            List<Map<String,String>> itemAddOn = new ArrayList<>();
                            for (Map.Entry<String,Object> addOn: ((HashMap<String,Object>) ((Map<String, Object>) item.getValue()).get("addOn")).entrySet()) {
                                Map<String,String> sectionAddOn = new HashMap<>();
                                sectionAddOn.put("id", addOn.getKey());
                                sectionAddOn.put("timestamp", ((Map<String, Object>) addOn.getValue()).get("timestamp").toString());
                                itemAddOn.add(sectionAddOn);
                                // With "options", the section gets its option ids in "order" or,
                                // failing that, the options map's iteration order. Without options
                                // it gets only name, selection and required.
                                if (((Map<String, Object>) addOn.getValue()).containsKey("options")) {

                                    List<Map<String,String>> addOnOption = new ArrayList<>();

                                    for (Map.Entry<String,Object> addOnOptions: ((HashMap<String,Object>) ((Map<String, Object>) addOn.getValue()).get("options")).entrySet()) {
                                        Map<String,String> optionAddOn = new HashMap<>();
                                        optionAddOn.put("id", addOnOptions.getKey());
                                        optionAddOn.put("timestamp", ((Map<String, Object>) addOnOptions.getValue()).get("timestamp").toString());
                                        addOnOption.add(optionAddOn);

                                        Map<String, String> addOnItem = new HashMap<>();
                                        addOnItem.put("name", ((Map<String, Object>) addOnOptions.getValue()).get("name").toString());
                                        if (((Map<String, Object>) addOnOptions.getValue()).containsKey("price")) {
                                            addOnItem.put("price",((Map<String, Object>) addOnOptions.getValue()).get("price").toString());
                                        }
                                        // Option ids are global keys, so an option id repeated
                                        // elsewhere in the menu keeps whichever entry comes last.
                                        addOnItemDictionary.put(addOnOptions.getKey(), addOnItem);
                                    }
                                    List<Object> addOnOptionOrder = new ArrayList<>();
                                    if (((Map<String, Object>) addOn.getValue()).containsKey("order")) {
                                        String[] addOnOptionOrderString = ((Map<String, Object>) addOn.getValue()).get("order").toString().split(",");
                                        for (String addOnOrderString: addOnOptionOrderString) {
                                            addOnOptionOrder.add(addOnOrderString);
                                        }
                                    } else {
                                        for (Map<String,String> addOnOpt: addOnOption) {
                                            addOnOptionOrder.add(addOnOpt.get("id"));
                                        }
                                    }
                                    Map<String, Object> addOnSections = new HashMap<>();
                                    addOnSections.put("name", ((Map<String, Object>) addOn.getValue()).get("name").toString());
                                    addOnSections.put("addOnItemIds", addOnOptionOrder);

                                    if (((Map<String, Object>) addOn.getValue()).containsKey("default")) {
                                        addOnSections.put("default",((Map<String, Object>) addOn.getValue()).get("default").toString());
                                    }
                                    if (((Map<String, Object>) addOn.getValue()).containsKey("selection")) {
                                        addOnSections.put("selection",((Map<String, Object>) addOn.getValue()).get("selection").toString());
                                    } else {
                                        // "selection" defaults to "single" and "required" defaults
                                        // to false when the menu omits them.
                                        addOnSections.put("selection","single");
                                    }
                                    if (((Map<String, Object>) addOn.getValue()).containsKey("required")) {
                                        addOnSections.put("required",(Boolean) ((Map<String, Object>) addOn.getValue()).get("required"));
                                    } else {
                                        addOnSections.put("required",false);
                                    }
                                    addOnDictionary.put(addOn.getKey(), addOnSections);

                                } else {
                                    Map<String, Object> addOnSections = new HashMap<>();
                                    addOnSections.put("name", ((Map<String, Object>) addOn.getValue()).get("name").toString());
                                    if (((Map<String, Object>) addOn.getValue()).containsKey("selection")) {
                                        addOnSections.put("selection",((Map<String, Object>) addOn.getValue()).get("selection").toString());
                                    } else {
                                        addOnSections.put("selection","single");
                                    }
                                    if (((Map<String, Object>) addOn.getValue()).containsKey("required")) {
                                        addOnSections.put("required",(Boolean) ((Map<String, Object>) addOn.getValue()).get("required"));
                                    } else {
                                        addOnSections.put("required",false);
                                    }
                                    addOnDictionary.put(addOn.getKey(), addOnSections);
                                }

                            }

                            // A comma-separated "order" on the item fixes its add-on section
                            // order; otherwise the add-on map's iteration order is used.
                            List<Object> itemAddOnOrder = new ArrayList<>();
                            if (((Map<String, Object>) item.getValue()).containsKey("order")) {
                                String[] itemAddOnOrderString = ((Map<String, Object>) item.getValue()).get("order").toString().split(",");
                                for (String itemAddOnString: itemAddOnOrderString) {
                                    itemAddOnOrder.add(itemAddOnString);
                                }
                            } else {
                                for (Map<String,String> itemAddOnStr: itemAddOn) {
                                    itemAddOnOrder.add(itemAddOnStr.get("id"));
                                }
                            }
                            itemsData.put("addOnIds",itemAddOnOrder);
                        }
                        itemDictionary.put(item.getKey(), itemsData);
                    }
                }

                // The section's displayed item order, stored under "itemIds" and read by
                // separateItems.
                List<Object> itemOrder = new ArrayList<>();

                // An explicit order is used as given, minus unavailable ids. Each remaining id
                // must exist in itemDictionary, since separateItems looks every one of them up.
                if (section.getValue().containsKey("order")) {
                    String[] itemOrderString = section.getValue().get("order").toString().split(",");
                    for (String itemSt: itemOrderString) {
                        if (!unavailable.contains(itemSt)) {
                            itemOrder.add(itemSt);
                        }
                    }
                } else {
                    // insertion sort of the items by timestamp
                    List<Long> itemTimeArr = new ArrayList<>();
                    // Walks the items backwards, inserting each before the first larger timestamp
                    // or at the end. Times 30, 10, 20 for a, b, c give b, c, a, oldest first;
                    // equal times keep the later-listed item first.
                    for (int i = itemTimestamp.size()-1; i>=0; i--) {
                        if (itemTimeArr.size()!=0) {
                            for (int j = 0; j < itemTimeArr.size(); j++) {
                                if (itemTimestamp.get(i) < itemTimeArr.get(j)) {
                                    itemTimeArr.add(j,itemTimestamp.get(i));
                                    itemOrder.add(j, itemItemId.get(i));
                                    break;
                                } else if (j == itemTimeArr.size() - 1) {
                                    itemTimeArr.add(itemTimestamp.get(i));
                                    itemOrder.add(itemItemId.get(i));
                                    break;
                                }
                            }
                        } else {
                            itemTimeArr.add(itemTimestamp.get(i));
                            itemOrder.add(itemItemId.get(i));
                        }
                    }
                }
                sectionsData.put("itemIds",itemOrder);
            }


            // Section-level add-ons: options are registered as for items, but without an explicit
            // order they are sorted by timestamp, and "enabled" may be kept.
            if (section.getValue().containsKey("addOn")) {
                List<Map<String,String>> tempAddOn = new ArrayList<>();
                for (Map.Entry<String,Object> addOn: ((HashMap<String,Object>) section.getValue().get("addOn")).entrySet()) {
                    Map<String,String> addOnId = new HashMap<>();
                    addOnId.put("id", addOn.getKey());
                    // Unlike the item-level code, timestamps here are kept under "time"; they are
                    // parsed as Double for the sort below.
                    addOnId.put("time", ((Map<String, Object>) addOn.getValue()).get("timestamp").toString());
                    tempAddOn.add(addOnId);
                    if (((Map<String, Object>) addOn.getValue()).containsKey("options")) {

                        List<Map<String,String>> addOnOption = new ArrayList<>();

                        for (Map.Entry<String,Object> addOnOptions: ((HashMap<String,Object>) ((Map<String, Object>) addOn.getValue()).get("options")).entrySet()) {
                            Map<String,String> optionId = new HashMap<>();
                            optionId.put("id", addOnOptions.getKey());
                            optionId.put("time", ((Map<String, Object>) addOnOptions.getValue()).get("timestamp").toString());
                            addOnOption.add(optionId);

                            Map<String, String> addOnItem = new HashMap<>();
                            addOnItem.put("name", ((Map<String, Object>) addOnOptions.getValue()).get("name").toString());
                            if (((Map<String, Object>) addOnOptions.getValue()).containsKey("price")) {
                                addOnItem.put("price",((Map<String, Object>) addOnOptions.getValue()).get("price").toString());
                            }
                            addOnItemDictionary.put(addOnOptions.getKey(), addOnItem);
                        }
                        List<Object> addOnOptionOrder = new ArrayList<>();
                        if (((Map<String, Object>) addOn.getValue()).containsKey("order")) {
                            String[] orderString = ((Map<String, Object>) addOn.getValue()).get("order").toString().split(",");
                            for (String orderSt: orderString) {
                                addOnOptionOrder.add(orderSt);
                            }
                        } else {
                            // The same insertion sort as for items, run forwards: option times 5,
                            // 2, 7 give the order 2, 5, 7, and equal times keep list order.
                            List<Double> orderTime = new ArrayList<>();
                            for (Map<String,String> addOnOpt: addOnOption) {
                                if (orderTime.size()!=0) {
                                    for (int i = 0; i < orderTime.size(); i++) {
                                        if (Double.valueOf((addOnOpt.get("time"))) < orderTime.get(i)) {
                                            addOnOptionOrder.add(i,addOnOpt.get("id"));
                                            orderTime.add(i,Double.valueOf((addOnOpt.get("time"))));
                                            break;
                                        } else if (orderTime.size() - 1 == i) {
                                            addOnOptionOrder.add(addOnOpt.get("id"));
                                            orderTime.add(Double.valueOf((addOnOpt.get("time"))));
                                            break;
                                        }
                                    }
                                } else {
                                    orderTime.add(Double.valueOf((addOnOpt.get("time"))));
                                    addOnOptionOrder.add(addOnOpt.get("id"));
                                }
                            }
                        }
                        Map<String, Object> addOnSections = new HashMap<>();
                        addOnSections.put("name", ((Map<String, Object>) addOn.getValue()).get("name").toString());
                        addOnSections.put("addOnItemIds", addOnOptionOrder);
                        // "enabled" is kept only when it is a map, as the list of its keys.
                        if (((Map<String, Object>) addOn.getValue()).containsKey("enabled")) {
                            if (((Map<String, Object>) addOn.getValue()).get("enabled") instanceof Map) {
                                List<String> enabledSections = new ArrayList<>();
                                for (Map.Entry<String,Object> enabledValue: ((Map<String, Object>) ((Map<String, Object>) addOn.getValue()).get("enabled")).entrySet()) {
                                    enabledSections.add(enabledValue.getKey());
                                }
                                addOnSections.put("enabled",enabledSections);
                            }
                        }
                        if (((Map<String, Object>) addOn.getValue()).containsKey("default")) {
                            addOnSections.put("default",((Map<String, Object>) addOn.getValue()).get("default").toString());
                        }
                        if (((Map<String, Object>) addOn.getValue()).containsKey("selection")) {
                            addOnSections.put("selection",((Map<String, Object>) addOn.getValue()).get("selection").toString());
                        } else {
                            addOnSections.put("selection","single");
                        }
                        if (((Map<String, Object>) addOn.getValue()).containsKey("required")) {
                            addOnSections.put("required",(Boolean) ((Map<String, Object>) addOn.getValue()).get("required"));
                        } else {
                            addOnSections.put("required",false);
                        }
                        addOnDictionary.put(addOn.getKey(), addOnSections);

                    } else {
                        Map<String, Object> addOnSections = new HashMap<>();
                        addOnSections.put("name", ((Map<String, Object>) addOn.getValue()).get("name").toString());
                        addOnDictionary.put(addOn.getKey(), addOnSections);
                    }

                }
                // A comma-separated "orderAddOn" on the section fixes the add-on order; otherwise
                // the add-on map's iteration order is used.
                List<Object> orderAddOn = new ArrayList<>();
                if (section.getValue().containsKey("orderAddOn")) {
                    String[] orderAddOnString = section.getValue().get("orderAddOn").toString().split(",");
                    for (String addOnSt: orderAddOnString) {
                        orderAddOn.add(addOnSt);
                    }
                } else {
                    for (Map<String,String> addOnStr: tempAddOn) {
                        orderAddOn.add(addOnStr.get("id"));
                    }
                }


                sectionsData.put("addOnIds",orderAddOn);
            }
            sectionDictionary.put(section.getKey(), sectionsData);
        }

        // Keeps the ids in the same order as sectionTimestamp so the sort below can index both by
        // i.
        for (Map<String,String> timestamp: secTimestampString) {
            sectionIdsString.add(timestamp.get("id"));
        }

        // insertion sort of the sections by timestamp
        for (int i = sectionTimestamp.size()-1; i>=0; i--) {
            // The same backwards insertion into secTimestamp and sectionIds as for items:
            // timestamps 300, 100, 200 for A, B, C give B, C, A, oldest first.
            if (secTimestamp.size()!=0) {
                for (int j = 0; j < secTimestamp.size(); j++) {
                    if (sectionTimestamp.get(i) < secTimestamp.get(j)) {
                        secTimestamp.add(j,sectionTimestamp.get(i));
                        sectionIds.add(j, sectionIdsString.get(i));
                        break;
                    } else if (j == secTimestamp.size() - 1) {
                        secTimestamp.add(sectionTimestamp.get(i));
                        sectionIds.add(sectionIdsString.get(i));
                        break;
                    }
                }
            } else {
                secTimestamp.add(sectionTimestamp.get(i));
                sectionIds.add(sectionIdsString.get(i));
            }
        }

        // Names follow the sorted ids, and only the first section starts highlighted.
        for (String sectionId: sectionIds) {
            Map<String, Object> sectionInfo = sectionDictionary.get(sectionId);
            sectionNames.add(sectionInfo.get("name").toString());
            if (sectionSelectList.size()==0) {
                sectionSelectList.add(true);
            } else {
                sectionSelectList.add(false);
            }

        }

        adapter = new menu_section_adapter(this, sectionNames,sectionSelectList);
        listView.setAdapter(adapter);

        // A section tap leaves past orders, highlights the tapped row and scrolls the item list to
        // that section's header row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                showingPast = false;
                listView1.setVisibility(View.VISIBLE);
                pastListView.setVisibility(View.GONE);
                pastSideColor.setVisibility(View.INVISIBLE);
                pastButtonLayout.setBackgroundColor(Color.parseColor("#E6E6E6"));
                sectionSelectList.clear();
                for (int x=0; x<=sectionNames.size(); x++) {
                    if (x == i) {
                        sectionSelectList.add(true);
                    } else {
                        sectionSelectList.add(false);
                    }
                }
                adapter.notifyDataSetChanged();
                // lengthList holds each section's header row, so with two items in the first
                // section, tapping the second section jumps to row 3.
                listView1.setSelection(lengthList.get(i));
            }
        });

        // Must run before the item adapter is built, since it fills the lists the adapter is built
        // with.
        separateItems();

        adapter1 = new menu_section_item_adapter(this,namesList,descripList,priceList,imgList,secNameList);
        listView1.setAdapter(adapter1);

        // Keeps the section highlight in step with manual scrolling of the item list.
        listView1.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Changes the highlight only when the top visible row is a section header; while
                // item rows are on top, the last highlight stays.
                if (lengthList.contains(firstVisibleItem)) {
                    Integer position = lengthList.indexOf(firstVisibleItem);
                    sectionSelectList.clear();
                    for (int x=0; x<=sectionNames.size(); x++) {
                        if (x == position) {
                            sectionSelectList.add(true);
                        } else {
                            sectionSelectList.add(false);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        // A menu item tap opens the item screen with the full dictionaries, unless the row is a
        // header or the section is outside its hours.
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                boolean sectionAvailable = true;
                // Header rows hold an empty price, so tapping them opens nothing.
                if (priceList.get(i).equals("")) {
                    sectionAvailable = false;
                }
                // The row's index into sectionIds, used for the hours lookup, the toast text, the
                // extras and the reward points.
                Integer sectionIndex = belongsToSectionList.get(i);
                if (sectionHours.get(sectionIds.get(sectionIndex))!=null) {
                    Map<String, String> hours = sectionHours.get(sectionIds.get(sectionIndex));
                    String currentTimeString = new SimpleDateFormat("H:mm").format(new Date());
                    Double currentTime = splitTime(currentTimeString);
                    Double openTime = splitTime(hours.get("start"));
                    Double closeTime = splitTime(hours.get("end"));
                    if (currentTime > openTime && currentTime < closeTime) {
                    } else {
                        sectionAvailable = false;
                        unavailableSectionToast(sectionIndex);
                    }
                }
                if (sectionAvailable) {
                    Intent itemIntent = new Intent(getApplicationContext(), menu_item_view.class);
                    itemIntent.putExtra("imgLink",imgList.get(i));
                    itemIntent.putExtra("name",namesList.get(i));
                    itemIntent.putExtra("descrip",descripList.get(i));
                    itemIntent.putExtra("price",priceList.get(i));
                    itemIntent.putExtra("sectionIndex",belongsToSectionList.get(i));
                    itemIntent.putExtra("sectionId",sectionIds.get(belongsToSectionList.get(i)));
                    itemIntent.putExtra("itemId",itemIdList.get(i));
                    itemIntent.putExtra("sectionDictionary",sectionDictionary);
                    itemIntent.putExtra("itemDictionary",itemDictionary);
                    itemIntent.putExtra("addOnDictionary",addOnDictionary);
                    itemIntent.putExtra("addOnItemDictionary",addOnItemDictionary);
                    // Sends the section's reward points, or 0 when the section has none.
                    if (sectionRewards.get(sectionIds.get(sectionIndex))!=null) {
                        itemIntent.putExtra("points",sectionRewards.get(sectionIds.get(sectionIndex)));
                    } else {
                        itemIntent.putExtra("points",0);
                    }
                    startActivity(itemIntent);
                }
            }
        });

    }

    /**
     * Empties only the static collections that loadMenu and showPreviousOrders add to; the
     * instance lists start empty on each new activity.
     */
    private void clearStaticVariables() {
        tempPastItems.clear();
        sectionIds.clear();
        itemDictionary.clear();
        sectionDictionary.clear();
    }

    /**
     * Adds a past-order row to the shared cart with quantity 1 and its saved add-ons, after the
     * same section-hours check as a tap. The item's menu price plus its saved add-ons at today's
     * prices is added to the subtotals.
     */
    public void quickAddItem(int i) {

        // i is a position in tempPastItems, which is ordered newest order first.
        boolean sectionAvailable = true;
        HashMap<String, Object> pastItem = tempPastItems.get(i);
        String sectionId = pastItem.get("sectionId").toString();
        // Counts up to the row's section in sectionIds; it equals sectionIds.size() when no
        // section matches.
        int sectionIndex = 0;
        for (String secId: sectionIds) {
            if (secId.equals(sectionId)) {
                break;
            }
            sectionIndex++;
        }
        if (sectionHours.get(sectionId)!=null) {
            Map<String, String> hours = sectionHours.get(sectionId);
            String currentTimeString = new SimpleDateFormat("H:mm").format(new Date());
            Double currentTime = splitTime(currentTimeString);
            Double openTime = splitTime(hours.get("start"));
            Double closeTime = splitTime(hours.get("end"));
            if (currentTime > openTime && currentTime < closeTime) {
            } else {
                sectionAvailable = false;
                unavailableSectionToast(sectionIndex);
            }
        }
        if (sectionAvailable) {
            Integer globalOrderCount = 0;
            if (mApp.getGlobalCurrentOrderCount() != null) {
                globalOrderCount = mApp.getGlobalCurrentOrderCount();
            }

            // Null shared values are read as an empty cart, a zero subtotal or a new order list.
            Double globalOrderTotal = 0.0;
            if (mApp.globalCurrentOrderSubtotal != null) {
                globalOrderTotal = mApp.globalCurrentOrderSubtotal;
            }
            Double globalOrderTotalUntaxed = 0.0;
            if (mApp.globalCurrentOrderSubtotalUntaxed != null) {
                globalOrderTotalUntaxed = mApp.globalCurrentOrderSubtotalUntaxed;
            }

            List<Map<String, Object>> globalOrder = new ArrayList<>();
            if (mApp.globalCurrentOrder != null) {
                globalOrder = mApp.globalCurrentOrder;
            }
            HashMap<String, Object> addOnId = (HashMap<String, Object>) pastItem.get("addOnIds");
            String itemId = pastItem.get("itemId").toString();
            HashMap<String, Object> addOnDic = (HashMap<String, Object>) pastItem.get("addOnDic");
            List<String> addOnSections = (List<String>) pastItem.get("addOnSections");
            String name = itemDictionary.get(itemId).get("name").toString();

            String itemPrice = itemDictionary.get(itemId).get("price").toString();
            // Both strings lose their first character before parsing, so "$4.75" and "$1.25" add
            // 6.0 to the subtotal.
            double itemPriceDouble = Double.valueOf(itemPrice.substring(1)) + Double.valueOf(pastItem.get("addOnPrice").toString().substring(1));
            globalOrderTotal = globalOrderTotal + itemPriceDouble;
            // Items in sections with tax turned off are also added to the untaxed subtotal.
            Boolean tax = (Boolean) sectionDictionary.get(sectionId).get("tax");
            if (!tax) {
                globalOrderTotalUntaxed = globalOrderTotalUntaxed + itemPriceDouble;
            }
            System.out.println("LLLLLLKLKLKLKLKLKLKLKLKLKLKlkL");
            System.out.println(addOnId);
            System.out.println(name);
            // The cart entry keeps the undecorated item price; the add-on cost only reaches the
            // subtotals.
            HashMap<String, Object> orderItem = new HashMap<>();

            orderItem.put("name", name);
            orderItem.put("quantity", 1);
            orderItem.put("price", itemPrice);
            orderItem.put("addOn", addOnDic);
            orderItem.put("addOnSections", addOnSections);
            orderItem.put("addOnId", addOnId);
            orderItem.put("itemId", itemId);
            orderItem.put("sectionId", sectionId);
            orderItem.put("points", 0);
            orderItem.put("tax", tax);


            orderItem.put("sectionName", sectionDictionary.get(sectionId).get("name").toString());
            orderItem.put("sectionIndex", sectionIndex);

            // When mApp.globalCurrentOrder is not null, this adds to the shared list itself, and
            // it is then stored back below.
            globalOrder.add(orderItem);

            mApp.globalCurrentOrder = globalOrder;

            mApp.globalCurrentOrderSubtotal = globalOrderTotal;
            mApp.globalCurrentOrderSubtotalUntaxed = globalOrderTotalUntaxed;

            // The new count drives the cart badge; for example, a cart of 2 shows 3 after this
            // add.
            globalOrderCount++;
            mApp.setGlobalCurrentOrderCount(globalOrderCount);
            LinearLayout.LayoutParams listParameter = (LinearLayout.LayoutParams) listView.getLayoutParams();
            LinearLayout.LayoutParams listParameter1 = (LinearLayout.LayoutParams) listView1.getLayoutParams();
            LinearLayout.LayoutParams pastParams = (LinearLayout.LayoutParams) pastListView.getLayoutParams();
            rectangleBase.setVisibility(View.VISIBLE);
            rectangleView.setVisibility(View.VISIBLE);
            shadowTop.setVisibility(View.VISIBLE);
            cartCount.setVisibility(View.VISIBLE);
            reviewOrder.setVisibility(View.VISIBLE);
            orderTotal.setVisibility(View.VISIBLE);
            String string = String.valueOf(globalOrderCount);
            cartCount.setText(string);
            NumberFormat formatter = NumberFormat.getCurrencyInstance();
            String orderTotalString = formatter.format(mApp.globalCurrentOrderSubtotal);
            orderTotal.setText(orderTotalString);
            listParameter.bottomMargin = 50;
            listParameter1.bottomMargin = 50;
            pastParams.bottomMargin = 50;
        }
    }

    /**
     * sectionIndex is a position in sectionNames, so it must be below the number of sections.
     */
    public void unavailableSectionToast(Integer sectionIndex) {
        Toast.makeText(this,sectionNames.get(sectionIndex) + " is not available at this time.", Toast.LENGTH_LONG).show();
    }

    /**
     * Flattens the sorted sections into the parallel row lists: a header row, then each item.
     * Sections A with two items and B with one give rows A, a1, a2, B, b1, lengthList [0, 3] and
     * belongsToSectionList [0, 0, 0, 1, 1].
     */
    public void separateItems() {

        Integer countInteger = 0;
        for (String section: sectionIds) { // space for the section name
            // The header's position is the row count before it is added, so it matches the index
            // later passed to setSelection.
            lengthList.add(namesList.size());
            itemIdList.add("");

            imgList.add("");
            namesList.add("");
            descripList.add("");
            priceList.add("");
            secNameList.add(sectionNames.get(countInteger));
            belongsToSectionList.add(countInteger);



            Map<String, Object> sectionInfo = sectionDictionary.get(section);
            // A section without items still gets its header row.
            if (sectionInfo.get("itemIds")!=null) {
                ArrayList<String> itemIds = (ArrayList<String>) sectionInfo.get("itemIds");
                for (String itemKey: itemIds) {
                    itemIdList.add(itemKey);
                    Map<String, Object> itemInfo = itemDictionary.get(itemKey);
                    imgList.add(itemInfo.get("imgLink").toString());
                    namesList.add(itemInfo.get("name").toString());
                    descripList.add(itemInfo.get("descrip").toString());
                    priceList.add(itemInfo.get("price").toString());
                    secNameList.add("");
                    belongsToSectionList.add(countInteger);
                }
            }
            countInteger++;
        }

    }
    /**
     * Turns a time string into hours with the minutes as two decimal digits, so times compare in
     * clock order: "14:05" gives 14.05 and "9:30 PM" gives 21.30. Any other shape returns 0.0.
     */
    private Double splitTime(String str) {
        Double hr = 0.0;
        String[] firstSplit = str.split(":");
        String[] secondSplit = firstSplit[1].split(" ");
        // A space after the minutes means a 12-hour time with "AM" or "PM".
        if (secondSplit.length == 2)  {  //from 12 hour
            // "12:15 AM" becomes 0.15, and "12:00 PM" stays 12.00 because the PM branch skips 12.
            if (secondSplit[1].equals("AM") && firstSplit[0].equals("12")) {
                firstSplit[0] = "0"; //if 12 am convert to 0
            }
            // The minutes are read as a decimal fraction, so "30" adds 0.30, not half an hour.
            hr += (Double.valueOf(firstSplit[0]) + Double.valueOf("." + secondSplit[0]));
            if (secondSplit[1].equals("PM") && !firstSplit[0].equals("12")) {
                hr += 12;
            }
        } else if (secondSplit.length == 1) {
            hr += (Double.valueOf(firstSplit[0]) + Double.valueOf("." + firstSplit[1]));
        }
        return hr;
    }
}
