/*
 * Renders order rows from parallel lists of customer name, image URL, time, phone number and items
 * text, all read at the same position. Each row's picture is loaded by a background task started
 * from getView. The task decodes the image at the URL and falls back to a default drawable when
 * nothing comes back.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class orderListAdapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    /**
     * Sets the adapter's row count, so the other four lists need at least this many entries.
     */
    private final List<String> userName;

    private final List<String> images;
    private final List<String> timeStamp;
    private final List<String> phoneNumber;
    private final List<String> itemsOrdered;
    public orderListAdapter(Activity context, List<String> name, List<String> img, List<String> time, List<String> number, List<String> items) {
        super(context, R.layout.detail, name);
        this.activityContext = context;
        this.userName = name;
        this.images = img;
        this.timeStamp = time;
        this.phoneNumber = number;
        this.itemsOrdered = items;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.detail, null, true);

        ImageView userImg = (ImageView) rowView.findViewById(R.id.userImg);
        TextView userNameTV = (TextView) rowView.findViewById(R.id.userName);
        TextView userNumberTV = (TextView) rowView.findViewById(R.id.userNumber);
        TextView orderTimeTV = (TextView) rowView.findViewById(R.id.orderTime);
        TextView orderItemsTV = (TextView) rowView.findViewById(R.id.itemsCount);

        // A new download starts each time a row is built, including when a row scrolls back into
        // view. The task keeps the ImageView of the row it was started for.
        DownloadImageTask dl = new DownloadImageTask(userImg);
        dl.execute(images.get(position));

        userNameTV.setText(userName.get(position));
        userNumberTV.setText(phoneNumber.get(position));
        orderTimeTV.setText(timeStamp.get(position));
        orderItemsTV.setText(itemsOrdered.get(position));

        return rowView;
    }


    /**
     * Reads from the network off the UI thread in doInBackground, then sets the image on the UI
     * thread in onPostExecute.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream whether decoding succeeds or fails. Any
            // exception is logged and leaves the result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            // Null covers both a failed download and data that BitmapFactory could not decode.
            if(result == null){
                bmImage.setImageResource(R.drawable.userdefault);
            }
            else{
                bmImage.setImageBitmap(result);
            }

        }
    }
}
