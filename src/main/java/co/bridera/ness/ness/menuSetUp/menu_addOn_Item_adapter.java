/*
 * Draws each add-on row from three parallel lists it holds by reference: the name, the price text
 * and the selected flag at the same index. A selected row shows a blue check image and any other
 * row shows a square. The screen flips a flag in the shared list and calls notifyDataSetChanged to
 * update the icon.
 */
package co.bridera.ness.ness.menuSetUp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.bridera.ness.ness.R;

import java.util.List;

public class menu_addOn_Item_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;

    private final List<String> itemNameList;
    private final List<String> itemPriceList;
    private final List<Boolean> itemSelectedList;


    public menu_addOn_Item_adapter(Activity activityContext, List<String> itemNameList, List<String> itemPriceList, List<Boolean> itemSelectedList) {
        // The super constructor receives the name list, so the row count follows its size; the
        // price and flag lists must be at least that long.
        super(activityContext, R.layout.menu_addon_item_cell, itemNameList);
        this.activityContext = activityContext;
        this.itemNameList = itemNameList;
        this.itemPriceList = itemPriceList;
        this.itemSelectedList = itemSelectedList;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on every call and the recycled view is not reused. With a null
        // root, the attach flag has no effect.
        View addOnRowView= inflater.inflate(R.layout.menu_addon_item_cell, null, true);

        TextView addOnNameTextField = (TextView) addOnRowView.findViewById(R.id.addOn_item_name);
        TextView addOnPriceTextField = (TextView) addOnRowView.findViewById(R.id.addOn_item_price);
        ImageView selectedAddOnCheckmark = (ImageView) addOnRowView.findViewById(R.id.selected_addOn_checkmark);

        addOnNameTextField.setText(itemNameList.get(position));
        addOnPriceTextField.setText(itemPriceList.get(position));

        if (itemSelectedList.get(position)) {
            selectedAddOnCheckmark.setImageResource(R.drawable.bluecheck);
        }
        else {
            selectedAddOnCheckmark.setImageResource(R.drawable.square);
        }


        return addOnRowView;
    }
}
