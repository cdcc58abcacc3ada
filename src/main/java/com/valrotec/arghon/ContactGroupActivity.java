/*
 * Lists the user's contact groups from the server and lets the user add a group, edit one in
 * ContactGroupEditActivity, or delete the checked ones. getGroups fetches XML on a worker thread,
 * loadInviteResult parses it into ContactGroup objects and swaps them into groupList on the UI
 * thread, and populateLIstView binds a new adapter over that same list. editedgroup is the object
 * handed to the editor; onActivityResult writes the returned serialized form into it and saves it
 * to the server on a worker thread. Across recreation groupList is kept as one serialized string
 * per group and editedgroup as its index in that list.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.ContactGroup;
import utility.Request;

public class ContactGroupActivity extends ArghonBaseActivity {
	private static String GROUP="group";
	private static String GROUP_LIST="groupList";
	private static String EDITED_INDEX="editedIndex";
	/**
	 * Must equal the result code ContactGroupEditActivity sets on save; any other result code,
	 * such as a cancelled edit, changes nothing here.
	 */
	private static int GROUP_ADDED	=3;
	
	/**
	 * Either a fresh group not yet in groupList or the very instance taken from groupList, so an
	 * edit result updates the list entry in place.
	 */
	private ContactGroup editedgroup;
	/**
	 * The adapter is backed by this list itself, so rows reflect its contents after
	 * populateLIstView; worker threads change group ids inside it.
	 */
	private List<ContactGroup> groupList = new ArrayList<ContactGroup>();
	/**
	 * Kept as a field so the delete thread can read the id list built in deleteGroups.
	 */
	private String delete_group_id = "";

	/**
	 * Order matches groupList, which keeps the saved EDITED_INDEX pointing at the same group after
	 * restore.
	 */
	protected ArrayList<String> serializeOut(){
		ArrayList<String> memucardlist = new ArrayList<String>();
		for (ContactGroup s : groupList) {
			   memucardlist.add(s.serialize());
		}
		return memucardlist;
	}
	
	/**
	 * Appends without clearing; it is used only while restoring, when the list is still empty.
	 */
	protected void serializeIn(ArrayList<String> memucardlist){
		for (String s : memucardlist) {
			   groupList.add(new ContactGroup(s));
		}
	}	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);	
		setContentView(R.layout.activity_contact_group);
		
		// requestWindowFeature has to precede setContentView, and the custom title layout can only
		// be set after it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_edit_window_title);

		TextView textAddContact = (TextView) findViewById(R.id.txtsaveContact);
		TextView textDelete = (TextView) findViewById(R.id.txtcancelEdit);
		TextView windowcaption = (TextView) findViewById(R.id.textWindowCaption);
	
		windowcaption.setText(R.string.managegroups);
		// The shared title layout is reused: its save label becomes "add" and its cancel label
		// becomes "delete".
		textAddContact.setText(R.string.addcontact);
		textDelete.setText(R.string.delete);
		
		textAddContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent i = new Intent(getApplicationContext(),ContactGroupEditActivity.class);
            	
            	
            	// ------ Code to create new Contact Group
            	editedgroup = new ContactGroup();
            	i.putExtra(GROUP, editedgroup.serialize());
            	// Request code 0 is not checked later; onActivityResult acts on the result code
            	// only.
            	startActivityForResult(i,0);
            }
        }); 
		
		textDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	deleteGroups();
            }
        });
		
		// On restore, an index of 0 or more re-links editedgroup to the restored instance, e.g.
		// index 1 gives the second group; -1 means it was new or unset, so a fresh group is used.
		// Without saved state the list is fetched from the server.
		if (savedInstanceState != null) {
			serializeIn(savedInstanceState.getStringArrayList(GROUP_LIST));
			int edited = savedInstanceState.getInt(EDITED_INDEX, -1);
			editedgroup = edited >= 0 ? groupList.get(edited) : new ContactGroup();
			populateLIstView();
		}else{
			getGroups();
		}
	}
	
	/**
	 * Posts to the UI thread because it is called from the fetch thread.
	 */
	void hideLoading(){
	 	runOnUiThread(new Runnable() {
	        public void run() {
	        	((TextView) findViewById(R.id.txtLoadingGroups)).setVisibility(View.GONE);
	        	}
	 	});
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList(GROUP_LIST, serializeOut());
		// indexOf gives -1 when editedgroup is null or not in the list, which onCreate reads as
		// "no edited group".
		savedInstanceState.putInt(EDITED_INDEX, groupList.indexOf(editedgroup));
	}

	/**
	 * Walks backwards so each removal does not shift indexes still to be visited; with groups 0
	 * and 2 checked, 2 is removed and then 0, and their ids are joined as, say, "12,7," with a
	 * trailing comma. The list and screen change before the server request, whose result is not
	 * checked.
	 */
	public void deleteGroups(){
		delete_group_id = "";
		for(int i=groupList.size()-1;i>=0;i--){
			if(groupList.get(i).getAccess()==true){
				delete_group_id = delete_group_id + groupList.get(i).getGroupid() + ",";
				groupList.remove(i);
			}
		}
		// If nothing is checked, no toast, redraw or request happens.
		if(!"".equals(delete_group_id)){
			delete_group_id = Request.createXmlNode("groupid", delete_group_id);
			populateLIstView();
			ShowToastMessage(getResources().getString(R.string.groupdeleted));
			new Thread(new Runnable() {
				public void run(){
					Request.deleteContactGroups(sessionid,delete_group_id);
				}
			}).start();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor finishes without setResult, so it arrives as RESULT_CANCELED and is
		// ignored here.
		if (resultCode == GROUP_ADDED) {
			final ContactGroup group = editedgroup;
			// Membership is decided before serializeIn overwrites the group's fields.
			final boolean isNew = !groupList.contains(group);
			// The editor always attaches the GROUP extra when it returns GROUP_ADDED, so data is
			// present on this path.
			group.serializeIn(data.getStringExtra(GROUP));
			// A group not yet in groupList is new. An existing group is already in groupList,
			// because editedgroup came from it, so it is updated in place rather than appended.
			if(isNew){
				groupList.add(group);
			}
			populateLIstView();
			new Thread(new Runnable() {
				public void run(){
					// Runs for new and edited groups alike; the response is only used when the
					// group still has id "0".
					String responseXml =Request.saveContactGroup(sessionid,group.getAsXML());
					// Storing the server-assigned id replaces "0", so a later save of this group
					// refers to it by that id.
					if("0".equals(group.getGroupid()) && Request.GetXMLNodeValue(responseXml,"groupid") != null){
						group.setGroupid(Request.GetXMLNodeValue(responseXml,"groupid"));
						// The new row shows the id it is found by, so it is drawn again.
						populateLIstView();
					}
				}
			}).start();
		}
    }
	
	/**
	 * Called on the UI thread, so the loading label is shown before the network thread starts.
	 */
	void getGroups(){
    	((TextView) findViewById(R.id.txtLoadingGroups)).setVisibility(View.VISIBLE);
    	new Thread(new Runnable() {
		    public void run() {
		    	// The network call runs off the UI thread; a null response only hides the label
		    	// and leaves the list unchanged.
		    	String responseXml = Request.getContactGroups(sessionid);
		    	loadInviteResult(responseXml);
		    }
		}).start();
    }
	
	void loadInviteResult(String xml){ 
		if(xml == null){
			hideLoading();
		}else {
            final List<ContactGroup> groups = new ArrayList<ContactGroup>();
            try {    	
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved
                try {
                	factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (Exception ignored) {
                	// parser does not support this feature
                }
                ContactGroup g;
                // The list is replaced once parsing ends. If parsing throws partway, the groups read
                // so far are still shown.
                DocumentBuilder builder = factory.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(xml));
                Document doc = builder.parse(is);
                if (doc != null) {
                	// Matches "group" elements at any depth, in document order, and each field is
                	// read by tag name from that element.
                	NodeList list = doc.getElementsByTagName("group");
                	if(list!=null){
	                    for (int i = 0; i < list.getLength(); i++) {
	                    	Element n = (Element) list.item(i);
	                        // Argument order is name, id, calendar access, files, messages,
	                        // appointments.
	                        g = new ContactGroup(Request._xmlNodeValue(n, "groupname"),Request._xmlNodeValue(n, "groupid"),Request._xmlNodeValue(n, "calendaraccess"),
	                        		Request._xmlNodeValue(n, "enablefiles"),Request._xmlNodeValue(n, "enablemessages"),Request._xmlNodeValue(n, "appointments"));
	                        groups.add(g);
	                    }
                	}
                 }   
           }catch (Exception e) {
                // A parse failure is only logged; loading still ends below.
                e.printStackTrace();
            }
	  		hideLoading();
	  		runOnUiThread(new Runnable() {
	  			public void run() {
	  				// The clear and addAll run on the UI thread so the adapter never sees the list
	  				// change while drawing.
	  				groupList.clear();
	  				groupList.addAll(groups);
	  				populateLIstView();
	  			}
	  		});
		}
    }

	/**
	 * A new adapter is set on every call instead of notifying the old one, and it is posted to the
	 * UI thread so any thread may call this.
	 */
	private void populateLIstView() {
		runOnUiThread(new Runnable() {
			public void run() {
				ArrayAdapter<ContactGroup> adapter = new SearchListAdapter();
				ListView list = (ListView) findViewById(R.id.lstgroupList);
				list.setAdapter(adapter);
				}
		});
	}
	
	private class SearchListAdapter extends ArrayAdapter<ContactGroup> {
		public SearchListAdapter() {
			// groupList itself backs the adapter, so its size and order decide the rows; getView
			// inflates its own row layout, so the layout given here is not drawn.
			super(ContactGroupActivity.this, R.layout.message_list_item,groupList);
		}
		
		/**
		 * Maps a row back to its group by reading the id stored in the row's txtrowid view and
		 * returning the first group with that id. It returns null for a null view, a row without
		 * that view, or no match, and if several groups share an id, such as "0" before the server
		 * assigns one, the first is returned.
		 */
		public ContactGroup getContactGroupInLayout(View v){
			RelativeLayout  ln = (RelativeLayout)v;
			if(ln !=null){
		    	TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
		    	if(txtRowNumber!=null){
		    		String groupid = txtRowNumber.getText().toString();
			    	for(ContactGroup c : groupList){
						if(c.getGroupid().equals(groupid)){
							return c;
						}
					}
		    	}
			    return null;
			}
			return null;
		}

		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			final ContactGroup group = groupList.get(position);
			// Recycled rows are reused, and every field is set below so no values linger from an
			// earlier group.
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(R.layout.group_list_item,parent, false);
			}
			TextView txtgroupname=(TextView)itemView.findViewById(R.id.txtgroupname);
			TextView txtInteractive=(TextView)itemView.findViewById(R.id.txtInteractive);
			TextView txtrowid=(TextView)itemView.findViewById(R.id.txtrowid);
			CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);
			
			txtgroupname.setText(group.getName());
			txtrowid.setText(group.getGroupid());
			// The access flag doubles as the selection mark that deleteGroups removes by.
			checkBox.setChecked(group.getAccess());
			// Only "1" counts as messages enabled; any other value, including null, shows
			// non-interactive.
			if("1".equals(group.getEnablemessages())){
				txtInteractive.setText(getResources().getString(R.string.interactive_only));
			}else{
				txtInteractive.setText(getResources().getString(R.string.noninteractive));
			}
			
			checkBox.setOnClickListener(new View.OnClickListener() {  // Handle CheckBox
	            public void onClick(View v) {
	                CheckBox cb = (CheckBox) v;
	                // The checkbox's parent is the row layout, and the group is looked up by the
	                // id shown in that row.
	                ContactGroup g =  getContactGroupInLayout((View)v.getParent());
	                g.setAccess(cb.isChecked());	                
	            }
	        });
			
			itemView.setOnClickListener(new View.OnClickListener() { // Handle Contact Selection
	            public void onClick(View v) {
	            	Intent i = new Intent(getApplicationContext(),ContactGroupEditActivity.class);
	            	// The instance from groupList is passed on, so onActivityResult updates it in
	            	// place.
	            	editedgroup = getContactGroupInLayout(v);
	            	i.putExtra(GROUP, editedgroup.serialize());
	            	startActivityForResult(i,0);
	            }
	        });
			return itemView;
		}

	}
	
}
