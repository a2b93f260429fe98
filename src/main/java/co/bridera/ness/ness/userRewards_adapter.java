/*
 * Lists businesses in which the user holds stamps. Each row shows the business image, its name and
 * the stamp count, taken from three parallel lists at the same position. Every getView call
 * inflates a new row and starts a background download for that row's image. The download falls
 * back to a placeholder drawable when no bitmap is produced.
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

public class userRewards_adapter extends ArrayAdapter<String> {
    private final List<String> bizNameList;
    private final List<Integer> pointsList;
    private final List<String> imgLinkList;
    private final Activity activityContext;

    /**
     * bizNameList sets the row count, so pointsList and imgLinkList need at least as many entries.
     */
    public userRewards_adapter(Activity context, List<String> bizNameList, List<Integer> pointsList,List<String> imgLinkList) {
        super(context, R.layout.userrewards_adapter, bizNameList);

        this.activityContext = context;
        this.bizNameList = bizNameList;
        this.pointsList = pointsList;
        this.imgLinkList = imgLinkList;
    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is ignored, so each call also
        // starts a new download.
        View rowView = inflater.inflate(R.layout.userrewards_adapter, null, true);

        ImageView bizImg = (ImageView) rowView.findViewById(R.id.user_bizImg);
        TextView bizName = (TextView) rowView.findViewById(R.id.user_bizName);
        TextView points = (TextView) rowView.findViewById(R.id.user_points);

        new userRewards_adapter.DownloadImageTask(bizImg)
                .execute(imgLinkList.get(position));
        bizName.setText(bizNameList.get(position));
        // For example, 12 points shows "You have earned 12 stamps".
        points.setText("You have earned " + pointsList.get(position).toString() + " stamps");

        return rowView;

    }
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. Any exception is caught and logged, and then null is
         * returned.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream whether or not decoding succeeds.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result comes from a caught exception or from decodeStream failing to decode
            // the data; both show the placeholder.
            if (result == null) {
                bmImage.setImageResource(R.drawable.bizplaceholder);
            } else {
                bmImage.setImageBitmap(result);
            }
        }
    }
}
