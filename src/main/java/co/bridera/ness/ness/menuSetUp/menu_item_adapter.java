/*
 * Builds menu item rows showing a name, an optional description, a price and a picture fetched
 * from a link. Four parallel lists are read by position. getView inflates a new row each time and
 * starts a DownloadImageTask for the row's image link. The task fetches and decodes the image off
 * the UI thread, then shows the bitmap or hides the image view if nothing was decoded.
 */
package co.bridera.ness.ness.menuSetUp;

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

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class menu_item_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;

    private final List<String> itemNameList;
    private final List<String> itemDescripList;
    private final List<String> itemPriceList;
    private final List<String> imgLinkList;

    public menu_item_adapter(Activity activityContext, List<String> itemNameList, List<String> itemDescripList, List<String> itemPriceList, List<String> imgLinkList) {
        // The row count follows itemNameList; the other three lists must be at least as long.
        super(activityContext, R.layout.menu_item, itemNameList);
        this.activityContext = activityContext;
        this.itemNameList = itemNameList;
        this.itemDescripList = itemDescripList;
        this.itemPriceList = itemPriceList;
        this.imgLinkList = imgLinkList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.menu_item, null, true);

        ImageView itemImageView = (ImageView) rowView.findViewById(R.id.menu_item_image);
        TextView menuItemNameTextField = (TextView) rowView.findViewById(R.id.menu_item_name);
        TextView menuItemDescripTextField = (TextView) rowView.findViewById(R.id.menu_item_descrip);
        TextView menuItemPriceTextField = (TextView) rowView.findViewById(R.id.menu_item_price);
        // Each getView call starts its own download, so redrawing a row, as happens when
        // scrolling, fetches the image again.
        new menu_item_adapter.DownloadImageTask(itemImageView)
                .execute(imgLinkList.get(position));

        menuItemNameTextField.setText(itemNameList.get(position));

        // An empty description hides its text view so the row collapses; any other value is shown.
        if (itemDescripList.get(position).equals("")) {
            menuItemDescripTextField.setVisibility(View.GONE);
        }

        else {
            menuItemDescripTextField.setVisibility(View.VISIBLE);
            menuItemDescripTextField.setText(itemDescripList.get(position));
        }

        menuItemPriceTextField.setText(itemPriceList.get(position));


        return rowView;
    }

    /**
     * Carries the target ImageView from getView to onPostExecute, which runs on the UI thread
     * after the background fetch.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first argument is used; getView passes exactly one link.
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // The stream is closed automatically. Any exception, such as a malformed link or a
            // network or read failure, is logged and leaves the result null, and decodeStream also
            // returns null for undecodable data.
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
            // A null result hides the view; the default image is set but stays unseen while the
            // view is GONE.
            if (result == null) {
                bmImage.setVisibility(View.GONE);
                bmImage.setImageResource(R.drawable.defaultmenu);
            } else {
                bmImage.setVisibility(View.VISIBLE);
                bmImage.setImageBitmap(result);
            }
        }
    }
}
