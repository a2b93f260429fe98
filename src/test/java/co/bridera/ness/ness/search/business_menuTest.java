/*
 * Robolectric tests that drive the business menu screen the way a signed-in user reaches it.
 * openMenu writes a fake business holding the MENU tree and past orders for user u1, opens the
 * business page and taps its start-order button, then builds business_menu from the intent that
 * page started. Each test then checks one of three things: what the section list, the combined
 * item list and the past-items list show; which taps open an item sheet or a toast; or how
 * quick-adding a past line fills the cart. The cart lives on the globalOrderItem application
 * object, so it is shared between screens.
 */
package co.bridera.ness.ness.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.menuSetUp.menu_item_view;

public class business_menuTest extends AppTest {
    /** Pizzas: Margherita (required Size, section Extras), Pepperoni, an unavailable item; untaxed Drinks; Breakfast never open. */
    public static final String MENU = "{menu:{"
            + "s1:{name:'Pizzas', timestamp:1, order:'i2,i1', points:1, unavailable:{i3:true},"
            + "  items:{i1:{name:'Margherita', price:'$8.00', descrip:'Tomato', timestamp:1,"
            + "    addOn:{a1:{name:'Size', timestamp:1, required:true, order:'o1,o2',"
            + "      options:{o1:{name:'Small', timestamp:1}, o2:{name:'Large', price:'$2.00', timestamp:2}}}}},"
            + "    i2:{name:'Pepperoni', price:'$9.50', descrip:'', timestamp:2},"
            + "    i3:{name:'Calzone', price:'$7.00', descrip:'', timestamp:3}},"
            + "  addOn:{a2:{name:'Extras', timestamp:1, selection:'multiple',"
            + "    options:{o3:{name:'Olives', price:'$0.50', timestamp:1}, o4:{name:'Basil', price:'Free', timestamp:2}}}}},"
            + "s2:{name:'Drinks', timestamp:2, taxEnabled:false, items:{i4:{name:'Lemonade', price:'$3.00', descrip:'', timestamp:1,"
            + "  addOn:{a3:{name:'Ice', timestamp:1, default:'o5', options:{o5:{name:'Regular ice', price:'Free', timestamp:1}}}}}}},"
            + "s3:{name:'Breakfast', timestamp:3, time:{start:'0:00', end:'0:00'}, items:{i5:{name:'Bagel', price:'$3.00', descrip:'', timestamp:1}}}}}";

    /** The menu of biz/pizzeria as user u1 reaches it: business page, handshake, pickup. */
    public static ActivityController<business_menu> openMenu(String pastOrders) throws Exception {
        // The business and past orders are written to the test database before any screen is
        // built, so the business page and the menu can both find them when they load.
        business_infoTest.business(business_infoTest.ALL_DAY, MENU);
        FirebaseDatabase.getInstance().getReference().child("users/u1/previousOrders/pizzeria").setValue(business_infoTest.json(pastOrders));
        business_info info = business_infoTest.open("u1");
        business_infoTest.answer();
        info.findViewById(R.id.startOrderText).performClick();
        // The intent comes from what business_info started, so it carries the extras the menu
        // needs; setup() takes the activity through create, start and resume, and idle() then runs
        // pending work so the database reads land.
        ActivityController<business_menu> menu = Robolectric.buildActivity(business_menu.class, shadowOf(info).getNextStartedActivity()).setup();
        idle();
        return menu;
    }

    /**
     * Reads the text of a TextView inside an adapter row. A missing id or a view of another type
     * makes the cast or the call throw.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsSectionsItemsAndPastItemsAndAnItemOpensItsSheet() throws Exception {
        // The past order holds one Margherita line with the Size option o2, Large, picked, which
        // lets the past row show both the add-on text and a price that includes it.
        business_menu menu = openMenu("{p1:{timestamp:1700049600000, order:{x:{itemId:'i1', sectionId:'s1', addOn:{a1:{options:{o2:true}}}}}}}").get();
        ListView sections = menu.findViewById(R.id.menu_sections);
        // The three sections are Pizzas, Drinks and Breakfast, following their timestamps 1, 2 and
        // 3.
        assertEquals(3, sections.getAdapter().getCount());
        assertEquals("Pizzas", sections.getAdapter().getItem(0));
        assertEquals("Breakfast", sections.getAdapter().getItem(2));

        ListView items = menu.findViewById(R.id.menu_listview);
        // The seven rows are: Pizzas header, Pepperoni, Margherita, Drinks header, Lemonade,
        // Breakfast header, Bagel. Calzone is missing because s1 marks i3 unavailable.
        assertEquals(7, items.getAdapter().getCount());
        assertEquals("Pizzas", text(items.getAdapter().getView(0, null, items), R.id.menu_section_name));
        // Pepperoni comes before Margherita because s1's order string is 'i2,i1', even though
        // Margherita's timestamp is lower.
        assertEquals("Pepperoni", text(items.getAdapter().getView(1, null, items), R.id.menu_item_name));
        View margherita = items.getAdapter().getView(2, null, items);
        assertEquals("Margherita", text(margherita, R.id.menu_item_name));
        assertEquals("$8.00", text(margherita, R.id.menu_item_price));
        assertEquals("Drinks", text(items.getAdapter().getView(3, null, items), R.id.menu_section_name));

        assertEquals(View.VISIBLE, menu.findViewById(R.id.pastOrdersLayout).getVisibility());
        ListView past = menu.findViewById(R.id.past_items);
        View pastRow = past.getAdapter().getView(0, null, past);
        assertEquals("Nov 15, 2023", text(pastRow, R.id.menu_section_name));
        // The past line's price is the base $8.00 plus the $2.00 for Large, which gives $10.00.
        assertEquals("Size: Large ($2.00)", text(pastRow, R.id.menu_item_descrip));
        assertEquals("$10.00", text(pastRow, R.id.menu_item_price));
        // The cart is still empty here, so the cart counter is hidden.
        assertEquals(View.GONE, menu.findViewById(R.id.cartCount).getVisibility());

        // Position 2 is the Margherita row. The sheet's points extra is the section's points
        // value, which is 1 for s1.
        shadowOf(items).performItemClick(2);
        Intent sheet = shadowOf(menu).getNextStartedActivity();
        assertEquals(menu_item_view.class.getName(), sheet.getComponent().getClassName());
        assertEquals("i1", sheet.getStringExtra("itemId"));
        assertEquals("s1", sheet.getStringExtra("sectionId"));
        assertEquals(1, sheet.getIntExtra("points", 0));
    }

    @Test
    public void sectionOutsideItsHoursAndHeaderRowsOpenNothing() throws Exception {
        business_menu menu = openMenu("{}").get();
        ListView items = menu.findViewById(R.id.menu_listview);
        // Position 6 is the Bagel row. Breakfast's hours start and end at 0:00, so the section is
        // never open and the tap only shows a toast.
        shadowOf(items).performItemClick(6);
        assertEquals("Breakfast is not available at this time.", ShadowToast.getTextOfLatestToast());
        // Position 0 is a section header, so tapping it starts no activity.
        shadowOf(items).performItemClick(0);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void quickAddPutsThePastLineWithItsAddOnsInTheCart() throws Exception {
        // This line also picks o4, Basil, from the section-wide Extras add-on. Basil is priced
        // 'Free', so the subtotal stays at 8.00 + 2.00 = 10.00.
        business_menu menu = openMenu("{p1:{timestamp:1700049600000, order:{x:{itemId:'i1', sectionId:'s1', addOn:{a1:{options:{o2:true}}, a2:{options:{o4:true}}}}}}}").get();
        ListView past = menu.findViewById(R.id.past_items);
        past.getAdapter().getView(0, null, past).findViewById(R.id.quickAdd).performClick();

        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        Map<String, Object> line = app.globalCurrentOrder.get(0);
        assertEquals("Margherita", line.get("name"));
        // In the cart, a line's add-ons are keyed by add-on name and then option name, and each
        // maps to the option's price text.
        assertEquals("$2.00", ((Map<String, Map<String, String>>) line.get("addOn")).get("Size").get("Large"));
        assertEquals(10.0, app.globalCurrentOrderSubtotal, 0.001);
        assertEquals(1, (int) app.getGlobalCurrentOrderCount());
        assertEquals("1", ((TextView) menu.findViewById(R.id.cartCount)).getText().toString());
        assertEquals("$10.00", ((TextView) menu.findViewById(R.id.orderTotal)).getText().toString());

        // a business page shown again starts from an empty cart
        business_infoTest.open("u1");
        assertEquals(0, app.globalCurrentOrder.size());
        assertEquals(0.0, app.globalCurrentOrderSubtotal, 0);
    }

    @Test
    public void aPastItemNowInAnotherSectionIsAddedAndOpenedWithThatSection() throws Exception {
        // The past line points i4 at a section 'old' that no longer exists, while the menu now
        // lists i4 under s2 Drinks.
        business_menu menu = openMenu("{p1:{timestamp:1700049600000, order:{x:{itemId:'i4', sectionId:'old'}}}}").get();
        ListView past = menu.findViewById(R.id.past_items);
        past.getAdapter().getView(0, null, past).findViewById(R.id.quickAdd).performClick();

        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // The quick-added line takes the current section's name. Drinks has taxEnabled false, so
        // its $3.00 goes into the untaxed subtotal.
        assertEquals("Drinks", app.globalCurrentOrder.get(0).get("sectionName"));
        assertEquals(3.0, app.globalCurrentOrderSubtotalUntaxed, 0.001);
        // Tapping the past row itself opens the item sheet with the current section id, not the
        // stored one.
        shadowOf(past).performItemClick(0);
        assertEquals("s2", shadowOf(menu).getNextStartedActivity().getStringExtra("sectionId"));
    }
}
