/*
 * Shows one menu section's items for a business and leads to the screens that add or edit them.
 * onCreate reads the section id and username from the launching intent. It takes the section's
 * item id list from the application-wide section dictionary and hands that same list object to
 * bizMenuItemAdapter, which draws each row. Tapping a row opens editMenuItem for that id, and
 * addItem opens addNewItem. When either screen closes, onResume refreshes the list so their
 * changes appear.
 */
package co.bridera.ness.ness.BusinessMenu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;

import java.util.ArrayList;

public class bizMenuItem extends AppCompatActivity {

    /**
     * Starts empty so a section without a stored list shows no rows; onCreate either replaces it
     * with the stored list or stores it in the section entry.
     */
    ArrayList<String> itemIds = new ArrayList<String>();
    String sectionId;
    String bizUsername;
    ListView listView;
    bizMenuItemAdapter adapter1;


    /**
     * Passes the username and section id so addNewItem knows which section the new item belongs
     * to.
     */
    public void addItem(View view) {
        Intent intent = new Intent(getApplicationContext(), addNewItem.class);
        intent.putExtra("username", bizUsername);
        intent.putExtra("sectionId", sectionId);
        startActivity(intent);
    }

    /**
     * onCreate stored this list in the section entry, so the lookup normally returns the object
     * the adapter already holds. notifyDataSetChanged is what makes ids added or removed by other
     * screens show up.
     */
    protected void onResume(){
        super.onResume();
        final globalOrderItem mApp = ((globalOrderItem)this.getApplicationContext());
        if (mApp.globalSectionDictionary.containsKey(sectionId)) {
            if (mApp.globalSectionDictionary.get(sectionId).containsKey("itemIds")) {
                itemIds = (ArrayList<String>) mApp.globalSectionDictionary.get(sectionId).get("itemIds");
            }
        }
        adapter1.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_menu_item);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            sectionId = extras.getString("sectionId");
            bizUsername = extras.getString("username");
        }
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);

        listView = findViewById(R.id.menuItemList);
        final globalOrderItem mApp = ((globalOrderItem) this.getApplicationContext());

        if (mApp.globalSectionDictionary.containsKey(sectionId)) {
            if (mApp.globalSectionDictionary.get(sectionId).containsKey("itemIds")) {
                itemIds = (ArrayList<String>) mApp.globalSectionDictionary.get(sectionId).get("itemIds");
            }
            // An item-less section shares this list too, so addNewItem adds to the list shown here.
            mApp.globalSectionDictionary.get(sectionId).put("itemIds", itemIds);
        }

        adapter1 = new bizMenuItemAdapter(this, itemIds, mApp);
        listView.setAdapter(adapter1);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                Intent intent = new Intent(getApplicationContext(), editMenuItem.class);
                intent.putExtra("sectionId", sectionId);
                // The position indexes the same list the adapter draws, so the id sent matches the
                // tapped row.
                intent.putExtra("itemId", itemIds.get(i));
                intent.putExtra("username", bizUsername);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow enabled in onCreate just closes this screen, returning to the one that
        // opened it.
        finish();
        return true;
    }
}
