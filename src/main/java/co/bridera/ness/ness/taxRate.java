/*
 * Activity that only sets its tax rate layout as content, with no state or handlers.
 */
package co.bridera.ness.ness;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class taxRate extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tax_rate);
    }
}
