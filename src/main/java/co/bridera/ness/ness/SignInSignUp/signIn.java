/*
 * Signs a user in with email and password, then reads users/<uid> once and hands its fields to the
 * app's signInUser, with a blank for each missing field. Two callbacks go along with them:
 * finishSignIn and signInFailure. finishSignIn either just closes (when globalSignedInFromAlt is
 * set, so altSignInOptions resumes) or starts home in a cleared task. Validation, credential and
 * database-read errors show inline under the form, while a failure inside signInUser shows an
 * alert.
 */
package co.bridera.ness.ness.SignInSignUp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.home;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Email and password sign-in. Like home's Facebook sign-in, it then loads users/<uid>, and the
 * app's signInUser adds this device's token, creates the payments customer when the user has none
 * and saves the user; then it goes home (or back to checkout when signing in from there).
 */
public class signIn extends AppCompatActivity {
    EditText emailEditText;
    EditText passwordEditText;
    TextView signInError;
    ProgressBar progressBar;
    Button signInButton;

    globalOrderItem mApp;
    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = (globalOrderItem) getApplicationContext();
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        emailEditText = findViewById(R.id.signInEmail);
        passwordEditText = findViewById(R.id.signInPassword);
        signInError = findViewById(R.id.signInError);
        signInError.setVisibility(View.GONE);
        progressBar = findViewById(R.id.signInProgressBar);
        progressBar.setVisibility(View.GONE);
        signInButton = findViewById(R.id.signInButton);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The email is trimmed but the password is not, so spaces in a password count. Both must be
     * non-empty before Firebase is called.
     */
    public void signIn(View view) {
        final String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        signInError.setVisibility(View.GONE);

        if (email.equals("") || password.equals("")) {
            errorMsg("Enter your email and password.");
        } else {
            // The button stays disabled until errorMsg or signInFailure enables it again, which
            // blocks a second request while one is pending.
            signInButton.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Once the task succeeds, the current user is the one just signed
                                // in, so its uid locates the record.
                                String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                mDatabase.child("users/" + userID).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        showUserData(dataSnapshot, email);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        errorMsg("Unable to sign in. Try again.");
                                    }
                                });
                            } else {
                                // Every failed sign-in shows the same message, whatever the cause
                                // reported by the task.
                                errorMsg("Incorrect email or password.");
                            }
                        }
                    });
        }
    }

    /**
     * Missing fields read as "", so an account without a user record (a business login) signs in
     * with no name, which home sends on to myBusinesses.
     */
    private void showUserData(DataSnapshot dataSnapshot, String signInEmail) {
        // An email stored in the record takes precedence; the typed email is used only when the
        // record has none.
        String email = dataSnapshot.child("email").exists() ? dataSnapshot.child("email").getValue().toString() : signInEmail;
        String fName = childText(dataSnapshot, "fName");
        String lName = childText(dataSnapshot, "lName");
        String number = childText(dataSnapshot, "number");
        String profPic = childText(dataSnapshot, "profPic");
        String defaultCC = childText(dataSnapshot, "defaultCC");
        String discCode = null;
        // discCode stays null when absent, unlike the fields read through childText, which become
        // "". delivery is true whenever the child exists, whatever its stored value.
        Boolean delivery = false;
        if (dataSnapshot.child("discountCode").exists()) {
            discCode = dataSnapshot.child("discountCode").getValue().toString();
        }
        if (dataSnapshot.child("delivery").exists()) {
            delivery = true;
        }
        mApp.signInUser(dataSnapshot, delivery, email, fName, lName, number, profPic, defaultCC, discCode, this::finishSignIn, this::signInFailure);
    }

    /**
     * Returns the child's value as text, or "" when the key is absent; a record without profPic,
     * for example, yields "".
     */
    private String childText(DataSnapshot dataSnapshot, String key) {
        if (dataSnapshot.child(key).exists()) {
            return dataSnapshot.child(key).getValue().toString();
        }
        return "";
    }

    /**
     * Success callback handed to signInUser.
     */
    private void finishSignIn() {
        if (mApp.globalSignedInFromAlt) {
            // signed in from checkout: altSignInOptions sees myID and returns there
            finish();
        } else {
            Intent myIntent = new Intent(getApplicationContext(), home.class);
            // NEW_TASK with CLEAR_TASK removes every activity in the task, this one included, so
            // Back from home cannot return to the sign-in form.
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(myIntent);
        }
    }

    /**
     * Shows msg in the inline error view and enables the button again; it is used for validation,
     * credential and database-read errors.
     */
    private void errorMsg(String msg) {
        signInError.setText(msg);
        signInError.setVisibility(View.VISIBLE);
        resetProgressAndEnableButton();
    }

    /**
     * Failure callback handed to signInUser: it enables the button and shows a dismissable alert,
     * and the user stays on the form.
     */
    private void signInFailure() {
        resetProgressAndEnableButton();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage("Unable to sign in. Please check your internet connection and try again.");
        alert.setCancelable(true);
        alert.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = alert.create();
        alert11.show();
    }

    private void resetProgressAndEnableButton() {
        signInButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
    }
}
