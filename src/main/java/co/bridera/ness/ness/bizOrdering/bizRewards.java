/*
 * Collects a customer's phone number on a business's rewards screen and hands it off. When the
 * tenth character is entered, the watcher sends the number, the reward tiers and the business
 * identity to rewardPopUp, then clears the field for the next customer. onCreate attaches the
 * watcher and copies the tiers and business fields from the launching intent, and the watcher
 * reads those fields at hand-off time.
 */
package co.bridera.ness.ness.bizOrdering;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import co.bridera.ness.ness.R;
import co.bridera.ness.ness.rewardPopUp;

import java.util.ArrayList;

public class bizRewards extends AppCompatActivity {
    EditText textField;
    ArrayList<String> pointDescriptions;
    ArrayList<Integer> requiredPoints;
    String bizUsername, bizName;

    private TextWatcher phoneNumberWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // start is the index where the change begins, so typing digits one at a time trips
            // this on the tenth, e.g. a 10-digit number.
            if (start == 9){
                Intent goToRewardPopUp = new Intent(getApplicationContext(),rewardPopUp.class);
                goToRewardPopUp.putExtra("requiredPoints",requiredPoints);
                goToRewardPopUp.putExtra("pointDescriptions",pointDescriptions);
                goToRewardPopUp.putExtra("number",textField.getText().toString());
                goToRewardPopUp.putExtra("bizUsername",bizUsername);
                goToRewardPopUp.putExtra("bizName",bizName);
                // The field is cleared only after the number has been copied into the intent; this
                // setText re-enters onTextChanged with start 0, so it does not fire again.
                textField.setText("");
                startActivity(goToRewardPopUp);
            }

        }
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_biz_rewards);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        textField = findViewById(R.id.rewardsNumber);
        textField.addTextChangedListener(phoneNumberWatcher); // starts monitoring the textfield so we can act on it

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            requiredPoints = (ArrayList<Integer>) getIntent().getSerializableExtra("requiredPoints");
            pointDescriptions = extras.getStringArrayList("pointDescriptions");
            bizUsername = extras.getString("bizUsername");
            bizName = extras.getString("bizName");
        }
    }
}
