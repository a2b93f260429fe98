/*
 * Confirmation screen shown after a reward is redeemed: it displays the reward description passed
 * as the "description" extra and the device time taken when the screen is created.
 */
package co.bridera.ness.ness;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shown right after a reward is redeemed, so staff can see which reward it was and when it was
 * redeemed.
 */
public class stampTime extends AppCompatActivity {
    TextView descriptionTextView;
    TextView timeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stamp_time);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Stays empty when the screen is started without extras, so the description line is blank.
        String description = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            description = extras.getString("description");
        }

        descriptionTextView = findViewById(R.id.rewardDescriptionTextView);
        descriptionTextView.setText(description);

        // Month abbreviation, day and four-digit year, then two spaces and a 12-hour time with
        // seconds and an AM/PM marker, in the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM d, yyyy  h:mm:ss a");
        timeTextView = findViewById(R.id.redeemTimeTextView);
        timeTextView.setText("Redeemed " + df.format(new Date()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
