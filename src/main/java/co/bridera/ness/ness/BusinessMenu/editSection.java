/*
 * Lets a business rename or delete a menu section, or go on to add an item to it, and mirrors each
 * change into the application's section data. onCreate takes the section id, username and current
 * name from the intent and prefills the name field. saveSection checks the new name against the
 * other sections, writes it to the section's name path and updates the in-memory entry.
 * removeSection deletes the section's database node and drops the section from the in-memory id
 * list and maps. Each write shows the progress overlay until the database callback arrives.
 */
package co.bridera.ness.ness.BusinessMenu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.Utility;
import co.bridera.ness.ness.globalOrderItem;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/*
The page for editing a given menu section: rename it, remove it, or add items to it.
*/
public class editSection extends AppCompatActivity {

    /**
     * Set from the intent; sectionName holds the name as it was when the screen opened and tells
     * saveSection whether anything changed.
     */
    String sectionId, bizUsername, sectionName;
    EditText sectionNameEditText;
    View progressOverlay;
    private DatabaseReference mDatabase;

    // opens the page for adding a new item to this section
    public void toSectionAddOns(View view) {
        Intent intent = new Intent(getApplicationContext(), addNewItem.class);
        intent.putExtra("username", bizUsername);
        intent.putExtra("sectionId", sectionId);
        intent.putExtra("sectionName", sectionName);
        startActivity(intent);
    }

    public void saveSection(View view) {
        final globalOrderItem mApp = ((globalOrderItem)this.getApplicationContext());

        // Trimmed, so added surrounding spaces neither count as a change nor get stored.
        final String secName = sectionNameEditText.getText().toString().trim();

        // if no change was made to section name, go back to the menu page
        if (secName.equals(sectionName)) {
            finish();
        } else if (secName.equals("")) {
            Toast.makeText(this, "Please add a section name.", Toast.LENGTH_LONG).show();

            // else, save the new name unless another section already uses it
        } else {

            // check if section name is already present
            Integer alreadyExistCounter = 0;
            // Compares the lower-cased names of every other section in globalSectionIds, skipping
            // this one so its own name never counts. For example, renaming to "drinks" when
            // another section is named "Drinks" gives a count of 1 and the dialog below. Each
            // listed id needs an entry with a name.
            for (String key : mApp.globalSectionIds){
                if (!key.equals(sectionId)) {
                    if (mApp.globalSectionDictionary.get(key).get("name").toString().toLowerCase().equals(secName.toLowerCase())) {
                        alreadyExistCounter++;
                    }
                }
            }
            // Only a count of zero writes; the count is used only to tell whether any match was
            // found.
            if (alreadyExistCounter == 0) {
                Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                Map<String, Object> childUpdates = new HashMap<>();
                // Only the name child is written, so the items stored under the same section node
                // stay as they are.
                childUpdates.put("biz/" + bizUsername + "/menu/" + sectionId + "/name", secName);

                mDatabase.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // The in-memory name changes only after the server accepts the write; on
                        // error the screen stays open so the user can try again.
                        if (databaseError == null) {
                            // update the global variable name for menu sections
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            HashMap<String, Object> curSecDict = mApp.globalSectionDictionary.get(sectionId);
                            curSecDict.put("name", secName);
                            mApp.globalSectionDictionary.put(sectionId, curSecDict);

                            finish();
                        } else {
                            Utility.animateView(progressOverlay, View.GONE, 0, 200);
                            Toast.makeText(editSection.this, "Error. Please try again.", Toast.LENGTH_LONG).show();
                        }

                    }
                });

            //if the new section name already exists, show a pop-up to change the section name
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Section name: " + secName +" already exists.");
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

    // remove the section
    public void removeSection(View view) {
        // A confirmation dialog guards the delete; "No" or the back key closes it with nothing
        // changed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to remove this section?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {
                        Utility.animateView(progressOverlay, View.VISIBLE, 0.4f, 200);
                        // Removing the section node also removes the items stored under it in the
                        // database.
                        mDatabase.child("biz/" + bizUsername + "/menu/" + sectionId).removeValue(new DatabaseReference.CompletionListener() {
                            @Override
                            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                if (databaseError == null) {
                                    dialog.cancel();
                                    Utility.animateView(progressOverlay, View.GONE, 0, 200);

                                    // remove the section id and all of the definitions for that section
                                    final globalOrderItem mApp = ((globalOrderItem)getApplicationContext());

                                    // Taking the id out of globalSectionIds keeps the name check
                                    // in saveSection from reaching this section's now-null entry.
                                    mApp.globalSectionIds.remove(sectionId);
                                    // Both keys stay but map to null;
                                    // biz_edit_menu_section_adapter shows an empty name for a null
                                    // section entry.
                                    mApp.globalSectionDictionary.put(sectionId, null);
                                    mApp.globalUnavailBizMenuItems.put(sectionId, null);

                                    finish();
                                } else {
                                    Utility.animateView(progressOverlay, View.GONE, 0, 200);
                                    Toast.makeText(editSection.this, "Error. Please try again.", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                });

        builder.setNegativeButton(
                "No", new DialogInterface.OnClickListener() {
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
        setContentView(R.layout.activity_edit_section);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sectionId = extras.getString("sectionId");
            bizUsername = extras.getString("username");
            sectionName = extras.getString("sectionName");
        }

        mDatabase = FirebaseDatabase.getInstance().getReference();
        sectionNameEditText = findViewById(R.id.sectionNameEditText);
        sectionNameEditText.setText(sectionName);
        // sectionName must come with the intent, since its length places the cursor at the end of
        // the text; biz_edit_menu_section_adapter passes "" when it knows no name.
        sectionNameEditText.setSelection(sectionName.length());
        progressOverlay = findViewById(R.id.progress_overlay);
    }
}
