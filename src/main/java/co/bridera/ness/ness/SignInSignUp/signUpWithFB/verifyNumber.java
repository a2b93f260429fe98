/*
 * Collects and checks a phone number during Facebook sign-up, then either hands off to the
 * code-entry screen or, when the SMS is verified automatically, completes the account itself.
 * fbSendCode checks for a ten-character number, prefixes +1 and looks it up under phoneNumber in
 * the database; only an unused number goes on to verifyPhoneNumber. mCallbacks, built in onCreate,
 * routes the outcome. onCodeSent starts verify_code with all sign-up data, and
 * onVerificationFailed shows an error. onVerificationCompleted runs phone sign-in, deletion of
 * that phone user, Facebook sign-in, an email update, a backend customer call and one multi-path
 * database write, while onResume closes this screen once globalSignedInFromAlt is set.
 */
package co.bridera.ness.ness.SignInSignUp.signUpWithFB;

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
import android.widget.EditText;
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
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class verifyNumber extends AppCompatActivity {

    /**
     * Click handler for the send button. Only the trimmed length is checked, so any ten characters
     * pass. The number is stored with +1 in front, so 0123456789 becomes +10123456789, and that
     * form is used both for the database lookup and for the SMS request.
     */
    public void fbSendCode(View v){
        String number = this.phoneNumberEditText.getText().toString().trim();
        if (number.length() != 10){
            this.verifyErrorPhoneNumber.setText("Invalid phone number format.");
            this.verifyErrorPhoneNumber.setVisibility(View.VISIBLE);
        } else {
            // The button stays disabled and the progress bar shown while the lookup and the
            // verification request run.
            this.verifyButton.setEnabled(false);
            this.progressBar.setVisibility(View.VISIBLE);
            changedNumber = false;
            this.phoneNumber = "+1" + number;

            // One-time read of phoneNumber/<number>, the index that sign-up writes as number to
            // uid; an existing entry means the number is taken and stops the flow here.
            mDatabase.child("phoneNumber/" + phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // phoneNumber exists
                        resetProgressAndEnableButton();
                        verifyErrorPhoneNumber.setText("This phone number is currently in use.");
                        verifyErrorPhoneNumber.setVisibility(View.VISIBLE);
                    } else {
                        verifyNumber();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    resetProgressAndEnableButton();
                    verifyErrorPhoneNumber.setText("Error. Check your internet connection.");
                    verifyErrorPhoneNumber.setVisibility(View.VISIBLE);
                }

            });
        }

    }

    /**
     * Requests the SMS with a 120-second timeout, tied to this activity's lifecycle; results
     * arrive through mCallbacks.
     */
    private void verifyNumber() {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(this.phoneNumber, 120, TimeUnit.SECONDS, this, mCallbacks);
    }


    /**
     * Runs each time the screen returns to the foreground; once a sign-up has set
     * globalSignedInFromAlt, this screen closes itself instead of staying behind the finished
     * flow.
     */
    @Override
    public void onResume() {
        super.onResume();  // Always call the superclass method first

        if (((globalOrderItem) getApplicationContext()).globalSignedInFromAlt){
            finish();
        }
    }

    /**
     * Only phoneNumber gets the empty-string initializer; the other four start null and are filled
     * from the extras in onCreate.
     */
    String fbEmail, firstName, lastName, profPic, phoneNumber = "";
    /**
     * Facebook access token from the extras; createUser turns it into the Firebase credential, and
     * onCodeSent forwards it to verify_code.
     */
    private String fbToken;
    EditText phoneNumberEditText;
    Button verifyButton;
    TextView verifyErrorPhoneNumber;
    ProgressBar progressBar;
    /**
     * When true, a finished sign-up sets the shared flag and closes this screen instead of opening
     * home; onCodeSent forwards it to verify_code.
     */
    Boolean fromAlt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_number);

        // fbToken and the profile fields stay null when no extras are passed.
        Bundle extras = getIntent().getExtras();
        if(extras != null){
            fbToken = extras.getString("fbToken");
            this.fbEmail = extras.getString("email");
            this.firstName = extras.getString("firstName");
            this.lastName = extras.getString("lastName");
            this.profPic = extras.getString("profPic");
            this.fromAlt = extras.getBoolean("fromAlt");
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This screen uses its own FirebaseAuth and database root rather than the application
        // object's, except when handing off the profile at the end.
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();


        phoneNumberEditText = findViewById(R.id.fbVerifyNumberEditText);
        phoneNumberEditText.addTextChangedListener(numberWatcher);
        phoneNumberEditText.requestFocus();
        verifyButton = findViewById(R.id.verifyButton);


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        verifyErrorPhoneNumber = findViewById(R.id.verifyErrorPhoneNumber);
        verifyErrorPhoneNumber.setVisibility(View.GONE);

        progressBar = findViewById(R.id.signUpProgressBar);

        // Built in onCreate so it exists before any fbSendCode tap, since verifyNumber passes this
        // object to the SMS request.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted( PhoneAuthCredential credential) {
                // This callback will be invoked in two situations:
                // 1 - Instant verification. In some cases, the phone number can be instantly
                //       verified without needing to send or enter a verification code.
                // 2 - Auto - retrieval. On some devices Google Play services can automatically
                //       detect the incoming verification SMS and perform verification without
                //       user action.
                Log.i("xxx", "onVerificationCompleted:" + credential);
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed( FirebaseException e) {
                // This callback is invoked in an invalid request for verification is made,
                // for instance if the the phone number format is not valid.
                Log.i("xxx", "onVerificationFailed", e);

                // A default message is set first, then replaced by exception type; the error line
                // is shown in every case.
                resetProgressAndEnableButton();
                verifyErrorPhoneNumber.setText("Unable to send a code to this phone number.");
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    verifyErrorPhoneNumber.setText("Invalid phone number format.");
                } else if (e instanceof FirebaseTooManyRequestsException) {
                    verifyErrorPhoneNumber.setText("Too many attempts. Try again later.");
                }
                verifyErrorPhoneNumber.setVisibility(View.VISIBLE);
            }

            @Override
            public void onCodeSent( String verificationId,
                                    PhoneAuthProvider.ForceResendingToken token) {
                // The SMS verification code has been sent to the provided phone number, we
                // now need to ask the user to enter the code and then construct a credential
                // by combining the code with a verification ID.
                Log.i("zzz", "onCodeSent:" + verificationId);

                // Manual-entry path: this screen stays under verify_code, which receives
                // everything needed to finish sign-up, including verificationId to pair with the
                // typed code.
                resetProgressAndEnableButton();

                Intent myIntent = new Intent(getApplicationContext(), verify_code.class);
                myIntent.putExtra("fbToken", fbToken);
                myIntent.putExtra("firstName", firstName);
                myIntent.putExtra("lastName", lastName);
                myIntent.putExtra("email", fbEmail);
                myIntent.putExtra("profPic", profPic);
                myIntent.putExtra("number", phoneNumber);
                myIntent.putExtra("verificationId", verificationId);
                myIntent.putExtra("fromAlt", fromAlt);


                startActivity(myIntent);

            }
        };


    }

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    Boolean verified = false, changedNumber = false;
    /**
     * Reached from onVerificationCompleted. Phone sign-in proves the number, and the phone user is
     * then deleted so the Facebook account set up in createUser is the one that remains. An
     * invalid credential resets the button and sets the incorrect-code text.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d("sss", "signInWithCredential:success");
                            verified = true;

                            // need to delete user to make it a server call
                            FirebaseAuth.getInstance().getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        // Runs only after the delete succeeds.
                                        createUser();
                                    } else {
                                        // failure
                                        resetProgressAndEnableButton();
                                    }
                                }
                            });
                        } else {
                            //sign in failed
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                //signInWithPhoneAuthCredential failed
                                resetProgressAndEnableButton();

                                verifyErrorPhoneNumber.setText("Phone code is incorrect.");
                            }
                        }
                    }
                });
    }

    /**
     * Signs in with the Facebook token, then sets the account's email to fbEmail; tryStripe runs
     * with the user's uid only when both succeed. A failed email update is reported as an email
     * already in use, while a failed Facebook sign-in is only logged and the button re-enabled.
     */
    private void createUser(){
        // sign in with facebook
        AuthCredential credential = FacebookAuthProvider.getCredential(fbToken);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Successful
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    user.updateEmail(fbEmail).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {


                                final String uid = user.getUid();
                                tryStripe(uid);
                            } else {
                                resetProgressAndEnableButton();
                                verifyErrorPhoneNumber.setText("Error with sign up. This email may already be in use.");
                                verifyErrorPhoneNumber.setVisibility(View.VISIBLE);
                            }
                        }
                    });


                } else {
                    resetProgressAndEnableButton();

                    Log.i("errorCredential", "signInWithCredential:failure", task.getException());
                }
            }
        });
    }

    /**
     * Same backend and database sequence as the email sign-up screen, keyed by fbEmail. The
     * createAccount response must be JSON with an id, which becomes customerId, and a non-success
     * response, an unreadable body or bad JSON each go to onFailure.
     */
    private void tryStripe(final String uid){
        // Captured for the alert builder, because inside the callback this refers to the anonymous
        // Callback.
        final verifyNumber context = this;

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.createAccount(fbEmail);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if(response != null && response.isSuccessful()) {
                    // create customer in stripe successfully, else, tell the user

                    try {
                        // string() reads the whole body and can throw IOException, caught by the
                        // outer try.
                        String responseObj = response.body().string();

                        try {
                            JSONObject obj = new JSONObject(responseObj);
                            final String customerId = obj.get("id").toString();

                            // get intance id token of this user
                            final String token = FirebaseInstanceId.getInstance().getToken();

                            // store user details
                            Map<String, Object> postValues = new HashMap<>();
                            postValues.put("email", fbEmail);
                            postValues.put("fName", firstName);
                            postValues.put("lName", lastName);
                            Map<String, Boolean> tokens = new HashMap<>();
                            if (token != null) {
                                tokens.put(token, true);
                            }
                            postValues.put("tokens", tokens);
                            // profPic is stored as an empty string, and device marks the platform
                            // the account was created from.
                            postValues.put("profPic", "");
                            postValues.put("number", phoneNumber);
                            postValues.put("customerId", customerId);
                            postValues.put("device", "Android");

                            HashMap<String, Object> creditObj = new HashMap<>();
                            creditObj.put("friend", "Sign Up Bonus");
                            creditObj.put("friendId", uid);
                            // Sign-up credit of 2 tied to the new uid; ServerValue.TIMESTAMP
                            // becomes the server's time when written.
                            creditObj.put("amount", 2);
                            creditObj.put("timestamp", ServerValue.TIMESTAMP);

                            // push() under order only generates a unique, time-ordered key on the
                            // client; it writes nothing, and the key names the credit entry.
                            String newKey = mDatabase.child("order").push().getKey();

                            // The profile, the phoneNumber index read by fbSendCode and the credit
                            // go in one multi-path update, so they are applied atomically; a later
                            // fbSendCode for this number will find it taken.
                            Map<String, Object> childUpdates = new HashMap<>();
                            childUpdates.put("/users/" + uid, postValues);
                            childUpdates.put("/phoneNumber/" + phoneNumber, uid);
                            childUpdates.put("/credits/" + uid + "/earn/" + newKey, creditObj);


                            mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {

                                        Set<String> tokens = new HashSet<>();
                                        if (token != null) {
                                            tokens.add(token);
                                        }

                                        // The application object receives the profile with the
                                        // single token, or an empty set when the token was null.
                                        globalOrderItem mApp = ((globalOrderItem) getApplicationContext());
                                        mApp.signInAndFinish(customerId, false, fbEmail, firstName, lastName, phoneNumber, uid, "", tokens, "", null);
                                        // sent welcome email
                                        mApp.sendWelcome(fbEmail);


                                        // With fromAlt the shared flag is raised and this screen
                                        // finishes; otherwise home opens in a fresh task, clearing
                                        // this screen and everything beneath it.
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
                                        // The database write failed; the button is re-enabled and
                                        // a toast asks the user to check the connection.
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
                            // a network error.
                            onFailure(call, e);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        onFailure(call, e);
                    }
                } else {
                    // A null or non-2xx response is treated as a network failure.
                    onFailure(call, new IOException("Unable to create customer"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // let user know that account could not be created and to try again later
                resetProgressAndEnableButton();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Unable to create account. Please check your internet connection and try again.");
                builder.setCancelable(true);

                // "Try Again" only dismisses the dialog; retrying means pressing the send button
                // again, which restarts from the database lookup and a new SMS request.
                builder.setNegativeButton(
                        "Try Again",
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
     * Returns the screen to its idle state; called on failures and in onCodeSent before opening
     * verify_code.
     */
    private void resetProgressAndEnableButton(){
        verifyButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Restyles the button as the number is typed. It compares the raw length with 10 while
     * fbSendCode checks the trimmed text, and it never changes whether the button is enabled.
     */
    private TextWatcher numberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Any edit hides the previous error.
            if (verifyErrorPhoneNumber.getVisibility() == View.VISIBLE){
                verifyErrorPhoneNumber.setVisibility(View.GONE);
            }

            // Exactly ten characters gives roundedacceptorder with white text; any other length,
            // such as nine or eleven, gives roundedissue with black text.
            if (charSequence.length() == 10) {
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



}
