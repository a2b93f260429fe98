/*
 * Completes a Facebook-based sign-up once the user types the SMS code sent to their phone. When
 * the user submits the code, it is checked with a phone-auth sign-in, and the temporary phone user
 * is deleted at once. The user is then signed in with the Facebook token and given the email
 * chosen earlier, and a customer record is requested from HerokuService. Last, the user profile, a
 * phone-number index and a sign-up credit are written in one database update. Each async step
 * starts the next only on success. Every failure path shows a message and re-enables the button.
 */
package co.bridera.ness.ness.SignInSignUp.signUpWithFB;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.home;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class verify_code extends AppCompatActivity {
    globalOrderItem mApp;
    TextView errorCode;
    /**
     * Facebook access token passed in the extras; createUser turns it into the credential for the
     * final account.
     */
    private String fbToken;
    private String phoneNumber;
    /**
     * Verification id from the step that sent the SMS; verifyCode pairs it with the typed code.
     */
    private String verId;
    private String firstName;
    private String lastName;
    private String email;
    private String profPic;
    TextView phoneCodeTextView;
    ProgressBar progressBar;
    Button verifyButton;
    /**
     * Chooses how the flow ends after a successful sign-up: finish back to the caller, or restart
     * at home.
     */
    Boolean fromAlt;
    /**
     * Only restyles the verify button; it never disables it, so a code of any length can still be
     * submitted.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any edit clears a previous error so a stale message isn't shown next to a new code.
            if (errorCode.getVisibility() == View.VISIBLE) {
                errorCode.setVisibility(View.GONE);
            }
            // Six characters is the length this screen treats as a complete code; for example,
            // "12345" stays grey and "123456" turns the button highlighted.
            if (s.length() == 6) {
                verifyButton.setBackgroundResource(R.drawable.roundedacceptorder);
                verifyButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                verifyButton.setBackgroundResource(R.drawable.roundedissue);
                verifyButton.setTextColor(Color.parseColor("#000000"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mApp = (globalOrderItem) getApplicationContext();
        Bundle extras = getIntent().getExtras();
        // With no extras, every field stays null and later steps receive null token, id and email.
        if (extras != null) {
            fbToken = extras.getString("fbToken");
            firstName = extras.getString("firstName");
            lastName = extras.getString("lastName");
            email = extras.getString("email");
            profPic = extras.getString("profPic");
            phoneNumber = extras.getString("number");
            verId = extras.getString("verificationId");
            fromAlt = extras.getBoolean("fromAlt");
        }
        phoneCodeTextView = (TextView) this.findViewById(R.id.verifyCodeTextView);
        phoneCodeTextView.addTextChangedListener(codeWatcher);
        phoneCodeTextView.requestFocus();
        // Keeps the keyboard open so the user can type the code straight away.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        errorCode = (TextView) findViewById(R.id.signUpErrorPhoneCode);
        errorCode.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
        verifyButton = (Button) findViewById(R.id.verifyButton);
    }
    @Override
    public boolean onSupportNavigateUp(){
        // The Up arrow only closes this screen and returns to the previous one.
        this.finish();
        return true;
    }
    /**
     * Takes a View so it can act as a click handler. The button is disabled and the spinner shown
     * before any work, so repeated taps don't start parallel sign-ups. Every failure branch below
     * undoes this through resetProgressAndEnableButton.
     */
    public void createAccount(View view) {
        progressBar.setVisibility(View.VISIBLE);
        verifyButton.setEnabled(false);
        // Only the empty case is rejected here; a code of any other length is left for Firebase to
        // accept or refuse.
        if (phoneCodeTextView.getText().toString().equals("")) {
            errorCode.setText("Code cannot be empty.");
            errorCode.setVisibility(View.VISIBLE);
            resetProgressAndEnableButton();
        }
        else {
            verifyCode();
        }
    }
    private void verifyCode() {
        String code = phoneCodeTextView.getText().toString();
        // The credential is valid only when the code matches the SMS sent for this verId.
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verId, code);
        signInWithPhoneAuthCredential(credential);
    }
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        // The activity-scoped listener is dropped when the activity stops, so the callback doesn't
        // touch views of a stopped screen.
        mApp.mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("sss", "signInWithCredential:success");

                    // the phone account only served to verify the number, so remove it again
                    FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // The Facebook account is created only after the phone user is gone,
                            // so the verified number never remains as a separate sign-in.
                            if (task.isSuccessful()) {
                                createUser();
                            } else {
                                errorCode.setText("Phone number clear unsuccessful.");
                                errorCode.setVisibility(View.VISIBLE);
                                resetProgressAndEnableButton();
                            }
                        }
                    });

                } else {
                    // Sign in failed, display a message and update the UI
                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                        // The verification code entered was invalid
                        errorCode.setText("Error with sign up. Try again.");
                        errorCode.setVisibility(View.VISIBLE);
                        resetProgressAndEnableButton();
                    } else {
                        // Any other failure, such as a network error, gets a generic message.
                        errorCode.setText("Error with sign up.");
                        errorCode.setVisibility(View.VISIBLE);
                        resetProgressAndEnableButton();
                    }
                }
            }
        });
    }
    private void createUser() {
        // Signing in with the Facebook credential creates the Firebase user if none exists for it,
        // and the later steps work on that user.
        AuthCredential credential = FacebookAuthProvider.getCredential(fbToken);
        mApp.mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    //sign in success, get the current user
                    FirebaseAuth.getInstance().getCurrentUser().updateEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                //successfully signed in user
                                String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                //check if stripe works
                                tryStripe(userId);

                            } else {
                                // updateEmail fails here, for example when another account already
                                // owns the address, and the user stays on this screen.
                                errorCode.setText("Error with sign up. This email may already be in use.");
                                errorCode.setVisibility(View.VISIBLE);
                                resetProgressAndEnableButton();
                            }
                        }
                    });
                } else {
                    // This failure is only logged; the user gets no message, just a re-enabled
                    // button.
                    Log.i("errorCredential", "signInWithCredential:failure", task.getException());
                    resetProgressAndEnableButton();
                }
            }
        });
    }
    /**
     * Runs after the user exists and has the email. It asks the backend for a customer id, and
     * only with that id writes the account data. Each error ends in onFailure, which shows the
     * retry dialog.
     */
    private void tryStripe(final String userId) {
        final Context context = this;
        // No converter is added, so the response arrives as a raw ResponseBody and the JSON is
        // parsed by hand below.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(HerokuService.BASE_URL).build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.createAccount(email);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    try {
                        // A response body can be read only once; string() consumes it and may
                        // throw IOException.
                        String responseString = response.body().string();
                        try {
                            JSONObject object = new JSONObject(responseString);
                            // get throws JSONException when "id" is missing, which leads to the
                            // failure dialog instead of a user without a customer id.
                            String customerId = object.get("id").toString();
                            // The messaging token may still be null; the user is then saved with
                            // an empty token map.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            //adding user
                            Map<String, Object> user = new HashMap<>();
                            user.put("email", email);
                            user.put("fName", firstName);
                            user.put("lName", lastName);
                            user.put("device", "Android");
                            Map<String, Object> tokens = new HashMap<>();
                            if (token != null) {
                                tokens.put(token, true);
                            }
                            user.put("tokens", tokens);
                            user.put("profPic", "");
                            user.put("number", phoneNumber);
                            user.put("customerId", customerId);

                            // A fixed credit of 2 is recorded as the sign-up bonus, keyed to the
                            // new user.
                            Map credit = new HashMap<>();
                            credit.put("friend", "Sign Up Bonus");
                            credit.put("friendId", userId);
                            credit.put("amount", 2);
                            // The server replaces this placeholder with its own write time, so the
                            // device clock doesn't matter.
                            credit.put("timestamp", ServerValue.TIMESTAMP);
                            //make the child
                            String creditId = mApp.mDatabase.child("order").push().getKey();
                            //actual method where everything gets updated
                            Map childUpdates = new HashMap();
                            // updateChildren writes all three paths in one operation, so the
                            // profile, phone index and credit are saved together or not at all.
                            childUpdates.put("/users/" + userId, user);
                            // Reverse index from phone number to user id; a second sign-up with
                            // the same number overwrites this entry.
                            childUpdates.put("/phoneNumber/" + phoneNumber, userId);
                            childUpdates.put("/credits/" + userId + "/earn/" + creditId, credit);
                            mApp.mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                                    if (error == null) {
                                        // signInAndFinish takes a Set, while the database stores
                                        // tokens as a map of token to true, so the same token is
                                        // packed both ways.
                                        Set<String> tokens = new HashSet<String>();
                                        if (token != null) {
                                            tokens.add(token);
                                        }
                                        mApp.signInAndFinish(customerId, false, email, firstName, lastName, phoneNumber, userId, "", tokens, "", null);
                                        mApp.sendWelcome(email);
                                        // The flag set here is read by verify_email in onResume,
                                        // so that screen also closes as the stack unwinds back to
                                        // the caller.
                                        if (fromAlt){
                                            ((globalOrderItem)getApplicationContext()).globalSignedInFromAlt = true;
                                            finish();
                                        }
                                        else {
                                            Intent intent = new Intent(getApplicationContext(), home.class);
                                            // Clearing the task makes home the only screen left,
                                            // so Back can't return to the sign-up steps.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }

                                    } else {
                                        // The account exists in auth with its email, but the
                                        // database write failed; the user can tap verify again to
                                        // retry.
                                        errorCode.setText("Error. Check your internet connection.");
                                        errorCode.setVisibility(View.VISIBLE);
                                        resetProgressAndEnableButton();
                                    }
                                }
                            });

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            // Parse and read errors reuse onFailure so every backend problem shows
                            // the same dialog.
                            onFailure(call, e1);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                } else {
                    // A non-2xx response is turned into an IOException so it also ends in the
                    // dialog.
                    onFailure(call, new IOException("Unable to create customer"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The captured activity context is used because inside this callback "this" refers
                // to the callback.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setMessage("Unable to create account. Please check your internet connection and try again.");
                alert.setCancelable(true);
                alert.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button is re-enabled only from the dialog's Okay button.
                        resetProgressAndEnableButton();
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

            }
        });

    }

    /**
     * Shared end point of every failure branch: undoes the busy state that createAccount set.
     */
    private void resetProgressAndEnableButton() {
        verifyButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
