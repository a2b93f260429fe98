/*
 * Builds the rows of a menu list from five parallel string lists that share one index. A row whose
 * section-name entry is non-empty becomes a section header showing only that name. Any other row
 * shows an item's name, description, price and image, and hides the description or image when its
 * entry is empty. Images load through a background task that fetches the link and sets the decoded
 * bitmap on that row's image view once it finishes.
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

public class menu_section_item_adapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    /**
     * The superclass takes its row count from this list, so every other list needs at least as
     * many entries; otherwise a lookup at a higher position throws IndexOutOfBoundsException.
     */
    private final List<String> itemNameList;
    private final List<String> itemDescripList;
    private final List<String> itemPriceList;
    private final List<String> imgLinkList;
    private final List<String> secNameList;


    public menu_section_item_adapter(Activity context,List<String> itemNameList,
                                     List<String> itemDescripList, List<String> itemPriceList,
                                     List<String> imgLinkList,List<String> secNameList){
        super(context, R.layout.menu_item, itemNameList);
        activityContext = context;
        this.itemNameList = itemNameList;
        this.itemDescripList = itemDescripList;
        this.itemPriceList = itemPriceList;
        this.imgLinkList = imgLinkList;
        this.secNameList = secNameList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = null;
        // Header and item rows come from different layouts, and a new row is inflated on every
        // call; the passed view is not reused.
        if(!secNameList.get(position).equals("")) {
            rowView = inflater.inflate(R.layout.menu_item_header, null, true);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.menu_section_name);
            txtTitle.setText(secNameList.get(position));
        }
        else {
            // Item rows read the name, description, price and link entries at this position;
            // header rows read only the section name.
            rowView = inflater.inflate(R.layout.menu_item, null, true);

            ImageView imageView = (ImageView) rowView.findViewById(R.id.menu_item_image);
            TextView txtTitle = (TextView) rowView.findViewById(R.id.menu_item_name);
            TextView txtDescrip = (TextView) rowView.findViewById(R.id.menu_item_descrip);
            TextView txtPrice = (TextView) rowView.findViewById(R.id.menu_item_price);

            // An empty link hides the image view so the text takes its space; any other value
            // starts one download each time getView builds this row.
            if (imgLinkList.get(position).equals("")){
                imageView.setVisibility(View.GONE);
            }
            else {
                imageView.setVisibility(View.VISIBLE);
                new DownloadImageTask(imageView)
                        .execute(imgLinkList.get(position));
            }
            txtTitle.setText(itemNameList.get(position));
            // An empty description hides its line, so a row with no description shows only name,
            // image and price.
            if (itemDescripList.get(position).equals(""))
                txtDescrip.setVisibility(View.GONE);
            else{
                txtDescrip.setVisibility(View.VISIBLE);
                txtDescrip.setText(itemDescripList.get(position));
            }
            txtPrice.setText(itemPriceList.get(position));
        }
        return rowView;
    }

    /**
     * Decodes the first URL given to execute off the main thread, then hands the bitmap to the
     * stored view back on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap mIcon11 = null;
            // Any failure while opening or decoding is logged and leaves the result null;
            // try-with-resources closes the stream either way.
            try (InputStream in = new URL(urlDisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result, from a failed fetch or undecodable data, leaves the view showing
            // whatever image the layout gave it.
            if (result!=null)
                bmImage.setImageBitmap(result);
        }
    }
}
