/*
 * Shows one meetup with its comment thread. On a fresh start it reads the meetup id and
 * subscription id from the launching intent and fetches the details and comments on a worker
 * thread; after a restart it restores everything from the saved bundle instead. Comments are held
 * in meetup_comments, first as raw comment XML fragments and, once a row is drawn, as
 * backspace-separated rows that CommentsListAdapter builds, renders and edits in place. Ticked
 * rows are removed from the list and their ids are sent to the server. New comments come back from
 * MeetupAddCommentsActivity as activity results.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import utility.General;
import utility.Request;

public class MeetupEventViewerActivity extends ArghonBaseActivity {
	String meetupid, meetup_subscriptionid;
	TextView txtMeetupName,txtMeetupLocation,txtMeetupDescription,txtMeetupDate, textAddComment;
	ListView lstCommentsList;
	/**
	 * CommentsListAdapter wraps this same list, so a change here shows on the next redraw. Each
	 * entry is either a raw comment XML fragment or a row of nine fields separated by the
	 * backspace character.
	 */
	ArrayList<String> meetup_comments = new ArrayList<String>();
	/**
	 * Id of the newest comment fetched, which is sent with the comments request; img_refresh_click
	 * resets it to "0" before reloading.
	 */
	String lastCommentId = "0";	
	/**
	 * Owner value read from the details XML. When both this and meetup_subscriptionid are "0",
	 * adding comments is blocked.
	 */
	String ownerOfMeetup = "0";
	public static String MEETUP_ID = "meetupid";
	public static String MEETUP_SUBSCRIPTIONID = "meetup_subscriptionid";
	/**
	 * Field indexes of a built comment row, in the order buildListItem writes them: tick flag,
	 * comment id, owner flag, date, text, attached image URL, commenter name, sex and commenter
	 * image URL.
	 */
	private static int CHECKBOX_POS = 0;
	private static int COMMENT_ID_POS = 1;
	private static int OWNED_POS = 2;
	private static int COMMENT_DATE_POS = 3;
	private static int COMMENT_TEXT_POS = 4;
	private static int COMMENT_IMG_URL_POS = 5;
	private static int COMMENTER_NAME_POS = 6;
	private static int COMMENTER_SEX_POS = 7;	
	private static int COMMENTER_IMG_POS = 8;
	
	/**
	 * The delete button shows whenever the list has at least one comment, whether or not any is
	 * ticked.
	 */
	public void setDeleteButtonStatus(){
		if(meetup_comments.size()>0){
		findViewById(R.id.btnDeleteComments).setVisibility(View.VISIBLE);
		}else{
			
			findViewById(R.id.btnDeleteComments).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and its layout is
		// set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_meetup_viewer);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.meetup_viewer_window_title);	
		textAddComment = (TextView)findViewById(R.id.textAddComment);
		lstCommentsList = (ListView)findViewById(R.id.lstCommentsList);		
		txtMeetupName = (TextView)findViewById(R.id.txtMeetupName);
		txtMeetupLocation = (TextView)findViewById(R.id.txtMeetupLocation);
		txtMeetupDescription = (TextView)findViewById(R.id.txtMeetupDescription);
		txtMeetupDate = (TextView)findViewById(R.id.txtMeetupDate);		
		// A restart restores the header text and the list without any network call; only a fresh
		// start downloads.
		if(savedInstanceState!=null){
			meetup_comments = savedInstanceState.getStringArrayList("meetup_comments");
			txtMeetupName.setText(savedInstanceState.getString("txtMeetupName"));
			txtMeetupLocation.setText(savedInstanceState.getString("txtMeetupLocation"));
			txtMeetupDescription.setText(savedInstanceState.getString("txtMeetupDescription"));
			txtMeetupDate.setText(savedInstanceState.getString("txtMeetupDate"));		
			lastCommentId = savedInstanceState.getString("lastCommentId");
			meetupid = savedInstanceState.getString("meetupid");
			meetup_subscriptionid = savedInstanceState.getString("meetup_subscriptionid");
			ownerOfMeetup = savedInstanceState.getString("ownerOfMeetup");
			populateCommentsView();
			
		}else{		
			meetupid = getIntent().getStringExtra(MEETUP_ID);
			meetup_subscriptionid = getIntent().getStringExtra(MEETUP_SUBSCRIPTIONID);
			downloadMeetup(false);
		}
		
		textAddComment.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The add-comment screen opens when the user is subscribed or the owner value is
				// not "0". dispayInformation greys the label in the opposite case.
				if(!"0".equals(meetup_subscriptionid) || !"0".equals(ownerOfMeetup)){
					Intent act = new Intent(getApplicationContext(),MeetupAddCommentsActivity.class);
					act.putExtra(MeetupAddCommentsActivity.MEETUP_ID, meetupid);
					startActivityForResult(act,0);
				}
				
			}});
		
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    	
    	   // Only the added-comment result code is handled, and the whole adapter is rebuilt
    	   // afterwards. The returned item can be raw XML or a built row, because buildListItem
    	   // parses only entries that contain no backspace.
    	   if(resultCode == MeetupAddCommentsActivity.MEETUP_COMMENT_ADDED){
    		   String s = data.getStringExtra("listitem"); 
    		    
    		   meetup_comments.add(s);
    		   populateCommentsView();
    	   }
    }
	
	public void btnDeleteComments_click(View v){

		String deletedCommentIds = "";
		// The loop walks backwards so that remove(i) never shifts an entry that has not been
		// visited yet. Only the first 30 characters are split, which is enough to reach the tick
		// flag and the comment id. For example, ticked rows "1\b42…" at index 0 and "1\b57…" at
		// index 1 give the ids string "57,42".
		for(int i=meetup_comments.size() - 1; i >=0; i=i-1){
			String  s[] = (meetup_comments.get(i).substring(0,30)).split("\b");
			if("1".equals(s[CHECKBOX_POS])){
				if(deletedCommentIds.length()==0){
					deletedCommentIds =  s[COMMENT_ID_POS];
				}else{
					deletedCommentIds = deletedCommentIds + "," +s[COMMENT_ID_POS];
				}
				meetup_comments.remove(i);
			}
		}
		// Nothing is sent or redrawn unless at least one row was ticked. The local removal does
		// not wait for the server reply.
		if(deletedCommentIds.length()!=0){
			uploadDeleteCommentIds(deletedCommentIds);
			populateCommentsView();
		}
		
	}
	
	
	/**
	 * Sends the comma-separated ids on a background thread and ignores the response.
	 */
	public void uploadDeleteCommentIds(final String deletedCommentIds ){
		Thread thread = new Thread(new Runnable(){
		    public void run() {
		    	Request.removeMeetupComment(sessionid, meetupid,deletedCommentIds);		    	
		    	}
		    });
		    thread.start();		
	}
	
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Saves every value that onCreate's restore path reads back, under the same keys.
		savedInstanceState.putString("lastCommentId", lastCommentId);		
		savedInstanceState.putString("meetupid", meetupid);
		savedInstanceState.putString("meetup_subscriptionid", meetup_subscriptionid);		
		savedInstanceState.putString("ownerOfMeetup", ownerOfMeetup);
		savedInstanceState.putStringArrayList("meetup_comments", meetup_comments);
		savedInstanceState.putString("txtMeetupName",txtMeetupName.getText().toString());		
		savedInstanceState.putString("txtMeetupLocation",txtMeetupLocation.getText().toString());
		savedInstanceState.putString("txtMeetupDescription",txtMeetupDescription.getText().toString());
		savedInstanceState.putString("txtMeetupDate",txtMeetupDate.getText().toString());
	}
	
	public void img_refresh_click(View v){
		// Resetting to "0" makes the next comments request start from the first comment; the
		// header details are not reloaded.
		lastCommentId = "0";
		downloadMeetup(true);
	}
	
	/**
	 * Runs on a worker thread. dispayInformation posts to the UI thread itself, and dispayComments
	 * reaches it through its list swap and populateCommentsView.
	 */
	void downloadMeetup(final Boolean bCommentsOnly){
		// The dialog is shown on the calling thread, and the worker hides it after the comments
		// are handled.
		showProgressDialog("");
		
		Thread thread = new Thread(new Runnable(){
		    public void run() {
		    	// The details are fetched first, then the comments, and each request blocks this
		    	// worker thread.
		    	if(!bCommentsOnly){
		    		dispayInformation(Request.getMeetup(sessionid,meetupid));
		    	}
		    	dispayComments(Request.getMeetupComments(sessionid,meetupid, lastCommentId));		    	
		    	HideProgressDialog();
		    }
		});
		
		thread.start();
	
	
	}
	
	/**
	 * Parses the details XML on the UI thread and fills in the header fields. A null response or
	 * any parse error leaves the fields as they were.
	 */
	public void dispayInformation(final String responseXml){
		runOnUiThread(new Runnable() {
		    public void run() {
		    	if(responseXml!=null){				    			
	    			try {
	    				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder builder = factory.newDocumentBuilder();
	    				org.xml.sax.InputSource is = new org.xml.sax.InputSource(new StringReader(responseXml));
	    				org.w3c.dom.Document doc = builder.parse(is);
	    						    				
		    			if (doc != null){
		    				//parse the xml file
	    					txtMeetupName.setText(General.notNullString(Request._xmlNodeValue(doc,"subject")));
	    					txtMeetupLocation.setText(General.notNullString(Request._xmlNodeValue(doc, "location")));
	    					txtMeetupDescription.setText(General.notNullString(Request._xmlNodeValue(doc, "description")));
	    					// The date line joins the start date and the start time with " at ".
	    					txtMeetupDate.setText(General.notNullString(Request._xmlNodeValue(doc, "startdate")) + " at " + General.notNullString(Request._xmlNodeValue(doc, "tstart")));
	    					ownerOfMeetup= General.notNullString(Request._xmlNodeValue(doc, "owner"));
	    					
	    					// Greys the add-comment label when the user neither subscribes nor
	    					// owns the meetup, which is the same case the label's click handler
	    					// ignores.
	    					if("0".equals(meetup_subscriptionid) && "0".equals(ownerOfMeetup)){
	    						textAddComment.setTextColor(General.getResourceColor(getApplicationContext(), R.color.dgrey_start));
	    					}
	    					
	    					
		    			}
	    			} catch (Exception e) {
	    				e.printStackTrace();
	    			}
		    	}
		    	}
		    	});
		
	}
	
	/**
	 * Runs on the downloading worker thread. It cuts out the text between <payload> and </payload>
	 * (9 is the length of the opening tag), splits it into one fragment per comment, and hands the
	 * fragments to the UI thread.
	 */
	public void dispayComments(final String responseXml){
				if(responseXml!=null){
					int s,e;
					s = responseXml.indexOf("<payload>")+9;
					e = responseXml.indexOf("</payload>");
					String s1 = responseXml.substring(s,e);
									
					final ArrayList<String> comments = new ArrayList<String>();
					//reformate the xml into a list
					String s2 = s1.replaceAll("\\<\\/comment\\>", "</comment>\b");
					String xmlfragments[] = s2.split("\b");
					
					// An empty payload adds nothing and leaves lastCommentId and the list view as
					// they were, even though the list is still cleared.
					if(s2.length()>1){
						for (int i = 0; i < xmlfragments.length; i++) {
						    	comments.add(xmlfragments[i]);
						    	
						}
						// The newest id is taken from the last fragment in server order.
						lastCommentId = General.notNullString( Request.GetXMLNodeValue(xmlfragments[xmlfragments.length-1], "commentid"));
					}
					// The list is swapped on the UI thread, and populateCommentsView is posted
					// after that swap. This way the new adapter is built only once the list holds
					// the new comments.
					runOnUiThread(new Runnable() {
						public void run() {
							meetup_comments.clear();
							meetup_comments.addAll(comments);
						}
					});
					if(s2.length()>1)
						populateCommentsView();
				}
	}
	
	 /**
	  * Sets a fresh adapter rather than notifying the old one, which also re-runs the delete
	  * button check.
	  */
	 private void populateCommentsView() {
		 	runOnUiThread(new Runnable() {
			    public void run() {
			    	ArrayAdapter<String> adapter = new CommentsListAdapter();
			    	lstCommentsList.setAdapter(adapter);
			    	setDeleteButtonStatus();
			    }
			});
	    }

	    /**
	     * Renders meetup_comments directly and converts each raw fragment to a row the first time
	     * it is drawn. One DocumentBuilder is made per adapter and reused for every row.
	     */
	    private class CommentsListAdapter extends ArrayAdapter<String> {
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder;       
			public CommentsListAdapter() {            	
	            super(MeetupEventViewerActivity.this, R.layout.meetup_list_item, meetup_comments);
	            try {	            	
					builder = factory.newDocumentBuilder();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	        
	       /**
	        * Returns item with field number column replaced by value. For example, ("0\b42\b1",
	        * "1", 0) gives "1\b42\b1".
	        */
	       String setItemValue(String item, String value, int column){
	    	   String s[] = item.split("\b");
	    	   String result = column == 0 ? value : s[0];
	    	   
	    	   for(int i=1; i < s.length;i++){
	    		   if(i==column)
	    			   result = result + "\b" +value;
	    		   else
	    			   result = result + "\b" +s[i]; 
	    	   }
	    	   return result;
	       }
	        
	        /**
	         * An entry that already contains a backspace is a built row and is returned as is.
	         * Otherwise the first <comment> element is parsed into a row whose tick flag is "0",
	         * and the row is written back into the list so that parsing happens only once. A parse
	         * error returns an empty string.
	         */
	        String buildListItem(int pos){
	        	 String itexText = meetup_comments.get(pos);
		    	 if(itexText.indexOf('\b')==-1){            
		    		
		    		 org.xml.sax.InputSource is;
		    		 org.w3c.dom.Document doc;
		 			
		 			try {		 				
		 				is = new org.xml.sax.InputSource(new StringReader(itexText));
						doc = builder.parse(is);
				    	if (doc != null){
			    			org.w3c.dom.NodeList list =  doc.getElementsByTagName("comment");
			    			if( list!= null){
			    				org.w3c.dom.Element n = (org.w3c.dom.Element) list.item(0);        			
			    				String listitem = "0"; //checkbox   		            				
			    				listitem = listitem + "\b" + Request._xmlNodeValue(n,"commentid");
			    				listitem = listitem + "\b" + Request._xmlNodeValue(n,"owner");
			    				listitem = listitem + "\b" +  Request._xmlNodeValue(n,"date");
			    				listitem = listitem + "\b" +  Request._xmlNodeValue(n,"commenttext");
			    				listitem = listitem + "\b" +  Request._xmlNodeValue(n,"imgaeurl");
			    				listitem = listitem + "\b" +  Request._xmlNodeValue(n,"commenter");
			    				listitem = listitem + "\b" +   Request._xmlNodeValue(n, "sex");
			    				listitem = listitem + "\b" +  Request._xmlNodeValue(n,"commeter_image_url");
			    				meetup_comments.set(pos, listitem);
			    				itexText = listitem;
			    				return itexText;
			    			}
			    			
						}
					} 		 			
		 			catch (Exception e) {
		 				e.printStackTrace();
		 			}
		 			
		 				
		 			itexText = "";
		         }
		    	 
		    	 return itexText;
	        }
	        
	        /**
	         * Finds a clicked child's list index. It climbs parents until it reaches a view whose
	         * class name contains RelativeLayout, reads the comment id from that view's txtrowid,
	         * and matches the id against field 1 of each row. An id that matches no row gives 0.
	         */
	        public int getRowMemberMessagePositionByLayout(View v){
				
				while(v.getClass().toString().indexOf("RelativeLayout")==-1){
					v = (View) v.getParent();				
				}
				RelativeLayout ln = (RelativeLayout) v;
				if(ln!=null){
				TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
					if(txtRowNumber!=null){
						String meeetupid = txtRowNumber.getText().toString();
						int i=0;
						for(String s :meetup_comments){
				    		String[] s1 = s.substring(0,30).split("\b");
				    		
				    		if(meeetupid.equals(s1[COMMENT_ID_POS])){
				    			return i;
				    		}
				    		i++; 
				    	}
					}
				}
	        	return 0;
	        }   	        
	              
	        
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	View itemView = null;	        	
	            // The -1 limit keeps trailing empty fields, so all nine indexes exist even when
	            // the last values are empty.
	            String[] params = buildListItem(position).split("\b", -1);
	            	            	
	            itemView = convertView;
	            // Row views are recycled, so every text, visibility and listener below is set
	            // again on each call.
	            if (itemView == null) {
	                itemView = getLayoutInflater().inflate(R.layout.meetup_comment_list_item, parent, false);	                
	            }
	            
	            ImageView user_image = (ImageView)itemView.findViewById(R.id.user_image);
	            ImageView attachedimage = (ImageView)itemView.findViewById(R.id.attachedimage);
	            TextView txtusername = (TextView) itemView.findViewById(R.id.txtusername);
	            TextView txtComment = (TextView) itemView.findViewById(R.id.txtComment);
	            TextView txttimestamp = (TextView) itemView.findViewById(R.id.txttimestamp);
	            CheckBox checkMarkForDelete = (CheckBox) itemView.findViewById(R.id.checkMarkForDelete);
	            TextView txtrowid = (TextView) itemView.findViewById(R.id.txtrowid);
	            
	            txtrowid.setText(params[COMMENT_ID_POS]);
	            txtusername.setText(params[COMMENTER_NAME_POS]);
	            txtComment.setText(params[COMMENT_TEXT_POS]);
	            txttimestamp.setText(params[COMMENT_DATE_POS]);
	            
	            // The tick box is shown only when the owner flag is not "0".
	            checkMarkForDelete.setChecked(("1".equals(params[CHECKBOX_POS])));
	            if("0".equals(params[OWNED_POS])){
		            checkMarkForDelete.setVisibility(View.GONE);
	            }else{
	            	 checkMarkForDelete.setVisibility(View.VISIBLE);
	            }
	            checkMarkForDelete.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox)v;
						// The index is looked up by comment id instead of being captured. The tick
						// state is written into the row so it survives redraws and can be read by
						// btnDeleteComments_click.
						int position = getRowMemberMessagePositionByLayout(v);
						
						 if (cb.isChecked()){							 
							 String s = setItemValue(meetup_comments.get(position),"1",CHECKBOX_POS);							 
							 meetup_comments.set(position, s);
						 } else {
						    String s = setItemValue(meetup_comments.get(position),"0",CHECKBOX_POS);						 
							meetup_comments.set(position, s);
						 }
					}});
	            
	            
	            // With a commenter image URL, the image loads over a placeholder chosen by sex
	            // ("F" in any case gives the woman icon). Tapping it opens the image full size,
	            // captioned with the commenter name.
	            if(!"".equals(params[COMMENTER_IMG_POS])){
	            	
	            	if("F".equalsIgnoreCase(params[COMMENTER_SEX_POS])){
	            		UrlImageViewHelper.setUrlDrawable(user_image,params[COMMENTER_IMG_POS],R.drawable.woman,imagecachehours);
	            	}else{
	            		UrlImageViewHelper.setUrlDrawable(user_image,params[COMMENTER_IMG_POS],R.drawable.man,imagecachehours);
	            	}	            	
	            	user_image.setOnClickListener(new OnClickListener() {                	 
	    				@Override
	    				public void onClick(View arg0) {
	                		Integer position = null; 
	    					position = getRowMemberMessagePositionByLayout(arg0);
	                		
	                		if (position != null){
	    	            		Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
	    	            			String[] s = meetup_comments.get(position).split("\b"); 
	    	            			//put the image in the view the full-size image activity
	    	            			i.putExtra(LargeImageActivity.IMAGE_URL, s[COMMENTER_IMG_POS]);
	    	            			i.putExtra(LargeImageActivity.IMAGE_CAPTION, s[COMMENTER_NAME_POS]);	            			
	    	            			
	    	            			//start the image activity
	    	            			startActivity(i);
	                		}
	    				}
	            	}); 
	            	
	            }else{
	            	
	            	//no picture: default icon by sex
	            	if("F".equalsIgnoreCase(params[COMMENTER_SEX_POS]))
	            		user_image.setImageResource(R.drawable.woman);
	            	else
	            		user_image.setImageResource(R.drawable.man);
	            }
	            
	            // An attached image loads over a loading placeholder and opens full size with the
	            // comment text as its caption; with no URL, the view is hidden.
	            if(!"".equals(params[COMMENT_IMG_URL_POS])){
	            	UrlImageViewHelper.setUrlDrawable(attachedimage, params[COMMENT_IMG_URL_POS],R.drawable.loading_image,imagecachehours);
	            	attachedimage.setVisibility(View.VISIBLE);
	            	attachedimage.setOnClickListener(new OnClickListener() {                	 
	    				@Override
	    				public void onClick(View arg0) {
	                		Integer position = null; 
	    					position = getRowMemberMessagePositionByLayout(arg0);
	                		
	                		if (position != null){
	    	            		Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
	    	            			String[] s = meetup_comments.get(position).split("\b");
	    	            			//put the image in the view the full-size image activity
	    	            			i.putExtra(LargeImageActivity.IMAGE_URL, s[COMMENT_IMG_URL_POS]);
	    	            			i.putExtra(LargeImageActivity.IMAGE_CAPTION, s[COMMENT_TEXT_POS]);	            			
	    	            			
	    	            			//start the image activity
	    	            			startActivity(i);
	                		}
	    				}
	            	}); 
	            }else{
	            	attachedimage.setVisibility(View.GONE);
	            }
	            
	            return itemView;
	            
	            
	        }
	        
	    }
}
