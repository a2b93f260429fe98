/*
 * Completes a business sign-up. It texts a code to the phone number passed in and proves the code
 * by signing in with it, then deletes that temporary phone user. Next it creates the
 * email-and-password user, asks the HerokuService endpoint for a customer ID, and writes the user
 * record plus a phoneNumber entry in one multi-path update. Each step starts the next from its
 * completion callback, so the order is fixed, and every failure enables the verify button again
 * alongside an inline error, toast or alert. On success it calls the app's signInAndFinish and
 * opens home in a fresh task.
 */
package co.bridera.ness.ness;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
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

/**
 * Business sign-up, step 2: the phone number from bizCreateAccount is verified by an SMS code,
 * then the account is created with the email and password. A business account is a user with no
 * first or last name, which home sends on to myBusinesses.
 */
public class bizCreateAccount2 extends AppCompatActivity {

    /**
     * These come from the "email", "pass" and "phoneNumber" extras and stay null when the activity
     * starts without extras.
     */
    private String email;
    private String password;
    private String phoneNumber;
    /**
     * Set by onCodeSent and null until then; createAccount checks for null before building a
     * credential.
     */
    private String verId;

    EditText phoneCodeTextView;
    TextView errorCode;
    ProgressBar progressBar;
    Button verifyButton;

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Hides the error message as soon as the code text changes, so an old message does not sit
     * beside new input.
     */
    private TextWatcher codeWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // do nothing
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (errorCode.getVisibility() == View.VISIBLE) {
                errorCode.setVisibility(View.GONE);
            }
        }
        public void afterTextChanged(Editable editable) {
            //do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_create_account2);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.phoneNumber = extras.getString("phoneNumber");
            this.password = extras.getString("pass");
            this.email = extras.getString("email");
        }

        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        TextView instruction = (TextView) findViewById(R.id.verifyInstruction);
        instruction.setText("Enter the code sent to " + phoneNumber + ".");

        phoneCodeTextView = (EditText) findViewById(R.id.verifyCodeTextView);
        phoneCodeTextView.addTextChangedListener(codeWatcher);
        errorCode = (TextView) findViewById(R.id.signUpErrorPhoneCode);
        errorCode.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
        verifyButton = (Button) findViewById(R.id.verifyButton);

        // Callbacks for the SMS request made at the end of onCreate; onVerificationCompleted skips
        // the typed code and signs in directly with the credential it receives.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                // instant verification or auto-retrieval of the SMS code
                signInWithPhoneAuthCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.i("bizCreateAccount2", "onVerificationFailed", e);
                errorCodeMsg("Unable to send a code to " + phoneNumber + ".");
            }

            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                // Only the verification ID is stored; createAccount pairs it with the typed code.
                verId = verificationId;
            }
        };

        // send the SMS code
        PhoneAuthProvider.getInstance().verifyPhoneNumber(this.phoneNumber, 120, TimeUnit.SECONDS, this, mCallbacks);
    }

    /**
     * The button is disabled before validation, and each error path goes through errorCodeMsg,
     * which enables it again.
     */
    public void createAccount(View v) {
        verifyButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        if (phoneCodeTextView.getText().toString().trim().equals("")) {
            errorCodeMsg("Code cannot be empty.");
        } else if (verId == null) {
            errorCodeMsg("The code has not been sent yet.");
        } else {
            String code = phoneCodeTextView.getText().toString().trim();
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verId, code);
            signInWithPhoneAuthCredential(credential);
        }
    }

    /**
     * Signing in with the phone credential is how the code is checked, so a wrong code fails the
     * task. On success the phone user becomes current and is deleted, and createUser runs only
     * after that deletion succeeds.
     */
    private void signInWithPhoneAuthCredential(PhoneAuthCredential credential) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // the phone user only proved the number: delete it, then create the
                            // email account
                            mAuth.getCurrentUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        createUser();
                                    } else {
                                        errorCodeMsg("Phone number clear unsuccessful.");
                                    }
                                }
                            });
                        } else {
                            errorCodeMsg("Phone code is incorrect.");
                        }
                    }
                });
    }

    /**
     * Creating the user also signs it in, so getCurrentUser returns the new email user, whose uid
     * keys the record. Any failure reported by the task shows the same message.
     */
    private void createUser() {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            FirebaseUser user = mAuth.getCurrentUser();
                            tryCreatingStripeAccount(user.getUid());
                        } else {
                            errorCodeMsg("Unable to create an account with " + email + ".");
                        }
                    }
                });
    }

    /**
     * Sends the email to the HerokuService endpoint and expects a JSON body with an "id" field;
     * {"id":"abc"} gives customerId "abc". A non-success response, a network failure, an
     * unreadable body or a missing "id" all lead to accountFailed.
     */
    private void tryCreatingStripeAccount(final String uid) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HerokuService.BASE_URL)
                .build();
        HerokuService service = retrofit.create(HerokuService.class);
        Call<ResponseBody> call = service.createAccount(email);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response != null && response.isSuccessful()) {
                    try {
                        JSONObject obj = new JSONObject(response.body().string());
                        final String customerId = obj.get("id").toString();

                        // get instance id token of this device
                        final String token = FirebaseInstanceId.getInstance().getToken();

                        // store user details; no first or last name marks a business account
                        Map<String, Object> postValues = new HashMap<>();
                        postValues.put("email", email);
                        // Tokens are stored as keys mapped to true, so each device token appears
                        // once.
                        Map<String, Boolean> tokens = new HashMap<>();
                        if (token != null) {
                            tokens.put(token, true);
                        }
                        postValues.put("tokens", tokens);
                        postValues.put("number", phoneNumber);
                        postValues.put("customerId", customerId);
                        postValues.put("device", "Android");

                        Map<String, Object> childUpdates = new HashMap<>();
                        // Both paths go in a single updateChildren call, so the user record and
                        // the phoneNumber/<number> entry that signUp checks are written together
                        // or not at all.
                        childUpdates.put("/users/" + uid, postValues);
                        childUpdates.put("/phoneNumber/" + phoneNumber, uid);

                        mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    Set<String> tokens = new HashSet<>();
                                    if (token != null) {
                                        tokens.add(token);
                                    }
                                    globalOrderItem mApp = ((globalOrderItem) getApplicationContext());
                                    // The same token is passed as a Set. The empty first and last
                                    // names match the record written above, which has no name
                                    // fields.
                                    mApp.signInAndFinish(customerId, false, email, "", "", phoneNumber, uid, "", tokens, "", null);

                                    // navigate to home, which opens myBusinesses
                                    Intent myIntent = new Intent(getApplicationContext(), home.class);
                                    // Clearing the task removes this screen and the earlier
                                    // sign-up step, so Back cannot return to them.
                                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(myIntent);
                                } else {
                                    // The write failed: the button is enabled again and a toast
                                    // shown, and the user stays on this screen.
                                    resetProgressAndEnableButton();
                                    Toast.makeText(getBaseContext(),
                                            "Error. Check your internet connection.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // Both an unparsable body (JSONException) and a failed read of the body
                        // (IOException) end the same way as a failed request.
                        e.printStackTrace();
                        accountFailed();
                    } catch (IOException e) {
                        e.printStackTrace();
                        accountFailed();
                    }
                } else {
                    accountFailed();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                accountFailed();
            }
        });
    }

    // let user know that account could not be created and to try again later
    private void accountFailed() {
        // Called on every endpoint failure path; the alert only informs, and the user stays here
        // with the button enabled.
        resetProgressAndEnableButton();
        AlertDialog.Builder builder = new AlertDialog.Builder(bizCreateAccount2.this);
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

    /**
     * Shows msg under the code field and enables the button again; codeWatcher hides the message
     * on the next edit.
     */
    private void errorCodeMsg(String msg) {
        errorCode.setText(msg);
        errorCode.setVisibility(View.VISIBLE);
        resetProgressAndEnableButton();
    }

    private void resetProgressAndEnableButton() {
        verifyButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
