/*
 * Runs the business sign-up form: it checks email, password and phone on the device, asks Firebase
 * Realtime Database whether the phone number is already registered, and if it is free writes an
 * application record and opens bizCreateAccount2 with the entered details. Each field's watcher
 * hides that field's error as soon as the user types. The progress bar is shown on every tap and
 * hidden on each failure path; on success it is left showing as the next screen opens.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

public class bizCreateAccount extends AppCompatActivity {
    EditText email;
    EditText phoneNumber;
    EditText password;
    TextView errorEmail;
    TextView errorPhoneNumber;
    TextView errorPassword;
    ProgressBar progressBar;
    /**
     * Root reference set in onCreate; all reads and writes address absolute paths from it.
     */
    private DatabaseReference mDatabase;

    private TextWatcher emailWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // do nothing
        }
        // Errors are shown again only by createAccount or the database callbacks, never by typing.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (errorEmail.getVisibility() == View.VISIBLE) {
                errorEmail.setVisibility(View.GONE);
            }
        }
        public void afterTextChanged(Editable editable) {
            //do nothing
        }
    };

    private TextWatcher numberWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // do nothing
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (errorPhoneNumber.getVisibility() == View.VISIBLE) {
                errorPhoneNumber.setVisibility(View.GONE);
            }
        }
        public void afterTextChanged(Editable editable) {
            //do nothing
        }
    };

    private TextWatcher passwordWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // do nothing
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (errorPassword.getVisibility() == View.VISIBLE) {
                errorPassword.setVisibility(View.GONE);
            }
        }
        public void afterTextChanged(Editable editable) {
            //do nothing
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_create_account);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        email = (EditText) findViewById(R.id.emailTextField);
        email.addTextChangedListener(emailWatcher);

        phoneNumber = (EditText) findViewById(R.id.newPhoneNumberTextField);
        phoneNumber.addTextChangedListener(numberWatcher);

        password = (EditText) findViewById(R.id.signUpPasswordTextField);
        password.addTextChangedListener(passwordWatcher);

        errorEmail = (TextView) findViewById(R.id.signUpErrorEmail);
        errorEmail.setVisibility(View.GONE);

        errorPhoneNumber = (TextView) findViewById(R.id.signUpErrorPhoneNumber);
        errorPhoneNumber.setVisibility(View.GONE);

        errorPassword = (TextView) findViewById(R.id.signUpErrorPassword);
        errorPassword.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.signUpProgressBar);
    }

    public void createAccount(View view) {
        // clear any error messages showing
        errorEmail.setVisibility(View.GONE);
        errorPassword.setVisibility(View.GONE);
        errorPhoneNumber.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);

        // The trimmed values are both checked and sent on, so leading and trailing spaces are
        // dropped even from the password.
        final String emailText = email.getText().toString().trim();
        final String phoneText = phoneNumber.getText().toString().trim();
        final String passText = password.getText().toString().trim();

        if (emailText.length() < 5) {
            errorEmail.setText("Invalid email address.");
            errorEmail.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if ((!emailText.contains("@")) || (!emailText.contains("."))) {
            errorEmail.setText("Invalid email address.");
            errorEmail.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (passText.length() < 8) {
            // Unlike the other errors, this one keeps whatever text it already holds.
            errorPassword.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else if (phoneText.length() < 10 || !phoneText.matches("[0-9]+")) {
            errorPhoneNumber.setText("Invalid phone number format.");
            errorPhoneNumber.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            checkNumberAvailability(emailText, passText, phoneText);
        }
    }

    /**
     * Reads "phoneNumber/+1<phone>" once and writes the application under
     * "bizUserApplication/+1<phone>", using the same key. For example, 5551234567 becomes
     * "+15551234567". createAccount passes only digits, so the number makes a valid path.
     */
    public void checkNumberAvailability(final String emailText, final String passText, final String phoneText) {
        mDatabase.child("phoneNumber/" + "+1" + phoneText).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Any value at the path counts as taken.
                if (dataSnapshot.exists()) {
                    errorPhoneNumber.setText("This phone number is currently in use.");
                    errorPhoneNumber.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Only the email is stored; the password and phone travel to the next screen
                    // as extras.
                    Map<String, Object> bizUserValues = new HashMap<>();
                    bizUserValues.put("email", emailText);

                    Map<String, Object> childUpdates = new HashMap<>();
                    // updateChildren sets this path to the map, so a repeat application for the
                    // same number replaces the earlier one.
                    childUpdates.put("/bizUserApplication/" + "+1" + phoneText, bizUserValues);

                    mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError error, DatabaseReference ref) {
                            if (error != null) {
                                errorPhoneNumber.setText("Internet error.");
                                errorPhoneNumber.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                            } else {
                                Intent intent = new Intent(getApplicationContext(), bizCreateAccount2.class);
                                // Passed with the same "+1" prefix used as the database key.
                                intent.putExtra("phoneNumber", "+1" + phoneText);
                                intent.putExtra("pass", passText);
                                intent.putExtra("email", emailText);
                                startActivity(intent);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                errorPhoneNumber.setText("Internet error.");
                errorPhoneNumber.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });
    }
}
