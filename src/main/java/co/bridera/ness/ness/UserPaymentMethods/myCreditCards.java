/*
 * Shows the signed-in user's saved payment cards as a list: a header row, one row per card, then
 * an "Add Credit Card" row. Tapping a card opens it for editing, and tapping the add row opens the
 * add screen. Each onResume resets the rows and calls loadCC, which fetches the customer record
 * from the remote service, fills parallel card lists and inserts one placeholder row per card. Row
 * views and clicks read a card's details from those lists at position minus one, because the
 * header holds position 0. When the default card is found it is saved locally and to the database,
 * and when opened from order confirmation the screen then closes.
 */
package co.bridera.ness.ness.UserPaymentMethods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class myCreditCards extends AppCompatActivity {

    /**
     * Rows shown by the list: the section header at 0, one EntryItem placeholder per card, then
     * the add row last; the placeholders carry no card data of their own.
     */
    ArrayList<Item> nameList = new ArrayList<>();
    /**
     * ccList through isDefault are parallel lists indexed by card: index k describes the card
     * shown at list position k+1, so they must be cleared and filled together or the position-1
     * lookups read mismatched or missing entries.
     */
    ArrayList<String> ccList = new ArrayList<>();
    ArrayList<String> cardId = new ArrayList<>();
    ArrayList<String> cardType = new ArrayList<>();
    ArrayList<String> last4List = new ArrayList<>();
    ArrayList<String> expList = new ArrayList<>();
    ArrayList<Boolean> isDefault = new ArrayList<>();
    /**
     * Set from the "fromConfirm" extra; when true, loadCC closes the screen once it meets the
     * default card.
     */
    Boolean fromConfirmOrder = false;
    ListView ccListView;
    View progressOverlay;
    globalOrderItem mApp;

    /**
     * Static, so it is shared across instances; onCreate assigns it before onResume calls
     * notifyDataSetChanged on it.
     */
    static ccOrderAdapter ccOrderAdapter;

    @Override
    public void onResume(){
        super.onResume();
        // Clears every list and rebuilds the two fixed rows, so returning from the add or edit
        // screen does not duplicate cards when loadCC appends them again.
        nameList.clear();
        cardId.clear();
        cardType.clear();
        ccList.clear();
        isDefault.clear();
        last4List.clear();
        expList.clear();
        nameList.add(new SectionItem("Payment Methods"));
        nameList.add(new AddItem("Add Credit Card"));
        // Notifying before the load shows only the header and add row while the request is
        // pending.
        ccOrderAdapter.notifyDataSetChanged();
        loadCC();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_credit_cards);
        mApp = ((globalOrderItem)getApplicationContext());

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean gives false when the key is absent.
            fromConfirmOrder = extras.getBoolean("fromConfirm");

        }

        ccListView = findViewById(R.id.myCCListView);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ccOrderAdapter = new ccOrderAdapter(this, nameList);
        ccListView.setAdapter(ccOrderAdapter);

        ccListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header, which is neither card nor add, so tapping it does
                // nothing; a card at position 1 takes its extras from index 0 of the parallel
                // lists.
                if (nameList.get(position).isCard()) {
                    Intent i = new Intent(getApplicationContext(), edit_credit_card.class);
                    i.putExtra("cardNum", last4List.get(position-1));
                    i.putExtra("expDate", expList.get(position-1));
                    i.putExtra("isDefault", isDefault.get(position-1));
                    i.putExtra("cardType", cardType.get(position-1));
                    i.putExtra("cardId", cardId.get(position-1));
                    // The same customer id that loadCC used for the fetch is passed along with the
                    // card id.
                    i.putExtra("myCustomerId", mApp.myStripeId);
                    startActivity(i);

                } else if (nameList.get(position).isAdd()){
                    Intent i = new Intent(getApplicationContext(), addCreditCard.class);
                    startActivity(i);
                }

            }
        });

    }

    /**
     * Row kinds for the list; for each implementation exactly one of isSection, isAdd and isCard
     * returns true, and getView and the click listener branch on them.
     */
    public interface Item {
        public boolean isSection();
        public boolean isAdd();
        public boolean isCard();
        public String getName();
        public String getTime();
    }

    public class SectionItem implements myCreditCards.Item {
        private final String title;

        public SectionItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection(){return true;}

        @Override
        public boolean isAdd(){return false;}

        @Override
        public boolean isCard(){return false;}

        @Override
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {return title;}

    }

    /**
     * Card row: isCard is true, but loadCC builds it with empty strings, so the row's content
     * comes from the parallel lists, not from these fields.
     */
    public class EntryItem implements myCreditCards.Item {
        public final String title;
        public final String time;

        public EntryItem(String title, String time) {
            this.title = title;
            this.time = time;
        }

        @Override
        public boolean isSection(){return false;}

        @Override
        public boolean isAdd(){return false;}

        @Override
        public boolean isCard(){return true;}

        @Override
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {return time;}

    }

    public class AddItem implements myCreditCards.Item {
        private final String title;

        public AddItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection(){return false;}

        @Override
        public boolean isAdd(){return true;}

        @Override
        public boolean isCard(){return false;}

        @Override
        public String getName() {
            return title;
        }

        @Override
        public String getTime() {return title;}

    }

    /**
     * Adapts nameList itself, so rows appear by adding to that list and then calling
     * notifyDataSetChanged.
     */
    public class ccOrderAdapter extends BaseAdapter {

        private ArrayList<myCreditCards.Item> item;
        private Context context;
        /**
         * @param context - The activity which is using this Adapter
         * @param item - The items that have to be shown in the ListView
         **/
        public ccOrderAdapter(Context context, ArrayList<myCreditCards.Item> item) {
            this.context = context;
            this.item = item;
        }

        @Override
        public int getCount() {
            return item.size();
        }

        @Override
        public Object getItem(int i) {
            return item.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Each call inflates a fresh view for the row's kind: the header layout, the card layout
         * filled from index i-1 of the parallel lists, or the add layout.
         */
        @Override
        public View getView(final int i, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (item.get(i).isSection()) {
                convertView = inflater.inflate(R.layout.ccheader, parent, false);

            }  else if (item.get(i).isCard()){
                convertView = inflater.inflate(R.layout.creditcards, parent, false);


                ImageView ccImage = (ImageView) convertView.findViewById(R.id.ccImage);
                TextView ccNum = (TextView) convertView.findViewById(R.id.ccNum);
                ccNum.setText(ccList.get(i-1));
                ImageView selectedCard = (ImageView) convertView.findViewById(R.id.selectedCard);
                // Brand is matched by lowercase substring, e.g. "MasterCard" becomes "mastercard"
                // and takes the "master" branch; a brand matching none keeps whatever image the
                // layout defines.
                if (cardType.get(i-1).toLowerCase().contains("visa")){
                    ccImage.setImageResource(R.drawable.visa);

                } else if (cardType.get(i-1).toLowerCase().contains("master")){
                    ccImage.setImageResource(R.drawable.master);
                } else if (cardType.get(i-1).toLowerCase().contains("american")){
                    ccImage.setImageResource(R.drawable.amex);
                } else if (cardType.get(i-1).toLowerCase().contains("discover")){
                    ccImage.setImageResource(R.drawable.discover);
                }
                // Only the default card shows the selected mark; the else branch hides it on every
                // other card.
                if (isDefault.get(i-1)){
                    selectedCard.setVisibility(View.VISIBLE);
                } else {
                    selectedCard.setVisibility(View.GONE);
                }

            }  else if (item.get(i).isAdd()){
                convertView = inflater.inflate(R.layout.ccadd, parent, false);

            }
            return convertView;
        }
    }

    /**
     * Up navigation just closes this screen.
     */
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

    /**
     * Shows the progress overlay, fetches the customer record for mApp.myStripeId and appends one
     * card per element of sources.data; every outcome path, including failures, hides the overlay
     * again.
     */
    public void loadCC(){
        Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

        // No converter is added, so the reply is taken as a raw body and parsed with org.json
        // below.
        HerokuService service = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build()
                .create(HerokuService.class);
        Call<ResponseBody> call = service.retrieveCustomer(mApp.myStripeId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // An unsuccessful response only hides the overlay, leaving just the header and add
                // row.
                if (response != null && response.isSuccessful()){
                    try {
                        String respondString = response.body().string();
                        try {
                            JSONObject json = new JSONObject(respondString);
                            String defaultSource = json.get("default_source").toString();
                            JSONObject sources = (JSONObject) json.get("sources");
                            JSONArray data = (JSONArray) sources.get("data");
                            for (int i =0 ; i < data.length() ; i++){
                                JSONObject card = (JSONObject) data.get(i);
                                String cardBrand = card.get("brand").toString();
                                String last4 = card.get("last4").toString();
                                last4List.add(last4);
                                // Displayed number is four dots, a space and last4, e.g. last4
                                // "1234" gives "•••• 1234".
                                ccList.add("•••• " + last4);

                                // The card whose id equals the customer's default_source gets true
                                // and all others false, so isDefault keeps exactly one entry per
                                // card.
                                if (card.get("id").toString().equals(defaultSource)){
                                    isDefault.add(true);
                                    saveNewDefaultCCToDB(cardBrand + " " + last4);
                                    // finish() does not stop the loop; the remaining cards are
                                    // still parsed and added.
                                    if (fromConfirmOrder){
                                        finish();
                                    }
                                } else {
                                    isDefault.add(false);
                                }
                                cardId.add(card.get("id").toString());
                                cardType.add(cardBrand);
                                String expMonth;
                                // Single-digit months are zero-padded: exp_month 3 gives "03" and,
                                // with exp_year value y, expList gets "03/y"; 11 stays "11".
                                if (Integer.valueOf(card.get("exp_month").toString()) < 10){
                                    expMonth = "0" + card.get("exp_month").toString();
                                } else {
                                    expMonth = card.get("exp_month").toString();
                                }
                                String expYear = card.get("exp_year").toString();
                                expList.add(expMonth + "/" + expYear);
                                // Inserting at 1 keeps the add row last; all placeholders are
                                // identical, so their order does not matter.
                                nameList.add(1, new EntryItem("", ""));

                            }

                            ccOrderAdapter.notifyDataSetChanged();
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Cards parsed before the exception are still shown.
                            ccOrderAdapter.notifyDataSetChanged();
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        Utility.animateView(progressOverlay, View.GONE, 0, 200);
                    }

                } else {
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
            }
        });
    }

    /**
     * Saves the default card label (brand, a space and last4, e.g. "Visa 1234") only when it
     * differs from mApp.myDefaultCC, which must therefore be non-null; a change goes to that
     * field, to the "MyDetails" preferences under "defaultCC", and to users/<uid>/defaultCC in the
     * database, which needs a signed-in current user.
     */
    private void saveNewDefaultCCToDB(final String myDefaultCC) {
        //save to sharedPref
        if (!mApp.myDefaultCC.equals(myDefaultCC)) {
            mApp.myDefaultCC = myDefaultCC;
            SharedPreferences sharedPref = getSharedPreferences("MyDetails", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("defaultCC", myDefaultCC);
            // apply writes the preference in the background, without blocking this callback.
            editor.apply();


            final String uid = mApp.mAuth.getCurrentUser().getUid();
            mApp.mDatabase.child("users/" + uid + "/defaultCC").setValue(myDefaultCC);

        }
    }
}
