/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric does not have. It is not that provider: it keeps the rows of the data table
 * (names, phone numbers, e-mails, postal addresses) in an in-memory SQLite table and answers the
 * queries the app makes on data/, data/phones, data/emails, data/postals and a contact's photo,
 * for an app holding READ_CONTACTS.
 * A test registers it with Robolectric.setupContentProvider(StandInContactsProvider.class,
 * ContactsContract.AUTHORITY) and adds the phone's contacts with addContact.
 */
package standin;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

public class StandInContactsProvider extends ContentProvider {

	private SQLiteDatabase db;
	private long nextContact = 1;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table data (_id integer primary key autoincrement, contact_id integer, mimetype text,"
				+ " in_visible_group integer default 1, display_name text, data1 text, data2 text, data3 text, data4 text,"
				+ " data5 text, data6 text, data7 text, data8 text, data9 text)");
		return true;
	}

	/**
	 * Adds a contact with its name rows, then "phone:TYPE:NUMBER" and "email:TYPE:ADDRESS" items
	 * (TYPE as in Phone.TYPE_* / Email.TYPE_*); returns its contact id.
	 */
	public long addContact(String given, String family, String... items) {
		long contact = nextContact++;
		String display = (given + " " + family).trim();
		insert(contact, StructuredName.CONTENT_ITEM_TYPE, display, display, given, family, null);
		for (String item : items) {
			String[] part = item.split(":", 3);
			insert(contact, "phone".equals(part[0]) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE, display, part[2], part[1], null, display);
		}
		return contact;
	}

	private void insert(long contact, String mimetype, String display, String data1, String data2, String data3, String data4) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contact);
		values.put("mimetype", mimetype);
		values.put("display_name", display);
		values.put("data1", data1);
		values.put("data2", data2);
		values.put("data3", data3);
		values.put("data4", data4);
		db.insert("data", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// as the real provider, it answers only an app the user allowed to read the contacts
		if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
		}
		String path = uri.getPath();
		if (path.endsWith("/photo")) {
			return new MatrixCursor(new String[] { "data15" });
		}
		String kind = path.endsWith("/phones") ? Phone.CONTENT_ITEM_TYPE
				: path.endsWith("/emails") ? Email.CONTENT_ITEM_TYPE : path.endsWith("/postals") ? StructuredPostal.CONTENT_ITEM_TYPE : null;
		if (kind != null) {
			String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
			if (selectionArgs != null) {
				System.arraycopy(selectionArgs, 0, args, 0, selectionArgs.length);
			}
			args[args.length - 1] = kind;
			selection = (selection == null ? "" : "(" + selection + ") and ") + "mimetype = ?";
			selectionArgs = args;
		}
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the app only reads the phone's contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads the phone's contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app only reads the phone's contacts");
	}
}
