/*
 * Lets the user pick one printer model from a fixed list and remembers the choice. onCreate fills
 * availablePrinters and reads the stored choice from the "MyDetails" preferences under
 * "printer_preference", defaulting to "None". It hands both to select_epson_printer_row for
 * display. A RecyclerTouchListener turns single taps on a row into ClickListener.onClick, which
 * writes the tapped model back to the same key, copies it into the adapter's selectedPrinter and
 * refreshes the rows so the check image moves. The activity and the adapter share one ArrayList,
 * so a list index and an adapter position always name the same model.
 */
package co.bridera.ness.ness.bizOrdering;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.ArrayList;

public class select_epson_printer extends AppCompatActivity {
    /**
     * The order of additions is the display order and the index onClick reads. The adapter
     * compares entries to the stored preference by exact string equality, so spelling, case and
     * spacing must match what was saved.
     */
    ArrayList<String> availablePrinters = new ArrayList<>();

    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Kept equal to the adapter's selectedPrinter; onClick sets both together.
     */
    String selected_model;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_epson_printer);
        // The up arrow enabled here is handled by onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Getting the list of currently supported Epson Printers
        availablePrinters.add("None");

        // These models follow "None", so "None" stays at position 0 and matches the default read
        // from preferences when nothing has been saved.
        availablePrinters.add("TM-H6000V");
        availablePrinters.add("TM-H6000IV-DT");
        availablePrinters.add("TM-L90");
        availablePrinters.add("TM-m10");
        availablePrinters.add("TM-m30");
        availablePrinters.add("TM-P20");
        availablePrinters.add("TM-P60II");
        availablePrinters.add("TM-P80");
        availablePrinters.add("TM-T20II-i");
        availablePrinters.add("TM-T70");
        availablePrinters.add("TM-T70-i");
        availablePrinters.add("TM-T70II");
        availablePrinters.add("TM-T70II-DT");
        availablePrinters.add("TM-T70II-DT2");
        availablePrinters.add("TM-T82II-i");
        availablePrinters.add("TM-T83II-i");
        availablePrinters.add("TM-T88IV");
        availablePrinters.add("TM-T88V");
        availablePrinters.add("TM-T88V-i");
        availablePrinters.add("TM-T88V-DT ");
        availablePrinters.add("TM-T88VI");
        availablePrinters.add("TM-T88VI-iHUB");
        availablePrinters.add("TM-T88VI-DT2");
        availablePrinters.add("TM-T90");
        availablePrinters.add("TM-U220");
        availablePrinters.add("TM-U220-i");


        //Getting the selected printer
        SharedPreferences shared_prefs = getSharedPreferences("MyDetails",MODE_PRIVATE);
        // With no stored value this is "None", so the first row shows as selected.
        selected_model = shared_prefs.getString("printer_preference","None");

        recyclerView = (RecyclerView) findViewById(R.id.printer_list);
        //Implementing the list
        recyclerView.setHasFixedSize(true);

        //Setting by Linear list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Setting our custom RecyclerViewAdapter
        mAdapter = new select_epson_printer_row(availablePrinters,selected_model);
        // The adapter stores this same list object, so every position it reports indexes
        // availablePrinters directly.
        recyclerView.setAdapter(mAdapter);

        //Intializing reference to the current activity
        final select_epson_printer context = this;
        // Taps are caught by one item touch listener rather than by a listener on each row. The
        // application context only serves to build the GestureDetector.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), recyclerView, new ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                //Store selection in current preferences
                SharedPreferences shared_prefs = context.getSharedPreferences("MyDetails", context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared_prefs.edit();
                // position comes from getChildAdapterPosition. For example, tapping position 2
                // stores "TM-H6000IV-DT".
                editor.putString("printer_preference",availablePrinters.get(position));
                // apply() writes to disk in the background, so the UI thread does not wait, and
                // the in-memory preferences already hold the new value.
                editor.apply();

                //update the view
                selected_model = availablePrinters.get(position);
                ((select_epson_printer_row) mAdapter).selectedPrinter = selected_model;
                // A full refresh is needed because two rows change their image visibility: the
                // previously checked one and the newly tapped one.
                mAdapter.notifyDataSetChanged();
                
            }

            // The touch listener reports long presses here, and this screen ignores them.
            @Override
            public void onLongClick(View view, int position) {

            }
        }));
    }

    @Override
    public boolean onSupportNavigateUp(){
        // Up navigation only closes the screen; each tap has already saved its selection.
        finish();
        return true;
    }


    /**
     * Turns raw touch events on the list into row clicks through a GestureDetector, without
     * consuming any event.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private select_epson_printer.ClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final select_epson_printer.ClickListener clickListener) {
            this.clickListener = clickListener;
            // Returning true from onSingleTapUp makes gestureDetector.onTouchEvent report true on
            // the finger-up event of a single tap. onInterceptTouchEvent uses that signal to fire
            // onClick.
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses arrive through this detector callback rather than through
                    // onInterceptTouchEvent, so the row is looked up again from the press
                    // coordinates.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && clickListener != null) {
                        clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // onClick fires only when a row lies under the touch and the detector reports a
            // handled event, which is the lift of a single tap. Because of the && order, the
            // detector does not see an event when child or clickListener is null.
            if (child != null && clickListener != null && gestureDetector.onTouchEvent(e)) {
                clickListener.onClick(child, rv.getChildAdapterPosition(child));
            }
            // Returning false never intercepts, so the rows and scrolling still get every event,
            // and this listener's onTouchEvent is not called.
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * The callbacks that RecyclerTouchListener reports to. position is the adapter position of the
     * row under the touch.
     */
    public interface ClickListener {
        void onClick(View view, final int position);

        void onLongClick(View view, int position);
    }
}
