/*
 * Lets a business edit or delete one menu item, keeping the database and the application's
 * in-memory item and section dictionaries in step. onCreate reads the username, section id and
 * item id from the intent and fills the three fields from the item's dictionary entry, dropping
 * the price's leading "$". saveItem checks the fields, formats the price and writes all three
 * values in one update under the item's database path, then copies them into the dictionary entry
 * and closes. removeItem asks for confirmation, deletes the item's database node, then drops the
 * id from the section's list and clears the item's entry. Both show a progress overlay while the
 * write runs and an error dialog if it fails.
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
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
The page for editing a given menu item.
Menu item specs = name, price, description
*/
public class editMenuItem extends AppCompatActivity {

    /**
     * Taken from the launching intent; together they form the database path
     * biz/username/menu/sectionId/items/itemId.
     */
    String itemId, bizUsername, sectionId;

    /**
     * Values shown when the screen opens, with the price held without its "$".
     */
    String curItemName, curItemPrice, curItemDescrip;

    EditText itemNameEditText, itemPriceEditText, itemDescripEditText;
    View progressOverlay;

    /**
     * Database root; every write spells out its full path from here.
     */
    private DatabaseReference mDatabase;

    /**
     * Checks run in order: a blank name, then a blank price, each show a dialog and write nothing.
     * Fields are trimmed first, so one holding only spaces counts as blank.
     */
    public void saveItem(View view) {
        final globalOrderItem mApp = ((globalOrderItem)this.getApplicationContext());

        String itemName = itemNameEditText.getText().toString().trim();
        String price = itemPriceEditText.getText().toString().trim();
        String itemDescrip = itemDescripEditText.getText().toString().trim();

        if (itemName.equals(""))
        {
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
        }

        else if (price.equals(""))
        {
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
            try {
                // Try to parse the string.
                animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                // Accepts forms such as "4.5" or "4.5e1"; text such as "$4.50" throws and ends in
                // the catch.
                Double priceNum = Double.parseDouble(price);
                // Here it is valid.
                final String itemPrice = roundTwoDecimals(priceNum);

                // One updateChildren call writes the three fields together, so a failed write
                // changes none of them.
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("biz/" + bizUsername + "/menu/" + sectionId + "/items/" + itemId + "/name", itemName);
                childUpdates.put("biz/" + bizUsername + "/menu/" + sectionId + "/items/" + itemId + "/price", itemPrice);
                childUpdates.put("biz/" + bizUsername + "/menu/" + sectionId + "/items/" + itemId + "/descrip", itemDescrip);

                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // The in-memory entry changes only after the server confirms, so a failed
                        // write leaves the list showing the old values.
                        if (databaseError == null) {
                            animateView(progressOverlay, View.GONE, 0, 200);

                            // update global variable
                            HashMap<String, Object> curItemDict = mApp.globalItemDictionary.get(itemId);
                            curItemDict.put("name", itemName);
                            curItemDict.put("price", itemPrice);
                            curItemDict.put("descrip", itemDescrip);
                            mApp.globalItemDictionary.put(itemId, curItemDict);

                            finish();
                        } else {
                            animateView(progressOverlay, View.GONE, 0, 200);
                            new AlertDialog.Builder(editMenuItem.this).setMessage("Error. Please try again.").setPositiveButton("Okay", null).show();
                        }
                    }
                });
            } catch (NumberFormatException e) {
                // Predictably if the format was invalid.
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
        }
    }

    /**
     * A confirmation dialog guards the delete; Cancel or the back key closes it with nothing
     * changed.
     */
    public void removeItem(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Delete Item?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                        // Removes the item's whole node, including any children besides the three
                        // edited fields.
                        mDatabase.child("biz/" + bizUsername + "/menu/" + sectionId + "/items/" + itemId).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    dialog.cancel();
                                    animateView(progressOverlay, View.GONE, 0, 200);

                                    // get global variable
                                    final globalOrderItem mApp = ((globalOrderItem)getApplicationContext());
                                    // update global variable for the list of items in the section
                                    HashMap<String, Object> curSecDict = mApp.globalSectionDictionary.get(sectionId);
                                    // This is normally the list bizMenuItem shares with its
                                    // adapter, so removing the id here drops the row when that
                                    // screen resumes; remove matches the id by equals.
                                    ArrayList<String> itemIdList = (ArrayList<String>) curSecDict.get("itemIds");
                                    itemIdList.remove(itemId);
                                    curSecDict.put("itemIds", itemIdList);
                                    mApp.globalSectionDictionary.put(sectionId, curSecDict);

                                    // update global variable for the item information
                                    mApp.globalItemDictionary.put(itemId, null);

                                    finish();
                                } else {
                                    animateView(progressOverlay, View.GONE, 0, 200);
                                    new AlertDialog.Builder(editMenuItem.this).setMessage("Error. Please try again.").setPositiveButton("Okay", null).show();
                                }
                            }
                        });
                    }
                });

        builder.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_menu_item);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bizUsername = extras.getString("username");
            sectionId = extras.getString("sectionId");
            itemId = extras.getString("itemId");
        }
        globalOrderItem mApp = ((globalOrderItem)this.getApplicationContext());
        // The entry must exist with name, price and descrip. substring(1) drops the "$" that
        // roundTwoDecimals adds, so "$4.50" opens as "4.50".
        curItemName = mApp.globalItemDictionary.get(itemId).get("name").toString();
        curItemPrice = mApp.globalItemDictionary.get(itemId).get("price").toString().substring(1);
        curItemDescrip = mApp.globalItemDictionary.get(itemId).get("descrip").toString();

        mDatabase = FirebaseDatabase.getInstance().getReference();

        itemNameEditText = findViewById(R.id.itemNameEditText);
        itemPriceEditText = findViewById(R.id.itemPriceEditText);
        itemDescripEditText = findViewById(R.id.itemDescripEditText);
        itemNameEditText.setText(curItemName);
        // Each prefilled field puts its cursor at the end of the text.
        itemNameEditText.setSelection(curItemName.length());

        itemPriceEditText.setText(curItemPrice);
        itemPriceEditText.setSelection(curItemPrice.length());

        itemDescripEditText.setText(curItemDescrip);
        itemDescripEditText.setSelection(curItemDescrip.length());

        progressOverlay = findViewById(R.id.progress_overlay);
        // Asks for the soft keyboard to show when the window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Fade helper for showing and hiding a view. Showing starts from alpha 0 and fades up to
     * toAlpha; hiding fades to 0 and only applies toVisibility once the animation ends. For
     * example, (overlay, VISIBLE, 0.4f, 200) fades the overlay in to 40% over 200 ms, and
     * (overlay, GONE, 0, 200) fades it out and then removes it.
     */
    public static void animateView(final View view, final int toVisibility, float toAlpha, int duration) {
        boolean show = toVisibility == View.VISIBLE;
        if (show) {
            view.setAlpha(0);
        }
        view.setVisibility(View.VISIBLE);
        view.animate()
                .setDuration(duration)
                .alpha(show ? toAlpha : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(toVisibility);
                    }
                });
    }

    /**
     * The "$" in the pattern is a literal prefix, "#.##" caps the fraction at two digits and the
     * minimum pads it to two: 3 becomes "$3.00" and 12.999 rounds to "$13.00".
     */
    String roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("$#.##");
        twoDForm.setMinimumFractionDigits(2);
        return twoDForm.format(d);
    }
}
