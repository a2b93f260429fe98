/*
 * Asks for the email to use for a Facebook sign-up, then checks whether an account already has it
 * before going to phone verification. After basic format checks, it tries an email/password
 * sign-in. If Firebase reports that no such user exists, the address is free, and verifyNumber
 * starts with the Facebook details and that email. Any other failure shows an error. onResume
 * closes this screen once the global signed-in-from-alt flag has been set later in the flow.
 */
package co.bridera.ness.ness.SignInSignUp.signUpWithFB;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;

public class verify_email extends AppCompatActivity {
    Button nextButton;
    TextView errorEmail;
    EditText email;
    ProgressBar progressBar;
    String fbToken;
    String profPic;
    String firstName;
    String lastName;
    /**
     * Defaults to false so a boolean is still forwarded when the intent has no extras.
     */
    Boolean fromAlt = false;
    private FirebaseAuth mAuth;
    private TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (errorEmail.getVisibility() == View.VISIBLE) {
                errorEmail.setVisibility(View.GONE);
            }
            // The button turns highlighted once the text is longer than 6 characters; it stays
            // enabled either way.
            if (s.length() > 6) {
                nextButton.setBackgroundResource(R.drawable.roundedacceptorder);
                nextButton.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                nextButton.setBackgroundResource(R.drawable.roundedissue);
                nextButton.setTextColor(Color.parseColor("#000000"));
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public void replaceEmail(View view) {
        final String userEmail = email.getText().toString().trim();
        if (userEmail.length()<5){
            errorEmail.setText("Invalid email address.");
            errorEmail.setVisibility(View.VISIBLE);
        }
        else if (!userEmail.contains("@") || !userEmail.contains(".")){
            errorEmail.setText("Invalid email address.");
            errorEmail.setVisibility(View.VISIBLE);
        }
        else{
            progressBar.setVisibility(View.VISIBLE);
            // sign in with a dummy password to find out whether an account already uses this email
            mAuth.signInWithEmailAndPassword(userEmail, "*")
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            // Only the failure outcome is handled; the type of the exception tells
                            // which case applies.
                            if (!task.isSuccessful()) {
                                try {
                                    // Rethrowing the task's exception lets the catch clauses below
                                    // branch on its type.
                                    throw task.getException();
                                } catch (FirebaseAuthInvalidUserException invalidUser) {
                                    progressBar.setVisibility(View.GONE);
                                    // No user with this email exists, so the address can be used
                                    // and the flow moves on to phone verification.
                                    Intent continueToPhone = new Intent(getApplicationContext(), verifyNumber.class);
                                    continueToPhone.putExtra("fbToken", fbToken);
                                    continueToPhone.putExtra("profPic", profPic);
                                    continueToPhone.putExtra("firstName", firstName);
                                    continueToPhone.putExtra("lastName", lastName);
                                    continueToPhone.putExtra("email", userEmail);
                                    // Passed along so verify_code can choose how the flow ends.
                                    continueToPhone.putExtra("fromAlt", fromAlt);
                                    startActivity(continueToPhone);
                                    //invalid user

                                } catch (FirebaseAuthInvalidCredentialsException invalidEmail) {
                                    // email is incorrectly formatted
                                    progressBar.setVisibility(View.GONE);
                                    errorEmail.setText("Invalid email address. Try again.");
                                    errorEmail.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.GONE);

                                } catch (Exception e) {
                                    // other error
                                    progressBar.setVisibility(View.GONE);
                                    // Any other exception, including a network failure, ends here.
                                    errorEmail.setText("Error. Check your internet connection.");
                                    errorEmail.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // verify_code sets this flag when it finishes a sign-up started with fromAlt, so this
        // screen closes instead of showing again.
        if (((globalOrderItem) getApplicationContext()).globalSignedInFromAlt) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_email);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fbToken = extras.getString("fbToken");
            firstName = extras.getString("firstName");
            lastName = extras.getString("lastName");
            profPic = extras.getString("profPic");
            fromAlt = extras.getBoolean("fromAlt");
        }
        // Only this activity's own sign-in check uses this reference.
        mAuth = FirebaseAuth.getInstance();

        email = (EditText) findViewById(R.id.email);
        email.requestFocus();
        email.addTextChangedListener(emailWatcher);
        errorEmail = (TextView) findViewById(R.id.errorEmail);
        errorEmail.setVisibility(View.GONE);
        nextButton = (Button) findViewById(R.id.nextButton);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
    }
}
