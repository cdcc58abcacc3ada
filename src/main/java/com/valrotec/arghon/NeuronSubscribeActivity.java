/*
 * Shows the user's neuron subscriptions and, on demand, server search results in one ListView,
 * swapping a fresh adapter over subscrbeList or searchList each time either list changes. Every
 * server call goes through Request.runNeuronSubscriptionCommand on a background thread with a
 * command word ("list", "find", "subscribe", "rename", "cancel"). Replies are parsed from "item"
 * elements into item objects on the main thread. Row buttons store the row's index in rowediting
 * before opening NeuronSubscriptionDialogActivity for a result, and onActivityResult reads that
 * index to find the row to subscribe or rename. Both lists, the search text, searchActive and
 * rowediting go into the saved instance state so a recreated activity can redraw without
 * downloading.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utility.Request;
import utility.item;

public class NeuronSubscribeActivity extends ArghonBaseActivity {
	/**
	 * These values match the dialog's constants, but onActivityResult compares against
	 * NeuronSubscriptionDialogActivity's fields, not these.
	 */
	public static int NEURON_TB_REMOVED = 4;
	public static int NEURON_TB_ADDED = 5;
	public static int NEURON_TB_RENAME = 6;
	/**
	 * Backs SearchListAdapter; ArrayAdapter keeps this list itself, so adding or removing rows
	 * here changes what that adapter shows.
	 */
	private List<item> searchList  = new ArrayList<item>();
	/**
	 * Backs ContactsListAdapter in the same way as searchList.
	 */
	private List<item> subscrbeList = new ArrayList<item>();
	/**
	 * Index of the last row whose button was tapped, in whichever list was showing; it must still
	 * point at that row when the dialog result arrives.
	 */
	private int rowediting=0;
	private EditText txtSearchText;
	private ImageView img_closebutton;
	private RelativeLayout rel_layout_searcbclosebar;
	/**
	 * Static handle on the live instance, set at the end of onCreate and cleared in onDestroy.
	 */
	public static NeuronSubscribeActivity mca=null;
	/**
	 * Says which list is on screen; the two populate methods set it, and it is saved and restored
	 * with the state.
	 */
	public Boolean searchActive = false;
	public Boolean TimerSuspended = true;
	private boolean systemInitialized = false;
	ListView lstContactList = null;
	/**
	 * Turns each subscription into a string with item.serialize so the list fits in a Bundle;
	 * serializeIn rebuilds items in the same order through item(String).
	 */
	protected ArrayList<String> serializeOut(){
		ArrayList<String> out = new ArrayList<String>();
		for(item s:subscrbeList)
			out.add(s.serialize());
		return out;
	}
	protected ArrayList<String> serializeOutSearch(){
		ArrayList<String> out = new ArrayList<String>();
		for(item s:searchList)
			out.add(s.serialize());
		return out;
	}
	/**
	 * Shows a loading toast, then reloads in the background; the list redraws when the reply
	 * arrives.
	 */
	public void btnrefreshbutton_click(View v){
    	this.ShowToastMessage(R.string.loading);
    	downloadSubscriptions();
    }	
	public void btnsearch_Click(View v) {
		// Needs more than three characters: "abc" does nothing, "abcd" starts a search.
		if(txtSearchText.getText().toString().length()>3){
			searchActive = true;
			Search(txtSearchText.getText().toString());
		}		
	}
	
	/**
	 * Appends without clearing, so it relies on being called on the fresh, empty lists in
	 * onCreate.
	 */
	protected void serializeIn(ArrayList<String> arr){
		for(String s:arr)
			subscrbeList.add(new item(s));
	}
	protected void serializeInSearch(ArrayList<String> arr){
		for(String s:arr)
			searchList.add(new item(s));
	}
	@Override
	public void onResume(){
		super.onResume();
		// systemInitialized limits this start call to the first resume after creation or a pause.
		if(!systemInitialized) {
			systemInitialized = true;
			if(CommunicationActivity.mca!=null)
				CommunicationActivity.mca.chatSessionManager.startMonotoringServerForInvitations(false);
		}
		TimerSuspended = false;
	}
	@Override
	public void onPause(){
		super.onPause();
		TimerSuspended = true;
		// Cleared so that the next onResume starts invitation monitoring again, pairing each stop
		// with a start.
		systemInitialized = false;
		if(CommunicationActivity.mca!=null)
			CommunicationActivity.mca.chatSessionManager.stopMonotoringServerForInvitations();
	}
	
	@Override
	public void onDestroy() {
		mca = null;
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout set with
		// setFeatureInt after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_neuron_subscribe);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_basic_title);
		txtSearchText = (EditText)findViewById(R.id.txtSearchText);		
		rel_layout_searcbclosebar = (RelativeLayout)findViewById(R.id.rel_layout_searcbclosebar);
		
		TextView tv = (TextView)findViewById(R.id.textWindowCaption);
		tv.setText(R.string.neuron_subscription);
		lstContactList = (ListView) findViewById(R.id.lstContactList);
		
		img_closebutton = (ImageView)findViewById(R.id.img_closebutton);
		// The list's touches go to the activity itself, which must implement OnTouchListener
		// through ArghonBaseActivity.
		findViewById(R.id.lstContactList).setOnTouchListener(this);
		img_closebutton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				txtSearchText.setText("");
				rel_layout_searcbclosebar.setVisibility(View.GONE);
				// loaded again, so it shows what was subscribed from the search
				downloadSubscriptions();
			}
		});
		
		txtSearchText.setOnEditorActionListener(new EditText.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
	            // Enter, Done, Go and Next all run the same length-checked search as the button;
	            // returning false leaves the key event unconsumed.
	            if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
	                    (actionId == EditorInfo.IME_ACTION_DONE) || 
	                    (actionId == EditorInfo.IME_ACTION_GO) ||
	                    (actionId == EditorInfo.IME_ACTION_NEXT)) {	            	
					btnsearch_Click(v);
	            }
	            return false;
			}
		});
		
		
		// A restored activity redraws from the saved lists instead of downloading, and
		// searchActive picks which adapter to show.
		if(savedInstanceState != null){
			serializeIn(savedInstanceState.getStringArrayList("SubscriptionList"));
			serializeInSearch(savedInstanceState.getStringArrayList("searchList"));
			searchActive = savedInstanceState.getBoolean("searchActive", false);
			txtSearchText.setText(savedInstanceState.getString("searchtext"));
			// Restored so that a dialog result arriving after recreation still indexes the same
			// row.
			rowediting = (int) savedInstanceState.getInt("rowediting");
			if(searchActive) populateSearchListView(); else populateSubscriptionListView();
		}else{
			downloadSubscriptions();
		}
		mca = this;
	}
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keys here must match the ones read back in onCreate.
		savedInstanceState.putInt("rowediting",rowediting);
		savedInstanceState.putStringArrayList("SubscriptionList", serializeOut());
		savedInstanceState.putStringArrayList("searchList", serializeOutSearch());
		savedInstanceState.putString("searchtext", txtSearchText.getText().toString());
		savedInstanceState.putBoolean("searchActive", searchActive);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The dialog's Cancel button and its onStop finish without setting a result, which gives
		// 0, so nothing changes.
		if(resultCode==0 && resultCode==0)
			return;
		// Result 5 comes from a search row's Subscribe button. The request is sent without waiting
		// for a reply, and the row leaves the search results at once.
		if(resultCode == NeuronSubscriptionDialogActivity.NEURON_TB_ADDED && resultCode == NeuronSubscriptionDialogActivity.NEURON_TB_ADDED) {
			final item sub = searchList.get(rowediting);
			final String realid = sub.getCommand();
			final String newName =  data.getStringExtra(NeuronSubscriptionDialogActivity.TEXT);
			new Thread(new Runnable() {
				public void run() {
					Request.runNeuronSubscriptionCommand(sessionid, "subscribe", realid, newName);
				}
			}).start();
			searchList.remove(rowediting);
			populateSearchListView();		
		}
		if(resultCode == NeuronSubscriptionDialogActivity.NEURON_TB_RENAME && resultCode == NeuronSubscriptionDialogActivity.NEURON_TB_RENAME) {
			// Result 6 comes from a subscription row's Rename button; rowediting indexes
			// subscrbeList here.
			final item sub = subscrbeList.get(rowediting);
			final String realid = sub.getCommand();
			final String newName =  data.getStringExtra(NeuronSubscriptionDialogActivity.TEXT);
			new Thread(new Runnable() {
				public void run() {
					Request.runNeuronSubscriptionCommand(sessionid, "rename", realid, newName);
					// Safe to call from this worker thread because downloadSubscriptions starts
					// its own thread and changes the list on the main thread.
					downloadSubscriptions();
				}
			}).start();
			// The renamed row is dropped locally and the whole list is reloaded once the rename is
			// done, so the new name appears only after the download finishes.
			subscrbeList.remove(rowediting);
			populateSubscriptionListView();
		}
	}
	
	
	/**
	 * The progress dialog opened here is closed in loadSearchResult on the main thread.
	 */
	void Search(final String searchtext){
		showProgressDialog(getResources().getString(R.string.searching));
		// Network call off the UI thread; loadSearchResult then runs on the main thread.
		new Thread(new Runnable() {
			public void run() {
				final String responseXml = Request.runNeuronSubscriptionCommand(sessionid, "find", searchtext, "");
				runOnUiThread(new Runnable() {
					public void run() {
						loadSearchResult(responseXml);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Clears searchList even when xml is null or parsing throws, so a failed search shows an empty
	 * result list. Each "item" element gives one row from its "text", "command" and "imageurl"
	 * values; zero elements also shows a "no match" toast.
	 */
	void loadSearchResult(final String xml){
		searchList.clear();
		HideProgressDialog();
		if(xml!=null){
			try{
				NodeList nh = Request.GetXMLNodeList(xml, "item");
				if(nh!=null){
					int max = nh.getLength();
					for(int i=0 ; i<max; i++){
						Element n = (Element) nh.item(i);
						item res = new item(Request._xmlNodeValue(n, "text"),Request._xmlNodeValue(n, "command"),Request._xmlNodeValue(n, "imageurl"));
						searchList.add(res);
					}
					if(nh.getLength()==0)
						this.ShowToastMessageLong(R.string.nomatchfound);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		populateSearchListView();
	}	
	
	/**
	 * Binds searchList rows: HTML-rendered text, the row's position in a hidden rowid view, and a
	 * Subscribe button.
	 */
	private class SearchListAdapter extends ArrayAdapter<item> {
		public SearchListAdapter() {
			super(NeuronSubscribeActivity.this, R.layout.neuron_subscribe_list_item, searchList);
		}
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			final Integer pos = position;
			ViewHolder viewHolder;
            if (itemView == null) {
                viewHolder = new ViewHolder();
                itemView = NeuronSubscribeActivity.this.getLayoutInflater().inflate(R.layout.neuron_subscribe_list_item, parent, false);
                
                viewHolder.imageurl = (ImageView) itemView.findViewById(R.id.item_image);
                viewHolder.text = (TextView) itemView.findViewById(R.id.txttext);
                viewHolder.rowid = (TextView) itemView.findViewById(R.id.rowid);
                viewHolder.button = (TextView) itemView.findViewById(R.id.button);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }
			item sub = searchList.get(position);
			viewHolder.text.setText(Html.fromHtml(sub.getText(),null,null));
			// Click handlers read the index back from this view rather than from the position; for
			// example, the third row stores "2".
			viewHolder.rowid.setText(pos.toString());
			viewHolder.button.setText(NeuronSubscribeActivity.this.getResources().getString(R.string.subscribe));
			viewHolder.button.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {	
					// Needs the button's parent to be a RelativeLayout that contains R.id.rowid,
					// or the cast fails.
					TextView txtrowid = (TextView)((RelativeLayout)v.getParent()).findViewById(R.id.rowid);
					rowediting = Integer.parseInt(txtrowid.getText().toString());							
					item m = searchList.get(rowediting);							
					Intent i = new Intent(getApplicationContext(), NeuronSubscriptionDialogActivity.class);
					i.putExtra(NeuronSubscriptionDialogActivity.MESSAGE, getResources().getString(R.string.new_name_message_prompt));
					i.putExtra(NeuronSubscriptionDialogActivity.ACTION, NeuronSubscriptionDialogActivity.NEURON_TB_ADDED);
					i.putExtra("realid", m.getCommand());
					// Request code and the ACTION extra are both 5; onActivityResult dispatches on
					// the result code the dialog sets from ACTION.
					startActivityForResult(i, NeuronSubscriptionDialogActivity.NEURON_TB_ADDED);
				}				
			});
			
			// An empty image URL shows the bundled brain icon. Otherwise the image loads with a
			// cache time of imagecachehours and a tap opens LargeImageActivity.
			if(!"".equals(sub.getImageurl())){
				UrlImageViewHelper.setUrlDrawable(viewHolder.imageurl, sub.getImageurl(),0, imagecachehours);
				viewHolder.imageurl.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						TextView txtrowid = (TextView)((RelativeLayout)v.getParent()).findViewById(R.id.rowid);
						int position = Integer.parseInt(txtrowid.getText().toString());
						item sub = searchList.get(position);
						Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
						i.putExtra(LargeImageActivity.IMAGE_URL, sub.getImageurl());
						i.putExtra(LargeImageActivity.IMAGE_CAPTION, sub.getText());			
						startActivity(i);
					}
				});
			}
			else{
				viewHolder.imageurl.setImageResource(R.drawable.ai_brain_small);
			}
            itemView.setTag(viewHolder);
			return itemView;
		}
		/**
		 * Caches the row's child views so a recycled row skips the findViewById lookups.
		 */
		class ViewHolder {
            public ImageView imageurl = null;
            public TextView text = null;
            public TextView rowid = null;
            public TextView button = null;
        }
	}
	
	
	/**
	 * Sends "list" with empty arguments; loadDownloadSubscriptions rebuilds subscrbeList from the
	 * reply.
	 */
	void downloadSubscriptions(){
		new Thread(new Runnable() {
			public void run() {
				final String responseXml = Request.runNeuronSubscriptionCommand(sessionid, "list", "", "");
				// The list is cleared (on the main thread, like every change of the list behind the
				// adapter) only after the response arrives, so the old rows stay visible during the
				// download.
				runOnUiThread(new Runnable() {
					public void run() {
						subscrbeList.clear();
						loadDownloadSubscriptions(responseXml);
					}
				});
			}
		}).start();
	}
	
	/**
	 * The item is read on the main thread before the row is removed, so the worker thread cancels
	 * the right subscription. The row is removed without waiting for the server.
	 */
	void cancelSubscription(){
		final item sub = subscrbeList.get(rowediting);
		new Thread(new Runnable() {
			public void run() {
				String realid = sub.getCommand();
				Request.runNeuronSubscriptionCommand(sessionid, "cancel", realid, "");
			}
		}).start();
		subscrbeList.remove(rowediting);
		populateSubscriptionListView();
	}
	
	/**
	 * Appends to subscrbeList, which the caller clears first. A null reply or parse error leaves
	 * the list empty but still redraws.
	 */
	void loadDownloadSubscriptions(String xml){
		HideProgressDialog();
		if (xml != null){
			try{
				NodeList nh = Request.GetXMLNodeList(xml, "item");
				if(nh!=null){
					int max = nh.getLength();
					for(int i=0 ; i<max; i++){
						Element n = (Element) nh.item(i);
						item res = new item(Request._xmlNodeValue(n, "text"),Request._xmlNodeValue(n, "command"),Request._xmlNodeValue(n, "imageurl"));
						subscrbeList.add(res);
					}
					if(nh.getLength()==0)
						this.ShowToastMessageLong(R.string.no_subscriptions_found);
				}
            }catch(Exception ex){
				ex.printStackTrace();
            }
		}
		populateSubscriptionListView();
	}
	
	private void populateSubscriptionListView() {
		// Set immediately on the calling thread; the adapter swap is posted to the main thread.
		searchActive = false;
		runOnUiThread(new Runnable() {
			public void run() {
				// A new adapter over the same list is set each time instead of notifying the old
				// one.
				ContactsListAdapter adapter = new ContactsListAdapter();
				lstContactList.setAdapter(adapter);
			}			
		});		
	}	
	private void populateSearchListView() {
		searchActive = true;
		runOnUiThread(new Runnable() {
			public void run() {
				// The search close bar is shown whenever search results are shown; only the close
				// button hides it again.
				rel_layout_searcbclosebar.setVisibility(View.VISIBLE);
				lstContactList.setAdapter(new SearchListAdapter());
			}
		});
	}
	/**
	 * Binds subscrbeList rows like SearchListAdapter, but the button reads Rename and a cancel
	 * icon is shown.
	 */
	private class ContactsListAdapter extends ArrayAdapter<item> {
		public ContactsListAdapter() {
			super(NeuronSubscribeActivity.this, R.layout.neuron_subscribe_list_item, subscrbeList);
		}
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			final Integer pos = position;
			ViewHolder viewHolder;
            if (itemView == null) {
                viewHolder = new ViewHolder();
                itemView = NeuronSubscribeActivity.this.getLayoutInflater().inflate(R.layout.neuron_subscribe_list_item, parent, false);
                
                viewHolder.imageurl = (ImageView) itemView.findViewById(R.id.item_image);
                viewHolder.text = (TextView) itemView.findViewById(R.id.txttext);
                viewHolder.rowid = (TextView) itemView.findViewById(R.id.rowid);
                viewHolder.button = (TextView) itemView.findViewById(R.id.button);
                viewHolder.cancel = (ImageView) itemView.findViewById(R.id.cancel_sub);
                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }
			item sub = subscrbeList.get(position);
			viewHolder.text.setText(Html.fromHtml(sub.getText(),null,null));
			viewHolder.rowid.setText(pos.toString());
			viewHolder.button.setText(NeuronSubscribeActivity.this.getResources().getString(R.string.rename));
			
			viewHolder.cancel.setVisibility(View.VISIBLE);
			viewHolder.cancel.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {	
					TextView txtrowid = (TextView)((RelativeLayout)v.getParent()).findViewById(R.id.rowid);
					// Stored before the confirmation dialog opens, because cancelSubscription
					// reads it when Yes is pressed.
					rowediting = Integer.parseInt(txtrowid.getText().toString());
					// Called from a click handler on the main thread, so runOnUiThread runs this
					// at once.
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(NeuronSubscribeActivity.this);
							builder.setTitle(R.string.app_name);
							builder.setMessage(getResources().getString(R.string.unsubscribemessage));
							builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									cancelSubscription();									
									dialog.cancel();
								}
							}); 
							builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alert = builder.create();  
							alert.show();
						}
					});									
				}				
			});				
			viewHolder.button.setOnClickListener(new OnClickListener(){

				public void onClick(View v) {	
					TextView txtrowid = (TextView)((RelativeLayout)v.getParent()).findViewById(R.id.rowid);
					rowediting = Integer.parseInt(txtrowid.getText().toString());							
					item m = subscrbeList.get(rowediting);							
					Intent i = new Intent(getApplicationContext(), NeuronSubscriptionDialogActivity.class);
					i.putExtra(NeuronSubscriptionDialogActivity.MESSAGE, getResources().getString(R.string.new_name_message_prompt));
					i.putExtra(NeuronSubscriptionDialogActivity.ACTION, NeuronSubscriptionDialogActivity.NEURON_TB_RENAME);
					i.putExtra("realid", m.getCommand());
					// Request code and ACTION are 6, giving the rename branch in onActivityResult.
					startActivityForResult(i, NeuronSubscriptionDialogActivity.NEURON_TB_RENAME);
				}				
			});
			
			if(!"".equals(sub.getImageurl())){
				UrlImageViewHelper.setUrlDrawable(viewHolder.imageurl, sub.getImageurl(),0, imagecachehours);
				viewHolder.imageurl.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						TextView txtrowid = (TextView)((RelativeLayout)v.getParent()).findViewById(R.id.rowid);
						int position = Integer.parseInt(txtrowid.getText().toString());
						item sub = subscrbeList.get(position);
						Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
						i.putExtra(LargeImageActivity.IMAGE_URL, sub.getImageurl());
						i.putExtra(LargeImageActivity.IMAGE_CAPTION, sub.getText());			
						startActivity(i);
					}
				});
			}
			else{
				viewHolder.imageurl.setImageResource(R.drawable.ai_brain_small);
			}
            itemView.setTag(viewHolder);
			return itemView;
		}
		class ViewHolder {
            public ImageView imageurl = null;
            public TextView text = null;
            public TextView rowid = null;
            public TextView button = null;
            public ImageView cancel = null;
        }
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates contacts_menu; selections go through onMenuSelected, which here returns true
		// for every id and does nothing.
		getMenuInflater().inflate(R.menu.contacts_menu, menu);
		return true;
	}	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		return onMenuSelected(item.getItemId());
	}
	@Override
	public boolean onMenuSelected(int menuitemid) {
		return true;
	}

	@Override
	public void onSwipeLeftToRight(View v) {
		finish();
		slideoutOnRightSide();
	}
}
