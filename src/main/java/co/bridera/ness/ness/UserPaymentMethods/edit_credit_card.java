/*
 * Shows one saved card passed in through the intent extras, with a masked number, its expiry and a
 * brand logo, and offers delete and set-default from the options menu. Each action shows the
 * progress overlay, sends the card and customer ids to the backend through HerokuService, and
 * closes the screen once a successful response parses as JSON. Any other outcome hides the overlay
 * and shows a toast. Deleting the card that is the default also clears the stored default in the
 * application object, the MyDetails preferences and Firebase.
 */
package co.bridera.ness.ness.UserPaymentMethods;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class edit_credit_card extends AppCompatActivity {

    /**
     * All of these are filled from the intent extras in onCreate. cardType must be present because
     * onCreate calls toLowerCase on it, and both menu actions unbox isDefault.
     */
    String last4, expDate, myCustomerId, cardId, cardType;
    Boolean isDefault;
    TextView cardNumTextView, expDateTextView;
    ImageView ccImgView;
    View progressOverlay;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.cc_options, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions start network requests and return at once; the screen closes later from the
        // response callback.
        if (id == R.id.delete) {
            deleteCard();
            return true;
        } else if (id == R.id.setDefault) {
            setDefault();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_credit_card);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            last4 = extras.getString("cardNum");
            expDate = extras.getString("expDate");
            cardId = extras.getString("cardId");
            cardType = extras.getString("cardType");
            isDefault = extras.getBoolean("isDefault");
            myCustomerId = extras.getString("myCustomerId");
        }

        cardNumTextView = (TextView) findViewById(R.id.cardNum);
        expDateTextView = (TextView) findViewById(R.id.expDate);
        ccImgView = (ImageView) findViewById(R.id.ccImg);
        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only the last four digits are known here; the rest is drawn as three groups of bullet
        // characters.
        cardNumTextView.setText("\u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 \u2022\u2022\u2022\u2022 " + last4);
        expDateTextView.setText(expDate);

        // Matched by case-insensitive substring, so "American Express" gives the Amex logo. A type
        // matching none of the four keeps the layout's image.
        if (cardType.toLowerCase().contains("visa")) {
            ccImgView.setImageResource(R.drawable.visa);
        } else if (cardType.toLowerCase().contains("master")) {
            ccImgView.setImageResource(R.drawable.master);
        } else if (cardType.toLowerCase().contains("american")) {
            ccImgView.setImageResource(R.drawable.amex);
        } else if (cardType.toLowerCase().contains("discover")) {
            ccImgView.setImageResource(R.drawable.discover);
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up always closes the screen, even while a request is running.
        finish();
        return true;
    }

    /**
     * Asks the backend to remove cardId from myCustomerId. The overlay stays up on success because
     * finish() follows. Every error path hides it again, so the menu can be used to retry.
     */
    private void deleteCard() {
        Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
        String baseUrl = HerokuService.BASE_URL;

        Retrofit herokuRetro = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();

        HerokuService herokuService = herokuRetro.create(HerokuService.class);

        Call<ResponseBody> call = herokuService.deleteCreditCard(cardId, myCustomerId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    try {
                        String jsonResponse = response.body().string();
                        try {
                            // Parsing only checks that the body is JSON; none of its fields are
                            // read. A body that is not JSON leads to the error toast.
                            JSONObject json = new JSONObject(jsonResponse);
                            // isDefault reflects the state when the screen opened, so only a card
                            // that was the default then clears the stored default.
                            if (isDefault) {
                                removeDefaultCard();
                            }
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        Utility.animateView(progressOverlay, View.GONE, 0, 200);
                        Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                    Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                            Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
                Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Clears the default card in three places. The application field is set to an empty string,
     * the preferences key is set to null, which SharedPreferences treats as removing it, and the
     * Firebase node users/<uid>/defaultCC is deleted. Requires a signed-in user on the
     * application's mAuth.
     */
    private void removeDefaultCard() {
        globalOrderItem global = (globalOrderItem) getApplicationContext();

        global.myDefaultCC = "";
        SharedPreferences sharedPrefs = getSharedPreferences("MyDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("defaultCC", null);
        editor.apply();

        String uid = global.mAuth.getCurrentUser().getUid();
        global.mDatabase.child("users/" + uid + "/defaultCC").removeValue();
    }

    private void setDefault() {
        // When the card is already the default, nothing is sent and the screen just closes.
        // Otherwise the backend is asked to make cardId the customer's default.
        if (isDefault) {
            finish();
        } else {
            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
            String baseUrl = HerokuService.BASE_URL;

            Retrofit herokuRetro = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .build();

            HerokuService herokuService = herokuRetro.create(HerokuService.class);

            Call<ResponseBody> call = herokuService.setDefault(cardId, myCustomerId);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response != null && response.isSuccessful()) {
                        try {
                            String jsonResponse = response.body().string();
                            try {
                                // As with deletion, success is judged only by the body parsing as
                                // JSON, and this path updates no local copy of the default card.
                                JSONObject json = new JSONObject(jsonResponse);
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Utility.animateView(progressOverlay, View.GONE, 0, 200);
                                Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Utility.animateView(progressOverlay, View.GONE, 0, 200);
                        Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                                Toast.LENGTH_LONG).show();
                    }
                }
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                    Toast.makeText(edit_credit_card.this, "Please enter a valid credit card.",
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
