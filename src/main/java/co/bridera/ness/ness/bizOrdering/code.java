/*
 * Gates a business profile behind a code stored in Firebase under biz/<username>/code. onCreate
 * shows a dimmed progress overlay and starts a one-time read; showData stores the code, focuses
 * the field, opens the keyboard and fades the overlay out. The text watcher checks input only
 * after that read has filled bizCode. On a match it opens bizProfile; otherwise it clears the
 * field with a short vibration.
 */
package co.bridera.ness.ness.bizOrdering;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class code extends AppCompatActivity {

    EditText textView;
    View progressOverlay;
    private String bizCode;
    private String bizUsername;

    private DatabaseReference mDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        textView = findViewById(R.id.textCode);
        textView.addTextChangedListener(textWatcher); // starts monitoring the textfield so we can act on it

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // Without extras bizUsername stays null, and the read path below becomes
            // biz/null/code.
            bizUsername = extras.getString("username");
        }

        progressOverlay = findViewById(R.id.progress_overlay);
        // Fades the overlay in to 40% opacity over 200 ms while the code loads.
        animateView(progressOverlay, View.VISIBLE, 0.4f, 200);

        mDatabase = FirebaseDatabase.getInstance().getReference();

        mDatabase.child("biz/"+bizUsername+"/code").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        showData(dataSnapshot);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void showData(DataSnapshot dataSnapshot) {

        // Kept as a string so the watcher can compare it with the typed text using equals.
        bizCode = dataSnapshot.getValue().toString();
        textView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(textView, 0);

        animateView(progressOverlay, View.GONE, 0, 200);
    }


    private TextWatcher textWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Fires when a change begins at index 3, normally the fourth typed character; the null
            // check ignores anything typed before the code has loaded.
            if (start == 3 && bizCode != null){
                if (bizCode.equals(textView.getText().toString())){
                    Intent goToBizProfile = new Intent(getApplicationContext(),bizProfile.class);
                    goToBizProfile.putExtra("bizUsername",bizUsername);
                    startActivity(goToBizProfile);
                    // The field is cleared in both branches, so returning to this screen starts
                    // with empty input.
                    textView.setText("");
                } else {
                    textView.setText("");
                    vibrate();
                }
            }

        }
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    };

    /**
     * Gives a 150 ms buzz; from API 26 it uses a one-shot effect at amplitude 10 on the 1–255
     * scale, while earlier releases only take a duration.
     */
    private void vibrate(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
        } else {
            ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
        }
    }

    /**
     * Showing sets alpha to 0 and animates up to toAlpha; hiding animates the current alpha down
     * to 0. In both cases the view is made visible first so the fade can be seen, and the target
     * visibility is applied only in onAnimationEnd, e.g. GONE after the 200 ms fade-out.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }
}
