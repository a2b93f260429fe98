/*
 * Checks the Epson printer picker: the first model starts checked, and tapping another row saves
 * its name under printer_preference in MyDetails and moves the check mark there. Taps are real
 * touch events sent through the RecyclerView, and rows are read by child index.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.bridera.ness.ness.bizOrdering.select_epson_printer;

public class select_epson_printerTest extends AppTest {

    @Test
    public void choosingAModelSavesItAndMovesTheCheckMark() {
        select_epson_printer screen = Robolectric.setupActivity(select_epson_printer.class);
        RecyclerView list = screen.findViewById(R.id.printer_list);
        idle();
        // The first row is checked before any choice is made.
        assertEquals(View.VISIBLE, mark(list, 0));

        // getChildAt(3) is the fourth laid-out row; this equals adapter position 3 only while the
        // list is unscrolled.
        View row = list.getChildAt(3);
        assertEquals("TM-L90", ((TextView) row.findViewById(R.id.printer_name)).getText().toString());
        // The tap needs idle afterwards so the list can rebind rows before the marks are read.
        tap(list, row);
        idle();
        assertEquals("TM-L90", screen.getSharedPreferences("MyDetails", 0).getString("printer_preference", ""));
        assertEquals(View.VISIBLE, mark(list, 3));
        assertEquals(View.GONE, mark(list, 0));
    }

    private static int mark(RecyclerView list, int position) {
        // Returns the check image's visibility for the row at this child index.
        return list.getChildAt(position).findViewById(R.id.selected_printer_img).getVisibility();
    }

    private static void tap(RecyclerView list, View row) {
        // The row's centre in the list's coordinates, since getLeft and getTop are relative to the
        // parent.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN then an UP at the same point 50 ms apart, which the view system treats as a tap.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
