/*
 * Builds the rows of a business's section list, each showing a section name and an edit button.
 * getView looks up the name for the row's section id in the application's section dictionary. It
 * then wires the button to open editSection with the username, that name and the id.
 */
package co.bridera.ness.ness.BusinessMenu;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import java.util.List;

public class biz_edit_menu_section_adapter extends ArrayAdapter<String> {

    private final Activity activityContext;
    private final List<String> sectionIdList;
    private globalOrderItem mApp;
    private String business;

    public biz_edit_menu_section_adapter(Activity activityContext, List<String> sectionIdList, globalOrderItem app, String busUsername) {
        super(activityContext, R.layout.edit_menu_section, sectionIdList);
        this.activityContext = activityContext;
        this.sectionIdList = sectionIdList;
        this.mApp = app;
        this.business = busUsername;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        // A new row and a new listener are made on every call, so nothing carries over between
        // rows.
        View rowView= inflater.inflate(R.layout.edit_menu_section, null,true);

        final TextView nameView = (TextView) rowView.findViewById(R.id.menu_item_name);
        final Button button = (Button) rowView.findViewById(R.id.editButton);

        String sectionId = sectionIdList.get(position);
        // Falls back to an empty name when the section has no entry or no name, so the row still
        // draws and editSection receives "" rather than null as the section name.
        String secName = "";
        if (mApp.globalSectionDictionary.get(sectionId) != null) {
            if (mApp.globalSectionDictionary.get(sectionId).get("name") != null) {
                secName = mApp.globalSectionDictionary.get(sectionId).get("name").toString();
            }
        }
        nameView.setText(secName);

        // Copied into a final local so the click listener can capture it.
        final String curSecName = secName;

        // On click, go to a page to edit the section
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(parent.getContext(), editSection.class);
                intent.putExtra("username", business);
                intent.putExtra("sectionName", curSecName);
                intent.putExtra("sectionId", (sectionIdList.get(position)));
                parent.getContext().startActivity(intent);
            }
        });

        return rowView;
    }
}
