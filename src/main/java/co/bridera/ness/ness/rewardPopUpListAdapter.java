/*
 * Draws one row per reward, showing its cost, its description and a checked or unchecked icon,
 * from three parallel lists that rewardPopUp owns and mutates. After toggling a flag, the activity
 * calls notifyDataSetChanged, and the rows are redrawn from the current list contents.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class rewardPopUpListAdapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    private final List<Integer> point;
    private final List<String> description;
    private final List<Boolean> select;

    public rewardPopUpListAdapter(Activity context, List<Integer> points, List<String> descriptions, List<Boolean> selects) {
        // The description list backs the adapter and sets the row count, so the cost and flag
        // lists must be at least as long.
        super(context, R.layout.activity_reward_pop_up_cell, descriptions);

        this.activityContext = context;
        this.point = points;
        this.description = descriptions;
        this.select = selects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a fresh row and ignores convertView.
        View view = activityContext.getLayoutInflater().inflate(R.layout.activity_reward_pop_up_cell, null, true);

        ImageView rewardSelected = view.findViewById(R.id.rewardSelected);
        TextView costDescription = view.findViewById(R.id.costDescription);
        TextView pointCost = view.findViewById(R.id.pointCost);

        pointCost.setText(point.get(position).toString());
        costDescription.setText(description.get(position));
        // The flag is unboxed, so a null entry would throw; rewardPopUp only ever stores true or
        // false.
        if (select.get(position) == true) {
            rewardSelected.setImageResource(R.drawable.bluecheck);
        } else {
            rewardSelected.setImageResource(R.drawable.square);
        }
        return view;
    }

}
