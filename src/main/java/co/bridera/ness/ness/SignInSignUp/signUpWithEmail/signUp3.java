/*
 * Finishes email sign-up by checking an SMS code, then creating the account and its database
 * records. onCreate takes the names, email, password, phone number and verification id from the
 * intent extras. createAccount starts the chain when the verify button is pressed. Each step runs
 * in the previous step's completion callback: phone sign-in with the code, deletion of that phone
 * user, email/password account creation, a backend call that returns a customer id, one multi-path
 * database write, then hand-off to the application object and navigation. Every failure along the
 * chain re-enables the button and hides the progress bar so the user can retry.
 */
package co.bridera.ness.ness.SignInSignUp.signUpWithEmail;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.HerokuService;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.home;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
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

public class signUp3 extends AppCompatActivity {

    private String firstName;
    private String lastName;
    private String email;
    private String password;
    private String phoneNumber;
    /**
     * Verification id from the earlier phone-number request; verifyCode pairs it with the typed
     * code to build the credential.
     */
    private String verId;

    TextView phoneCodeTextView;
    TextView errorCode;
    ProgressBar progressBar;
    Button verifyButton;
    /**
     * When true, a successful sign-up sets the application's globalSignedInFromAlt flag and
     * finishes instead of opening home; getBoolean yields false when the extra is absent.
     */
    Boolean fromAlt;

    /**
     * Application object cast from getApplicationContext. Its mAuth and mDatabase make the auth
     * and database calls, and it receives the signed-in profile at the end.
     */
    globalOrderItem mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up3);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        mApp = ((globalOrderItem) getApplicationContext());

        // Every field read here stays null when the activity is started without extras.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            this.firstName = extras.getString("firstName");
            this.lastName = extras.getString("lastName");
            this.email = extras.getString("email");
            this.password = extras.getString("password");
            this.phoneNumber = extras.getString("number");
            this.verId = extras.getString("verificationId");
            this.fromAlt = extras.getBoolean("fromAlt");
        }

        phoneCodeTextView = findViewById(R.id.verifyCodeTextView);
        phoneCodeTextView.addTextChangedListener(codeWatcher);
        phoneCodeTextView.requestFocus();
        // Keeps the soft keyboard shown so the code can be typed at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        errorCode = findViewById(R.id.signUpErrorPhoneCode);
        // The error line starts hidden and is shown only by createAccount or errorCodeMsg.
        errorCode.setVisibility(View.GONE);
        progressBar = findViewById(R.id.signUpProgressBar);
        verifyButton = findViewById(R.id.verifyButton);

    }

    /**
     * Restyles the verify button as the code is typed. It changes only colours, not whether the
     * button is enabled, so createAccount runs for a code of any non-empty length.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit hides a previous error so it does not stay over a new attempt.
            if (errorCode.getVisibility() == View.VISIBLE){
                errorCode.setVisibility(View.GONE);
            }

            // Exactly six characters gives the roundedacceptorder background with white text; five
            // or seven, for example, fall back to roundedissue with black text.
            if (charSequence.length() == 6) {
                verifyButton.setBackgroundResource(R.drawable.roundedacceptorder);
                verifyButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                verifyButton.setBackgroundResource(R.drawable.roundedissue);
                verifyButton.setTextColor(Color.parseColor("#000000"));
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Click handler for the verify button. Disabling the button first stops a second tap from
     * starting a parallel sign-in chain; each failure path later re-enables it through
     * resetProgressAndEnableButton.
     */
    public void createAccount(View v) {
        verifyButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // Only the empty string is rejected here; a wrong code is caught later when the phone
        // sign-in fails.
        if (phoneCodeTextView.getText().toString().equals("")){
            errorCode.setText("Code cannot be empty.");
            errorCode.setVisibility(View.VISIBLE);

            resetProgressAndEnableButton();
        } else {
            verifyCode();
        }


    }

    /**
     * Builds the credential from verId and the typed code; nothing goes over the network until
     * signInWithPhoneAuthCredential.
     */
    private void verifyCode(){
        String code = phoneCodeTextView.getText().toString();
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(this.verId, code);
        signInWithPhoneAuthCredential(credential);
    }

    /**
     * Signs in with the phone credential to prove the code is right. On success the phone user is
     * deleted before createUser runs, so only the email/password account created next remains. On
     * failure an invalid-credential error gets the "Try again" message and any other error a
     * generic one.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mApp.mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("sss", "signInWithCredential:success");

                            // need to delete user to make it a server call
                            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Runs only after the delete succeeds, with the email and
                                        // password taken from the extras.
                                        createUser(email, password);
                                    } else {
                                        errorCodeMsg("Phone number clear unsuccessful.");
                                    }
                                }
                            });

                        } else {
                            //sign in failed
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                //signInWithPhoneAuthCredential failed
                                errorCodeMsg("Error with sign up. Try again.");
                            } else {
                                errorCodeMsg("Error with sign up.");
                            }
                        }
                    }
                });
    }

    /**
     * Shows msg under the code field and re-enables the button; used by each auth failure in this
     * activity.
     */
    private void errorCodeMsg(String msg){
        errorCode.setText(msg);
        errorCode.setVisibility(View.VISIBLE);
        resetProgressAndEnableButton();
    }

    /**
     * Creates the email/password account; on success the new user is the current user, whose uid
     * keys all the records written next. Any failure is reported as a probable duplicate email,
     * whatever its cause.
     */
    private void createUser(String email, String password) {

        // sign up with email
        mApp.mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseAuth mAuth = FirebaseAuth.getInstance();
                            // get newly signed in user
                            FirebaseUser user = mAuth.getCurrentUser();
                            // uid that comes with new user
                            String uid = user.getUid();
                            tryCreatingStripeAccount(uid);


                        } else {
                            errorCodeMsg("Error with sign up. This email may already be in use.");
                        }
                    }
                });
    }

    /**
     * Asks the backend to create a customer for this email, then stores the profile. The response
     * body must be JSON with an id field, which becomes customerId. A non-success response, an
     * unreadable body or bad JSON all go to onFailure, which re-enables the button and shows an
     * alert.
     */
    private void tryCreatingStripeAccount(String uid){
        // Captured for the alert builder, because inside the callback this refers to the anonymous
        // Callback.
        final signUp3 context = this;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.createAccount(email);

        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure back on the main thread, so they can touch views.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response != null && response.isSuccessful()) {
                    // create customer in stripe successfully, else, tell the user

                    try {
                        // string() reads the whole body and can throw IOException, which the outer
                        // catch handles.
                        String responseObj = response.body().string();

                        try {
                            JSONObject obj = new JSONObject(responseObj);
                            String customerId = obj.get("id").toString();

                            // get intance id token of this user
                            String token = FirebaseInstanceId.getInstance().getToken();

                            // store user details
                            Map<String, Object> postValues = new HashMap<>();
                            postValues.put("email", email);
                            postValues.put("fName", firstName);
                            postValues.put("lName", lastName);
                            Map<String, Boolean> tokens = new HashMap<>();
                            if (token != null) {
                                tokens.put(token, true);
                            }
                            postValues.put("tokens", tokens);
                            // profPic is written as an empty string, and device marks the account
                            // as created from Android.
                            postValues.put("profPic", "");
                            postValues.put("number", phoneNumber);
                            postValues.put("customerId", customerId);
                            postValues.put("device", "Android");

                            HashMap<String, Object> creditObj = new HashMap<>();
                            creditObj.put("friend", "Sign Up Bonus");
                            creditObj.put("friendId", uid);
                            // Sign-up credit of 2 recorded against the new uid;
                            // ServerValue.TIMESTAMP is replaced with the server's time when the
                            // write is applied.
                            creditObj.put("amount", 2);
                            creditObj.put("timestamp", ServerValue.TIMESTAMP);

                            // push() on order only generates a unique, time-ordered key on the
                            // client. Nothing is written under order; the key names the credit
                            // entry.
                            String newKey = mApp.mDatabase.child("order").push().getKey();

                            // One multi-path update writes the profile, the phoneNumber-to-uid
                            // index and the credit together, so they are applied atomically:
                            // either all three land or none does.
                            Map<String, Object> childUpdates = new HashMap<>();
                            childUpdates.put("/users/" + uid, postValues);
                            childUpdates.put("/phoneNumber/" + phoneNumber, uid);
                            childUpdates.put("/credits/" + uid + "/earn/" + newKey, creditObj);

                            mApp.mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {

                                        Set<String> tokens = new HashSet<>();
                                        if (token != null) {
                                            tokens.add(token);
                                        }
                                        // Passes the profile to the application object; the set
                                        // holds the one token, or is empty when the token was
                                        // null.
                                        mApp.signInAndFinish(customerId, false, email, firstName, lastName, phoneNumber, uid, "", tokens, "", null);
                                        // sent welcome email
                                        mApp.sendWelcome(email);

                                        // With fromAlt the shared flag is raised and this screen
                                        // just closes; activities that check the flag in onResume,
                                        // as verifyNumber does, then finish too. Otherwise home
                                        // opens in a fresh task, which clears this activity and
                                        // the screens under it.
                                        if (fromAlt){
                                            ((globalOrderItem) getApplicationContext()).globalSignedInFromAlt = true;
                                            finish();
                                        } else {
                                            // navigate to home
                                            Intent myIntent = new Intent(getApplicationContext(), home.class);
                                            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(myIntent);
                                        }


                                    } else {
                                        resetProgressAndEnableButton();

                                        Toast.makeText(getBaseContext(),
                                                "Error. Check your internet connection.",
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                            });


                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse errors reuse onFailure so the user sees the same alert as for
                            // a network failure.
                            onFailure(call, e);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                } else {
                    // A null or non-2xx response is treated like a network failure.
                    onFailure(call, new IOException("Unable to create customer"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // let user know that account could not be created and to try again later
                resetProgressAndEnableButton();

                // The alert is cancelable and its single button only dismisses it; retrying means
                // tapping verify again, which restarts from the phone sign-in.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Unable to create account. Please check your internet connection and try again.");
                builder.setCancelable(true);

                builder.setNegativeButton(
                        "Okay",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Returns the screen to its idle state after a failure; success paths do not call it because
     * the activity is finished or cleared.
     */
    private void resetProgressAndEnableButton(){
        verifyButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
