/*
 * Shows order lines from parallel lists of quantity, name, add-on text, price and item id, one row
 * per name. Rows whose id appears in the unavailable-id list are drawn in grey text, and rows with
 * no add-on text hide both add-on views.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class issue_detail_listadapter extends ArrayAdapter<String> {
    Activity activityContext;
    ArrayList<String> itemQuantity;
    ArrayList<String> itemName;
    ArrayList<String> itemAddOn;
    ArrayList<String> itemPrice;
    ArrayList<String> itemIds;
    /**
     * Compared against itemIds by string equality, so both lists must use the same id format.
     */
    ArrayList<String> unavailableItemIds;
    public issue_detail_listadapter(Activity context, ArrayList<String> itemName, ArrayList<String> quantity, ArrayList<String> addon,
                              ArrayList<String> price, ArrayList<String> itemId, ArrayList<String> unavailableItemId) {
        super(context, R.layout.issue_order_items, itemName);
        this.activityContext = context;
        this.itemQuantity = quantity;
        this.itemName = itemName;
        this.itemAddOn = addon;
        this.itemPrice = price;
        this.itemIds = itemId;
        this.unavailableItemIds = unavailableItemId;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // Each call builds a fresh row, so hidden views and grey text never carry into other
        // positions, and no else branches are needed to reset them.
        View rowView = inflater.inflate(R.layout.issue_order_items, null, true);

        TextView quantityTextField = (TextView) rowView.findViewById(R.id.order_item_quantity);
        TextView nameTextField = (TextView) rowView.findViewById(R.id.order_item_name);
        TextView priceTextField = (TextView) rowView.findViewById(R.id.order_item_price);
        TextView addOnTextField = (TextView) rowView.findViewById(R.id.order_item_addon);
        TextView addOnLineTextField = (TextView) rowView.findViewById(R.id.addOnLine);

        // An empty string, not null, marks a line with no add-on, so every entry must be non-null.
        if (itemAddOn.get(position).equals("")) {
            addOnTextField.setVisibility(View.GONE);
            addOnLineTextField.setVisibility(View.GONE);
        }

        quantityTextField.setText(itemQuantity.get(position));
        nameTextField.setText(itemName.get(position));
        priceTextField.setText(itemPrice.get(position));
        addOnTextField.setText(itemAddOn.get(position));

        // For example, if itemIds holds "12" at this position and unavailableItemIds contains
        // "12", the quantity, name, price and add-on text all turn grey. The add-on line view
        // keeps its colour.
        if (unavailableItemIds.contains(itemIds.get(position))) {
            String greyColor = "#a8a8a8";
            quantityTextField.setTextColor(Color.parseColor(greyColor));
            nameTextField.setTextColor(Color.parseColor(greyColor));
            priceTextField.setTextColor(Color.parseColor(greyColor));
            addOnTextField.setTextColor(Color.parseColor(greyColor));

        }

        return rowView;
    }


}
