/*
 * Shows one order's full detail screen from values passed in the launching intent: header image,
 * name, time, payment and status labels, item list, and subtotal, tax, fees and total. onCreate
 * reads the extras first and then fills the views. It walks the order map once to build parallel
 * name, quantity, add-on, price and key lists, summing taxed and untaxed amounts and leaving out
 * the cost of unavailable items and add-ons. Items that carry a section index and name are then
 * regrouped by section before being handed to order_detail_listadapter. Prices render through
 * roundTwoDecimals, and the header image loads through an AsyncTask.
 */
package co.bridera.ness.ness;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.bizOrdering.order_detail_listadapter;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class userOrder_detail extends AppCompatActivity {
    String imgLink;
    String name;
    String time;
    String count;
    String status;
    /**
     * Serialized order read from the "order" extra; when it is a Map, each key is an item id and
     * each value is a map with fields such as name, quantity, cost, addOns, addOnPrices, tax,
     * sectionIndex and sectionName.
     */
    Object order;
    List<String> quantities = new ArrayList();  // order's quantities
    List<String> itemNames = new ArrayList(); // order's names
    List<String> addOns  = new ArrayList();   // order's addOns
    List<String> prices = new ArrayList();    // order's prices
    /**
     * Item ids marked unavailable; these items are listed with an UNAVAILABLE suffix and add
     * nothing to the totals.
     */
    List<String> unavailableIds = new ArrayList(); // unavailable id's from order
    List<String> itemIds = new ArrayList(); // id's for all items in order
    HashMap<String, ArrayList<String>> unavailableAddOns = new HashMap<>(); // HashMap of unavailable addons
    // {ItemID : ["Category: Choice (price)", "Category: Choice (price)"]}

    ImageView imageView;
    TextView restaurantName;
    TextView orderTime;
    TextView color;
    TextView orderCount;
    ListView listView;
    TextView subtotal;
    TextView tax;
    TextView total;
    /**
     * Tax rate as a decimal string used as a multiplier, so "0.08" adds 8 cents per taxable
     * dollar.
     */
    String bizTaxRate;
    Double deliveryFee;
    TextView deliveryAddressTextView;
    LinearLayout deliveryLayout;
    LinearLayout deliveryFeeLayout;
    TextView bookingFee;
    String deliveryAddress;
    LinearLayout tipAmountLayout;
    TextView tipAmountTextView;
    /**
     * Tip text with a one-character prefix before the number, e.g. "$2.50"; it is shown as given
     * and parsed into tipAsDouble.
     */
    String tipAmount;
    Boolean orderPaid;
    TextView paymentStatus;
    ImageView paymentImg;
    TextView orderStatus;
    String future;
    LinearLayout futureLayout;
    TextView futureTime;
    String eta;
    Boolean orderRefunded;
    TextView creditFee;
    String creditsAsString;
    /**
     * Credits applied to the order in whole units: 5 is shown as "-$5.00" and takes 5 off the
     * total.
     */
    Integer creditsUsed;
    LinearLayout creditLayout;
    Double tipAsDouble;
    TextView totalTypeTextView;
    Boolean orderCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_order_detail);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imgLink = extras.getString("imgLink");
            name = extras.getString("name");
            time = extras.getString("time");
            count = extras.getString("count");
            // The order's status string arrives under the "color" key and is matched against new,
            // fail, done and cancel below.
            status = extras.getString("color");
            order = extras.getSerializable("order");
            bizTaxRate = extras.getString("taxRate");
            future = extras.getString("future");
            eta = extras.getString("eta");
            // getBoolean, getDouble and getInt return false or zero when a key is absent, so
            // unpaid, no fee and no credits are the defaults.
            orderPaid = extras.getBoolean("paid");
            orderRefunded = extras.getBoolean("refund");
            unavailableIds = extras.getStringArrayList("unavailable");
            unavailableAddOns = (HashMap<String, ArrayList<String>>) extras.getSerializable("unavailableAddOns");
            deliveryAddress = extras.getString("deliveryAddress");
            deliveryFee = extras.getDouble("deliveryFee");
            tipAmount = extras.getString("tip");
            creditsUsed = extras.getInt("creditsUsed");
            orderCompleted = extras.getBoolean("orderComplete");
        }

        imageView = findViewById(R.id.userOrderDetail_img);
        // The image loads in the background, and imageView is filled when the download finishes.
        new DownloadImageTask(imageView).execute(imgLink);

        restaurantName = findViewById(R.id.userOrderDetail_name);
        restaurantName.setText(name);

        orderTime = findViewById(R.id.userOrderDetail_time);
        orderTime.setText("Ordered on: " + time);

        orderStatus = findViewById(R.id.orderStatus);
        futureTime = findViewById(R.id.futureTime);
        futureLayout = findViewById(R.id.futureLayout);
        deliveryLayout = findViewById(R.id.deliverLayout);
        deliveryAddressTextView = findViewById(R.id.delivAddy);
        deliveryFeeLayout = findViewById(R.id.deliveryFeeLayout);
        bookingFee = findViewById(R.id.bookFee);
        tipAmountLayout = findViewById(R.id.tipLayout);
        tipAmountTextView = findViewById(R.id.tipAmount);

        // Drops the first character of the tip text and parses the rest, so "$2.50" becomes 2.5
        // for the total below.
        tipAsDouble = Double.valueOf(tipAmount.substring(1));

        creditLayout = findViewById(R.id.creditLayout);
        creditFee = findViewById(R.id.creditAmount);
        // With no credits the credit row is hidden; otherwise it shows the amount as a negative
        // price.
        if (creditsUsed == 0)
            creditLayout.setVisibility(View.GONE);
        else {

            creditsAsString = roundTwoDecimals(creditsUsed);

            creditFee.setText("-" + creditsAsString);
        }

        paymentStatus = findViewById(R.id.paymentStatus);
        paymentImg = findViewById(R.id.paymentImg);

        totalTypeTextView = findViewById(R.id.totalTypeTextView);

        // Paid orders show a final total and a PAID or REFUNDED badge; unpaid ones show an
        // estimate and say whether payment happens at pickup or delivery, chosen by whether a
        // delivery address exists.
        if (orderPaid) {

            totalTypeTextView.setText("Order Total");

            paymentImg.setImageResource(R.drawable.prepaid);
            if (orderRefunded)
                paymentStatus.setText("REFUNDED");
            else
                paymentStatus.setText("PAID");
        } else {

            totalTypeTextView.setText("Estimated Total");
            if (deliveryAddress.equals(""))
                paymentStatus.setText("PAY AT PICKUP");
            else
                paymentStatus.setText("PAY AT DELIVERY");
            paymentImg.setImageResource(R.drawable.payonsite);
        }

        // The scheduled-time row appears only when a future time was passed.
        if (future.equals("")) {

            futureLayout.setVisibility(View.GONE);
        } else {

            futureTime.setText(future);
        }

        color = findViewById(R.id.userOrderDetail_color);

        if (status.equals("new")) {

            orderStatus.setText("Checking availability...");
            orderStatus.setTextColor(Color.parseColor("#f57547"));
            color.setBackgroundColor(Color.parseColor("#f57547"));
        } else if (status.equals("fail")) {

            orderStatus.setText("Order not picked up");
            orderStatus.setTextColor(Color.parseColor("#DB3236"));
            color.setBackgroundColor(Color.parseColor("#DB3236"));
        } else if (status.equals("done")) {

            if (orderCompleted) {

                orderStatus.setText("Order completed");
                orderStatus.setTextColor(Color.parseColor("#008040"));
                color.setBackgroundColor(Color.parseColor("#008040"));
            } else {

                // A known ETA takes precedence over the scheduled time; with no ETA but a future
                // time the text is generic, and with neither the status keeps its layout text
                // while still taking the colour.
                if (!eta.equals("")) {
                    if (deliveryAddress.equals("")) {
                        orderStatus.setText("Ready for pickup at " + eta);
                    }
                    else
                        orderStatus.setText("Estimated delivery at " + eta);
                } else {
                    if (!future.equals(""))
                        orderStatus.setText("Order in progress");
                }

                orderStatus.setTextColor(Color.parseColor("#0080FF"));
                color.setBackgroundColor(Color.parseColor("#0080FF"));
            }
        } else if (status.equals("cancel")) {

            orderStatus.setText("Order canceled");
            orderStatus.setTextColor(Color.parseColor("#808080"));
            color.setBackgroundColor(Color.parseColor("#808080"));
        }

        orderCount = findViewById(R.id.userOrderDetail_count_textView);
        orderCount.setText("Your Order (" + count + ")");
        listView = findViewById(R.id.userOrderDetail_listview);
        subtotal = findViewById(R.id.userOrderDetail_subtotal);
        tax = findViewById(R.id.userOrderDetail_tax);
        total = findViewById(R.id.userOrderDetail_total);

        // Shows the up arrow, which onSupportNavigateUp handles.
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        // Only a Map order fills the list and totals; otherwise subtotal, tax and total keep their
        // layout text.
        if (order instanceof Map) {
            // Temporary lists that will be used for the attributes in order
            ArrayList<Integer> itemSectionIndexList = new ArrayList<>();
            HashMap<Integer,String> sectionNameMap = new HashMap<>();
            HashMap<Integer ,ArrayList<Integer>> sectionIndexMap = new HashMap<>();
            ArrayList<Object> nameList = new ArrayList<>();
            ArrayList<Object> quantityList = new ArrayList<>();
            ArrayList<Object> priceList = new ArrayList<>();
            ArrayList<Object> addOnsList = new ArrayList<>();
            ArrayList<Object> keyList = new ArrayList<>();
            ArrayList<String> itemsBoughtNames = new ArrayList<>();
            ArrayList<String> priceNames = new ArrayList<>();
            ArrayList<String> paramNames = new ArrayList<>();
            // Counts entries that carry both a section index and a section name; it is compared
            // with the item count later to decide whether sections can be used.
            Integer itemCount = 0;

            Double subtotalTrack = 0.00; // amt total of all items
            Double nonTaxedTotal = 0.00; // amt total of all NON-TAXED items
            // Each entry appends exactly one value to keyList, quantityList, addOnsList, priceList
            // and nameList, so all five stay aligned by position.
            for (Map.Entry mapElement : ((Map<?, ?>) order).entrySet()) {

                if (((Map) mapElement.getValue()).get("sectionIndex") != null) {
                    Integer sectionIndex = Integer.valueOf(((Map) mapElement.getValue()).get("sectionIndex").toString());
                    if (((Map)mapElement.getValue()).get("sectionName")!=null) {
                        String sectionName = ((Map) mapElement.getValue()).get("sectionName").toString();
                        itemCount = itemCount+1;

                        if (!itemSectionIndexList.contains(sectionIndex)) {
                            itemSectionIndexList.add(sectionIndex);
                            sectionNameMap.put(sectionIndex, sectionName);
                        }
                    }
                    ArrayList<Integer> sectionItemIndexList;
                    if (sectionIndexMap.get(sectionIndex)!=null){

                        sectionItemIndexList = sectionIndexMap.get(sectionIndex);
                    }else {
                        sectionItemIndexList = new ArrayList<>();

                    }
                    // keyList.size() is read before this entry's key is appended, so it equals
                    // this entry's index in every parallel list.
                    sectionItemIndexList.add(keyList.size());
                    sectionIndexMap.put(sectionIndex,sectionItemIndexList);
                }
                keyList.add(mapElement.getKey());

                String qVal = ((Map) mapElement.getValue()).get("quantity").toString();
                quantityList.add(qVal);

                String aoVal = "";
                if (((Map) mapElement.getValue()).get("addOns") != null)
                    aoVal = ((Map) mapElement.getValue()).get("addOns").toString();

                Double newPrice = 0.0;
                String itemName = ((Map) mapElement.getValue()).get("name").toString();
                Boolean itemTax = true;

                if (((Map) mapElement.getValue()).get("tax") != null)
                    itemTax = (Boolean) ((Map) mapElement.getValue()).get("tax");


                if (!unavailableIds.contains(mapElement.getKey())) {
                    nameList.add(itemName);
                    // The cost text loses its first character before parsing, so a cost of "$4.50"
                    // with quantity 2 gives 9.0.
                    newPrice = Double.valueOf(((Map) mapElement.getValue()).get("cost").toString().substring(1)) * Double.parseDouble(qVal);

                    subtotalTrack += newPrice;

                    // Untaxed amounts are also tracked separately so that tax is charged only on
                    // the difference.
                    if (itemTax == false) {
                        nonTaxedTotal += newPrice;
                    }

                    Double addOnsPrice = 0.0;
                    if (((Map) mapElement.getValue()).get("addOnPrices") != null) {
                        // addOnPrices is the per-unit total of the chosen add-ons; the cost of
                        // unavailable ones is subtracted before it is multiplied by the quantity.
                        addOnsPrice = Double.valueOf(((Map) mapElement.getValue()).get("addOnPrices").toString());

                        // Check if item has unavailable addons and adjust price
                        if (unavailableAddOns != null) {

                            if (unavailableAddOns.get(mapElement.getKey()) != null) {
                                // Each unavailable entry has the form "Category: Choice (price)"
                                // and is handled alone: unAddOnHash is rebuilt for it, so it maps
                                // just that category to that one choice name.
                                for (String unAddOn : unavailableAddOns.get(mapElement.getKey())) {

                                    HashMap<String, ArrayList<String>> unAddOnHash = new HashMap<>();
                                    Double addOnsFee = 0.0;
                                    // For "Size: Large ($2)" this gives the category "Size" and
                                    // the choice "Large".
                                    String[] unCat = unAddOn.split(":");
                                    String[] unChoicePrice = unCat[1].trim().split("\\(");
                                    if (unAddOnHash.get(unCat[0].trim()) != null) {
                                        ArrayList<String> unChoicesList = unAddOnHash.get(unCat[0].trim());
                                        unChoicesList.add(unChoicePrice[0].trim());
                                        unAddOnHash.put(unCat[0].trim(), unChoicesList);
                                    } else {
                                        ArrayList<String> unChoicesList = new ArrayList<>();
                                        unChoicesList.add(unChoicePrice[0].trim());
                                        unAddOnHash.put(unCat[0].trim(), unChoicesList);
                                    }

                                    // "Cat1: Choice1 ($1), Choice2 ($2)\nCat2: Choice3 ($0)"
                                    String[] aoVals = aoVal.split("\n");
                                    // ["Cat1: Choice1 ($1), Choice2 ($2)", "Cat2: Choice3 ($0)"]

                                    for (String val : aoVals) {
                                        // The category is the text before the first colon,
                                        // untrimmed, and must equal the trimmed category of the
                                        // unavailable entry to match.
                                        String[] valSplit = val.split(":");
                                        String category = valSplit[0];
                                        if (unAddOnHash.get(category) != null) {

                                            // "Choice1 ($1), Choices2 ($2)"
                                            String[] choicesAndPrices = valSplit[1].split(",");
                                            // ["Choice1 ($1)", "Choices2 ($2)"]
                                            for (String choiceAndPrice : choicesAndPrices) {

                                                // "Choice1 ($1)"
                                                String[] valAndPrice = choiceAndPrice.split("\\(");
                                                // ["Choice1 ", "$1)"]

                                                if (unAddOnHash.get(category).contains(valAndPrice[0].trim())) {
                                                    System.out.println(valAndPrice[0].trim());
                                                    // Get unavailable addOns cost only
                                                    if (valAndPrice.length > 1) {
                                                        // The price part "$2)" loses its first and last
                                                        // characters, so 2.0 is added to the fee.
                                                        addOnsFee += Double.valueOf(valAndPrice[1].substring(1, valAndPrice[1].length() - 1));
                                                    }
                                                    // The note line, e.g. "**Unavailable - Size: Large
                                                    // (-$2)", is appended once per category and choice;
                                                    // when the text is split again, its category reads
                                                    // "**Unavailable - Size", so it never matches.
                                                    if (!aoVal.contains("**Unavailable - " + category + ": " + valAndPrice[0].trim())) {
                                                        aoVal += "\n**Unavailable - " + category + ": " + valAndPrice[0].trim();
                                                        if (valAndPrice.length > 1) {
                                                            aoVal += " (-" + valAndPrice[1].trim();
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }

                                    // Adjust add on price so addons unavailable don't get added to price
                                    addOnsPrice -= addOnsFee;
                                }
                            }
                        }
                        // end unavailable handling
                    }
                    // With addOnPrices 3.0, "Size: Large ($2)" unavailable and quantity 2, the
                    // remaining 1.0 per unit adds 2.0 to both the line price and the subtotal.
                    newPrice += addOnsPrice * Double.parseDouble(qVal);
                    subtotalTrack += addOnsPrice * Double.parseDouble(qVal);

                    if (itemTax == false)
                        nonTaxedTotal = nonTaxedTotal + (addOnsPrice * Double.parseDouble(qVal));
                } else { // for an unavailable item
                    // Unavailable items keep their add-on text and get a zero price.
                    nameList.add(itemName + " - UNAVAILABLE");
                }
                addOnsList.add(aoVal);
                priceList.add(roundTwoDecimals(newPrice));

            }

            subtotal.setText(roundTwoDecimals(subtotalTrack));
            // Tax applies only to the taxed part: a subtotal of 10.00 with 2.00 untaxed and a rate
            // of 0.08 gives tax of 0.64.
            Double taxableAmount = subtotalTrack - nonTaxedTotal;
            Double taxAmount = taxableAmount * Double.valueOf(bizTaxRate);
            tax.setText(roundTwoDecimals(taxAmount));


            // Pickup orders hide the address, tip and delivery fee rows; delivery orders fill
            // them.
            if (deliveryAddress.equals("")) {

                deliveryLayout.setVisibility(View.GONE);
                tipAmountLayout.setVisibility(View.GONE);
                deliveryFeeLayout.setVisibility(View.GONE);
            } else {

                bookingFee.setText(roundTwoDecimals(deliveryFee));
                tipAmountTextView.setText((tipAmount));
                deliveryAddressTextView.setText(deliveryAddress);
            }

            // Continuing the example, 8.00 + 0.64 + 2.00 = 10.64. Fee, tip and credits are applied
            // only when this sum is non-zero, so an order with nothing available totals zero. A
            // result below zero, such as credits above the bill, is shown as zero.
            Double newTotal =  taxableAmount + taxAmount + nonTaxedTotal;
            if (newTotal != 0.00) {
                newTotal = newTotal + (deliveryFee + tipAsDouble) - creditsUsed;
            }
            if (newTotal < 0.0) {
                newTotal = 0.0;
            }
            total.setText(roundTwoDecimals(newTotal));

            // Sections are emitted in ascending index order.
            Collections.sort(itemSectionIndexList);

            ArrayList<String> sectionNames = new ArrayList<>();
            ArrayList<Integer> sectionRows = new ArrayList<>();
            // sectionRows starts at 0 and gains a running item count per section; the last count
            // is removed after the loop, so each value is a section's first row, e.g. sections of
            // 2 and 3 items give [0, 2].
            sectionRows.add(0);
            ArrayList<Integer> itemSectionIndexInSectionMap = new ArrayList<>();
            Integer preCount = 0;
            for (int sectionIn=0;sectionIn<itemSectionIndexList.size();sectionIn++) {


                sectionNames.add(sectionNameMap.get(itemSectionIndexList.get(sectionIn)));
                preCount += sectionIndexMap.get(itemSectionIndexList.get(sectionIn)).size();
                sectionRows.add(preCount);
                // Rows are rebuilt in section order, and itemSectionIndexInSectionMap records each
                // row's position in sectionNames.
                for (Integer keyIndex : sectionIndexMap.get(itemSectionIndexList.get(sectionIn))) {
                    itemSectionIndexInSectionMap.add(sectionIn);
                    itemNames.add((String)nameList.get(keyIndex));
                    quantities.add((String) quantityList.get(keyIndex));
                    addOns.add( (String) addOnsList.get(keyIndex));
                    prices.add((String) priceList.get(keyIndex));
                    ((List) itemIds).add(keyList.get(keyIndex));
                }
            }
            sectionRows.remove(sectionRows.size()-1);
            // An entry without a section index or name is never emitted by the regrouping, so in
            // that case the lists in map iteration order are used instead and every item still
            // appears.
            if (itemCount!=nameList.size()){
                itemNames = (List)nameList;
                quantities = (List)quantityList;
                addOns = (List)addOnsList;
                prices = (List)priceList;
                itemIds = (List)keyList;
            }
            // Hands the adapter the parallel row lists, the unavailable and row ids, each row's
            // section position and the ordered section names.
            order_detail_listadapter adapter = new order_detail_listadapter(this, itemNames, quantities, addOns, prices, false, unavailableIds, itemIds
                    ,itemSectionIndexInSectionMap,sectionNames);

            listView.setAdapter(adapter);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            // After the adapter is set, the list and the screen width in pixels go to
            // Utility.setListViewHeightBasedOnChildren.
            Utility.setListViewHeightBasedOnChildren(listView, width);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {

        // The up arrow enabled in onCreate closes this screen and returns to the previous one.
        finish();
        return true;
    }

    /**
     * Formats an amount with a literal dollar sign and at least two decimals, e.g. 12 gives
     * "$12.00" and 3.456 gives "$3.46"; below one there is no leading zero, so 0.5 gives "$.50".
     */
    String roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("$#.##");
        twoDForm.setMinimumFractionDigits(2);
        return twoDForm.format(d);
    }

    /**
     * Downloads the header image off the main thread; unlike the list's version there is no
     * placeholder, so a failed load passes null to setImageBitmap.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {

            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // Any exception is logged and yields null, and try-with-resources closes the stream
            // either way.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
