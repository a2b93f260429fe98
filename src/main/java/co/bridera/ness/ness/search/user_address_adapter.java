/*
 * Shows a list of address strings, one per row, in the framework's single-line list item. getView
 * fills each row's text from the list passed to the constructor, so the adapter and its caller
 * share that list.
 */
package co.bridera.ness.ness.search;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One suggested address per row.
 */
public class user_address_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    private final ArrayList<String> addresses;

    public user_address_adapter(Activity context, ArrayList<String> addresses) {
        super(context, android.R.layout.simple_list_item_1, addresses);
        this.activityContext = context;
        this.addresses = addresses;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // The recycled view passed in is never reused, so every call inflates a new row.
        final View rowView = inflater.inflate(android.R.layout.simple_list_item_1, null, true);

        final TextView addressText = (TextView) rowView.findViewById(android.R.id.text1);
        addressText.setText(addresses.get(position));

        return rowView;
    }
}
