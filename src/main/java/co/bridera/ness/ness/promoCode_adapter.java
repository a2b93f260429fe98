/*
 * Renders credit-history rows from three parallel lists of title, description and time, which
 * promoCode fills before asking for a redraw. The title list sets the row count, so the other two
 * must be at least as long. Each call inflates a fresh row, so nothing from one position carries
 * over to another.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class promoCode_adapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    private final List<String> title;
    private final List<String> desc;
    private final List<String> time;

    public promoCode_adapter(Activity context, List<String> t, List<String> d, List<String> ti) {
        super(context, R.layout.menu_item, t);
        this.activityContext = context;
        this.title = t;
        this.desc = d;
        this.time = ti;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.activity_promocode_adapter, null, true);

        TextView titleTV = (TextView) rowView.findViewById(R.id.promoTitleTV);
        TextView descTV = (TextView) rowView.findViewById(R.id.promoDescTV);
        TextView timeTV = (TextView) rowView.findViewById(R.id.promoTimeTV);

        titleTV.setText(title.get(position));
        descTV.setText(desc.get(position));
        timeTV.setText(time.get(position));

        return rowView;
    }



}
