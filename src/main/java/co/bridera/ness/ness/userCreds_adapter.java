/*
 * Fills a list of earned credits, one row per entry, from three parallel lists of title, date and
 * amount text that share the same positions.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class userCreds_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;

    private final List<String> credTitleList;
    private final List<String> credDateList;
    private final List<String> credEarnedList;

    public userCreds_adapter(Activity context, List<String> titleList, List<String> dateList, List<String> amtList) {
        // Only the title list goes to ArrayAdapter, so its size sets the row count; the date and
        // amount lists must be at least as long.
        super(context, R.layout.usercreds_adapter, titleList);
        activityContext = context;
        credTitleList = titleList;
        credDateList = dateList;
        credEarnedList = amtList;
        System.out.println("$$$$$#######@@@@@@@");

    }

    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInf = activityContext.getLayoutInflater();
        // A fresh row is inflated on every call, and the recycled view argument is not reused.
        View rowView = layoutInf.inflate(R.layout.usercreds_adapter, null, true);

        TextView credTitle = (TextView) rowView.findViewById(R.id.cred_title);
        TextView credDate = (TextView) rowView.findViewById(R.id.cred_date);
        TextView credAmtEarned = (TextView) rowView.findViewById(R.id.credAmountTextView);

        credTitle.setText(credTitleList.get(position));
        credDate.setText(credDateList.get(position));
        credAmtEarned.setText(credEarnedList.get(position));
        return rowView;
    }
}
