/*
 * Shows a list of strings, one row per string, with each row's name text view holding the string
 * at that position.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class deliveryOptionsAdapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    private final List<String> items;

    public deliveryOptionsAdapter(Activity context, List<String> items) {
        super(context, R.layout.order_items, items);
        this.activityContext = context;
        this.items = items;

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on each call and the passed-in recycled view is ignored, so the
        // row always shows the current item's text.
        final View rowView = inflater.inflate(R.layout.delivery_options_rows, null, true);

        final TextView itemText = (TextView) rowView.findViewById(R.id.name);
        itemText.setText(items.get(position));

        return rowView;
    }
}
