/*
 * Adapter for a menu item's detail list, where every list is indexed by adapter position and the
 * add-on name list sets the row count. Position 0 is a title row whose image is downloaded off the
 * UI thread. The last four positions are fixed rows: a requests header, a requests text box, a
 * quantity header and a quantity stepper. Positions in between are either add-on section headers
 * or option rows, told apart by an empty name. The chosen quantity and the latest requests
 * EditText are held in public static fields that the constructor resets.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.bridera.ness.ness.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The per-position lists run parallel to the name list, so each must be at least as long as it, or
 * getView throws for the missing index.
 */
public class menu_item_addOn_selection extends ArrayAdapter<String> {
    /**
     * Per position, true marks a required section header, which shows "Select N" and the required
     * label; false shows "Select up to N".
     */
    private final List<Boolean> requiredNumList;
    private final List<String> addOnNameList;
    /**
     * Indexed by section number, not by position; each inner list holds the ids of that section's
     * chosen options.
     */
    private final List<List<String>> addOnSelectionList;
    private final List<String> addOnOptionsList;
    private final List<String> addOnPricingList;
    private final List<String>selectionTypeList;
    private final List<String> allIdsList;
    /**
     * Maps each option row's position to its section number in addOnSelectionList.
     */
    private final List<Integer> belongToSecList;
    private final Activity activityContext;
    /**
     * Reassigned each time the requests row is inflated, so it always points at the most recently
     * created EditText. The constructor clears it, so an item whose requests row was never shown
     * has no request.
     */
    public static EditText specialRequestEditText;
    /**
     * Static, so it is shared by every instance; the stepper never lets it fall below 1.
     */
    public static Integer quant = 1;
    private final String itemNameString;
    private final String itemDescripString;
    private final String itemPriceString;
    private final String itemImgLink;



    /**
     * The name list goes to super, so its size is the number of rows. Resetting the statics keeps
     * a previous item's quantity and request box from carrying over to this one.
     */
    public menu_item_addOn_selection(Activity context,List<String> addOnName, List<String> addOnOptions, List<String> addOnPricing, List<List<String>> addOnSelection,List<Boolean> requiredNumList,List<String> selectionTypes, List<String> allIds,List<Integer> belongTo,String itemName, String itemDescription, String price, String itemImgLink) {
        super(context, R.layout.menu_item_addon_selection_adapter, addOnName);

        this.activityContext = context;
        this.addOnNameList = addOnName;
        this.addOnSelectionList = addOnSelection;
        this.addOnOptionsList = addOnOptions;
        this.addOnPricingList = addOnPricing;
        this.requiredNumList = requiredNumList;
        this.selectionTypeList = selectionTypes;
        this.allIdsList = allIds;
        this.itemNameString = itemName;
        this.itemDescripString = itemDescription;
        this.itemPriceString = price;
        this.itemImgLink = itemImgLink;
        this.belongToSecList = belongTo;
        quant = 1;
        specialRequestEditText = null;

    }

    /**
     * A fresh row is inflated on every call, since the recycled view is ignored. Position 0 is
     * tested before the tail positions. For example, with 10 names, 6 is the requests header, 7
     * the requests box, 8 the quantity header, 9 the stepper, and 1 to 5 are add-on rows.
     */
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();


        if(position==0){
            View rowView = inflater.inflate(R.layout.menu_item_title, null, true);
            TextView nameTextView=(TextView) rowView.findViewById(R.id.menu_item_name);
            nameTextView.setText(itemNameString);
            TextView descripTextView=(TextView) rowView.findViewById(R.id.menu_item_descrip);
            // An empty description hides its view rather than showing a blank line.
            if(itemDescripString.equals("")){
                descripTextView.setVisibility(View.GONE);
            }else{
                descripTextView.setText(itemDescripString);
            }
            TextView priceTextView=(TextView) rowView.findViewById(R.id.menu_item_price);
            priceTextView.setText(itemPriceString);
            ImageView addOnImageView = (ImageView) rowView.findViewById(R.id.menu_item_image);
            // With no image link the image view is hidden; otherwise the download task fills it in
            // later.
            if(itemImgLink.equals("")){
                addOnImageView.setVisibility(View.GONE);
            }else{
                addOnImageView.setVisibility(View.VISIBLE);
                new DownloadImageTask(addOnImageView)
                        .execute(itemImgLink);
            }


            return rowView;
        }else if(position==this.addOnNameList.size()-4){

            View rowView = inflater.inflate(R.layout.menu_item_addon_selection_adapter, null, true);
            TextView textView = (TextView) rowView.findViewById(R.id.addOnName);
            TextView requiredLabel = (TextView) rowView.findViewById(R.id.requiredLabel);
            TextView numberOfSelections = (TextView) rowView.findViewById(R.id.selections);
            textView.setText("Additional Requests");
            requiredLabel.setVisibility(View.GONE);
            numberOfSelections.setVisibility(View.GONE);


            return rowView;
        }else if(position==this.addOnNameList.size()-3){
            View rowView = inflater.inflate(R.layout.menu_item_requests, null, true);
            // Each time this row is inflated, the static is repointed at the new EditText.
            this.specialRequestEditText = (EditText) rowView.findViewById(R.id.requestsEditText);
            return rowView;
        }else if(position==this.addOnNameList.size()-2){
            View rowView = inflater.inflate(R.layout.menu_item_addon_selection_adapter, null, true);
            TextView textView = (TextView) rowView.findViewById(R.id.addOnName);
            TextView requiredLabel = (TextView) rowView.findViewById(R.id.requiredLabel);
            TextView numberOfSelections = (TextView) rowView.findViewById(R.id.selections);
            textView.setText("Quantity");
            requiredLabel.setVisibility(View.GONE);
            numberOfSelections.setVisibility(View.GONE);


            return rowView;
        }else if(position==this.addOnNameList.size()-1){//quantity
            View rowView = inflater.inflate(R.layout.menu_item_quantity, null, true);
            final TextView quantity_tv = (TextView) rowView.findViewById(R.id.item_quantity);
            ImageView increase = (ImageView) rowView.findViewById(R.id.increase_item_count);
            final ImageView decrease = (ImageView) rowView.findViewById(R.id.decrease_item_count);
            // Showing the static value means a stepper re-inflated after scrolling keeps the
            // running count.
            quantity_tv.setText(quant.toString());

            increase.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quant += 1;
                    quantity_tv.setText(quant.toString());
                    // After any increase the count is above 1, so the minus icon switches to its
                    // active look.
                    decrease.setImageResource(R.drawable.minusquantitycolor);
                }
            });

            decrease.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Quantity has a floor of 1; pressing minus at 1 does nothing.
                    if(quant>1){
                        quant -=1;
                        quantity_tv.setText(quant.toString());
                        // Dropping back to 1 greys the minus icon, since no further decrease is
                        // possible.
                        if(quant==1){
                            decrease.setImageResource(R.drawable.minusquantitygray);
                        }

                    }

                }
            });


            return rowView;
        }else if(this.addOnNameList.get(position).equals("")){//means the option has no name, so it is the option selection type and not the type of add on
            View rowView = inflater.inflate(R.layout.menu_item_addon_options_adapter, null, true);
            ImageView addOnImageView = (ImageView) rowView.findViewById(R.id.selection_img);
            TextView optionTextView = (TextView) rowView.findViewById(R.id.selection_textview);
            TextView addOnPrice = (TextView) rowView.findViewById(R.id.add_on_price);
            // The option's id, not its display text, is what gets looked up among the section's
            // selections.
            String option = allIdsList.get(position);
            Integer addOnSectionIndex = belongToSecList.get(position);

            // An option is shown as selected when its id appears in the selection list of the
            // section it belongs to.
            if(addOnSelectionList.get(addOnSectionIndex).contains(option)){
                addOnImageView.setBackgroundResource(R.drawable.selectedfree);
            }else{
                addOnImageView.setBackgroundResource(R.drawable.unfillcircle);
            }

            // An empty price string hides the price label, so free options show no price.
            if(addOnPricingList.get(position).equals("")){
                addOnPrice.setVisibility(View.GONE);
            }else{
                addOnPrice.setVisibility(View.VISIBLE);
                addOnPrice.setText(addOnPricingList.get(position));
            }


            optionTextView.setText(addOnOptionsList.get(position));

            return rowView;

        }else{
            View rowView = inflater.inflate(R.layout.menu_item_addon_selection_adapter, null, true);
            TextView textView = (TextView) rowView.findViewById(R.id.addOnName);
            TextView requiredLabel = (TextView) rowView.findViewById(R.id.requiredLabel);
            TextView numberOfSelections = (TextView) rowView.findViewById(R.id.selections);

            // The Boolean is unboxed for the comparison, so a null entry here would throw. When
            // required, "triple" gives 3, "double" gives 2 and any other type gives 1.
            if(requiredNumList.get(position)==true){
                if(selectionTypeList.get(position).equals("triple")){
                    numberOfSelections.setText("Select 3");
                }else if(selectionTypeList.get(position).equals("double")){
                    numberOfSelections.setText("Select 2");
                }else{
                    numberOfSelections.setText("Select 1");
                }
                requiredLabel.setVisibility(View.VISIBLE);
            }else{

                // For optional sections, "multiple" hides the count entirely. A type matching none
                // of these branches leaves the count text as the inflated layout set it.
                if(selectionTypeList.get(position).equals("triple")){
                    numberOfSelections.setText("Select up to 3");
                }else if(selectionTypeList.get(position).equals("double")){
                    numberOfSelections.setText("Select up to 2");
                }else if(selectionTypeList.get(position).equals("single")){
                    numberOfSelections.setText("Select up to 1");
                }else if(selectionTypeList.get(position).equals("multiple")){

                    numberOfSelections.setVisibility(View.GONE);
                }
                requiredLabel.setVisibility(View.GONE);
            }
            //handles UI for each addOn Item

            textView.setText((addOnNameList.get(position)));

            return rowView;
        }

    }

    /**
     * Loads a bitmap from a URL on a background thread, then sets it on the given ImageView back
     * on the UI thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // The stream is closed by try-with-resources. Any failure, such as a bad URL or a
            // network error, is logged and leaves the result null.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result falls back to the default menu drawable. That covers both a failed
            // download and data that BitmapFactory could not decode.
            if(result==null){
                bmImage.setImageResource(R.drawable.defaultmenu);
            }else{
                bmImage.setImageBitmap(result);
            }

        }
    }
}
