/*
 * Loads a business's whole menu, passed in the intent as a nested map under "menu", into the
 * application-wide dictionaries and shows one row per section. onCreate first clears the globals,
 * then walks each section and splits its fields, items, item add-ons and their options, and
 * section add-ons and their options into separate dictionaries keyed by id. Each id list is
 * ordered either by a stored comma-separated order string or by ascending timestamp. customSort,
 * mergeSort and merge do that timestamp sort while keeping each id paired with its time.
 * addSection writes a new section to the database and adds it to the globals only after the write
 * succeeds; tapping a row opens bizMenuItem for that section.
 */
package co.bridera.ness.ness.BusinessMenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class bizMenu extends AppCompatActivity {

    /**
     * Built in onCreate over mApp.globalSectionIds; addSection and onResume call
     * notifyDataSetChanged on it after the globals change.
     */
    biz_edit_menu_section_adapter arrayAdapter;

    private DatabaseReference mDatabase;
    String bizUsername;

    /**
     * Up in the action bar just closes this screen, returning to whatever started it.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * The name is used as typed, without trimming, and compared case-insensitively with every
     * loaded section. "Drinks" is rejected if "drinks" exists, but "Drinks " is not. The loop
     * keeps going after a match; only the final flag matters.
     */
    public void addSection(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final globalOrderItem mApp = (globalOrderItem) getApplicationContext();
                final String sectionName = edittext.getText().toString();
                Boolean sectionExists = false;
                for (String sectionId: mApp.globalSectionIds) {
                    // Every id in globalSectionIds needs a name in its section entry, since
                    // toString is called on it.
                    String sectionNameCheck = mApp.globalSectionDictionary.get(sectionId).get("name").toString();
                    if (sectionNameCheck.toLowerCase().equals(sectionName.toLowerCase())) {  // Only check by name
                        sectionExists = true;
                    }
                }
                // Add new section, update globals
                if (!sectionExists) {
                    // push().getKey() only generates a unique id on the client; the section is
                    // then written under biz/username/menu/id with points 0 and a server
                    // timestamp.
                    final String key = mDatabase.child("item").push().getKey();
                    Map<String, Object> postValues = new HashMap<>();
                    HashMap<String, Object> bizSecVals = new HashMap<>();
                    bizSecVals.put("name", sectionName);
                    bizSecVals.put("timestamp", ServerValue.TIMESTAMP);
                    bizSecVals.put("points", 0);
                    postValues.put("biz" + "/" + bizUsername + "/" + "menu" + "/" + key, bizSecVals);
                    // The globals change only when the write succeeds. On an error nothing changes
                    // locally and no message is shown.
                    mDatabase.updateChildren(postValues, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) { // no errors
                                // The local copy holds just the name; the points and timestamp
                                // exist only in the database until the next load.
                                HashMap<String, Object> tempSection = new HashMap<String, Object>();
                                tempSection.put("name", sectionName);
                                mApp.globalSectionDictionary.put(key, tempSection);
                                // New sections go to the end of globalSectionIds, and notifying
                                // the adapter adds the row.
                                mApp.globalSectionIds.add(key);
                                arrayAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                } else {
                    Toast.makeText(bizMenu.this, "There is already a section with the same name.", Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog dialog = alert.create();
        dialog.setMessage("Add a title for you items.");
        dialog.setTitle("Section Title");
        dialog.setView(edittext);
        // Opens the keyboard together with the dialog so the title can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the rows each time this screen returns, so changes to the shared globals made
        // by screens started from here show up.
        arrayAdapter.notifyDataSetChanged();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bizUsername = bundle.getString("username");
        }
        // Clearing first keeps entries from an earlier load, such as another business's menu, from
        // mixing with this one; it has to run before the loop below fills the dictionaries.
        clearGlobals();
        mDatabase = FirebaseDatabase.getInstance().getReference();
        final globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        // Each value is one section's map as read from the database, keyed by section id. The loop
        // below needs this extra to be present.
        Map<String, Object> tempInfoDict = (Map<String, Object>) getIntent().getSerializableExtra("menu");
        ArrayList<String> mSectionIds = new ArrayList<String>();
        ArrayList<Long> mSectionTimes = new ArrayList<Long>();
        for (Map.Entry<String, Object> mapItem : tempInfoDict.entrySet()) {
            mSectionIds.add(mapItem.getKey());
            // Each section needs a Long timestamp for the sort at the end. sectionCopy keeps only
            // name, detail and taxEnabled; the other fields go to their own global maps.
            Long tempSectionTime = (Long) ((Map<String, Object>) mapItem.getValue()).get("timestamp");
            mSectionTimes.add(tempSectionTime);
            HashMap<String, Object> sectionCopy = new HashMap<String, Object>();
            if (((Map) mapItem.getValue()).containsKey("name")) {
                sectionCopy.put("name", ((Map<String, Object>) mapItem.getValue()).get("name").toString());
            }
            if (((Map) mapItem.getValue()).containsKey("detail")) {
                sectionCopy.put("detail", ((Map<String, Object>) mapItem.getValue()).get("detail").toString());
            }
            if (((Map) mapItem.getValue()).containsKey("taxEnabled")) {
                sectionCopy.put("taxEnabled", ((Map<String, Object>) mapItem.getValue()).get("taxEnabled"));
            }
            if (((Map) mapItem.getValue()).containsKey("points")) {
                // Points pass through toString and then Integer.valueOf, so a stored 5 read as a
                // Long becomes the Integer 5.
                mApp.globalSectionRewards.put(mapItem.getKey(), Integer.valueOf(((Map<String, Object>) mapItem.getValue()).get("points").toString()));
            }
            if (((Map) mapItem.getValue()).containsKey("unavailable")) {
                // Only the keys of the unavailable map are kept, as a list of item ids; its values
                // are ignored.
                HashMap<String, Object> tempBizMenuSectionUnavailItemsMap = (HashMap) ((Map<String, Object>) mapItem.getValue()).get("unavailable");
                ArrayList<String> tempBizMenuSectionUnavailItemIds = new ArrayList<String>();
                for (Map.Entry<String, Object> unavailEntry : tempBizMenuSectionUnavailItemsMap.entrySet()) {
                    tempBizMenuSectionUnavailItemIds.add(unavailEntry.getKey());
                }
                mApp.globalUnavailBizMenuItems.put(mapItem.getKey(), tempBizMenuSectionUnavailItemIds);
            }
            if (((Map) mapItem.getValue()).containsKey("time")) {
                HashMap<String, String> tempSectionTimes = (HashMap<String, String>) ((Map<String, Object>) mapItem.getValue()).get("time");
                // Hours are kept only when both start and end exist, so a section with just one of
                // them is treated as having none.
                if (tempSectionTimes.containsKey("start") && tempSectionTimes.containsKey("end")) {
                    mApp.globalMenuSectionHours.put(mapItem.getKey(), tempSectionTimes);
                }
            }
            if (((Map) mapItem.getValue()).containsKey("items")) {
                // Handle Section Items
                HashMap<String, Object> itemsDict = (HashMap<String, Object>) ((Map<String, Object>) mapItem.getValue()).get("items");
                ArrayList<String> tempItemIds = new ArrayList<String>();
                ArrayList<Long> tempItemTimes = new ArrayList<Long>();
                // Every item needs a name, a price and a timestamp, while descrip and img default
                // to an empty string. Item add-ons go to globalItemAddOnDictionary and their
                // options to globalItemAddOnOptionDictionary, apart from the section-level add-on
                // dictionaries filled further down.
                for (Map.Entry<String, Object> itemDictEntry : itemsDict.entrySet()) {
                    HashMap<String, Object> tempItem = (HashMap<String, Object>) itemDictEntry.getValue();
                    tempItemIds.add(itemDictEntry.getKey());
                    Long tempItemTime = (Long) tempItem.get("timestamp");
                    tempItemTimes.add(tempItemTime);
                    String itemDescrip = "";
                    if (tempItem.containsKey("descrip")) {
                        itemDescrip = tempItem.get("descrip").toString();
                    }
                    HashMap<String, Object> itemDictCopy = new HashMap<String, Object>();
                    itemDictCopy.put("name", tempItem.get("name").toString());
                    itemDictCopy.put("price", tempItem.get("price").toString());
                    itemDictCopy.put("descrip", itemDescrip);
                    if (tempItem.containsKey("addOn")) {
                        // Item has addOn
                        HashMap<String, Object> itemAddOnsDict = (HashMap<String, Object>) tempItem.get("addOn");
                        ArrayList<String> tempAddOnIds = new ArrayList<String>();
                        ArrayList<Long> tempAddOnTimes = new ArrayList<Long>();
                        for (Map.Entry<String, Object> addOnDictEntry : itemAddOnsDict.entrySet()) {
                            HashMap<String, Object> tempAddOn = (HashMap<String, Object>) addOnDictEntry.getValue();
                            tempAddOnIds.add(addOnDictEntry.getKey());
                            Long tempAddOnTime = (Long) tempAddOn.get("timestamp");
                            tempAddOnTimes.add(tempAddOnTime);
                            HashMap<String, Object> tempAddOnDict = new HashMap<String, Object>();
                            // The add-on name is stored as the raw object, without toString,
                            // unlike item and option names.
                            tempAddOnDict.put("name", tempAddOn.get("name"));
                            if (tempAddOn.containsKey("options")) {
                                // Add-On has addOnItem
                                HashMap<String, Object> addOnItemsDict = (HashMap<String, Object>) tempAddOn.get("options");
                                ArrayList<String> tempAddOnItemIds = new ArrayList<String>();
                                ArrayList<Long> tempAddOnItemTimes = new ArrayList<Long>();
                                for (Map.Entry<String, Object> addOnItemEntry : addOnItemsDict.entrySet()) {
                                    HashMap<String, Object> tempAddOnItem = (HashMap<String, Object>) addOnItemEntry.getValue();
                                    tempAddOnItemIds.add(addOnItemEntry.getKey());
                                    Long tempAddOnItemTime = (Long) tempAddOnItem.get("timestamp");
                                    tempAddOnItemTimes.add(tempAddOnItemTime);
                                    HashMap<String, String> addOnItemDictCopy = new HashMap<String, String>();
                                    addOnItemDictCopy.put("name", tempAddOnItem.get("name").toString());
                                    if (tempAddOnItem.containsKey("price")) {
                                        String addOnItemPrice = tempAddOnItem.get("price").toString();
                                        addOnItemDictCopy.put("price", addOnItemPrice);
                                    }
                                    mApp.globalItemAddOnOptionDictionary.put(addOnItemEntry.getKey(), addOnItemDictCopy);
                                }
                                // An order string replaces the id list outright: "b,a,c" gives [b,
                                // a, c] and sets the flag to true. Ids missing from the string
                                // drop out of the list but stay in the option dictionary. Without
                                // an order string the ids are sorted by ascending timestamp and
                                // the flag stays false.
                                Boolean itemAddOnOptionDidChangeOrder = false;
                                if (tempAddOn.containsKey("order")) {
                                    String tempItemString = tempAddOn.get("order").toString();
                                    tempAddOnItemIds = new ArrayList<String>(Arrays.asList(tempItemString.split(",")));
                                    itemAddOnOptionDidChangeOrder = true;
                                } else {
                                    // Sort manually
                                    customSort(tempAddOnItemIds, tempAddOnItemTimes);
                                }
                                tempAddOnDict.put("addOnItemIds", tempAddOnItemIds);
                                tempAddOnDict.put("didChangeOrder", itemAddOnOptionDidChangeOrder);
                                if (tempAddOn.containsKey("default")) {
                                    String itemAddOnDefault = tempAddOn.get("default").toString();
                                    tempAddOnDict.put("default", itemAddOnDefault);
                                }
                            }
                            // An add-on with no selection field defaults to "single", and one with
                            // no required field defaults to false. The required value is cast to
                            // Boolean, so a stored value must be a boolean.
                            String optionSelection = "single";
                            if (tempAddOn.containsKey("selection")) {
                                optionSelection = tempAddOn.get("selection").toString();
                            }
                            Boolean optionRequired = false;
                            if (tempAddOn.containsKey("required")) {
                                optionRequired = (Boolean) tempAddOn.get("required");
                            }
                            tempAddOnDict.put("required", optionRequired);
                            tempAddOnDict.put("selection", optionSelection);
                            mApp.globalItemAddOnDictionary.put(addOnDictEntry.getKey(), tempAddOnDict);
                        }
                        Boolean itemAddOnDidChangeOrder = false;
                        // Same rule for the item's add-on ids, using the item's own order field.
                        if (tempItem.containsKey("order")) {
                            String tempItemString = tempItem.get("order").toString();
                            tempAddOnIds = new ArrayList<String>(Arrays.asList(tempItemString.split(",")));
                            itemAddOnDidChangeOrder = true;
                        } else {
                            // Sort manually
                            customSort(tempAddOnIds, tempAddOnTimes);
                        }

                        itemDictCopy.put("addOnIds", tempAddOnIds);
                        itemDictCopy.put("didChangeOrder", itemAddOnDidChangeOrder);
                    }
                    String itemImgLink = "";
                    if (tempItem.containsKey("img")) {
                        itemImgLink = tempItem.get("img").toString();
                    }
                    itemDictCopy.put("imgLink", itemImgLink);
                    mApp.globalItemDictionary.put(itemDictEntry.getKey(), itemDictCopy);
                }
                Boolean didChangeOrder = false;
                // Same rule for the section's item ids, using the section's order field; the flag
                // is stored as itemDidChange.
                if (((Map) mapItem.getValue()).containsKey("order")) {
                    String tempSectionString = ((Map<String, Object>) mapItem.getValue()).get("order").toString();
                    tempItemIds = new ArrayList<String>(Arrays.asList(tempSectionString.split(",")));
                    didChangeOrder = true;
                } else {
                    // Sort manually
                    customSort(tempItemIds, tempItemTimes);
                }
                sectionCopy.put("itemIds", tempItemIds);
                sectionCopy.put("itemDidChange", didChangeOrder);
            }
            // Options of section-level add-ons go to globalAddOnItemDictionary, and each add-on
            // goes to globalAddOnDictionary. Selection and required are set again after the
            // options block, so every add-on gets them whether or not it has options.
            if (((Map) mapItem.getValue()).containsKey("addOn")) {
                // Handle Section AddOns
                HashMap<String, Object> addOnsDict = (HashMap<String, Object>) ((Map<String, Object>) mapItem.getValue()).get("addOn");
                ArrayList<String> tempAddOnIds = new ArrayList<String>();
                ArrayList<Long> tempAddOnTimes = new ArrayList<Long>();
                for (Map.Entry<String, Object> addOnDictEntry : addOnsDict.entrySet()) {
                    HashMap<String, Object> tempAddOn = (HashMap<String, Object>) addOnDictEntry.getValue();
                    tempAddOnIds.add(addOnDictEntry.getKey());
                    Long tempAddOnTime = (Long) tempAddOn.get("timestamp");
                    tempAddOnTimes.add(tempAddOnTime);
                    HashMap<String, Object> addOnDictCopy = new HashMap<String, Object>();
                    addOnDictCopy.put("name", tempAddOn.get("name"));
                    if (tempAddOn.containsKey("options")) {
                        // Add-On has addOnItem
                        HashMap<String, Object> addOnItemsDict = (HashMap<String, Object>) tempAddOn.get("options");
                        ArrayList<String> tempAddOnItemIds = new ArrayList<String>();
                        ArrayList<Long> tempAddOnItemTimes = new ArrayList<Long>();
                        for (Map.Entry<String, Object> addOnItemEntry : addOnItemsDict.entrySet()) {
                            HashMap<String, Object> tempAddOnItem = (HashMap<String, Object>) addOnItemEntry.getValue();
                            tempAddOnItemIds.add(addOnItemEntry.getKey());
                            Long tempAddOnItemTime = (Long) tempAddOnItem.get("timestamp");
                            tempAddOnItemTimes.add(tempAddOnItemTime);
                            HashMap<String, String> addOnItemDictCopy = new HashMap<String, String>();
                            addOnItemDictCopy.put("name", tempAddOnItem.get("name").toString());
                            if (tempAddOnItem.containsKey("price")) {
                                String addOnItemPrice = tempAddOnItem.get("price").toString();
                                addOnItemDictCopy.put("price", addOnItemPrice);
                            }
                            mApp.globalAddOnItemDictionary.put(addOnItemEntry.getKey(), addOnItemDictCopy);
                        }
                        Boolean addOnDidChangeOrder = false;
                        if (tempAddOn.containsKey("order")) {
                            String tempItemString = tempAddOn.get("order").toString();
                            tempAddOnItemIds = new ArrayList<String>(Arrays.asList(tempItemString.split(",")));
                            addOnDidChangeOrder = true;
                        } else {
                            // Sort manually
                            customSort(tempAddOnItemIds, tempAddOnItemTimes);
                        }
                        addOnDictCopy.put("addOnItemIds", tempAddOnItemIds);
                        addOnDictCopy.put("didChangeOrder", addOnDidChangeOrder);
                        // Save Availability
                        if (tempAddOn.containsKey("enabled")) {
                            // Only the keys of the enabled map are kept, as a list.
                            HashMap<String, Object> addOnEnabled = (HashMap<String, Object>) tempAddOn.get("enabled");
                            ArrayList<String> tempAddOnEnabled = new ArrayList<String>();
                            for (Map.Entry<String, Object> addOnSectionEntry : addOnEnabled.entrySet()) {
                                tempAddOnEnabled.add(addOnSectionEntry.getKey());
                            }
                            addOnDictCopy.put("enabled", tempAddOnEnabled);
                        }
                        if (tempAddOn.containsKey("default")) {
                            String addOnDefault = tempAddOn.get("default").toString();
                            addOnDictCopy.put("default", addOnDefault);
                        }
                        String optionSelection = "single";
                        if (tempAddOn.containsKey("selection")) {
                            optionSelection = tempAddOn.get("selection").toString();
                        }
                        addOnDictCopy.put("selection", optionSelection);
                        Boolean optionRequired = false;
                        if (tempAddOn.containsKey("required")) {
                            optionRequired = (Boolean) tempAddOn.get("required");
                        }
                        addOnDictCopy.put("required", optionRequired);
                    }
                    String optionSelection = "single";
                    if (tempAddOn.containsKey("selection")) {
                        optionSelection = tempAddOn.get("selection").toString();
                    }
                    Boolean optionRequired = false;
                    if (tempAddOn.containsKey("required")) {
                        optionRequired = (Boolean) tempAddOn.get("required");
                    }
                    addOnDictCopy.put("required", optionRequired);
                    addOnDictCopy.put("selection", optionSelection);
                    mApp.globalAddOnDictionary.put(addOnDictEntry.getKey(), addOnDictCopy);
                }
                Boolean didChangeOrder = false;
                // The section's add-on order is read from addOnOrder, because the order field
                // already holds the item order.
                if (((Map) mapItem.getValue()).containsKey("addOnOrder")) {
                    String tempSectionString = ((Map<String, Object>) mapItem.getValue()).get("addOnOrder").toString();
                    tempAddOnIds = new ArrayList<String>(Arrays.asList(tempSectionString.split(",")));
                    didChangeOrder = true;
                } else {
                    // Sort manually
                    customSort(tempAddOnIds, tempAddOnTimes);
                }
                sectionCopy.put("addOnIds", tempAddOnIds);
                sectionCopy.put("addOnDidChange", didChangeOrder);
            }
            mApp.globalSectionDictionary.put(mapItem.getKey(), sectionCopy);
        }
        // Sections are ordered oldest first by timestamp, and this list becomes globalSectionIds,
        // which both the adapter and the click handler index.
        customSort(mSectionIds, mSectionTimes);
        mApp.globalSectionIds = mSectionIds;

        arrayAdapter = new biz_edit_menu_section_adapter(this, mApp.globalSectionIds, mApp, bizUsername);
        ListView listView = (ListView) findViewById(R.id.menuSections);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, final View component, final int position, long id) {
                Intent myIntent = new Intent(getApplicationContext(), bizMenuItem.class);
                // Put Section ID
                myIntent.putExtra("sectionId", mApp.globalSectionIds.get(position));
                myIntent.putExtra("username", bizUsername);
                startActivity(myIntent);
            }
        });
    }

    // Sort
    public static void customSort(ArrayList<String> sortIds, ArrayList<Long> sortTimes) {
        // Sorts by ascending time in place: times [30, 10, 20] with ids [a, b, c] give ids [b, c,
        // a]. sortIds needs at least as many entries as sortTimes. The long array is a separate
        // copy, so sortTimes keeps its order and only sortIds shows the result.
        long[] array = convertLongs(sortTimes);
        int length = array.length;
        mergeSort(array, length, sortIds);
    }
    /**
     * Copies each Long into a long (millisecond times do not fit an int). A null entry throws
     * NullPointerException.
     */
    public static long[] convertLongs(List<Long> longs)
    {
        long[] ret = new long[longs.size()];
        Iterator<Long> iterator = longs.iterator();
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = iterator.next();
        }
        return ret;
    }
    /**
     * Recursive merge sort of the first n times, carrying arrayString along so each id stays paired
     * with its time. arrayString needs at least n entries, because merge writes back with set. For
     * example, n = 5 splits into halves of 2 and 3.
     */
    public static void mergeSort(long[] arrayInt, int n, ArrayList<String> arrayString)
    {
        // A run of 0 or 1 entries is already sorted, so an empty list is left as it is.
        if (n < 2)
        {
            return;
        }
        // MERGE SORT INT
        int mid = n / 2;
        long[] l = new long[mid];
        long[] r = new long[n - mid];

        // MERGE SORT STRING
        ArrayList<String> arrayLString = new ArrayList<String>();
        ArrayList<String> arrayRString = new ArrayList<String>();


        // Each half copies its times and the ids at the same positions, so the recursive call on a
        // half sorts that half's ids along with them.
        for (int i = 0; i < mid; i++)
        {
            l[i] = arrayInt[i];
            arrayLString.add(arrayString.get(i));
        }
        for (int i = mid; i < n; i++)
        {
            r[i - mid] = arrayInt[i];
            arrayRString.add(arrayString.get(i));
        }
        mergeSort(l, mid, arrayLString);
        mergeSort(r, n - mid, arrayRString);

        // With n = 3 and times [30, 10, 20], the halves are [30] and [10, 20]. Merge writes 10,
        // then 20, then the leftover 30.
        merge(arrayInt, l, r, mid, n - mid, arrayString, arrayLString, arrayRString);
    }
    /**
     * Merges the sorted halves l, holding left entries, and r, holding right entries, back into a
     * and arrayString from index 0, moving each id together with its time. Taking from l on ties
     * (<=) keeps equal times in their input order, so the sort is stable.
     */
    public static void merge(
            long[] a, long[] l, long[] r, int left, int right, ArrayList<String> arrayString, ArrayList<String> arrayLString, ArrayList<String> arrayRString)
    {
        int i = 0, j = 0, k = 0;
        while (i < left && j < right)
        {
            if (l[i] <= r[j])
            {
                a[k] = l[i];
                arrayString.set(k, arrayLString.get(i));
                k++;
                i++;
            }
            else
            {
                a[k] = r[j];
                arrayString.set(k, arrayRString.get(j));
                k++;
                j++;
            }
        }
        // Once one half is used up, the rest of the other half is already in order and is copied
        // straight over.
        while (i < left)
        {
            a[k] = l[i];
            arrayString.set(k, arrayLString.get(i));
            k++;
            i++;
        }
        while (j < right)
        {
            a[k] = r[j];
            arrayString.set(k, arrayRString.get(j));
            k++;
            j++;
        }
    }

    /**
     * Empties every global map and list that onCreate fills. Clearing globalSectionIds also
     * empties that list object for anything else still holding it, even though onCreate then
     * assigns a new list.
     */
    private void clearGlobals() {
        final globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        mApp.globalSectionIds.clear();
        mApp.globalSectionDictionary.clear();
        mApp.globalItemDictionary.clear();
        mApp.globalAddOnDictionary.clear();
        mApp.globalAddOnItemDictionary.clear();
        mApp.globalItemAddOnDictionary.clear();
        mApp.globalItemAddOnOptionDictionary.clear();
        mApp.globalMenuSectionHours.clear();
        mApp.globalSectionRewards.clear();
        mApp.globalUnavailBizMenuItems.clear();
    }


}
