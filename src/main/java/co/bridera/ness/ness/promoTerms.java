/*
 * Shows the promo terms layout with an up arrow. Pressing up finishes this screen and returns to
 * the screen that opened it.
 */
package co.bridera.ness.ness;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class promoTerms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo_terms);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onSupportNavigateUp(){
        finish();
        return true;
    }

}
