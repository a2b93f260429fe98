/*
 * Renders each restaurant row from several parallel string lists that are all read at the same
 * position, so every list must be at least as long as the name list that sets the row count.
 * Position 0 with an empty username becomes an invite-a-friend row instead of a restaurant row. A
 * restaurant's image is loaded by a background task from the link at that position. A successful
 * download is stored in a map keyed by username, and later binds of that username read from the
 * map instead of downloading again. A failed download shows a placeholder drawable and leaves
 * nothing in the map, so the next bind tries again.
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
import java.util.HashMap;
import java.util.List;

public class restaurants_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    private final List<String> nameList;
    private final List<String> addressList;
    private final List<String> priceList;
    private final List<String> imgLinkList;
    private final List<String> categoriesList;
    private final List<String> distanceList;
    private final List<String> usernameList;
    /**
     * Filled only on the main thread by DownloadImageTask.onPostExecute and read in getView, and
     * it is never cleared while the adapter lives. Two rows with the same username share one
     * cached image even if their image links differ.
     */
    private HashMap<String, Bitmap> imgDic = new HashMap<>();

    public restaurants_adapter(Activity context, List<String> name, List<String> address, List<String> price, List<String> imgLink, List<String> categories, List<String> distance, List<String> username) {
        // The name list becomes the adapter's backing data, so getCount is nameList.size() and
        // every other list is indexed up to that size.
        super(context, R.layout.restaurants, name);

        this.activityContext = context;
        this.nameList = name;
        this.addressList = address;
        this.priceList = price;
        this.imgLinkList = imgLink;
        this.categoriesList = categories;
        this.distanceList = distance;
        this.usernameList = username;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        LayoutInflater inflater = activityContext.getLayoutInflater();

        // Only the first row can become the invite row, and only when its username is empty; an
        // empty username at any later position is still drawn as a restaurant.
        if ((position == 0) && (usernameList.get(position).equals(""))) {
            // convertView is never reused, so each call inflates a new view and no state carries
            // over from an earlier row.
            view = inflater.inflate(R.layout.invite_friend, null, true);
        } else {
            view = inflater.inflate(R.layout.restaurants, null, true);

            ImageView imageView = (ImageView) view.findViewById(R.id.restaurant_image);
            TextView restaurantName = (TextView) view.findViewById(R.id.restaurant_name);
            TextView restaurantAddress = (TextView) view.findViewById(R.id.restaurant_address);
            TextView restaurantDistance = (TextView) view.findViewById(R.id.restaurant_distance);
            TextView restaurantPrice = (TextView) view.findViewById(R.id.restaurant_price);
            TextView restaurantCategories = (TextView) view.findViewById(R.id.restaurant_categories);

            // On a cache miss the image view is left empty until the task finishes; rebinding the
            // row before then starts another download for the same username.
            if (imgDic.get(usernameList.get(position)) == null) {
                new DownloadImageTask(imageView, usernameList.get(position)).execute(imgLinkList.get(position));
            } else {
                imageView.setImageBitmap(imgDic.get(usernameList.get(position)));
            }

            restaurantName.setText(nameList.get(position));
            restaurantAddress.setText(addressList.get(position));
            restaurantPrice.setText(priceList.get(position));
            restaurantCategories.setText(categoriesList.get(position));

            // An empty distance hides the field entirely rather than showing a blank line.
            if (distanceList.get(position).equals("")) {
                restaurantDistance.setVisibility(View.GONE);
            } else {
                restaurantDistance.setVisibility(View.VISIBLE);
                restaurantDistance.setText(distanceList.get(position));
            }
        }
        return view;
    }

    /**
     * Fetches one bitmap off the main thread and applies it on the main thread, remembering which
     * image view and which username it was started for.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String biz;

        public DownloadImageTask(ImageView bmImage, String biz) {
            this.bmImage = bmImage;
            this.biz = biz;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // Any failure, such as a malformed URL or a network error, is logged and leaves the
            // result null; decodeStream also returns null for data it cannot decode.
            try {
                InputStream in = new URL(urldisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result shows the placeholder and is not cached, so a later bind retries the
            // download.
            if (result == null) {
                bmImage.setImageResource(R.drawable.bizplaceholder);
            } else {
                // Cached under the username, not the URL, matching the lookup in getView.
                imgDic.put(biz, result);
                bmImage.setImageBitmap(result);
            }
        }
    }
}
