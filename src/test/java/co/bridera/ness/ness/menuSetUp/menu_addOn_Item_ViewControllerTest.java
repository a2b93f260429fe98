/*
 * Tests the add-on picker, menu_addOn_Item_ViewController, for one section, Toppings, whose three
 * options arrive as intent extras. The picker restores earlier picks from the application's
 * globalCurrentItemAddOns map, keyed by section name, saves new ones into it and appends the
 * section to globalCurrentItemAddOnSections. The tests cover a required double choice and a single
 * choice that starts from an earlier pick.
 */
package co.bridera.ness.ness.menuSetUp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import co.bridera.ness.ness.AppTest;
import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.search.business_infoTest;

public class menu_addOn_Item_ViewControllerTest extends AppTest {

    /** Opens the picker for section Toppings with Ham ($1.00), Olives (Free) and Onion (no price). */
    private static menu_addOn_Item_ViewController open(String selection) throws Exception {
        // Olives is priced Free and Onion has no price at all; Olives comes back as $0.00 once
        // saved.
        HashMap options = (HashMap) business_infoTest.json("{o1:{name:'Ham', price:'$1.00'}, o2:{name:'Olives', price:'Free'}, o3:{name:'Onion'}}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), menu_addOn_Item_ViewController.class);
        // The ids arrive as one list-shaped string that names the keys of the options map.
        intent.putExtra("addOnItemIds", "[o1, o2, o3]");
        intent.putExtra("selection", selection);
        // With requiredResponse true, Save stays hidden until enough options are picked.
        intent.putExtra("requiredResponse", true);
        intent.putExtra("sectionName", "Toppings");
        intent.putExtra("addOnItemDictionary", options);
        return Robolectric.buildActivity(menu_addOn_Item_ViewController.class, intent).setup().get();
    }

    private static globalOrderItem app() {
        globalOrderItem app = (globalOrderItem) RuntimeEnvironment.getApplication();
        // The maps are made only when absent, so later calls return the same maps the picker wrote
        // into, and the second test's seeded pick survives until the picker opens.
        if (app.globalCurrentItemAddOns == null) {
            // as the item sheet publishes them when it opens
            app.globalCurrentItemAddOns = new HashMap<>();
            app.globalCurrentItemAddOnSections = new ArrayList<>();
        }
        return app;
    }

    @Test
    public void requiredDoubleNeedsTwoPicksAndSavesThemByName() throws Exception {
        app();
        menu_addOn_Item_ViewController picker = open("double");
        ListView list = picker.findViewById(R.id.menu_addOn_selection_listview);
        View save = picker.findViewById(R.id.saveButton);
        assertEquals("+$1.00", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.addOn_item_price)).getText().toString());
        assertEquals(View.GONE, save.getVisibility());

        // One pick is not enough for a double choice; the second pick shows Save.
        shadowOf(list).performItemClick(0);
        assertEquals(View.GONE, save.getVisibility());
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, save.getVisibility());
        // A third pick past the limit is not kept: only Ham and Olives end up under Toppings.
        shadowOf(list).performItemClick(2);
        save.performClick();

        Map<String, String> saved = app().globalCurrentItemAddOns.get("Toppings");
        assertEquals(2, saved.size());
        assertEquals("$1.00", saved.get("Ham"));
        assertEquals("$0.00", saved.get("Olives"));
        assertEquals(Collections.singletonList("Toppings"), app().globalCurrentItemAddOnSections);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void singleChoiceRestoresTheEarlierPickMovesItAndClearingHidesSave() throws Exception {
        // An earlier Onion pick is seeded before opening, so the picker starts with it chosen and
        // Save already showing.
        app().globalCurrentItemAddOns.put("Toppings", new HashMap<>(Collections.singletonMap("Onion", "$0.00")));
        menu_addOn_Item_ViewController picker = open("single");
        ListView list = picker.findViewById(R.id.menu_addOn_selection_listview);
        View save = picker.findViewById(R.id.saveButton);
        assertEquals(View.VISIBLE, save.getVisibility());

        // In single mode tapping Ham replaces Onion rather than adding to it, and tapping Ham
        // again clears the choice.
        shadowOf(list).performItemClick(0);
        assertEquals(Collections.singletonList("Ham"), picker.selectedAddOnItems);
        shadowOf(list).performItemClick(0);
        assertEquals(View.GONE, save.getVisibility());
        shadowOf(list).performItemClick(1);
        save.performClick();
        // Saving replaces the section's map, so the seeded Onion entry is gone.
        assertEquals(Collections.singletonMap("Olives", "$0.00"), app().globalCurrentItemAddOns.get("Toppings"));
    }
}
