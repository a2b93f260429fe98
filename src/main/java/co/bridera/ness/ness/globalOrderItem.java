/*
 * Holds app-wide state shared across screens. Activities cast getApplicationContext() to this
 * class and read or write its public fields: the signed-in user's profile, the current order, menu
 * and add-on lookup maps, and delivery choices. The profile is persisted in the "MyDetails" shared
 * preferences; signInAndFinish writes it and then calls getUserDefault to reload the fields.
 * signInUser is the sign-in path: it merges this device's push token into the user's record, then
 * either uses the stored customer id or has tryStripe create one on the server before saving.
 * mAuth and mDatabase stay null until loadFireBase runs.
 */
package co.bridera.ness.ness;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class globalOrderItem extends Application{
    /**
     * These three are reachable only through the getter and setter pairs below. Nothing here
     * assigns them, so they start as null.
     */
    private HashMap<String, Object> mGlobalVarValue;
    private Integer globalIntegerValue;
    private Integer globalCurrentOrderCount;
    public List<Map<String, Object>> globalCurrentOrder;
    public List<String> globalCurrentItemAddOnSections = new ArrayList<String>();
    public String globalCurrentOrderStatus;
    public HashMap<String,Map<String,String>> globalCurrentItemAddOns = new HashMap<String,Map<String,String>>();
    public HashMap<String,String> statusDic = new HashMap<String, String>();
    public Map<String,String> allPhaseHours = new HashMap<String, String>();
    public FirebaseAuth mAuth;
    public DatabaseReference mDatabase;
    public String myName;
    public String myFName;
    public String myNumber;
    public String myEmail;
    public String myID;
    public String myImgLink;
    public String myStripeId;
    public List<String> globalBusinessTokens = new ArrayList<>();
    /**
     * Filled from preferences, and null when no token set has ever been saved.
     */
    public Set<String> myTokens;
    public Boolean globalBizResponse = false;
    public List<OutputStream> globalOutputStream = new ArrayList<>();
    public Integer rewardCount = 0;
    public Map<String,ArrayList<String>> globalUnavailableItems = new HashMap<>();
    Boolean deliveryEnabled;  //this user is a delivery user
    public Boolean selectedPayNow = false;
    public Boolean globalDeliverySelected;
    /**
     * These start as an empty string and 0.0 rather than null, and keep those values until a
     * delivery address is set.
     */
    public String globalCustomerDeliveryAddress = "";
    public String globalCustomerDeliveryCityState = "";
    public Double globalCustomerDeliveryLat = 0.0;
    public Double globalCustomerDeliveryLong = 0.0;
    public Boolean viewOrderDetailFromHome = false;
    public ArrayList<String> globalSectionIds = new ArrayList<>();
    public HashMap<String, HashMap<String,Object>> globalSectionDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,Object>> globalItemDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,Object>> globalAddOnDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,String>> globalAddOnItemDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,Object>> globalItemAddOnDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,String>> globalItemAddOnOptionDictionary = new HashMap<>();
    public HashMap<String, HashMap<String,String>> globalMenuSectionHours = new HashMap<>();
    public HashMap<String,Integer> globalSectionRewards = new HashMap<>();
    public Double lastCashOut;
    public Boolean tryLoadDefaultCC;
    public HashMap<String, ArrayList<String>> globalUnavailBizMenuItems = new HashMap<>();
    public Map<String,Map<String,ArrayList<String>>> globalUnavailableAddOns = new HashMap<>();
    public Boolean globalSignedInFromAlt = false;
    public String appliedFriendCode;
    public String appliedFriendId;
    public String userDiscountCode;
    public Double globalCurrentOrderSubtotal;
    public Double globalCurrentOrderSubtotalUntaxed;
    public Map<String,Integer> globalOrderRefundedPenny = new HashMap<>();
    public Boolean globalGoBack = false;
    public HashMap<String, HashMap<String,Object>> globalDeliveryOrderMap = new HashMap<>();
    public String myDefaultCC;
    public Boolean globalSkipCC = false;


    public globalOrderItem() {
    }

    public HashMap<String, Object> getGlobalVarValue() {
        return mGlobalVarValue;
    }

    public void setGlobalVarValue(HashMap<String, Object> varValue) {
        mGlobalVarValue = varValue;
    }

    public Integer getGlobalIntValue() {
        return globalIntegerValue;
    }

    public void setGlobalIntValue(Integer varValue) {
        globalIntegerValue = varValue;
    }

    public Integer getGlobalCurrentOrderCount() {
        return globalCurrentOrderCount;
    }

    public void setGlobalCurrentOrderCount(Integer varValue) {
        globalCurrentOrderCount = varValue;
    }

    public void loadFireBase() {

        // Both getInstance calls return the default app's shared instances. mDatabase points at
        // the database root, so callers pass full paths such as "users/<id>/...".
        mAuth = FirebaseAuth.getInstance();
        // Initialize Database
        mDatabase = FirebaseDatabase.getInstance().getReference();
    }

    public void getUserDefault() {
        // Every key read here is written by signInAndFinish, except friendCode, friendId and
        // firstCC, which this class only reads.
        SharedPreferences sharedPref = getSharedPreferences("MyDetails", MODE_PRIVATE);
        myID = sharedPref.getString("myId", "");
        // With no names stored, myName becomes a single space rather than an empty string.
        myName = sharedPref.getString("fName", "")+" "+ sharedPref.getString("lName", "");
        myFName = sharedPref.getString("fName", "");
        myEmail = sharedPref.getString("email", "");
        myStripeId = sharedPref.getString("myCustomerId", "");
        myNumber = sharedPref.getString("number", "");
        myTokens = sharedPref.getStringSet("tokens",null);
        myImgLink = sharedPref.getString("profPic","");
        deliveryEnabled = sharedPref.getBoolean("deliveryDashboard",false);
        appliedFriendCode = sharedPref.getString("friendCode","");
        appliedFriendId = sharedPref.getString("friendId","");
        // The default "example.domain" marks that no discount code has been saved yet. inviteCode
        // checks for exactly this value to decide whether to look up or create a code.
        userDiscountCode = sharedPref.getString("userDiscountCode","example.domain");
        myDefaultCC = sharedPref.getString("defaultCC","");
        tryLoadDefaultCC = sharedPref.getBoolean("firstCC",false);
    }

    /**
     * The whole profile is written through one editor. apply() updates the in-memory preferences
     * at once and writes to disk later, so the getUserDefault call that follows already sees the
     * new values.
     */
    public void signInAndFinish(String myCustomerId, Boolean delivery, String email, String fName, String lName, String number, String myUserId, String imgLink, Set<String> tokens, String defaultCC, String userDiscountCode) {
        SharedPreferences sharedPref = getSharedPreferences("MyDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("email", email);
        editor.putString("fName", fName);
        editor.putString("lName", lName);
        editor.putString("number", number);
        editor.putString("profPic", imgLink);
        editor.putString("myId", myUserId);
        editor.putStringSet("tokens", tokens);
        editor.putString("myCustomerId", myCustomerId);
        editor.putString("userDiscountCode",userDiscountCode);
        editor.putBoolean("deliveryDashboard", delivery);
        editor.putString("defaultCC",defaultCC);
        editor.apply();
        getUserDefault();
    }

    /**
     * The steps after a sign-in that found the user's record (signIn, altSignInOptions): adds this
     * device's token, creates the payments customer when the user has none, saves the user
     * through signInAndFinish and runs done. failed runs when the customer can't be made or saved.
     */
    public void signInUser(DataSnapshot dataSnapshot, Boolean delivery, String email, String fName, String lName, String number, String profPic, String defaultCC, String discCode, Runnable done, Runnable failed) {
        DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        // The snapshot is the user's own node, so its key is the user id used in the paths below.
        String uid = dataSnapshot.getKey();
        Set<String> tokens = new HashSet<String>();
        // Token ids are stored as child keys under tokens; their values are ignored.
        for (DataSnapshot token : dataSnapshot.child("tokens").getChildren()) {
            tokens.add(token.getKey());
        }

        // getToken can return null while the device has no token yet. In that case nothing is
        // written and the set stays as read.
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null && !tokens.contains(token)) {
            Map<String, Object> savetoken = new HashMap<>();
            // The update at this absolute path writes only this one token key, so the user's other
            // tokens stay in place. The write is not awaited.
            savetoken.put("/users/" + uid + "/tokens/" + token, true);
            database.updateChildren(savetoken);
            tokens.add(token);
        }

        // With a stored customerId, the profile is saved and done runs before this method returns.
        // Otherwise done or failed runs later, from a network or database callback.
        if (dataSnapshot.child("customerId").exists()) {
            String customerId = dataSnapshot.child("customerId").getValue().toString();
            signInAndFinish(customerId, delivery, email, fName, lName, number, uid, profPic, tokens, defaultCC, discCode);
            done.run();
        } else {
            tryStripe(database, delivery, email, fName, lName, number, uid, profPic, tokens, defaultCC, discCode, done, failed);
        }
    }

    private void tryStripe(final DatabaseReference database, final Boolean delivery, final String email, final String fName, final String lName, final String number, final String uid, final String profPic, final Set<String> tokens, final String defaultCC, final String discCode, final Runnable done, final Runnable failed) {
        // A new Retrofit client is built for each call, with no converter, so the reply arrives as
        // a raw ResponseBody.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService myService = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = myService.createAccount(email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A missing response or a non-2xx status goes straight to failed, and nothing is
                // written to the database.
                if (response != null && response.isSuccessful()) {
                    try {
                        String str = response.body().string();
                        final JSONObject obj = new JSONObject(str);
                        // The reply must be a JSON object with an id field, so {"id":"abc"} gives
                        // customerId "abc". A missing id throws JSONException, which runs failed.
                        final String customerId = obj.get("id").toString();

                        // The local profile is saved only after the database write of the id
                        // succeeds. A rejected write runs failed and leaves the preferences
                        // unchanged.
                        database.child("/users/" + uid + "/customerId").setValue(customerId, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    signInAndFinish(customerId, delivery, email, fName, lName, number, uid, profPic, tokens, defaultCC, discCode);
                                    done.run();
                                } else {
                                    failed.run();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // A parse error or a body-read error ends in failed, the same as an
                        // unsuccessful response.
                        failed.run();
                        e.printStackTrace();
                    } catch (IOException e) {
                        failed.run();
                        e.printStackTrace();
                    }
                } else {
                    failed.run();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                failed.run();
            }
        });
    }

    /**
     * Sends the email to the server's sendWelcome endpoint in the background. A successful body is
     * read and discarded, and failures are ignored, so callers get no result.
     */
    public void sendWelcome(String email) {
        String BaseUrl = HerokuService.BASE_URL;
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(BaseUrl);

        Retrofit retrofit = builder.build();

        HerokuService herokuService = retrofit.create(HerokuService.class);
        herokuService.sendWelcome(email).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response != null){
                        if (response.isSuccessful()) {
                            String answer = response.body().string();
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }

        });
    }
}
