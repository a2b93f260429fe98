/*
 * Lets a customer pick a delivery address for a business and checks that the address lies within
 * the business's delivery range. Business details arrive as intent extras, and the business
 * coordinates set a search area. Each change to the text field sends an address autocomplete
 * request biased to that area, and the suggestions fill the list. Picking one geocodes its full
 * text on a worker thread, measures the distance to the business, and back on the main thread
 * either stores the address on the application object or shows an out-of-range dialog. Within
 * range, the screen closes in view-only mode or otherwise opens the business menu, forwarding
 * every extra it received.
 */
package co.bridera.ness.ness.search;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class deliveryAddress extends AppCompatActivity {
    String TAG = "placeautocomplete";
    EditText editText;
    ListView listView;
    PlacesClient placesClient;
    /**
     * Parsed from latitude and longitude in onCreate and used both for the search bounds and for
     * the distance check.
     */
    Double bizLat;
    Double bizLong;
    user_address_adapter adapter;
    String bizAddress;
    String bizName;
    String bizUsername;
    String tax;
    String adminId;
    String bizImgLink;
    String bizPrice;
    String bizNumber;
    String bizCategories;
    Integer lastCall;
    /**
     * Replaced by the "menu" extra when extras exist, then passed on unchanged to the menu screen.
     */
    HashMap<String, Map<String, Object>> bizMenu = new HashMap<String, Map<String, Object>>();
    String todaysHours;
    /**
     * True means an accepted address closes this screen instead of opening the menu.
     */
    Boolean viewOnly;
    String latitude;
    String longitude;
    Boolean reqPay;
    Boolean payLater;
    Double minOrder;
    /**
     * These defaults hold only when there are no extras; with extras, a missing number key reads
     * as 0.0, a missing boolean as false and a missing string as null.
     */
    Boolean deliveryEnabled = false;
    Boolean deliveryOnly = false;
    Boolean sendToAdmin = false;
    String deliveryCompany = "";
    Double deliveryOrderMin = 0.0;
    String deliveryOrderMinString = "";
    String deliveryCompanyNumber = "";
    /**
     * Delivery limit in miles, compared with the rounded distance; at 0.0 no address qualifies,
     * because distances are never negative.
     */
    Double maxDistance = 0.0;
    Double flatFee = 0.0;
    String flatFeeString = "";
    Double baseDistance = 0.0;
    Double perMile = 0.0;
    Double mileVar = 0.0;
    Double merchantFees = 0.0;
    Double creditCardFee = 0.0;
    Double discountPercent = 0.0;
    Double userLat;
    Double userLong;
    Boolean nonRestaurant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_address);

        // Every business value this screen forwards comes from here, so the launching screen must
        // supply each key for the menu screen to receive it.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bizUsername = extras.getString("username");
            bizName = extras.getString("name");
            bizAddress = extras.getString("address");
            adminId = extras.getString("adminId");
            tax = extras.getString("tax");
            bizImgLink = extras.getString("bizImgLink");
            bizPrice = extras.getString("price");
            bizNumber = extras.getString("number");
            bizCategories = extras.getString("categories");
            lastCall = extras.getInt("lastCall");
            bizMenu = (HashMap<String, Map<String, Object>>) extras.getSerializable("menu");
            todaysHours = extras.getString("hours");
            viewOnly = extras.getBoolean("viewOnly");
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
            merchantFees = extras.getDouble("merchantFees");
            discountPercent = extras.getDouble("discountPercent");
            creditCardFee = extras.getDouble("creditCardFee");
            userLat = extras.getDouble("userLat");
            userLong = extras.getDouble("userLong");
            nonRestaurant = extras.getBoolean("nonRestaurant");
        }

        // The up arrow is handled by onSupportNavigateUp, which simply closes this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        editText = findViewById(R.id.deliveryAddressEditText);
        listView = findViewById(R.id.address_listview);
        // Focus starts in the address field so typing can begin at once.
        editText.requestFocus();

        // The Places SDK must be initialized before a client is created; this client sends every
        // autocomplete request for the screen.
        Places.initialize(getApplicationContext(), "YOUR_PLACES_API_KEY");
        placesClient = Places.createClient(this);

        // One session token is reused for every query typed while this screen is open.
        final AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();

        // latitude and longitude must be numeric strings; a null or malformed value makes these
        // parses throw and onCreate fail.
        bizLat = Double.valueOf(latitude);
        bizLong = Double.valueOf(longitude);

        // A box 0.1 degrees each way around the business, about 11 km north and south, is used as
        // a bias, so addresses outside it can still be suggested.
        final RectangularBounds mBounds = RectangularBounds.newInstance(
                new LatLng(bizLat - 0.1, bizLong - 0.1),
                new LatLng(bizLat + 0.1, bizLong + 0.1)
        );


        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //empty
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field sends no request, so the list keeps showing the last
                // suggestions.
                if (s.length() != 0)
                    placeAutocomplete(mBounds, token, s.toString());
            }
            @Override
            public void afterTextChanged(Editable s) {
                //empty
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks up navigation as handled after the screen closes.
        finish();
        return true;
    }

    /**
     * Each call sends its own request. A successful response for the text still typed replaces the
     * adapter and the click listener.
     */
    private void placeAutocomplete(RectangularBounds mBounds, AutocompleteSessionToken token, String input) {

        // Requests are limited to US street addresses and carry the shared session token and the
        // bias box around the business.
        final FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationBias(mBounds)
                .setCountry("US")
                .setTypeFilter(TypeFilter.ADDRESS)
                .setSessionToken(token)
                .setQuery(input)
                .build();

        // Play services task listeners added this way run on the main thread, so the list and
        // adapter are updated directly inside them.
        placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
            // An answer that arrives after the text changed again is for outdated text.
            if (!input.equals(editText.getText().toString())) {
                return;
            }
            // The four lists are filled in step, so the click handler can map a list position back
            // to that suggestion's full, main and secondary text.
            ArrayList<String> fullAddressList = new ArrayList<String>();
            ArrayList<String> displayAddressList = new ArrayList<String>();
            ArrayList<String> mainAddressList = new ArrayList<String>();
            ArrayList<String> subAddressList = new ArrayList<String>();
            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                String fullAddress = prediction.getFullText(null).toString();
                String mainAddress = prediction.getPrimaryText(null).toString();
                String subAddress = prediction.getSecondaryText(null).toString();
                // Only the first part of the secondary text is kept; for example, secondary text
                // "City, State, Country" gives the display "primary, City".
                String[] subsplit = subAddress.split(", ");
                String displayAddress;
                if (subsplit.length > 0){
                    displayAddress = mainAddress + ", " + subsplit[0];
                }
                else{
                    displayAddress = fullAddress;
                }
                displayAddressList.add(displayAddress);
                fullAddressList.add(fullAddress);
                mainAddressList.add(mainAddress);
                subAddressList.add(subAddress);
            }
            // A new adapter and listener come with each accepted response, so clicked positions
            // always index the lists built from that response.
            adapter = new user_address_adapter(deliveryAddress.this, displayAddressList);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Geocoder coder = new Geocoder(deliveryAddress.this);
                    // The lookup waits on the network, so it runs off the main thread and its
                    // answer is handled back on it.
                    new Thread(() -> {
                        List<Address> address;
                        try {
                            // Only the best match is requested; its coordinates stand for the
                            // chosen suggestion.
                            address = coder.getFromLocationName(fullAddressList.get(position), 1);    //max 1 result
                            runOnUiThread(() -> {
                                // When no match comes back, nothing happens and no message is
                                // shown.
                                if (address != null && address.size() > 0) {
                                    Double latDouble = address.get(0).getLatitude();
                                    Double lngDouble = address.get(0).getLongitude();
                                    // meters to miles, rounded to one decimal
                                    Double distance = Double.valueOf(Math.round(distanceToRestaurant(latDouble,
                                            lngDouble, bizLat, bizLong) / 161.0) / 10.0);
                                    // Example: 3,218 m gives 3218 / 161 ≈ 19.99, which rounds to
                                    // 20 and then 2.0 miles; with maxDistance 2.0 the address is
                                    // rejected, because the check is strictly less than.
                                    if (distance < maxDistance) {
                                        // The application object must be a globalOrderItem;
                                        // storing the choice there keeps it after this screen
                                        // closes, with street and city/state kept as separate
                                        // fields.
                                        globalOrderItem customerData = (globalOrderItem) deliveryAddress.this.getApplicationContext();
                                        customerData.globalCustomerDeliveryAddress = mainAddressList.get(position);
                                        customerData.globalCustomerDeliveryCityState = subAddressList.get(position);
                                        customerData.globalCustomerDeliveryLat = latDouble;
                                        customerData.globalCustomerDeliveryLong = lngDouble;
                                        // Opened from checkout to change the address only.
                                        if (viewOnly) {
                                            finish();
                                            return;
                                        }
                                        // Forwards every value received in onCreate under the same
                                        // keys, with viewOnly forced to false; this screen is not
                                        // finished, so it stays beneath the menu.
                                        Intent intent = new Intent(getApplicationContext(), business_menu.class);
                                        intent.putExtra("tax", tax);
                                        intent.putExtra("adminId", adminId);
                                        intent.putExtra("name", bizName);
                                        intent.putExtra("username", bizUsername);
                                        intent.putExtra("address", bizAddress);
                                        intent.putExtra("bizImgLink", bizImgLink);
                                        intent.putExtra("price", bizPrice);
                                        intent.putExtra("number", bizNumber);
                                        intent.putExtra("categories", bizCategories);
                                        intent.putExtra("lastCall", lastCall);
                                        intent.putExtra("menu", bizMenu);
                                        intent.putExtra("hours", todaysHours);
                                        intent.putExtra("viewOnly", false);
                                        intent.putExtra("lat", latitude);
                                        intent.putExtra("long", longitude);
                                        intent.putExtra("reqPay", reqPay);
                                        intent.putExtra("payLater", payLater);
                                        intent.putExtra("minOrder", minOrder);
                                        intent.putExtra("deliveryEnabled", deliveryEnabled);
                                        intent.putExtra("deliveryOnly", deliveryOnly);
                                        intent.putExtra("sendToAdmin", sendToAdmin);
                                        intent.putExtra("deliveryCompany", deliveryCompany);
                                        intent.putExtra("deliveryCompanyNumber", deliveryCompanyNumber);
                                        intent.putExtra("deliveryOrderMin", deliveryOrderMin);
                                        intent.putExtra("deliveryOrderMinString", deliveryOrderMinString);
                                        intent.putExtra("maxDistance", maxDistance);
                                        intent.putExtra("flatFee", flatFee);
                                        intent.putExtra("flatFeeString", flatFeeString);
                                        intent.putExtra("baseDistance", baseDistance);
                                        intent.putExtra("perMile", perMile);
                                        intent.putExtra("mileVar", mileVar);
                                        intent.putExtra("merchantFees", merchantFees);
                                        intent.putExtra("discountPercent", discountPercent);
                                        intent.putExtra("creditCardFee", creditCardFee);
                                        intent.putExtra("userLat", userLat);
                                        intent.putExtra("userLong", userLong);
                                        intent.putExtra("nonRestaurant", nonRestaurant);
                                        startActivity(intent);
                                    }
                                    else {
                                        // The dialog can be cancelled and Okay only dismisses it,
                                        // leaving the list in place so another suggestion can be
                                        // picked.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(deliveryAddress.this);
                                        builder.setMessage("This address is outside of the restaurant delivery area.");
                                        builder.setCancelable(true);
                                        builder.setNegativeButton("Okay",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                }
                            });
                        } catch (IOException e1) {
                            // A geocoding failure is only printed, and the user sees no change on
                            // screen.
                            e1.printStackTrace();
                        }
                    }).start();
                }
            });
        }).addOnFailureListener((exception) -> {
            // Only ApiException failures are logged, with their status code; any other failure is
            // dropped without a trace.
            if (exception instanceof ApiException) {
                ApiException apiException = (ApiException) exception;
                Log.e(TAG, "Place not found: " + apiException.getStatusCode());
            }
        });
    }

    /**
     * Returns the distance in meters between two points using Location.distanceTo; the provider
     * name is left empty because only coordinates are used, and null arguments throw when unboxed.
     */
    final float distanceToRestaurant(Double lat1, Double lng1, Double lat2, Double lng2) {
        Location loc1 = new Location("");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lng1);
        Location loc2 = new Location("");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lng2);
        return loc1.distanceTo(loc2);
    }
}
