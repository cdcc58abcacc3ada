/*
 * Manages a panel of shared answers that opens above the conversation log. The constructor and
 * swapParent look up the views in the given activity and attach the click handlers. Opening the
 * panel resizes both layouts and fetches the list on a worker thread. The worker parses each XML
 * "share" element into one newline-joined string, then swaps the results into answerlist on the UI
 * thread and rebuilds the adapter. Deleting a row updates answerlist, the stored count and the
 * badge, then asks the server to delete it. Tapping a row passes the full answer's XML to
 * CommunicationActivity.mca.
 */
package com.valrotec.arghon;

import android.content.SharedPreferences;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.Request;

public class SharedInformationDisplayManager {
	CommunicationActivity activity;
	ArrayList<String> answerlist;
	/**
	 * Indexes into an entry string split on newlines; they must follow the order in which
	 * downloadSharedAnswerListFromServer joins the fields.
	 */
	int id_col = 0, sender_col = 1, sex_col = 2, imageurl_col = 3;
	
	public SharedInformationDisplayManager(CommunicationActivity activity) {
		this.activity = activity;
		answerlist = new ArrayList<String>();
		
		intiControls();
	}
	
	/**
	 * Binds to another activity instance: its views are looked up and their listeners attached
	 * again, while answerlist is kept as it is.
	 */
	public void swapParent(CommunicationActivity activity) {
		this.activity = activity;
		intiControls();
	}
	
	/**
	 * Must run before any method that touches the view fields, since they are only assigned here.
	 */
	private void intiControls() {
		// The panel sits above the conversation log (windowview); its count is the circle badge's.
		sharelayout = (LinearLayout) activity.findViewById(R.id.sharelayout);
		conversationloglayout = (LinearLayout) activity.findViewById(R.id.windowview);
		txtShareCount = (TextView) activity.findViewById(R.id.txtCircleInviteCount);
		sharedwindoCloseIcon = (ImageView) activity.findViewById(R.id.sharedwindoCloseIcon);
		btnShareConversationIcon = (ImageView) activity.findViewById(R.id.btnShareConversationIcon);
		sharedAnswersList = (ListView) activity.findViewById(R.id.sharedAnswersList);
		sharedwindoCloseIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				removeSharedWindowFromConversationLog();
			}
		});
		
		btnShareConversationIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displaySharedWindowAboveConversationLog();
			}
		});
		
		txtShareCount.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				displaySharedWindowAboveConversationLog();
			}
		});
	}

	LinearLayout sharelayout, conversationloglayout;
	TextView txtShareCount;
	ImageView sharedwindoCloseIcon, btnShareConversationIcon;
	ListView sharedAnswersList;
	
	/**
	 * Only VISIBLE counts, so a panel closed with INVISIBLE reports false.
	 */
	public Boolean isSharing() {
		if(sharelayout.getVisibility() == View.VISIBLE)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the list itself rather than a copy, so later changes to it show through to the
	 * caller.
	 */
	public ArrayList<String> serializeOut() {
		return answerlist;
	}

	public void serializeIn(ArrayList<String> answerlist) {
		this.answerlist = answerlist;
	}
	
	/**
	 * The network call runs off the UI thread, and the raw response goes straight to the static
	 * activity instance.
	 */
	private void downloadCompleteSharedAnswer(final String sharedAnswerId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseXML = Request.getSharedInformation(activity.sessionid, sharedAnswerId);
				CommunicationActivity.mca.loadSharedInformation(responseXML);
			}
		}).start();
	}
	
	/**
	 * Fire-and-forget: the server's response is ignored, and the row was already removed from the
	 * local list.
	 */
	private void deleteSharedAnswersInformation(final String sharedAnswerId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Request.deleteSharedInformation(activity.sessionid, sharedAnswerId);
			}
		}).start();
	}
	
	/**
	 * With height 0, the weights split the space 1:4 between panel and log. The list is fetched
	 * again each time the panel opens.
	 */
	void displaySharedWindowAboveConversationLog() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sharelayout.getLayoutParams();
		lp.height = 0;
		lp.weight = 0.2f;
		
		sharelayout.setLayoutParams(lp);
		sharelayout.setVisibility(View.VISIBLE);
		
		lp = (LinearLayout.LayoutParams) conversationloglayout.getLayoutParams();
		lp.height = 0;
		lp.weight = 0.8f;
		conversationloglayout.setLayoutParams(lp);
		
		downloadSharedAnswerListFromServer();
	}

	/**
	 * Weight 0 collapses the panel and weight 1 gives the log all the space; INVISIBLE makes
	 * isSharing return false.
	 */
	public void removeSharedWindowFromConversationLog() {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sharelayout.getLayoutParams();
		lp.height = 0;
		lp.weight = 0.0f;
		
		sharelayout.setLayoutParams(lp);
		sharelayout.setVisibility(View.INVISIBLE);
		
		lp = (LinearLayout.LayoutParams) conversationloglayout.getLayoutParams();
		lp.height = 0;
		lp.weight = 1f;
		conversationloglayout.setLayoutParams(lp);
	}

	/**
	 * If parsing throws partway, loaded keeps only the entries added so far, and the UI list is
	 * still replaced with it, so a failure empties or shortens the displayed list.
	 */
	private void downloadSharedAnswerListFromServer() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseXML = Request.getSharedInformation(activity.sessionid, "displaylist");
				final ArrayList<String> loaded = new ArrayList<String>();
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					InputSource is = new InputSource(new StringReader(responseXML));
					Document doc = builder.parse(is);
					
					if(doc != null) {
						String id, sender, question, sex, senderimageurl;
						NodeList list = doc.getElementsByTagName("share");
						
						if(list != null) {
							for(int INDEX = 0; INDEX < list.getLength(); INDEX++) {
								Element n = (Element) list.item(INDEX);
								
								id = Request._xmlNodeValue(n, "id");
								sender = Request._xmlNodeValue(n, "sender");
								question = Request._xmlNodeValue(n, "question");
								sex = Request._xmlNodeValue(n, "sex");
								senderimageurl = Request._xmlNodeValue(n, "senderimageurl");
								
								// An empty sex becomes "M", so with no image url the row shows the
								// man drawable.
								if("".equals(sex))
									sex = "M";
								
								// One entry per line: id, "sender: question", sex, image url, end marker
								loaded.add( id + '\n' + sender + ": " + question + '\n' + sex + '\n' + senderimageurl + "\nEOF" );
							}
						}
					}
					
				} catch(Exception e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						answerlist.clear();
						answerlist.addAll(loaded);
						populateLIstView();
					}
				});
			}
		}).start();
	}
	
	/**
	 * Rebuilt wholesale by populateLIstView. getView reads the outer answerlist field directly.
	 */
	private class SharedAnswersListAdapter extends ArrayAdapter<String> {

		public SharedAnswersListAdapter() {
			super(activity, R.layout.shared_list_item, answerlist);
		}
		
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			String name, sex, imageurl, strText, id;
			
			// For example, id 7, sender Ann, question Hi, sex F and an empty url give "7\nAnn:
			// Hi\nF\n\nEOF", which splits to ["7","Ann: Hi","F","","EOF"]. Without the EOF marker,
			// split would drop the trailing empty url and cdata[3] would be out of range.
			String[] cdata = answerlist.get(position).split("\n");
			
			id = (String) cdata[id_col];
			name = (String) cdata[sender_col];
			sex = (String) cdata[sex_col];
			imageurl = (String) cdata[imageurl_col];
			
			if(itemView == null) {
				itemView = activity.getLayoutInflater().inflate(R.layout.shared_list_item, parent, false);
			}
			
			ImageView item_image = (ImageView) itemView.findViewById(R.id.item_image);
			ImageView item_delete = (ImageView) itemView.findViewById(R.id.item_delete);
			TextView txttext = (TextView) itemView.findViewById(R.id.txttext);
			TextView txtshared_item_id = (TextView) itemView.findViewById(R.id.txtshared_item_id);
			
			txtshared_item_id.setText(id);
			
			strText = name;
			// The "sender: question" text is parsed as HTML, so any markup in it is rendered.
			txttext.setText(Html.fromHtml(strText));
			
			// The avatar comes from the url first; failing that, "F" in any case gives the woman
			// drawable and every other value gives the man drawable.
			if(!"".equals(imageurl))
				UrlImageViewHelper.setUrlDrawable(item_image, imageurl, 0, activity.imagecachehours);
			else if("F".equalsIgnoreCase(sex))
				item_image.setImageResource(R.drawable.woman);
			else
				item_image.setImageResource(R.drawable.man);
			
			item_delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Gets the id from the row's hidden text view, which assumes the delete icon's
					// direct parent is the RelativeLayout row.
					RelativeLayout parent = (RelativeLayout) v.getParent();
					TextView txtshared_item_id = (TextView) parent.findViewById(R.id.txtshared_item_id);
					
					
					String sharedAnswerId = txtshared_item_id.getText().toString();
					// The trailing newline keeps id "1" from matching an entry that begins "12\n".
					// Only the first match is removed.
					String matchPrefix = sharedAnswerId + "\n";
					String s;
					
					for(int INDEX = 0; INDEX < answerlist.size(); INDEX++) {
						s = answerlist.get(INDEX);
						
						if(s.indexOf(matchPrefix) == 0) {
							answerlist.remove(INDEX);
							break;
						}
					}
					
					// The stored count and the badge both show the number of entries left after
					// the removal.
					SharedPreferences.Editor editor = activity.m_pref.edit();
					editor.putInt("sharedAnswerWaitingCount", answerlist.size());
	
					Integer s1 = answerlist.size();
					txtShareCount.setText(s1.toString());
					editor.commit();
					
					deleteSharedAnswersInformation(sharedAnswerId);
					
					// Removing the last entry also hides the badge and closes the panel.
					if(answerlist.size() == 0) {
						populateLIstView();
						txtShareCount.setVisibility(View.GONE);
						removeSharedWindowFromConversationLog();
					} else
						populateLIstView();
				}
			});
			
			
			itemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// v is the row's root view, and the cast assumes that root is a
					// RelativeLayout.
					RelativeLayout parent = (RelativeLayout) v;
					TextView txtshared_item_id = (TextView) parent.findViewById(R.id.txtshared_item_id);
					String sharedAnswerId = txtshared_item_id.getText().toString();
					
					downloadCompleteSharedAnswer(sharedAnswerId);
				}
			});
			
			return itemView;
		}
		
	}
	
	/**
	 * Posting to the UI thread lets worker threads call this too. A fresh adapter is built each
	 * time instead of notifying the old one.
	 */
	private void populateLIstView() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ArrayAdapter<String> adapter = new SharedAnswersListAdapter();
				sharedAnswersList.setAdapter(adapter);
				
			}
		}); 
	}
}
