/*
 * Shows the profile screen of the business named by the bizUsername extra: name, photo,
 * notification switch, rewards and orders buttons, and a short option list. onCreate starts three
 * database reads: a one-time read of biz/<bizUsername> that fills the screen through showData, a
 * live listener on its cashOut node that keeps the highest cash-out value in the application
 * object, and a one-time read of the published app version. showData sets bizName, tax and the
 * reward lists that takeOrders and rewards pass on, and those buttons stay hidden until showData
 * reveals them. Leaving by back or up removes the cash-out listener and resets the stored value.
 */
package co.bridera.ness.ness.bizOrdering;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.BusinessMenu.bizMenu;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.bizProfile_adapter;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.nessOrdering.ness_order_main;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class bizProfile extends AppCompatActivity {

    /**
     * bizUsername comes from the launching intent and keys every database path here; bizName is
     * set by showData from the name node.
     */
    private String bizName, bizUsername;
    Boolean notificationEnabled = false;
    private Boolean rewardEnabled = false;
    /**
     * Parallel lists filled by showData in reward item order: the points each reward needs and its
     * description.
     */
    ArrayList<Integer> requiredPoints = new ArrayList<>();
    ArrayList<String> pointDescriptions = new ArrayList<>();
    /**
     * The business menu as read from biz/<bizUsername>/menu; it stays empty when there is none,
     * which keeps "View Menu" out of the list.
     */
    HashMap<String, HashMap<String, Object>> menuMap = new HashMap<>();
    private DatabaseReference mDatabase;
    ImageView imageView;
    Switch notificationSwitch;
    Button rewardsButton, ordersButton;
    /**
     * Kept so onBackPressed can remove the same listener it registered.
     */
    ValueEventListener cashOutListener;
    ListView listView;
    bizProfile_adapter adapter;
    /**
     * versionName, a dot, then versionCode, e.g. versionName "a.b" with versionCode 7 gives
     * "a.b.7"; compared with the stored and the published version.
     */
    String versionTxt;

    /**
     * Labels of the option rows; the click listener branches on the label text, so rows are
     * identified by these exact strings.
     */
    final ArrayList items = new ArrayList();
    private Double tax;

    /**
     * Opens ordering only when an active network is connected: the "ness" username gets its own
     * order screen with name and username only, any other business gets the generic one with tax
     * and reward data.
     */
    public void takeOrders(View v){
        ConnectivityManager cm =
                (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        Boolean isConnected = false;

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnected();
            if (isConnected){
                //is ness
                if (bizUsername.equals("ness")){
                    //Create Order
                    Intent i = new Intent(getApplicationContext(), ness_order_main.class);
                    i.putExtra("bizUsername", bizUsername);
                    i.putExtra("bizName", bizName);
                    startActivity(i);


                } else {
                    Intent i = new Intent(getApplicationContext(), bizOrder.class);
                    i.putExtra("bizUsername", bizUsername);
                    i.putExtra("bizName", bizName);
                    i.putExtra("tax", tax);
                    i.putExtra("rewardEnabled", rewardEnabled);
                    // Reward lists are sent only when rewards are enabled; otherwise the order
                    // screen gets no such extras.
                    if (rewardEnabled){
                        i.putExtra("requiredPoints", requiredPoints);
                        i.putExtra("pointDescriptions", pointDescriptions);

                    }

                    startActivity(i);
                }
            }
        }

        // isConnected stays false when there is no active network at all, so both the missing and
        // the disconnected case reach this alert.
        if (!isConnected){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No internet connection. Please try again or reset your internet.");
            builder.setCancelable(true);

            builder.setNegativeButton(
                    "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    public void rewards(View v){
        Intent i = new Intent(getApplicationContext(), bizRewards.class);
        i.putExtra("requiredPoints", requiredPoints);
        i.putExtra("pointDescriptions", pointDescriptions);
        i.putExtra("bizUsername", bizUsername);
        i.putExtra("bizName", bizName);
        startActivity(i);
    }

    /**
     * Resets lastCashOut and detaches the cash-out listener before finishing, so the application
     * object stops tracking this business once the screen is left.
     */
    public void onBackPressed(){
        ((globalOrderItem) getApplicationContext()).lastCashOut = 0.0;
        mDatabase.child("biz/" + bizUsername + "/cashOut").removeEventListener(cashOutListener);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_profile);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bizUsername = extras.getString("bizUsername");

        }
        imageView = findViewById(R.id.businessProfilePic);

        notificationSwitch = findViewById(R.id.notificationSwitch);
        // The switch starts off; setChecked fires the listener below on a change, so showData
        // turning it on also writes true for this device's token.
        notificationSwitch.setChecked(false);
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The device token is the key under biz/<bizUsername>/tokens and its true or false
                // value records this device's choice; nothing is written while no token is
                // available.
                String token = FirebaseInstanceId.getInstance().getToken();
                Map<String, Object> updatedData = new HashMap<>();

                if (isChecked) {
                    updatedData.put(token, true);
                } else {
                    updatedData.put(token, false);
                }
                if (token != null) {
                    mDatabase.child("biz/" + bizUsername + "/tokens").updateChildren(updatedData);
                }


            }
        });

        rewardsButton = findViewById(R.id.takeRewardsButton);
        rewardsButton.setVisibility(View.GONE);
        ordersButton = findViewById(R.id.takeOrdersButton);
        ordersButton.setVisibility(View.GONE);
        listView = findViewById(R.id.listView);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        // If the package lookup fails, versionTxt stays null and every version comparison below
        // counts as a mismatch.
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTxt = packageInfo.versionName + "." + String.valueOf(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // One-time read; showData runs once with the whole business node, and on an error nothing
        // happens and the buttons stay hidden.
        mDatabase.child("biz/" + bizUsername).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showData(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        // Persistent listener: updateLastCashOut reruns whenever cashOut changes until
        // onBackPressed removes it.
        cashOutListener = mDatabase.child("biz/" + bizUsername + "/cashOut").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                updateLastCashOut(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });

        // The published version may arrive before or after showData, so showVersionData adds its
        // row to items either way and notifies only an adapter that already exists.
        mDatabase.child("androidVersion/v").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showVersionData(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


    }

    public boolean onSupportNavigateUp(){
        onBackPressed();
        return true;
    }

    /**
     * Fills the screen from the business node; name and tax must be present, because their values
     * are read without a presence check.
     */
    private void showData(DataSnapshot dataSnapshot) {

        String biz = dataSnapshot.child("name").getValue().toString();

        TextView restaurantName = (TextView) findViewById(R.id.restaurantName);
        restaurantName.setText(biz);

        if (dataSnapshot.child("photo").exists()){
            String PhotoUrl = dataSnapshot.child("photo").getValue().toString();
            new DownloadImageTask(imageView)
                    .execute(PhotoUrl);
        }

        bizName = dataSnapshot.child("name").getValue().toString();

        //check version
        if (dataSnapshot.child("version").exists()){
            // A stored version that differs from this build's versionTxt is overwritten with it; a
            // missing version node is left absent.
            if (!dataSnapshot.child("version").getValue().toString().equals(versionTxt)){
                //set newVersion
                Map<String, Object> updatedData = new HashMap<>();
                updatedData.put("version", versionTxt);
                mDatabase.child("biz/" + bizUsername).updateChildren(updatedData);
            }
        }

        if (dataSnapshot.child("menu").exists()) {
            menuMap = (HashMap<String, HashMap<String, Object>>) dataSnapshot.child("menu").getValue();
        }


        String token = FirebaseInstanceId.getInstance().getToken();

        // When tokens is a map, the switch turns on only if this device's token is present with
        // value true; when tokens is absent or not a map, this device is registered as enabled and
        // the switch turned on.
        if (dataSnapshot.child("tokens").getValue() instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) dataSnapshot.child("tokens").getValue()).entrySet()) {

                if (entry.getKey().equals(token)) {
                    //current token exists, notifications enabled if its value is true
                    if ((Boolean) entry.getValue()) {

                        notificationEnabled = true;
                        notificationSwitch.setChecked(true);
                    }
                }
            }

        } else {
            Map<String, Object> updatedData = new HashMap<>();
            updatedData.put(token, true);
            if (token != null) {
                mDatabase.child("biz/" + bizUsername + "/tokens").updateChildren(updatedData);
            }

            notificationEnabled = true;
            notificationSwitch.setChecked(true);

        }


        // Boolean.valueOf gives true only for "true" in any case; anything else reads as false.
        // Rewards are on, and the rewards button shows, when reward/toggle is true and
        // reward/items is present.
        if (dataSnapshot.child("reward").exists() && Boolean.valueOf(String.valueOf(dataSnapshot.child("reward/toggle").getValue()))){
            // Rewards stay off without reward/items even when the toggle is true.
            if (dataSnapshot.child("reward/items").exists()) {
                for (DataSnapshot itemData : dataSnapshot.child("reward/items").getChildren()) {
                    // Points are parsed as Integer, as the reward screens read them, and both
                    // lists keep the item order.
                    requiredPoints.add(Integer.valueOf(itemData.child("points").getValue().toString()));
                    pointDescriptions.add(itemData.child("description").getValue().toString());


                }
                rewardEnabled = true;
                rewardsButton.setVisibility(View.VISIBLE);
            }
        }

        // Orders show only when ordering reads as "true" in any case; any other value keeps the
        // button hidden.
        if (dataSnapshot.child("ordering").exists()){
            if (Boolean.valueOf(dataSnapshot.child("ordering").getValue().toString())) {
                ordersButton.setVisibility(View.VISIBLE);
            }
        }

        // Tax is parsed from the value's string form, so a stored number or a numeric string both
        // work.
        tax = Double.parseDouble(dataSnapshot.child("tax").getValue().toString());



        //listview

        items.add("Printer Connect");
        // "Printer Connect" is always added, "View Menu" only when menu had entries.
        if(menuMap.size() > 0){
            items.add("View Menu");
        }

        adapter =  new bizProfile_adapter(this, items);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are matched by label, so the version row appended by showVersionData works
                // without shifting any branch.
                if (items.get(position).equals("Printer Connect")) {
                    Intent i = new Intent(getApplicationContext(), select_epson_printer.class);
                    startActivity(i);

                } else if (items.get(position).equals("View Menu")){
                    Intent i = new Intent(getApplicationContext(), bizMenu.class);
                    i.putExtra("menu", menuMap);
                    i.putExtra("username", bizUsername);
                    startActivity(i);

                } else if (items.get(position).equals("New Version Available!")){
                    update();
                }

            }
        });



    }

    /**
     * Appends the update row when the published version differs from this build's; showData builds
     * its adapter on the same items list, so a row added earlier still appears.
     */
    private void showVersionData(DataSnapshot dataSnapshot){
        if (!dataSnapshot.getValue().toString().equals(versionTxt)){
            //show new version
            items.add("New Version Available!");
            if (adapter != null){
                adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * Tries the store app's details page for this package first and falls back to the web page
     * when no activity handles the market scheme.
     */
    private void update() {
        final String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * Keeps the largest value among cashOut's children, starting from 0, e.g. children 120 and 450
     * give 450.0; every child value must come back as a Long, and a missing node leaves
     * lastCashOut unchanged.
     */
    private void updateLastCashOut(DataSnapshot dataSnapshot) {
        if(dataSnapshot.exists()) {
            HashMap<String, Object> map = (HashMap<String, Object>) dataSnapshot.getValue();
            Long max = 0L;
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if ((Long) entry.getValue() > max) {
                    max = (Long) entry.getValue();

                }
            }
            ((globalOrderItem) getApplicationContext()).lastCashOut = max.doubleValue();
        }
    }

    /**
     * Downloads the profile photo off the main thread and sets it on the view when done; on any
     * failure the result is null and the view's image is cleared.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(urldisplay).openStream()) {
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
