/*
 * Shows the order confirmation screen after checkout. onCreate reads the business and order
 * details from the intent extras, fills the labels, and starts a background download of the
 * business image. deliveryAddress decides the layout: it is empty unless a customer address was
 * passed. An empty value gives the pickup view with the business address, a pickup time and the
 * directions button; otherwise the delivery address is shown and the button is hidden.
 * showDirections opens a maps route to the business, returnToBiz goes back to home, and the back
 * key reopens business_info with the business extras this screen received.
 */
package co.bridera.ness.ness;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.search.business_info;

import java.io.InputStream;
import java.net.URL;

public class finishViewController extends AppCompatActivity {
    TextView soonNameTextView;
    TextView instructionTextView;
    TextView bizTimeTextView;
    TextView bizNameTextView;
    TextView bizAddressTextView;
    Button getDirectionsButton;
    String bizName;
    String bizUsername;
    String bizImgLink;
    String bizPrice;
    String bizCategories;
    String bizNumber;
    String bizAddress;
    /**
     * Both coordinates are kept as the strings received and are concatenated directly into the
     * maps URL.
     */
    String longitude;
    String latitude;
    ImageView bizImg;
    /**
     * Empty for pickup orders and "street, cityState" for delivery; it is assigned only inside the
     * extras branch of onCreate.
     */
    String deliveryAddress;
    Double userLong;
    Double userLat;
    globalOrderItem mApp;
    String futureTime;
    Boolean orderPaid;

    public void showDirections(View v){
        // The daddr parameter asks the maps app for a route from the current location to the
        // business; lat "40.1" and long "-75.2" give daddr=40.1,-75.2.
        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + latitude + "," + longitude)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_view_controller);
        // The application object is the shared globalOrderItem, which supplies the signed-in
        // user's myName for the greeting and instruction text below.
        mApp = ((globalOrderItem) getApplicationContext());
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            bizUsername = extras.getString("username");
            bizName = extras.getString("name");
            bizAddress = extras.getString("address");
            bizImgLink = extras.getString("imgLink");
            bizPrice = extras.getString("price");
            bizCategories = extras.getString("categories");
            bizNumber = extras.getString("number");
            latitude = extras.getString("lat");
            longitude = extras.getString("long");
            // getDouble returns 0.0 when a key is absent, so userLat and userLong are non-null
            // whenever extras were present.
            userLat = extras.getDouble("userLat");
            userLong = extras.getDouble("userLong");
            futureTime = extras.getString("futureTime");
            orderPaid = extras.getBoolean("paid");
            String custAddress = extras.getString("customerAddress");
            String custCityState = extras.getString("customerAddressCity");
            // A missing or empty customer address means pickup. Otherwise the city and state are
            // appended, so "12 Main St" and "Springfield, IL" give "12 Main St, Springfield, IL".
            if (custAddress != null) {
                if (custAddress.equals("")) {
                    deliveryAddress = "";
                } else {
                    deliveryAddress = custAddress + ", " + custCityState;
                }
            } else {
                deliveryAddress = "";
            }
        }

        bizImg = (ImageView) findViewById(R.id.bizImg);
        soonNameTextView = (TextView) findViewById(R.id.soonName);
        instructionTextView = (TextView) findViewById(R.id.instruction);
        bizTimeTextView = (TextView) findViewById(R.id.bizTime);
        bizNameTextView = (TextView) findViewById(R.id.bizName);
        bizAddressTextView = (TextView) findViewById(R.id.bizAddress);
        getDirectionsButton = (Button) findViewById(R.id.getDirectionsButton);

        // The fetch runs off the main thread, and the image is set when the task finishes, which
        // can be after the labels below are filled.
        new DownloadImageTask(bizImg).execute(bizImgLink);
        bizNameTextView.setText(bizName);
        soonNameTextView.setText("See you soon, " + mApp.myName);

        if (deliveryAddress.equals("")) {
            instructionTextView.setText("Please let us know you're picking up an order for " + mApp.myName + ".");
            bizAddressTextView.setText(bizAddress);
            // The literal string "null" selects the default 10 - 15 minute estimate; any other
            // value is shown as the pickup time.
            if (futureTime.equals("null")) {
                bizTimeTextView.setText("Pick up in 10 - 15 mins");
            } else {
                bizTimeTextView.setText("Pick up at " + futureTime);
            }
            getDirectionsButton.setVisibility(View.VISIBLE);
        } else {
            instructionTextView.setText("Your order will be delivered as soon as possible.");
            bizAddressTextView.setText(deliveryAddress);
            bizTimeTextView.setText("Arriving in 40 - 45 min");
            getDirectionsButton.setVisibility(View.GONE);
        }
    }

    public void returnToBiz(View view) {
        // This flag is set on the shared application object before home starts. CLEAR_TOP closes
        // the activities above an existing home in this task, including this screen.
        mApp.viewOrderDetailFromHome = true;
        Intent intent = new Intent(getApplicationContext(), home.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // The business screen is rebuilt from the fields kept from the incoming extras instead of
        // being returned to through the back stack. The phone number, the business coordinates and
        // futureTime are not passed on.
        Intent intent = new Intent(getApplicationContext(), business_info.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("name",bizName);
        intent.putExtra("address",bizAddress);
        intent.putExtra("price",bizPrice);
        intent.putExtra("imgLink",bizImgLink);
        intent.putExtra("categories",bizCategories);
        intent.putExtra("username",bizUsername);
        intent.putExtra("userLat",userLat);
        intent.putExtra("userLong",userLong);
        startActivity(intent);
    }

    /**
     * The download runs on a background thread, and onPostExecute then sets the bitmap on the
     * given view on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {


        ImageView bmImage;
        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }
        /**
         * Only the first URL is used. A bad or null URL, a network error or an undecodable stream
         * is logged and leaves the result null, and try-with-resources closes the stream in every
         * case.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.i("error","wtf");
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result sets no bitmap, which leaves the view empty.
            bmImage.setImageBitmap(result);
        }
    }
}
