/*
 * Shows the signed-in user's contact list as fetched from the server, a search mode that lists
 * other members who can be imported, and a popup of actions for the tapped contact.
 * downloadContacts fetches XML on a worker thread. loadDownloadedContacts cuts it into one
 * unparsed fragment per contact, swaps them into contactList on the UI thread, and
 * populateContactListView installs a fresh adapter. That adapter parses each fragment only when
 * its row is first drawn. contactList, searchList, active_contact, contactPos, rowediting and
 * searchActive are shared by the click handlers and onActivityResult, and they are saved to and
 * restored from the instance-state bundle.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utility.ArghonContact;
import utility.ChatMessage;
import utility.Request;
import utility.SearchResult;

public class ContactsActivity extends ArghonBaseActivity {
	
	/**
	 * Bundle key under which the serialized contact list is saved and restored.
	 */
	public static String CONTACT_LIST = "contactList";
	/**
	 * Result code that onActivityResult answers by downloading the whole contact list again.
	 */
	public static int UPDATE_CONTACT_LIST = 4;
	/**
	 * Intent extra key that carries a serialized ChatMessage to MessengerActivity.
	 */
	public static String START_MESSAGE_WITH_SERIALIZED_DATA = "start_message_with_serialized_data";
	/**
	 * Set to the live instance at the end of onCreate and cleared in onDestroy.
	 */
	public static ContactsActivity mca=null;
	/**
	 * Contact chosen by the last row click; every action-window button does nothing while this is
	 * null.
	 */
	private  ArghonContact  active_contact;
	private ImageView img_closebutton;
	private EditText txtSearchText;
	private RelativeLayout   rel_layout_searcbclosebar;
	private LinearLayout layActionWindow;
	/**
	 * Backs SearchListAdapter directly, so it is refilled in place with clear/addAll and never
	 * replaced.
	 */
	private List<SearchResult> searchList=new ArrayList<SearchResult>();
	/**
	 * Backs ContactsListAdapter directly and holds the contacts in server order; entries may still
	 * be unparsed XML fragments.
	 */
	private List<ArghonContact> contactList = new ArrayList<ArghonContact>(); 
	/**
	 * Contact from the last CONTACT_ADDED result; the background save thread reads it after
	 * onActivityResult returns.
	 */
	private ArghonContact editedcontact;
	/**
	 * Index in contactList of the row last clicked, or the position reported back by the editor or
	 * import screen.
	 */
	private int contactPos   =  0;
	/**
	 * Index in searchList of the last clicked search row; the row is removed there once its import
	 * succeeds.
	 */
	private int rowediting=0;
	public Boolean TimerSuspended=true;
	public Boolean systemInitialized=false;
	/**
	 * True while the list shows search results; populateContactListView sets it back to false.
	 */
	public Boolean searchActive=false;
	LinearLayout  einvite_contact,echat_with_contact,eupdate_contact,emessage_contact;
	ListView lstContactList   =   null;
	
	/**
	 * Turns each contact into one string for onSaveInstanceState; serializeIn rebuilds contacts
	 * from the same strings.
	 */
	protected ArrayList<String> serializeOut() {
		ArrayList<String> serializedItemList = new ArrayList<String>();
		for (ArghonContact s : contactList) {
		    serializedItemList.add(s.serialize());
		}
		
		return serializedItemList;
	}

	/**
	 * Same as serializeOut but for the search results, read back by serializeInSearch.
	 */
	protected ArrayList<String> serializeOutSearch() {
		ArrayList<String> serializedItemList = new ArrayList<String>();
		for (SearchResult s : searchList) {
		    serializedItemList.add(s.serialize());
		}
		
		return serializedItemList;
	}
	
	public void hideActionWindow(View view){
		layActionWindow.setVisibility(View.GONE);
	}
	
	/**
	 * Shows a loading toast, then refetches on a worker thread; the list is redrawn when the
	 * response is parsed.
	 */
	public void btnrefreshbutton_click(View view) {
		ShowToastMessage(R.string.loading);
		downloadContacts();
	}
	/**
	 * The chat entry is shown only for online contacts. Message is shown for status "2", and
	 * invite is shown otherwise. The update entry's visibility is not touched. The popup goes at
	 * the row's screen top and moves up by its own height when it would pass the screen bottom,
	 * then 30 more pixels. Example: screen height 1800, row top 1600 and popup height 400 give
	 * 2000 > 1800, so y becomes 1200 and the popup is set at 1170.
	 */
	public void displayActionWindow1(View viewitem,final ArghonContact contact){
	    int[] location = new int[2];
	    Point popupLocation = new  Point();
	    getWindowManager().getDefaultDisplay().getSize(popupLocation);
	    int height = popupLocation.y;  
	    layActionWindow.setVisibility(View.VISIBLE);
	    einvite_contact.setVisibility(View.GONE);
	    echat_with_contact.setVisibility(View.GONE);
	    emessage_contact.setVisibility(View.GONE);
        if (contact.isOnline()) {
        	echat_with_contact.setVisibility(View.VISIBLE);
        }
        if ("2".equals(contact.getStatus())){
        	emessage_contact.setVisibility(View.VISIBLE);
        }else {
    	    einvite_contact.setVisibility(View.VISIBLE);
        }
	    viewitem.getLocationOnScreen(location);
	    int popupHeight = layActionWindow.getHeight();
	    if (height	 < location[1] + popupHeight) {
	        location[1] = location[1] - popupHeight; 
	    }
	    layActionWindow.setY(location[1] - 30);
	  }
	  /**
	   * Only text longer than three characters starts a search, so "abc" is ignored and "abcd" is
	   * sent.
	   */
	  public void btnsearch_Click(View view) {
		  if (txtSearchText.getText().toString().length() > 3) {
			  searchActive=true;
			  Search(txtSearchText.getText().toString());
		  }
	  }
	  /**
	   * Appends to contactList without clearing it; it is called only while restoring in onCreate,
	   * when the list is still empty.
	   */
	  protected void serializeIn(ArrayList<String> serializedItemList) {
		  	for (String s : serializedItemList) {
		  		contactList.add(new ArghonContact(s));
			}
		}
	  protected void serializeInSearch(ArrayList<String> serializedItemList) {
		  	for (String s : serializedItemList) {
		  		searchList.add(new SearchResult(s));
			}
		}
	  
	  @Override
	  public void onResume() {
	      super.onResume();  // Always call the superclass method first
	      // Invitation monitoring is started on the first resume after creation or a pause. onPause
	      // stops it on every pause.
	      if (! systemInitialized) {
	    	  systemInitialized=true;
	    	  if (CommunicationActivity.mca!= null )
	    		  CommunicationActivity.mca.chatSessionManager.startMonotoringServerForInvitations(false);
	    	
	      }
	      // Cleared on every resume, not only on the first one.
	      TimerSuspended=false;	      
	  }	
	  
	  @Override
	  public void onPause() {
	      super.onPause();  // Always call the superclass method first
	      // Resetting systemInitialized makes the next onResume start invitation monitoring again.
	      TimerSuspended=true;
	      systemInitialized=false;
	      if (CommunicationActivity.mca!= null )
	    	  CommunicationActivity.mca.chatSessionManager.stopMonotoringServerForInvitations();

	  }
	  
	  @Override
	  public void onDestroy() {
		  mca=null;
	      super.onDestroy();  // Always call the superclass method first
	  }
	  @Override
	  protected void onCreate(Bundle savedInstanceState) {
		  super.onCreate(savedInstanceState);
		  // Window features must be requested before setContentView, and the custom title layout
		  // can only be set after it.
		  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	      setContentView(R.layout.activity_contacts);
	      getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_window_title);
	      initMenu(findViewById(R.id.btnMenuButton), 2);
	      layActionWindow = (LinearLayout) findViewById(R.id.layActionWindow);
	      txtSearchText = (EditText)   findViewById(R.id.txtSearchText);
	      rel_layout_searcbclosebar  =  (RelativeLayout)          findViewById(R.id.rel_layout_searcbclosebar);
	      lstContactList = (ListView) findViewById(R.id.lstContactList);
	      img_closebutton= (ImageView)findViewById(R.id.img_closebutton);
	      eupdate_contact= (LinearLayout) findViewById(R.id.eupdate_contact);
	      einvite_contact= (LinearLayout) findViewById(R.id.einvite_contact);
	      emessage_contact= (LinearLayout) findViewById(R.id.emessage_contact);
	      echat_with_contact= (LinearLayout) findViewById(R.id.echat_with_contact);
	      // The activity itself is the touch listener for the list, as it is for every contact row
	      // drawn in getView.
	      findViewById(R.id.lstContactList).setOnTouchListener(this);
	      
	      // Opens the editor with the contact's id and position. The editor's result, such as
	      // CONTACT_ADDED or CONTACT_REMOVED, is handled in onActivityResult.
	      eupdate_contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != active_contact) {
						hideActionWindow(v);
						Intent intent = new Intent( getApplicationContext(), ContactEditorActivity.class);
						intent.putExtra(ContactEditorActivity.CONTACT, active_contact.getId());
						intent.putExtra(ContactEditorActivity.POSITION, contactPos);
						startActivityForResult(intent, 0);
					}
				}
		  });
	      // Returns the contact id to the calling activity with CHAT_SESSION_START and closes.
	      // When no CommunicationActivity instance exists, the session check is skipped.
	      echat_with_contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != active_contact) {
						hideActionWindow(v);
						if (CommunicationActivity.mca==null || CommunicationActivity.mca.chatSessionManager.canStartChatSession(true) ) {
							Intent intentback = new Intent();
							intentback.putExtra(ContactSelectActivity.SELECTION, active_contact.getId());
							setResult(ChatSessionManager.CHAT_SESSION_START, intentback);
							finish(); //Stop the activity
						}
					}
				}
		  });
	      // Opens the import screen with the contact's member data and its list position. A
	      // CONTACT_IMPORTED result carrying that position marks the row with status "3".
	      einvite_contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != active_contact) {
						hideActionWindow(v);
						Intent intent = new Intent( getApplicationContext(), ImportPersonActivity.class);
						intent.putExtra("memberid", active_contact.getArghonMemberId());
						intent.putExtra("imageUrl", active_contact.getImageUrl());
						intent.putExtra("sex", active_contact.getSex());
						intent.putExtra("name", active_contact.getName());
						intent.putExtra("position", contactPos);
						startActivityForResult(intent,0);
					}
				}
		  });
	      // Builds a ChatMessage whose last field is the contact id prefixed with "-", hands its
	      // serialized form to MessengerActivity and closes this screen.
	      emessage_contact.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (null != active_contact) {
						hideActionWindow(v);
				        ChatMessage messageItem = new ChatMessage("", 
	        			active_contact.getName(), 
	        			active_contact.getImageUrl(), 
	        			active_contact.getArghonMemberId(), 
	        			"", "", "", "", 
	        			active_contact.getSex(), 
	        			"R", "", "", "-" + active_contact.getId());
	        			Intent intent = new Intent(getApplicationContext(),MessengerActivity.class);
	                    intent.putExtra(START_MESSAGE_WITH_SERIALIZED_DATA, messageItem.serialize());
	                    startActivity(intent);						
	                    finish(); //Stop the activity
					}
				}
		  });
	      
	      // Clears the search text, hides the search bar and puts the contact list back, which
	      // also resets searchActive.
	      img_closebutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					txtSearchText.setText("");
					rel_layout_searcbclosebar.setVisibility(View.GONE);
	          		populateContactListView();
				}
	      });
	      // The Enter key or a Done, Go or Next IME action runs the same length-checked search as
	      // the button. Returning false leaves the event unconsumed.
	      txtSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			    @Override
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    	if ( (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			    			|| (actionId == EditorInfo.IME_ACTION_DONE)  
			    			|| (actionId == EditorInfo.IME_ACTION_GO)
			    			|| (actionId == EditorInfo.IME_ACTION_NEXT)){
			    		btnsearch_Click(v);
			    		}
			    		return false;
			    }
			});
	      // Swallow clicks so they do not reach the list below the action window
	      layActionWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
		  });
	      // On re-creation, both lists come from the bundle and no download is made. The view
	      // shown matches the saved searchActive flag.
	      if (savedInstanceState != null) {
	    	  serializeIn(savedInstanceState.getStringArrayList(CONTACT_LIST));
	    	  serializeInSearch(savedInstanceState.getStringArrayList("searchList"));
	    	  searchActive = savedInstanceState.getBoolean("searchActive",false);
	    	  txtSearchText.setText(savedInstanceState.getString( "searchtext"));
	    	  contactPos   =  savedInstanceState.getInt(ContactEditorActivity.POSITION);
	    	  rowediting =    savedInstanceState.getInt("rowediting");
	    	  if ( (! searchActive ) ){
	    		  populateContactListView();
	    	  } else 
	    		  populateSearchListView();
	      } else {
				// The action window is shown at start only while the stored first-time flag is
				// unset or true. The flag is then written as false, and the cached contacts entry
				// is cleared.
				if (m_pref.getBoolean("contact_page_first_time", true)) {
					layActionWindow.setVisibility(View.VISIBLE);
				}
			    SharedPreferences.Editor editor = m_pref.edit();
			    editor.putBoolean("contact_page_first_time",false);
			    editor.putString("cached_contacts",null);
			    editor.commit();
			    TextView txtLoadingContacts = (TextView) findViewById(R.id.txtLoadingContacts);
			    // The loading label stays visible until populateContactListView hides it.
			    txtLoadingContacts.setVisibility(View.VISIBLE);
			    downloadContacts();
		  }
	      mca=this;
	  }
	  
	  @Override
	  protected void onSaveInstanceState(Bundle outState) {
	      // These keys must match the ones read back in onCreate.
	      super.onSaveInstanceState(outState);
	      outState.putInt("rowediting", rowediting);
	      outState.putInt(ContactEditorActivity.POSITION, contactPos);
	      outState.putStringArrayList(CONTACT_LIST, serializeOut() );
	      outState.putStringArrayList("searchList", serializeOutSearch() );
	      outState.putString( "searchtext", txtSearchText.getText().toString() );
	      outState.putBoolean( "searchActive", searchActive);
	  }
	  
	  /**
	   * Opens the editor without CONTACT or POSITION extras. If its CONTACT_ADDED result has no
	   * position, getIntExtra yields -1 and the contact is appended.
	   */
	  public void btnAddContact_click(View view) {
			Intent intent = new Intent(getApplicationContext(),ContactEditorActivity.class);
            startActivityForResult(intent, 0);
	  } 
	  
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	      super.onActivityResult(requestCode, resultCode, intent);
	      // A result code of 0, which is Activity.RESULT_CANCELED, changes nothing.
	      if (resultCode == 0) return;
	      if (resultCode == 0) return;	      
	      // An imported search result is dropped from searchList at the row recorded by the last
	      // search-row click. An invite from the contact list is handled further down.
	      if (resultCode == ImportPersonActivity.CONTACT_IMPORTED && searchActive) { //Contact is invited
	    	  searchList.remove(rowediting);
	    	  populateSearchListView();
	    	  return;
	      }
	      
	      // Any result code not matched below also falls through to a full re-download.
	      if (resultCode == UPDATE_CONTACT_LIST) {
	    	  downloadContacts();
	      } else if (resultCode == ImportPersonActivity.CONTACT_IMPORTED) {
	    	  // The imported contact's row gets status "3"; a missing position (-1) leaves the
	    	  // list alone.
	    	  contactPos   =  intent.getIntExtra(ContactEditorActivity.POSITION, -1);
	    	  if (contactPos!=-1) {
	    		  contactList.get(contactPos).setStatus("3");
	    	  }
	    	  return;
	      } else if (resultCode == ContactEditorActivity.CONTACT_REMOVED) {
	    	  // Removes by index, so later rows shift up. Example: removing position 2 from five
	    	  // contacts leaves four, and the old position 3 becomes 2.
	    	  contactPos   =  intent.getIntExtra(ContactEditorActivity.POSITION, -1);
	    	  if (contactPos!=-1) {
	    		  contactList.remove(contactPos);
	    		  populateContactListView();
	    	  }
	    	  return;
	      } else if (resultCode == ContactEditorActivity.CONTACT_ADDED) {
	    	  // An existing row is updated in place through serializeIn, so the adapter keeps the
	    	  // same object. A new contact is appended, and contactPos then points at the last
	    	  // index.
	    	  editedcontact=new ArghonContact(intent.getStringExtra(ContactEditorActivity.CONTACT) );
	    	  contactPos   =  intent.getIntExtra(ContactEditorActivity.POSITION, -1);
	    	  if (contactPos!=-1) {
	    		  // The editor reads neither membership nor presence, so the row keeps its own.
	    		  editedcontact.setArghonMemberId(contactList.get(contactPos).getArghonMemberId());
	    		  editedcontact.setOnline(contactList.get(contactPos).isOnline() ? "1" : "0");
	    		  contactList.get(contactPos).serializeIn(editedcontact.serialize());
	    	  } else {
	    		  contactList.add(editedcontact);
	    		  contactPos=contactList.size()-1;
	    	  }
	          populateContactListView();
	    		  //Update server
	    		  new Thread(new Runnable() {
	    				public void run() {
	    					String responseXml= Request.saveUserContact(sessionid, editedcontact.getAsXML() );
	    					if ("".equals(editedcontact.getPhone()))
	    						editedcontact.setPhone(editedcontact.getCellphone());
	    					if ("0".equals(editedcontact.getId())) {
	    						if (Request.GetXMLNodeValue(responseXml, "contactid")!=null)
	    							editedcontact.setId(Request.GetXMLNodeValue(responseXml, "contactid"));
	    						// The new row shows the id it is found by, so it is drawn again.
	    						populateContactListView();
	    					}
	    				}
	    				}).start();
	    		  return;
	      } else
	    	  downloadContacts();
	  }
	  /**
	   * Shows a progress dialog and sends the text wrapped in a "searchtext" XML node on a worker
	   * thread. The response is parsed on that same thread.
	   */
	  void Search( String searchtext ) { 
			showProgressDialog(getResources().getString(R.string.searching));
			new Thread(new Runnable() {
			public void run() {
			    	String responseXml= Request.searchUser(sessionid, Request.createXmlNode("searchtext", searchtext) );
			    	loadSearchResult(responseXml);
			    	}
			    }).start();
		}
	  /**
	   * Runs on the search worker thread. Each "people" node becomes a SearchResult built from
	   * name, city, year, memberid, sex and imageurl. An exception is logged and keeps the results
	   * parsed before it. Both the list swap and populateSearchListView post to the UI thread in
	   * that order, so the adapter is set after the swap.
	   */
	  void loadSearchResult(String xml){
		  String xPath = "people";
		  // The list is replaced by the parsed results, so a null or unparsable response shows an
		  // empty result list.
		  final List<SearchResult> results = new ArrayList<SearchResult>();
		  HideProgressDialog();
		  if (xml != null)
			try {
				if ( ( ( xml != null ) && ( xPath != null ) ) ){
					NodeList nlnode = Request.GetXMLNodeList(xml, xPath);
					if( nlnode != null  ) {
				    		int len = nlnode.getLength();
				    		for( int i = 0; i < len; i++ ) {
				    			Element n = (Element)nlnode.item(i);
				    			SearchResult res=new SearchResult(Request._xmlNodeValue(n,"name"), 
				    					Request._xmlNodeValue(n,"city"), 
				    					Request._xmlNodeValue(n,"year"), 
				    					Request._xmlNodeValue(n,"memberid"),
				    					Request._xmlNodeValue(n,"sex"), 
				    					Request._xmlNodeValue(n,"imageurl"));
				    			results.add(res);
				    		}
					}
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
		  runOnUiThread(new Runnable() {
			  @Override
			  public void run() {
				  searchList.clear();
				  searchList.addAll(results);
			  }
		  });
		  populateSearchListView();
		  
	  }
	/**
	 * Adapter over searchList. Each row writes its position into a hidden txtrowid view, so click
	 * handlers can find the row's result from the view alone.
	 */
	private class SearchListAdapter extends ArrayAdapter<SearchResult> {
	    	public SearchListAdapter() {
				super(ContactsActivity.this, R.layout.search_list_item,searchList);
			}
		    @Override
		    public View getView(int position, View itemView, ViewGroup parent) {
		       ViewHolder viewHolder;
		       if (itemView == null) {
		            viewHolder=new ViewHolder();
		    		itemView = getLayoutInflater().inflate(R.layout.search_list_item, parent, false);
		    		viewHolder.user_image=(ImageView)itemView.findViewById(R.id.user_image);
		    		viewHolder.txtusername=(TextView)itemView.findViewById(R.id.txtusername);
		    		viewHolder.txtcity=(TextView)itemView.findViewById(R.id.txtcity);
		    		viewHolder.txtyear=(TextView)itemView.findViewById(R.id.txtyear);
		    		viewHolder.txtrowid=(TextView)itemView.findViewById(R.id.txtrowid);
		    		itemView.setTag(viewHolder);
		         } else {
		        	viewHolder=(ViewHolder)itemView.getTag();
		         }
				SearchResult person=searchList.get(position);
			    viewHolder.txtusername.setText(person.getName());
			    viewHolder.txtcity.setText(person.getCity());
			    viewHolder.txtyear.setText(person.getYear());
			    viewHolder.txtrowid.setText(Integer.toString(position));
			    // With an image URL, the picture is loaded with cache hours from imagecachehours,
			    // and tapping it opens the large image view. Without one, a default picture is
			    // chosen by sex, where "F" in any case is a woman.
			    if (! "".equals(person.getImage())) {
			    	UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, person.getImage(), 0, imagecachehours);
			    	viewHolder.user_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
					    	// Reads the row index from the txtrowid sibling, so the image's parent
					    	// must be a RelativeLayout that contains txtrowid.
					    	TextView txtrowid=(TextView)((RelativeLayout)v.getParent()).findViewById(R.id.txtrowid);
					    	int position=Integer.parseInt(txtrowid.getText().toString());
							SearchResult person = searchList.get(position);
							Intent intent = new Intent(getApplicationContext(), LargeImageActivity.class);
							intent.putExtra(LargeImageActivity.IMAGE_URL, person.getImage());
							intent.putExtra(LargeImageActivity.IMAGE_CAPTION, person.getName());
							startActivity(intent);
					} });			    	
			    }
			    else if (person.getSex().equalsIgnoreCase("F")) 
			    	viewHolder.user_image.setImageResource(R.drawable.woman);
			    else
			    	viewHolder.user_image.setImageResource(R.drawable.man);
			    	
			   // Records the tapped index in rowediting before opening the import screen;
			   // onActivityResult removes that index after a successful import.
			   itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					TextView txtrowid=(TextView)((RelativeLayout)v).findViewById(R.id.txtrowid);
					rowediting=Integer.parseInt(txtrowid.getText().toString());
					SearchResult person = searchList.get(rowediting);
					Intent intent = new Intent(getApplicationContext(), ImportPersonActivity.class);
				    	intent.putExtra("memberid", person.getMemberid());
				    	intent.putExtra("imageUrl", person.getImage());
				    	intent.putExtra("name", person.getName());
				    	intent.putExtra("sex", person.getSex());
				    	startActivityForResult(intent,0);
				    }
		    	});
			   itemView.setTag(viewHolder);
		        return itemView;
		    }
           class ViewHolder {
        	   ImageView user_image   =   null;
        	   TextView txtusername   =   null;
	    	   TextView txtcity       =   null;
        	   TextView txtyear       =   null;
        	   TextView txtrowid      =   null;
	    }
    }	

    
		/**
		 * Fetches the contacts on a worker thread and hands the raw response to
		 * loadDownloadedContacts on that same thread.
		 */
		void downloadContacts() {
			new Thread(new Runnable() {
			public void run() {
			    	String responseXml= Request.getUserContacts(sessionid, null, "2");
			    	loadDownloadedContacts(responseXml);
			    	}
			    }).start();
		}
		/**
		 * Takes the text between <payload> and </payload>, puts a \b marker after each </contact>
		 * and splits on it. Each fragment is stored unparsed, and the online count counts
		 * fragments containing "<online>1". Example: "<contact>A</contact><contact>B</contact>"
		 * gives two fragments, because split drops the trailing empty string. Without a payload
		 * tag, substring throws; the error is logged and the old list is redrawn. A null response
		 * does nothing.
		 */
		void loadDownloadedContacts(String responseXml) {
		 if (responseXml != null) {
			try {
				int s=responseXml.indexOf("<payload>") + "<payload>".length() ;
				int e=responseXml.indexOf("</payload>");
				String s1 = responseXml.substring(s, e).replaceAll("\\<\\/contact\\>", "</contact>\b");
				final List<ArghonContact> contacts = new ArrayList<ArghonContact>();
		    	String xmlfragments[] = s1.split("\b");
				int onlineCount=0;
				// A payload of one character or less yields no contacts, so the list is emptied.
				if (s1.length()>1){
					for (int i=0;i<xmlfragments.length ;i++) {
						ArghonContact m = new ArghonContact();
						m.setLoadXML(xmlfragments[i]);
						contacts.add(m);
						if (xmlfragments[i].indexOf("<online>1")!=-1){
							onlineCount++;
						}
					}
				}
				// contactList backs the adapter, so it is only changed on the UI thread.
				// populateContactListView posts after this, so it sees the new list.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contactList.clear();
						contactList.addAll(contacts);
					}
				});
			    // The online count is stored only when parsing succeeded.
			    SharedPreferences.Editor editor = m_pref.edit();
			    editor.putInt("onlineContactsCount",onlineCount);
			    editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
	    		populateContactListView();
		 }
		}
	  
	/**
	 * Shows the search close bar and installs a new adapter over searchList each time.
	 */
	private void populateSearchListView() {
		  runOnUiThread(new Runnable() {
					@Override
					public void run() {
						rel_layout_searcbclosebar.setVisibility(View.VISIBLE);
						ArrayAdapter<SearchResult> adapter = new SearchListAdapter();
						lstContactList.setAdapter(adapter);
					}

				});
	  }

	 
  	/**
  	 * searchActive is reset at once on the calling thread. The adapter swap and hiding the loading
  	 * label run on the UI thread.
  	 */
  	private void populateContactListView() {
		  searchActive=false;
		  final ContactsActivity activity=this;
		  runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ContactsListAdapter adapter = new ContactsListAdapter();
						adapter.setContactsActivity(activity);
		 				findViewById(R.id.txtLoadingContacts).setVisibility(View.GONE);
						lstContactList.setAdapter(adapter);
					}
   	    });
	  }

	  /**
	   * Adapter over contactList. Each row's hidden txtrowid holds the contact id, not the
	   * position, so row lookups search contactList by id. activeView is the highlighted row.
	   */
	  private class ContactsListAdapter extends ArrayAdapter<ArghonContact> {
		  ContactsActivity contactsActivity = null;
		  View activeView=null;
		  /**
		   * The popup is placed from a row's screen position, so any scroll state change clears
		   * the highlight and hides the popup.
		   */
		  private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener(){
			  @Override
			  public void onScrollStateChanged(AbsListView view, int scrollState)
			  {
				 if (activeView != null) {
					 activeView.setBackgroundColor(Color.WHITE);
					 activeView=null;
					 hideActionWindow(view);
				 }
			  }

			 @Override
			  public void onScroll(AbsListView view, int firstVisibleItem,
			                       int visibleItemCount, int totalItemCount)
			                       {
			                       }
			 };

			 public ContactsListAdapter() {
		    	super(ContactsActivity.this, R.layout.message_list_item, contactList);
		    	// Each new adapter installs its own scroll listener on the list, replacing the
		    	// previous one.
		    	lstContactList.setOnScrollListener(scrollListener);
		    }
		    public void setContactsActivity(ContactsActivity ma)
		    {
		    	contactsActivity = ma;
		    }
		    
		    /**
		     * Parses a contact only if it is not yet expanded. The first "contact" node of its
		     * stored fragment supplies the fields: the name is firstname plus a space plus
		     * lastname, and the phone falls back to cellphone when phone is empty. Parse errors
		     * are logged, and the contact is returned unchanged.
		     */
		    ArghonContact buildListItem(int pos){
		    	String xPath="contact";
                ArghonContact userMessage=contactList.get(pos);
                if (! userMessage.isXmlExpanded()  ) {
                	try{
			            NodeList nlnode = Request.GetXMLNodeList(userMessage.getLoadXML(), xPath);
						if( nlnode != null  ) {
				    		Element n = (Element)nlnode.item(0);
				    		userMessage.init(Request._xmlNodeValue(n,"firstname") + " " + Request._xmlNodeValue(n,"lastname")
				    			 ,Request._xmlNodeValue(n,"contactid") 
				    			 ,Request._xmlNodeValue(n,"status") 
				    			 ,Request._xmlNodeValue(n,"sex")
				    			 ,Request._xmlNodeValue(n,"imageurl")
				    			 ,( ("".equals(Request._xmlNodeValue(n,"phone"))) ? Request._xmlNodeValue(n,"cellphone") : Request._xmlNodeValue(n,"phone") )
				    			 ,Request._xmlNodeValue(n,"channelaccess")
				    			 ,Request._xmlNodeValue(n,"arghonuserid")
				    			 ,Request._xmlNodeValue(n,"online"));
				    		contactList.set(pos,userMessage);
						}
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
                }
		        return userMessage;                		    				
		    }
		      
		  /**
		   * Checks the view itself and then up to four parents, five in total, for a class name
		   * containing "RelativeLayout" that holds txtrowid, and returns the contact whose id
		   * matches its text. Example: a tapped image inside a row whose txtrowid reads "57"
		   * returns the contact with id "57". If a txtrowid was found but no id matched, its text
		   * is parsed as an index.
		   */
		  public ArghonContact getRowMemberContactObject(View view) {
			   int  movecounter=5;
			   android.widget.TextView txtRowNumber = null;
			   while (view!= null && movecounter!=0) {
				   movecounter--;
				   if (view.getClass().toString().indexOf("RelativeLayout") !=-1) {
					   txtRowNumber=(android.widget.TextView)((android.widget.RelativeLayout)view).findViewById(R.id.txtrowid);
					   if (txtRowNumber != null) {
						   String contactid=txtRowNumber.getText().toString();
						   for (ArghonContact messageItem : contactList) {
							   if (messageItem.getId().equals(contactid)) {
								   return messageItem;
							   }
						   }
					   }
				   }
				   view=(View)view.getParent();
			   } 
			   if (txtRowNumber != null) {
		    	   int id=Integer.parseInt(txtRowNumber.getText().toString());
		    	   return (ArghonContact) contactList.get(id);
			   } else {
				return null;
			   }
		    }

		  /**
		   * Uses the same five-step upward walk but returns the index of the matching contact. It
		   * returns 0, the first contact, when nothing matches.
		   */
		  public int getRowMemberMessagePositionByLayout(View view) {
			   int  movecounter = 5;
			   while (view!= null && movecounter!=0) {
				   movecounter--;
				   if (view.getClass().toString().indexOf("RelativeLayout") !=-1) {
					   android.widget.TextView txtRowNumber=(android.widget.TextView)((android.widget.RelativeLayout)view).findViewById(R.id.txtrowid);
					   if (txtRowNumber != null) {
						   String contactid=txtRowNumber.getText().toString();
						   for (int i=0;i<contactList.size();i++) {
							   if (contactList.get(i).getId().equals(contactid)) {
								   return i;
							   }
						   }
					   }
				   }
				   view=(View)view.getParent();
			   } 
				return 0;
		    }
		    
		    
			@Override
		    public View getView(int position, View itemView, ViewGroup parent) {
		    
		    // The contact is expanded from its XML before any field is read.
		    final ArghonContact messageItem =  buildListItem(position);
		    ViewHolder viewHolder;
		        // We need to create a new view for this row.
		        if (itemView == null) {
		    		itemView = getLayoutInflater().inflate(R.layout.contact_list_item, parent, false);
		            viewHolder=new ViewHolder();
		    		viewHolder.user_image=(CircleImageView)itemView.findViewById(R.id.user_image);
		    		viewHolder.img_status=(ImageView)itemView.findViewById(R.id.img_status);
		    		viewHolder.txtusername=(TextView)itemView.findViewById(R.id.txtusername);
		    		viewHolder.txtphone=(TextView)itemView.findViewById(R.id.txtphone);
		    		viewHolder.txtrowid=(TextView)itemView.findViewById(R.id.txtrowid);
		    		viewHolder.txtPrivateChannel=(TextView)itemView.findViewById(R.id.txtPrivateChannel);
		         } else {
		        	viewHolder=(ViewHolder)itemView.getTag();
		         }
			    viewHolder.txtusername.setText(messageItem.getName());
			    viewHolder.txtphone.setText(messageItem.getPhone());
			    viewHolder.txtrowid.setText(messageItem.getId());
			    itemView.setTag(viewHolder);
			    // The placeholder shown while the URL loads follows the contact's sex; only rows
			    // with an image URL get the tap-to-enlarge handler.
			    if (! "".equals(messageItem.getImageUrl()) ){
			    	if (messageItem.getSex().equalsIgnoreCase("F")) {
			    		UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, messageItem.getImageUrl(), R.drawable.woman, imagecachehours);
			    	} else {
					    	UrlImageViewHelper.setUrlDrawable(viewHolder.user_image, messageItem.getImageUrl(), R.drawable.man, imagecachehours); 
			    	}
		    		viewHolder.user_image.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ArghonContact m = getRowMemberContactObject(v);
							if (null != m) {
					    		Intent intent = new Intent(getApplicationContext(), LargeImageActivity.class);
					    		intent.putExtra(LargeImageActivity.IMAGE_URL, m.getImageUrl());
					    		intent.putExtra(LargeImageActivity.IMAGE_CAPTION, m.getName());
					    		startActivity(intent);
							}
						}
					});
			    } else if (messageItem.getSex().equalsIgnoreCase("F")) {
			    	viewHolder.user_image.setImageResource(R.drawable.woman);
			    } else {
			    	viewHolder.user_image.setImageResource(R.drawable.man);
			    }
		    	// Rows are recycled, so the status icon is hidden and set back to full alpha
		    	// first. An online contact gets a green star, status "2" gets a black star, a
		    	// member gets a faint star at alpha 25, and any other contact shows no icon.
		    	viewHolder.img_status.setVisibility(View.GONE);
		    	viewHolder.img_status.setImageAlpha(255);
				if (messageItem.isOnline()) {
					viewHolder.img_status.setVisibility(View.VISIBLE);
					viewHolder.img_status.setImageResource(R.drawable.greenstar);
				} else if ("2".equals(messageItem.getStatus())) {
					viewHolder.img_status.setImageResource(R.drawable.blackstar);
					viewHolder.img_status.setVisibility(View.VISIBLE);
				} else if (messageItem.isArghonUser()) {
					viewHolder.img_status.setVisibility(View.VISIBLE);
			    	viewHolder.img_status.setImageAlpha(25);
					viewHolder.img_status.setImageResource(R.drawable.star);
				}

			    // Removes the previous highlight, highlights this row, finds its position by
			    // contact id and opens the action popup for that contact.
			    itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (activeView != null) 
								activeView.setBackgroundColor(Color.WHITE);
							activeView=v;
							v.setBackgroundColor(0xAAE6E6E6);
                            contactPos=getRowMemberMessagePositionByLayout(v);
                            active_contact=contactList.get(contactPos);
       	        			displayActionWindow1(v,active_contact);							
				}});
	          itemView.setOnTouchListener( contactsActivity) ;
		        return itemView;
		    }

		    class ViewHolder {
		    	CircleImageView  user_image  =  null;
		    	ImageView img_status         =  null;
		    	TextView  txtusername        =  null;
		    	TextView  txtphone           =  null;
		    	TextView  txtPrivateChannel  =  null;
		    	TextView  txtrowid           =  null;
		     }
		 }	  
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		  getMenuInflater().inflate(R.menu.contacts_menu, menu);
		  return true;
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		  // The base handling runs first, and the result comes from onMenuSelected.
		  super.onOptionsItemSelected(item);	 
	      return onMenuSelected(item.getItemId());
	  }
	
	  @Override
	  public boolean onMenuSelected(int menuitemid){
	      switch (menuitemid){
	      case R.id.managegroups:
	      	Intent setupIntent = new Intent( getApplicationContext(),  ContactGroupActivity.class);
	        startActivity(setupIntent);
	  		overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
	        break;
	      case R.id.ImportContacts:
	      	setupIntent = new Intent( getApplicationContext(),  ImportPhoneContactsActivity.class);
	    	setupIntent.putExtra("fromLoginWindow", 0);
			startActivityForResult(setupIntent,0);	
	  		overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
	        break;
	       case R.id.launchmessager:
                Intent openMainActivity= new Intent(getApplicationContext(), MessengerActivity.class);
                startActivity(openMainActivity);
		  		overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
                finish();
                break;
	      case R.id.launchMeetup:
	      	setupIntent = new Intent( getApplicationContext(),  MeetupActivity.class);
	        startActivity(setupIntent);
	        overridePendingTransition(R.anim.slide_left,R.anim.slide_right);
	        finish();
	       	break;
	      }
	      return true;
	  }
	@Override
	public void onSwipeLeftToRight(View view) {
		finish();
		slideoutOnRightSide();
	}

}
