/*
 * Lets the user pick phone contacts and text them the referral code, or share the code through the
 * system share sheet. Contacts are loaded from the contacts provider once READ_CONTACTS is
 * granted, either at start or after requestContactPermission asks for it. They go into two
 * parallel lists of names and numbers that the adapter displays. The selection lives in
 * selectedDic, keyed by list position and shared with the adapter. Tapping a row toggles it, and
 * the send button is visible only while at least one row is selected. After shareSMS opens the
 * messaging app, coming back to this screen clears the selection.
 */
package co.bridera.ness.ness;

import android.Manifest;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

public class inviteContacts extends AppCompatActivity {
    ListView listView;
    invite_contacts_adapter arrayAdapter;
    LinearLayout requestAccessLayout;
    Button sendInviteButton;
    /**
     * Replaced by the userCode extra when extras exist. getString yields null if the extras lack
     * that key.
     */
    private String userDiscountCode = "example.domain";

    /**
     * These are parallel lists: index i of contactName and contactNumber describe the same phone
     * entry, so a contact with several numbers appears once per number.
     */
    ArrayList<String> contactName = new ArrayList<>();
    ArrayList<String> contactNumber = new ArrayList<>();
    /**
     * Maps the positions of selected rows to true. Only a key's presence counts, so removing the
     * key deselects the row.
     */
    HashMap<Integer,Boolean> selectedDic = new HashMap();
    /**
     * Once shareSMS sets this it stays true, so every later onResume clears the selection and
     * hides the send button.
     */
    Boolean didTapShare = false;


    @Override
    public void onResume() {
        super.onResume();
        // arrayAdapter and sendInviteButton are created in onCreate, which always runs before
        // onResume.
        if (didTapShare) {//user came from tap share so we should reset the buttons.
            selectedDic.clear();
            arrayAdapter.notifyDataSetChanged();
            sendInviteButton.setVisibility(View.GONE);
        }
    }

    public void shareSMS(View v){
        didTapShare = true;
        String phoneNo = "";
        //send an sms with the invite code to the selected numbers
        for (Integer num : selectedDic.keySet()) {
            // Each number is followed by a semicolon, in the map's iteration order; selecting
            // numbers "5551" and "5553" gives "sms:5551;5553;".
            phoneNo += contactNumber.get(num) + ";";
        }
        String message = "Get $5 in order credit! Download the Ness app and use my referral code: " + userDiscountCode;
        // ACTION_VIEW on an sms: URI opens a messaging app addressed to those numbers, and the
        // sms_body extra fills in the message text.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"+ phoneNo));
        sendIntent.putExtra("sms_body", message);
        startActivity(sendIntent);
    }

    public void howItWorks(View v){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("How It Works");
        builder.setMessage("Earn $5 in order credit when you refer a friend. Terms apply.");
        builder.setCancelable(true);
        builder.setPositiveButton("See Terms",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is closed after promoTerms has been launched.
                        Intent intent = new Intent(getApplicationContext(), promoTerms.class);
                        startActivity(intent);
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    public void shareInvite(View v) {
        String theText = "Download the Ness and use my referral code: " + userDiscountCode;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Get $5 in Ness order credit!");
        sendIntent.putExtra(Intent.EXTRA_TEXT, theText);
        (this).startActivity(Intent.createChooser(sendIntent, ""));
    }

    public void requestContactPermission(View v) {
        // Request code 1 is the only case onRequestPermissionsResult handles. When the permission
        // is already granted, the list is loaded directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
        } else {
            getContacts();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_contacts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userDiscountCode = extras.getString("userCode");
        }

        requestAccessLayout = (LinearLayout) findViewById(R.id.requestAccessLayout);
        sendInviteButton = (Button) findViewById(R.id.sendInviteButton);
        sendInviteButton.setVisibility(View.GONE);
        listView = (ListView) findViewById(R.id.listView);
        // The adapter receives the same lists and map that this activity changes, so
        // notifyDataSetChanged is enough to redraw after any change.
        arrayAdapter = new invite_contacts_adapter(this, contactName, contactNumber, selectedDic);
        listView.setAdapter(arrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,final View view, final int position, long id) {
                // A second tap on a selected position removes it; otherwise the position is added.
                // The button's visibility then follows whether any position is still selected.
                if (selectedDic.get(position) != null) {
                    selectedDic.remove(position);
                } else {
                    selectedDic.put(position,true);
                }
                if (selectedDic.size() > 0) {
                    sendInviteButton.setVisibility(View.VISIBLE);
                } else {
                    sendInviteButton.setVisibility(View.GONE);
                }
                arrayAdapter.notifyDataSetChanged();
            }
        });
        // This runs after the list and adapter exist, because getContacts fills the lists and
        // notifies the adapter. Without the permission, only the request-access layout is shown.
        checkIfContactsPermitted();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void checkIfContactsPermitted() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestAccessLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            requestAccessLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            getContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial. requestAccessLayout stays visible until getContacts finds a contact with
                // a number.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    listView.setVisibility(View.VISIBLE);
                    getContacts();
                } else {
                    Toast.makeText(this,"Contacts permission disabled.",Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Appends to the shared lists without clearing them. One query lists all contacts; then each
     * contact that has a phone number gets a second query for its numbers, matched by contact id.
     */
    private void getContacts() {
        ContentResolver cr = getContentResolver();
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                null, null, null, null);

        // A null cursor counts as zero rows, so nothing is added and the close below is skipped.
        int count = (cur != null) ? cur.getCount() : 0;
        if (count > 0) {
            while (cur.moveToNext()) {
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME));
                int hasNumber = cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (hasNumber > 0) {
                    // The contact id is bound as a selection argument for the "= ?" placeholder
                    // instead of being concatenated into the query.
                    Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[] {id}, null);
                    while (cursor != null && cursor.moveToNext()) {
                        String phoneNo = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactName.add(name);
                        contactNumber.add(phoneNo);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    // The request-access layout is hidden once a contact with a number is
                    // processed, and the adapter is refreshed after each such contact, not once at
                    // the end.
                    requestAccessLayout.setVisibility(View.GONE);
                    System.out.println(contactName);
                    arrayAdapter.notifyDataSetChanged();
                }
            }
        }
        if (cur != null) {
            cur.close();
        }
    }
}
