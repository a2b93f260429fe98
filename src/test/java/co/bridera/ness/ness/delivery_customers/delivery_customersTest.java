/*
 * Opens three customer delivery screens directly and checks the content their own code puts in
 * them. The form stays open after saving, the list shows ten generated rows, and the details
 * screen shows two empty sections.
 */
package co.bridera.ness.ness.delivery_customers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;

/** custom_delivery_customers, custom_delivery_list and custom_delivery_details (nothing in the app opens them). */
public class delivery_customersTest extends AppTest {

    /**
     * findViewHolderForAdapterPosition yields no holder for rows that are not laid out, so lower
     * rows must be scrolled to and idled first.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void theScreensOpenWithWhatTheirCodeFills() {
        custom_delivery_customers form = Robolectric.setupActivity(custom_delivery_customers.class);
        ((EditText) form.findViewById(R.id.c_name)).setText("Ann");
        form.findViewById(R.id.partner_yes).performClick();
        form.findViewById(R.id.pay_card).performClick();
        // Saving with a name and both options chosen leaves the form open.
        form.save_custom(null);
        assertFalse(form.isFinishing());

        custom_delivery_list deliveries = Robolectric.setupActivity(custom_delivery_list.class);
        idle();
        RecyclerView rows = deliveries.findViewById(R.id.delivery_list_rv);
        // Ten rows, with rows 0 and 1 carrying Test0 and Test1 in the checked fields.
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals("Test0", text(rows, 0, R.id.customer_name));
        assertEquals("Test0", text(rows, 0, R.id.customer_number));
        assertEquals("Test0", text(rows, 0, R.id.business_name));
        assertEquals("Test1", text(rows, 1, R.id.order_total));

        custom_delivery_details details = Robolectric.setupActivity(custom_delivery_details.class);
        idle();
        RecyclerView sections = details.findViewById(R.id.delivery_details_rv);
        assertEquals(2, sections.getAdapter().getItemCount());
        assertEquals("", text(sections, 0, R.id.customerName));
        // The second section is brought on screen so its view holder exists before it is read.
        sections.scrollToPosition(1);
        idle();
        assertEquals("", text(sections, 1, R.id.orderTotal));
    }
}
