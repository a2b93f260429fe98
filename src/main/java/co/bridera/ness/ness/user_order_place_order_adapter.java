/*
 * Builds the rows of the place-order screen from parallel option and selection lists, choosing one
 * of three layouts per position. A row whose selection is empty becomes a free-text delivery note.
 * Its text is kept in the static optDelivery, so it survives re-inflation and new adapter
 * instances. A row whose option is "Driver Tip" shows four tip segments: the one whose label
 * matches the current selection is highlighted, and clicks report the amount to the place_order
 * activity through changeTipAmount. The activity then supplies updated lists. Every other row is a
 * plain label and value, and when futureDeliveryErrorVal is true the second-to-last row is drawn
 * in red.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import co.bridera.ness.ness.search.place_order;

import java.util.ArrayList;
import java.util.List;

public class user_order_place_order_adapter extends ArrayAdapter<String> {
    private final List<String> optionsList;
    private final List<String> selectionsList;
    private final Activity activityContext;
    /**
     * Needs at least four entries whenever a "Driver Tip" row is shown, because indexes 0 to 3 are
     * read directly.
     */
    private ArrayList<String> tipsList;
    private Boolean futureDeliveryErrorVal;
    /**
     * Static so the typed delivery note outlives any single row or adapter; each newly inflated
     * field is filled from it.
     */
    public static String optDelivery = "";

    /**
     * tipOption is a raw ArrayList, assigned without a check to the String list.
     */
    public user_order_place_order_adapter(Activity context, List<String> optionsList, List<String> selectionsList, Boolean futureDeliveryErrorVal, ArrayList tipOption) {
        super(context, R.layout.activity_user_order_detail_listadapter, optionsList);

        this.activityContext = context;
        this.optionsList = optionsList;
        this.selectionsList = selectionsList;
        this.futureDeliveryErrorVal = futureDeliveryErrorVal;
        this.tipsList = tipOption;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView;
        // The empty-selection check comes first, so an empty selection always gives the delivery
        // field, even for the "Driver Tip" option.
        if (selectionsList.get(position).equals("")) {
            rowView = inflater.inflate(R.layout.place_order_row_delivery, null, true);
            EditText optionalDelivery = (EditText) rowView.findViewById(R.id.optDelivery);
            optionalDelivery.setText(this.optDelivery);

            optionalDelivery.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Only non-empty text is stored. Deleting "ab" one character at a time leaves
                    // optDelivery as "a", because the final empty text is skipped.
                    if (charSequence.length() != 0) {
                        user_order_place_order_adapter.optDelivery = charSequence.toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

        } else if (optionsList.get(position).equals("Driver Tip")) {
            rowView = inflater.inflate(R.layout.place_order_tip, null, true);
            TextView option_textview = (TextView) rowView.findViewById(R.id.option_textview);
            TextView selection_textview = (TextView) rowView.findViewById(R.id.selection_textview);
            // getContext returns the activity passed to the constructor; the click handlers cast
            // it to place_order.
            final Context context = this.getContext();
            TextView tip0 = (TextView) rowView.findViewById(R.id.segment0);
            TextView tip1 = (TextView) rowView.findViewById(R.id.segment1);
            TextView tip2 = (TextView) rowView.findViewById(R.id.segment2);
            TextView tip3 = (TextView) rowView.findViewById(R.id.segment3);
            option_textview.setText(optionsList.get(position));
            selection_textview.setText(selectionsList.get(position));
            tip0.setText(tipsList.get(0));
            tip1.setText(tipsList.get(1));
            tip2.setText(tipsList.get(2));
            tip3.setText(tipsList.get(3));
            // The selection is matched to a segment by string equality against the first three
            // labels in order. The matching segment is set selected with white text, and the
            // others are deselected with the other color.
            if (selectionsList.get(position).equals(tipsList.get(0))) {
                tip0.setSelected(true);
                tip0.setTextColor(Color.parseColor("#FFFFFF"));
                tip1.setTextColor(Color.parseColor("#F77043"));
                tip1.setSelected(false);
                tip2.setTextColor(Color.parseColor("#F77043"));
                tip2.setSelected(false);
                tip3.setTextColor(Color.parseColor("#F77043"));
                tip3.setSelected(false);
            } else if (selectionsList.get(position).equals(tipsList.get(1))) {
                tip0.setTextColor(Color.parseColor("#F77043"));
                tip0.setSelected(false);
                tip1.setSelected(true);
                tip1.setTextColor(Color.parseColor("#FFFFFF"));
                tip2.setTextColor(Color.parseColor("#F77043"));
                tip2.setSelected(false);
                tip3.setTextColor(Color.parseColor("#F77043"));
                tip3.setSelected(false);
            } else if (selectionsList.get(position).equals(tipsList.get(2))) {
                tip0.setTextColor(Color.parseColor("#F77043"));
                tip0.setSelected(false);
                tip1.setTextColor(Color.parseColor("#F77043"));
                tip1.setSelected(false);
                tip2.setSelected(true);
                tip2.setTextColor(Color.parseColor("#FFFFFF"));
                tip3.setTextColor(Color.parseColor("#F77043"));
                tip3.setSelected(false);
            } else {
                tip0.setTextColor(Color.parseColor("#F77043"));
                tip0.setSelected(false);
                tip1.setTextColor(Color.parseColor("#F77043"));
                tip1.setSelected(false);
                tip2.setSelected(false);
                tip2.setTextColor(Color.parseColor("#F77043"));
                tip3.setSelected(true);
                tip3.setTextColor(Color.parseColor("#FFFFFF"));
            }
            tip0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((place_order) context).changeTipAmount(tipsList.get(0));
                }
            });
            tip1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((place_order) context).changeTipAmount(tipsList.get(1));
                }
            });
            tip2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((place_order) context).changeTipAmount(tipsList.get(2));
                }
            });
            // The last segment reports "0.0" rather than its own label tipsList[3].
            tip3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((place_order) context).changeTipAmount("0.0");
                }
            });
        } else {
            rowView = inflater.inflate(R.layout.place_order_rows, null, true);
            TextView option_textview = (TextView) rowView.findViewById(R.id.option_textview);
            TextView selection_textview = (TextView) rowView.findViewById(R.id.selection_textview);
            option_textview.setText(optionsList.get(position));
            selection_textview.setText(selectionsList.get(position));
            // With six rows and the flag set, position 4 turns red. Both branches set colors
            // explicitly, so every row gets a definite color.
            if (futureDeliveryErrorVal && position == (selectionsList.size() - 2)) {
                option_textview.setTextColor(Color.RED);
                selection_textview.setTextColor(Color.RED);
            } else {
                option_textview.setTextColor(Color.GRAY);
                selection_textview.setTextColor(Color.BLACK);
            }
        }

        return rowView;

    }

}
