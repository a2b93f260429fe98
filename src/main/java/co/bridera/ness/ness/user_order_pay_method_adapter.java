/*
 * Renders a single-choice list for either payment method or order method, chosen by pageType.
 * Position 0 is always a header whose title depends on pageType. Every later position shows an
 * option with a filled or empty circle taken from selectionsList. Order-method rows also show an
 * estimated time. A new row is inflated on each call, so the state shown always matches the lists
 * at that moment.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class user_order_pay_method_adapter extends ArrayAdapter<String> {
    private final List<String> optionsList;
    /**
     * Parallel to optionsList; true marks the option drawn as selected.
     */
    private final List<Boolean> selectionsList;
    private final List<String> estimateTimeList;
    private final Activity activityContext;
    /**
     * 0 means payment method; any other value means order method.
     */
    private Integer pageType;

    public user_order_pay_method_adapter(Activity context, List<String> optionsList, List<Boolean> selectionsList, Integer pageType, List<String> estimateTimeList) {
        // optionsList sets the row count. Position 0 becomes the header, so the option text at
        // index 0 is never shown.
        super(context, R.layout.activity_user_order_detail_listadapter, optionsList);

        this.activityContext = context;
        this.optionsList = optionsList;
        this.selectionsList = selectionsList;
        this.pageType = pageType;
        this.estimateTimeList = estimateTimeList;

    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        if (position == 0) {
            View rowView = inflater.inflate(R.layout.place_order_header, null, true);
            TextView title = (TextView) rowView.findViewById(R.id.title_textview);
            if (pageType == 0) {
                title.setText("Select Payment Method");
            } else {
                title.setText("Select Order Method");
            }
            return rowView;

        } else {

            // Payment rows show only the option and its selection mark.
            if (pageType == 0) {
                View rowView = inflater.inflate(R.layout.pay_method_rows, null, true);
                ImageView selection_img = (ImageView) rowView.findViewById(R.id.selection_img);
                TextView selection_textview = (TextView) rowView.findViewById(R.id.selection_textview);
                if (selectionsList.get(position)) {
                    selection_img.setBackgroundResource(R.drawable.selectedfree);
                } else {
                    selection_img.setBackgroundResource(R.drawable.unfillcircle);
                }
                selection_textview.setText(optionsList.get(position));
                return rowView;
            } else {
                View rowView = inflater.inflate(R.layout.order_method_rows, null, true);
                ImageView selection_img = (ImageView) rowView.findViewById(R.id.selection_img);
                TextView selection_textview = (TextView) rowView.findViewById(R.id.selection_textview);
                // estimateTimeList is read only for order-method rows and needs an entry at each
                // such position.
                TextView estimate = (TextView) rowView.findViewById(R.id.estimate);
                if (selectionsList.get(position)) {
                    selection_img.setBackgroundResource(R.drawable.selectedfree);
                } else {
                    selection_img.setBackgroundResource(R.drawable.unfillcircle);
                }
                selection_textview.setText(optionsList.get(position));
                estimate.setText(estimateTimeList.get(position));
                return rowView;
            }
        }
    }

}
