/*
 * Shows the items of an order on the confirm-order screen. Each row holds quantity, name, price
 * and an optional add-on line, taken from four parallel lists by position. A row's remove button
 * calls back into the hosting activity with that row's position. The add-on views are hidden when
 * the add-on text is empty.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.bridera.ness.ness.search.confirm_order_viewController;

import java.util.List;

public class user_order_detail_listadapter extends ArrayAdapter<String> {
    private final List<String> itemQuantity;
    private final List<String> itemName;
    private final List<String> itemAddOn;
    private final List<String> itemPrice;
    private final Activity activityContext;

    /**
     * itemName sets the row count, so the other three lists need an entry at every position.
     */
    public user_order_detail_listadapter(Activity context, List<String> itemName, List<String> itemQuantity, List<String> itemAddOn, List<String> itemPrice) {
        super(context, R.layout.activity_user_order_detail_listadapter, itemName);

        this.activityContext = context;
        this.itemQuantity = itemQuantity;
        this.itemName = itemName;
        this.itemAddOn = itemAddOn;
        this.itemPrice = itemPrice;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.activity_user_order_detail_listadapter, null, true);

        TextView quantity = (TextView) rowView.findViewById(R.id.order_item_quantity);
        TextView name = (TextView) rowView.findViewById(R.id.order_item_name);
        TextView price = (TextView) rowView.findViewById(R.id.order_item_price);
        TextView addon = (TextView) rowView.findViewById(R.id.order_item_addon);
        TextView touchLine = (TextView) rowView.findViewById(R.id.touchLine);
        Button removeItem = (Button) rowView.findViewById(R.id.removeItem);
        // The application object is passed along with the position to the activity's
        // removeItemFromOrder.
        final globalOrderItem mApp = ((globalOrderItem) this.activityContext.getApplicationContext());
        removeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The cast requires the host activity to be a confirm_order_viewController; any
                // other host throws ClassCastException on click.
                final confirm_order_viewController confirmCont = (confirm_order_viewController) activityContext;
                confirmCont.removeItemFromOrder(position,mApp);
            }
        });

        // An empty add-on hides both the add-on text and its divider. Rows are never reused, so
        // visibility never needs resetting.
        if (itemAddOn.get(position).equals("")){
            addon.setVisibility(View.GONE);
            touchLine.setVisibility(View.GONE);
        }

        // For example, a quantity of "2" shows as "2x".
        quantity.setText(itemQuantity.get(position)+"x");
        name.setText(itemName.get(position));
        price.setText(itemPrice.get(position));
        addon.setText(itemAddOn.get(position));

        return rowView;

    }
}
