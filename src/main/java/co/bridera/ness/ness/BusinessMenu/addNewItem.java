/*
 * Adds one menu item to an existing section of a business menu, using three text fields. saveItem
 * checks that a name and a price are present, that no item in the section already has that name,
 * and that the price parses as a number. At the first failed check it shows a dialog and stops. On
 * success it puts the item into the application-wide item and section dictionaries at once, then
 * writes it to the Realtime Database. The completion listener then either closes the screen or
 * takes the item back out of the dictionaries. animateView fades the progress overlay in while the
 * write is pending and out again afterwards.
 */
package co.bridera.ness.ness.BusinessMenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class addNewItem extends AppCompatActivity {
    EditText itemNameEditText;
    EditText itemPriceEditText;
    EditText itemDescripEditText;

    View progressOverlay;

    /**
     * Both are read from the launching intent's extras in onCreate and stay null when it has none.
     * saveItem uses sectionId as a key into the global section dictionary, and uses both to build
     * the database path.
     */
    String bizUsername;
    String sectionId;

    /**
     * Root reference of the default database, set in onCreate before any save can run.
     */
    private DatabaseReference mDatabase;

    /**
     * Name and price are trimmed before checking, so input of only spaces counts as empty; the
     * description may be empty.
     */
    public void saveItem(View view) {
        final globalOrderItem mApp = (globalOrderItem) getApplicationContext();
        String itemName = itemNameEditText.getText().toString().trim();
        String itemPrice = itemPriceEditText.getText().toString().trim();
        final String itemDescrip = itemDescripEditText.getText().toString().trim();
        if (itemName.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please add an item name.");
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
        } else if (itemPrice.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Please add an item price.");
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
        } else {
            // The duplicate check is an exact, case-sensitive match over the section's current
            // item ids, so "Latte" passes when "latte" exists. Each listed id must be in
            // globalItemDictionary with a name. If the section has no itemIds yet, tempItemIds
            // stays a fresh empty list, which is later stored on the section.
            Boolean itemExists = false;
            ArrayList<String> tempItemIds = new ArrayList<String>();
            if (mApp.globalSectionDictionary.get(sectionId).containsKey("itemIds")) {
                // The cast returns the section's own stored list, so adding the new key below
                // changes that list directly.
                tempItemIds = (ArrayList<String>) mApp.globalSectionDictionary.get(sectionId).get("itemIds");
                for (String itemId : tempItemIds) {
                    if (itemName.equals(mApp.globalItemDictionary.get(itemId).get("name").toString())) {
                        itemExists = true;
                        break;
                    }
                }
            }
            if (!itemExists) {
                try {
                    // The overlay is shown before the price is parsed; a NumberFormatException
                    // from the next line reaches the catch, which hides it again.
                    animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                    // Double.parseDouble rejects input such as "abc" but accepts "4.5". The string
                    // returned by Utility.roundTwoDecimals is what goes into both the globals and
                    // the database.
                    final String priceStr = Utility.roundTwoDecimals(Double.parseDouble(itemPrice));
                    // push().getKey() only generates a new unique key on the client; nothing is
                    // written until updateChildren runs.
                    String itemKey = mDatabase.child("item").push().getKey();
                    // Add to globals
                    HashMap<String, Object> temp = new HashMap<String, Object>();
                    temp.put("name", itemName);
                    temp.put("price", priceStr);
                    temp.put("descrip", itemDescrip);
                    // The globals are updated before the write completes, so other screens reading
                    // them see the item at once; the failure branch in the listener undoes both
                    // changes.
                    mApp.globalItemDictionary.put(itemKey, temp);
                    // Update global right away
                    tempItemIds.add(itemKey);
                    HashMap<String, Object> tempSection = mApp.globalSectionDictionary.get(sectionId);
                    tempSection.put("itemIds", tempItemIds);
                    mApp.globalSectionDictionary.put(sectionId, tempSection);
                    // Save Biz Data
                    // Save in biz, id
                    Map<String, Object> postValues = new HashMap<>();
                    HashMap<String, Object> bizItemVals = new HashMap<>();
                    bizItemVals.put("name", itemName);
                    bizItemVals.put("price", priceStr);
                    bizItemVals.put("descrip", itemDescrip);
                    bizItemVals.put("timestamp", ServerValue.TIMESTAMP);
                    postValues.put(
                            "biz" + "/" + bizUsername + "/" + "menu" + "/" + sectionId + "/" + "items" + "/" + itemKey,
                            bizItemVals);
                    // A successful write hides the overlay and closes the screen. A failed one takes
                    // the item back out of the globals, hides the overlay and says so.
                    mDatabase.updateChildren(postValues, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError == null) {
                                animateView(progressOverlay, View.GONE, 0, 200);
                                finish();
                            } else {
                                ((ArrayList<String>) mApp.globalSectionDictionary.get(sectionId).get("itemIds")).remove(itemKey);
                                mApp.globalItemDictionary.remove(itemKey);
                                animateView(progressOverlay, View.GONE, 0, 200);
                                new AlertDialog.Builder(addNewItem.this).setMessage("Error. Please try again.").setPositiveButton("Okay", null).show();
                            }
                        }
                    });
                } catch (NumberFormatException ex) {
                    // The overlay was shown before the parse failed, so it is hidden before the
                    // dialog appears.
                    animateView(progressOverlay, View.GONE, 0, 200);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("Invalid item price.");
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
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("An item with this name already exists.");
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_item);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            bizUsername = bundle.getString("username");
            sectionId = bundle.getString("sectionId");
        }
        mDatabase = FirebaseDatabase.getInstance().getReference();
        itemNameEditText = (EditText) findViewById(R.id.itemNameEditText);
        itemPriceEditText = (EditText) findViewById(R.id.itemPriceEditText);
        itemDescripEditText = (EditText) findViewById(R.id.itemDescripEditText);
        progressOverlay = (View) findViewById(R.id.progress_overlay);

        // Asks for the keyboard to be shown when the screen opens, so the name can be typed right
        // away.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * When toVisibility is VISIBLE the view fades to toAlpha; otherwise it fades to alpha 0
     * whatever toAlpha is. The view is made visible first so the fade can be seen, and the
     * requested visibility is applied only when the animation ends. For example, animateView(v,
     * View.GONE, 0, 200) fades v out over 200 ms, then sets it GONE.
     */
    public static void animateView(final View toFadeInAndVisible, final int toVisibility, float toAlpha,
                                   int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            // Starting from 0 makes every show a fade-in, even if the view was left partly
            // visible.
            toFadeInAndVisible.setAlpha(0);
        }
        toFadeInAndVisible.setVisibility(View.VISIBLE);
        toFadeInAndVisible.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toFadeInAndVisible.setVisibility(toVisibility);
                    }
                });
    }
}
