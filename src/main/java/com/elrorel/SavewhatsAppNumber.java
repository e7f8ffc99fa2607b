/*
 * Builds a contacts insert intent that carries the app name, the number from the launching intent
 * and the mobile phone type, then starts it.
 */
package com.elrorel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

/**
 * Saves the site's WhatsApp number, received as "number", to the contacts through the system's
 * insert-contact screen, so the user can reach the site on WhatsApp.
 */
public class SavewhatsAppNumber extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String number = getIntent().getStringExtra("number");

        Intent insert = new Intent(ContactsContract.Intents.Insert.ACTION);
        insert.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        insert.putExtra(ContactsContract.Intents.Insert.NAME, getString(R.string.app_name));
        insert.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        insert.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        startActivity(insert);
        // Finishing at once leaves no empty screen behind, so going back from the contacts form
        // returns to whatever was under this activity.
        finish();
    }
}
