/*
 * Reads phone contacts from the contacts provider on a background thread and shows them in a
 * checkable list. The checked contacts are sent as one XML document through Request. Each list
 * string holds a selection flag, a contact id, a display name and the contact XML. The adapter,
 * the select and unselect buttons and the import button all read or rewrite that leading flag in
 * place. The list and its loaded flag are saved in the state bundle across recreation. For a new
 * account, leaving the screen opens UserProfileActivity; otherwise an import sets the
 * UPDATE_CONTACT_LIST result.
 */
package com.valrotec.arghon;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import utility.Request;

public class ImportPhoneContactsActivity extends ArghonBaseActivity  {

	/**
	 * Result code set after a non-new-account import; it carries no data.
	 */
	public static int UPDATE_CONTACT_LIST = 4;
	Boolean isNewAccount;
	/**
	 * Read from preferences and used to build each contact's "AD<uniqueid>-<contact id>" id node.
	 */
	String uniqueid;
	// Each entry: "<selected 0/1>,<contact id>,<display name>,<contact xml>"
	private List<String> contactList = new ArrayList<String>();
	private boolean contactsLoaded = false;
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_importphonecontacts);
	    
	    boolean canRead = checkPermission(permission.ACCESS_CONTACTS);
	    isNewAccount = false;
	    uniqueid = m_pref.getString("uniqueid", null);

	    // On recreation a fully loaded list is restored from the bundle together with each entry's
	    // selection flag, and the contacts provider is not queried again. An unfinished load starts over.
	    if (savedInstanceState != null)
	    {
	    	isNewAccount = savedInstanceState.getBoolean("isNewAccount");
	    	contactsLoaded = savedInstanceState.getBoolean("contactsloaded");
	    	if (contactsLoaded)
	    	{
	    		contactList = savedInstanceState.getStringArrayList("contactlist");
	    		populateLIstView();
	    	}
	    	else if (canRead)
	    		readPhoneContacts();
	    }
	    else
	    {
	    	this.isNewAccount = getIntent().getBooleanExtra("isNewAccount", false);
	    	if (isNewAccount == null)
	    		isNewAccount = false;
	    	// Without the contacts permission the query waits for the user's answer to its request.
	    	if (canRead)
	    		readPhoneContacts();
	    }
	}

	/**
	 * getDetails appends to contactList on the worker thread. The loaded flag and the list view
	 * are set afterwards on the UI thread, so the list is shown only once the query is done.
	 */
	void readPhoneContacts() {
    		showProgressDialog("");
			new Thread(new Runnable() {

				@Override
				public void run() {
		    		getDetails(getContentResolver());
					HideProgressDialog();
					runOnUiThread(new Runnable() {
						  public void run() {
							  contactsLoaded = true;
							  populateLIstView();
						  }
					});
				}}).start();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Reloads when the first result is a grant, whatever the request code.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			readPhoneContacts();
	}
	  
	
	/**
	 * Always marks the profile screen as a new account and slides it in from the side.
	 */
	void launchNextScreen()
	{
		Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
    	intent.putExtra("isNewAccount", true);				
    	startActivity(intent);
           
      	overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isNewAccount", this.isNewAccount);
        // The cast holds because contactList is an ArrayList both as created here and as returned
        // by getStringArrayList.
        outState.putStringArrayList("contactlist", (ArrayList<String>) contactList);
        outState.putBoolean("contactsloaded", contactsLoaded);
    }

    @Override
    public void onBackPressed() {
		// A new account opens the profile screen first, then super closes this one.
		if (isNewAccount)
			launchNextScreen();
		super.onBackPressed();
	    
    }

    
	public void notifyCallerOfResult()
	{
	    Intent intent = new Intent();
	    setResult(UPDATE_CONTACT_LIST, intent);
	}

    /**
     * Only entries flagged "1" are sent. From "1,42,Ann Lee,<contact>...</contact>" everything
     * before the first "<" is cut, leaving "<contact>...</contact>" to append inside <contacts>.
     */
    public void btnImport_Click(View view) {
    	
    	Boolean bfound = false;
    	int size = contactList.size();
		String contacts = "<contacts>";
		for (int i = 0; i < size; i++)
		{
			String contact = contactList.get(i);
			if ("1".equals(contact.substring(0, 1)))
			{
				bfound = true;
				int k = contact.indexOf("<");
				contact = contact.substring(k);
				contacts += contact;
			}
		}
    	contacts += "</contacts>";
    	// With nothing checked, no request is made and no result is set, though a new account
    	// still moves on to the profile screen.
    	if (bfound)
    	{
    		showProgressDialog(getResources().getString(R.string.synchronizing));
    		class ContactExportThread extends Thread {
    			String contactsXml;
    			ContactExportThread (String contacts){
    				contactsXml = contacts;
    				
    			}
    		    /**
    		     * The import response is not examined; the screen continues to the next step or
    		     * sets its result and closes in either case.
    		     */
    		    public void run() {
    			  Request.importContacts(sessionid, contactsXml);
				  HideProgressDialog();
				  if (isNewAccount)
				  {
				  	launchNextScreen();
				  }
				  else
				  {
				  	notifyCallerOfResult();
				  }
				  finish();
    			  
    			}
    		}    		 
    		ContactExportThread quePost = new ContactExportThread(contacts);
    		quePost.start();
    	} 
    	else 
		{
    		if (isNewAccount)
    			launchNextScreen();
			finish();
		}
    }
    

    
    /**
     * Only the leading flag character changes. The list view is rebuilt so the checkboxes show the
     * new state.
     */
    public void btnUnselectAll_Click(View view)
    {
    	int size = contactList.size();
		for (int i = 0; i < size; i++)
		{
			String contact = contactList.get(i);
			contact = "0" + contact.substring(1);
			contactList.set(i, contact);
		}
		populateLIstView();
    }
    

    /**
     * Sets every leading flag to "1" and rebuilds the list view, mirroring btnUnselectAll_Click.
     */
    public void btnSelectAll_Click(View view)
    {
    	int size = contactList.size();
		for (int i = 0; i < size; i++)
		{
			String contact = contactList.get(i);
			contact = "1" + contact.substring(1);
			contactList.set(i, contact);
		}
		populateLIstView();
    }
    

	/**
	 * Walks name rows in visible groups ordered by given name and queries phones and emails for
	 * each contact. A contact is kept only if at least one accepted phone or email was written. A
	 * failure inside one phone or email query drops just that part. A failure elsewhere shows a
	 * toast, and any entries already added remain in the list.
	 */
	private void getDetails(ContentResolver cr) {
		try {
			Hashtable<String, String> contactInfo = new Hashtable<String, String>();
			

			String[] projection  = new String[]
				    {
					ContactsContract.Contacts._ID,
					ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
					ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
					ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
					ContactsContract.Data.CONTACT_ID,
				    };

			String[] projection_phone  = new String[]
				    {
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
				    };

			String[] projection_email  = new String[]
				    {
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
				    };

			// Phone.NUMBER and StructuredName.DISPLAY_NAME both name the generic data1 column, so
			// on these name rows the last condition filters out empty names.
			String where = ContactsContract.Data.IN_VISIBLE_GROUP + "= ? AND " 
					+ ContactsContract.Data.MIMETYPE + " = ?" + " and " + ContactsContract.CommonDataKinds.Phone.NUMBER + " <> ''";
			String[] selectionArgs = new String[] {"1", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
			String orderBy = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
			Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs,  orderBy);
			if (cur.moveToFirst()) {
				int contactid_col = cur.getColumnIndex(ContactsContract.Contacts._ID);
				int given_col = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
				int family_col = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME);
				int display_col = cur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
				int contactid_col2 = cur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
				
				do
				{
					Boolean dataAdded = false;
					String contactXML = "<contact>";
					
					String contactId = cur.getString(contactid_col);
					String given = cur.getString(given_col);
					String family = cur.getString(family_col);
					String display = cur.getString(display_col);
					String contactId2 = cur.getString(contactid_col2);
					// Skips empty names, names starting with "#", "Directory " or "Voice ", and
					// names already seen; the first one in given-name order wins. Inside do-while,
					// continue goes straight to moveToNext.
					if (display == null || "".equals(display) || display.indexOf("#") == 0 || display.indexOf("Directory ") == 0 || display.indexOf("Voice ") == 0 || contactInfo.keySet().contains(display))
					{
						continue;
					}
					
					// New entries start selected ("1"). The Data CONTACT_ID is stored here, and
					// getContactId later uses it to load the photo.
					contactXML = "1," + contactId2 + "," + display + "," + contactXML;
					
					contactXML += Request.createXmlNode("id", "AD" + uniqueid + "-" + contactId);					
					contactXML += Request.createXmlNode("firstname",given);
					contactXML += Request.createXmlNode("lastname",family);
					
					// The name is recorded before any phone or email is found, so a later
					// duplicate is skipped even if this contact is dropped.
					contactInfo.put(display, display);

					try
					{
						String phone = null;
						
						
						Cursor phones = cr.query(Phone.CONTENT_URI, 
								projection_phone,
								Phone.CONTACT_ID + " = ?",
								new String[] { contactId2 },
								null);
						if (phones.moveToFirst())	
						{
							Hashtable<String, String> contactPhoneInfo = new Hashtable<String, String>();
							Boolean hasPhone = false;
							
							do
							{
								phone = phones.getString(1);
								// A number repeated within the same contact is written only once.
								if (contactPhoneInfo.keySet().contains(phone))
									continue;

								contactPhoneInfo.put(phone, phone);
								int type = phones.getInt(0);
								
								switch (type)
								{
								// The first home number becomes "phone" and any later home numbers
								// become "otherphone".
								case Phone.TYPE_HOME:
									dataAdded = true;
									if (hasPhone)
										contactXML += Request.createXmlNode("otherphone",phone);									
									else									
										contactXML += Request.createXmlNode("phone",phone);									
									hasPhone = true;
									break;
								// Work and mobile numbers add a node each time they occur, so a
								// contact can carry several of them.
								case Phone.TYPE_WORK:
									dataAdded = true;
									contactXML += Request.createXmlNode("bphone",phone);									
									break;
								case Phone.TYPE_MOBILE:
									dataAdded = true;
									contactXML += Request.createXmlNode("cellphone",phone);									
									break;
								}
								
							} while (phones.moveToNext());
						}
						phones.close();
					}
					catch (Exception e)
					{
						
					}
					try 
					{
						String emailaddress = null;
						
						Cursor email = cr.query(Email.CONTENT_URI, 
								projection_email,
								Email.CONTACT_ID + " = ?",
								new String[] { contactId2 },
								null);
						if (email.moveToFirst())	
						{
							do
							{
								// Reads by position: column 1 holds the address and column 0 the
								// type. Only home and work emails are written.
								emailaddress = email.getString(1);
								int type = email.getInt(0);
								
								switch (type)
								{
								case Email.TYPE_HOME:
									dataAdded = true;
									contactXML += Request.createXmlNode("email",emailaddress);									
									break;
								case Email.TYPE_WORK:
									dataAdded = true;
									contactXML += Request.createXmlNode("workemail",emailaddress);									
									break;
								}
								
							} while (email.moveToNext());
						}
						email.close();						
					}
					catch (Exception e)
					{
					}	
					
					// Contacts without any home, work or mobile phone or home or work email never
					// reach the list.
					if (dataAdded)
					{
						
						contactXML += "</contact>";
						contactList.add(contactXML);
					}
					
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Exception e) {
			ShowToastMessage(R.string.importcontactfailed);
		}
	}
	
	/**
	 * Returns null when the contact has no photo. The stream is always closed, and errors on close
	 * are ignored.
	 */
	private Bitmap loadContactPhoto(long contactId) {
		Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
		InputStream input = Contacts.openContactPhotoInputStream(getContentResolver(), uri);
		if (input == null) {
		    return null;
		}
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}
	

	private void populateLIstView() 
	{
		// A new adapter is built over the same contactList each time, so flag changes made by the
		// adapter land in the shared list.
		ArrayAdapter<String> adapter = new ContactListAdapter();
		ListView list = (ListView) findViewById(R.id.lstContacts);
		list.setAdapter(adapter);
	}
	
	private class ContactListAdapter extends ArrayAdapter<String>
	{
		public ContactListAdapter()
		{
			super(ImportPhoneContactsActivity.this, R.layout.contact_list_item, contactList);
		}
		
		Boolean isListItemChecked(String data)
		{
			return data.substring(0, 1).equals("1");
		}

		String getListItemText(String data)
		{
			// Takes the text between the second comma and ",<contact>". For "1,42,Ann
			// Lee,<contact>..." that is "Ann Lee", and commas inside a name are kept.
			int start = data.indexOf(',', data.indexOf(',') + 1) + 1;
			return data.substring(start, data.indexOf(",<contact>"));
		}
		
		long getContactId(String data)
		{
			// Field 1 of the comma-separated entry is the numeric contact id.
			return Long.parseLong(data.split(",")[1]);
		}
		
		void setListItemChecked(int position, Boolean value)
		{
			// Rewrites only the first character of the entry at this position, keeping the rest of
			// the entry unchanged.
			String contact = contactList.get(position);
			if (value)
				contact = "1" + contact.substring(1);
			else
				contact = "0" + contact.substring(1);
			contactList.set(position, contact);
		}
		
		@Override
		public View getView(int position, View itemView, ViewGroup parent)
		{
			String eachData = contactList.get(position);

			ViewHolder viewHolder;
			 if (itemView == null)
             {
				 viewHolder = new ViewHolder();
                 final LayoutInflater inflater = getLayoutInflater();
                 itemView = inflater.inflate(R.layout.import_contacts_list_item, parent, false);

                  viewHolder.txtRowNumber = (TextView)itemView.findViewById(R.id.rowid);
                  viewHolder.checkbox = (CheckBox)itemView.findViewById(R.id.checkBox1);
                  viewHolder.txttext = (TextView)itemView.findViewById(R.id.txttext);
                  viewHolder.item_image = (ImageView) itemView.findViewById(R.id.item_image);
                  itemView.setTag(viewHolder);
             }
             else
             {
     		    viewHolder = (ViewHolder)itemView.getTag();
             }
			 
			// The photo is loaded from the provider on every bind, on the UI thread.
			Bitmap bm = loadContactPhoto(getContactId(eachData));
			// The position is stored in the hidden row-number view. The click handler reads it
			// back from there, so a recycled view reports its current row.
			viewHolder.txtRowNumber.setText(Integer.toString(position));
			viewHolder.txttext.setText(getListItemText(eachData));

			viewHolder.checkbox.setChecked(isListItemChecked(eachData));
			
			if (bm != null)
				viewHolder.item_image.setImageBitmap(bm);
			else
				viewHolder.item_image.setImageResource(R.drawable.man);

			// A new listener replaces the old one on each bind. It expects the checkbox's parent
			// to be a RelativeLayout that holds the row-number view.
			viewHolder.checkbox.setOnClickListener( new View.OnClickListener() {  
		        public void onClick(View v) 
		        {
		        	final CheckBox myCb = (CheckBox) v;
		            RelativeLayout llParent = (RelativeLayout) v.getParent();
		        	TextView txtRowNumber = (TextView) llParent.findViewById(R.id.rowid);
		        	int pos = Integer.parseInt(txtRowNumber.getText().toString());
		        	
		        	setListItemChecked(pos, myCb.isChecked());
		        }  
		}); 
			
			return itemView;
		}

		/**
		 * Caches the row's child views in the item's tag so recycled items skip findViewById.
		 */
		class ViewHolder  
		{
			TextView txtRowNumber = null;
     		CheckBox checkbox = null;
     		TextView txttext = null;
            ImageView item_image = null;
		}		
		
	}
	
}
