package co.bridera.ness.ness;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Business profile options ("Printer Connect", "View Menu", ...), one label per row. The list is
 * the caller's own, so rows it appends show after notifyDataSetChanged.
 */
public class bizProfile_adapter extends ArrayAdapter<String> {

    public bizProfile_adapter(Activity context, ArrayList<String> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }
}
