/*
 * Renders one row per ordered item, taking every column from separate lists that share positions
 * with itemName. A row can carry a section header and hides its add-on line when that line is
 * empty. All four texts are recoloured with one fixed colour when the user cancelled the whole
 * order or when the item's id is listed as unavailable.
 */
package co.bridera.ness.ness.bizOrdering;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.bridera.ness.ness.R;

import java.util.List;

public class order_detail_listadapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    private final List<String> itemName;
    private final List<String> itemQuantity;
    private final List<String> itemAddOn;
    private final List<String> itemPrice;
    private final List<String> unavailableItems;
    private final List<String> itemId;
    /**
     * Holds one entry per row: that row's index into sectionNames. An empty list turns headers
     * off.
     */
    private final List<Integer> startOfSection;
    private final List<String> sectionNames;
    private final Boolean userCanceled;

    public order_detail_listadapter(Activity context, List<String> itemName, List<String> itemQuantity, List<String> itemAddOn, List<String> itemPrice,Boolean userCanceled,
                                    List<String> unavailableItems, List<String> itemId, List<Integer> startOfSection, List<String> sectionNames) {
        // itemName is the backing list, so its size sets the row count and every other per-row
        // list must be at least that long.
        super(context, R.layout.order_items, itemName);
        this.activityContext = context;
        this.itemQuantity = itemQuantity;
        this.itemName = itemName;
        this.itemAddOn = itemAddOn;
        this.itemPrice = itemPrice;
        this.unavailableItems = unavailableItems;
        this.itemId = itemId;
        this.startOfSection = startOfSection;
        this.sectionNames = sectionNames;
        this.userCanceled = userCanceled;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.order_items, null, true);

        TextView quantity = (TextView) rowView.findViewById(R.id.order_item_quantity);
        TextView itemNameView = (TextView) rowView.findViewById(R.id.order_item_name);
        TextView itemPriceView = (TextView) rowView.findViewById(R.id.order_item_price);
        TextView itemAddOnView = (TextView) rowView.findViewById(R.id.order_item_addon);
        TextView touchLine = (TextView) rowView.findViewById(R.id.touchLine);
        TextView sectionName = (TextView) rowView.findViewById(R.id.order_section_name);


        // A header is shown on the first row and wherever the section index changes. For example,
        // startOfSection [0, 0, 1] with sections Drinks and Food puts Drinks above row 0 and Food
        // above row 2.
        if (startOfSection.size() > 0){
            if (position > 0) {
                if (startOfSection.get(position) != startOfSection.get(position - 1)) {
                    sectionName.setVisibility(View.VISIBLE);
                    sectionName.setText(sectionNames.get(startOfSection.get(position)));
                } else {
                    sectionName.setVisibility(View.GONE);
                }
            } else {
                sectionName.setVisibility(View.VISIBLE);
                // Row 0 always shows the first section name, whatever its own startOfSection entry
                // holds.
                sectionName.setText(sectionNames.get(0));
            }
        } else {
            sectionName.setVisibility(View.GONE);
        }

        // An empty add-on string hides both the add-on text and its connecting touchLine.
        if (itemAddOn.get(position).equals("")) {
            itemAddOnView.setVisibility(View.GONE);
            touchLine.setVisibility(View.GONE);
        }

        quantity.setText(itemQuantity.get(position));
        itemNameView.setText(itemName.get(position));
        itemPriceView.setText(itemPrice.get(position));
        itemAddOnView.setText(itemAddOn.get(position));

        // A cancelled order recolours every row; otherwise only rows whose itemId appears in
        // unavailableItems are recoloured.
        if (userCanceled || unavailableItems.contains(itemId.get(position))){
            quantity.setTextColor(Color.parseColor("#a8a8a8"));
            itemNameView.setTextColor(Color.parseColor("#a8a8a8"));
            itemPriceView.setTextColor(Color.parseColor("#a8a8a8"));
            itemAddOnView.setTextColor(Color.parseColor("#a8a8a8"));
        }

        return rowView;
    }




}
