package co.bridera.ness.ness.search;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.globalOrderItem;
import co.bridera.ness.ness.user_order_pay_method_adapter;

import java.util.ArrayList;

/**
 * Lets the user choose between paying now with the saved card and paying at pickup. The choice is
 * left in mApp.selectedPayNow, which place_order reads when it resumes.
 */
public class payment_method extends AppCompatActivity {
    globalOrderItem mApp;
    ListView listView;
    user_order_pay_method_adapter adapter;
    Integer type = 0;

    // Row 0 is the adapter's header, so index 0 of both lists is a placeholder.
    ArrayList<String> options = new ArrayList<>();
    ArrayList<Boolean> selections = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_method);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mApp = (globalOrderItem) getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getInt("type");
        }

        options.add("");
        selections.add(false);
        options.add(mApp.myDefaultCC);
        selections.add(mApp.selectedPayNow);
        options.add("Pay at Pickup");
        selections.add(!mApp.selectedPayNow);

        listView = findViewById(R.id.payMethodListView);
        adapter = new user_order_pay_method_adapter(this, options, selections, type, null);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    mApp.selectedPayNow = (i == 1);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
