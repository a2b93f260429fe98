/*
 * Robolectric tests watch the delivery company dashboard follow live changes to
 * deliveryOrders/courierA in the Firebase database. order() writes a full order with status new
 * and then any overriding fields, update() merges fields into a path, and start() and open() build
 * the dashboard for courierA. The tests read tab titles, list cells and the dashboard's id lists
 * to check how new, assigned and canceled orders are split between the two tabs, and that nothing
 * changes after the dashboard is destroyed.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class deliveryAdminDashboardTest extends AppTest {

    /**
     * updateChildren merges only the given keys, leaving the other fields of the node as they
     * were; kv alternates keys and values.
     */
    private static void update(String path, Object... kv) {
        FirebaseDatabase.getInstance().getReference(path).updateChildren(map(kv));
        idle();
    }

    private static void order(String id, Object... extra) {
        update("deliveryOrders/courierA/" + id, "status", "new", "timestamp", 1700000000000L, "number", "+15551234567",
                "name", "Ann", "id", "cust1", "bizName", "Joe's", "bizUsername", "joes", "bizAddress", "1 Food St",
                "bizNumber", "(555) 000-1111", "deliveryAddress", "12 Main St", "deliveryFee", 3.0, "tip", "$2.00",
                "order", map("i1", map("name", "Burger", "quantity", "2", "cost", "$8.00"),
                        "i2", map("name", "Fries", "quantity", "1", "cost", "$3.00")));
        // Extra fields go in a second merge so they overwrite defaults such as status new.
        if (extra.length > 0) update("deliveryOrders/courierA/" + id, extra);
    }

    private static ActivityController<deliveryAdminDashboard> start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), deliveryAdminDashboard.class);
        intent.putExtra("deliveryCompanyUsername", "courierA");
        // The controller is returned so a test can drive the later lifecycle steps itself.
        ActivityController<deliveryAdminDashboard> controller = Robolectric.buildActivity(deliveryAdminDashboard.class, intent).setup();
        idle();
        return controller;
    }

    private static deliveryAdminDashboard open() {
        return start().get();
    }

    private static String tab(deliveryAdminDashboard dash, int i) {
        TabHost host = dash.findViewById(R.id.tabHost);
        return ((TextView) host.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).getText().toString();
    }

    private static String cell(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    /**
     * Formats a time as h:mm a in the default zone and locale, the form the dashboard's time cells
     * are compared against.
     */
    private static String clock(long millis) {
        return new SimpleDateFormat("h:mm a").format(new Date(millis));
    }

    @Test
    public void listsNewAndTodaysAssignedOrdersAndOpensOne() {
        long now = System.currentTimeMillis();
        order("o1");
        order("o2", "status", "done", "assign", now);
        // Two days is 2*24*3600*1000 = 172,800,000 ms back; only the assignment made today counts,
        // so Completed shows 1.
        order("o3", "status", "done", "assign", now - 2 * 24 * 3600 * 1000L);
        deliveryAdminDashboard dash = open();
        ListView fresh = dash.findViewById(R.id.deliveryListview);
        ListView done = dash.findViewById(R.id.finDeliveryListview);
        assertEquals("New (1)", tab(dash, 0));
        assertEquals("Completed (1)", tab(dash, 1));
        assertEquals("Joe's", cell(fresh, 0, R.id.userName));
        // A row shows the business name and address in the userName and userNumber cells.
        assertEquals("1 Food St", cell(fresh, 0, R.id.userNumber));
        // An order not yet answered shows New in its time cell.
        assertEquals("New", cell(fresh, 0, R.id.orderTime));
        // Burger with quantity 2 and Fries with 1 give 2 items, so this list counts entries, not
        // quantities.
        assertEquals("2 items", cell(fresh, 0, R.id.itemsCount));
        assertEquals("Assigned at " + clock(now), cell(done, 0, R.id.itemsCount));

        // The row click hands the order id and the company username on to deliveryOrderDetail.
        shadowOf(fresh).performItemClick(0);
        Intent next = shadowOf(dash).getNextStartedActivity();
        assertEquals(deliveryOrderDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("o1", next.getStringExtra("orderId"));
        assertEquals("courierA", next.getStringExtra("deliveryCompanyUsername"));
    }

    @Test
    public void followsOrdersAsTheyAreAnsweredAssignedOrCanceled() {
        order("o1");
        order("o2");
        deliveryAdminDashboard dash = open();
        ListView fresh = dash.findViewById(R.id.deliveryListview);
        ListView done = dash.findViewById(R.id.finDeliveryListview);
        assertEquals("New (2)", tab(dash, 0));

        long answered = 1700000000000L;
        // responseTime is minutes as a string: 20 becomes 20*60*1000 = 1,200,000 ms added to
        // responseAt to give the time shown.
        update("deliveryOrders/courierA/o1", "responseAt", answered, "responseTime", "20");
        assertEquals(clock(answered + 20 * 60 * 1000), cell(fresh, 0, R.id.orderTime));

        // Status done moves o1 from the New tab to Completed while the dashboard is open.
        update("deliveryOrders/courierA/o1", "status", "done", "assign", System.currentTimeMillis());
        assertEquals("New (1)", tab(dash, 0));
        assertEquals("Completed (1)", tab(dash, 1));

        // Once the last new order is canceled the tab drops its count to plain New, the list is
        // hidden behind the empty text, and the canceled order joins Completed at row 1 with
        // Cancel in its time cell.
        update("deliveryOrders/courierA/o2", "status", "cancel", "assign", System.currentTimeMillis());
        assertEquals("New", tab(dash, 0));
        assertEquals(View.VISIBLE, dash.findViewById(R.id.emptyText).getVisibility());
        assertEquals(View.GONE, fresh.getVisibility());
        assertEquals("Completed (2)", tab(dash, 1));
        assertEquals("Cancel", cell(done, 1, R.id.orderTime));
    }

    @Test
    public void anAssignedOrderCanceledLaterShowsAsCanceled() {
        long assigned = System.currentTimeMillis();
        order("o1", "status", "done", "assign", assigned);
        deliveryAdminDashboard dash = open();
        ListView done = dash.findViewById(R.id.finDeliveryListview);
        assertEquals("Assigned at " + clock(assigned), cell(done, 0, R.id.itemsCount));

        // An hour later the same order is canceled; its row updates in place to Cancel and
        // Canceled at with the new time.
        long canceled = assigned + 60 * 60 * 1000L;
        update("deliveryOrders/courierA/o1", "status", "cancel", "assign", canceled);
        assertEquals("Cancel", cell(done, 0, R.id.orderTime));
        assertEquals("Canceled at " + clock(canceled), cell(done, 0, R.id.itemsCount));
    }

    @Test
    public void aClosedDashboardNoLongerFollowsOrders() {
        order("o1");
        ActivityController<deliveryAdminDashboard> controller = start();
        deliveryAdminDashboard dash = controller.get();
        // After destroy the dashboard must stop listening, so later writes leave the id lists as
        // they were at close: o1 new and nothing completed.
        controller.pause().stop().destroy();

        order("o2");
        update("deliveryOrders/courierA/o1", "status", "done", "assign", System.currentTimeMillis());
        assertEquals(Arrays.asList("o1"), dash.newOrderIds);
        assertEquals(Arrays.asList(), dash.completedOrderIds);
    }
}
