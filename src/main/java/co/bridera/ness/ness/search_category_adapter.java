/*
 * Builds one category row per name, pairing each name with the drawable at the same index of a
 * typed array resource. Every call inflates a new row; nothing is cached or recycled.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class search_category_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    /**
     * Read on every getView call, so it must not be recycled while the adapter is in use.
     */
    private final TypedArray catImgDrawable;

    private final List<String> catName;

    public search_category_adapter(Activity context, TypedArray imgDrawable, List<String> name) {
        // The name list sets the row count, so the typed array needs at least that many entries.
        super(context, R.layout.search_category_adapter, name);

        this.activityContext = context;
        this.catImgDrawable = imgDrawable;

        this.catName = name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater nInflater = activityContext.getLayoutInflater();
        View view = nInflater.inflate(R.layout.search_category_adapter, null, true);

        ImageView imageView = (ImageView) view.findViewById(R.id.roundedImageView);
        TextView catTextView = (TextView) view.findViewById(R.id.catTextView);

        Drawable myDrawable = catImgDrawable.getDrawable(position);
        imageView.setImageDrawable(myDrawable);

        catTextView.setText(catName.get(position));

        return view;
    }

}
