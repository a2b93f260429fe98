package co.bridera.ness.ness;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.NumberFormat;
import java.util.Locale;

public class Utility {
    /**
     * Sets the list height to show every row, which is the sum of the row heights plus the
     * dividers. For example, three 100px rows with 2px dividers give 300 + 2×2 = 304. Each row may
     * be at most width wide. With no rows, the divider term is -dividerHeight.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView, Integer width) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) return;
        //get the measure specification for the width
        int measureSpecWidth = View.MeasureSpec.makeMeasureSpec(width,View.MeasureSpec.AT_MOST);

        //measure each list item
        int totalHeight = 0;
        View item;
        //calculate the height of each item at specified width and sum them
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh view for each row, so no row
            // reuses another row's measured size.
            item = listAdapter.getView(i, null, listView);
            item.measure(measureSpecWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += item.getMeasuredHeight();
        }

        //Get the sum of the heights of item dividers
        totalHeight += (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        //Setting the height of the listview
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Showing starts from alpha 0 and fades up to toAlpha. Hiding fades to 0 and only applies
     * toVisibility (for example GONE) when the animation ends. The view is made visible first so
     * both fades can be seen.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        final boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    // this one rounds the number to a max of two decimals as well as adds the $
    public static String roundTwoDecimals(double bill) {
        // The US locale always gives "$", comma grouping and two decimals. For example, 1234.5
        // becomes "$1,234.50".
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        return formatter.format(bill);
    }
}
