/*
 * Lists restaurants from the Firebase node "location/all", either near the user's latitude or
 * matching a typed phrase, and opens one when it is tapped. onCreate reads the phrase and
 * coordinates from the intent extras, then starts one of two first queries. Each first query's
 * result goes to showData, which appends the accepted entries and starts a second query. That
 * result goes to showRestaurants, which appends its entries, sorts everything by distance and
 * binds the list. The eight list fields are shared by these steps and are kept parallel, so index
 * i in each describes the same entry.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.search.business_info;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class search_results extends AppCompatActivity {
    /**
     * Root reference of the Realtime Database; every query here starts from its "location/all"
     * child.
     */
    private DatabaseReference mDatabase;
    /**
     * An empty phrase selects the nearby search; any other value selects the name and keyword
     * prefix search.
     */
    String searchParam;
    Double longitude;
    Double latitude;
    /**
     * Keys of the accepted entries. This list also serves as the duplicate check across both
     * queries, so an entry returned twice is shown once.
     */
    List<String> usernames = new ArrayList<>();
    /**
     * These lists and the ones down to distance are parallel: every accepted entry adds exactly
     * one element to each, so their sizes always match.
     */
    List<String> name = new ArrayList<>();
    List<String> categories = new ArrayList<>();
    List<String> price = new ArrayList<>();
    List<String> address = new ArrayList<>();
    List<String> imgLink = new ArrayList<>();
    /**
     * Distance in miles, used only for sorting; distance below holds the same value as display
     * text.
     */
    List<Double> doubleDistance = new ArrayList<>();
    List<String> distance = new ArrayList<>();
    /**
     * Made visible only when neither query produced an accepted entry.
     */
    LinearLayout noDisplay;
    restaurants_adapter adapter;
    ListView listView;
    ProgressBar searchProgressBar;
    @Override
    protected void onCreate(Bundle onSavedInstanceState){
        super.onCreate(onSavedInstanceState);
        setContentView(R.layout.activity_search_results);

        // Shows the Up arrow in the action bar, which onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so an absent coordinate becomes 0.0
            // rather than null once extras exist.
            searchParam = extras.getString("searchParam", "");
            latitude = extras.getDouble("lat");
            longitude = extras.getDouble("long");
        }

        listView = (ListView)findViewById(R.id.listView);
        noDisplay = (LinearLayout)findViewById(R.id.noDisplayLayout);

        searchProgressBar = (ProgressBar)findViewById(R.id.searchProgressBar);

        // Both branches end in showData and then showRestaurants, so the chain is the same after
        // the first query.
        if (searchParam.equals(""))
            searchAll();
        else
            searchSpecificPhrase();

    }

    @Override
    public boolean onSupportNavigateUp(){
        // Finishing returns to whatever activity started this one; returning true marks the Up
        // press as handled.
        finish();
        return true;
    }

    private void searchAll(){
        // Clearing all parallel lists together keeps their indexes aligned if a search runs again.
        usernames.clear();
        name.clear();
        address.clear();
        price.clear();
        imgLink.clear();
        categories.clear();
        distance.clear();
        doubleDistance.clear();
        // The nearby search uses two latitude bands, and longitude is not filtered. This first
        // query takes lat from latitude-0.4 to latitude+0.01, and limitToLast(30) keeps the 30
        // highest, which are nearest from below. For latitude 34.05 the band is 33.65 to 34.06.
        // The second band in showData covers 34.04 to 34.45, so entries between 34.04 and 34.06
        // can come back twice.
        Double latMinusVal = latitude - .4;
        mDatabase.child("location/all").orderByChild("lat").startAt(latMinusVal).endAt(latitude + .01).limitToLast(30).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showData(dataSnapshot, "");
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void searchSpecificPhrase(){
        usernames.clear();
        name.clear();
        address.clear();
        price.clear();
        imgLink.clear();
        categories.clear();
        distance.clear();
        doubleDistance.clear();
        mDatabase.child("location/all").orderByChild("lowercaseName").startAt(searchParam).endAt(searchParam + "\uf8ff").limitToLast(10).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showData(dataSnapshot, searchParam);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Appends the first query's accepted entries, then starts the second query. showRestaurants adds
     * those results and draws the list. searchString is used only by the keyword query.
     */
    private void showData(DataSnapshot dataSnapshot, String searchString){
        if (dataSnapshot.exists()){
            for (DataSnapshot ds : dataSnapshot.getChildren()){
                // An entry is accepted only if its "ordering" child reads "true" and its key is
                // not yet collected. Its name, address, prices, photo, lat and long children are
                // then read without checks, so accepted entries are expected to have them.
                if (ds.child("ordering").exists() && ds.child("ordering").getValue().toString().equals("true") && !(usernames.contains(ds.getKey()))){
                    usernames.add(ds.getKey());
                    name.add(ds.child("name").getValue().toString());
                    address.add(ds.child("address").getValue().toString());
                    price.add(ds.child("prices").getValue().toString());
                    imgLink.add(ds.child("photo").getValue().toString());
                    // The keys of the "categories" child become one display string. For example,
                    // keys pizza and salads give "pizza, salads", and no keys give an empty
                    // string. The counter x finds the last key so it gets no trailing separator.
                    List<String> curCategories = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : ds.child("categories").getChildren()){
                        curCategories.add(dataSnapshot1.getKey());
                    }
                    String concatCategories = "";
                    Integer x = 0;
                    for (String val : curCategories){
                        if (x == curCategories.size()-1)
                            concatCategories += val;
                        else
                            concatCategories += val + ", ";
                        x += 1;
                    }
                    categories.add(concatCategories);

                    // Without a user latitude, the row gets distance 0.0 and an empty label. That
                    // places it ahead of every row with a positive distance when sorted.
                    if (latitude != null){
                        Location locationA = new Location("");
                        locationA.setLatitude(latitude);
                        locationA.setLongitude(longitude);

                        Location locationB = new Location("");
                        // lat and long are read through their text, since whole-number values come
                        // back as Long.
                        locationB.setLatitude(Double.valueOf(ds.child("lat").getValue().toString()));
                        locationB.setLongitude(Double.valueOf(ds.child("long").getValue().toString()));

                        // distanceTo gives meters. Multiplying by 3.28 gives feet, and dividing by
                        // 5280 gives miles. For 1609 m: 1609 × 3.28 = 5277.52 ft, and 5277.52 /
                        // 5280 ≈ 0.9995 mi, shown as "1.0 mi".
                        double calcDistance = locationA.distanceTo(locationB) * 3.28;
                        calcDistance = calcDistance/5280;
                        doubleDistance.add(calcDistance);
                        distance.add(roundTwoDecimals(calcDistance) + " mi");
                    }
                    else {
                        doubleDistance.add(0.00);
                        distance.add("");
                    }
                }
            }
        }

        // The branch tests the searchParam field, not the searchString argument, to pick the
        // second query. For a nearby search this is the band just above the user's latitude, where
        // limitToFirst(100) keeps the 100 lowest, which are nearest from above.
        if (searchParam.equals("")){
            Double latPlusVal = latitude + .4;
            mDatabase.child("location/all").orderByChild("lat").startAt(latitude - .01).endAt(latPlusVal).limitToFirst(100).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showRestaurants(dataSnapshot);
                }

                // The first query's rows are still shown.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showRestaurants(null);
                }
            });
        }
        else{
            // The keyword search runs the same prefix match on the "keywords" child and keeps the
            // last 40. An entry found by both name and keyword is skipped here by the usernames
            // check.
            mDatabase.child("location/all").orderByChild("keywords").startAt(searchString).endAt(searchString + "\uf8ff").limitToLast(40).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showRestaurants(dataSnapshot);
                }

                // The first query's rows are still shown.
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    showRestaurants(null);
                }
            });
        }

    }

    /**
     * Takes the second query's entries (null when it was cancelled) under the same rules, then
     * sorts every collected row by distance and binds the list. The distance here is always
     * computed from latitude and longitude.
     */
    private void showRestaurants(DataSnapshot dataSnapshot){
        // A null snapshot, from a cancelled second query, adds nothing; the rows from the first
        // query are still sorted and shown.
        if (dataSnapshot != null && dataSnapshot.exists()){
            for (DataSnapshot ds : dataSnapshot.getChildren()){
                if (ds.child("ordering").exists() && ds.child("ordering").getValue().toString().equals("true") && !(usernames.contains(ds.getKey()))) {

                    usernames.add(ds.getKey());
                    name.add(ds.child("name").getValue().toString());
                    address.add(ds.child("address").getValue().toString());
                    price.add(ds.child("prices").getValue().toString());
                    imgLink.add(ds.child("photo").getValue().toString());
                    List<String> curCategories = new ArrayList<>();
                    for (DataSnapshot dataSnapshot1 : ds.child("categories").getChildren()) {
                        curCategories.add(dataSnapshot1.getKey());
                    }
                    String concatCategories = "";
                    Integer x = 0;
                    for (String val : curCategories) {
                        if (x == curCategories.size() - 1)
                            concatCategories += val;
                        else
                            concatCategories += val + ", ";
                        x += 1;
                    }
                    categories.add(concatCategories);

                    Location locationA = new Location("");
                    locationA.setLatitude(latitude);
                    locationA.setLongitude(longitude);

                    Location locationB = new Location("");
                    locationB.setLatitude(Double.valueOf(ds.child("lat").getValue().toString()));
                    locationB.setLongitude(Double.valueOf(ds.child("long").getValue().toString()));

                    double calcDistance = locationA.distanceTo(locationB) * 3.28;
                    calcDistance = calcDistance / 5280;
                    doubleDistance.add(calcDistance);
                    distance.add(roundTwoDecimals(calcDistance) + " mi");
                }
            }
        }

        // An empty list means no row passed the filters in either query. The message replaces the
        // spinner and no adapter is set.
        if (doubleDistance.size() == 0){
            searchProgressBar.setVisibility(View.GONE);
            noDisplay.setVisibility(View.VISIBLE);
        }
        else {
            // New lists receive the sorted rows. The click listener reads from these same lists,
            // so a tapped position matches what the adapter shows.
            final List<String> finalUsernames = new ArrayList<>();
            final List<String> finalName = new ArrayList<>();
            final List<String> finalCategories = new ArrayList<>();
            final List<String> finalPrice = new ArrayList<>();
            final List<String> finalAddress = new ArrayList<>();
            final List<String> finalImgLink = new ArrayList<>();
            final List<Double> finalDistance = new ArrayList<>();
            final List<String> finalDistanceVal = new ArrayList<>();
            // insertion sort by distance, nearest first
            for (int i = doubleDistance.size() - 1; i >= 0; i--) {
                // Rows are taken from the last collected one backward. Each goes before the first
                // row with a strictly greater distance, or at the end. For distances [2.0, 0.5,
                // 1.0]: 1.0 starts the list, 0.5 goes before it, and 2.0 is appended, giving [0.5,
                // 1.0, 2.0].
                if (finalDistance.size() != 0) {
                    for (int x = 0; x < finalDistance.size(); x++) {
                        // A strict comparison places a row after any row with an equal distance.
                        if (doubleDistance.get(i) < finalDistance.get(x)){
                            finalDistance.add(x, doubleDistance.get(i));
                            finalUsernames.add(x, usernames.get(i));
                            finalName.add(x, name.get(i));
                            finalCategories.add(x, categories.get(i));
                            finalPrice.add(x, price.get(i));
                            finalAddress.add(x, address.get(i));
                            finalImgLink.add(x, imgLink.get(i));
                            finalDistanceVal.add(x, distance.get(i));
                            // The break is needed because the list has just grown; without it, the
                            // loop would meet the inserted row again and could insert the same row
                            // twice.
                            break;
                        }
                        else if (x == finalDistance.size() - 1){
                            finalDistance.add(doubleDistance.get(i));
                            finalUsernames.add(usernames.get(i));
                            finalName.add(name.get(i));
                            finalCategories.add(categories.get(i));
                            finalPrice.add(price.get(i));
                            finalAddress.add(address.get(i));
                            finalImgLink.add(imgLink.get(i));
                            finalDistanceVal.add(distance.get(i));
                            break;
                        }
                    }
                } else {
                    // The first row has nothing to compare with, so it starts every final list.
                    finalUsernames.add(usernames.get(i));
                    finalName.add(name.get(i));
                    finalCategories.add(categories.get(i));
                    finalPrice.add(price.get(i));
                    finalAddress.add(address.get(i));
                    finalImgLink.add(imgLink.get(i));
                    finalDistance.add(doubleDistance.get(i));
                    finalDistanceVal.add(distance.get(i));
                }
            }

            searchProgressBar.setVisibility(View.GONE);

            // The adapter receives the sorted lists in its own argument order: names, addresses,
            // prices, image links, categories, distance texts, then keys.
            adapter = new restaurants_adapter(this, finalName, finalAddress, finalPrice, finalImgLink, finalCategories, finalDistanceVal, finalUsernames);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {

                    // The user's coordinates travel with the entry's details so business_info has
                    // both the entry and the user position.
                    Intent intent = new Intent(getApplicationContext(), business_info.class);
                    intent.putExtra("name", finalName.get(i));
                    intent.putExtra("address", finalAddress.get(i));
                    intent.putExtra("price", finalPrice.get(i));
                    intent.putExtra("imgLink", finalImgLink.get(i));
                    intent.putExtra("categories", finalCategories.get(i));
                    intent.putExtra("username", finalUsernames.get(i));
                    intent.putExtra("userLat", latitude);
                    intent.putExtra("userLong", longitude);

                    startActivity(intent);
                }
            });
        }
    }

    private String roundTwoDecimals(double value) {
        // The pattern with a minimum of one fraction digit yields exactly one decimal place: 12.34
        // becomes "12.3" and 3 becomes "3.0". The decimal separator follows the default locale.
        DecimalFormat twoDForm = new DecimalFormat("#.#");
        twoDForm.setMinimumFractionDigits(1);
        return twoDForm.format(value);
    }
}
