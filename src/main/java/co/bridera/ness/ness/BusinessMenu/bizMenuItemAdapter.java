/*
 * Builds each list row for a menu item from the application's item dictionary and loads the item's
 * picture in the background. getView takes the item id at the row's position and reads the name,
 * price, description and optional image link from that id's dictionary entry. It fills the text
 * views and starts a DownloadImageTask for the image view. The task fetches and decodes the image
 * off the UI thread, then either shows it or hides the image view when nothing could be decoded.
 */
package co.bridera.ness.ness.BusinessMenu;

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

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class bizMenuItemAdapter extends ArrayAdapter<String>{

    private final Activity activityContext;
    /**
     * The list passed in, not a copy, so ids added to or removed from it appear after
     * notifyDataSetChanged.
     */
    private final List<String> itemIdList;
    private globalOrderItem mApp;

    public bizMenuItemAdapter(Activity activityContext, List<String> itemIdList, globalOrderItem app) {
        super(activityContext, R.layout.menu_item, itemIdList);
        this.activityContext = activityContext;
        this.itemIdList = itemIdList;
        mApp = app;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on every call, so every call also starts a fresh image download
        // for that row.
        View rowView = inflater.inflate(R.layout.menu_item, null, true);

        ImageView imageView = (ImageView) rowView.findViewById(R.id.menu_item_image);
        TextView nameView = (TextView) rowView.findViewById(R.id.menu_item_name);
        TextView descripView = (TextView) rowView.findViewById(R.id.menu_item_descrip);
        TextView priceView = (TextView) rowView.findViewById(R.id.menu_item_price);

        String itemId = itemIdList.get(position);

        // The item's entry must hold name, price and descrip, because each value is turned into
        // text without a null check.
        String name = mApp.globalItemDictionary.get(itemId).get("name").toString();
        String price = mApp.globalItemDictionary.get(itemId).get("price").toString();
        String descrip = mApp.globalItemDictionary.get(itemId).get("descrip").toString();
        // With no imgLink the task receives an empty link; if opening it fails, the exception is
        // caught and the image view is hidden.
        String imgLink = "";
        if (mApp.globalItemDictionary.get(itemId).containsKey("imgLink")) {
            imgLink = mApp.globalItemDictionary.get(itemId).get("imgLink").toString();
        }
        new DownloadImageTask(imageView).execute(imgLink);

        nameView.setText(name);
        // GONE rather than INVISIBLE removes the space an empty description would take in the row.
        if (descrip.equals("")) {
            descripView.setVisibility(View.GONE);
        } else {
            descripView.setVisibility(View.VISIBLE);
            descripView.setText(descrip);
        }
        priceView.setText(price);

        return rowView;
    }

    /*
    downloads the image and, when done, sets it on the row's imageview;
    hides the imageview if the download fails
    */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Runs on a background thread and uses only the first url. Any failure, from a bad link to
         * a network error, is logged and leaves the result null; the stream is closed by
         * try-with-resources either way.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread with the background result. A null result hides the view and also
         * sets the default drawable, so that image is in place if the view is shown again.
         */
        protected void onPostExecute(Bitmap result) {
            if(result == null){
                bmImage.setVisibility(View.GONE);
                bmImage.setImageResource(R.drawable.defaultmenu);
            } else {
                bmImage.setVisibility(View.VISIBLE);
                bmImage.setImageBitmap(result);
            }
        }
    }
}
