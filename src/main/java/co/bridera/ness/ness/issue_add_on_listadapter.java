/*
 * Builds rows for a list of add-ons and their prices, where the final position is not an add-on
 * but a row holding a button. Selection is read from a list of chosen positions that the caller
 * also holds, so the caller can change it and redraw.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class issue_add_on_listadapter extends ArrayAdapter<String> {
    Activity activityContext;
    ArrayList<String> itemAddOn;
    ArrayList<String> itemAddOnPrice;
    /**
     * Holds row positions, not add-on names, so reordering the add-on list changes which rows
     * appear checked.
     */
    ArrayList<Integer> selected;
    public issue_add_on_listadapter(Activity context, ArrayList<String> addon, ArrayList<String> addonPrice, ArrayList<Integer> selected_addons) {
        super(context, R.layout.issue_order_addons, addon);
        this.activityContext = context;
        this.itemAddOn = addon;
        this.itemAddOnPrice = addonPrice;
        this.selected = selected_addons;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // The last index is always the button row. With four names, positions 0 to 2 show add-ons
        // and position 3 shows the button, so the last name and price are never displayed. An
        // empty list never gets here because its row count is zero.
        if (position == itemAddOn.size() - 1) {
            // Show a button
            View rowView = inflater.inflate(R.layout.issue_order_addon_button, null, true);
            return rowView;

        } else {
            View rowView = inflater.inflate(R.layout.issue_order_addons, null, true);
            TextView addOnTextField = (TextView) rowView.findViewById(R.id.add_on_name);
            TextView addOnPriceTextField = (TextView) rowView.findViewById(R.id.add_on_price);
            ImageView selected_Img = (ImageView) rowView.findViewById(R.id.selectedImg);
            Button confirmButton = (Button) rowView.findViewById(R.id.confirmButton);

            addOnTextField.setText(itemAddOn.get(position));
            addOnPriceTextField.setText(itemAddOnPrice.get(position));

            // The int position is boxed to Integer, and contains compares by value, so position 2
            // matches a stored 2.
            if (selected.contains(position)) {
                // selected
                selected_Img.setImageResource(R.drawable.bluecheck);
            } else {
                // not selected
                selected_Img.setImageResource(R.drawable.button_border);
            }

            return rowView;
        }
    }


}
