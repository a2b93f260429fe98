/*
 * Tests the search results list built from business entries under location/all and the user's
 * position passed in the intent. A non-empty phrase matches names and keywords of businesses that
 * take orders, an empty phrase lists nearby businesses, and results are sorted nearest first.
 * Clicking a row opens the business page with the chosen business and the user's latitude.
 */
package co.bridera.ness.ness;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import co.bridera.ness.ness.search.business_info;
import co.bridera.ness.ness.search.business_infoTest;

public class search_resultsTest extends AppTest {

    /** A business entry under location/all, as the search reads it. */
    private static void business(String username, String name, String keywords, boolean ordering, double lat, double lng) throws Exception {
        // Single-quoted JSON is turned into a map by business_infoTest.json; latitude and
        // longitude are added afterwards as doubles.
        Map<String, Object> entry = business_infoTest.json("{name:'" + name + "', lowercaseName:'" + name.toLowerCase() + "', keywords:'" + keywords
                + "', ordering:" + ordering + ", address:'1 Main St', prices:'$$', photo:'', categories:{Pizza:true, Italian:true}}");
        entry.put("lat", lat);
        entry.put("long", lng);
        FirebaseDatabase.getInstance().getReference().child("location/all/" + username).setValue(entry);
    }

    private static search_results search(String phrase) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), search_results.class);
        intent.putExtra("searchParam", phrase);
        // The user sits at 34.0, -118.25, so businesses placed at the same longitude differ from
        // the user only in latitude.
        intent.putExtra("lat", 34.0);
        intent.putExtra("long", -118.25);
        search_results activity = Robolectric.buildActivity(search_results.class, intent).setup().get();
        idle();
        return activity;
    }

    private static String rowName(ListView list, int i) {
        View row = list.getAdapter().getView(i, null, list);
        return ((TextView) row.findViewById(R.id.restaurant_name)).getText().toString();
    }

    @Test
    public void phraseMatchesNameThenKeywordsSortedByDistanceAndOpensTheBusiness() throws Exception {
        // Offsets north of the user: Near 0.01°, Tonys 0.05°, Far 0.3°; Closed takes no orders and
        // Burger Barn does not match.
        business("far", "Pizza Far", "pizza", true, 34.3, -118.25);
        business("near", "Pizza Near", "pizza", true, 34.01, -118.25);
        business("tonys", "Tonys", "pizza pasta", true, 34.05, -118.25);
        business("closedpizza", "Pizza Closed", "pizza", false, 34.0, -118.25);
        business("burgers", "Burger Barn", "burgers", true, 34.0, -118.25);

        search_results activity = search("pizza");
        ListView list = activity.findViewById(R.id.listView);
        // Only the three open pizza places are listed, Tonys through its keywords alone.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Pizza Near", rowName(list, 0));
        assertEquals("Tonys", rowName(list, 1));
        assertEquals("Pizza Far", rowName(list, 2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("3.4 mi", ((TextView) row.findViewById(R.id.restaurant_distance)).getText().toString());
        // Both categories from the entry's map appear, in the order asserted here.
        assertEquals("Italian, Pizza", ((TextView) row.findViewById(R.id.restaurant_categories)).getText().toString());

        // Row 1 is Tonys, the second nearest.
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(business_info.class.getName(), next.getComponent().getClassName());
        assertEquals("tonys", next.getStringExtra("username"));
        assertEquals("Tonys", next.getStringExtra("name"));
        assertEquals(34.0, next.getDoubleExtra("userLat", 0), 0);
    }

    @Test
    public void emptyPhraseListsBusinessesWithinTheLatitudeBandOrShowsNoneFound() throws Exception {
        // With no entries at all, the no-results layout shows and the progress bar is hidden.
        search_results none = search("");
        assertEquals(View.VISIBLE, none.findViewById(R.id.noDisplayLayout).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.searchProgressBar).getVisibility());

        // Offsets from the user: South -0.3°, North +0.2°, Here +0.001°, Far +1.0°.
        business("south", "South Cafe", "cafe", true, 33.7, -118.25);
        business("north", "North Cafe", "cafe", true, 34.2, -118.25);
        business("here", "Here Cafe", "cafe", true, 34.001, -118.25);
        business("faraway", "Far Cafe", "cafe", true, 35.0, -118.25);
        ListView list = search("").findViewById(R.id.listView);
        // Far Cafe, a whole degree away, is left out; the other three are listed nearest first:
        // 0.001°, 0.2°, 0.3°.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Here Cafe", rowName(list, 0));
        assertEquals("North Cafe", rowName(list, 1));
        assertEquals("South Cafe", rowName(list, 2));
    }

    @Test
    public void businessesAtWholeDegreesAreListedFromEitherQuery() throws Exception {
        // Both entries sit on whole-degree latitudes, 34.0 and 35.0, and both must be listed,
        // nearer first.
        business("whole", "Pizza Whole", "pizza", true, 34.0, -118.0);
        business("tonys", "Tonys", "pizza", true, 35.0, -118.0);
        ListView list = search("pizza").findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Pizza Whole", rowName(list, 0));
        assertEquals("Tonys", rowName(list, 1));
    }
}
