/*
 * Builds one list row per completed order from parallel lists that share an index: name, picture
 * URL, order time, reward points, whether points were already given, and a delivery flag. Each row
 * shows the name and order time. It shows a delivery icon when the flag is non-empty, and it
 * offers a reward button only while points are still owed. Pressing that button asks for
 * confirmation and then passes the row position to the hosting bizOrder activity. The row picture
 * is fetched from its URL by a background task, with a default drawable as the fallback.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.bridera.ness.ness.bizOrdering.bizOrder;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class completeListAdapter extends ArrayAdapter<String> {

private final Activity activityContext;
/**
 * userName is the list handed to the superclass, so its size sets the row count. Every other list
 * must hold at least as many entries, or get(position) throws.
 */
private final List<String> userName;
private final List<String> images;
private final List<String> orderedTime;
private final List<String> completedTime;
private final List<Integer> pointsList;
private final List<Boolean> pointsGiven;
private final List<String> isDelivery;

    public completeListAdapter(Activity activityContext, List<String> userName, List<String> images, List<String> orderedTime, List<String> completedTime, List<Integer> pointsList, List<Boolean> pointsGiven, List<String> isDelivery) {
        super(activityContext, R.layout.completed_detail, userName);
        this.activityContext = activityContext;
        this.userName = userName;
        this.images = images;
        this.orderedTime = orderedTime;
        this.completedTime = completedTime;
        this.pointsList = pointsList;
        this.pointsGiven = pointsGiven;
        this.isDelivery = isDelivery;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
    
        // A fresh row is inflated on every call and the recycled view argument is never reused.
        // Each rebuild of a row also starts a new image download.
        View rowView = activityContext.getLayoutInflater().inflate(R.layout.completed_detail, null, true);
        ImageView completedUserImg = (ImageView) rowView.findViewById(R.id.completedUserImg);
        TextView completeUserName = (TextView) rowView.findViewById(R.id.completeUserName);
        TextView completeTime = (TextView)rowView.findViewById(R.id.completeTime);
        Button giveRewardBtn = (Button) rowView.findViewById(R.id.giveReward);
        ImageView deliveryKid = (ImageView) rowView.findViewById(R.id.deliveryKid);

        // An empty string means no delivery and hides the icon. GONE also removes the icon's space
        // from the layout.
        if(isDelivery.get(position).equals("")){
            deliveryKid.setVisibility(View.GONE);
        }
        else{
            deliveryKid.setVisibility(View.VISIBLE);
        }

        // Zero points hides the button outright. Otherwise pointsGiven decides, so a row with 50
        // points and pointsGiven true also hides it.
        if(pointsList.get(position) == 0){
            giveRewardBtn.setVisibility(View.GONE);
        }
        else{
            if(pointsGiven.get(position)){
                giveRewardBtn.setVisibility(View.GONE);
            }
            else{
                giveRewardBtn.setVisibility(View.VISIBLE);
                // Captured as final for the listener. The dialog is built on this context, and the
                // confirm handler casts it to bizOrder, so the list must be shown inside that
                // activity or the cast throws ClassCastException.
                final Context context = parent.getContext();

                giveRewardBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The message embeds the row's points; for example, 50 gives "Add 50
                        // Reward Points?".
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        // set dialog message
                        alertDialogBuilder
                            .setMessage("Add " + pointsList.get(position)+ " Reward Points?")
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                // Only the row position crosses back to the activity. What gets
                                // saved depends on how the activity resolves that index.
                                public void onClick(DialogInterface dialog,int which) {
                                    ((bizOrder) context).saveRewardPoints(position);
                                }
                              })
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int which) {
                                    dialog.cancel();
                                }
                            });        
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();
                    }
                });
            }
           
        }

        completeUserName.setText(userName.get(position));
        completeTime.setText(orderedTime.get(position));
        // The download runs off the UI thread, and the image view is filled in only when it
        // finishes.
        new DownloadImageTask(completedUserImg).execute(images.get(position));

        return rowView;
    };


    /**
     * Loads one bitmap from a URL. The network read runs in doInBackground, and the view update
     * runs in onPostExecute on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // Only urls[0] is read. Try-with-resources closes the stream. Any failure, such as a
            // malformed URL or a network error, is logged and leaves the result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * A null bitmap, from a failed download or from data BitmapFactory cannot decode, shows
         * the userdefault drawable instead.
         */
        protected void onPostExecute(Bitmap result) {
            if(result == null){
                bmImage.setImageResource(R.drawable.userdefault);
            }
            else{
                bmImage.setImageBitmap(result);
            }
            
        }
    }
};
