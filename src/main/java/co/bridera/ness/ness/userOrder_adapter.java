/*
 * Builds the rows of a user's order history list from parallel lists indexed by position, mixing
 * month header rows with order rows. A row whose key is empty is a header that shows the text at
 * that position in the name list. For other rows the key looks up the order's status in statusDic,
 * which sets the status line's wording and colour. The other lists supply the name, date, ETA,
 * future pickup time, delivery address and completion flag. Each order row starts its own
 * background download of the business image.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.util.Map;

public class userOrder_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;

    private final List<String> bizNameList;
    private final List<String> etaList;
    private final List<String> dateList;
    private final List<String> imgLinkList;
    private final List<String> listKey;
    /**
     * Maps an order key to its status string; the row logic handles "new", "fail", "done" and
     * "cancel".
     */
    private final Map<String, String> statusDic;
    private final List<String> futureList;
    private final List<String> deliveryAddress;
    private final List<Boolean> orderCompleted;

    public userOrder_adapter(Activity context, List<String> bnList, List<String> elList, List<String> dList, Map<String, String> sDic,
                             List<String> imgList, List<String> lKeyList, List<String> fList, List<String> dAddress, List<Boolean> completedList) {
        super(context, R.layout.user_orders_adapter, bnList);
        activityContext = context;
        bizNameList  = bnList;
        dateList = dList;
        statusDic = sDic;
        etaList = elList;
        imgLinkList = imgList;
        listKey = lKeyList;
        futureList = fList;
        deliveryAddress = dAddress;
        orderCompleted = completedList;
    }

public View getView(int position, View view, ViewGroup parent) {
    View rowView;
    LayoutInflater layoutInf = activityContext.getLayoutInflater();
    // An empty key marks a month header row rather than an order, and that row reuses the name
    // list for the month label.
    if (listKey.get(position).equals("")){ // a month
        rowView = layoutInf.inflate(R.layout.user_orders_month_adapter, null, true);
        TextView monthTV = (TextView) rowView.findViewById(R.id.monthTV);
        monthTV.setText(bizNameList.get(position));

    } else {
        rowView = layoutInf.inflate(R.layout.user_orders_adapter, null, true);

        ImageView bizImageView = (ImageView) rowView.findViewById(R.id.user_order_bizImg);
        TextView bizNameTV = (TextView) rowView.findViewById(R.id.user_order_bizName);
        TextView qTV = (TextView) rowView.findViewById(R.id.user_order_quantity);
        TextView dateTV = (TextView) rowView.findViewById(R.id.user_order_time);
        ImageView deliveryLogo = (ImageView) rowView.findViewById(R.id.deliveryKid);

        // Each getView call starts a new download, so a row that is drawn again fetches its image
        // again.
        new DownloadImageTask(bizImageView).execute(imgLinkList.get(position));

        bizNameTV.setText(bizNameList.get(position));
        dateTV.setText(dateList.get(position));

        // The delivery icon shows only when the order has a delivery address.
        if (!deliveryAddress.get(position).equals(""))
            deliveryLogo.setVisibility(View.VISIBLE);
        else
            deliveryLogo.setVisibility(View.GONE);

        // A status outside the four handled values leaves the status text as the layout defines
        // it.
        if (statusDic.get(listKey.get(position)).equals("new")) {

            qTV.setText("Checking availability...");
            qTV.setTextColor(Color.parseColor("#f57547"));
        }
        else if (statusDic.get(listKey.get(position)).equals("fail")) {

            qTV.setText("Order not picked up");
            qTV.setTextColor(Color.parseColor("#DB3236"));
        } else if (statusDic.get(listKey.get(position)).equals("done")) {

            // A completed "done" order shows the completed text instead of any time.
            if (orderCompleted.get(position) == true) {

                qTV.setText("Order completed");
                qTV.setTextColor(Color.parseColor("#008040"));
            } else {

                // With no future time the ETA is shown, worded as pickup or delivery by whether an
                // address exists; otherwise the future time is shown as a pickup time, even for an
                // order with an address.
                if (futureList.get(position).equals("")) {
                    if (deliveryAddress.get(position).equals("")) {

                        qTV.setText("Pickup at " + etaList.get(position));
                    } else {

                        qTV.setText("Est. delivery at " + etaList.get(position));
                    }
                } else {

                    qTV.setText("Pickup at " + futureList.get(position));
                }
                qTV.setTextColor(Color.parseColor("#0080FF"));
            }
        } else if (statusDic.get(listKey.get(position)).equals("cancel")) {

            qTV.setText("Order canceled");
            qTV.setTextColor(Color.parseColor("#808080"));
        }
    }
    return rowView;
}

    /**
     * Loads one image from a URL off the main thread and places it in the given view; a failed
     * load falls back to a placeholder drawable.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // Any exception while opening or decoding is logged and leaves the result null, and
            // try-with-resources closes the stream either way; decodeStream also returns null for
            // data it cannot decode.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // Runs on the main thread after the download; a null result, from an error or
            // undecodable data, shows the bizplaceholder drawable.
            if (result == null)
                bmImage.setImageResource(R.drawable.bizplaceholder);
            else
                bmImage.setImageBitmap(result);
        }
    }
}
