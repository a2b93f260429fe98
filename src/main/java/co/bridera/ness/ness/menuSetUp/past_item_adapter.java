/*
 * Builds the rows of a list of previously ordered items, each row read from the map at the same
 * position in pastItems. Rows whose position appears in headerIndex also show a date header above
 * the item. Each row's quick-add button hands its position back to the hosting business_menu
 * activity. When a row has an image link, a background task fetches and decodes it and sets the
 * bitmap on that row once done.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.search.business_menu;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class past_item_adapter extends ArrayAdapter<String> {
    ArrayList<HashMap<String, Object>> pastItems;
    Activity activityContext;
    ArrayList<Integer> headerIndex;

    public past_item_adapter(Activity context,
                             ArrayList<HashMap<String, Object>> pastItems,
                             ArrayList<Integer> headerIndex,
                             ArrayList<String> pastFlags){
        // pastFlags sets only the row count; row content comes from pastItems, so pastItems needs
        // at least as many entries as pastFlags.
        super(context, R.layout.past_item, pastFlags);
        activityContext = context;
        this.pastItems = pastItems;
        this.headerIndex = headerIndex;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = null;
        // A new row is inflated on every call; the passed view is not reused.
        rowView = inflater.inflate(R.layout.past_item, null, true);
        // Each map must hold non-null values for displayDate, name, addOnDisplay, displayPrice and
        // imgLink, since every one is read through toString.
        HashMap<String, Object> item = pastItems.get(position);

        LinearLayout linearLayout = (LinearLayout) rowView.findViewById(R.id.headerLayout);
        // Headers appear only at listed positions; for example, headerIndex [0, 3] puts a date
        // above the first and fourth rows, each date taken from that row's own map.
        if (headerIndex.contains(position)){
            linearLayout.setVisibility(View.VISIBLE);
            TextView txtDate = (TextView) rowView.findViewById(R.id.menu_section_name);
            txtDate.setText(item.get("displayDate").toString());
        }
        else {
            // Rows not in headerIndex hide the whole header layout, so the item sits at the top of
            // the row.
            linearLayout.setVisibility(View.GONE);
        }

        ImageView imageView = (ImageView) rowView.findViewById(R.id.menu_item_image);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.menu_item_name);
        TextView txtDescrip = (TextView) rowView.findViewById(R.id.menu_item_descrip);
        TextView txtPrice = (TextView) rowView.findViewById(R.id.menu_item_price);

        Button btnQuickAdd = (Button) rowView.findViewById(R.id.quickAdd);

        // The listener captures this row's position, so the activity receives the index of the
        // pastItems entry shown in this row.
        btnQuickAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast succeeds only when the adapter was built with a business_menu activity;
                // with any other activity a click throws ClassCastException.
                business_menu custom = (business_menu) activityContext;
                custom.quickAddItem(position);
            }
        });

        txtTitle.setText(item.get("name").toString());

        // An empty add-on text hides the description line instead of showing a blank one.
        if (item.get("addOnDisplay").toString().equals(""))
            txtDescrip.setVisibility(View.GONE);
        else{
            txtDescrip.setVisibility(View.VISIBLE);
            txtDescrip.setText(item.get("addOnDisplay").toString());
        }
        txtPrice.setText(item.get("displayPrice").toString());
        // An empty link hides the image; any other value starts one download each time getView
        // builds this row.
        if (item.get("imgLink").toString().equals("")){
            imageView.setVisibility(View.GONE);
        }
        else {
            imageView.setVisibility(View.VISIBLE);
            new DownloadImageTask(imageView)
                    .execute(item.get("imgLink").toString());
        }
        return rowView;

    }

    /**
     * Decodes the first URL given to execute off the main thread, then sets the bitmap on the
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
            // Any failure while opening or decoding is logged and leaves the result null; the
            // stream is closed either way.
            try (InputStream in = new URL(urlDisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view with the image the layout gave it.
            if (result!=null)
                bmImage.setImageBitmap(result);
        }
    }
}
