/*
 * Reads the device's visible contacts, shows them as a checklist, and uploads the selected ones as
 * XML. On a fresh start, getDetails runs on a worker thread behind a progress dialog and fills
 * contactList with one string per contact; populateLIstView then binds the list on the UI thread.
 * Each string carries its own selection flag as its first character, so the select buttons, the
 * row check boxes and btnImport_Click all read and rewrite that flag in place. Restoring from
 * saved state reloads contactList without querying again. Import wraps the chosen contacts in a
 * contacts element and sends them with the stored session id.
 */
package com.valrotec.arghon;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import utility.General;
import utility.Request;

public class SetupActivity  extends ArghonBaseActivity {
	 
		/**
		 * Shared by the loader thread, the adapter and the buttons; its first character, '0' or
		 * '1', is the selection flag.
		 */
		private List<String> contactList = new ArrayList<String>();
		/**
		 * Checked against 1 after an import to decide between opening CommunicationActivity and
		 * finishing; a fresh start sets it to 0.
		 */
		Integer nfromLoginWindow;
		/**
		 * Device id from preferences, placed inside every contact's id node as AD, then uniqueid,
		 * a dash and the contact row id.
		 */
		String uniqueid;
	 
		@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_setup);

	        uniqueid = m_pref.getString("uniqueid", null);
	       
	        // Restoring skips all content queries; getInt yields 0 when fromLoginWindow was never
	        // saved.
	        if (savedInstanceState != null) {
	        	nfromLoginWindow = savedInstanceState.getInt("fromLoginWindow");
	        	contactList = savedInstanceState.getStringArrayList("contactlist");
	        	populateLIstView();
	        	
	        }
	        else {
	        	nfromLoginWindow = 0;
	  		
	  			showProgressDialog("Loading, please wait...");
	   			 
		 	    // The contact queries run off the UI thread, and the list is bound only after
		 	    // getDetails finishes, through runOnUiThread, because views must be touched on the
		 	    // UI thread.
		 	    new Thread(new Runnable() {
		 	 		    @Override
		 	 		    public void run () {
		 	 		    	getDetails(getContentResolver());
		 	 		    	HideProgressDialog();
			 	 			runOnUiThread(new Runnable() {
			 					  @Override
			 					  public void run() {
			 						  populateLIstView();
			 					  }
			 			  });

		 	 		   }
		 	 	}).start();
	        }   
	    }
		@Override
	    protected void onSaveInstanceState(Bundle savedInstanceState) {
	      super.onSaveInstanceState(savedInstanceState);
	      // The cast holds because contactList is always an ArrayList, both from its initialiser
	      // and from getStringArrayList.
	      savedInstanceState.putStringArrayList("contactlist", (ArrayList<String>) contactList);
	    }

		/**
		 * Keeps the entries whose flag is 1 and cuts each one at its first '<', which drops the
		 * flag and display name. For example, 1,Ann Lee<contact>…</contact> contributes only
		 * <contact>…</contact>. When nothing is selected, no request is sent and navigation
		 * happens straight away.
		 */
		public void btnImport_Click(View v) {
			Boolean bfound = false;
			int size = contactList.size();
			String contacts = "<contacts>";
			showProgressDialog("Synchronizing, Please wait...");
			 String contact;
			 for(int i=0; i<size; i++) {
				contact = contactList.get(i);
				 if ("1".equals(contact.substring(0, 1))) {
					  bfound = true;
					  int k = contact.indexOf("<");
					  contact = contact.substring(k);
					  contacts += contact;
				 }
			 }
			contacts += "</contacts>";
		    // With at least one selection, the upload and the navigation after it run on a thread,
		    // and the progress dialog is hidden only after importContacts returns.
		    if(bfound) {
		    	class ContactExportThread extends Thread {
		    	    String contactsXml;
		    		ContactExportThread(String contacts) {
		    			contactsXml = contacts;
		    		}
		    		
		    		@Override
		    		public void run() {
		    			// The session id comes from the key_Session_Id preference, and the import
		    			// result is not inspected.
		    			String session_Id = m_pref.getString("key_Session_Id", null);
		    			Request.importContacts(session_Id, contactsXml);
		    			HideProgressDialog();
		    			// Same navigation as the no-selection branch below: open
		    			// CommunicationActivity with the slide animation, or else finish.
		    			if(nfromLoginWindow == 1) {
			    		   Intent openMainActivity = new Intent(getApplicationContext(),CommunicationActivity.class);
		            	   startActivity(openMainActivity);
		  				   overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
		    			} else 
		    				finish();
		    		  } 
		    		
		    	}
		    	ContactExportThread quePost = new ContactExportThread(contacts);
		    	quePost.start();
		    } else {
		    	HideProgressDialog();
		    	if(nfromLoginWindow == 1) {
		    		Intent openMainActivity = new Intent(getApplicationContext(),CommunicationActivity.class);
	            	   startActivity(openMainActivity);
	  				   overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
		    	} else
		    		finish();
		    }
		}
		
		/**
		 * Rewrites only the flag character of each entry, then rebuilds the adapter so that every
		 * check box redraws.
		 */
		public void btnUnselectAll_Click(View v) {
			int size = contactList.size();
			 String contact;
			 for(int i=0; i<size; i++) {
				contact = contactList.get(i);
				contact = "0" + contact.substring(1);
				contactList.set(i, contact);
			 }
			 populateLIstView();
		}

		/**
		 * Mirror of btnUnselectAll_Click with the flag set to 1.
		 */
		public void btnSelectAll_Click(View v) {
			int size = contactList.size();
			 String contact;
			 for(int i=0; i<size; i++) {
				contact = contactList.get(i);
				contact = "1" + contact.substring(1);
				contactList.set(i, contact);
			 }
			 populateLIstView();
		}

        /**
         * Encodes the data with General.xmlEncode. A null or empty encoded value gives a
         * self-closing node followed by CRLF, so missing name or address fields still appear; a
         * non-empty one gives an open and close pair with no line break. For example, a city that
         * encodes to Oslo yields <city>Oslo</city>.
         */
        String createXmlNode(String nodename, String data) {
			String ss = General.xmlEncode(data);
			if(ss == null || ss.length() == 0) {
	        	return "<" + nodename + "/>\r\n";
	        }
	        return "<" + nodename + ">" + ss + "</" + nodename + ">";
		}

        // Each list entry is "<selected flag>,<display name><contact>...</contact>"
        private void getDetails(ContentResolver cr) {
        	// Records display names already seen; a later structured-name row with the same
        	// display name is skipped, so contacts are de-duplicated by display name alone.
        	Hashtable contactInfo = new Hashtable();
        	    // Selects structured-name rows of contacts in visible groups, sorted by data2,
        	    // which holds the given name for this row type.
        	    String where = ContactsContract.Data.IN_VISIBLE_GROUP + "= ? AND "
        	      + ContactsContract.Data.MIMETYPE + " = ?";
        	    String[] selectionArgs = { "1",
        	      StructuredName.CONTENT_ITEM_TYPE };
        	    Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI,
        	      null, where, selectionArgs, "data2");
        	    
             if (cur.moveToFirst()) {
                 do {
                	 Boolean dataAdded = false;
                	 String contactXML = "<contact>"; 
                     String contactId = cur.getString(cur.getColumnIndex(BaseColumns._ID));
                     String given = cur.getString(cur.getColumnIndex(StructuredName.GIVEN_NAME));
                     String family = cur.getString(cur.getColumnIndex(StructuredName.FAMILY_NAME));
                     String display = cur.getString(cur.getColumnIndex(StructuredName.DISPLAY_NAME));                    
                     // Each indexOf check equal to 0 is a prefix test; names starting with #,
                     // Directory or Voice are left out.
                     if(display.indexOf("#") == 0) {
                    	 continue;
                     }
                     if(display.indexOf("Directory ") == 0) {
                    	 continue;
                     }
                     if(display.indexOf("Voice ") == 0) {
                    	 continue;
                     }
                     if (contactInfo.keySet().contains(display)==false) {
                    	 // The flag starts at 0, so nothing is preselected, and the display name
                    	 // sits between the comma and the opening contact tag, which is where
                    	 // getListItemText reads it.
                    	 contactXML = "0," + display + contactXML;
                    	 contactXML += createXmlNode( "id", "AD" + uniqueid + "-" + contactId);
                    	 contactXML += createXmlNode( "firstname", given);
                    	 contactXML += createXmlNode( "lastname", family);
                    	 contactInfo.put(display, display);
                     } else {
                    	 continue;
                     }
                     // Phone rows are looked up by display name rather than contact id, and
                     // contactPhoneInfo drops a number that is repeated within the same contact.
                     Cursor phones = cr.query(Phone.CONTENT_URI, null,Phone.DISPLAY_NAME + " = ?", new String[]{display}, null);
                     if (phones.moveToFirst()) {
                    	 Hashtable contactPhoneInfo = new Hashtable();
                    	 Boolean hasPhone = false;
                    	 do {
                    		String phonenumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
                    		if(contactPhoneInfo.keySet().contains(phonenumber)==false) {
                    			contactPhoneInfo.put(phonenumber, phonenumber);
                        	 
                                int type = phones.getInt(phones.getColumnIndex(Phone.TYPE));
	                            switch(type) {
	                            // The first home number becomes phone and any later home numbers
	                            // become otherphone, tracked by hasPhone; phone types not listed
	                            // here are ignored.
	                            case Phone.TYPE_HOME :
	                            	dataAdded = true;
	                            	if(hasPhone) {
	                            		contactXML += createXmlNode( "otherphone", phonenumber);
	                            	} else {
	                            		contactXML += createXmlNode( "phone", phonenumber);
	                            	}
	                            	hasPhone = true;
	                            	break;
	                            case Phone.TYPE_MOBILE :
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "cellphone", phonenumber);
	                            	break;
	                            case Phone.TYPE_WORK :
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "bphone", phonenumber);
	                            	break;
	                            case Phone.TYPE_FAX_HOME :
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "faxhome", phonenumber);
	                            	break;
	                            // A work fax is written but does not set dataAdded, so a contact
	                            // whose only data is work faxes is not added to the list.
	                            case Phone.TYPE_FAX_WORK :
	                            	contactXML += createXmlNode( "fax", phonenumber);
	                            	break;
	                            case Phone.TYPE_OTHER:
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "otherphone", phonenumber);
	                            	break;
	                            }
                    		}
                    	 } while (phones.moveToNext());
                     } 
                     phones.close();
                                            
                     // Email rows are matched by comparing their DATA4 column with the display
                     // name; only the home and work types are kept.
                     Cursor email = cr.query(Email.CONTENT_URI,null,Email.DATA4 + " = ?", new String[]{display}, null);
                     if (email.moveToFirst()) {
                    	 do {
                    		String emailaddress = email.getString(email.getColumnIndex(Email.DATA));
                    		int type = email.getInt(email.getColumnIndex(Phone.TYPE));
                    		switch(type) {
	                            case Email.TYPE_HOME:
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "email", emailaddress);
	                            	break;
	                            case Email.TYPE_WORK:
	                            	dataAdded = true;
	                            	contactXML += createXmlNode( "workemail", emailaddress);
	                            	break;
	                        }
                    	 } while (email.moveToNext());
        
                     } 
                     email.close();
                     
                     Cursor addrCur = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, 
                    		 null,
                             ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME 
                             + " = ?", new String[]{display}, null);
                     // Each postal row appends its own four nodes, so a contact with two addresses
                     // gets two sets of them. Any address row counts as data, even one whose
                     // fields are all empty.
                     if(addrCur.moveToFirst()) {
                    	 do {
                    		dataAdded = true;
                            String street = addrCur.getString(
                            		addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                            String city = addrCur.getString(
                            		addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                            String state = addrCur.getString(
                            		addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                            String postalCode = addrCur.getString(
                            		addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                            contactXML += createXmlNode( "street", street);
                            contactXML += createXmlNode( "city", city);
                            contactXML += createXmlNode( "stateprovince", state);
                            contactXML += createXmlNode( "postalcode", postalCode);
                    	 } while (addrCur.moveToNext());
                     }
                     addrCur.close();
                     // A contact with a name but no kept phone, email or address is dropped, and
                     // its partly built XML is discarded.
                     if(dataAdded) {
                    	 contactXML += "</contact>";
                    	 contactList.add(contactXML);
                     }
                 } while (cur.moveToNext());
              }
             cur.close();
        }
        
        /**
         * Builds a new adapter over the same contactList on each call, so flag changes made by the
         * buttons show up in the rows.
         */
        private void populateLIstView() {
           // Build adapter
           ArrayAdapter<String> adapter = new ContactListAdapter();

           // Configure the list view
           ListView list = (ListView) findViewById(R.id.lstContacts);
           list.setAdapter(adapter);
        }

        /**
         * Rows are drawn straight from contactList, and each check box writes its state back into
         * its entry's flag character.
         */
        private class ContactListAdapter extends ArrayAdapter<String> {
           public ContactListAdapter() {
              super(SetupActivity.this, R.layout.contact_list_item, contactList);
           }
           
           Boolean isListItemChecked(String contact) {
        	   return contact.substring(0, 1).equals("1");
           }
           
           /**
            * Index 2 skips the flag and the comma, and the cut stops at the first '<'; for
            * example, 0,Ann Lee<contact>… gives Ann Lee.
            */
           String getListItemText(String contact) {
               int n = contact.indexOf("<"); 
        	   return contact.substring(2, n);
           }

           void setListItemChecked(int position, Boolean checked) {
        	   String contact = contactList.get(position);
        	   if(checked) {
        		   contact = "1" + contact.substring(1);
        	   } else {
        		   contact = "0" + contact.substring(1);
        	   }
        	   contactList.set(position, contact);
           }
           
           @Override
           public View getView(int position, View convertView, ViewGroup parent) {
        	   
              // Find the contact to work with
              String contact = contactList.get(position);
              // Inflate a new row view and configure it
              
                 View itemView = getLayoutInflater().inflate(R.layout.contact_list_item, parent, false);
              
              TextView txtRowNumber = (TextView)itemView.findViewById(R.id.rowid);
              CheckBox checkbox = (CheckBox)itemView.findViewById(R.id.checkBox1);
              // The position is stored as text in the rowid view and read back on click to find
              // the entry; a fresh row is inflated on every call instead of reusing convertView.
              txtRowNumber.setText(Integer.toString(position));
              checkbox.setText(getListItemText(contact));
              checkbox.setChecked(isListItemChecked(contact));
              checkbox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    // Perform action on clicks, depending on whether it's now checked
                	  CheckBox myCb = (CheckBox)v;
                	  // Relies on the check box's direct parent being the LinearLayout that also
                	  // holds the rowid view.
                	  LinearLayout lrows = (LinearLayout)(v.getParent());
                	  TextView txtR = (TextView)(lrows.findViewById(R.id.rowid));
                	  int pos = Integer.parseInt(txtR.getText().toString());
                    if (myCb.isChecked()) {
                       setListItemChecked(pos, true);
                    }
                    else {
                       setListItemChecked(pos, false);
                    }
                  }
                });

              return itemView;
           }                

        }
}
