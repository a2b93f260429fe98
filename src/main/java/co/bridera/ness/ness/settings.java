/*
 * Settings screen with links to the terms and privacy pages, and a sign-out button that is hidden
 * when the app holds no user id. Signing out ends the Firebase session and removes the stored user
 * and business fields from the MyDetails preferences. It then reloads the app-wide user state
 * through getUserDefault and restarts at home in a fresh task.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The app's settings: the legal pages, and signing out when signed in.
 */
public class settings extends AppCompatActivity {
    globalOrderItem mApp;
    Button signOutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = (globalOrderItem) getApplicationContext();

        signOutButton = findViewById(R.id.signOutButton);
        // An empty myID is treated as no one signed in, so there is nothing to sign out of.
        if (mApp.myID.equals("")) {
            signOutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void goToTerms(View view) {
        Intent intent = new Intent(getApplicationContext(), tOS.class);
        startActivity(intent);
    }

    public void goToPrivacy(View view) {
        Intent intent = new Intent(getApplicationContext(), privacyPolicy.class);
        startActivity(intent);
    }

    public void signOut(View view) {
        FirebaseAuth.getInstance().signOut();

        // Removes what signInAndFinish and myBusinesses saved, then reloads the user fields.
        SharedPreferences.Editor editor = getSharedPreferences("MyDetails", MODE_PRIVATE).edit();
        editor.remove("email");
        editor.remove("fName");
        editor.remove("lName");
        editor.remove("number");
        editor.remove("profPic");
        editor.remove("myId");
        editor.remove("tokens");
        editor.remove("myCustomerId");
        editor.remove("userDiscountCode");
        editor.remove("deliveryDashboard");
        editor.remove("defaultCC");
        editor.remove("bizUsername");
        editor.remove("bizName");
        editor.apply();
        // Runs after apply so the app object rereads preferences that no longer hold the removed
        // keys; apply updates the in-memory values at once even though its disk write finishes
        // later.
        mApp.getUserDefault();

        Intent intent = new Intent(getApplicationContext(), home.class);
        // Clearing the task drops every screen opened while signed in, so Back cannot return to
        // them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
