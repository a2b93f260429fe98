/*
 * Shows a one-time introduction: a gallery of three picture-and-caption panels, after which
 * goToHome records in the "MyDetails" preferences that the tutorial was seen and opens home. On
 * later launches onCreate finds that flag and forwards straight to home, finishing itself.
 */
package co.bridera.ness.ness;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Initial_Screen extends AppCompatActivity {

    public void goToHome(View view){
        SharedPreferences settings = getSharedPreferences("MyDetails", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("tutorial", true);
        // apply saves in the background, but the in-memory value is updated at once, so the next
        // onCreate sees it.
        editor.apply();

        Intent intent = new Intent(getApplicationContext(), home.class);
        // finish() below takes this screen off the back stack, so Back from home does not return
        // to the tutorial.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial__screen);

        SharedPreferences settings = getSharedPreferences("MyDetails", MODE_PRIVATE);
        Boolean tutorial = settings.getBoolean("tutorial", false);
        // finish() does not end onCreate, so the gallery below is still built for a screen that is
        // about to close.
        if (tutorial) {
            Intent intent = new Intent(getApplicationContext(), home.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }

        LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.gallery);

        //Creating an instance for layout inflater
        LayoutInflater inflater = LayoutInflater.from(this);

        // Only indices 0 to 2 get a picture and caption; a larger count would add panels left as
        // inflated.
        final int numberOfImageViews = 3;
        for (int i = 0; i < numberOfImageViews; i++) {
            //Inflating the image1 layout
            View myView = inflater.inflate(R.layout.initial_screen_images, galleryLayout, false);

            TextView text1 = (TextView) myView.findViewById(R.id.descripText);
            ImageView img1 = (ImageView) myView.findViewById(R.id.foodImg);
            if (i == 0) {
                img1.setImageResource(R.drawable.t1mini);
                text1.setText("ORDER AHEAD FOR FREE.");
            } else if (i == 1) {
                img1.setImageResource(R.drawable.t2mini);
                text1.setText("NO CALLS. NO WAITING.");
            } else if (i == 2) {
                img1.setImageResource(R.drawable.t5mini);
                text1.setText("EARN REWARDS FROM YOUR FAVORITE RESTAURANTS.");
            }

            //Adding the inflated view to the linear layout
            galleryLayout.addView(myView);
        }
    }
}
