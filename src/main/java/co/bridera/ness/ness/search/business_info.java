/*
 * Shows one business's details page and decides whether the visitor may start an order from it.
 * onCreate shows the listing passed in the intent, records a view under views/<username>, counts
 * recent views and loads biz/<username>. showData then parses that record's hours, payment, perk,
 * shout, ban and delivery settings into fields and into the shared globalOrderItem. When ordering
 * is on and today's hours allow it, checkOpen writes false to response/<username>/key and waits up
 * to four seconds for a true value before showing order buttons. Tapping a button rechecks the
 * hours and passes the loaded settings as extras to the menu or delivery address screen, and
 * onResume empties the shared cart when one exists.
 */
package co.bridera.ness.ness.search;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.search.maproute.TaskLoadedCallback;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the map through onMapReady once initMap asks for it, and a route polyline through
 * onTaskDone.
 */
public class business_info extends AppCompatActivity implements
        OnMapReadyCallback, TaskLoadedCallback {
    /**
     * Application-wide object shared with the menu and delivery screens; this page clears its
     * cart, fills its business tokens and phase hours, and sets its response and delivery flags.
     */
    globalOrderItem mApp;
    private DatabaseReference mDatabase;
    TextView businessName;
    TextView businessCategories;
    TextView businessHours;
    TextView businessOpenClose;
    TextView orderedNum;
    /**
     * All but bizPrice and the image link come straight from the intent and are forwarded
     * unchanged when an order starts; bizUsername also forms every database path used here.
     */
    String bizUsername, bizName, bizCategories, bizPrice, bizImg, bizAddress;
    Button directions, callNum;
    ImageView businessImage;
    GoogleMap mGoogleMap;
    /**
     * Kept as the strings read from the biz record, so onMapReady parses them and the directions
     * link uses them as they are.
     */
    String latitude, longitude;
    String adminId, phoneNumber;
    /**
     * Set to true only by showResponse or the non-restaurant path of checkBizOpen, and never
     * reset; the four-second timeout in checkOpen reads it.
     */
    Boolean hasResponded = false;
    String openClose = "";
    /**
     * availToOrder is computed once in showData from the hours at load time, while
     * segueToMenuOrDeliveryAddress computes its own fresh answer on each tap.
     */
    Boolean menuExists = false, availToOrder = false;
    /**
     * tax is forwarded as the raw string from the record, never parsed here.
     */
    String todaysHours = "", tax;
    /**
     * ban becomes true when the signed-in user's ID appears in any entry under dnp; once set it
     * stays true for the life of the page.
     */
    Boolean ban = false, nonRestaurant=false;
    Boolean reqPay = false, payLater = false;
    /**
     * Only filled from minPayment when reqPay is true; otherwise the 0.0 default is forwarded.
     */
    Double minOrder = 0.0;
    /**
     * Minutes before a phase's closing time after which new orders are refused; the stored value
     * is in 15-minute steps, so a stored 2 becomes 30.
     */
    Integer lastCall = 0;

    //Delivery variables
    Boolean deliveryEnabled = false, deliveryOnly = false, sendToAdmin = false;
    /**
     * The string forms hold currency-formatted copies of the matching numbers and stay empty when
     * the number is absent.
     */
    String deliveryCompany = "", deliveryCompanyNumber = "", deliveryOrderMinString = "", flatFeeString = "";
    Double deliveryOrderMin = 0.0, maxDistance = 0.0, flatFee = 0.0, baseDistance = 0.0, perMile = 0.0, mileVar = 0.0;
    Double merchantFees = 0.0, creditCardFee = 0.0, discountPercent = 0.0;


    TextView startOrderText, deliveryButton, pickupButton, shout;
    LinearLayout deliveryLayout, orderedNumLayout;
    /**
     * Come from the intent; Bundle.getDouble yields 0.0 when a key is missing.
     */
    Double userLat, userLong;

    /**
     * Day name to that day's fields (opening, closing, optional secondOpening and secondClosing,
     * optional times), as loaded by showData.
     */
    Map<String,Map<String,String>> hoursMap;
    /**
     * Calendar day of week when the hours were loaded, with 1 for Sunday; compared on each tap to
     * see whether midnight has passed since.
     */
    Integer initialDOTW;

    View progressOverlay;
    /**
     * The listener checkOpen leaves on the business's answer; removed when the page is destroyed.
     */
    ValueEventListener responseListener;

    /**
     * The view's tag must hold a number. Tag 1, set by showResponse for delivery-only businesses,
     * starts a delivery order; any other value, such as 2 from the takeout and store buttons, goes
     * straight to the menu.
     */
    public void startOrder(View view) {
        if(Integer.valueOf(view.getTag().toString()) == 1){
            segueToMenuOrDeliveryAddress(true);
        }
        else{
            segueToMenuOrDeliveryAddress(false);
        }
    }

    /**
     * Re-runs the open check against the current time, because the page may have been open long
     * enough for the business to close or for last call to pass. Only when ordering is still
     * allowed and the user is not banned does it set the global delivery flag and start the next
     * screen.
     */
    private void segueToMenuOrDeliveryAddress(Boolean globalDeliverySelected){
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        c.setTime(date);
        Integer dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK);//day of the week in Int 1 is Sunday
        String[] daysOfWeek = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
        String pattern = "H:mm";//24 hours format
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        // With "H:mm" at 21:05 this yields "21:05", which splitTime turns into 21.05.
        String todaysTime = simpleDateFormat.format(new Date());
        Double currentTime = splitTime(todaysTime);
        openClose = "Closed";
        Boolean orderingAllowed = false;

        // Calendar numbers Sunday as 1, so Sunday gives today index 0 and yesterday -1, which
        // wraps to 6 (Saturday).
        Integer todayIndex = dayOfWeekInt-1;
        Integer yesterdayIndex = dayOfWeekInt-2;
        if(yesterdayIndex<0){yesterdayIndex = 6;}

        // Today's phases are "open,close" pairs joined by "|", for example
        // "11:00,14:00|17:00,22:00". Each pair must contain a comma. A day without phases is
        // closed.
        String[] phases = mApp.allPhaseHours.containsKey(daysOfWeek[todayIndex]) ? mApp.allPhaseHours.get(daysOfWeek[todayIndex]).split("\\|") : new String[0];
        // Stops at the first phase that contains the current time, so a time that falls in no
        // phase leaves openClose "Closed" and ordering refused.
        for (String time : phases) {
            String[] times = time.split(",");
            Double openPhaseTime = splitTime(times[0]);
            Double closingPhaseTime = splitTime(times[1]);
            if (currentTime >= openPhaseTime && currentTime < closingPhaseTime) {
                openClose = "Open";
                // Moves the calendar forward by the last-call minutes. For a phase 17:00,22:00
                // with lastCall 30, a tap at 21:20 checks 21.5, which is before 22.0, and is
                // allowed; a tap at 21:40 checks 22.1 and is refused.
                c.add(Calendar.MINUTE, lastCall);
                String lastCallTime = simpleDateFormat.format(c.getTime());
                if(splitTime(lastCallTime) < closingPhaseTime){
                    orderingAllowed = true;
                }
                break;
            }
        }

        // A button that already shows this text was disabled by the load-time check or the
        // response timeout, so only a toast is shown and nothing is recomputed.
        if(startOrderText.getText().equals("Ordering Unavailable")){
            if(openClose.equals("Closed")) {
                Toast.makeText(business_info.this, "Business currently closed.", Toast.LENGTH_LONG).show();
            }
            else{
                Toast.makeText(business_info.this, "Ordering unavailable.", Toast.LENGTH_LONG).show();
            }
        }
        else if(!orderingAllowed){
            // Ordering became unavailable since the page loaded, so the button is greyed and
            // relabelled, and later taps take the branch above.
            Toast.makeText(business_info.this, "Ordering unavailable.", Toast.LENGTH_LONG).show();
            startOrderText.setText("Ordering Unavailable");
            startOrderText.setBackgroundResource(R.drawable.roundeddarkgray);
            //the day changed since the hours were loaded, so refresh the hours display
            if (initialDOTW!=dayOfWeekInt) {
                // Both today's and yesterday's entries must exist in hoursMap, and each must hold
                // opening and closing, or the lookups below throw.
                Map<String, String> map = hoursMap.get(daysOfWeek[todayIndex]);
                Map<String, String> mapy = hoursMap.get(daysOfWeek[yesterdayIndex]);

                String openingTime = map.get("opening");
                String closingTime = map.get("closing");
                String yopeningTime = mapy.get("opening");
                String yclosingTime = mapy.get("closing");
                String secondOpeningTime="",secondClosingTime="",ysecondOpeningTime="",ysecondClosingTime="";
                if(map.get("secondOpening") != null) {
                    secondOpeningTime = map.get("secondOpening");
                    secondClosingTime = map.get("secondClosing");
                }
                if(mapy.get("secondOpening") != null) {
                    ysecondOpeningTime = mapy.get("secondOpening");
                    ysecondClosingTime = mapy.get("secondClosing");
                }
                // A day whose opening is "Closed" shows yesterday's hours while a phase is running
                // and "Closed Today" otherwise.
                if(openingTime.equals("Closed")){
                    if(openClose.equals("Open")){
                        if(!ysecondOpeningTime.equals("")){
                            todaysHours = yopeningTime+" - "+yclosingTime+", "+ysecondOpeningTime+" - "+ysecondClosingTime;
                        }else {
                            todaysHours = yopeningTime+" - "+yclosingTime;
                        }
                    }else {
                        todaysHours = "Closed Today";
                    }
                }
                else if(currentTime < 4){//before 4:00 the previous day's hours are shown
                    if(!ysecondOpeningTime.equals("")){
                        todaysHours = yopeningTime+" - "+yclosingTime+", "+ysecondOpeningTime+" - "+ysecondClosingTime;
                    }
                    else{
                        todaysHours = yopeningTime+" - "+yclosingTime;
                    }
                }
                else if(secondOpeningTime.equals("")){
                    todaysHours = openingTime+" - "+closingTime;
                }
                else{
                    todaysHours = openingTime+" - "+closingTime+", "+secondOpeningTime+" - "+secondClosingTime;
                }
                // Only the Closed Today text gets the red colour; other texts keep whatever colour
                // the view already had.
                if(openClose.equals("Closed") && todaysHours.equals("Closed Today")){
                    businessHours.setText("Closed Today");
                    businessHours.setTextColor(Color.parseColor("#C94045"));
                }
                else{
                    businessHours.setText("Hours Today: "+todaysHours);
                }
            }
            // The Open/Closed badge is hidden only when the business is closed and closed all day,
            // so a business open later today still shows "Closed" in red.
            if(openClose.equals("Closed") && todaysHours.equals("Closed Today")){
                businessOpenClose.setVisibility(View.INVISIBLE);
            }else{
                businessOpenClose.setVisibility(View.VISIBLE);
                businessOpenClose.setText(openClose);
                if(openClose.equals("Open")) {
                    businessOpenClose.setTextColor(Color.parseColor("#3CBA54"));
                }else{
                    businessOpenClose.setTextColor(Color.parseColor("#C94045"));
                }
            }
        }
        else if(ban){
            // Reached only when the hours still allow ordering, so the ban is reported instead of
            // opening the menu.
            Toast.makeText(business_info.this, "You were banned for missing an order.", Toast.LENGTH_LONG).show();
        }
        else{

            // The next screens read this shared flag to know which kind of order was chosen.
            mApp.globalDeliverySelected = globalDeliverySelected;
            Intent intent;
            if(globalDeliverySelected){
                intent = new Intent(getApplicationContext(), deliveryAddress.class);
            }else{
                intent = new Intent(getApplicationContext(), business_menu.class);
            }
            // The extras carry every setting showData loaded, so the next screens need no second
            // read of the business record.
            intent.putExtra("tax",tax);
            intent.putExtra("adminId", adminId);
            intent.putExtra("name",bizName);
            intent.putExtra("username",bizUsername);
            intent.putExtra("address",bizAddress);
            intent.putExtra("bizImgLink",bizImg);
            intent.putExtra("price",bizPrice);
            intent.putExtra("number",phoneNumber);
            intent.putExtra("categories",bizCategories);
            intent.putExtra("lastCall",lastCall);
            // bizMenu is the whole menu map from the record, or an empty map when the record has
            // none.
            intent.putExtra("menu", bizMenu);
            intent.putExtra("hours",todaysHours);
            intent.putExtra("lat",latitude);
            intent.putExtra("long",longitude);
            intent.putExtra("reqPay",reqPay);
            intent.putExtra("payLater",payLater);
            intent.putExtra("minOrder",minOrder);
            intent.putExtra("deliveryEnabled",deliveryEnabled);
            intent.putExtra("deliveryOnly",deliveryOnly);
            intent.putExtra("sendToAdmin",sendToAdmin);
            intent.putExtra("deliveryCompany",deliveryCompany);
            intent.putExtra("deliveryCompanyNumber",deliveryCompanyNumber);
            intent.putExtra("deliveryOrderMin",deliveryOrderMin);
            intent.putExtra("deliveryOrderMinString",deliveryOrderMinString);
            intent.putExtra("maxDistance",maxDistance);
            intent.putExtra("flatFee",flatFee);
            intent.putExtra("flatFeeString",flatFeeString);
            intent.putExtra("baseDistance",baseDistance);
            intent.putExtra("perMile",perMile);
            intent.putExtra("mileVar",mileVar);
            intent.putExtra("merchantFees",merchantFees);
            intent.putExtra("discountPercent",discountPercent);
            intent.putExtra("creditCardFee",creditCardFee);
            // The visitor's coordinates go back out as they came in, including 0.0 when the search
            // screen sent none.
            intent.putExtra("userLat",userLat);
            intent.putExtra("userLong",userLong);
            intent.putExtra("nonRestaurant",nonRestaurant);
            startActivity(intent);
        }
    }

    /**
     * Opens a maps URL whose daddr is the stored "lat,long" pair, for example daddr=40.7,-74.0.
     */
    public void directions(View v) {
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude));
        startActivity(intent);
    }

    /**
     * Adds the +1 country code to the stored digits, so 5555550100 becomes +15555550100.
     */
    public void callBiz(View v) {
        String phone = "+1"+phoneNumber;
        dialContactPhone(phone);
    }

    /**
     * ACTION_DIAL only fills in the dialer; no call is placed. A device with no dialer makes
     * startActivity throw, which the toast reports.
     */
    private void dialContactPhone(final String phoneNumber) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
        }catch (Exception ex) {
            Toast.makeText(business_info.this, "Your device does not support phone calls.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Coming back to this page from the menu or delivery screens discards the order in
        // progress, so each visit starts with an empty cart, zero totals, no rewards and no
        // delivery address.
        if (mApp.globalCurrentOrder != null) {
            mApp.globalCurrentOrder.clear();
            mApp.globalCurrentItemAddOns.clear();
            mApp.globalCurrentItemAddOnSections.clear();
            mApp.setGlobalCurrentOrderCount(0);
            mApp.globalCurrentOrderSubtotal = 0.0;
            mApp.globalCurrentOrderSubtotalUntaxed = 0.0;
            mApp.rewardCount = 0;
            mApp.globalCustomerDeliveryAddress = "";
            mApp.globalCustomerDeliveryCityState = "";
            mApp.globalCustomerDeliveryLat = 0.0;
            mApp.globalCustomerDeliveryLong = 0.0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_info);
        // The application class must be globalOrderItem, or this cast fails at startup.
        mApp = ((globalOrderItem) getApplicationContext());

        //Get data from intent
        Bundle extras = getIntent().getExtras();
        // Without extras every business field stays null, and bizUsername then appears as "null"
        // in the database paths below.
        if(extras != null) {
            bizUsername = extras.getString("username");
            bizName = extras.getString("name");
            bizCategories = extras.getString("categories");
            bizAddress = extras.getString("address");
            bizPrice = extras.getString("price");
            bizImg = extras.getString("imgLink");
            userLat = extras.getDouble("userLat");
            userLong = extras.getDouble("userLong");
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //display biz data from intent
        businessName = (TextView) findViewById(R.id.business_name_info);
        businessName.setText(bizName);
        businessCategories = (TextView) findViewById(R.id.business_categories_info);
        businessCategories.setText(bizPrice + " • " + bizCategories);
        businessHours = (TextView) findViewById(R.id.business_hours_info);
        businessOpenClose = (TextView) findViewById(R.id.open_close_info);
        businessImage = (ImageView) findViewById(R.id.business_image_info);
        new DownloadImageTask(businessImage).execute(bizImg);
        directions = (Button) findViewById(R.id.directionButton);
        directions.setText("    DIRECTIONS\n    " + bizAddress);
        callNum = (Button) findViewById(R.id.callButton);
        orderedNumLayout = (LinearLayout) findViewById(R.id.orderedNumLayout);
        orderedNum = (TextView) findViewById(R.id.orderedNum);
        deliveryLayout = (LinearLayout) findViewById(R.id.deliveryLayout);
        deliveryButton = (TextView) findViewById((R.id.delivery));
        pickupButton = (TextView) findViewById((R.id.pickup));
        startOrderText = (TextView) findViewById(R.id.startOrderText);
        // Both order controls stay hidden until checkBizOpen or showResponse decides which one, if
        // any, to show.
        deliveryLayout.setVisibility(View.GONE);
        startOrderText.setVisibility(View.GONE);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);
        shout = (TextView) findViewById(R.id.shout);
        shout.setVisibility(View.GONE);

        mDatabase = FirebaseDatabase.getInstance().getReference();
        // Writes this visit before the count query; because its server timestamp is the current
        // time, it falls after the 30-minute cut-off and is left out of the count.
        addViewership();

        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int curHrs = cal.get(Calendar.HOUR_OF_DAY);
        int curMinutes = cal.get(Calendar.MINUTE);
        Double curTimeInSeconds = (double) ((curHrs*3600) + (curMinutes*60));
        // All bounds are in milliseconds, matching the server timestamps in the view entries: now
        // minus 1,209,600 seconds (14 × 86,400), and now minus 1,800 seconds.
        Double twoWeeksSeconds = 14 * 86400.0;
        Double currentTimestamp = (double) (System.currentTimeMillis()/1000);
        Double twoWeeksAgoMilliseconds = (currentTimestamp-twoWeeksSeconds) * 1000;
        Double thirtyMinutesAgoMilliseconds = (currentTimestamp - 1800) * 1000;
        // A single read of views entries whose timestamp lies between those two bounds; showViews
        // turns the result into the count line.
        mDatabase.child("views/" + bizUsername).startAt(twoWeeksAgoMilliseconds).orderByChild("timestamp").endAt(thirtyMinutesAgoMilliseconds).addListenerForSingleValueEvent((new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showViews(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError){
            }
        }));
        // One read of the whole business record; everything the order flow needs comes from
        // showData, so the buttons stay hidden if this read fails.
        mDatabase.child("biz/" + bizUsername).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showData(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError){
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Called only after showData has set latitude and longitude, because initMap is reached
        // only from there.
        mGoogleMap = googleMap;

        // Without either location permission the method returns before the camera moves and the
        // marker is added, so the map keeps its default view.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mGoogleMap.setMyLocationEnabled(false);

        // The stored strings must be plain decimal numbers, or Double.valueOf throws here.
        Double numLat = Double.valueOf(latitude);
        Double numLong = Double.valueOf(longitude);
        LatLng businessLocation = new LatLng( numLat, numLong);
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(businessLocation, 16));
        // Scrolling and zoom buttons are turned off so the small map stays fixed on the business.
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(false);
        mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
        MarkerOptions options = new MarkerOptions().title(bizName).position(businessLocation);
        mGoogleMap.addMarker(options);
    }

    Polyline curPolyline;
    @Override
    public void onTaskDone(Object... values) {
        // Keeps at most one route on the map: the previous polyline is removed before the new one
        // is drawn. values[0] must be PolylineOptions and the map must already be ready.
        if(curPolyline != null)
            curPolyline.remove();
        curPolyline = mGoogleMap.addPolyline((PolylineOptions) values[0]);
    }

    /**
     * Guests have an empty myID and are recorded under fixed placeholder values, so all guest
     * visits share one user value.
     */
    private void addViewership(){
        String curUser, curName;
        if(mApp.myID.equals("")){
            curUser = "Guest";
            curName = "Guest Name";
        }else{
            curUser = mApp.myID;
            curName = mApp.myName;
        }

        // push() here only generates a unique, time-ordered key on the client; the entry is
        // written below under the business's own views node.
        String key = mDatabase.child("views").push().getKey();
        Map<String, Object> viewsUpdate = new HashMap<>();
        viewsUpdate.put("user", curUser);
        viewsUpdate.put("name", curName);
        // The server fills in its own time in milliseconds, which the count query in onCreate
        // filters on.
        viewsUpdate.put("timestamp", ServerValue.TIMESTAMP);
        mDatabase.child("views/" + bizUsername + "/" + key).updateChildren(viewsUpdate);
    }
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Uses the same path checkOpen listened on, so the response listener is detached and no
        // longer touches this page's views.
        super.onDestroy();
        if (responseListener != null) {
            mDatabase.child("response/" + bizUsername + "/key").removeEventListener(responseListener);
        }
    }

    /**
     * Counts view entries that have a user child, allowing at most seven per user: a user with ten
     * entries adds 7, so two such users give "14 orders in the last week". Users are told apart by
     * the string form of their user snapshot.
     */
    private void showViews(DataSnapshot dataSnapshot){
        if (dataSnapshot.exists()) {
            List<String> countedUserList = new ArrayList<>();
            HashMap<String, Integer> userTotals = new HashMap<>();
            for (DataSnapshot viewSnapshot : dataSnapshot.getChildren()) {
                if(viewSnapshot.child("user").exists()) {
                    String currentUser = viewSnapshot.child("user").toString();
                    if (userTotals.get(currentUser) == null) {
                        countedUserList.add(currentUser);
                        userTotals.put(currentUser, 1);
                    } else if (userTotals.get(currentUser) < 7) {
                        countedUserList.add(currentUser);
                        userTotals.put(currentUser, userTotals.get(currentUser) + 1);
                    }
                }
            }
            // Exactly one counted entry uses the singular wording; zero or more than one uses the
            // plural.
            if (countedUserList.size() == 1) {
                orderedNum.setText(countedUserList.size() + " order in the last week");
            } else {
                orderedNum.setText(countedUserList.size() + " orders in the last week");
            }
        }else{
            // With no entries in the window the whole count row is hidden rather than showing
            // zero.
            orderedNumLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaced wholesale when the record has a menu; otherwise this empty map is forwarded.
     */
    HashMap<String, Map<String, Object>> bizMenu = new HashMap<>();
    /**
     * Fills the page and the ordering fields from biz/<username>. The order of steps matters:
     * lastCall is read before the phase check that uses it, and nonRestaurant is read before
     * checkBizOpen branches on it. Ordering is only considered when the record has an hours map.
     */
    private void showData(DataSnapshot dataSnapshot){
        if(dataSnapshot.exists()){
            // adminId, tax, lat, long and number must all be present; getValue() on a missing
            // child returns null and the toString call throws.
            adminId = dataSnapshot.child("adminId").getValue().toString();
            tax = dataSnapshot.child("tax").getValue().toString();
            latitude = dataSnapshot.child("lat").getValue().toString();
            longitude = dataSnapshot.child("long").getValue().toString();
            // Placed after latitude and longitude are set, since onMapReady parses them; if Play
            // services are missing, the map is never started.
            if(googleServicesAvailable()){
                initMap();
            }
            phoneNumber = dataSnapshot.child("number").getValue().toString();
            callNum.setText("    CALL\n    " + phoneNumber);

            //Load Tokens
            if (dataSnapshot.child("tokens").getValue() instanceof Map) {
                // Keeps only token keys whose value is true, after clearing the tokens of any
                // business viewed before.
                Map<String, Boolean> tokenMap = (Map<String, Boolean>) dataSnapshot.child("tokens").getValue();
                mApp.globalBusinessTokens.clear();
                for(Map.Entry<String, Boolean> entry : tokenMap.entrySet()) {
                    if(entry.getValue() == true) {
                        mApp.globalBusinessTokens.add(entry.getKey());
                    }
                }
            }

            if (dataSnapshot.child("hours").getValue() instanceof Map) {
                Calendar c = Calendar.getInstance();
                Date date = c.getTime();
                c.setTime(date);
                Integer dayOfWeekInt = c.get(Calendar.DAY_OF_WEEK);//day of the week in Int 1 is Sunday
                String[] daysOfWeek = new String[]{"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
                String pattern = "H:mm";//24 hours format
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                String todaysTime = simpleDateFormat.format(new Date());
                Double currentTime = splitTime(todaysTime);
                Double openTime;
                openClose = "Closed";

                if(dataSnapshot.child("lastCall").exists()){
                    // Whole numbers arrive from the database as Long, hence the cast through long
                    // before scaling by 15 minutes.
                    lastCall = (int)(long)dataSnapshot.child("lastCall").getValue() * 15;
                }

                // Remembers the hours and the load day so a tap after midnight can rebuild the
                // hours text.
                hoursMap = (Map<String, Map<String,String>>) dataSnapshot.child("hours").getValue();
                initialDOTW = dayOfWeekInt;
                Integer todayIndex = dayOfWeekInt-1;
                Integer yesterdayIndex = dayOfWeekInt-2;
                if(yesterdayIndex<0){yesterdayIndex = 6;}
                // mapt and mapy are today's and yesterday's entries; both must exist or the reads
                // further down throw.
                Map<String, String> mapt = hoursMap.get(daysOfWeek[todayIndex]);
                Map<String, String> mapy = hoursMap.get(daysOfWeek[yesterdayIndex]);

                // Every one of the seven day names must be present in hours, or this lookup
                // throws. Only days with a "times" entry are copied into allPhaseHours, which
                // first drops the hours of the business seen before.
                mApp.allPhaseHours.clear();
                for (int i=0; i<7;i++) {
                    String day_of_week = daysOfWeek[i];
                    if (hoursMap.get(day_of_week).containsKey("times")) {
                        String phase = hoursMap.get(day_of_week).get("times");
                        mApp.allPhaseHours.put(day_of_week, phase);
                    }
                }

                // Same phase test as on tap, but its result is stored in availToOrder for
                // checkBizOpen. A day with no times entry leaves the business closed and ordering
                // unavailable.
                if(mapt.containsKey("times")) {
                    String[] todayPhases = mapt.get("times").split("\\|");
                    for (String time : todayPhases) {
                        String[] times = time.split(",");
                        Double openPhaseTime = splitTime(times[0]);
                        Double closingPhaseTime = splitTime(times[1]);
                        if (currentTime >= openPhaseTime && currentTime < closingPhaseTime) {
                            openClose = "Open";
                            c.add(Calendar.MINUTE, lastCall);
                            String lastCallTime = simpleDateFormat.format(c.getTime());
                            if(splitTime(lastCallTime) < closingPhaseTime){
                                availToOrder = true;
                            }
                            break;
                        }
                    }
                }

                // These display fields are separate from the phase times used for the open check,
                // and the display checks below may use either 24-hour or AM/PM text, since
                // splitTime reads both.
                String openingTime = mapt.get("opening");
                String closingTime = mapt.get("closing");
                String yopeningTime = mapy.get("opening");
                String yclosingTime = mapy.get("closing");
                String secondOpeningTime="",secondClosingTime="",ysecondOpeningTime="",ysecondClosingTime="";
                if(mapt.get("secondOpening") != null) {
                    secondOpeningTime = mapt.get("secondOpening");
                    secondClosingTime = mapt.get("secondClosing");
                }
                if(mapy.get("secondOpening") != null) {
                    ysecondOpeningTime = mapy.get("secondOpening");
                    ysecondClosingTime = mapy.get("secondClosing");
                }

                // minPayment and payLater are only read when reqPay is true, so a business that
                // does not require payment forwards 0.0 and false.
                if (dataSnapshot.child("reqPay").exists()) {
                    reqPay = (Boolean) dataSnapshot.child("reqPay").getValue();
                    if (reqPay) {
                        if (dataSnapshot.child("minPayment").exists()) {
                            minOrder = Double.valueOf(dataSnapshot.child("minPayment").getValue().toString());
                        }
                        if (dataSnapshot.child("payLater").exists()) {
                            payLater = (Boolean) dataSnapshot.child("payLater").getValue();
                        }
                    }
                }

                if(dataSnapshot.child("nonRestaurant").exists()){
                    nonRestaurant = (Boolean) dataSnapshot.child("nonRestaurant").getValue();
                }

                // The ordering flag must be exactly the string "true" once stringified; when it is
                // absent or false, both order controls stay hidden.
                if (dataSnapshot.child("ordering").exists() && dataSnapshot.child("ordering").getValue().toString().equals("true")) {
                    checkBizOpen();
                }

                if(dataSnapshot.child("merchantFees").exists()){
                    merchantFees = Double.valueOf(dataSnapshot.child("merchantFees").getValue().toString());
                }
                if(dataSnapshot.child("discountPercent").exists()){
                    discountPercent = Double.valueOf(dataSnapshot.child("discountPercent").getValue().toString());
                    // Stored as a whole percentage and kept as a fraction: 15 becomes 0.15.
                    discountPercent = discountPercent * .01;
                }
                if(dataSnapshot.child("creditCardFee").exists()){
                    creditCardFee = Double.valueOf(dataSnapshot.child("creditCardFee").getValue().toString());
                }

                // Mirrors the tap-time display logic, except that yesterday's hours are shown
                // whenever now is before today's opening time rather than before 4:00.
                if(openingTime.equals("Closed")){
                    if(openClose.equals("Open")){
                        if(!ysecondOpeningTime.equals("")){
                            todaysHours = yopeningTime+" - "+yclosingTime+", "+ysecondOpeningTime+" - "+ysecondClosingTime;
                        }else {
                            todaysHours = yopeningTime+" - "+yclosingTime;
                        }
                    }else {
                        todaysHours = "Closed Today";
                    }
                }
                else {
                    openTime = splitTime(openingTime);
                    // For example, at 1:30 with today's opening at 11:00, 1.3 is below 11.0, so
                    // yesterday's hours are shown, which may still be running past midnight.
                    if(currentTime < openTime){
                        if(!ysecondOpeningTime.equals("")){
                            todaysHours = yopeningTime+" - "+yclosingTime+", "+ysecondOpeningTime+" - "+ysecondClosingTime;
                        }
                        else{
                            todaysHours = yopeningTime+" - "+yclosingTime;
                        }
                    }
                    else if(secondOpeningTime.equals("")){
                        todaysHours = openingTime+" - "+closingTime;
                    }
                    else{
                        todaysHours = openingTime+" - "+closingTime+", "+secondOpeningTime+" - "+secondClosingTime;
                    }
                }
                // Closed Today paints the hours red and hides the badge; any other text shows the
                // badge green for Open or red for Closed.
                if(openClose.equals("Closed") && todaysHours.equals("Closed Today")){
                    businessHours.setText("Closed Today");
                    businessHours.setTextColor(Color.parseColor("#C94045"));
                    businessOpenClose.setVisibility(View.INVISIBLE);
                }
                else{
                    businessHours.setText("Hours Today: "+todaysHours);
                    businessOpenClose.setVisibility(View.VISIBLE);
                    businessOpenClose.setText(openClose);
                    if(openClose.equals("Open")) {
                        businessOpenClose.setTextColor(Color.parseColor("#3CBA54"));
                    }else{
                        businessOpenClose.setTextColor(Color.parseColor("#C94045"));
                    }
                }
            }//end loading times from HashMap
            // menuExists records that a menu was found; the map itself is forwarded as an extra
            // when an order starts.
            if (dataSnapshot.child("menu").exists()) {
                menuExists = true;
                bizMenu = (HashMap) dataSnapshot.child("menu").getValue();
            }

            String perks = "";
            if (dataSnapshot.child("perk").exists() && dataSnapshot.child("perk/type").exists()) {
                // perk/type must be an integer, and each type needs its own children. Types 0, 1
                // and 2 require spend, with earn also needed by 0 and 1 and itemName by 2, while
                // type 3 requires custom. Any other type shows no perk.
                Integer perkType = Integer.valueOf(dataSnapshot.child("perk/type").getValue().toString());
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                // Type 0 gives a money amount off, for example "Receive $5.00 off when you spend
                // $25.00.", formatted in the device's currency.
                if (perkType==0) {
                    Double spendPerk = Double.valueOf(dataSnapshot.child("perk/spend").getValue().toString());
                    Double earnPerk = Double.valueOf(dataSnapshot.child("perk/earn").getValue().toString());
                    String spendPerkString = formatter.format(spendPerk);
                    String earnPerkString = formatter.format(earnPerk);
                    perks = "Receive " + earnPerkString + " off when you spend " + spendPerkString + ".";
                } else if (perkType==1) {
                    // Type 1 prints the percentage as a Double, so a stored 10 shows as "10.0%
                    // off".
                    Double spendPerk = Double.valueOf(dataSnapshot.child("perk/spend").getValue().toString());
                    Double earnPerk = Double.valueOf(dataSnapshot.child("perk/earn").getValue().toString());
                    String spendPerkString = formatter.format(spendPerk);
                    perks = "Receive " + earnPerk + "% off when you spend " + spendPerkString + ".";
                } else if (perkType==2) {
                    // Type 2 offers a named item once the spend amount is reached.
                    Double spendPerk = Double.valueOf(dataSnapshot.child("perk/spend").getValue().toString());
                    String spendPerkString = formatter.format(spendPerk);
                    perks = "Receive a " + (dataSnapshot.child("perk/itemName").getValue().toString()) + " when you spend "+spendPerkString+".";
                } else if (perkType==3) {
                    // Type 3 uses the custom text as is and adds the spend clause only when spend
                    // is present and above zero.
                    perks = dataSnapshot.child("perk/custom").getValue().toString();
                    if (dataSnapshot.child("perk/spend").exists() && Double.valueOf(dataSnapshot.child("perk/spend").getValue().toString())>0) {
                        Double spendPerk = Double.valueOf(dataSnapshot.child("perk/spend").getValue().toString());
                        String spendPerkString = formatter.format(spendPerk);
                        perks = perks+" when you spend "+spendPerkString+".";
                    }
                }
            }

            //Load Shout
            String shoutText = "";
            if (dataSnapshot.child("shout").exists() && dataSnapshot.child("shout/timestamp").exists() && dataSnapshot.child("shout/duration").exists() && dataSnapshot.child("shout/msg").exists()) {
                Integer duration = Integer.valueOf(dataSnapshot.child("shout/duration").getValue().toString());
                // Duration is in days; 0 shows the message without any time limit.
                if(duration == 0) {
                    shoutText = dataSnapshot.child("shout/msg").getValue().toString();
                }else{
                    Integer es = 0;
                    long now = System.currentTimeMillis();
                    // Durations of 1 to 7 days run that many days, for example 3 gives 259,200
                    // seconds; anything longer is capped at 1,209,600 seconds, fourteen days.
                    if(duration <= 7) {
                        es = duration*86400;
                    }else{
                        es = 1209600;
                    }
                    // The timestamp is in milliseconds and may be stored as a decimal, so it is
                    // parsed as a Double before both sides are compared in whole seconds.
                    long ts = Double.valueOf(dataSnapshot.child("shout/timestamp").getValue().toString()).longValue();
                    if(now / 1000 <= ts / 1000 + es){
                        shoutText = dataSnapshot.child("shout/msg").getValue().toString();
                    }
                }
            }

            //Combine perk and shout text
            if(!perks.equals("")){
                // With both present, the shout follows the perk after a blank line; with only one,
                // that one is shown alone.
                if(!shoutText.equals("")){
                    perks+="\n\n"+shoutText;
                }
            }else if(!shoutText.equals("")){
                perks = shoutText;
            }
            if(!perks.equals("")){
                shout.setVisibility(View.VISIBLE);
                shout.setText(perks);
            }

            if (dataSnapshot.child("dnp").exists()) {
                for (DataSnapshot userBanSnapshot : dataSnapshot.child("dnp").getChildren()) {
                    // Each child of dnp must be a map keyed by user ID; guests, whose myID is
                    // empty, are never marked banned.
                    if(!mApp.myID.equals("") && (userBanSnapshot.getValue() instanceof Map) && ((Map<String,String>) userBanSnapshot.getValue()).get(mApp.myID) != null){
                        ban = true;
                    }
                }
            }

            if (dataSnapshot.child("delivery").exists()) {
                HashMap<String, Object> deliveryInfo = (HashMap) dataSnapshot.child("delivery").getValue();
                // A delivery node must contain toggle, or unboxing the null in the check below
                // throws.
                deliveryEnabled = (Boolean) deliveryInfo.get("toggle");
                NumberFormat formatter = NumberFormat.getCurrencyInstance();
                // All other delivery settings are read only when delivery is on, so a disabled
                // business forwards the field defaults.
                if(deliveryEnabled) {
                    if(deliveryInfo.get("deliveryOnly") != null){
                        deliveryOnly = (Boolean) deliveryInfo.get("deliveryOnly");
                    }
                    if(deliveryInfo.get("sendToAdmin") != null){
                        sendToAdmin = (Boolean) deliveryInfo.get("sendToAdmin");
                        if(sendToAdmin){
                            if(deliveryInfo.get("company") != null) {
                                deliveryCompany = (deliveryInfo.get("company").toString());
                                // Starts a separate read, so deliveryCompanyNumber stays empty
                                // until it returns, and an order started earlier forwards the
                                // empty value.
                                loadDeliveryCompanyNumber();
                            }
                        }
                    }
                    if (deliveryInfo.get("orderMin") != null) {
                        deliveryOrderMin = Double.valueOf(deliveryInfo.get("orderMin").toString());
                        deliveryOrderMinString = formatter.format(deliveryOrderMin);
                    }
                    if (deliveryInfo.get("maxDistance") != null) {
                        maxDistance = Double.valueOf(deliveryInfo.get("maxDistance").toString());
                    }
                    if (deliveryInfo.get("flatFee") != null) {
                        flatFee = Double.valueOf(deliveryInfo.get("flatFee").toString());
                        flatFeeString = formatter.format(flatFee);
                    }
                    if (deliveryInfo.get("baseDistance") != null) {
                        baseDistance = Double.valueOf(deliveryInfo.get("baseDistance").toString());
                    }
                    if (deliveryInfo.get("perMile") != null) {
                        perMile = Double.valueOf(deliveryInfo.get("perMile").toString());
                    }
                    if (deliveryInfo.get("mileVar") != null) {
                        mileVar = Double.valueOf(deliveryInfo.get("mileVar").toString());
                    }else{
                        // An absent mileVar becomes 1.0 for an enabled delivery business, unlike
                        // the 0.0 default the field keeps otherwise.
                        mileVar=1.0;
                    }
                }
            }
        }
    }

    /**
     * Reads the first contact entry of the company's delivery profile; if that entry is absent the
     * number stays empty.
     */
    private void loadDeliveryCompanyNumber(){
        mDatabase.child("deliveryProfiles/"+deliveryCompany+"/contact/0").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists()){
                    deliveryCompanyNumber = dataSnapshot.getValue().toString();
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * True only when Play services report success. Otherwise the user sees either the platform's
     * fix-it dialog or a toast, and the map is not started.
     */
    public Boolean googleServicesAvailable(){
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int result = api.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS) {
            return true;
        }
        else if(api.isUserResolvableError(result)){
            Dialog dialog = api.getErrorDialog(this, result, 0);
            dialog.show();
        }
        else{
            Toast.makeText(this, "Cannot connect to Google Map services", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * getMapAsync later calls onMapReady on the main thread; without the fragment in the layout
     * nothing happens.
     */
    private void initMap(){
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * For example, origin 1.0,2.0 to 3.0,4.0 with mode driving produces a Directions API JSON
     * request ending in "origin=1.0,2.0&destination=3.0,4.0&mode=driving&key=…".
     */
    private String getURL(LatLng latLng, LatLng latLng2, String mode){
        String str_origin = "origin="+ latLng.latitude + "," + latLng.longitude;
        String str_dest = "destination="+ latLng2.latitude + "," + latLng2.longitude;
        String mode_param = "mode=" + mode;
        String param = str_origin + "&" + str_dest + "&" + mode_param;
        String output = "json";
        String key = "key="+"YOUR_MAPS_API_KEY";
        String url = "https://maps.googleapis.com/maps/api/directions/" + output + "?" + param + "&" + key;
        return url;
    }

    /**
     * Turns "H:mm" into hours plus minutes written after the decimal point, so "9:05" gives 9.05
     * and "17:30" gives 17.3. These values order correctly only when minutes have two digits, and
     * a string without a colon throws.
     */
    private Double splitTime(String time){
        Double num = 0.0;
        String[] times = time.split(":");
        // A space after the minutes means AM/PM text: "12:15 AM" becomes 0.15 and "1:30 PM"
        // becomes 13.3, while "12:xx PM" stays at 12.
        String[] secondMinute = times[1].split(" ");
        if(secondMinute.length == 2) {
            if (secondMinute[1].equals("AM") && times[0].equals("12")) {
                times[0] = "0";
            }
            String dec = "." + secondMinute[0];
            num += Double.valueOf(times[0]) + Double.valueOf(dec);
            if (secondMinute[1].equals("PM") && !times[0].equals("12")) {
                num += 12;
            }
        }else if(secondMinute.length == 1){
            // Plain 24-hour text such as "22:00" becomes 22.0.
            String dec = "." + times[1];
            num += Double.valueOf(times[0]) + Double.valueOf(dec);
        }
        return num;
    }

    /**
     * Chooses among three outcomes: greyed "Ordering Unavailable" when the hours rule it out, an
     * immediate "VIEW STORE" button for non-restaurants, or the response check for everyone else.
     */
    public void checkBizOpen(){

        if(!availToOrder){
            deliveryLayout.setVisibility(View.GONE);
            startOrderText.setVisibility(View.VISIBLE);
            startOrderText.setText("Ordering Unavailable");
            startOrderText.setBackgroundResource(R.drawable.roundeddarkgray);
        }
        else if(nonRestaurant){
            // Non-restaurants skip the response wait entirely and are treated as having answered
            // at once.
            hasResponded = true;
            mApp.globalBizResponse = true;
            startOrderText.setTag(2);
            startOrderText.setVisibility(View.VISIBLE);
            startOrderText.setText("VIEW STORE");
            startOrderText.setBackgroundResource(R.drawable.roundedacceptorder);
        }
        else{
            // Dims the page with the progress overlay until a response arrives or the timeout
            // fires.
            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
            checkOpen();
        }
    }

    /**
     * Must be called on the main thread: the Handler takes the current thread's looper, and the
     * timeout touches views.
     */
    private void checkOpen()
    {
        Boolean falseValue = false;
        // The shared flag starts false and becomes true only through showResponse, which the next
        // screens can read.
        mApp.globalBizResponse = falseValue;
        // After four seconds without a response the overlay is removed and ordering shown as
        // unavailable; a response before then makes this runnable do nothing.
        Handler h = new Handler();
        h.postDelayed(new Runnable()
        {
            public void run()
            {
                if(!hasResponded)
                {
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                    deliveryLayout.setVisibility(View.GONE);
                    startOrderText.setVisibility(View.VISIBLE);
                    startOrderText.setText("Ordering Unavailable");
                    startOrderText.setBackgroundResource(R.drawable.roundeddarkgray);
                }
            }
        }, 4000);
        // Writing false before attaching the listener means its first event sees this local false,
        // which showResponse ignores, rather than an older true at the same path.
        Map<String, Object> openUpdate = new HashMap<>();
        openUpdate.put("key", falseValue);
        mDatabase.child("response/" + bizUsername).updateChildren(openUpdate);
        // The listener stays attached until the page is destroyed, so a true value that arrives
        // after the timeout still goes through showResponse. That hides the overlay and brings
        // the order buttons back.
        responseListener = mDatabase.child("response/" + bizUsername + "/key").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showResponse(dataSnapshot);
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Only a true value changes anything; false leaves the page waiting. The value must be a
     * Boolean, since null or another type throws while being cast or unboxed.
     */
    private void showResponse(DataSnapshot dataSnapshot){
        Boolean response = (Boolean) dataSnapshot.getValue();
        if(response){
            hasResponded = true;
            mApp.globalBizResponse = true;
            Utility.animateView(progressOverlay, View.GONE, 0, 200);
            // Delivery-only businesses get one button tagged 1 for delivery; other delivery
            // businesses get the separate delivery and pickup pair.
            if(deliveryEnabled) {
                if(deliveryOnly){
                    startOrderText.setTag(1);
                    startOrderText.setVisibility(View.VISIBLE);
                    startOrderText.setText("ORDER DELIVERY");
                    startOrderText.setBackgroundResource(R.drawable.roundedacceptorder);
                }
                else {
                    deliveryLayout.setVisibility(View.VISIBLE);
                    deliveryButton.setBackgroundResource(R.drawable.left_button_rounded_filled);
                    pickupButton.setBackgroundResource(R.drawable.right_button_rounded_filled);
                }
            }
            else {
                // Without delivery, a single takeout button tagged 2 leads straight to the menu.
                startOrderText.setTag(2);
                startOrderText.setVisibility(View.VISIBLE);
                startOrderText.setText("ORDER TAKEOUT");
                startOrderText.setBackgroundResource(R.drawable.roundedacceptorder);
            }
        }
    }

    /**
     * Loads the business image off the main thread and sets it on the given view when done.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used; the stream is closed by try-with-resources whether or not
         * decoding succeeds.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // On any failure, including a null or malformed link, the result stays null.
                Log.i("error", "wtf");
            }
            return mIcon11;
        }
        /**
         * Runs on the main thread; a null result leaves the image view with no bitmap.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }
}
