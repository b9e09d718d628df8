/*
 * Shows every contact name in a list sorted by name. On a tap it looks up that contact's first
 * phone number, puts the name and number into Common.iCallName and Common.iCallNumber, and opens
 * ContactDetail. The details travel through those shared fields rather than through the Intent, so
 * they must be set before startActivity.
 */
package com.pelrefen;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Contacts tab: lists the phone's contacts; a tap opens ContactDetail for that contact.
 */
public class ContactsActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts);
		((TextView) findViewById(R.id.index_left_tx)).setText(R.string.bar_txl);
		// SimpleCursorAdapter requires an _id column, so _ID must be in the projection.
		// DISPLAY_NAME is column 1, which onListItemClick reads. managedQuery ties the cursor's
		// life to the activity.
		Cursor cursor = managedQuery(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, Contacts.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.sub_list_item, cursor,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { R.id.title }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Cursor contact = (Cursor) getListAdapter().getItem(position);
		Common.iCallName = contact.getString(1);
		Common.iCallNumber = "";
		// id is the tapped row's _ID, so this selects that contact's phone rows. With no phone
		// row, iCallNumber stays "". With several rows, only the first is used.
		Cursor phones = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER },
				Phone.CONTACT_ID + "=?", new String[] { String.valueOf(id) }, null);
		if (phones != null) {
			if (phones.moveToFirst()) {
				Common.iCallNumber = phones.getString(0);
			}
			phones.close();
		}
		Intent intent = new Intent();
		intent.setClass(this, ContactDetail.class);
		startActivity(intent);
	}
}
