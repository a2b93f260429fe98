/*
 * Collects the sign-up details, checks them locally and confirms that the phone number has no
 * entry under phoneNumber/ in the database, then asks Firebase phone auth to text a code. The
 * verification callbacks are built once in onCreate and reused on every attempt. A sent code opens
 * signUp3 with all the details and the verification ID, and a failure shows an inline error. The
 * form values are kept in fields because the callbacks run after sendCode has returned.
 */
package co.bridera.ness.ness.SignInSignUp.signUpWithEmail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.concurrent.TimeUnit;

/**
 * Step 1 of the email sign-up: name, email, password and phone number. Once the phone number is
 * known to be unused, a code is sent to it and signUp3 asks for that code.
 */
public class signUp extends AppCompatActivity {
    EditText firstNameEditText;
    EditText lastNameEditText;
    EditText emailEditText;
    EditText passwordEditText;
    EditText phoneNumberEditText;
    TextView signUpError;
    ProgressBar progressBar;
    Button sendCodeButton;
    /**
     * Set from the "fromAlt" extra and false when the screen starts without extras; it is only
     * passed on to signUp3.
     */
    Boolean fromAlt = false;

    /**
     * Only phoneNumber starts as ""; the other four are null until sendCode reads the form.
     * phoneNumber holds the full number with its "+1" prefix.
     */
    String firstName, lastName, email, password, phoneNumber = "";

    private DatabaseReference mDatabase;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks mCallbacks;

    /**
     * Also runs right after onCreate, so a flag left true would close this screen at once;
     * altSignInOptions.onResume sets it back to false.
     */
    @Override
    public void onResume() {
        super.onResume();

        // signUp3 finished after signing up from checkout, so go back there too
        if (((globalOrderItem) getApplicationContext()).globalSignedInFromAlt) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromAlt = extras.getBoolean("fromAlt");
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();

        firstNameEditText = findViewById(R.id.signUpFirstName);
        lastNameEditText = findViewById(R.id.signUpLastName);
        emailEditText = findViewById(R.id.signUpEmail);
        passwordEditText = findViewById(R.id.signUpPassword);
        phoneNumberEditText = findViewById(R.id.signUpPhoneNumber);
        signUpError = findViewById(R.id.signUpError);
        signUpError.setVisibility(View.GONE);
        progressBar = findViewById(R.id.signUpProgressBar);
        progressBar.setVisibility(View.GONE);
        sendCodeButton = findViewById(R.id.sendCodeButton);

        // Instant or automatic verification is only logged; this screen moves on only from
        // onCodeSent.
        mCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                Log.i("xxx", "onVerificationCompleted:" + credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                Log.i("xxx", "onVerificationFailed", e);
                errorMsg("Unable to send a code to this phone number.");
            }

            @Override
            public void onCodeSent(String verificationId,
                                   PhoneAuthProvider.ForceResendingToken token) {
                Log.i("zzz", "onCodeSent:" + verificationId);

                // Enables the button before leaving, so the form works if the user comes back from
                // signUp3.
                resetProgressAndEnableButton();

                Intent myIntent = new Intent(getApplicationContext(), signUp3.class);
                myIntent.putExtra("firstName", firstName);
                myIntent.putExtra("lastName", lastName);
                myIntent.putExtra("email", email);
                myIntent.putExtra("password", password);
                myIntent.putExtra("number", phoneNumber);
                // signUp3 needs this ID, together with the code the user types, to build the phone
                // credential.
                myIntent.putExtra("verificationId", verificationId);
                myIntent.putExtra("fromAlt", fromAlt);
                startActivity(myIntent);
            }
        };
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The checks run in order and stop at the first failure, so only one message shows at a time.
     */
    public void sendCode(View view) {
        signUpError.setVisibility(View.GONE);

        firstName = firstNameEditText.getText().toString().trim();
        lastName = lastNameEditText.getText().toString().trim();
        email = emailEditText.getText().toString().trim();
        password = passwordEditText.getText().toString();
        String number = phoneNumberEditText.getText().toString().trim();

        if (firstName.equals("") || lastName.equals("")) {
            errorMsg("Enter your first and last name.");
        } else if (email.length() < 5 || !email.contains("@") || !email.contains(".")) {
            errorMsg("Invalid email address.");
        } else if (password.length() < 6) {
            errorMsg("Password must be at least 6 characters.");
        } else if (number.length() != 10) {
            errorMsg("Invalid phone number format.");
        } else {
            sendCodeButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            // For example, "5551234567" becomes "+15551234567", the key used both for the database
            // check and for the SMS.
            phoneNumber = "+1" + number;

            // bizCreateAccount2 writes phoneNumber/<number> when it creates an account, so an
            // existing entry rejects the number before any SMS is sent.
            mDatabase.child("phoneNumber/" + phoneNumber).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        errorMsg("This phone number is currently in use.");
                    } else {
                        verifyNumber();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    errorMsg("Error. Check your internet connection.");
                }
            });
        }
    }

    private void verifyNumber() {
        // 120 seconds is the timeout given to verifyPhoneNumber. Passing this activity ties the
        // callbacks to this screen's lifecycle.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phoneNumber, 120, TimeUnit.SECONDS, this, mCallbacks);
    }

    private void errorMsg(String msg) {
        signUpError.setText(msg);
        signUpError.setVisibility(View.VISIBLE);
        resetProgressAndEnableButton();
    }

    private void resetProgressAndEnableButton() {
        sendCodeButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
