/*
 * Lets the user pick add-ons for one add-on section of the current menu item, then writes the
 * choice back to shared application state. onCreate reads the section settings and an
 * id-to-attributes map from the launching intent. It turns the bracketed id string into names and
 * display prices, restores any earlier picks for this section from the globalOrderItem application
 * object, and hands the parallel name, price and selected lists to menu_addOn_Item_adapter. Each
 * row tap updates selectedAddOnItems and itemAddOnSelectedList together, following the section's
 * selection mode, then redraws the list. saveAddOns stores the chosen names with their prices
 * under the section name and closes the screen.
 */
package co.bridera.ness.ness.menuSetUp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class menu_addOn_Item_ViewController extends AppCompatActivity {
    /**
     * Name, display price and selected flag lists are parallel: index i in each describes the same
     * row. The adapter holds these same list objects, so changes made here show up after
     * notifyDataSetChanged.
     */
    List<String> itemAddOnNameList = new ArrayList<>();
    List<String> itemAddOnPriceList = new ArrayList<>();
    List<Boolean> itemAddOnSelectedList = new ArrayList<>();
    /**
     * Names of the chosen add-ons in the order they were picked; each name here has its flag set
     * to true in itemAddOnSelectedList.
     */
    List<String> selectedAddOnItems = new ArrayList<>();
    ListView listView;
    /**
     * Maps an add-on name to the price saved with it; "Free" or a missing price is stored as
     * "$0.00".
     */
    Map<String, String> namePrice = new HashMap<>();
    HashMap<String, Map<String, String>> addOnItemDictionary = new HashMap<>();
    /**
     * The tap handler treats selection values "multiple", "double" and "triple" specially; any
     * other value means single choice.
     */
    String sectionName, addOnItemIds, selection;
    menu_addOn_Item_adapter adapter;
    Button saveButton;
    Boolean requiredResponse;

    /**
     * Registers the section name, then replaces whatever the section held with a new name-to-price
     * map of the current picks. If nothing is picked, it stores an empty map.
     */
    public void saveAddOns(View view) {
        globalOrderItem globalvariable = (globalOrderItem) getApplicationContext();

        // The contains check keeps the section from being listed twice when this screen is saved
        // again.
        if (!globalvariable.globalCurrentItemAddOnSections.contains(sectionName)) {
            globalvariable.globalCurrentItemAddOnSections.add(sectionName);
        }

        Map<String, String> selectedItemDic = new HashMap<>();

        for (String i: selectedAddOnItems) {
            // Prices are looked up by name, so two add-ons with the same name share one price
            // entry.
            selectedItemDic.put(i, namePrice.get(i));
        }
        globalvariable.globalCurrentItemAddOns.put(sectionName, selectedItemDic);

        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_add_on__item__view_controller);

        listView = findViewById(R.id.menu_addOn_selection_listview);
        saveButton = findViewById(R.id.saveButton);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            addOnItemIds = extras.getString("addOnItemIds");
            selection = extras.getString("selection");
            requiredResponse = extras.getBoolean("requiredResponse");
            sectionName = extras.getString("sectionName");
            // Keyed by add-on id; each inner map carries a "name" and an optional "price".
            addOnItemDictionary = (HashMap<String, Map<String, String>>)extras.getSerializable("addOnItemDictionary");
        }

        // Shows the Up arrow that onSupportNavigateUp handles.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        List<String> addOnsParse = new ArrayList<>();

        // ids arrive as a bracketed list string, e.g. "[a, b, c]"
        String[] idParts = addOnItemIds.split(", ");

        // Strips the brackets by position: "[a, b, c]" splits into "[a", "b", "c]". The first part
        // loses its leading char, the last loses its trailing char, and middle parts are kept as
        // they are.
        for (String i:idParts) {

            // Checked first because a lone part such as "[a]" is both first and last, so both ends
            // must go, leaving "a".
            if (idParts.length ==1) {

                addOnsParse.add(i.substring(1, i.length()-1));
            }
            else if (i.equals(idParts[0])) {
                addOnsParse.add(i.substring(1, i.length()));
            }
            else if (i.equals(idParts[idParts.length-1])) {
                addOnsParse.add(i.substring(0, i.length()-1));
            }
            else {
                addOnsParse.add(i);
            }
        }

        // Each parsed id is expected to be a key in addOnItemDictionary; the loop reads the
        // entry's fields without a null check.
        for (String i:addOnsParse) {
            Map<String, String> addOnItem = addOnItemDictionary.get(i);
            itemAddOnNameList.add(addOnItem.get("name"));

            // "Free" and a missing price both show a blank price column. Any other price gets a
            // plus sign: "$1.50" displays as "+$1.50" and is stored as "$1.50".
            if (addOnItem.get("price")!=null) {
                if (addOnItem.get("price").equals("Free")) {
                    itemAddOnPriceList.add("");
                    namePrice.put(addOnItem.get("name"), "$0.00");
                }
                else {
                    itemAddOnPriceList.add("+" + addOnItem.get("price"));
                    namePrice.put(addOnItem.get("name"), addOnItem.get("price"));
                }

            }
            else {
                itemAddOnPriceList.add("");
                namePrice.put(addOnItem.get("name"), "$0.00");
            }
        }

        globalOrderItem globalvariable = (globalOrderItem) getApplicationContext();


        // Restores earlier picks for this section; the keys of the stored map are add-on names.
        if (globalvariable.globalCurrentItemAddOns.get(sectionName)!=null) {
            for (Map.Entry<String, String> entry : globalvariable.globalCurrentItemAddOns.get(sectionName).entrySet()) {
                selectedAddOnItems.add(entry.getKey());
            }
        }

        // On open, Save is visible only if something is already selected, whatever
        // requiredResponse says.
        if (selectedAddOnItems.size() == 0) {
            saveButton.setVisibility(View.GONE);
        }
        else {
            saveButton.setVisibility(View.VISIBLE);
        }

        // Flags are matched by name, so every row sharing a stored name starts selected.
        for (String i:itemAddOnNameList) {
            if (selectedAddOnItems.contains(i)) {
                itemAddOnSelectedList.add(true);
            }
            else {
                itemAddOnSelectedList.add(false);
            }
        }




        adapter = new menu_addOn_Item_adapter(this, itemAddOnNameList, itemAddOnPriceList, itemAddOnSelectedList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long l) {

                // In "multiple" mode any number of rows toggle freely. Removing the last pick
                // hides Save only for a required section.
                if (selection.equals("multiple")) {
                    if (itemAddOnSelectedList.get(position)) {
                        Log.i(selectedAddOnItems.toString(), "taaaa");
                        // pos tracks the index so remove(int) is used. The break right after the
                        // removal stops the for-each before it advances over the changed list.
                        Integer pos = 0;

                        for (String i:selectedAddOnItems) {
                            if (i.equals(itemAddOnNameList.get(position))) {
                                selectedAddOnItems.remove(pos.intValue());
                                break;

                            } else {
                                pos += 1;
                            }
                        }

                        itemAddOnSelectedList.set(position, false);

                        if (selectedAddOnItems.size() == 0) {
                            if (requiredResponse) {
                                saveButton.setVisibility(View.GONE);
                            }
                        }

                    }

                    else {
                        itemAddOnSelectedList.set(position, true);
                        selectedAddOnItems.add(itemAddOnNameList.get(position));
                        saveButton.setVisibility(View.VISIBLE);
                    }
                }

                else if (selection.equals("double")) {
                    // "double" caps picks at two. For a required section, deselecting hides Save
                    // once fewer than two remain.
                    if (itemAddOnSelectedList.get(position)) {

                        Integer pos = 0;

                        for (String i:selectedAddOnItems) {
                            if (i.equals(itemAddOnNameList.get(position))) {
                                selectedAddOnItems.remove(pos.intValue());
                                break;

                            } else {
                                pos += 1;
                            }
                        }

                        itemAddOnSelectedList.set(position, false);

                        if (selectedAddOnItems.size() < 2) {
                            if (requiredResponse) {
                                saveButton.setVisibility(View.GONE);
                            }
                        }

                    }

                    else {
                        // When two add-ons are already chosen, a tap on an unselected row does
                        // nothing. A required section shows Save only at exactly two picks: the
                        // first pick leaves it hidden and the second shows it.
                        if (selectedAddOnItems.size() < 2) {
                            itemAddOnSelectedList.set(position, true);
                            selectedAddOnItems.add(itemAddOnNameList.get(position));

                            if (requiredResponse) {
                                if (selectedAddOnItems.size() == 2) {
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                saveButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                else if (selection.equals("triple")) {
                    // "triple" follows the same rules as "double", with a cap of three picks.
                    if (itemAddOnSelectedList.get(position)) {

                        Integer pos = 0;

                        for (String i:selectedAddOnItems) {
                            if (i.equals(itemAddOnNameList.get(position))) {
                                selectedAddOnItems.remove(pos.intValue());
                                break;

                            } else {
                                pos += 1;
                            }
                        }

                        itemAddOnSelectedList.set(position, false);

                        if (selectedAddOnItems.size() < 3) {
                            if (requiredResponse) {
                                saveButton.setVisibility(View.GONE);
                            }
                        }

                    }

                    else {
                        if (selectedAddOnItems.size() < 3) {
                            itemAddOnSelectedList.set(position, true);
                            selectedAddOnItems.add(itemAddOnNameList.get(position));

                            if (requiredResponse) {
                                if (selectedAddOnItems.size() == 3) {
                                    saveButton.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                saveButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                else {
                    // Single choice: tapping the selected row clears it, and tapping any other row
                    // moves the one pick there.
                    if (itemAddOnSelectedList.get(position)) {

                        Integer pos = 0;

                        for (String i:selectedAddOnItems) {
                            if (i.equals(itemAddOnNameList.get(position))) {
                                selectedAddOnItems.remove(pos.intValue());
                                break;

                            }
                            pos += 1;
                        }

                        itemAddOnSelectedList.set(position, false);

                        if (requiredResponse) {
                            saveButton.setVisibility(View.GONE);
                        }
                    }

                    else {
                        Integer pos = 0;
                        // Calling set during the for-each does not change the list's size, so the
                        // iteration continues normally.
                        for (Boolean i:itemAddOnSelectedList) {
                            if (i) {
                                itemAddOnSelectedList.set(pos, false);
                            }
                            pos+=1;
                        }

                        itemAddOnSelectedList.set(position, true);
                        // The list is cleared rather than searched, because single choice never
                        // holds more than one name.
                        selectedAddOnItems.clear();
                        selectedAddOnItems.add(itemAddOnNameList.get(position));

                        saveButton.setVisibility(View.VISIBLE);

                    }
                }




                // Redraws the rows so the check icons match the updated flags.
                adapter.notifyDataSetChanged();
            }

        });



    }




}
