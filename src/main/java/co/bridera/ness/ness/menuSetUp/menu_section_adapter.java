package co.bridera.ness.ness.menuSetUp;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.bridera.ness.ness.R;

import java.util.List;

//this is the adapter for the sections on the menu view

public class menu_section_adapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    private final List<String> sectionList;
    private final List<Boolean> selectedSections;

    /**
     * selectedSections is indexed by the same position as sectionList and must be at least as
     * long. Each entry decides how that section row is drawn.
     */
    public menu_section_adapter(Activity context, List<String> sectionList, List<Boolean> selectedSections){
        super(context, R.layout.menu_section, sectionList);
        this.activityContext = context;
        this.sectionList = sectionList;
        this.selectedSections = selectedSections;
        Log.i(selectedSections.toString(), selectedSections.toString());
    }

    @Override
    public View getView(int position, View view, ViewGroup parent){
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.menu_section, null, true);

        TextView menu_section_name = (TextView) rowView.findViewById(R.id.menu_section_name);
        menu_section_name.setText(sectionList.get(position));

        TextView selectedTextView = (TextView) rowView.findViewById(R.id.colorSelected);

        //need to change color if its selected or not:
        if(selectedSections.get(position) == false){
            //gray out text:

            selectedTextView.setVisibility(View.INVISIBLE);
            // Unselected sections get a grey background and a hidden marker; selected ones get
            // white and a visible marker.
            rowView.setBackgroundColor(Color.parseColor("#E6E6E6"));
        }
        else{
            selectedTextView.setVisibility(View.VISIBLE);
            rowView.setBackgroundColor(Color.parseColor("#ffffff"));
        }

        return rowView;
    }
}
