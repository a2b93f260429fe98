/*
 * Runs the app's five-tab main screen: nearby restaurants that accept orders, category and name
 * search, the signed-in user's orders, a points-and-credits rewards wallet, and a profile tab with
 * Facebook sign-in. On creation it loads the stored user through the application object,
 * reconciles the stored user id with the current Firebase Auth uid, binds every tab's views, then
 * asks for coarse location. A last-known fix starts two latitude-band database queries whose
 * results fill static parallel lists, which are then sorted by distance and shown on the home tab.
 * The bottom bar only switches which tab container is visible and starts each tab's one-time load.
 * Retrofit, Realtime Database and Graph callbacks write their results into this activity's fields,
 * its views, the MyDetails preferences and the database.
 */
package co.bridera.ness.ness;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import co.bridera.ness.ness.SignInSignUp.signIn;
import co.bridera.ness.ness.SignInSignUp.signUpWithEmail.signUp;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verifyNumber;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verify_email;
import co.bridera.ness.ness.UserPaymentMethods.myCreditCards;
import co.bridera.ness.ness.bizOrdering.myBusinesses;
import co.bridera.ness.ness.search.business_info;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Relies on the application context being a globalOrderItem, cast into mApp in onCreate; most
 * methods branch on its myID, where an empty string means nobody is signed in.
 */
public class home extends AppCompatActivity {

    /**
     * When true, distance labels are left blank while numeric distances are still recorded for
     * sorting.
     */
    Boolean manualSearch = false;

    /**
     * Parallel static lists describing the fetched restaurants: the same index in each refers to
     * the same business, keyed by its database key in usernames. Being static, they outlive this
     * activity instance; searchAll clears all eight before each fetch, and tryAgainSearch treats
     * an empty usernames list as the sign that nothing has loaded yet.
     */
    static final List<String> usernames = new ArrayList<>();
    static final List<String> name = new ArrayList<>();
    static final List<String> categories = new ArrayList<>();
    static final List<String> price = new ArrayList<>();
    static final List<String> address = new ArrayList<>();
    static final List<String> imgLink = new ArrayList<>();
    /**
     * Numeric distance in miles, used only for sorting, while distance holds the display label,
     * such as "1.0 mi", or an empty string.
     */
    static final List<Double> doubleDistance = new ArrayList<>();
    static final List<String> distance = new ArrayList<>();

    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Both stay null until a last-known location arrives; the six-second timer in setHomeViews
     * tests them for null to decide whether to show the no-location layout.
     */
    Double latitude, longitude;

    //Home views
    TextView timeValueTextView;
    ImageView headerImgView;
    EditText addressInput;
    ProgressBar searchProgressBar;
    /**
     * Static, like profileProgressBar, so the field is shared across instances and rebound by each
     * onCreate.
     */
    static LinearLayout noDisplay;
    ListView listView;
    restaurants_adapter adapter;

    //SearchViews
    GridView gridView;
    EditText bizNameInput;
    TextView searchErrorMsg;

    //MyOrdersViews
    ImageView myOrdersErrorImg;
    TextView myOrdersErrorMsg;
    TextView myOrdersErrorMsg1;
    ListView listView1;
    userOrder_adapter adapter1;
    /**
     * Maps each order key to its status string. showUserOrders fills it, the orders adapter
     * receives it, and a tap reads it again to pass the status as the color extra. Entries are
     * overwritten, never cleared, across listener updates.
     */
    Map<String, String> statusDic = new HashMap<>();

    //RewardsViews
    ImageView myRewardsEmptyImg;
    TextView myRewardsEmptyMsg;
    TextView myRewardsEmptyMsg1;
    Button walletButton;
    Button pointHistoryButton;
    ListView listView2;
    LinearLayout rewardTabLayout;
    LinearLayout walletLayout;
    TextView currentPointsTextView;
    TextView pointInstructTextView;
    TextView progNumTextView;
    ProgressBar pointProgressBar;
    View progressOverlay;
    TextView currentCreditsTextView;
    Button redeemCredButton;

    //ProfileViews
    ImageView profileImg;
    TextView usersName;
    LinearLayout payMethods;
    LinearLayout goToBusinesses;
    LinearLayout goDelivery;
    LinearLayout promoCode;
    LinearLayout settings;

    static ProgressBar profileProgressBar;
    Button signIn;
    Button create;
    TextView or;
    LoginButton loginButton;
    CallbackManager mCallbackManager;

    LinearLayout view1;
    LinearLayout view2;
    LinearLayout view3;
    LinearLayout view4;
    LinearLayout view5;

    /**
     * Guard so myOrders attaches its live listener only once per activity instance.
     */
    Boolean loadedMyOrders = false;
    /**
     * 0 while the wallet view is chosen and 1 for the point history, set by tapRewardTab.
     */
    Integer rewardTabSelected = 0;
    /**
     * Guard so loadRewards fetches credits and points only once per activity instance.
     */
    Boolean loadedMyRewards = false;
    /**
     * Parallel lists backing the credit history rows: title, amount label such as "+$5" or "-$3",
     * and formatted date. loadMyCredits and redeemRewardCredits append to all three together.
     */
    ArrayList<String> credTitle = new ArrayList<>();
    ArrayList<String> credAmount = new ArrayList<>();
    ArrayList<String> credTime = new ArrayList<>();
    /**
     * Running reward totals, reset by loadMyPoints and combined in finishedLoadingView:
     * pointRedeemed sums pointsRedeemed from earned credits, totalDollarSpent sums qualifying
     * orders, and progressPointsEarned is what remains toward the next reward.
     */
    Integer pointRedeemed = 0;
    Double totalDollarSpent = 0.00;
    Integer progressPointsEarned = 0;
    /**
     * The credit balance both as a currency string for display and as a whole number for
     * arithmetic; redeemRewardCredits and loadMyCredits update the two together.
     */
    String remainingCredits = "$0.00";
    Integer remainingCreditsAsInt = 0;
    /**
     * Points needed for one $5 credit; it sets the progress bar maximum, the instruction text, the
     * redeem threshold and the points deducted on redemption.
     */
    Integer reqRewardPoints = 3000;
    userCreds_adapter adapter2;
    globalOrderItem mApp;
    /**
     * Counts finished reward loads; finishedLoadingView builds the wallet only when it reaches 2,
     * after both the credits and the points listeners have reported.
     */
    Integer counter = 0;
    /**
     * Index of the visible tab, 0 through 4 in bottom-bar order, read by onResume to refresh the
     * tab the user returns to.
     */
    Integer selectedTabIndex = 0;

    /**
     * Retry handler for the no-location layout. It requests location again only when no restaurant
     * has been loaded, so a tap after a successful load just hides the layout.
     */
    public void tryAgainSearch(View view) {
        noDisplay.setVisibility(View.GONE);
        if (usernames.size() == 0) {
            searchProgressBar.setVisibility(View.VISIBLE);
            getCoordinates();
        }
    }

    public void goToPromoCode(View view) {
        Intent intent = new Intent(getApplicationContext(), promoCode.class);
        startActivity(intent);
    }

    /**
     * Refreshes state the user may have changed on other screens. The profile image reloads on
     * every resume when a link is stored. A signed-in user whose stored name is a single space is
     * sent to the business screen with isBiz true; otherwise the remembered tab is refreshed.
     * myOrders and loadRewards do nothing after their first run, so returning to those tabs reuses
     * what is already loaded, while the profile branch re-shows the signed-in layout.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mApp.myImgLink.equals("")) {
            new DownloadImageTask(profileImg).execute(mApp.myImgLink);
        }
        if (!mApp.myID.equals("") && mApp.myName.equals(" ")) {
            Intent intent = new Intent(getApplicationContext(), myBusinesses.class);
            intent.putExtra("isBiz", true);
            startActivity(intent);
        } else if (!mApp.myID.equals("")){
            if (selectedTabIndex == 2) {
                myOrders();
                listView1.setVisibility(View.VISIBLE);
            } else if (selectedTabIndex == 3) {
                loadRewards();
                walletLayout.setVisibility(View.VISIBLE);
                listView2.setVisibility(View.GONE);
            } else if (selectedTabIndex == 4) {
                profileImg.setVisibility(View.VISIBLE);
                usersName.setVisibility(View.VISIBLE);
                goToBusinesses.setVisibility(View.VISIBLE);
                payMethods.setVisibility(View.VISIBLE);
                promoCode.setVisibility(View.VISIBLE);
                settings.setVisibility(View.VISIBLE);
                if (mApp.deliveryEnabled) {
                    goDelivery.setVisibility(View.VISIBLE);
                } else {
                    goDelivery.setVisibility(View.GONE);
                }
                usersName.setText(mApp.myName);
                signIn.setVisibility(View.GONE);
                create.setVisibility(View.GONE);
                or.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                profileProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Every later step reads or writes this application object, so it is cast before anything
        // else.
        mApp = (globalOrderItem) getApplicationContext();

        // Close a second launcher instance when the task is already running
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }

        // Runs before checkOldUserId and the view setup so that mApp's loadFireBase and
        // getUserDefault calls have happened before those steps read mApp fields such as myID and
        // mDatabase.
        getSharedPreferences();
        checkOldUserId();

        // Each setter binds one tab's views and hides every tab but home. setUpBottomNavBar runs
        // last because it may select the orders tab straight away, and that selection touches
        // views bound by the earlier setters.
        setHomeViews();
        setSearchViews();
        setMyOrderViews();
        setRewardViews();
        setProfileViews();
        setUpBottomNavBar();

        // Location is requested only after the views exist, since its callbacks fill the
        // restaurant list and the search tab's address field.
        getCoordinates();
    }

    private void setHomeViews() {
        view1 = findViewById(R.id.mainTab1);
        view1.setVisibility(View.VISIBLE);
        listView = findViewById(R.id.restaurantsListView);
        searchProgressBar = findViewById(R.id.searchProgressBar);
        searchProgressBar.setVisibility(View.VISIBLE);

        final TypedArray coverImgArray = getResources().obtainTypedArray(R.array.cover_img_array);
        Random r = new Random();
        // nextInt(10) yields 0 to 9, so the header always uses one of the entries at indexes 20
        // through 29 of cover_img_array.
        final int randomInt = r.nextInt(30 - 20) + 20;

        timeValueTextView = findViewById(R.id.timeValueTextView);

        // Greeting by local hour: 4 to 11 gives morning, 12 to 16 afternoon, and every other hour,
        // such as 2 or 20, evening.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        String str = "";
        if (hour >= 4 && hour < 12) {
            str = "Good Morning.";
        } else if (hour >= 12 && hour < 17) {
            str = "Good Afternoon.";
        } else {
            str = "Good Evening.";
        }

        timeValueTextView.setText(str);

        headerImgView = findViewById(R.id.headerImgView);
        headerImgView.setBackgroundResource(coverImgArray.getResourceId(randomInt, 0));
        noDisplay = findViewById(R.id.noDisplayLayout);
        noDisplay.setVisibility(View.GONE);

        // One-shot six-second check with an empty tick: if no location has arrived by then,
        // because permission is pending or denied or no fix is cached, the no-location layout
        // replaces the spinner.
        new CountDownTimer(6000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (latitude ==null && longitude == null) {
                    displayNoLocation();
                }
            }
        }.start();
    }

    /**
     * Builds the search tab. A grid tap reads catArray by position, so grid positions follow this
     * list's order, and the chosen name doubles as the search term.
     */
    private void setSearchViews() {
        final ArrayList<String> catArray = new ArrayList<>(Arrays.asList("Boba", "Burgers", "Coffee", "Tacos", "Mexican", "Pizza", "Tea", "Asian", "Sushi", "Thai", "Seafood", "Korean", "BBQ", "Ramen", "Desserts", "Breakfast", "Brunch", "Lunch", "Dinner"));
        final TypedArray imgs = getResources().obtainTypedArray(R.array.category_img_array);
        view2 = findViewById(R.id.mainTab2);
        view2.setVisibility(View.GONE);

        gridView = findViewById(R.id.gridView);
        gridView.setAdapter(new search_category_adapter(this, imgs, catArray));
        gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Every search geocodes the address field first. A category tap sends the
                // lowercased category name, so "Boba" becomes "boba", with the geocoded
                // coordinates. searchErrorMsg is bound further down in this method, which works
                // because this listener only runs on a later tap.
                LatLng coordinates = getLocationFromAddress(home.this, addressInput.getText().toString());
                if (coordinates != null) {
                    Intent intent = new Intent(getApplicationContext(), search_results.class);
                    intent.putExtra("searchParam", catArray.get(position).toLowerCase());
                    intent.putExtra("lat", coordinates.latitude);
                    intent.putExtra("long", coordinates.longitude);
                    startActivity(intent);
                } else {
                    searchErrorMsg.setVisibility(View.VISIBLE);
                    searchErrorMsg.setText("Please enter a valid zip code or address.");
                }
            }
        });

        searchErrorMsg = findViewById(R.id.searchErrorMsg);
        searchErrorMsg.setVisibility(View.GONE);
        addressInput = findViewById(R.id.locationTextField);
        bizNameInput = findViewById(R.id.bizNameTextField);
        // Pressing the keyboard search action in either field runs the same search: the lowercased
        // business name is the search term and the address field supplies the coordinates.
        // Returning true only for IME_ACTION_SEARCH leaves every other editor action to default
        // handling.
        addressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchErrorMsg.setVisibility(View.GONE);
                    LatLng coordinates = getLocationFromAddress(home.this, addressInput.getText().toString());
                    if (coordinates != null) {
                        Intent intent = new Intent(getApplicationContext(), search_results.class);
                        intent.putExtra("searchParam", bizNameInput.getText().toString().toLowerCase());
                        intent.putExtra("lat", coordinates.latitude);
                        intent.putExtra("long", coordinates.longitude);
                        startActivity(intent);
                    } else {
                        searchErrorMsg.setVisibility(View.VISIBLE);
                        searchErrorMsg.setText("Please enter a valid zip code or address.");
                    }
                    handled = true;
                }
                return handled;
            }
        });
        // Same handling as the address field, so a search can start from whichever field has
        // focus.
        bizNameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchErrorMsg.setVisibility(View.GONE);
                    LatLng coordinates = getLocationFromAddress(home.this, addressInput.getText().toString());
                    if (coordinates != null) {
                        Intent intent = new Intent(getApplicationContext(), search_results.class);
                        intent.putExtra("searchParam", bizNameInput.getText().toString().toLowerCase());
                        intent.putExtra("lat", coordinates.latitude);
                        intent.putExtra("long", coordinates.longitude);
                        startActivity(intent);
                    } else {
                        searchErrorMsg.setVisibility(View.VISIBLE);
                        searchErrorMsg.setText("Please enter a valid zip code or address.");
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void setMyOrderViews() {
        view3 = findViewById(R.id.mainTab3);
        view3.setVisibility(View.GONE);

        listView1 = findViewById(R.id.myOrders);
        myOrdersErrorImg = findViewById(R.id.myOrdersErrorImg);
        myOrdersErrorMsg = findViewById(R.id.myOrdersErrorMsg);
        myOrdersErrorMsg1 = findViewById(R.id.myOrdersErrorMsg1);

    }

    /**
     * Binds the rewards tab with the point history list hidden, so the wallet view shows first.
     * The instruction text and progress bar maximum are derived from reqRewardPoints, giving "Earn
     * $5 when you reach 3000 points" with the default value.
     */
    private void setRewardViews() {

        view4 = findViewById(R.id.mainTab4);
        view4.setVisibility(View.GONE);

        listView2 = findViewById(R.id.myRewards);
        listView2.setVisibility(View.GONE);
        myRewardsEmptyImg = findViewById(R.id.myRewardsEmptyImg);
        myRewardsEmptyMsg = findViewById(R.id.myRewardsEmptyMsg);
        myRewardsEmptyMsg1 = findViewById(R.id.myRewardsEmptyMsg1);

        rewardTabLayout = findViewById(R.id.rewardTabLayout);
        walletButton = findViewById(R.id.walletButton);
        pointHistoryButton = findViewById(R.id.pointHistoryButton);
        walletLayout = findViewById(R.id.walletLayout);
        currentPointsTextView = findViewById(R.id.curPointsTV);
        currentCreditsTextView = findViewById(R.id.currentCreditsTextView);
        pointInstructTextView = findViewById(R.id.pointInstructTV);
        pointInstructTextView.setText("Earn $5 when you reach " + reqRewardPoints.toString() + " points");
        progNumTextView = findViewById(R.id.progNumTV);
        pointProgressBar = findViewById(R.id.pointProgressBar);
        pointProgressBar.setMax(reqRewardPoints);
        redeemCredButton = findViewById(R.id.redeemCredButton);
        progressOverlay = findViewById(R.id.progress_overlay);
    }

    /**
     * The Facebook login button is bound here, but its callback is only registered by initializeFB
     * when a signed-out user opens the profile tab.
     */
    private void setProfileViews() {
        view5 = findViewById(R.id.mainTab5);
        view5.setVisibility(View.GONE);
        profileImg = findViewById(R.id.profileImg);
        usersName = findViewById(R.id.usersName);
        payMethods = findViewById(R.id.myCreditCards);
        goToBusinesses = findViewById(R.id.goToBusinesses);
        promoCode = findViewById(R.id.promoCode);
        goDelivery = findViewById(R.id.delivery);
        settings = findViewById(R.id.settings);
        signIn = findViewById(R.id.signInButton);
        create = findViewById(R.id.createAccountButton);
        or = findViewById(R.id.orTextView);

        loginButton = findViewById(R.id.login_button);
        profileProgressBar = findViewById(R.id.mainProgressBar);
    }

    /**
     * Each case shows one of the five tab containers, hides the rest, sets the action bar title
     * and records selectedTabIndex. The orders and rewards cases start their lazy loads only for a
     * signed-in user and otherwise hide the list content; the profile case shows account shortcuts
     * when signed in and the sign-in controls otherwise.
     */
    private void setUpBottomNavBar() {
        // Switch between the tabs from the bottom navigation bar
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnNavigationItemSelectedListener( new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_home:
                        getSupportActionBar().setTitle("Nearby Restaurants");
                        view1.setVisibility(View.VISIBLE);
                        view2.setVisibility(View.GONE);
                        view3.setVisibility(View.GONE);
                        view4.setVisibility(View.GONE);
                        view5.setVisibility(View.GONE);
                        item.setChecked(true);
                        selectedTabIndex = 0;
                        break;
                    case R.id.action_search:
                        getSupportActionBar().setTitle("Search");
                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.VISIBLE);
                        view3.setVisibility(View.GONE);
                        view4.setVisibility(View.GONE);
                        view5.setVisibility(View.GONE);
                        item.setChecked(true);
                        selectedTabIndex = 1;
                        break;
                    case R.id.action_orders:
                        getSupportActionBar().setTitle("My Orders");
                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.GONE);
                        view3.setVisibility(View.VISIBLE);
                        view4.setVisibility(View.GONE);
                        view5.setVisibility(View.GONE);
                        item.setChecked(true);
                        selectedTabIndex = 2;
                        if (mApp.myID.equals("")) {
                            listView1.setVisibility(View.GONE);
                        } else {
                            myOrdersErrorMsg.setVisibility(View.GONE);
                            myOrdersErrorMsg1.setVisibility(View.GONE);
                            myOrdersErrorImg.setVisibility(View.GONE);
                            // myOrders attaches its listener only on the first visit; later visits
                            // show the list that listener keeps updated.
                            myOrders();
                            listView1.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.action_rewards:
                        getSupportActionBar().setTitle("Rewards");
                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.GONE);
                        view3.setVisibility(View.GONE);
                        view4.setVisibility(View.VISIBLE);
                        view5.setVisibility(View.GONE);
                        item.setChecked(true);
                        selectedTabIndex = 3;
                        // Opening the rewards tab always starts on the wallet view with the
                        // history list hidden.
                        listView2.setVisibility(View.GONE);
                        if (mApp.myID.equals("")) {
                            rewardTabLayout.setVisibility(View.GONE);
                            walletLayout.setVisibility(View.GONE);
                        } else {
                            myRewardsEmptyMsg.setVisibility(View.GONE);
                            myRewardsEmptyMsg1.setVisibility(View.GONE);
                            myRewardsEmptyImg.setVisibility(View.GONE);
                            loadRewards();
                            rewardTabLayout.setVisibility(View.VISIBLE);
                            walletLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.action_profile:
                        getSupportActionBar().setTitle("Profile");
                        view1.setVisibility(View.GONE);
                        view2.setVisibility(View.GONE);
                        view3.setVisibility(View.GONE);
                        view4.setVisibility(View.GONE);
                        view5.setVisibility(View.VISIBLE);
                        item.setChecked(true);
                        selectedTabIndex = 4;
                        // The profile image is downloaded again on every visit to this tab when a
                        // link is stored.
                        if (!mApp.myImgLink.equals("")) {
                            new DownloadImageTask(profileImg).execute(mApp.myImgLink);
                        }
                        if (mApp.myID.equals("")) {
                            profileImg.setVisibility(View.GONE);
                            usersName.setVisibility(View.GONE);
                            goToBusinesses.setVisibility(View.GONE);
                            goDelivery.setVisibility(View.GONE);
                            payMethods.setVisibility(View.GONE);
                            promoCode.setVisibility(View.GONE);
                            settings.setVisibility(View.GONE);
                            // Signed-out users get the Facebook callback registered each time they
                            // open the tab; initializeFB creates a new CallbackManager on each
                            // call and onActivityResult forwards to the latest one.
                            initializeFB();
                        } else {
                            profileImg.setVisibility(View.VISIBLE);
                            usersName.setVisibility(View.VISIBLE);
                            goToBusinesses.setVisibility(View.VISIBLE);
                            payMethods.setVisibility(View.VISIBLE);
                            promoCode.setVisibility(View.VISIBLE);
                            settings.setVisibility(View.VISIBLE);
                            if (mApp.deliveryEnabled) {
                                goDelivery.setVisibility(View.VISIBLE);
                            } else {
                                goDelivery.setVisibility(View.GONE);
                            }
                            usersName.setText(mApp.myName);
                            signIn.setVisibility(View.GONE);
                            create.setVisibility(View.GONE);
                            or.setVisibility(View.GONE);
                            loginButton.setVisibility(View.GONE);
                            profileProgressBar.setVisibility(View.GONE);
                        }
                        break;
                }
                // Returning false tells the bar not to mark the item itself, which is why each
                // case calls setChecked(true) directly.
                return false;
            }
        });
        // A one-shot flag on the application object: it is cleared before selecting the orders
        // tab, so the listener above loads orders now while later launches start on the home tab.
        if (mApp.viewOrderDetailFromHome) {
            mApp.viewOrderDetailFromHome = false;
            navView.setSelectedItemId(R.id.action_orders);
        }
    }

    /**
     * Requests only coarse location, with request code 1, when neither fine nor coarse is granted,
     * and onRequestPermissionsResult continues under the same code. Otherwise it goes straight to
     * the last-known location.
     */
    public void getCoordinates() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        if ((ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            getFusedLastLocation();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults[0] is the result for the single coarse permission requested in
        // getCoordinates; an empty array counts as denied.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getFusedLastLocation();
            } else {
                // Permission was denied. Display an error message.
                displayNoLocation();
            }
        }
    }

    /**
     * Reads the cached last-known location rather than requesting a new fix, and only when coarse
     * permission is granted. A null result leaves latitude and longitude null for the six-second
     * timer to report.
     */
    private void getFusedLastLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location result) {
                            if (result != null) {
                                latitude = result.getLatitude();
                                longitude = result.getLongitude();
                                // The search is skipped for a signed-in account whose name is a
                                // single space, the same state onResume sends to the business
                                // screen, and didSearch limits it to one run per activity
                                // instance.
                                if (mApp.myID.equals("") || !mApp.myName.equals(" ")) {
                                    if (!didSearch) {
                                        searchAll();
                                    }
                                }
                                // Reverse geocoding runs after the search has started and prefills
                                // the search tab's address field; an IOException only skips the
                                // prefill.
                                try {
                                    coordinatesToCity();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Loads the stored user into the application object, then starts three independent background
     * tasks: registering the device's messaging token, creating a payment customer for a signed-in
     * user who has none, and loading the default card label when none is stored. The local mApp is
     * the same application object as the field, declared final for the anonymous listener.
     */
    private void getSharedPreferences() {
        final globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        mApp.loadFireBase();
        mApp.getUserDefault();
        final SharedPreferences preferences = getSharedPreferences("MyDetails", Context.MODE_PRIVATE);

        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                // A new token is added to the in-memory token set, stored under "tokens" in the
                // MyDetails preferences, and written as true under users/<myID>/tokens/<token>.
                // Nothing happens when the set is null or already holds the token.
                if (mApp.myTokens != null && !mApp.myTokens.contains(newToken)) {
                    Set<String> currentTokens = mApp.myTokens;
                    currentTokens.add(newToken);
                    mApp.myTokens = currentTokens;
                    SharedPreferences.Editor preferencesEditor2 = preferences.edit();
                    preferencesEditor2.remove("tokens");
                    preferencesEditor2.apply();
                    preferencesEditor2.putStringSet("tokens", currentTokens);
                    preferencesEditor2.apply();
                    mApp.mDatabase.child("users/" + mApp.myID + "/tokens/" + newToken).setValue(true);
                }
            }
        });
        // A payment customer is created only for a signed-in user who has an email and no stored
        // customer id.
        if (!mApp.myID.equals("") && !mApp.myEmail.equals("") && mApp.myStripeId.equals("")) {
            createStripeAccount(mApp.myID, mApp.myEmail);
        }
        // Runs only while tryLoadDefaultCC is false and no default card label is known; firstCC is
        // set to true in preferences before the fetch starts.
        if (!mApp.tryLoadDefaultCC) {
            if (mApp.myDefaultCC.equals("")) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                preferencesEditor.putBoolean("firstCC", true);
                preferencesEditor.apply();
                loadDefaultCC();
            }
        }
    }

    /**
     * Fetches the stored customer record through the Retrofit service, using "*" as the id when
     * myCustomerId is missing. The response's default_source id is matched against each card in
     * sources.data, and the first match is stored under defaultCC as brand plus last four digits:
     * brand Visa and last4 1234 give "Visa 1234". Parse and read errors are only logged and
     * network failures ignored, leaving defaultCC unchanged.
     */
    private void loadDefaultCC() {
        final SharedPreferences preferences = getSharedPreferences("MyDetails", Context.MODE_PRIVATE);
        String customerId = preferences.getString("myCustomerId", "*");
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService myService = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = myService.retrieveCustomer(customerId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>  call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    String str = null;
                    try {
                        str = response.body().string();
                        try {
                            JSONObject cardFromString = new JSONObject(str);
                            String defaultSource = cardFromString.get("default_source").toString();
                            JSONObject source = (JSONObject) cardFromString.get("sources");
                            JSONArray dataInfo = (JSONArray) source.get("data");
                            for (int i = 0; i < dataInfo.length(); i++) {
                                JSONObject myCard = (JSONObject) dataInfo.get(i);
                                String cardId = myCard.get("id").toString();
                                if (cardId.equals(defaultSource)) {
                                    String brand = myCard.get("brand").toString();
                                    String last4 = myCard.get("last4").toString();
                                    SharedPreferences.Editor preferencesEditor = preferences.edit();
                                    preferencesEditor.putString("defaultCC",brand + " " + last4);
                                    preferencesEditor.apply();
                                    break;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Only a signed-in user with a live Firebase Auth session is checked; checkAuthID compares
     * that session's uid with the stored myID.
     */
    private void checkOldUserId(){
        if (!mApp.myID.equals("")) {
            FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentUser != null) {
                final String authId =  currentUser.getUid();
                checkAuthID(authId);
            }
        }
    }

    /**
     * When the stored id differs from the auth uid, the users record under the old id is deleted
     * and the old id's orders are read once; if any exist they are copied under the uid. With no
     * old orders the chain stops after the read.
     */
    private void checkAuthID(final String userID) {
        if (!mApp.myID.equals(userID)) {
            mApp.mDatabase.child("users/" + mApp.myID).removeValue();
            mApp.mDatabase.child("userOrders/" + mApp.myID).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()){
                        HashMap<String, Object> userOrders = (HashMap<String, Object>)dataSnapshot.getValue();
                        updateUserOrdersWith(userID, userOrders);
                    }
                }
                @Override public void onCancelled(DatabaseError databaseError) { }
            });
        }
    }

    /**
     * updateChildren merges the old orders, keyed by order key, into any that already exist under
     * the new id. The old copy is removed only after this write succeeds, so a failed write leaves
     * the orders under the old id.
     */
    private void updateUserOrdersWith(final String userID, HashMap<String, Object> userOrders) {
        mApp.mDatabase.child("userOrders/" + userID).updateChildren(userOrders, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if(databaseError == null){
                    removeOldUserOrders(userID);
                }
            }
        });
    }

    /**
     * The path is built from mApp.myID while it still holds the old id, which is why myID and the
     * stored myId preference switch to the new uid only after the removal succeeds.
     */
    private void removeOldUserOrders(final String userID) {
        final Context context = this;
        mApp.mDatabase.child("userOrders/" + mApp.myID).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    mApp.myID = userID;
                    SharedPreferences.Editor preferencesEditor = context.getSharedPreferences("MyDetails", Context.MODE_PRIVATE).edit();
                    preferencesEditor.putString("myId", userID);
                    preferencesEditor.apply();
                }
            }
        });
    }

    /**
     * Creates a customer for the given email through the service's createAccount call and saves
     * the returned id at users/<userId>/customerId. Once that write succeeds the id is also stored
     * as myCustomerId in MyDetails, which loadDefaultCC reads. Unreadable or unparsable responses
     * and network failures show the sign-in failure dialog; a response that is not successful does
     * nothing.
     */
    private void createStripeAccount(final String userId, String email) {
        final Context context = this;
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService myService = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = myService.createAccount(email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>  call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    String str = null;
                    try {
                        str = response.body().string();
                        try {
                            final JSONObject obj = new JSONObject(str);
                            final String customerId = obj.get("id").toString();

                            mApp.mDatabase.child("/users/" + userId + "/customerId").setValue(customerId, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        SharedPreferences preferences = context.getSharedPreferences("MyDetails", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor preferencesEditor = preferences.edit();
                                        preferencesEditor.putString("myCustomerId", customerId);
                                        preferencesEditor.apply();
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            signInFailure();
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        signInFailure();
                        e.printStackTrace();
                    }
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                signInFailure();
            }
        });
    }

    /**
     * Swaps the home tab's spinner for the no-location layout; it is reached both from a denied
     * permission and from the six-second timer.
     */
    public void displayNoLocation() {
        searchProgressBar.setVisibility(View.GONE);
        noDisplay.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the first reverse-geocoded address and writes its locality, admin area and postal
     * code, joined with commas, into the address field so that a later search uses the same place;
     * with no match the field keeps its text.
     */
    private void coordinatesToCity() throws IOException {
        Geocoder geocoder = new Geocoder(home.this, Locale.getDefault());
        List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
        if (addresses.size() > 0) {
            addressInput.setText((addresses.get(0).getLocality()) + ", " + (addresses.get(0).getAdminArea() + ", " + addresses.get(0).getPostalCode()));
        }
    }

    /**
     * Set by searchAll and never reset, so the automatic location search runs at most once per
     * activity instance.
     */
    Boolean didSearch = false;
    /**
     * Queries location/all by latitude in two overlapping bands so that each side of the user's
     * latitude gets its own 100-entry limit nearest the user. This first band runs from latitude
     * minus 0.4 to latitude plus 0.01 and keeps the last 100, the nearest from the south; showData
     * then runs the northern band. For latitude 34.0 the bands are 33.6 to 34.01 and 33.99 to
     * 34.4, and longitude is not filtered at all.
     */
    private void searchAll() {
        usernames.clear();
        name.clear();
        address.clear();
        price.clear();
        imgLink.clear();
        categories.clear();
        distance.clear();
        doubleDistance.clear();
        didSearch = true;
        Double lowerBound = latitude - 0.4;
        mApp.mDatabase.child("location/all").orderByChild("lat").startAt(lowerBound).endAt(latitude + 0.01).limitToLast(100).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {
                showData(dataSnapshot, true,"");
            }
            @Override public void onCancelled(DatabaseError databaseError) { }
        });
    }

    private void showData(DataSnapshot dataSnapshot, Boolean coordinates, String searchOrder) {
        if (dataSnapshot.exists()) {
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                // The cast expects ordering to be a boolean; the contains check drops duplicates,
                // including rows from the 0.02-degree overlap between the two bands.
                if (ds.child("ordering").exists() && (Boolean) ds.child("ordering").getValue() && !usernames.contains(ds.getKey())) {
                    usernames.add(ds.getKey());
                    name.add(ds.child("name").getValue().toString());
                    address.add(ds.child("address").getValue().toString());
                    price.add(ds.child("prices").getValue().toString());
                    imgLink.add(ds.child("photo").getValue().toString());
                    List<String> categoryArray = new ArrayList<>();
                    // Category keys are joined with ", " and no trailing separator: keys boba and
                    // tea give "boba, tea", and no categories give an empty string.
                    for (DataSnapshot cat : ds.child("categories").getChildren()) {
                        categoryArray.add(cat.getKey());
                    }
                    Integer i = 0;
                    String mutCat = "";
                    for (String cat : categoryArray) {
                        if (i == categoryArray.size() - 1) {
                            mutCat += cat;
                        } else {
                            mutCat += cat + ", ";
                        }
                        i++;
                    }
                    categories.add(mutCat);
                    // Without a location the row still gets a 0.0 distance and a blank label so
                    // that all the lists keep the same length.
                    if (latitude != null) {
                        Location startPoint = new Location("");
                        startPoint.setLatitude(latitude);
                        startPoint.setLongitude(longitude);
                        Location endPoint = new Location("");
                        endPoint.setLatitude((Double) ds.child("lat").getValue());
                        endPoint.setLongitude((Double) ds.child("long").getValue());
                        // distanceTo returns meters; multiplying by 3.28 gives feet and dividing
                        // by 5280 gives miles, so 1609 m becomes about 5277.5 ft, about 1.0 mi,
                        // shown as "1.0 mi".
                        double distanceInFeet = startPoint.distanceTo(endPoint) * 3.28;
                        double distanceInMiles = distanceInFeet / 5280.0;

                        doubleDistance.add(distanceInMiles);

                        if (manualSearch) {
                            distance.add("");
                        } else {
                            distance.add(roundTwoDecimals(distanceInMiles) + " mi");
                        }
                    } else {
                        doubleDistance.add(0.0);
                        distance.add("");
                    }
                }
            }
        }
        if (coordinates) {
            Double upperBound = latitude + 0.4;
            mApp.mDatabase.child("location/all").orderByChild("lat").startAt(latitude - 0.01).endAt(upperBound).limitToFirst(100).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showRestaurants(dataSnapshot);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } else {
            mApp.mDatabase.child("location/all").orderByChild("keywords").startAt(searchOrder).endAt(searchOrder + "\uf8ff").limitToLast(40).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    showRestaurants(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
    }

    /**
     * Appends the second query's rows under the same rules as showData, then sorts and displays
     * everything collected. Unlike showData it computes distance unconditionally, so latitude and
     * longitude must already be set, as they are whenever searchAll started the chain.
     */
    private void showRestaurants(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            for (DataSnapshot ds : dataSnapshot.getChildren()) {
                if (ds.child("ordering").exists() && (Boolean) ds.child("ordering").getValue() && !usernames.contains(ds.getKey())) {
                    usernames.add(ds.getKey());
                    name.add(ds.child("name").getValue().toString());
                    address.add(ds.child("address").getValue().toString());
                    price.add(ds.child("prices").getValue().toString());
                    imgLink.add(ds.child("photo").getValue().toString());
                    List<String> categoryArray = new ArrayList<>();
                    for (DataSnapshot cat : ds.child("categories").getChildren()) {
                        categoryArray.add(cat.getKey());
                    }
                    Integer i = 0;
                    String mutCat = "";
                    for (String cat : categoryArray) {
                        if (i == categoryArray.size() - 1) {
                            mutCat += cat;
                        } else {
                            mutCat += cat + ", ";
                        }
                        i++;
                    }
                    categories.add(mutCat);
                    Location startPoint = new Location("");
                    startPoint.setLatitude(latitude);
                    startPoint.setLongitude(longitude);
                    Location endPoint = new Location("");
                    endPoint.setLatitude((Double) ds.child("lat").getValue());
                    endPoint.setLongitude((Double) ds.child("long").getValue());
                    double distanceInFeet = startPoint.distanceTo(endPoint) * 3.28;
                    double distanceInMiles = distanceInFeet / 5280.0;

                    doubleDistance.add(distanceInMiles);

                    if (manualSearch) {
                        distance.add("");
                    } else {
                        distance.add(roundTwoDecimals(distanceInMiles) + " mi");
                    }
                }
            }

        }
        // An empty result shows its message in the search tab's error text and leaves the home tab
        // with neither the spinner nor the no-location layout.
        if (doubleDistance.size() == 0) {
            searchProgressBar.setVisibility(View.GONE);
            noDisplay.setVisibility(View.GONE);
            searchErrorMsg.setVisibility(View.VISIBLE);
            searchErrorMsg.setText("No restaurants found in your area.");
            addressInput.setVisibility(View.VISIBLE);
        } else {
            List<String> mUsernames = new ArrayList<>();
            List<String> mName = new ArrayList<>();
            List<String> mCategories = new ArrayList<>();
            List<String> mPrice = new ArrayList<>();
            List<String> mAddress = new ArrayList<>();
            List<String> mImgLink = new ArrayList<>();
            List<Double> tempDist = new ArrayList<>();
            List<String> mDist = new ArrayList<>();

            // Insertion sort by distance, nearest first
            for (int i = doubleDistance.size() - 1; i >= 0; i--) {
                // Walking the collected rows from last to first, each one is inserted before the
                // first sorted row that is strictly farther, or appended after the last. Distances
                // 2.0, 0.5, 1.0 are taken as 1.0, then 0.5 goes before it, then 2.0 passes both
                // and is appended, giving 0.5, 1.0, 2.0; all eight lists move in step.
                if (tempDist.size() != 0) {
                    for (int j = 0; j < tempDist.size(); j++) {
                        if (doubleDistance.get(i) < tempDist.get(j)) {
                            tempDist.add(j, doubleDistance.get(i));
                            mUsernames.add(j, usernames.get(i));
                            mName.add(j, name.get(i));
                            mCategories.add(j, categories.get(i));
                            mPrice.add(j, price.get(i));
                            mAddress.add(j, address.get(i));
                            mImgLink.add(j, imgLink.get(i));
                            mDist.add(j, distance.get(i));
                            break;
                        } else if (j == tempDist.size() - 1) {
                            tempDist.add(doubleDistance.get(i));
                            mUsernames.add(usernames.get(i));
                            mName.add(name.get(i));
                            mCategories.add(categories.get(i));
                            mPrice.add(price.get(i));
                            mAddress.add(address.get(i));
                            mImgLink.add(imgLink.get(i));
                            mDist.add(distance.get(i));
                            break;
                        }
                    }
                } else {
                    mUsernames.add(usernames.get(i));
                    mName.add(name.get(i));
                    mCategories.add(categories.get(i));
                    mPrice.add(price.get(i));
                    mAddress.add(address.get(i));
                    mImgLink.add(imgLink.get(i));
                    tempDist.add(doubleDistance.get(i));
                    mDist.add(distance.get(i));
                }
            }

            // Signed-in users get an extra first row that opens the invite screen
            if (!mApp.myID.equals("")) {
                mUsernames.add(0, "");
                mName.add(0, "");
                mCategories.add(0, "");
                mPrice.add(0, "");
                mAddress.add(0, "");
                mImgLink.add(0, "");
                mDist.add(0, "");
            }
            searchProgressBar.setVisibility(View.GONE);

            // The adapter receives the sorted local copies, so the click listener indexes those
            // same lists and position 0 lines up with the invite row.
            adapter = new restaurants_adapter(this, mName, mAddress, mPrice, mImgLink, mCategories, mDist, mUsernames);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Position 0 is the invite row only for a signed-in user; for anyone else it
                    // is the nearest restaurant.
                    if (position == 0 && !mApp.myID.equals("")) {
                        Intent intent = new Intent(getApplicationContext(), inviteCode.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), business_info.class);
                        intent.putExtra("name", (mName.get(position)));
                        intent.putExtra("address", (mAddress.get(position)));
                        intent.putExtra("price", (mPrice.get(position)));
                        intent.putExtra("imgLink", (mImgLink.get(position)));
                        intent.putExtra("categories", (mCategories.get(position)));
                        intent.putExtra("username", (mUsernames.get(position)));
                        intent.putExtra("userLat", latitude);
                        intent.putExtra("userLong", longitude);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Chooses the reward sub-view by the tapped button's tag: "1" shows the wallet and highlights
     * its button, and any other tag shows the point history list.
     */
    public void tapRewardTab(View view) {
        if (view.getTag().toString().equals("1")) {
            rewardTabSelected = 0;
            walletButton.setBackgroundResource(R.drawable.roundedlightgray);
            pointHistoryButton.setBackgroundResource(R.color.alphazero);
            walletLayout.setVisibility(View.VISIBLE);
            listView2.setVisibility(View.GONE);
        } else {
            rewardTabSelected = 1;
            walletButton.setBackgroundResource(R.color.alphazero);
            pointHistoryButton.setBackgroundResource(R.drawable.roundedlightgray);
            walletLayout.setVisibility(View.GONE);
            listView2.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The title shows the current unredeemed points, such as 1123 POINTS COLLECTED; the
     * ten-points-per-dollar message matches the multiplier used in finishedLoadingView.
     */
    public void showRewardDetails(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(progressPointsEarned.toString() + " POINTS COLLECTED");
        alert.setMessage("Earn 10 points for every $1 you spend on Ness!");
        alert.setCancelable(true);
        alert.setNegativeButton("CLOSE", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = alert.create();
        alert11.show();
    }

    /**
     * Records a $5 earn entry for reqRewardPoints points under credits/<myID>/earn/<key>, hiding
     * the button and fading in the overlay meanwhile. The key comes from push() on the order path,
     * used only to generate a unique id. Because the entry carries pointsRedeemed and a friendId
     * equal to myID, a later loadMyCredits adds it to pointRedeemed and shows its title without
     * the promo-code suffix.
     */
    public void redeemRewardCredits(View view) {
        vibrate();
        redeemCredButton.setVisibility(View.GONE);
        animateView(progressOverlay, View.VISIBLE, 1.0f, 200);
        HashMap<String, Object> updates = new HashMap<>();
        updates.put("friend", (reqRewardPoints.toString() + " Points Redeemed"));
        updates.put("friendId", mApp.myID);
        updates.put("amount", 5);
        updates.put("timestamp", ServerValue.TIMESTAMP);
        updates.put("pointsRedeemed", reqRewardPoints);
        String orderKey = mApp.mDatabase.child("order").push().getKey();
        mApp.mDatabase.child("/credits/" + mApp.myID + "/earn/" + orderKey).updateChildren(updates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    animateView(progressOverlay, View.GONE, 0.0f, 200);
                    redeemCredButton.setVisibility(View.VISIBLE);
                    // Local totals change only after the write succeeds: with 3450 points and 2
                    // credits the user is left with 450 points and 7 credits, formatted in the
                    // default locale's currency, and calculatePointsAndCredits disables the button
                    // again below 3000.
                    progressPointsEarned = progressPointsEarned - reqRewardPoints;
                    remainingCreditsAsInt = remainingCreditsAsInt + 5;
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();
                    remainingCredits = formatter.format(remainingCreditsAsInt);
                    calculatePointsAndCredits();

                    Date currentTime = new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, y");
                    dateFormat.setTimeZone(TimeZone.getDefault());
                    String currentTimeString = dateFormat.format(currentTime);

                    credTitle.add(reqRewardPoints.toString() + " Points Redeemed");
                    credAmount.add("+$5");
                    credTime.add(currentTimeString);

                    // adapter2 is built over these same three lists in finishedLoadingView, so
                    // rewards must have loaded once for this notification to show the new row.
                    adapter2.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Starts both reward loads once per activity instance for a signed-in user; each one ends by
     * calling finishedLoadingView, which waits for both.
     */
    private void loadRewards() {
        if (!mApp.myID.equals("") && !loadedMyRewards) {
            loadedMyRewards = true;
            loadMyCredits();
            loadMyPoints();

        }
    }

    /**
     * Reads credits/<myID> once. Each earn entry with a friend adds its amount and a "+$" row,
     * titled with the friend value plus " used your promo code!" when friendId is not the user's
     * own id, and its pointsRedeemed adds to pointRedeemed. Each spend entry with an amount
     * subtracts it and adds a "-$" row titled by bizName or "Credits Used". Earns of 5 and 5 with
     * a spend of 3 leave a balance of 7. Rows follow map iteration order, not date order.
     */
    private void loadMyCredits() {
        mApp.mDatabase.child("credits/" + mApp.myID).addListenerForSingleValueEvent(new ValueEventListener() {
            // Balance accumulator kept on the listener object, so each load starts from 0.
            Integer tempCredits = 0;
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // With no credits node the balance keeps the values loadMyPoints reset, and
                // finishedLoadingView is still called so the counter can reach 2.
                if (dataSnapshot.getValue() != null) {
                    HashMap<String, Object> credDic = (HashMap<String, Object>) dataSnapshot.getValue();
                    if (credDic.get("earn") != null) {
                        HashMap<String, HashMap<String, Object>> earnDic = (HashMap<String, HashMap<String, Object>>) credDic.get("earn");
                        for (HashMap<String, Object> earn : earnDic.values()) {
                            if (earn.get("friend") != null) {
                                String title = earn.get("friend").toString();
                                String titleFriendID = earn.get("friendId").toString();

                                long v = Long.parseLong(earn.get("timestamp").toString());
                                Date date = new java.util.Date(v);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, y");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                String timeString = dateFormat.format(date);

                                String amountString = earn.get("amount").toString();
                                tempCredits += Integer.valueOf(amountString);
                                String mutTitle = title;
                                if (!titleFriendID.equals(mApp.myID)) {
                                    mutTitle = title + " used your promo code!";
                                }
                                if (earn.get("pointsRedeemed") != null) {
                                    Long tempPointRedeem = (Long)earn.get("pointsRedeemed");
                                    pointRedeemed += tempPointRedeem.intValue();
                                }
                                credTitle.add(mutTitle);
                                credAmount.add("+$" + amountString);
                                credTime.add(timeString);
                            }
                        }
                    }
                    if (credDic.get("spend") != null) {
                        HashMap<String, HashMap<String, Object>> spendDic = (HashMap<String, HashMap<String, Object>>) credDic.get("spend");
                        for (HashMap<String, Object> spend : spendDic.values()) {
                            if (spend.get("amount") != null) {
                                String title = spend.get("bizName") != null ? spend.get("bizName").toString() : "Credits Used";
                                long v = Long.parseLong(spend.get("timestamp").toString());
                                Date date = new java.util.Date(v);
                                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d, y");
                                dateFormat.setTimeZone(TimeZone.getDefault());
                                String timeString = dateFormat.format(date);

                                String amountString = spend.get("amount").toString();
                                tempCredits -= Integer.valueOf(amountString);
                                credTitle.add(title);
                                credAmount.add("-$" + amountString);
                                credTime.add(timeString);
                            }
                        }
                    }
                    NumberFormat formatter = NumberFormat.getCurrencyInstance();
                    remainingCredits = formatter.format(tempCredits);
                    remainingCreditsAsInt = tempCredits;
                }
                finishedLoadingView();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Resets every reward total, counter included, then sums spending over the user's orders.
     * loadRewards calls this right after loadMyCredits registers its listener, and both listeners
     * report on the main thread after that call returns, so the resets always precede their
     * updates.
     */
    private void loadMyPoints() {
        pointRedeemed = 0;
        totalDollarSpent = 0.00;
        progressPointsEarned = 0;
        remainingCreditsAsInt = 0;
        remainingCredits = "$0.00";
        counter = 0;
        mApp.mDatabase.child("userOrders/" + mApp.myID).orderByChild("timestamp").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ds1 : dataSnapshot.getChildren()) {
                    Map<String, Object> values = (Map<String, Object>) ds1.getValue();
                    // Only finished orders that were charged and carry no refund flag count. With
                    // pennyTotal, the amount added is pennyTotal minus refundedInt, divided by
                    // 110: 2200 with nothing refunded adds 20.0.
                    if (values.get("status").toString().equals("done") && values.get("chargeId") != null && values.get("refund") == null) {
                        Double refunded = 0.0;
                        // refundedInt and pennyTotal must come back as whole numbers, since both
                        // are cast through long.
                        if (values.get("refundedInt") != null) {
                            refunded = (double)(long) values.get("refundedInt");
                        }
                        if (values.get("pennyTotal") != null) {
                            Double pennies = Double.valueOf((long)values.get("pennyTotal")) - refunded;
                            Double total = pennies/110;
                            totalDollarSpent += total;
                        } else if (values.get("order") != null) {
                            Map<String, Object> orderDic = (Map<String, Object>)values.get("order");
                            for (Map.Entry<String, Object> entry : orderDic.entrySet()) {
                                Map<String, Object> value1 = (Map<String, Object>)entry.getValue();
                                String priceFormatted = value1.get("cost").toString();
                                String quantityFormatted = value1.get("quantity").toString();
                                // The cost is read without its first character, so "$4.50" becomes
                                // 4.50 and a quantity of 2 adds 9.0, less refundedInt over 100 for
                                // each item.
                                Double resultVal = Double.valueOf(priceFormatted.substring(1))*Double.valueOf(quantityFormatted);
                                totalDollarSpent = totalDollarSpent + ((resultVal) - (refunded/100));
                            }
                        }
                    }
                }
                finishedLoadingView();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    // Runs once both credits and points have loaded
    private void finishedLoadingView() {
        // Each of the two loaders calls this once. The second call converts spending to points at
        // 10 per dollar, truncated, minus points already redeemed: $412.37 gives 4123, and with
        // 3000 redeemed 1123 remain. With no spending the points stay at the reset 0. The history
        // adapter is then rebuilt over the shared credit lists.
        counter += 1;
        if (counter == 2) {
            if (totalDollarSpent > 0) {
                Double doubleVal = totalDollarSpent*10;
                Integer intVal = doubleVal.intValue();
                progressPointsEarned = intVal - pointRedeemed;
            }
            calculatePointsAndCredits();
            adapter2 = new userCreds_adapter(this, credTitle, credTime, credAmount);
            listView2.setAdapter(adapter2);
        }
    }

    /**
     * Pushes the current totals into the wallet views; the redeem button is enabled only at or
     * above reqRewardPoints, so 2999 of 3000 leaves it gray and disabled.
     */
    private void calculatePointsAndCredits() {
        pointProgressBar.setProgress(progressPointsEarned);
        progNumTextView.setText(progressPointsEarned.toString() + "/" + reqRewardPoints.toString());

        currentPointsTextView.setText(progressPointsEarned.toString());
        currentCreditsTextView.setText(remainingCredits);

        if (progressPointsEarned >= reqRewardPoints) {
            redeemCredButton.setBackgroundResource(R.drawable.roundedblack);
            redeemCredButton.setEnabled(true);
        } else {
            redeemCredButton.setBackgroundResource(R.drawable.roundedgray);
            redeemCredButton.setEnabled(false);
        }
    }

    /**
     * Attaches a persistent listener on the user's 20 most recent orders by timestamp, once per
     * activity instance, so showUserOrders rebuilds the list every time any of those orders
     * changes.
     */
    private void myOrders() {
        if (!mApp.myID.equals("") && !loadedMyOrders) {
            loadedMyOrders = true;
            mApp.mDatabase.child("userOrders/" + mApp.myID).orderByChild("timestamp").limitToLast(20).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(final DataSnapshot dataSnapshot) {
                    showUserOrders(dataSnapshot);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Builds parallel lists for the orders adapter and the detail screen. Children arrive oldest
     * first and each is inserted at index 0, so the list ends up newest first. Month header rows
     * are mixed in with empty fields and a null order, which the click handler skips.
     */
    private void showUserOrders(DataSnapshot dataSnapshot) {
        if (dataSnapshot.exists()) {
            myOrdersErrorMsg.setVisibility(View.GONE);
            myOrdersErrorMsg1.setVisibility(View.GONE);
            myOrdersErrorImg.setVisibility(View.GONE);

            List<String> bizName = new ArrayList<>();
            List<String> bizUsername = new ArrayList<>();
            List<Boolean> isComplete = new ArrayList<>();
            List<String> bizImg = new ArrayList<>();
            List<String> time = new ArrayList<>();
            List<String> count = new ArrayList<>();
            List<String> orderKey = new ArrayList<>();
            List<Map<String,Object>> order = new ArrayList<>();
            List<String> tax = new ArrayList<>();
            List<String> future = new ArrayList<>();
            List<String> eta = new ArrayList<>();
            List<String> deliveryAddress = new ArrayList<>();
            List<Double> delivery = new ArrayList<>();
            List<String> tip = new ArrayList<>();
            List<Boolean> paid = new ArrayList<>();
            List<Boolean> refund = new ArrayList<>();
            List<Integer> credits = new ArrayList<>();
            Map<String, List<String>> unavailableBiz = new HashMap<>();
            HashMap<String, HashMap<String, ArrayList<Object>>> unavailableAddOns = new HashMap<>();

            SimpleDateFormat etaFormat = new SimpleDateFormat("h:mm a, MMM d");
            etaFormat.setTimeZone(TimeZone.getDefault());

            SimpleDateFormat sfd = new SimpleDateFormat("MMM d | h:mm a");
            SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
            Long currentTime = System.currentTimeMillis();

            String prevMonthString = "";
            for (DataSnapshot ds1 : dataSnapshot.getChildren()) {
                Map<String, Object> values = (Map<String, Object>) ds1.getValue();
                bizName.add(0, values.get("bizName").toString());
                bizUsername.add(0, values.get("bizUsername").toString());
                bizImg.add(0, values.get("img").toString());

                // The timestamp must be a Long in milliseconds; it drives the time label, the
                // 12-hour completion rule and the month headers.
                Long v = (Long) values.get("timestamp");

                Date date = new java.util.Date(v);

                time.add(0, sfd.format(date));

                // The delivery address is built only when both street and city exist: "street,
                // spec city" with a delivery spec and "street,  city" without; otherwise it stays
                // empty, which the ETA step reads as no delivery.
                String deliveryAdd = "";
                if (values.get("deliveryAddress") != null) {
                    String street = values.get("deliveryAddress").toString();
                    if (values.get("deliveryCity") != null) {
                        String city = values.get("deliveryCity").toString();
                        if (values.get("deliverySpec") != null) {
                            deliveryAdd = street + ", " + values.get("deliverySpec").toString() + " " + city;
                        } else {
                            deliveryAdd = street + ",  " + city;
                        }
                    }
                }
                deliveryAddress.add(0, deliveryAdd);

                Double deliveryFee = 0.0;
                if (values.get("deliveryFee") != null) {
                    deliveryFee = Double.valueOf(values.get("deliveryFee").toString());
                }
                delivery.add(0, deliveryFee);

                String tipAmt = "$0.00";
                if (values.get("tip") != null) {
                    tipAmt = values.get("tip").toString();
                }
                tip.add(0, tipAmt);

                // Orders older than 12 hours count as complete
                if (currentTime > (v + 43200000)) {
                    isComplete.add(0, true);
                } else {
                    isComplete.add(0, false);
                }

                // The ETA is responseAt plus responseTime minutes, with 45 extra minutes when
                // there is a delivery address, so a responseTime of "15" on a delivery order gives
                // 60 minutes after responseAt. responseTime must be stored as a string; without
                // responseAt the ETA stays empty.
                String etaString = "";
                if (values.get("responseTime") != null) {
                    Integer responseTime = Integer.parseInt((String)values.get("responseTime"));
                    if (!deliveryAdd.equals("")){
                        responseTime = responseTime + 45;
                    }
                    if (values.get("responseAt") != null) {
                        Long responseAt = Long.parseLong(values.get("responseAt").toString());
                        Long etaTime = responseAt + (responseTime*60000);
                        Date etaDate = new java.util.Date(etaTime);
                        etaString = etaFormat.format(etaDate);
                    }
                }
                eta.add(0, etaString);

                String futureString = "";
                if (values.get("futureOrder") != null) {
                    futureString = values.get("futureOrder").toString();
                }
                future.add(0, futureString);

                Map<String, Object> foodItem = (Map<String, Object>) values.get("order");
                order.add(0, foodItem);

                // The item count is the sum of every item's quantity, so quantities 2 and 1 give
                // "3"; each order must carry an order map for this loop.
                Integer quant = 0;
                for (Map.Entry<String, Object> entry : foodItem.entrySet()) {
                    Map<String, Object> value1 = (Map<String, Object>)entry.getValue();
                    String resultVal = value1.get("quantity").toString();
                    quant += Integer.valueOf(resultVal);
                }
                count.add(0, quant.toString());

                // Paid and refunded come from whether chargeId and refund exist, not from their
                // values.
                if (values.get("chargeId") != null) {
                    paid.add(0, true);
                } else {
                    paid.add(0, false);
                }

                if (values.get("refund") != null) {
                    refund.add(0, true);
                } else {
                    refund.add(0, false);
                }

                // Unavailable item keys, and per-item lists of unavailable add-on values, are
                // keyed by order key for the click handler; orders without unavailableAddOn get no
                // entry and pass null.
                List<String> unavailableArray = new ArrayList<>();
                if (values.get("unavailable") != null) {
                    Map<String, Object> unavailableDic = (Map<String, Object>)values.get("unavailable");
                    for (Map.Entry<String, Object> entry : unavailableDic.entrySet()) {
                        unavailableArray.add(entry.getKey());
                    }
                }
                unavailableBiz.put(ds1.getKey(), unavailableArray);

                if (values.get("unavailableAddOn") != null) {
                    Map<String, Object> unavailableDic = (Map<String, Object>)values.get("unavailableAddOn");

                    HashMap<String, ArrayList<Object>> unavailable = new  HashMap<>();
                    for (Map.Entry<String, Object> entry : unavailableDic.entrySet()) {
                        String key = entry.getKey();
                        Map<String,Object> value = (Map<String,Object>)entry.getValue();
                        ArrayList<Object> addOnArray = new ArrayList<>();
                        for (Map.Entry<String, Object> entry1 : value.entrySet()) {
                            addOnArray.add(entry1.getValue());
                        }
                        unavailable.put(key, addOnArray);
                    }
                    unavailableAddOns.put(ds1.getKey(), unavailable);
                }
                statusDic.put(ds1.getKey(), values.get("status").toString());
                orderKey.add(0, ds1.getKey());

                String taxString = "";
                if (values.get("tax") != null) {
                    taxString = values.get("tax").toString();
                }
                tax.add(0, taxString);

                Integer orderCredits = 0;
                if (values.get("credits") != null) {
                    orderCredits = Integer.valueOf(values.get("credits").toString());
                }
                credits.add(0, orderCredits);

                // Insert a month header row when the month changes
                String monthString = monthFormat.format(date);
                // The header goes in at index 1, right after the newer order just added at 0, and
                // is labeled with the older month. Orders A and B in one month and C in the next
                // give C, a header for the first month, B, A; the header added after the loop then
                // puts C's month on top.
                if (!prevMonthString.equals("")) {
                    if (!prevMonthString.equals(monthString)) {
                        bizName.add(1, prevMonthString);
                        bizUsername.add(1, "");
                        isComplete.add(1, false);
                        bizImg.add(1, "");
                        time.add(1, "");
                        count.add(1, "");
                        orderKey.add(1, "");
                        order.add(1, null);
                        tax.add(1, "");
                        future.add(1, "");
                        eta.add(1, "");
                        deliveryAddress.add(1, "");
                        delivery.add(1, 0.0);
                        tip.add(1, "");
                        paid.add(1, false);
                        refund.add(1, false);
                        credits.add(1, 0);
                    }
                }
                prevMonthString = monthString;
            }
            // The newest month's header always goes first, since prevMonthString now holds the
            // month of the last and newest order read.
            bizName.add(0, prevMonthString);
            bizUsername.add(0, "");
            isComplete.add(0, false);
            bizImg.add(0, "");
            time.add(0, "");
            count.add(0, "");
            orderKey.add(0, "");
            order.add(0, null);
            tax.add(0, "");
            future.add(0, "");
            eta.add(0, "");
            deliveryAddress.add(0, "");
            delivery.add(0, 0.0);
            tip.add(0, "");
            paid.add(0, false);
            refund.add(0, false);
            credits.add(0, 0);
            // Only some lists go to the adapter; the rest are read by the click handler, which
            // relies on every list having received the same inserts so that positions match.
            adapter1 = new userOrder_adapter(this, bizName, eta, time,  statusDic, bizImg, orderKey, future, deliveryAddress, isComplete);
            listView1.setAdapter(adapter1);

            listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Header rows carry a null order, so tapping them does nothing.
                    if (order.get(position) != null) {
                        Intent intent = new Intent(getApplicationContext(), userOrder_detail.class);
                        intent.putExtra("imgLink", (bizImg.get(position)));
                        intent.putExtra("name", (bizName.get(position)));
                        intent.putExtra("time", (time.get(position)));
                        // The status for the color extra is looked up in statusDic by order key,
                        // so it reflects the latest listener update.
                        intent.putExtra("color", (statusDic.get(orderKey.get(position))));
                        intent.putExtra("count", (count.get(position)));
                        intent.putExtra("order", (Serializable) order.get(position));
                        intent.putExtra("taxRate", (tax.get(position)));
                        intent.putExtra("future", (future.get(position)));
                        intent.putExtra("eta", (eta.get(position)));
                        intent.putExtra("paid", paid.get(position));
                        intent.putExtra("refund", refund.get(position));
                        intent.putExtra("orderComplete", isComplete.get(position));
                        intent.putExtra("deliveryAddress", (deliveryAddress.get(position)));
                        intent.putExtra("deliveryFee", delivery.get(position));
                        intent.putExtra("tip", (tip.get(position)));
                        intent.putExtra("creditsUsed", credits.get(position));

                        intent.putStringArrayListExtra("unavailable", (ArrayList<String>)unavailableBiz.get(orderKey.get(position)));
                        Bundle args = new Bundle();
                        args.putSerializable("unavailableAddOns", unavailableAddOns.get(orderKey.get(position)));
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                }
            });
        } else {
            myOrdersErrorImg.setVisibility(View.VISIBLE);
            myOrdersErrorMsg.setVisibility(View.VISIBLE);
            myOrdersErrorMsg.setText("Order from your favorite restaurant or cafe!");
            myOrdersErrorMsg1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a fresh CallbackManager, asks for email and public profile, and routes a successful
     * login to returnUserDataFromFB with the spinner shown and the sign-in controls disabled until
     * sign-in ends; cancel and error are only logged.
     */
    private void initializeFB() {
        mCallbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("login", "facebook:onSuccess:" + loginResult);
                profileProgressBar.setVisibility(View.VISIBLE);
                signIn.setEnabled(false);
                create.setEnabled(false);
                loginButton.setEnabled(false);
                returnUserDataFromFB(loginResult);
            }

            @Override
            public void onCancel() {
                Log.i("login", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("login", "facebook:onError", error);
            }
        });
    }

    /**
     * Forwards every result to the Facebook CallbackManager so the login button's callback fires;
     * mCallbackManager is created by initializeFB.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void returnUserDataFromFB(final LoginResult loginResult) {
        final String fbId = loginResult.getAccessToken().getUserId();
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        if (object == null) {
                            // the profile request failed
                            signInFailure();
                            return;
                        }
                        try {
                            String email = object.getString("email");
                            if (Profile.getCurrentProfile() != null) {
                                Profile userProfile = Profile.getCurrentProfile();
                                loadUser(userProfile, email, loginResult);
                            }
                        } catch (JSONException e) {
                            String email = fbId + "@facebook.com";
                            if (Profile.getCurrentProfile() != null) {
                                Profile userProfile = Profile.getCurrentProfile();
                                loadUser(userProfile, email, loginResult);
                            }
                            e.printStackTrace();
                        }

                    }
                });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Exchanges the Facebook access token for a Firebase credential and signs in. On success it
     * reads users/<uid> once and hands the snapshot, with the Facebook name, email and 300 by 300
     * picture URI, to showUserData; on failure the sign-in controls are re-enabled and a toast is
     * shown.
     */
    private void loadUser(Profile userProfile, final String fbEmail, LoginResult loginResult) {
        final String firstName = userProfile.getFirstName();
        final String lastName = userProfile.getLastName();
        final Uri profilePic = userProfile.getProfilePictureUri(300, 300);
        final String fbToken = (loginResult.getAccessToken().getToken());

        AuthCredential credential = FacebookAuthProvider.getCredential(fbToken);
        mApp.mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    System.out.println("+++++++++++++++++++++");
                    System.out.println("RETURNING FB INFO");
                    System.out.println(userID);
                    System.out.println("+++++++++++++++++++++");
                    mApp.mDatabase.child("users/" + userID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            showUserData(dataSnapshot, fbToken, fbEmail, firstName, lastName, profilePic);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    Log.i("errorCredential", "signInWithCredential:failure", task.getException());
                    profileProgressBar.setVisibility(View.GONE);
                    signIn.setEnabled(true);
                    create.setEnabled(true);
                    loginButton.setEnabled(true);
                    Toast.makeText(home.this,"Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An existing record must hold email, fName, lName, number and profPic, and its stored details
     * are used rather than the Facebook ones. With a stored customer id the application object is
     * signed in, and the activity finishes and restarts with its own intent to rebuild in the
     * signed-in state; without one, tryStripe creates a customer first.
     */
    private void showUserData(DataSnapshot dataSnapshot, String fbToken, String fbEmail, String firstName, String lastName, Uri profilePic) {
        if (dataSnapshot.exists()) {
            String email = dataSnapshot.child("email").getValue().toString();
            String fName = dataSnapshot.child("fName").getValue().toString();
            String lName = dataSnapshot.child("lName").getValue().toString();
            String number = dataSnapshot.child("number").getValue().toString();
            String profPic = dataSnapshot.child("profPic").getValue().toString();
            String uid = dataSnapshot.getKey();
            String defaultCC = "";
            String discCode = null;
            Boolean delivery = false;
            if (dataSnapshot.child("defaultCC").exists()) {
                defaultCC = dataSnapshot.child("defaultCC").getValue().toString();
            }
            if (dataSnapshot.child("discountCode").exists()) {
                discCode = dataSnapshot.child("discountCode").getValue().toString();
            }
            if (dataSnapshot.child("delivery").exists()) {
                delivery = true;
            }
            Set<String> tokens = new HashSet<String>();
            for (DataSnapshot token : dataSnapshot.child("tokens").getChildren()) {
                tokens.add(token.getKey());
            }

            // The device's current token is written with a multi-path update only when the record
            // does not list it yet.
            String token = FirebaseInstanceId.getInstance().getToken();
            if(token != null && !tokens.contains(token)){
                Map savetoken = new HashMap();
                savetoken.put("/users/" + uid + "/tokens/" + token, true);
                mApp.mDatabase.updateChildren(savetoken);
            }

            if (dataSnapshot.child("customerId").exists()) {
                String customerId = dataSnapshot.child("customerId").getValue().toString();
                mApp.signInAndFinish(customerId, delivery, email, fName, lName, number, uid, profPic, tokens, defaultCC, discCode);
                finish();
                startActivity(getIntent());
            } else {
                tryStripe(delivery, email, fName, lName, number, uid, profPic, tokens, discCode);
            }
        } else {
            // No record means a new user: the fallback email leads to email verification, a real
            // email leads to number verification with the email attached, and both screens get the
            // Facebook token, names and picture URI.
            profileProgressBar.setVisibility(View.GONE);
            signIn.setEnabled(true);
            create.setEnabled(true);
            loginButton.setEnabled(true);
            Intent intent;
            if (fbEmail.contains("@facebook.com")) {
                intent = new Intent(getApplicationContext(), verify_email.class);
            } else {
                intent = new Intent(getApplicationContext(), verifyNumber.class);
                intent.putExtra("email", fbEmail);
            }
            intent.putExtra("fbToken", fbToken);
            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            intent.putExtra("profPic", profilePic.toString());
            intent.putExtra("fromAlt", false);
            startActivity(intent);
        }
    }

    /**
     * Creates a customer for the email and saves its id at users/<uid>/customerId; only after that
     * write succeeds does it sign in with an empty default card and restart the activity. Read,
     * parse and network failures show the failure dialog.
     */
    private void tryStripe(final Boolean delivery, final String email, final String fName, final String lName, final String number, final String uid, final String profPic, final Set<String> tokens, final String discCode) {
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService myService = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = myService.createAccount(email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody>  call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    String str = null;
                    try {
                        str = response.body().string();
                        try {
                            final JSONObject obj = new JSONObject(str);
                            final String customerId = obj.get("id").toString();

                            mApp.mDatabase.child("/users/" + uid + "/customerId").setValue(customerId, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        mApp.signInAndFinish(customerId, delivery, email, fName, lName, number, uid, profPic, tokens, "", discCode);
                                        finish();
                                        startActivity(getIntent());
                                    }
                                }
                            });
                        } catch (JSONException e) {
                            signInFailure();
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        signInFailure();
                        e.printStackTrace();
                    }
                }
            }
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                signInFailure();
            }
        });
    }

    /**
     * Restores the sign-in controls that the Facebook flow disabled and shows a dismissable
     * connection error.
     */
    private void signInFailure() {
        profileProgressBar.setVisibility(View.GONE);
        signIn.setEnabled(true);
        create.setEnabled(true);
        loginButton.setEnabled(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Unable to sign in. Please check your internet connection and try again.");
        alert.setCancelable(true);
        alert.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = alert.create();
        alert11.show();
    }

    public void signIn(View view) {
        Intent intent = new Intent(getApplicationContext(), signIn.class);
        startActivity(intent);
    }

    public void create(View view) {
        Intent intent = new Intent(getApplicationContext(), signUp.class);
        startActivity(intent);
    }

    public void goToSettings(View view) {
        Intent intent = new Intent(getApplicationContext(), settings.class);
        startActivity(intent);
    }

    public void goToCC(View view) {
        Intent intent = new Intent(getApplicationContext(), myCreditCards.class);
        startActivity(intent);
    }

    /**
     * Opened from the profile tab with isBiz false, unlike the onResume redirect, which passes
     * true.
     */
    public void goToBusinesses(View view) {
        Intent intent = new Intent(getApplicationContext(), myBusinesses.class);
        intent.putExtra("isBiz", false);
        startActivity(intent);
    }

    public void goToDelivery(View view) {
        Intent intent = new Intent(getApplicationContext(), deliveryOptions.class);
        startActivity(intent);
    }

    /**
     * Forward-geocodes the text, asking for up to 5 matches and using the first. It returns null
     * when the geocoder returns null, finds nothing or throws IOException, which the search
     * handlers turn into the invalid address message. The lookup runs on the calling thread, here
     * the main thread.
     */
    public LatLng getLocationFromAddress(Context context, String strAddress) {
        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;
        try {
            address = coder.getFromLocationName(strAddress, 5);
            if (address == null) {
                return null;
            }
            if (address.size() > 0) {
                Address location = address.get(0);
                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return p1;
    }

    /**
     * The "#.#" pattern with a one-digit minimum always gives exactly one decimal place: 1.26
     * becomes "1.3" and 3.0 becomes "3.0".
     */
    String roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.#");
        twoDForm.setMinimumFractionDigits(1);
        return twoDForm.format(d);
    }

    /**
     * Downloads a bitmap from a URL on a background thread and sets it on the given ImageView on
     * the main thread. Any failure, or data that does not decode, yields null and the default user
     * drawable.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            if (result == null) {
                bmImage.setImageResource(R.drawable.userdefault);
            } else {
                bmImage.setImageBitmap(result);
            }
        }
    }

    /**
     * Fades a view toward a target visibility. Showing starts from alpha 0 and fades to toAlpha;
     * hiding keeps the view visible while it fades to 0, then applies toVisibility, such as GONE,
     * when the animation ends.
     */
    public static void animateView(final View view, final int toVisibility, final float toAlpha, int duration) {
        final boolean show = toVisibility == View.VISIBLE;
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
     * Buzzes for 150 ms: from API 26 as a one-shot effect at amplitude 10 on the 1 to 255 scale,
     * and on earlier versions through the duration-only call.
     */
    private void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150,10));
        } else {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150);
        }
    }

}
