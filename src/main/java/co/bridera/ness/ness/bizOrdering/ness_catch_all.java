/*
 * Displays the activity_ness_catch_all layout, with no behaviour beyond the standard activity
 * lifecycle.
 */
package co.bridera.ness.ness.bizOrdering;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;

public class ness_catch_all extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ness_catch_all);
    }
}
