/*
 * Lists the device control subscriptions for the current session and lets the user add, edit or
 * delete them. Each subscription is held in deviceList as one string whose fields are joined by
 * the backspace character and read by the index constants. Records come from a background request
 * that loadSubscriptions parses as XML, or from the setup screen through onActivityResult. The
 * inner adapter draws those strings, writes checkbox state back into them, and opens the setup
 * screen for a tapped row, storing its index in listposition so the returned result replaces that
 * entry. deleteSubscriptions drops checked records locally, then sends their ids to the server on
 * a worker thread.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.Request;

public class DeviceControlManagerActivity extends ArghonBaseActivity{


	/**
	 * These are field positions after a record is split on the backspace character: id, alias,
	 * device name, image URL, then "1" or "0" for whether its row is checked.
	 */
	private static int SUBSCRIPTIONID =0; 
	private static int DEVICE_ALIAS = 1;
	private static int DEVICE_CONTROL_NAME = 2;
	private static int DEVICE_IMAGEURL = 3;
	private static int DEVICE_CHECBOX_STATUS = 4;
	ListView lstDeviceList;

	private ArrayList<String> deviceList = new ArrayList<String>();

	/**
	 * Holds the comma-separated ids built by the last deleteSubscriptions call.
	 */
	String deletedIds = "";
	/**
	 * Index of the row being edited in the setup screen, or -1 when the Add button opened it, so
	 * onActivityResult knows whether to append or replace.
	 */
	int listposition = 0;

	DeviceControlManagerActivity mca = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Kept so the adapter's rows can register this activity as their touch listener.
		mca = this;
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_device_controller_manager);
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE,
				R.layout.devicemanager_window_title);
		
		TextView textAddContact = (TextView) findViewById(R.id.textAdd);
		TextView textDelete = (TextView) findViewById(R.id.textDelete);
		TextView textWindowCaption = (TextView) findViewById(R.id.textWindowCaption);
		lstDeviceList = (ListView) findViewById(R.id.lstDeviceList);

		findViewById(R.id.windowview).setOnTouchListener(this);
		textWindowCaption.setText(R.string.managedevices);

		lstDeviceList.setOnTouchListener(this);

		textAddContact.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				listposition = -1;
				Intent i = new Intent(getApplicationContext(),
						DeviceControlSetupActivity.class);
				startActivityForResult(i, 0);

			}
		});
		textDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				deleteSubscriptions();
			}
		});
		// A restored state already holds the list, including check marks, so the server is only
		// queried on a fresh start.
		if (savedInstanceState != null) {
			deviceList = savedInstanceState.getStringArrayList("deviceList");
			listposition = savedInstanceState.getInt("listposition");
			populateLIstView();
		} else {
			getSubscriptions();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("listposition", listposition);
		savedInstanceState.putStringArrayList("deviceList", deviceList);
	}

	/**
	 * Can be called from worker threads because the view change is posted to the UI thread.
	 */
	void hideLoading() {
		runOnUiThread(new Runnable() {
			public void run() {
				TextView txtLoading = (TextView) findViewById(R.id.txtLoading);
				txtLoading.setVisibility(View.GONE);
			}
		});
	}

	public void deleteSubscriptions() {
		deletedIds = "";
		// Walks backward so that removing index i does not shift entries still to be visited. Ids
		// are therefore collected in reverse list order, e.g. checked rows at indexes 1 (id 7) and
		// 3 (id 9) give "9,7".
		for (int i = deviceList.size() - 1; i >= 0; i--) {
			String nc = deviceList.get(i);
			String temp[] = nc.split("\b");

			if ("1".equals(temp[DEVICE_CHECBOX_STATUS])) {
				if ("".equals(deletedIds)) {
					deletedIds = temp[SUBSCRIPTIONID];
				} else {
					deletedIds = deletedIds + "," + temp[SUBSCRIPTIONID];
				}
				deviceList.remove(i);
			}
		}
		// Only contact the server when at least one subscription was marked for deletion.
		if (!"".equals(deletedIds)) {
			populateLIstView();
			// A final local is needed for the anonymous Runnable to capture the ids, and it keeps
			// the sent value fixed even if deletedIds is reset later.
			final String ids = deletedIds;
			Thread thread = new Thread(new Runnable() {

				public void run() {
					Request.deleteDeviceControllerSubscription(sessionid, ids);
				}
			});

			thread.start();

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a DEVICE_UPDATED result changes the list. The rebuilt record starts unchecked and
		// is appended (Add button, listposition -1) or overwrites the row that was tapped.
		if (resultCode == DeviceControlSetupActivity.DEVICE_UPDATED) {
			String subscriptionid = data.getStringExtra("subscriptionid");
			String alias = data.getStringExtra("alias");
			String devicename = data.getStringExtra("devicename");
			String deviceimageurl = data.getStringExtra("deviceimageurl");
			String m = subscriptionid + '\b' + alias + '\b' +devicename+'\b'+deviceimageurl + '\b' + "0";
			if(listposition==-1)
				deviceList.add(m);
			else
				deviceList.set(listposition,m);
			populateLIstView();
		}
	}

	/**
	 * Shows the loading text on the UI thread, then fetches on a worker thread, so
	 * loadSubscriptions executes off the UI thread.
	 */
	void getSubscriptions(){
		TextView txtLoading = (TextView) findViewById(R.id.txtLoading);
		txtLoading.setVisibility(View.VISIBLE);

		Thread thread = new Thread(new Runnable() {

			public void run() {
				String ret = Request.getAllDeviceControllerSubscriptions(sessionid);
				loadSubscriptions(ret);
			}
		});

		thread.start();

	}
	void loadSubscriptions(String xml){
		// A null response only hides the loading text and leaves the current list unchanged.
		if (xml == null) {
			hideLoading();
		} else {
			final ArrayList<String> parsed = new ArrayList<String>();
			try {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				// The list is replaced once parsing ends, so a parse error leaves only the records
				// added before it failed.
				DocumentBuilder b = f.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xml));
				Document doc = b.parse(is);
				if (doc != null) {
					NodeList nl = doc.getElementsByTagName("subscription");
					if (nl != null) {
						for (int i = 0; i < nl.getLength(); i++) {
							Element n = (Element) nl.item(i);
							// Server records carry a sixth trailing "0" field that no index
							// constant reads.
							String m = Request._xmlNodeValue(n, "subscriptionid") + '\b' +
									Request._xmlNodeValue(n, "alias")+'\b'+
									Request._xmlNodeValue(n, "devicename")+'\b'+
									Request._xmlNodeValue(n, "deviceimageurl")+'\b'+ "0"+'\b'+"0";

							parsed.add(m);


						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			hideLoading();
			// Replacing the list and building the adapter are both posted to the UI thread from
			// this worker, in that order, so the adapter is created after deviceList holds the
			// parsed records.
			runOnUiThread(new Runnable() {
				public void run() {
					deviceList.clear();
					deviceList.addAll(parsed);
				}
			});
			populateLIstView();

		}
	}

	/**
	 * Builds a fresh adapter over deviceList on the UI thread; each change to the list is followed
	 * by this call rather than by a change notification.
	 */
	private void populateLIstView() {
		runOnUiThread(new Runnable() {
			public void run() {
				ArrayAdapter<String> adapter = new SearchListAdapter();
				lstDeviceList.setAdapter(adapter);
			}
		});

	}

	/**
	 * Leaves the screen on a left-to-right swipe and plays the slide-out transition.
	 */
	@Override
	public void onSwipeLeftToRight(View v) {
		finish();

		slideoutOnRightSide();
	}
	private class SearchListAdapter extends ArrayAdapter<String> {
		public SearchListAdapter() {
			super(DeviceControlManagerActivity.this, R.layout.device_manager_control_list_item, deviceList);
		}


		/**
		 * Maps a tapped view back to its list index. The view is either the row layout itself or a
		 * child such as the checkbox, whose parent is the row. The hidden txtrowid text holds the
		 * subscription id, and the first record whose id field matches gives the index; e.g. id
		 * "42" stored at index 2 returns 2. If no layout, label or match is found, it returns 0.
		 */
		public int getRowMemberMessagePositionByLayout(View v){
			RelativeLayout ln = null;
			if (v.getClass().toString().indexOf("RelativeLayout") != -1) {
				ln = (RelativeLayout)v;
			} else {
				ln = (RelativeLayout)v.getParent();
			}
			if (ln != null) {
				TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
				if (txtRowNumber != null) {
					String subscriptionid = txtRowNumber.getText().toString();
					String s;
					String s1[];
					int i = 0;
					for(Iterator iterator = deviceList.iterator(); iterator.hasNext();){

						s = (String)iterator.next();
						s1 = s.split("\b");
						if (subscriptionid.equals(s1[0])) {
							return i;
						}
						i++;
					}
				}
			}
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}
		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		/**
		 * Rows are inflated once and reused through the ViewHolder tag. Each call rebinds text,
		 * check state, image and both listeners, since a recycled view may have shown another
		 * record.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder = null;
			View conView = convertView;
			String friend = deviceList.get(position);
			String temp[] = friend.split("\b");
			if (conView == null) {
				viewHolder = new ViewHolder();
				LayoutInflater inflater = getLayoutInflater();
				conView = inflater.inflate(R.layout.device_manager_control_list_item, parent, false);

				viewHolder.txtDeviceAlias = (TextView) conView
						.findViewById(R.id.txtDeviceAlias);
				viewHolder.txtdevicename = (TextView) conView
						.findViewById(R.id.txtdevicename);
				viewHolder.txtrowid = (TextView) conView
						.findViewById(R.id.txtrowid);
				viewHolder.checkBox = (CheckBox) conView
						.findViewById(R.id.checkBox1);
				viewHolder.item_image = (ImageView) conView
						.findViewById(R.id.item_image);
				conView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) conView.getTag();
			}
			viewHolder.txtrowid.setText(temp[SUBSCRIPTIONID]);
			viewHolder.txtDeviceAlias.setText(temp[DEVICE_ALIAS]);
			viewHolder.txtdevicename.setText(temp[DEVICE_CONTROL_NAME]);
			viewHolder.checkBox.setChecked("1".equals(temp[DEVICE_CHECBOX_STATUS]));
			// Rows without an image URL keep their space but hide the picture; otherwise the image
			// loads from the URL with the cache lifetime imagecachehours.
			if (!"".equals(temp[DEVICE_IMAGEURL])) {
				viewHolder.item_image.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(viewHolder.item_image, temp[DEVICE_IMAGEURL], null, imagecachehours);
			} else {
				viewHolder.item_image.setVisibility(View.INVISIBLE);
			}

			// The listener looks up the index again from the row's id rather than using position.
			// It then rewrites the record with five fields and the new check state so
			// deleteSubscriptions sees it.
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					int position = getRowMemberMessagePositionByLayout(v);
					String friend = deviceList.get(position);
					String temp[] = friend.split("\b");
					String m = temp[SUBSCRIPTIONID] + '\b' + temp[DEVICE_ALIAS]+'\b'+temp[DEVICE_CONTROL_NAME]+'\b'+temp[DEVICE_IMAGEURL]+'\b';
					if (cb.isChecked()) {
						m += "1";
					} else {
						m += "0";
					}
					deviceList.set(position, m);
				}
			});



			// Tapping a row opens the setup screen with that subscription's id and records the
			// row's index for onActivityResult.
			conView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					Intent i = new Intent(getApplicationContext(),
							DeviceControlSetupActivity.class);
					listposition = getRowMemberMessagePositionByLayout(v);

					i.putExtra("subscriptionid", deviceList.get(listposition).split("\b")[0]);
					startActivityForResult(i, 0);
				}
			});
			// Rows pass touches to the activity's touch handler, the same one set on the window
			// and list in onCreate, so a swipe that starts on a row is seen too.
			conView.setOnTouchListener(mca);
			return conView;
		}
		/**
		 * Cached child views of one row, stored as that row's tag.
		 */
		class ViewHolder {
			TextView txtDeviceAlias = null;
			TextView txtdevicename = null;
			TextView txtrowid = null;
			CheckBox checkBox = null;
			ImageView item_image = null; 

		}	

	}


}
