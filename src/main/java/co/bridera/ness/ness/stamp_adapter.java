/*
 * Builds the rows of a reward list, one per reward description. Each row shows the description,
 * the purchase count it needs, and a progress bar of the shared point total against that count.
 * When the total reaches the count, the row's button opens a confirmation dialog whose Redeem
 * choice calls usePoints with the row position on the hosting userReward_detail. Otherwise the
 * button is hidden and the row shows the total as "x out of y". The rewards and requiredStamps
 * lists must be the same length and aligned by index.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

public class stamp_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    /**
     * A single point total applies to every row.
     */
    private final Integer curPoints;
    private final List<String> rewardDescriptions;
    private final List<Integer> requiredPoints;


    public stamp_adapter(Activity context, Integer points, List<String> rewards, List<Integer> requiredStamps) {
        // Passing the rewards list to the superclass makes the row count equal the number of
        // descriptions.
        super(context, R.layout.userstamp_adapter, rewards);

        this.activityContext = context;
        this.curPoints = points;
        this.rewardDescriptions = rewards;
        this.requiredPoints = requiredStamps;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row is inflated on each call, and the recycled view argument is not reused.
        View rowView = inflater.inflate(R.layout.userstamp_adapter, null, true);

        TextView descriptionTextView = (TextView) rowView.findViewById(R.id.rewardDescrip);
        TextView requirementTextView = (TextView) rowView.findViewById(R.id.requiredStamps);
        TextView stampTotals = (TextView) rowView.findViewById(R.id.stampTotals);
        ProgressBar progress = (ProgressBar)rowView.findViewById(R.id.progBar);
        Button redeemButton = (Button)rowView.findViewById(R.id.redeemButton);

        descriptionTextView.setText(rewardDescriptions.get(position));
        requirementTextView.setText("When you buy " + String.valueOf(requiredPoints.get(position)));
        // Equality qualifies: with 5 points and 5 required, the redeem button is shown.
        if (curPoints >= requiredPoints.get(position)){
            stampTotals.setVisibility(View.GONE);
            redeemButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
                    builder.setMessage("Do you want to redeem " + rewardDescriptions.get(position) + "?");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Redeem",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The dialog's context must be a userReward_detail; any other
                                    // host makes this cast throw. The captured position tells
                                    // usePoints which reward was chosen.
                                    userReward_detail detail = (userReward_detail)parent.getContext();
                                    detail.usePoints(position);
                                }
                            });

                    builder.setNegativeButton(
                            "Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            });
        }
        else{
            redeemButton.setVisibility(View.GONE);
            stampTotals.setText(curPoints + " out of " + String.valueOf(requiredPoints.get(position)));
        }
        // The bar's maximum is the requirement, so 3 of 5 fills three fifths. A total above the
        // maximum is clamped, so the bar shows full.
        progress.setMax(requiredPoints.get(position));
        progress.setProgress(curPoints);

        return rowView;

    }
}
