/*
 * Shows the activity_rewards layout and has no behaviour of its own.
 */
package co.bridera.ness.ness;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class rewards extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rewards);

    }
}
