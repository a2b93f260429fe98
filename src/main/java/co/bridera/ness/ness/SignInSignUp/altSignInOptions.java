/*
 * Offers three ways to sign in (email sign-in, account creation or Facebook login) and closes
 * itself once the shared globalOrderItem holds a user ID. The Facebook path is a chain of
 * callbacks. The login button's onSuccess locks the buttons, returnUserDataFromFB asks the Graph
 * API for the email, and loadUser turns the access token into a Firebase credential. showUserData
 * then either passes an existing users/<uid> record to the app's signInUser or opens a sign-up
 * screen for a new user. The screens share state through the application object:
 * globalSignedInFromAlt tells signIn where to return, and myID, checked in onResume, decides when
 * this screen is done.
 */
package co.bridera.ness.ness.SignInSignUp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.SignInSignUp.signUpWithEmail.signUp;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verifyNumber;
import co.bridera.ness.ness.SignInSignUp.signUpWithFB.verify_email;
import co.bridera.ness.ness.globalOrderItem;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in choices shown at checkout when no one is signed in: sign in, create an account, or
 * Facebook, as on home's Profile tab. Once signed in it finishes, and checkout carries on.
 */
public class altSignInOptions extends AppCompatActivity {
    /**
     * Application object shared by every screen; its globalSignedInFromAlt and myID fields link
     * this screen to signIn and the sign-up screens.
     */
    globalOrderItem mApp;
    Button signIn;
    Button create;
    LoginButton loginButton;
    /**
     * Receives the Facebook login activity result that onActivityResult forwards; without that
     * forwarding the LoginButton callback never fires.
     */
    CallbackManager mCallbackManager;
    ProgressBar progressBar;

    private FirebaseAuth mAuth;
    private DatabaseReference mDatabase;

    /**
     * onResume runs on first display and again on return from signIn or a sign-up screen, so a
     * sign-in completed elsewhere is noticed here.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The sign-up screens set this when they finish back here; it is only needed until now.
        mApp.globalSignedInFromAlt = false;
        // An empty myID means no one is signed in. Any other value means a sign-in finished, so
        // the screen closes.
        if (!mApp.myID.equals("")) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alt_sign_in_options);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The cast only succeeds when the application class is globalOrderItem; onResume, which
        // runs after onCreate, reads mApp, so it must be set here.
        mApp = (globalOrderItem) getApplicationContext();
        mAuth = FirebaseAuth.getInstance();
        mDatabase = FirebaseDatabase.getInstance().getReference();

        signIn = findViewById(R.id.signInButton);
        create = findViewById(R.id.createAccountButton);
        progressBar = findViewById(R.id.altSignInProgressBar);
        // Hidden until a Facebook login succeeds; resetButtons hides it again on each failure
        // path.
        progressBar.setVisibility(View.GONE);

        initializeFB();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Public with a single View parameter, the signature that a layout onClick attribute requires.
     */
    public void signIn(View view) {
        // tells signIn to come back here instead of going home
        mApp.globalSignedInFromAlt = true;
        // Here signIn.class names the activity type signIn, not the Button field of the same name.
        Intent intent = new Intent(getApplicationContext(), signIn.class);
        startActivity(intent);
    }

    /**
     * Unlike signIn(View), this passes fromAlt as an Intent extra rather than setting
     * globalSignedInFromAlt; signUp reads the extra and hands it to signUp3.
     */
    public void create(View view) {
        Intent intent = new Intent(getApplicationContext(), signUp.class);
        intent.putExtra("fromAlt", true);
        startActivity(intent);
    }

    /**
     * The callback manager created here must exist before onActivityResult forwards a result to
     * it, so this runs from onCreate.
     */
    private void initializeFB() {
        mCallbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // The email permission is what lets the later Graph request return an email field.
        loginButton.setReadPermissions("email", "public_profile");
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.i("login", "facebook:onSuccess:" + loginResult);
                // Locks all three buttons while the Firebase sign-in and database read run, so a
                // second tap cannot start another sign-in. resetButtons undoes this.
                progressBar.setVisibility(View.VISIBLE);
                signIn.setEnabled(false);
                create.setEnabled(false);
                loginButton.setEnabled(false);
                returnUserDataFromFB(loginResult);
            }

            @Override
            public void onCancel() {
                // Cancel and error are only logged; the buttons are never locked on these paths,
                // so nothing needs resetting.
                Log.i("login", "facebook:onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("login", "facebook:onError", error);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void returnUserDataFromFB(final LoginResult loginResult) {
        final String fbId = loginResult.getAccessToken().getUserId();
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String email;
                        try {
                            email = object.getString("email");
                        } catch (JSONException e) {
                            email = fbId + "@facebook.com";
                        }
                        // loadUser reads the names and picture from the current Profile, so it is
                        // called only when a profile is loaded.
                        if (Profile.getCurrentProfile() != null) {
                            loadUser(Profile.getCurrentProfile(), email, loginResult);
                        }
                    }
                });

        // Limits the /me response to the email field; first and last names come from Profile
        // instead.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Signs in to Firebase with the Facebook token. On success it reads users/<uid> once and
     * passes that snapshot with the Facebook details to showUserData; on failure it unlocks the
     * buttons and shows a toast.
     */
    private void loadUser(Profile userProfile, final String fbEmail, LoginResult loginResult) {
        final String firstName = userProfile.getFirstName();
        final String lastName = userProfile.getLastName();
        // Requests a 300 by 300 picture; its URI goes to the sign-up screens only when the user is
        // new.
        final Uri profilePic = userProfile.getProfilePictureUri(300, 300);
        final String fbToken = loginResult.getAccessToken().getToken();

        AuthCredential credential = FacebookAuthProvider.getCredential(fbToken);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    String userID = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // A single-value listener reads once and detaches, so later edits to the
                    // record do not call showUserData again.
                    mDatabase.child("users/" + userID).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            showUserData(dataSnapshot, fbToken, fbEmail, firstName, lastName, profilePic);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                } else {
                    Log.i("errorCredential", "signInWithCredential:failure", task.getException());
                    resetButtons();
                    Toast.makeText(altSignInOptions.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An existing record means a returning user, whose stored fields take precedence over the
     * Facebook ones; signInUser then calls finish on success or signInFailure on failure. No
     * record means a first Facebook sign-in, so the buttons are unlocked and a sign-up screen
     * opens.
     */
    private void showUserData(DataSnapshot dataSnapshot, String fbToken, String fbEmail, String firstName, String lastName, Uri profilePic) {
        if (dataSnapshot.exists()) {
            String email = dataSnapshot.child("email").getValue().toString();
            String fName = dataSnapshot.child("fName").getValue().toString();
            String lName = dataSnapshot.child("lName").getValue().toString();
            String number = dataSnapshot.child("number").getValue().toString();
            String profPic = dataSnapshot.child("profPic").getValue().toString();
            // These three fields are optional in the record: defaultCC falls back to "" and
            // discCode to null. delivery becomes true whenever the child exists, whatever value it
            // holds.
            String defaultCC = "";
            String discCode = null;
            Boolean delivery = false;
            if (dataSnapshot.child("defaultCC").exists()) {
                defaultCC = dataSnapshot.child("defaultCC").getValue().toString();
            }
            if (dataSnapshot.child("discountCode").exists()) {
                discCode = dataSnapshot.child("discountCode").getValue().toString();
            }
            if (dataSnapshot.child("delivery").exists()) {
                delivery = true;
            }
            mApp.signInUser(dataSnapshot, delivery, email, fName, lName, number, profPic, defaultCC, discCode, this::finish, this::signInFailure);
        } else {
            // new Facebook user: the sign-up screens finish back here once done
            resetButtons();
            Intent intent;
            // A placeholder email (see returnUserDataFromFB) sends the user to verify_email to
            // supply one. A real email skips that step and goes to verifyNumber along with the
            // email.
            if (fbEmail.contains("@facebook.com")) {
                intent = new Intent(getApplicationContext(), verify_email.class);
            } else {
                intent = new Intent(getApplicationContext(), verifyNumber.class);
                intent.putExtra("email", fbEmail);
            }
            intent.putExtra("fbToken", fbToken);
            intent.putExtra("firstName", firstName);
            intent.putExtra("lastName", lastName);
            intent.putExtra("profPic", profilePic.toString());
            // Marks the start as coming from this screen, as create does for signUp.
            intent.putExtra("fromAlt", true);
            startActivity(intent);
        }
    }

    /**
     * Undoes the lock set in onSuccess; it is called on each failure path and before leaving for a
     * sign-up screen.
     */
    private void resetButtons() {
        progressBar.setVisibility(View.GONE);
        signIn.setEnabled(true);
        create.setEnabled(true);
        loginButton.setEnabled(true);
    }

    /**
     * Failure callback handed to signInUser: it unlocks the buttons and shows a dismissable alert,
     * leaving the user on this screen to try again.
     */
    private void signInFailure() {
        resetButtons();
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
}
