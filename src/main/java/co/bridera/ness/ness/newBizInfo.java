/*
 * Shows a fixed layout screen for new business information, with no logic beyond inflating it.
 */
package co.bridera.ness.ness;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class newBizInfo extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_biz_info);
    }
}
