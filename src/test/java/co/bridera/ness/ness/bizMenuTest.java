/*
 * Robolectric tests that drive the business menu screens against a database seeded under
 * biz/cafe/menu. Each test first calls seed, which writes two sections, then opens bizMenu with
 * the menu map and username as extras. It then builds each follow-on screen (editSection,
 * bizMenuItem, addNewItem, editMenuItem) from the intent the previous activity started. Assertions
 * read the database paths the screens wrote and the list adapters after a pause and resume.
 * Helpers reach dialogs through ShadowDialog, so a test answers whichever dialog was shown last.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import co.bridera.ness.ness.BusinessMenu.addNewItem;
import co.bridera.ness.ness.BusinessMenu.bizMenu;
import co.bridera.ness.ness.BusinessMenu.bizMenuItem;
import co.bridera.ness.ness.BusinessMenu.editMenuItem;
import co.bridera.ness.ness.BusinessMenu.editSection;

public class bizMenuTest extends AppTest {

    /**
     * Covers a section's whole life: listing, adding through the name dialog, renaming in
     * editSection and removing after confirmation.
     */
    @Test
    public void sectionsAreAddedRenamedAndRemovedUnderTheBusinessMenu() {
        seed();
        ActivityController<bizMenu> menu = openMenu();
        ListView sections = menu.get().findViewById(R.id.menuSections);
        // The adapter items are section keys, not names. The seed's timestamps are one second
        // apart, and the earlier one, s1, is expected first.
        assertEquals("s1", sections.getAdapter().getItem(0));
        assertEquals("s2", sections.getAdapter().getItem(1));

        menu.get().addSection(null);
        // A new section's key is not known in advance, so it is read back from the third adapter
        // position.
        answer("Snacks");
        assertEquals(3, sections.getAdapter().getCount());
        String snacks = sections.getAdapter().getItem(2).toString();
        assertEquals("Snacks", read("biz/cafe/menu/" + snacks + "/name"));
        // A new section starts with zero points. The database hands whole numbers back as Long,
        // hence 0L.
        assertEquals(0L, read("biz/cafe/menu/" + snacks + "/points"));

        // row inflates a fresh view, so this click reaches the edit button's own listener, and the
        // screen it starts is taken from the shadow's started-intent queue.
        row(sections, 2).findViewById(R.id.editButton).performClick();
        editSection edit = start(editSection.class, shadowOf(menu.get()).getNextStartedActivity());
        type(edit, R.id.sectionNameEditText, "Sweets");
        edit.saveSection(null);
        idle();
        assertEquals("Sweets", read("biz/cafe/menu/" + snacks + "/name"));
        // A successful save finishes editSection, returning to the list.
        assertTrue(edit.isFinishing());

        row(sections, 0).findViewById(R.id.editButton).performClick();
        editSection remove = start(editSection.class, shadowOf(menu.get()).getNextStartedActivity());
        remove.removeSection(null);
        button(DialogInterface.BUTTON_POSITIVE);
        // Confirming removal deletes the whole s1 node, items included.
        assertNull(read("biz/cafe/menu/s1"));
        // The count is checked only after a pause and resume cycle. With s1 gone, the renamed
        // Sweets section sits at position 1.
        menu.pause().resume();
        assertEquals(2, sections.getAdapter().getCount());
        assertEquals("Sweets", ((TextView) row(sections, 1).findViewById(R.id.menu_item_name)).getText().toString());
    }

    /**
     * Covers items inside a section: one seeded item shown, then a first item added to the empty
     * section, edited and deleted.
     */
    @Test
    public void itemsAreListedAddedEditedAndDeletedUnderTheirSection() {
        seed();
        ActivityController<bizMenu> menu = openMenu();
        ListView sections = menu.get().findViewById(R.id.menuSections);
        ListView drinks = openSection(menu, sections, 0).get().findViewById(R.id.menuItemList);
        assertEquals(1, drinks.getAdapter().getCount());
        assertEquals("Tea", ((TextView) row(drinks, 0).findViewById(R.id.menu_item_name)).getText().toString());

        // the first item of a section that had none
        ActivityController<bizMenuItem> soups = openSection(menu, sections, 1);
        ListView items = soups.get().findViewById(R.id.menuItemList);
        soups.get().addItem(null);
        addNewItem add = start(addNewItem.class, shadowOf(soups.get()).getNextStartedActivity());
        type(add, R.id.itemNameEditText, "Miso");
        type(add, R.id.itemPriceEditText, "3.5");
        type(add, R.id.itemDescripEditText, "Hot");
        add.saveItem(null);
        idle();
        assertTrue(add.isFinishing());
        soups.pause().resume();
        assertEquals(1, items.getAdapter().getCount());
        // The new item's key is generated, so it is taken from the adapter's first entry.
        String miso = items.getAdapter().getItem(0).toString();
        Map<?, ?> saved = (Map<?, ?>) read("biz/cafe/menu/s2/items/" + miso);
        assertEquals("Miso", saved.get("name"));
        // The typed "3.5" is stored formatted as a dollar string with two decimals.
        assertEquals("$3.50", saved.get("price"));
        assertEquals("Hot", saved.get("descrip"));

        items.performItemClick(row(items, 0), 0, 0);
        editMenuItem edit = start(editMenuItem.class, shadowOf(soups.get()).getNextStartedActivity());
        // The edit screen shows the stored price without its dollar sign. Saving "4" writes
        // "$4.00".
        assertEquals("3.50", ((EditText) edit.findViewById(R.id.itemPriceEditText)).getText().toString());
        type(edit, R.id.itemPriceEditText, "4");
        edit.saveItem(null);
        idle();
        assertEquals("$4.00", read("biz/cafe/menu/s2/items/" + miso + "/price"));

        items.performItemClick(row(items, 0), 0, 0);
        editMenuItem delete = start(editMenuItem.class, shadowOf(soups.get()).getNextStartedActivity());
        delete.removeItem(null);
        button(DialogInterface.BUTTON_POSITIVE);
        // Deleting the only item leaves no items node at all, because the database drops empty
        // parents.
        assertNull(read("biz/cafe/menu/s2/items"));
        soups.pause().resume();
        assertEquals(0, items.getAdapter().getCount());
    }

    /**
     * Each rejected input must leave the database as seeded: two sections and the one Tea item in
     * s1.
     */
    @Test
    public void emptyOrTakenNamesAndBadPricesWriteNothing() {
        seed();
        ActivityController<bizMenu> menu = openMenu();
        menu.get().addSection(null);
        // "drinks" is refused although the seeded name is "Drinks", so the duplicate check ignores
        // case.
        answer("drinks");
        assertEquals("There is already a section with the same name.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ((Map<?, ?>) read("biz/cafe/menu")).size());

        // The intent is built by hand with the extras the section screens read. The same intent is
        // reused for addNewItem below.
        Intent toSection = new Intent().putExtra("username", "cafe").putExtra("sectionId", "s1").putExtra("sectionName", "Drinks");
        editSection edit = start(editSection.class, toSection);
        // A single space is refused like an empty name and keeps the screen open.
        type(edit, R.id.sectionNameEditText, " ");
        edit.saveSection(null);
        assertEquals("Please add a section name.", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        addNewItem add = start(addNewItem.class, toSection);
        type(add, R.id.itemPriceEditText, "3");
        add.saveItem(null);
        // Item errors appear as a dialog message, not a toast, so message reads the latest dialog.
        assertEquals("Please add an item name.", message());
        type(add, R.id.itemNameEditText, "Tea");
        add.saveItem(null);
        // "Tea" already exists in s1 from the seed.
        assertEquals("An item with this name already exists.", message());
        type(add, R.id.itemNameEditText, "Cake");
        type(add, R.id.itemPriceEditText, "three");
        add.saveItem(null);
        assertEquals("Invalid item price.", message());
        idle();
        // The idle comes before the read so any stray write would be counted.
        assertEquals(1, ((Map<?, ?>) read("biz/cafe/menu/s1/items")).size());
    }

    /**
     * Writes s1 (Drinks with item i1 "Tea" at "$2.00") and s2 (Soups with no items). The nested
     * maps mirror the layout the screens read.
     */
    private static void seed() {
        Map<String, Object> tea = new HashMap<>();
        tea.put("name", "Tea");
        tea.put("price", "$2.00");
        tea.put("descrip", "");
        tea.put("timestamp", 1L);
        Map<String, Object> items = new HashMap<>();
        items.put("i1", tea);
        Map<String, Object> drinks = new HashMap<>();
        drinks.put("name", "Drinks");
        // one second apart, across the point where a millisecond time's low 32 bits turn negative
        drinks.put("timestamp", 1702954532000L);
        drinks.put("items", items);
        Map<String, Object> soups = new HashMap<>();
        soups.put("name", "Soups");
        soups.put("timestamp", 1702954533000L);
        // setValue replaces each section node whole, so nothing from an earlier write survives in
        // it.
        FirebaseDatabase.getInstance().getReference("biz/cafe/menu/s1").setValue(drinks);
        FirebaseDatabase.getInstance().getReference("biz/cafe/menu/s2").setValue(soups);
        idle();
    }

    /** bizMenu opened as bizProfile's "View Menu" row opens it. */
    private static ActivityController<bizMenu> openMenu() {
        // The menu map read from the database is passed as a serializable HashMap extra. The
        // username selects biz/cafe.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), bizMenu.class)
                .putExtra("menu", (HashMap<?, ?>) read("biz/cafe/menu")).putExtra("username", "cafe");
        return Robolectric.buildActivity(bizMenu.class, intent).setup();
    }

    private static ActivityController<bizMenuItem> openSection(ActivityController<bizMenu> menu, ListView sections, int position) {
        // The position doubles as the row id. The list's click handler starts bizMenuItem, which
        // is then built from that intent.
        sections.performItemClick(row(sections, position), position, position);
        return Robolectric.buildActivity(bizMenuItem.class, shadowOf(menu.get()).getNextStartedActivity()).setup();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass overwrites the component on the passed intent, which lets one intent serve
        // several screens. setup runs create, start and resume before the idle.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new, detached row each call.
        return list.getAdapter().getView(position, null, list);
    }

    /** Types the name into the open dialog's text field and saves. */
    private static void answer(String text) {
        // The dialog's custom frame holds the view set on it, and its first child is expected to
        // be the name field.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0)).setText(text);
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The cast to the androidx AlertDialog gives access to getButton. The idle lets the click's
     * writes and callbacks run.
     */
    private static void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private static String message() {
        // android.R.id.message is the view an AlertDialog shows its message text in.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
