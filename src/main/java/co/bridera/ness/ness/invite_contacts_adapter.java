/*
 * Turns parallel lists of contact names and numbers into list rows, each showing a name, a number
 * and a selection marker. The marker is read from a map keyed by position that the caller also
 * holds, so changes the caller makes to that map show once the rows are redrawn.
 */
package co.bridera.ness.ness;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class invite_contacts_adapter extends ArrayAdapter<String> {
    private final Activity activityContext;
    private final ArrayList<String> contactNames;
    private final ArrayList<String> contactNumbers;
    /**
     * Keyed by row position, not by contact, and only whether a key is present matters.
     */
    private final HashMap<Integer, Boolean> selectedDic;
    public invite_contacts_adapter(Activity context, ArrayList<String> name, ArrayList<String> number, HashMap<Integer, Boolean> selected) {
        super(context, R.layout.invite_contacts_adapter, name);
        this.activityContext = context;
        this.contactNames = name;
        this.contactNumbers = number;
        this.selectedDic = selected;
    }
    /**
     * Inflates a new row on every call, so nothing carries over between positions. The names list
     * sets the row count, so the numbers list must be at least as long.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activityContext.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.invite_contacts_adapter, null, true);

        TextView nameTextField = (TextView) rowView.findViewById(R.id.contact_name);
        TextView numberTextField = (TextView) rowView.findViewById(R.id.contact_number);

        nameTextField.setText(contactNames.get(position));
        numberTextField.setText(contactNumbers.get(position));

        ImageView selectimg = (ImageView) rowView.findViewById(R.id.selectionImg);

        // Any entry for the position, true or false, shows the filled image. Only a missing key
        // shows the empty circle.
        if(selectedDic.get(position) != null){
            // selected
            selectimg.setBackgroundResource(R.drawable.selectedfree);
        }
        else{
            // unselected
            selectimg.setBackgroundResource(R.drawable.unfillcircle);
        }

        return rowView;
    }

}
