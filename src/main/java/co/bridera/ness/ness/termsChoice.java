/*
 * Shows the terms choice screen by inflating its layout when the activity is created, with no
 * other logic.
 */
package co.bridera.ness.ness;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class termsChoice extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_choice);
    }
}
