/*
 * Collects a card number, expiry, CVV and ZIP, turns the card into a Stripe token and sends that
 * token to the backend's addCreditCard endpoint for the stored customer id. Four TextWatchers
 * format the fields as they are typed, move focus forward and enable the save button only when
 * every field is full. Each watcher re-checks the other fields, because any field can be the last
 * one filled. saveCC starts the chain and saveCCToStripe runs once Stripe returns a token.
 * saveNewDefaultCCToDB follows only when the screen was opened from order confirmation, and
 * didStartSavingCard keeps the screen open while a request is running.
 */
package co.bridera.ness.ness.UserPaymentMethods;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class addCreditCard extends AppCompatActivity {

    ImageView ccImage;
    EditText cardNumEditText, expDateEditText, cvvEditText, zipCodeEditText;
    Button saveButton;
    Stripe stripe;
    /**
     * Backend customer id read from the MyDetails preferences in onCreate. It is "*" when none has
     * been stored, and that value is still sent with the request.
     */
    String myCustomerId;
    View progressOverlay;
    /**
     * Length of the card field after the previous change, spaces included. The logo logic compares
     * against it to tell deleting from typing: going from 2 characters to 1 resets the logo.
     */
    Integer prevCardCount = 0;
    /**
     * Same for the expiry field. A value of 3 means the user is deleting back from "MM/", so the
     * slash is not added again at 2 characters.
     */
    Integer prevCount = 0;
    /**
     * Both come from the intent extras. Together they decide whether the skip menu appears, and
     * fromConfirmOrder alone decides whether the new card becomes the default.
     */
    Boolean fromConfirmOrder = false;
    Boolean payLater = false;
    /**
     * Set from the start of tokenization until a failure or finish(). While it is set, back and up
     * navigation are ignored.
     */
    Boolean didStartSavingCard = false;
    private FirebaseAuth mAuth;
    DatabaseReference mDatabase;

    /**
     * Expects the expiry in "MM/YY" form; anything else, such as "1//27", gets the invalid-card
     * toast. Example: "07/27" gives month 7, year 2027. Spaces added by the formatter are stripped
     * from the number first.
     */
    public void saveCC(View view) {
        if (!expDateEditText.getText().toString().matches("\\d\\d/\\d\\d")) {
            Toast.makeText(this, "Please enter a valid credit card.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        String cardNum = cardNumEditText.getText().toString();
        cardNum = cardNum.replace(" ", "");
        // The pattern check above ensures exactly five characters, so substring(0, 2) and
        // substring(3, 5) each hold two digits.
        Integer expMonth = Integer.valueOf(expDateEditText.getText().toString().substring(0, 2));
        Integer expYear = Integer.valueOf("20" + expDateEditText.getText().toString().substring(3, 5));
        String cvv = cvvEditText.getText().toString();
        String zipCode = zipCodeEditText.getText().toString();
        // Only the number, expiry, CVV and ZIP are filled in; every other Card field is an empty
        // string.
        Card card = new Card(cardNum, expMonth, expYear, cvv, "", "", "",
                "", "", zipCode, "", "");
        // This is a local check by the Stripe Card model before any network call. A failure here
        // shows the toast without touching the overlay or the flag.
        boolean validation = card.validateCard();
        if (validation) {
            didStartSavingCard = true;
            Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
            // Tokenization runs asynchronously. On success, only the token id, not the card data,
            // is passed on to the backend.
            stripe.createToken(
                    card,
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            saveCCToStripe(token.getId());
                        }
                        public void onError(Exception error) {
                            // Every failure path resets the flag and hides the overlay, so the
                            // user can edit and retry, or leave.
                            didStartSavingCard = false;
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(addCreditCard.this, "Please enter a valid credit card.",
                                    Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            Toast.makeText(this, "Please enter a valid credit card.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Attaches the Stripe token to the customer on the backend. A success with a readable JSON body
     * closes the activity; any other outcome resets the flag and hides the overlay.
     */
    private void saveCCToStripe(String tokenId) {
        String baseUrl = HerokuService.BASE_URL;

        // A new Retrofit instance is built for each save. No converter is added, so the endpoint
        // yields a raw ResponseBody that is parsed by hand below.
        Retrofit herokuRetro = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .build();

        HerokuService herokuService = herokuRetro.create(HerokuService.class);

        Call<ResponseBody> call = herokuService.addCreditCard(tokenId, myCustomerId);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx response falls to the else branch, which gives the same reset and
                // toast as a network failure.
                if (response != null && response.isSuccessful()) {
                    try {
                        String jsonResponse = response.body().string();
                        try {
                            JSONObject json = new JSONObject(jsonResponse);
                            // Only the confirm-order flow makes the new card the default. The body
                            // must contain "brand" and "last4", or JSONException skips finish() and
                            // the error is shown.
                            if (fromConfirmOrder) {
                                String brand = json.get("brand").toString();
                                String last4 = json.get("last4").toString();
                                String defaultCC = brand + " " + last4;
                                saveNewDefaultCCToDB(defaultCC);
                            }
                            // Reached for any successful JSON response. Outside the confirm-order
                            // flow, the card is only added on the backend and nothing local
                            // changes.
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            didStartSavingCard = false;
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(addCreditCard.this, "Please enter a valid credit card.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        didStartSavingCard = false;
                        Utility.animateView(progressOverlay, View.GONE, 0, 200);
                        Toast.makeText(addCreditCard.this, "Please enter a valid credit card.",
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    didStartSavingCard = false;
                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                    Toast.makeText(addCreditCard.this, "Please enter a valid credit card.",
                            Toast.LENGTH_LONG).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                didStartSavingCard = false;
                Utility.animateView(progressOverlay, View.GONE, 0, 200);
                Toast.makeText(addCreditCard.this, "Please enter a valid credit card.",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Records cc, for example "Visa 4242", as the default card in three places: the
     * application-wide globalOrderItem field, the MyDetails preferences under defaultCC, and the
     * Firebase node users/<uid>/defaultCC. Nothing is written when the value already matches.
     * Requires global.myDefaultCC to be non-null and a signed-in Firebase user.
     */
    private void saveNewDefaultCCToDB(String cc) {
        globalOrderItem global = (globalOrderItem) getApplicationContext();
        if (!global.myDefaultCC.equals(cc)) {
            global.myDefaultCC = cc;
            SharedPreferences sharedPrefs = getSharedPreferences("MyDetails", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("defaultCC", cc);
            editor.apply();

            String uid = mAuth.getCurrentUser().getUid();
            mDatabase.child("users/" + uid + "/defaultCC").setValue(cc);
        }
    }

    /**
     * Drives the card field: it picks a brand logo from the leading digits, gates the save button
     * and groups the digits in fours. Because it edits the field it watches, setText and delete
     * inside it cause a nested call to this same method before the outer call finishes.
     */
    private TextWatcher cardNumTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            String firstDigits = cardNumEditText.getText().toString();
            Integer length = cardNumEditText.getText().toString().length();
            if (length == 0) {
                ccImage.setImageResource(R.drawable.cc);
            } else if (length == 1) {
                if (firstDigits.equals("4")) {
                    ccImage.setImageResource(R.drawable.visa);
                } else if (prevCardCount == 2) {
                    ccImage.setImageResource(R.drawable.cc);
                }
            } else if (length == 2) {
                // The prefixes 34 and 37 give Amex, and 51 to 55 give Mastercard. Other pairs
                // leave the logo as it was, so "42" keeps Visa.
                if (firstDigits.equals("34") || firstDigits.equals("37")) {
                    ccImage.setImageResource(R.drawable.amex);
                } else if (firstDigits.equals("51") || firstDigits.equals("52") ||
                        firstDigits.equals("53") || firstDigits.equals("54") ||
                        firstDigits.equals("55")) {
                    ccImage.setImageResource(R.drawable.master);
                }
            } else if (length == 3) {
                // Deleting from four characters to three resets the logo to generic, whatever it
                // was. For example, "4242" to "424" drops Visa, which returns only when the field
                // is back to "4".
                if (prevCardCount == 4) {
                    ccImage.setImageResource(R.drawable.cc);
                }
            } else if (length == 4) {
                if (firstDigits.equals("6011")) {
                    ccImage.setImageResource(R.drawable.discover);
                }
            }
            // The count includes grouping spaces: the 13th digit brings it to 15 just before its
            // space is inserted, so 13 digits is the minimum. The button turns on only if expiry,
            // CVV and ZIP are also full.
            if (length < 15) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundColor(Color.LTGRAY);
            } else if (length >= 15) {
                if (expDateEditText.getText().toString().length() == 5  //valid expDate
                        && cvvEditText.getText().toString().length() == 3
                        && zipCodeEditText.getText().toString().length() == 5) {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(Color.BLACK);
                }
            }
            // Group the digits in fours: insert a space when typing past a group, drop it when deleting back
            if (length == 5) {
                // Example: typing a fifth digit into "4242" gives "42424". The last character is
                // not a space, so the text becomes "4242 4" with the cursor at 6. Deleting from
                // "4242 4" leaves "4242 ", and the trailing space is removed too, giving "4242".
                String lastCharacter = cardNumEditText.getText().toString().substring(length - 1);
                if (!lastCharacter.equals(" ")) {
                    String first = cardNumEditText.getText().toString().substring(0, length - 1);
                    String last = cardNumEditText.getText().toString().substring(length - 1);
                    cardNumEditText.setText(first + " " + last);
                    cardNumEditText.setSelection(length + 1);
                } else {
                    cardNumEditText.getText().delete(length - 1, length);
                }
            } else if (length == 10) {
                String lastCharacter = cardNumEditText.getText().toString().substring(length - 1);
                if (!lastCharacter.equals(" ")) {
                    String first = cardNumEditText.getText().toString().substring(0, length - 1);
                    String last = cardNumEditText.getText().toString().substring(length - 1);
                    cardNumEditText.setText(first + " " + last);
                    cardNumEditText.setSelection(length + 1);
                } else {
                    cardNumEditText.getText().delete(length - 1, length);
                }
            } else if (length == 15) {
                String lastCharacter = cardNumEditText.getText().toString().substring(length - 1);
                if (!lastCharacter.equals(" ")) {
                    String first = cardNumEditText.getText().toString().substring(0, length - 1);
                    String last = cardNumEditText.getText().toString().substring(length - 1);
                    cardNumEditText.setText(first + " " + last);
                    cardNumEditText.setSelection(length + 1);
                } else {
                    cardNumEditText.getText().delete(length - 1, length);
                }
            } else if (length == 20) {
                // Sixteen digits plus three spaces is 19 characters, so a twentieth is removed at
                // once, capping the field there.
                cardNumEditText.getText().delete(length - 1, length);
            }
            // Must run last so the next change compares against this one. The field is read again
            // because a space inserted or removed above has already changed it.
            prevCardCount = cardNumEditText.getText().length();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Formats the expiry as MM/YY: it adds a slash after two digits, puts the slash back if the
     * third character is not one, and moves focus to the CVV field at five characters. Like the
     * card watcher, it edits its own field, so setText causes a nested call.
     */
    private TextWatcher expDateTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            Integer length = s.length();
            if (length < 5) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundColor(Color.LTGRAY);
            }
            // Keep the MM/YY separator in place while typing
            if (length == 2) {
                // Typing "0" then "7" gives "07/" with the cursor after the slash. If prevCount is
                // 3, the user has just deleted that slash, and adding it again would make deleting
                // past it impossible.
                if (prevCount != 3) {
                    expDateEditText.setText(s + "/");
                    expDateEditText.setSelection(length + 1);
                }
            } else if (length == 3) {
                // Handles a digit typed where the slash belongs. For example, after deleting to
                // "07" and typing "2", "072" becomes "07/2".
                String lastCharacter = s.toString().substring(length - 1);
                if (!lastCharacter.equals("/")) {
                    String first = expDateEditText.getText().toString().substring(0, length - 1);
                    String last = expDateEditText.getText().toString().substring(length - 1);
                    expDateEditText.setText(first + "/" + last);
                    expDateEditText.setSelection(length + 1);
                }
            } else if (length == 5) {
                // More than 15 card characters, counting grouping spaces, means at least 13
                // digits, the same minimum the card watcher uses.
                if (cardNumEditText.getText().toString().length() > 15 &&
                        cvvEditText.getText().toString().length() == 3 &&
                        zipCodeEditText.getText().toString().length() == 5) {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(Color.BLACK);
                }
                cvvEditText.requestFocus();
            }
            prevCount = expDateEditText.getText().length();
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Caps the CVV at three characters by deleting a fourth as soon as it is typed. A full CVV
     * moves focus to the ZIP field and may enable the save button.
     */
    private TextWatcher cvvTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            Integer length = s.length();
            if (length < 3) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundColor(Color.LTGRAY);
            } else if (length == 3) {
                if (cardNumEditText.getText().toString().length() > 15 &&
                        expDateEditText.getText().toString().length() == 5 &&
                        zipCodeEditText.getText().toString().length() == 5) {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(Color.BLACK);
                }
                zipCodeEditText.requestFocus();
            } else if (length == 4) {
                cvvEditText.getText().delete(length - 1, length);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Caps the ZIP at five characters in the same way, and enables the save button when it is the
     * last field filled. It moves focus nowhere.
     */
    private TextWatcher zipTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            Integer length = s.length();
            if (length < 5) {
                saveButton.setEnabled(false);
                saveButton.setBackgroundColor(Color.LTGRAY);
            } else if (length == 5) {
                if (cardNumEditText.getText().toString().length() > 15 &&
                        expDateEditText.getText().toString().length() == 5 &&
                        cvvEditText.getText().toString().length() == 3) {
                    saveButton.setEnabled(true);
                    saveButton.setBackgroundColor(Color.BLACK);
                }
            } else if (length == 6) {
                zipCodeEditText.getText().delete(length - 1, length);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onResume(){
        super.onResume();
        // Each time the screen returns to the foreground, the cursor goes to the card field and
        // the soft keyboard is kept showing.
        cardNumEditText.requestFocus();
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        // The watchers are fields created with the activity, but they read these views only when
        // text changes. By then, every view below has been bound.
        ccImage = (ImageView) findViewById(R.id.ccCardImg);
        cardNumEditText = (EditText) findViewById(R.id.cardNumEditText);
        cardNumEditText.addTextChangedListener(cardNumTextWatcher);
        expDateEditText = (EditText) findViewById(R.id.expEditText);
        expDateEditText.addTextChangedListener(expDateTextWatcher);
        cvvEditText = (EditText) findViewById(R.id.cvvEditText);
        cvvEditText.addTextChangedListener(cvvTextWatcher);
        zipCodeEditText = (EditText) findViewById(R.id.zipEditText);
        zipCodeEditText.addTextChangedListener(zipTextWatcher);
        saveButton = (Button) findViewById(R.id.saveCCButton);

        progressOverlay = (FrameLayout) findViewById(R.id.progress_overlay);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        stripe = new Stripe(this, "YOUR_STRIPE_PUBLISHABLE_KEY");

        SharedPreferences sharedPrefs = getSharedPreferences("MyDetails", MODE_PRIVATE);
        myCustomerId = sharedPrefs.getString("myCustomerId", "*");

        Bundle bundle = getIntent().getExtras();

        // Without extras, both flags keep their false defaults: no skip menu and no default
        // update.
        if (bundle != null) {
            fromConfirmOrder = bundle.getBoolean("fromConfirm");
            payLater = bundle.getBoolean("payLater");
        }
    }

    @Override
    public boolean onSupportNavigateUp(){
        // While a save is running, up does nothing but still reports the event as handled.
        if (!didStartSavingCard) {
            finish();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the screen during a save. Otherwise it only
        // finishes this activity.
        if (!didStartSavingCard) {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The skip option appears only when arriving from order confirmation with pay-later
        // allowed.
        if (fromConfirmOrder && payLater) {
            inflater.inflate(R.menu.skip_cc, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.skip) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do you want to skip adding a credit card?");
            builder.setMessage("You will need to pay at the cashier to receive your order.");
            builder.setCancelable(true);
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Records the choice in the application-wide globalSkipCC flag, then closes
                    // without adding a card.
                    globalOrderItem global = (globalOrderItem) getApplicationContext();
                    global.globalSkipCC = true;
                    finish();
                }
            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
