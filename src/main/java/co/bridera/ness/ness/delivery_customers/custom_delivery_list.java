/*
 * Shows a scrolling list of delivery orders through custom_delivery_list_row. Each row shows a
 * customer name and number, a business name and an order total. onCreate builds ten placeholder
 * strings and passes the same list for all four columns. Every field in a row therefore shows the
 * same text; for example, row 3 shows "Test3" four times.
 */
package co.bridera.ness.ness.delivery_customers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.bridera.ness.ness.R;

import java.util.ArrayList;
import java.util.List;

public class custom_delivery_list extends AppCompatActivity {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_delivery_list);

        recyclerView = (RecyclerView) findViewById(R.id.delivery_list_rv);

        //Implementing the list
        recyclerView.setHasFixedSize(true);

        //Setting by Linear list
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Testing only
        List<String> testing = new ArrayList<>();
        // The adapter takes its row count from the first list and reads the other three at the
        // same index, so each must be at least that long. Passing one shared list meets this.
        for (int i = 0; i < 10; i++){
            testing.add("Test"+i);
        }
        
        //Setting our custom RecyclerViewAdapter
        mAdapter = new custom_delivery_list_row(testing, testing, testing, testing);
        recyclerView.setAdapter(mAdapter);
    
    }
    
}
