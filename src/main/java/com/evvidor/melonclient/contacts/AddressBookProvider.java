/*
 * Reads and writes device contacts through the Contacts content provider. getAddressBook queries
 * phone rows ordered by the system sort key and turns each row into a Person tagged with an
 * upper-case initial or "#". It then re-sorts the list by that tag. addPerson creates a raw
 * contact, then attaches a name row and a mobile number row to it.
 */
package com.evvidor.melonclient.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class AddressBookProvider {

	private final ContentResolver contentResolver;
	
	public AddressBookProvider(Context context) {
		this.contentResolver = context.getContentResolver();
	}
	
	public ArrayList<Person> getAddressBook() {
		ArrayList<Person> persons = new ArrayList<Person>();
		Uri uri = Phone.CONTENT_URI;
		String projection[] = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY};
		// Queries one row per phone number, so a contact with two numbers yields two Persons.
		Cursor cursor = contentResolver.query(uri, projection, null, null, Phone.SORT_KEY_PRIMARY);
		
		if (cursor.moveToFirst()) {
			do {
				String name = cursor.getString(0);
				String phoneNum = cursor.getString(1);
				String firstPhoneticLetter = getFirstPhoneticLetter(cursor.getString(2));
				Person person = new Person(name, phoneNum, firstPhoneticLetter);
				persons.add(person);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		// Collections.sort is stable, so order within one letter stays as the sort key gave it.
		// "#" (0x23) sorts before "A", so the # group comes first.
		Collections.sort(persons, new ComparatorContacts());
		return persons;
	}
	
	public void addPerson(String name, String phoneNum) {
		Uri uri = RawContacts.CONTENT_URI;
		ContentValues values = new ContentValues();
		// Inserting empty values creates a bare raw contact. The two data rows below need its id,
		// so this insert must come first.
		Uri newRawContactUri = contentResolver.insert(uri, values);
		long newRawContactId = ContentUris.parseId(newRawContactUri);
		
		uri = Data.CONTENT_URI;
		values.put(Data.RAW_CONTACT_ID, newRawContactId);
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, name);
		contentResolver.insert(uri, values);
		// Cleared so that the phone row does not carry the name fields.
		values.clear();
		
		values.put(Data.RAW_CONTACT_ID, newRawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		values.put(Phone.NUMBER, phoneNum);
		contentResolver.insert(uri, values);		
	}
	
	/**
	 * Takes the first character of the sort key in upper case, and anything outside A to Z becomes
	 * "#". For "wang" the tag is "W"; for "3rd" it is "#". The key must be non-empty, because
	 * substring(0, 1) throws on an empty string.
	 */
	private String getFirstPhoneticLetter(String sortKey) {
		String letterTag = sortKey.substring(0, 1).toUpperCase(Locale.ENGLISH);
		if (!letterTag.matches("[A-Z]")) {
			letterTag = "#";
		}
		return letterTag;
	}
	
	private class ComparatorContacts implements Comparator<Person> {
		public int compare(Person person1, Person person2) {
			return person1.getFirstPhoneticLetter().compareTo(person2.getFirstPhoneticLetter());
		}

    }
}
