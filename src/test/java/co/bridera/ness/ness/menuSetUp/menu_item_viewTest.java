/*
 * Tests the item sheet, menu_item_view, as reached from the menu screen: a row tap on
 * business_menu starts it, and the started intent is used to build it. The sheet lists section
 * headers and options, enforces required choices, and on Add writes a line into the application's
 * globalCurrentOrder. It also updates the subtotals, order count and reward count, which the menu
 * shows after it resumes. The second test starts from a past order, so past choices and section
 * defaults come preselected.
 */
package co.bridera.ness.ness.menuSetUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.search.business_menu;
import co.bridera.ness.ness.search.business_menuTest;

@SuppressWarnings("unchecked")
public class menu_item_viewTest extends AppTest {
    /**
     * A past order of item i1 in section s1 with option o2 of add-on a1 chosen; the second test
     * expects it back as Size Large.
     */
    private static final String PAST_LARGE = "{p1:{timestamp:1700049600000, order:{x:{itemId:'i1', sectionId:'s1', addOn:{a1:{options:{o2:true}}}}}}}";

    /** Taps a row of the menu's list and opens the item sheet it asks for. */
    private static menu_item_view openSheet(business_menu menu, int listId, int row) {
        // The menu starts the sheet in answer to the row tap, and the intent it started is what
        // builds the sheet here.
        shadowOf((ListView) menu.findViewById(listId)).performItemClick(row);
        return Robolectric.buildActivity(menu_item_view.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    }

    private static globalOrderItem app() {
        return (globalOrderItem) RuntimeEnvironment.getApplication();
    }

    @Test
    public void requiredChoiceThenAddOnsRequestAndQuantityGoIntoTheCart() throws Exception {
        ActivityController<business_menu> menu = business_menuTest.openMenu("{}");
        menu_item_view sheet = openSheet(menu.get(), R.id.menu_listview, 2);
        ListView list = sheet.findViewById(R.id.addOnSelectionListView);
        // Among the eleven rows, row 1 is the Size header, row 3 a $2.00 option, row 8 the
        // requests field and row 10 the quantity stepper.
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Size", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.addOnName)).getText().toString());
        assertEquals("+$2.00", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.add_on_price)).getText().toString());
        // Opening the sheet already publishes its section names, in list order.
        assertEquals(Arrays.asList("Size", "Extras"), app().globalCurrentItemAddOnSections);

        // Adding before the required choice is made shows an alert and puts nothing in the cart,
        // so globalCurrentOrder stays null.
        sheet.findViewById(R.id.add_item_button).performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Fill in required options.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertNull(app().globalCurrentOrder);

        // Row 3 picks the $2.00 Large size; rows 5 and 6 pick two Extras options, stored under
        // add-on a2 as o3 and o4.
        shadowOf(list).performItemClick(3);
        shadowOf(list).performItemClick(5);
        shadowOf(list).performItemClick(6);
        // One tap on increase raises the quantity to 2, and the request is typed into the EditText
        // of row 8.
        list.getAdapter().getView(10, null, list).findViewById(R.id.increase_item_count).performClick();
        ((EditText) list.getAdapter().getView(8, null, list).findViewById(R.id.requestsEditText)).setText("No onions");
        sheet.findViewById(R.id.add_item_button).performClick();

        assertTrue(sheet.isFinishing());
        Map<String, Object> line = app().globalCurrentOrder.get(0);
        assertEquals(2, line.get("quantity"));
        assertEquals("$8.00", line.get("price"));
        Map<String, Map<String, String>> addOns = (Map<String, Map<String, String>>) line.get("addOn");
        assertEquals("$2.00", addOns.get("Size").get("Large"));
        assertEquals("$0.00", addOns.get("Extras").get("Basil"));
        // A request is saved like an option, with the typed text as its name and $0.00 as its
        // price.
        assertEquals("$0.00", addOns.get("Requests").get("No onions"));
        assertEquals(Arrays.asList("o3", "o4"), ((Map<String, Object>) line.get("addOnId")).get("a2"));
        assertEquals(21.0, app().globalCurrentOrderSubtotal, 0.001);
        // Nothing in this item is untaxed, so the untaxed subtotal stays 0.
        assertEquals(0.0, app().globalCurrentOrderSubtotalUntaxed, 0.001);
        assertEquals(2, (int) app().getGlobalCurrentOrderCount());
        assertEquals(2, (int) app().rewardCount);

        // Resuming the menu makes it show the new cart count and the subtotal as $21.00.
        menu.pause().resume();
        assertEquals("2", ((TextView) menu.get().findViewById(R.id.cartCount)).getText().toString());
        assertEquals("$21.00", ((TextView) menu.get().findViewById(R.id.orderTotal)).getText().toString());

        // the next item's requests row is off screen: the earlier request must not carry over
        menu_item_view again = openSheet(menu.get(), R.id.menu_listview, 2);
        // Row 2 meets the required choice so Add goes through, while the requests row is never
        // drawn.
        shadowOf((ListView) again.findViewById(R.id.addOnSelectionListView)).performItemClick(2);
        again.findViewById(R.id.add_item_button).performClick();
        assertNull(((Map<String, Object>) app().globalCurrentOrder.get(1).get("addOn")).get("Requests"));
    }

    @Test
    public void pastChoicesAndDefaultsArePreselectedAndUntaxedSectionsAddToTheUntaxedSubtotal() throws Exception {
        business_menu menu = business_menuTest.openMenu(PAST_LARGE).get();
        // The first row of past_items reopens the earlier order with its choices set, so Add works
        // at once.
        menu_item_view past = openSheet(menu, R.id.past_items, 0);
        past.findViewById(R.id.add_item_button).performClick();
        assertEquals("$2.00", ((Map<String, Map<String, String>>) app().globalCurrentOrder.get(0).get("addOn")).get("Size").get("Large"));
        assertEquals(10.0, app().globalCurrentOrderSubtotal, 0.001);

        menu_item_view lemonade = openSheet(menu, R.id.menu_listview, 4);
        // Lemonade's Ice section has Regular ice picked by default as soon as the sheet opens.
        assertEquals("$0.00", app().globalCurrentItemAddOns.get("Ice").get("Regular ice"));
        lemonade.findViewById(R.id.add_item_button).performClick();
        assertEquals("$0.00", ((Map<String, Map<String, String>>) app().globalCurrentOrder.get(1).get("addOn")).get("Ice").get("Regular ice"));
        // The lemonade raises the subtotal from 10 to 13, and the untaxed subtotal reads the same
        // 3.
        assertEquals(13.0, app().globalCurrentOrderSubtotal, 0.001);
        assertEquals(3.0, app().globalCurrentOrderSubtotalUntaxed, 0.001);
    }
}
