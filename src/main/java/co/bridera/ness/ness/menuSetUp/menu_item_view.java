/*
 * Runs the screen where a customer picks add-ons for one menu item and then appends that item to
 * the order kept on the application object. onCreate reads the item, its section and the section,
 * item, add-on and add-on item dictionaries from the intent extras. It gathers add-on groups from
 * the item's section (filtered by each group's "enabled" list) and from the item itself, and lays
 * them out as parallel per-row lists, with required groups before optional ones and blank padding
 * rows at both ends. A click listener edits selectedItems, one list of chosen add-on item ids per
 * group, following each group's selection type. add_item checks the required groups, prices the
 * item and its add-ons by quantity, and writes the new order entry and the updated totals back to
 * the application object before closing the screen.
 */
package co.bridera.ness.ness.menuSetUp;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//displays the select the add ons screen
public class menu_item_view extends AppCompatActivity {

    /**
     * One entry per list row: a group's name on its header row and "" on each of its add-on item
     * rows, plus padding. The click listener treats only "" rows as selectable.
     */
    List<String> addOnSectionName = new ArrayList<String>();
    /**
     * Built once in onCreate and told to redraw after every selection change.
     */
    menu_item_addOn_selection adapter;
    ListView listView;
    String name;
    String descrip;
    String price;
    String imgLink;
    String sectionId;
    String itemId;
    Integer sectionIndex;
    /**
     * One list of add-on item ids per group, required groups first. onCreate flattens it into the
     * per-row name, price and id lists.
     */
    List<List<String>> newAddOnItemIds = new ArrayList<List<String>>();
    /**
     * Per-row required flag. Each group's value is repeated on its header row and on every item
     * row.
     */
    List<Boolean> requiredResponse = new ArrayList<Boolean>();
    List<String> newSelectionType = new ArrayList<String>();
    /**
     * Indexed by group, not by row; belongsToSection turns a row position into this index. Each
     * entry starts with the ids chosen earlier for this order line, or with the group's default
     * id, or empty.
     */
    List<List<String>> selectedItems = new ArrayList<List<String>>();
    /**
     * This list and the next two hold one entry per group, in the same order as selectedItems,
     * with no per-item rows or padding. add_item walks them by the same index.
     */
    List<Boolean> requiredResponseNoFilter = new ArrayList<Boolean>();
    List<String> selectionTypeNoFilter = new ArrayList<String>();
    List<String> addOnSectionNameNoFilter = new ArrayList<String>();
    /**
     * The four dictionaries map ids to property maps. They come from the intent extras and are
     * only read here.
     */
    HashMap<String, Map<String, Object>> sectionDictionary = new HashMap<String, Map<String, Object>>();
    HashMap<String, Map<String, Object>> itemDictionary = new HashMap<String, Map<String, Object>>();
    HashMap<String, Map<String, Object>> addOnDictionary = new HashMap<String, Map<String, Object>>();
    HashMap<String, Map<String, String>> addOnItemDictionary = new HashMap<String, Map<String, String>>();
    /**
     * Maps each add-on item name to its price string. Free or unpriced items are stored as
     * "$0.00".
     */
    Map<String, String> namePrice = new HashMap<String, String>();
    /**
     * This list and the next two are per-row. The price list shows "+" before a real price and ""
     * for free items, and header and padding rows hold "".
     */
    List<String> itemAddOnNameList = new ArrayList<String>();
    List<String> itemAddOnPriceList = new ArrayList<String>();
    List<String> allAddOnIds = new ArrayList<String>();

    /**
     * Add-on group ids in group order. add_item uses them as the keys of the "addOnId" map it
     * stores.
     */
    ArrayList<String> addOnSectionIds = new ArrayList<String>(); //store the ids
    /**
     * Maps a group id to the item ids already chosen for it when an existing order line is being
     * changed. It may be null.
     */
    HashMap<String, ArrayList<String>> prevAddOns = new HashMap<String, ArrayList<String>>();
    /**
     * Maps a group name to the name and price of each preselected item. It is handed to the
     * application object in onCreate.
     */
    HashMap<String, Map<String, String>> tempAddOns = new HashMap<String, Map<String, String>>();
    /**
     * Names of the groups that start with nothing selected, required groups first.
     */
    List<String> tempAddOnSections = new ArrayList<String>();
    /**
     * Points per unit. add_item adds quantity times this value to the reward count.
     */
    Integer pointsGiven;

    Button addItem;

    /**
     * Validates the required groups first. Only if they pass does it price the line and add it to
     * the shared order; otherwise it shows a dialog and leaves everything unchanged.
     */
    public void add_item(View view){
        globalOrderItem globalOrderItem = (globalOrderItem)getApplicationContext();
        Boolean cont = false;
        Integer globalItemCount = 0;
        // A null count on the application object is treated as zero items so far.
        if(globalOrderItem.getGlobalCurrentOrderCount() != null){
          globalItemCount = globalOrderItem.getGlobalCurrentOrderCount();
        }
        cont = true;

        // Each required group must hold an exact count: one for "single", two for "double", three
        // for "triple". A required group of any other type, such as "multiple", passes with any
        // count, including zero. Example: a required "double" group with one pick clears cont, and
        // the dialog is shown.
        for(int i = 0; i < requiredResponseNoFilter.size(); i++){
            if(requiredResponseNoFilter.get(i) == true){
                if(selectionTypeNoFilter.get(i).equals("single")){
                    if(selectedItems.get(i).size() != 1){
                        cont = false;
                        break;
                    }
                }
                else if(selectionTypeNoFilter.get(i).equals("double")){
                    if(selectedItems.get(i).size() != 2){
                        cont = false;
                        break;
                    }
                }
                else if(selectionTypeNoFilter.get(i).equals("triple")){
                    if(selectedItems.get(i).size() != 3){
                        cont = false;
                        break;
                    }
                }
            }
        }
        if(cont){
            vibrate();
            // Null totals and a null order list start from zero and empty. An existing order list
            // is appended to in place.
            Double previousSubtotal = 0.0;
            if(globalOrderItem.globalCurrentOrderSubtotal != null){
                previousSubtotal = globalOrderItem.globalCurrentOrderSubtotal;
            }
            Double priceUntaxed = 0.0;

            if(globalOrderItem.globalCurrentOrderSubtotalUntaxed != null){
                priceUntaxed = globalOrderItem.globalCurrentOrderSubtotalUntaxed;
            }
            List<Map<String, Object>> currentItemArray = new ArrayList<Map<String, Object>>();
            if(globalOrderItem.globalCurrentOrder != null){
                currentItemArray = globalOrderItem.globalCurrentOrder;
            }
            Map<String, Object> currentOrder = new HashMap<String, Object>();

            // Quantity is read from a static field of the list adapter class, not from this
            // activity.
            Integer quantity = menu_item_addOn_selection.quant;
            // Drops the first character of the price and parses the rest. For example, "$4.50"
            // with quantity 2 gives 9.0. A price whose remainder is not a number makes
            // Double.valueOf throw NumberFormatException.
            Double priceCount = Double.valueOf(price.substring(1)) * quantity;
            Double addOnsCount = 0.0;
            // The section must carry a Boolean "tax" entry. A missing one cannot be unboxed in the
            // comparison below.
            Boolean tax = (Boolean) sectionDictionary.get(sectionId).get("tax");
            // Lines from untaxed sections also add to the separate untaxed subtotal, together with
            // their add-ons below.
            if(tax == false){
                priceUntaxed += priceCount;
            }

            //required names and their selected add ons:
            HashMap<String, Map<String, String>> completeAddOns = new HashMap<String, Map<String, String>>();
            List<String> addOnSections = new ArrayList<String>();
            HashMap<String, List<String>> finalAddOns = new HashMap<String, List<String>>();
            // Index i lines up selectedItems, addOnSectionNameNoFilter and addOnSectionIds,
            // because onCreate fills all three in the same group order.
            for(int i = 0; i < selectedItems.size(); i++){

                List<String> selectedItem = selectedItems.get(i);
                String addOnSectionNameLocal = addOnSectionNameNoFilter.get(i);
                Map<String, String> addOnItems = new HashMap<String, String>();
                //go through the addon items to add them to array:

                for(int k = 0; k < selectedItems.get(i).size(); k++){
                    String addOnID = selectedItem.get(k);
                    String curName = addOnItemDictionary.get(addOnID).get("name");
                    // Add-on items with no price or "Free" are recorded at "$0.00" and add nothing
                    // to the totals.
                    String curPrice = "$0.00";
                    // Example: "$0.75" with quantity 2 adds 1.5 to priceCount. addOnsCount holds
                    // only the latest add-on's amount, while priceCount carries the running sum.
                    if(addOnItemDictionary.get(addOnID).get("price") != null && !addOnItemDictionary.get(addOnID).get("price").equals("Free")){
                        curPrice = addOnItemDictionary.get(addOnID).get("price");
                        if(tax == false){
                            priceUntaxed += Double.valueOf(curPrice.substring(1)) * quantity;
                        }
                        addOnsCount = Double.valueOf(curPrice.substring(1)) * quantity;
                        priceCount += addOnsCount;
                    }
                    // Entries are keyed by add-on name, so two chosen items with the same name in
                    // one group keep a single entry.
                    addOnItems.put(curName, curPrice);

                }

                // A group with no choices is left out of all three outputs, so the stored order
                // lists only groups that have selections.
                if(addOnItems.size() > 0){
                    completeAddOns.put(addOnSectionNameLocal, addOnItems);
                    addOnSections.add(addOnSectionNameLocal);
                    finalAddOns.put(addOnSectionIds.get(i), selectedItem);
                }
            }

            // The special request text is read from a static field of the adapter class. Non-empty
            // text is stored as its own "Requests" group at "$0.00" and is not added to
            // finalAddOns.
            if(menu_item_addOn_selection.specialRequestEditText != null) {
                String request = menu_item_addOn_selection.specialRequestEditText.getText().toString();
                if(!request.equals("")){
                    addOnSections.add("Requests");
                    Map<String, String> newAddOnItems = new HashMap<String, String>();
                    newAddOnItems.put(request, "$0.00");
                    completeAddOns.put("Requests", newAddOnItems);
                }
            }

            System.out.println("********************************");
            System.out.println(finalAddOns);

            // The entry keeps both display data (names, prices, sections) and ids (addOnId,
            // itemId, sectionId), so later screens can rebuild the selection from it.
            currentOrder.put("name", name);
            currentOrder.put("quantity", quantity);
            currentOrder.put("price", price);
            currentOrder.put("addOn", completeAddOns);
            currentOrder.put("addOnSections", addOnSections);
            currentOrder.put("addOnId", finalAddOns);
            currentOrder.put("itemId", itemId);
            currentOrder.put("sectionId", sectionId);
            currentOrder.put("points", pointsGiven);
            currentOrder.put("tax", tax);
            currentOrder.put("sectionName", sectionDictionary.get(sectionId).get("name").toString());
            currentOrder.put("sectionIndex", sectionIndex);

            // The same list object is extended and then assigned back, so a list that was already
            // there and one created above both end up on the application object.
            currentItemArray.add(currentOrder);
            globalOrderItem.globalCurrentOrder = currentItemArray;
            // Example: a previous subtotal of 10.0 plus this line's 9.0 and 1.5 gives 20.5. An
            // item count of 3 plus quantity 2 gives 5.
            globalOrderItem.globalCurrentOrderSubtotal = previousSubtotal + priceCount;
            globalOrderItem.globalCurrentOrderSubtotalUntaxed = priceUntaxed ;
            globalOrderItem.setGlobalCurrentOrderCount(globalItemCount + quantity);
            //for point count:

            globalOrderItem.rewardCount += quantity * pointsGiven;

            // Closes the screen once the order is updated, returning to the previous activity.
            finish();
        }
        else{
            // Shown when a required group has the wrong count. Tapping "Okay" or outside the
            // dialog dismisses it and keeps the current choices.
            AlertDialog.Builder builder = new AlertDialog.Builder(menu_item_view.this);
            builder.setMessage("Fill in required options.");
            builder.setCancelable(true);

            builder.setPositiveButton(
                    "Okay",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert11 = builder.create();
            alert11.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_item_view);

        // sectionId and itemId must be keys of the section and item dictionaries, because both
        // lookups below are used without a null check.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            name = bundle.getString("name");
            descrip = bundle.getString("descrip");
            price = bundle.getString("price");
            imgLink = bundle.getString("imgLink");
            sectionId = bundle.getString("sectionId");
            itemId = bundle.getString("itemId");
            // Bundle.getInt returns 0 when the key is absent, so this value and pointsGiven
            // default to zero.
            sectionIndex = bundle.getInt("sectionIndex");

            // This is null when no earlier selection was passed. Both loops below check for that
            // before using it.
            prevAddOns = (HashMap<String, ArrayList<String>>) bundle.getSerializable("addOnSectionToAddOnItemArray");
            pointsGiven = bundle.getInt("points");
            sectionDictionary = (HashMap<String, Map<String, Object>>) bundle.getSerializable("sectionDictionary");
            itemDictionary = (HashMap<String, Map<String, Object>>) bundle.getSerializable("itemDictionary");
            addOnDictionary = (HashMap<String, Map<String, Object>>) bundle.getSerializable("addOnDictionary");
            addOnItemDictionary = (HashMap<String, Map<String, String>>) bundle.getSerializable("addOnItemDictionary");
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the list may hold a
        // text field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        listView = (ListView) findViewById(R.id.addOnSelectionListView);
        addItem = (Button) findViewById(R.id.add_item_button);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //required sections are added directly, non-required ones are buffered and appended after them
        ArrayList<Integer> belongsToSection = new ArrayList<Integer>();

        // Counts the required groups added so far. Optional groups are numbered after it.
        Integer curIndex = 0;
        // Holds the row count of each optional group, which is its item count plus one header row.
        // Used to number those rows once all required groups are known.
        ArrayList<Integer> nonRequiredBuffer = new ArrayList<Integer>();
        List<String> nonRequiredStrings = new ArrayList<String>();
        List<List<String>> nonRequiredAddOnIds = new ArrayList<List<String>>();
        List<Boolean> nonRequiredOneReq = new ArrayList<Boolean>();
        List<String> nonRequiredAddonselectType = new ArrayList<String>();
        List<List<String>> nonRequiredSelectedItems = new ArrayList<List<String>>();
        List<Boolean> nonRequiredReqNoFilter = new ArrayList<Boolean>();
        List<String> nonRequiredSelTypeNoFilt = new ArrayList<String>();
        List<String> nonRequiredStringsNoFilt = new ArrayList<String>();
        List<String> nonReqTempAddOn = new ArrayList<String>();
        ArrayList<String> nonRequiredSectionIds = new ArrayList<String>();

        //add ons from categories
        Map<String, Object> currentSectionSelected = sectionDictionary.get(sectionId);
        // Add-on groups attached to the item's section are gathered first, then those attached to
        // the item itself.
        if(currentSectionSelected.get("addOnIds") != null) {
            List<String> addOnList = (List<String>) currentSectionSelected.get("addOnIds");
            for (String addOn : addOnList){
                //have to confirm to make sure its an add on to this specific item:
                Map<String, Object> addOnProps = addOnDictionary.get(addOn);
                if (addOnProps != null) {
                    Boolean addIn = false;
                    // If "enabled" is present, the group is included only when it is a List that
                    // contains this item's id. A non-list value excludes the group. If "enabled"
                    // is absent, the group applies to every item in the section.
                    if (addOnProps.get("enabled") != null) {
                        if(addOnProps.get("enabled") instanceof List){
                            List<String> enabledList = (List<String>) addOnProps.get("enabled");
                            if(enabledList.contains(itemId)){
                                addIn = true;
                            }
                        }
                    }
                    else{
                        addIn = true;
                    }
                    if (addIn) {
                        Boolean requiredSingle = false;
                        // Defaults: a group is optional and of type "single" unless its properties
                        // say otherwise.
                        if (addOnProps.get("required") != null) requiredSingle = (Boolean) addOnProps.get("required");
                        String nameSec =  addOnProps.get("name").toString();
                        String selectionType = "single";
                        if (addOnProps.get("selection") != null) selectionType = addOnProps.get("selection").toString();

                        //below part gets the add ons selected if its modifying the order
                        ArrayList<String> ongoingAddOnIds = new ArrayList<String>();
                        Map<String, String> addedItems = new HashMap<String, String>();
                        // Earlier picks for this line take precedence over a default. With earlier
                        // picks, names and prices come from the add-on item dictionary. With only
                        // a default, that one id is preselected and recorded at "$0.00". A default
                        // id missing from the dictionary preselects nothing.
                        if (prevAddOns != null && prevAddOns.containsKey(addOn)) {
                            // This is the list object stored in prevAddOns, so selection changes
                            // that edit it in place also show there.
                            ongoingAddOnIds = prevAddOns.get(addOn);
                            for(String curIds: ongoingAddOnIds){
                                Map<String, String> values = addOnItemDictionary.get(curIds);
                                addedItems.put(values.get("name"), values.get("price"));
                                tempAddOns.put(nameSec, addedItems);
                            }

                        } else if (addOnProps.get("default") != null) {
                            //then there should be a default add on that is set.
                            Map<String, String> defDict = addOnItemDictionary.get(addOnProps.get("default").toString());
                            if(defDict != null){
                                String defName = defDict.get("name");
                                ongoingAddOnIds.add(addOnProps.get("default").toString());

                                addedItems.put(defName, "$0.00");
                                tempAddOns.put(nameSec, addedItems);
                            }
                        }

                        ArrayList<String> addOnStrings = new ArrayList<String>();
                        if(addOnProps.get("addOnItemIds") != null){
                            addOnStrings = (ArrayList<String>) addOnProps.get("addOnItemIds");
                        }

                        // A required group goes straight into the row lists: one header row with
                        // its name, then one "" row per item, all tagged with curIndex.
                        if(requiredSingle == true){
                            requiredResponse.add(requiredSingle);
                            addOnSectionName.add(nameSec);

                            addOnSectionNameNoFilter.add(nameSec);
                            belongsToSection.add(curIndex);
                            newSelectionType.add(selectionType);
                            selectionTypeNoFilter.add(selectionType);
                            selectedItems.add(ongoingAddOnIds);
                            if(addedItems.size() == 0){
                                tempAddOnSections.add(nameSec);
                            }
                            requiredResponseNoFilter.add(requiredSingle);
                            newAddOnItemIds.add(addOnStrings);
                            addOnSectionIds.add(addOn);
                            for(String x: addOnStrings){
                                belongsToSection.add(curIndex);
                                requiredResponse.add(requiredSingle);
                                newSelectionType.add(selectionType);
                                addOnSectionName.add(""); //add the add on here
                            }
                            curIndex += 1;
                        }
                        else{
                            //add it to the buffer array list
                            nonRequiredOneReq.add(requiredSingle);
                            // An optional group is written to buffers in the same shape. The
                            // buffers are appended after every required group, so the required
                            // ones appear first on screen.
                            nonRequiredStrings.add(nameSec);
                            nonRequiredStringsNoFilt.add(nameSec);
                            nonRequiredAddonselectType.add(selectionType);
                            nonRequiredSelTypeNoFilt.add(selectionType);
                            nonRequiredSelectedItems.add(ongoingAddOnIds);

                            if(addedItems.size() == 0){
                                nonReqTempAddOn.add(nameSec);
                            }

                            nonRequiredReqNoFilter.add(requiredSingle);
                            nonRequiredAddOnIds.add(addOnStrings);
                            nonRequiredSectionIds.add(addOn);
                            for(String x: addOnStrings){
                                nonRequiredOneReq.add(requiredSingle);
                                nonRequiredAddonselectType.add(selectionType);
                                nonRequiredStrings.add("");
                            }
                            // Example: an optional group with 3 items records 4 rows.
                            nonRequiredBuffer.add(addOnStrings.size() + 1);
                        }
                    }
                }
            }
        }

        //add ons from the item
        Map<String, Object> currentItemSelected = itemDictionary.get(itemId);
        // The item's own groups get the same handling as the section groups but skip the "enabled"
        // filter. The item id must exist in itemDictionary.
        if(currentItemSelected.get("addOnIds") != null) {
            List<String> addOnList = (List<String>) currentItemSelected.get("addOnIds");
            for (String addOn : addOnList){
                Map<String, Object> addOnProps = addOnDictionary.get(addOn);
                if (addOnProps != null) {
                    Boolean requiredSingle = false;
                    if (addOnProps.get("required") != null) requiredSingle = (Boolean) addOnProps.get("required");
                    String nameSec =  addOnProps.get("name").toString();
                    String selectionType = "single";
                    if (addOnProps.get("selection") != null) selectionType = addOnProps.get("selection").toString();

                    ArrayList<String> ongoingAddOnIds = new ArrayList<String>();
                    Map<String, String> addedItems = new HashMap<String, String>();
                    if (prevAddOns != null && prevAddOns.containsKey(addOn)) {
                        ongoingAddOnIds = prevAddOns.get(addOn);
                        for(String curIds: ongoingAddOnIds){
                            Map<String, String> values = addOnItemDictionary.get(curIds);
                            addedItems.put(values.get("name"), values.get("price"));
                            tempAddOns.put(nameSec, addedItems);
                        }

                    } else if (addOnProps.get("default") != null) {
                        //then there should be a default add on that is set.
                        Map<String, String> defDict = addOnItemDictionary.get(addOnProps.get("default").toString());
                        if(defDict != null){
                            String defName = defDict.get("name");
                            ongoingAddOnIds.add(addOnProps.get("default").toString());

                            addedItems.put(defName, "$0.00");
                            tempAddOns.put(nameSec, addedItems);
                        }
                    }

                    ArrayList<String> addOnStrings = new ArrayList<String>();
                    if(addOnProps.get("addOnItemIds") != null){
                        addOnStrings = (ArrayList<String>) addOnProps.get("addOnItemIds");
                    }

                    if(requiredSingle == true) {
                        requiredResponse.add(requiredSingle);
                        addOnSectionName.add(nameSec);

                        addOnSectionNameNoFilter.add(nameSec);
                        belongsToSection.add(curIndex);
                        newSelectionType.add(selectionType);
                        selectionTypeNoFilter.add(selectionType);
                        selectedItems.add(ongoingAddOnIds);
                        if(addedItems.size() == 0){
                            tempAddOnSections.add(nameSec);
                        }
                        requiredResponseNoFilter.add(requiredSingle);
                        newAddOnItemIds.add(addOnStrings);
                        addOnSectionIds.add(addOn);
                        for(String x: addOnStrings){
                            belongsToSection.add(curIndex);
                            requiredResponse.add(requiredSingle);
                            newSelectionType.add(selectionType);
                            addOnSectionName.add(""); //add the add on here
                        }
                        curIndex += 1;
                    }
                    else{
                        //add it to the buffer array list
                        nonRequiredOneReq.add(requiredSingle);
                        nonRequiredStrings.add(nameSec);
                        nonRequiredStringsNoFilt.add(nameSec);
                        nonRequiredAddonselectType.add(selectionType);
                        nonRequiredSelTypeNoFilt.add(selectionType);
                        nonRequiredSelectedItems.add(ongoingAddOnIds);

                        if(addedItems.size() == 0){
                            nonReqTempAddOn.add(nameSec);
                        }

                        nonRequiredReqNoFilter.add(requiredSingle);
                        nonRequiredAddOnIds.add(addOnStrings);
                        nonRequiredSectionIds.add(addOn);
                        for(String x: addOnStrings){
                            nonRequiredOneReq.add(requiredSingle);
                            nonRequiredAddonselectType.add(selectionType);
                            nonRequiredStrings.add("");
                        }
                        nonRequiredBuffer.add(addOnStrings.size() + 1);
                    }
                }
            }
        }



        // Appending the buffers keeps the per-row lists and the per-group lists in one shared
        // order: required groups, then optional ones.
        requiredResponse.addAll(nonRequiredOneReq);
        addOnSectionName.addAll(nonRequiredStrings);
        addOnSectionNameNoFilter.addAll(nonRequiredStringsNoFilt);
        newSelectionType.addAll(nonRequiredAddonselectType);
        selectionTypeNoFilter.addAll(nonRequiredSelTypeNoFilt);
        selectedItems.addAll(nonRequiredSelectedItems);
        tempAddOnSections.addAll(nonReqTempAddOn);
        requiredResponseNoFilter.addAll(nonRequiredReqNoFilter);
        newAddOnItemIds.addAll(nonRequiredAddOnIds);
        addOnSectionIds.addAll(nonRequiredSectionIds);

        //create the new belongs to section adapter:
        for(int i = 0; i < nonRequiredBuffer.size(); i++){
            for(int k = 0; k < nonRequiredBuffer.get(i); k++){
                belongsToSection.add(i + curIndex);
            }
        }

        //itemAddOnNames is for the add ons
        for(List<String> ids: newAddOnItemIds){
            itemAddOnNameList.add("");
            itemAddOnPriceList.add("");
            allAddOnIds.add("");
            for(String addOnID: ids){
                allAddOnIds.add(addOnID);
                Map<String, String> curProp = addOnItemDictionary.get(addOnID);
                itemAddOnNameList.add(curProp.get("name"));
                if(curProp.get("price") != null){
                    if(curProp.get("price").equals("Free")){
                        itemAddOnPriceList.add("");
                        namePrice.put(curProp.get("name"), "$0.00");
                    }
                    else{
                        itemAddOnPriceList.add("+" + curProp.get("price"));
                        namePrice.put(curProp.get("name"), curProp.get("price"));
                    }
                }
                else{
                    itemAddOnPriceList.add("");
                    namePrice.put(curProp.get("name"), "$0.00");
                }
            }
        }

        //padding rows: one at the start of the list and four at the end
        for(int i = 0; i < 5; i++){
            if(i == 0){
                addOnSectionName.add(0, "");
                itemAddOnNameList.add(0, "");
                itemAddOnPriceList.add(0, "");
                requiredResponse.add(0, false);
                newSelectionType.add(0, "");
                allAddOnIds.add(0, "");
                belongsToSection.add(0, 0);
            }
            else {
                addOnSectionName.add("");
                itemAddOnNameList.add("");
                itemAddOnPriceList.add("");
                requiredResponse.add(false);
                newSelectionType.add("");
                allAddOnIds.add("");
                belongsToSection.add(999);
            }
        }


        // The preselected names and the still-empty group names are handed to the application
        // object before the list is built.
        globalOrderItem globalOrderItem = (globalOrderItem)getApplicationContext();
        globalOrderItem.globalCurrentItemAddOnSections = tempAddOnSections;
        globalOrderItem.globalCurrentItemAddOns = tempAddOns;
        // The padding above always adds five rows, so this check always passes and the adapter is
        // always created.
        if(addOnSectionName.size() > 0) {
            adapter = new menu_item_addOn_selection(menu_item_view.this, addOnSectionName, itemAddOnNameList, itemAddOnPriceList,  selectedItems, requiredResponse, newSelectionType, allAddOnIds, belongsToSection, name, descrip, price, imgLink);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Example: one group with 2 items gives 3 rows plus 5 padding rows, 8 in all,
                    // so positions 1 to 3 respond. Header rows in that range are skipped because
                    // their name is not "".
                    if (position > 0 && position < (addOnSectionName.size() - 4)) {
                        //add on that can be selected
                        if (addOnSectionName.get(position).equals("")) {
                            //select those:
                            Integer cur = belongsToSection.get(position);
                            // "multiple" toggles the tapped item with no limit on the count.
                            if(newSelectionType.get(position).equals("multiple")) {
                                if (selectedItems.get(cur).contains(allAddOnIds.get(position))) {
                                    selectedItems.get(cur).remove(allAddOnIds.get(position));
                                } else {
                                    selectedItems.get(cur).add(allAddOnIds.get(position));
                                }
                            }
                            else if(newSelectionType.get(position).equals("double")){
                                if (selectedItems.get(cur).contains(allAddOnIds.get(position))) {
                                    selectedItems.get(cur).remove(allAddOnIds.get(position));
                                } else {
                                    if(selectedItems.get(cur).size() < 2) {
                                        selectedItems.get(cur).add(allAddOnIds.get(position));
                                    }
                                    //do nothing: need to unselect one before selecting another
                                }
                            }
                            else if(newSelectionType.get(position).equals("triple")){
                                if (selectedItems.get(cur).contains(allAddOnIds.get(position))) {
                                    selectedItems.get(cur).remove(allAddOnIds.get(position));
                                }
                                else {
                                    //max of 3 can be selected
                                    if(selectedItems.get(cur).size() < 3) {
                                        selectedItems.get(cur).add(allAddOnIds.get(position));
                                    }
                                    //do nothing: need to unselect one before selecting another
                                }
                            }
                            else{
                                //selecting and unselecting one
                                //selecting the same item
                                if (selectedItems.get(cur).contains(allAddOnIds.get(position))) {
                                    if(requiredResponse.get(position) == false){
                                        //if its true then it stays the same
                                        selectedItems.get(cur).remove(allAddOnIds.get(position));
                                    }
                                }
                                else {
                                    //selecting a new item replaces the previous selection
                                    ArrayList<String> newSelection = new ArrayList<String>();
                                    newSelection.add(allAddOnIds.get(position));
                                    selectedItems.set(cur, newSelection);
                                }
                            }

                            // Redraws the rows so the changed selection shows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }


    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow closes the screen without adding anything to the order.
        finish();
        return true;
    }

    /**
     * Gives a 150 ms buzz when an item is added. From Android O it uses a one-shot effect at
     * amplitude 10 out of 255; older versions use the plain duration call.
     */
    private void vibrate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(VibrationEffect.createOneShot(150, 10));
        } else {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(150);
        }

    }

}
