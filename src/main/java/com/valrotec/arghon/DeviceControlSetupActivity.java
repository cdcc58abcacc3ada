/*
 * Runs a three-step wizard that adds or edits a device controller subscription: choose a
 * manufacturer, choose a device, then fill in alias and credentials and save. The current step
 * lives in nextAction, and it decides which of the three container layouts is visible and what the
 * Next and Back buttons and the swipes do. Each Request call runs on its own background thread.
 * Downloaded lists are parsed into "\b"-joined strings in mList and dList, which the two adapters
 * render, and view changes are posted back with runOnUiThread. Started with a subscriptionid
 * extra, the wizard jumps straight to step 3 in edit-only mode; a successful save returns the
 * subscription to the caller with result code DEVICE_UPDATED.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.Request;

public class DeviceControlSetupActivity extends ArghonBaseActivity {
	
	/**
	 * Result code passed to setResult after a successful save, so the calling activity can tell
	 * that a subscription changed.
	 */
	public static int DEVICE_UPDATED = 100;

	/**
	 * Manufacturer rows in the form "id\bbusinessname\blogourl". The adapter holds this same list
	 * object, so loadManufacturers clears and refills it in place instead of assigning a new list.
	 */
	private ArrayList<String> mList = new ArrayList<String>();
	/**
	 * Device rows in the form "id\bname\bimage_url", filled by loadDevices and shown by
	 * DListAdapter.
	 */
	private ArrayList<String> dList = new ArrayList<String>();
	
	/**
	 * Set to this in onCreate so the anonymous runnables and adapters can register the activity as
	 * the touch listener.
	 */
	DeviceControlSetupActivity mca = null;
	/**
	 * True when opened on an existing subscription; Back then closes the activity instead of
	 * stepping back.
	 */
	Boolean editOnly = false;
	/**
	 * Wizard step: 1 is the manufacturer list, 2 the device list, 3 the subscription form.
	 * btnSelectNext raises it and btnSelectBack lowers it, and it survives activity recreation.
	 */
	int nextAction = 1;
	/**
	 * Empty means no manufacturer is chosen, and step 1 refuses to advance while it is empty.
	 */
	String manufacturerid = "";
	/**
	 * Empty means no device is chosen. "0" is sent when an existing subscription is loaded by its
	 * id alone, and a manufacturer click resets it to empty.
	 */
	String deviceid = "";
	/**
	 * Raw XML of the last subscription download; null until it arrives or when the download fails.
	 */
	String devicexml = null;
	String subscriptionid = "";
	/**
	 * Subscription id read from the save response; an empty value means the save failed.
	 */
	String strTemp = "";
	String device_image_url = "";
	/**
	 * A value of "0" in any requires_ field hides the matching input and label, and hidden inputs
	 * are skipped by the length checks on save.
	 */
	String requires_userid = "";
	String requires_password = "";
	String requires_serialnumber = "";
	String description = "";
	

	LinearLayout layout_manufacturer_container;
	LinearLayout layout_device_container;
	LinearLayout layout_control_container;
	EditText txtDeviceNameAlias;
	EditText txtserialnumber;
	EditText txtuserid;
	EditText txtpassword;
	TextView txtControlDescription;
	ListView lstdevices;
	ListView lstmanufacturers;
	Button btnSelectNext;
	Button btnSelectBack;
	ImageView device_image;
	

	/**
	 * Maps null to "" so the "".equals checks and setText calls see an empty string instead of
	 * null.
	 */
	private String notNull(String s) {
		if (s == null) {
			return "";
		} else {
			return s;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mca  = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_control_setup);

		layout_manufacturer_container = (LinearLayout) findViewById(R.id.layout_manufacturer_container);
		layout_device_container = (LinearLayout) findViewById(R.id.layout_device_container);
		layout_control_container = (LinearLayout) findViewById(R.id.layout_control_container);
		
		txtDeviceNameAlias = (EditText) findViewById(R.id.txtDeviceNameAlias);
		txtserialnumber = (EditText) findViewById(R.id.txtserialnumber);
		txtuserid = (EditText) findViewById(R.id.txtuserid);
		txtpassword = (EditText) findViewById(R.id.txtpassword);
		txtControlDescription = (TextView) findViewById(R.id.txtControlDescription);
		lstdevices = (ListView) findViewById(R.id.lstdevices);
		lstmanufacturers = (ListView) findViewById(R.id.lstmanufacturers);
		// The activity handles touches on the device list itself, as it does on every row the
		// adapters create.
		lstdevices.setOnTouchListener(this);
		device_image = (ImageView) findViewById(R.id.device_image);
		initSwipe();
		
		btnSelectNext = (Button) findViewById(R.id.btnSelectNext);
		btnSelectBack = (Button) findViewById(R.id.btnSelectBack);
		
		TextView txtpasswordLabel = (TextView) findViewById(R.id.txtpasswordLabel);
		TextView txtuseridLabel = (TextView) findViewById(R.id.txtuseridLabel);
		TextView txtserialnumberLabel = (TextView) findViewById(R.id.txtserialnumberLabel);
		
		// Views are rebuilt with their layout defaults, so every field is read back from the
		// bundle and the visibility set in code is applied again. The keys must match those
		// written in onSaveInstanceState.
		if (savedInstanceState != null ) {
			mList = savedInstanceState.getStringArrayList("mlist");
			dList = savedInstanceState.getStringArrayList("dlist");
			txtDeviceNameAlias.setText(savedInstanceState.getString("txtDeviceNameAlias"));
			txtserialnumber.setText(savedInstanceState.getString("txtserialnumber"));
			txtuserid.setText(savedInstanceState.getString("txtuserid"));
			txtpassword.setText(savedInstanceState.getString("txtpassword"));

			deviceid = savedInstanceState.getString("deviceid");
			manufacturerid = savedInstanceState.getString("manufacturerid");
			devicexml = savedInstanceState.getString("devicexml");
			subscriptionid = savedInstanceState.getString("subscriptionid");
			device_image_url = savedInstanceState.getString("device_image_url");
			
			requires_userid = savedInstanceState.getString("requires_userid");
			requires_password = savedInstanceState.getString("requires_password");
			requires_serialnumber = savedInstanceState.getString("requires_serialnumber");
			description = savedInstanceState.getString("description");
			txtControlDescription.setText(description);
			
			nextAction = savedInstanceState.getInt("nextAction");
			editOnly = savedInstanceState.getBoolean("editOnly");
			
			// The image is drawn again through the helper, with imagecachehours as its cache
			// setting.
			if (!"".equals(device_image_url)) {
				UrlImageViewHelper.setUrlDrawable(device_image, device_image_url, 0, imagecachehours);
		        device_image.setVisibility(View.VISIBLE);
			}
			if ("0".equals(requires_userid)) {
				txtuserid.setVisibility(View.GONE);
				txtuseridLabel.setVisibility(View.GONE);
			}
			if ("0".equals(requires_password)) {
				txtpassword.setVisibility(View.GONE);
				txtpasswordLabel.setVisibility(View.GONE);
			}
			if ("0".equals(requires_serialnumber)) {
				txtserialnumber.setVisibility(View.GONE);
				txtserialnumberLabel.setVisibility(View.GONE);
			}
			// Both saved lists are rebound without a new download, and only the containers and
			// buttons for the saved step are switched on.
			switch(nextAction) {
			case 1:
				populateMLIstView();
				break;
			case 2:
				populateMLIstView();
				populateDLIstView();
				layout_manufacturer_container.setVisibility(View.GONE);
				layout_device_container.setVisibility(View.VISIBLE);
				btnSelectBack.setVisibility(View.VISIBLE);
				break;
			case 3:
				populateMLIstView();
				populateDLIstView();
				layout_manufacturer_container.setVisibility(View.GONE);
				layout_control_container.setVisibility(View.VISIBLE);
				btnSelectBack.setVisibility(View.VISIBLE);
				btnSelectNext.setVisibility(View.VISIBLE);
				btnSelectNext.setText(R.string.save);
				// In edit-only mode Back closes the activity, so its label reads Cancel.
				if (editOnly) {
					btnSelectBack.setText(R.string.cancel);
					btnSelectBack.setVisibility(View.VISIBLE);
				}
				 break;
			}
		} else {
			// The extra decides the mode. For a subscriptionid of "42", the activity opens at step
			// 3 in edit-only mode with deviceid "0" and loads that subscription. With no extra,
			// notNull yields "" and the wizard starts at step 1 by downloading manufacturers.
			subscriptionid = notNull(getIntent().getStringExtra("subscriptionid"));
			if (!"".equals(subscriptionid)) {
				nextAction = 3;
				editOnly = true;
				deviceid = "0";
				btnSelectNext.setText(R.string.save);
				btnSelectBack.setText(R.string.cancel);
				btnSelectBack.setVisibility(View.VISIBLE);
				populateSubscription();
			} else {
				downloadManufacturers();
			}
		}
		
	}

	@Override	
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("mlist", mList);
		savedInstanceState.putStringArrayList("dlist", dList);
		savedInstanceState.putBoolean("editOnly", editOnly);
		savedInstanceState.putInt("nextAction", nextAction);
		savedInstanceState.putString("txtDeviceNameAlias", txtDeviceNameAlias.getText().toString());
		savedInstanceState.putString("txtserialnumber", txtserialnumber.getText().toString());
		savedInstanceState.putString("txtuserid", txtuserid.getText().toString());
		savedInstanceState.putString("txtpassword", txtpassword.getText().toString());
		savedInstanceState.putString("deviceid", deviceid);
		savedInstanceState.putString("manufacturerid", manufacturerid);
		savedInstanceState.putString("devicexml", devicexml);
		savedInstanceState.putString("subscriptionid", subscriptionid);
		savedInstanceState.putString("device_image_url", device_image_url);
		savedInstanceState.putString("requires_userid", requires_userid);
		savedInstanceState.putString("requires_password", requires_password);
		savedInstanceState.putString("requires_serialnumber", requires_serialnumber);
		savedInstanceState.putString("description", description);
	}

	/**
	 * Fetches the subscription form for the current sessionid, deviceid and subscriptionid on a
	 * background thread. In the wizard, subscriptionid is still "" and deviceid is the chosen
	 * device; in edit mode, deviceid is "0" and subscriptionid is the existing one.
	 */
	void populateSubscription() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				devicexml = Request
						.getEditableDeviceControllerSubscription(
								sessionid,
								deviceid,
								subscriptionid);
				// A null result leaves the form as it was and only shows the download error.
				if (devicexml == null) {
					ShowToastMessage(R.string.errorDownload);
				} else {
					runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
					    	layout_manufacturer_container.setVisibility(View.GONE);
					    	layout_device_container.setVisibility(View.GONE);
					    	layout_control_container.setVisibility(View.VISIBLE);
							// The ids are replaced with the values the server returned, so a later
							// save is sent for the subscription and device in this response.
							manufacturerid = notNull(Request.GetXMLNodeValue(devicexml, "manufacturerid"));
							deviceid = notNull(Request.GetXMLNodeValue(devicexml, "deviceid"));
							subscriptionid = notNull(Request.GetXMLNodeValue(devicexml, "subscriptionid"));
							device_image_url = notNull( Request.GetXMLNodeValue(devicexml, "deviceimageurl"));
							txtControlDescription.setText(notNull( Request.GetXMLNodeValue(devicexml, "description")));
							txtDeviceNameAlias.setText(notNull(Request.GetXMLNodeValue(devicexml, "alias")));
							txtserialnumber.setText(notNull(Request.GetXMLNodeValue(devicexml, "serialnumber")));
							txtuserid.setText(notNull(Request.GetXMLNodeValue(devicexml, "userid")));
							txtpassword.setText(notNull(Request.GetXMLNodeValue(devicexml, "password")));
							TextView txtpasswordLabel = (TextView) findViewById(R.id.txtpasswordLabel);
							TextView txtuseridLabel = (TextView) findViewById(R.id.txtuseridLabel);
							TextView txtserialnumberLabel = (TextView) findViewById(R.id.txtserialnumberLabel);
							if (!"".equals(device_image_url)) {
								UrlImageViewHelper.setUrlDrawable(device_image, device_image_url, 0, imagecachehours);
						        device_image.setVisibility(View.VISIBLE);
						        // A tap opens the full-size image, captioned with the description
						        // field as it stands at the time of the tap.
						        device_image.setOnClickListener(new View.OnClickListener() {
						            @Override
						            public void onClick(View v) {
						            	Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
						            	i.putExtra(LargeImageActivity.IMAGE_URL, device_image_url);
						            	i.putExtra(LargeImageActivity.IMAGE_CAPTION, description);
						         		startActivity(i);
						            }
						        });
							} else {
						        device_image.setVisibility(View.GONE);
							}
							
							// Every input is made visible first and then hidden by the requires
							// flags, so a form reused for another device does not keep inputs
							// hidden for the previous one.
							txtuserid.setVisibility(View.VISIBLE);
							txtpassword.setVisibility(View.VISIBLE);
							txtuseridLabel.setVisibility(View.VISIBLE);
							txtserialnumber.setVisibility(View.VISIBLE);
							txtpasswordLabel.setVisibility(View.VISIBLE);
							txtserialnumberLabel.setVisibility(View.VISIBLE);
							// These values are not passed through notNull. A missing node leaves
							// null, and because "0".equals(null) is false, the input stays visible
							// and required.
							requires_userid = Request.GetXMLNodeValue(devicexml, "requires_userid");
							requires_password = Request.GetXMLNodeValue(devicexml,"requires_password");
							requires_serialnumber = Request.GetXMLNodeValue(devicexml,"requires_serialnumber");
							description = Request.GetXMLNodeValue(devicexml,"description");
							if ("0".equals(requires_userid)) {
								txtuserid.setVisibility(View.GONE);
								txtuseridLabel.setVisibility(View.GONE);
							}
							if ("0".equals(requires_password)) {
								txtpassword.setVisibility(View.GONE);
								txtpasswordLabel.setVisibility(View.GONE);
							}
							if ("0".equals(requires_serialnumber)) {
								txtserialnumber.setVisibility(View.GONE);
								txtserialnumberLabel.setVisibility(View.GONE);
							}
					    }
					});
					hideLoading();
				}
			}
		}).start();
	}
	
	/**
	 * Also called by a left-to-right swipe. Outside edit-only mode it steps back one screen: 3 to
	 * 2 brings back the device list, 2 to 1 brings back the manufacturers and hides Back. At step
	 * 1 it does nothing.
	 */
	public void btnSelectBack(View v) {
		if (editOnly) {
			finish();
		} else {
			runOnUiThread(new Runnable() {
		    public void run() {
				switch(nextAction) {
				case 2:
					btnSelectBack.setVisibility(View.GONE);
					layout_device_container.setVisibility(View.GONE);
					layout_manufacturer_container.setVisibility(View.VISIBLE);
					nextAction--;
					break;
				case 3:
					layout_control_container.setVisibility(View.GONE);
					layout_device_container.setVisibility(View.VISIBLE);
					btnSelectBack.setVisibility(View.VISIBLE);
					// Next is hidden on the device step because tapping a device row is what
					// advances it.
					btnSelectNext.setVisibility(View.GONE);
					nextAction--;
					break;
				}
		    }
		});
		}
	}

	/**
	 * Called by the button, by row clicks and by a right-to-left swipe. Step 1 needs a
	 * manufacturer and downloads its devices, step 2 needs a device and loads the form, and step 3
	 * validates and saves.
	 */
	public void btnSelectNext(View v) {
		String message = "";
		switch(nextAction) {
			case 1:
				if ("".equals(manufacturerid)) {
					ShowToastMessage(R.string.no_manufacturer_selected);
				} else {
					layout_manufacturer_container.setVisibility(View.GONE);
					layout_device_container.setVisibility(View.VISIBLE);
					btnSelectBack.setVisibility(View.VISIBLE);
					getDeviceControllers();
					// The step moves on at once; the device list fills in when
					// getDeviceControllers' thread finishes.
					nextAction++;
				}
				break;
			case 2:
				if ("".equals(deviceid)) {
					ShowToastMessage(R.string.no_device_selected);
				} else {
					populateSubscription();
					btnSelectNext.setText(R.string.save);
					btnSelectNext.setVisibility(View.VISIBLE);
					nextAction++;
				}
				break;
			case 3:
					// The alias needs at least 8 characters, a visible serial number at least 5,
					// and visible user id and password at least 3 each. The messages are
					// concatenated so that every failure is shown in one dialog. For example,
					// alias "Garage" (6 characters) with a visible serial "123" gives
					// device_name_error followed by device_serialnumber_error.
					if (txtDeviceNameAlias.getText().toString().length() < 8) {
						message = getResources().getString(R.string.device_name_error);
					}
					if ((txtserialnumber.getVisibility() == View.VISIBLE)&&(txtserialnumber.getText().toString().length() < 5)) {
						message += getResources().getString(R.string.device_serialnumber_error);
					}
					if ((txtuserid.getVisibility() == View.VISIBLE )&&(txtuserid.getText().toString().length() < 3)) {
						message += getResources().getString(R.string.device_usid_error);
					}
					if ((txtpassword.getVisibility() == View.VISIBLE )&&(txtpassword.getText().toString().length() < 3)) {
						message += getResources().getString(R.string.device_pwd_error);
					}
					if ("".equals(message)) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								// This local variable shadows the field, so the field keeps the
								// XML of the form that was loaded.
								String devicexml = Request.updateDeviceControllerSubscription(
										sessionid, 
										deviceid,
										subscriptionid,
										txtDeviceNameAlias.getText().toString(),
										txtserialnumber.getText().toString(),
										txtuserid.getText().toString(),
										txtpassword.getText().toString());	
								// Success is recognised only by a non-empty subscriptionid in the
								// response; otherwise the server's errormessage is shown.
								strTemp = notNull(Request.GetXMLNodeValue(devicexml, "subscriptionid"));	
								if ("".equals(strTemp)) {
									ShowOkMesage(notNull(Request.GetXMLNodeValue(devicexml, "errormessage")));
								} else {
									// The result intent carries the saved subscription's id and
									// display values back to the caller before the activity
									// closes.
									Intent intent = new Intent();
									intent.putExtra("subscriptionid", strTemp);
									intent.putExtra("alias", notNull(Request.GetXMLNodeValue(devicexml, "alias")));
									intent.putExtra("devicename", notNull(Request.GetXMLNodeValue(devicexml, "devicename")));
									intent.putExtra("deviceimageurl", nonNull(Request.GetXMLNodeValue(devicexml, "deviceimageurl")));
									setResult(DEVICE_UPDATED, intent);
									finish();
								}
							}
						}).start();
					} else {
						ShowOkMesage(message);
					}
				break;
		}
	}
	
	/**
	 * Posts to the UI thread so the download threads can call it directly.
	 */
	void hideLoading() {
		runOnUiThread(new Runnable() {
		    public void run() {
		    	((TextView) findViewById(R.id.txtLoading)).setVisibility(View.GONE);	
		    }
		});
	}
	
	/**
	 * Shows the loading label, then fetches on a new thread; loadManufacturers runs on that same
	 * thread.
	 */
	void downloadManufacturers() {
		((TextView) findViewById(R.id.txtLoading)).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseXml = Request
						.getDeviceControllerManufacturers(
								sessionid);
				loadManufacturers(responseXml);
			}
		}).start();
	}

	/**
	 * This runs on the download thread. mList is replaced once parsing ends. If parsing throws,
	 * whatever was added so far is still shown.
	 */
	void loadManufacturers(String xml) {

		if (xml == null) {
			hideLoading();
		} else {
			// Rows are collected in a local list and copied into mList only on the UI thread, so
			// the adapter's list never changes while the download thread is parsing.
			final ArrayList<String> items = new ArrayList<String>();
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xml));
				org.w3c.dom.Document doc = db.parse(is);
				if (doc != null) {
					// Each company element becomes one row. With id "7", name "Alpha" and an empty
					// logo value, the row is "7\bAlpha\b". split("\b") drops the trailing empty
					// part, so the adapter sees 2 parts and draws a row without an image.
					NodeList nodes = doc.getElementsByTagName("company");
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							Element n = (Element) nodes.item(i);
		
							// Each entry holds id, name and image url separated by "\b"
							String m = Request._xmlNodeValue(n, "id")
								+ "\b"
								+ Request._xmlNodeValue(n,
										"businessname")
								+ "\b"
								+ Request._xmlNodeValue(n,
										"logourl");
							items.add(m);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideLoading();
			runOnUiThread(new Runnable() {
			    public void run() {
				mList.clear();
				mList.addAll(items);
				populateMLIstView();
			    }
			});
		}
	}

	/**
	 * A new adapter is bound over mList on each call, and the activity is registered as the list's
	 * touch listener.
	 */
	private void populateMLIstView() {
	    runOnUiThread(new Runnable() {
	    public void run() {
		ArrayAdapter<String> adapter = new MListAdapter();
		ListView list = (ListView) findViewById(R.id.lstmanufacturers);
		list.setOnTouchListener(mca);
		list.setAdapter(adapter);
	    }
	    });
	}

	/**
	 * Downloads the devices of the chosen manufacturerid on a new thread, showing the loading
	 * label until loadDevices hides it.
	 */
	void getDeviceControllers() {
		((TextView) findViewById(R.id.txtLoading)).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				String responseXml = Request
						.getDeviceControllerManufacturerList(
								sessionid, manufacturerid);
				loadDevices(responseXml);
			}
		}).start();
	}

	/**
	 * Parses like loadManufacturers, but reads the device element with its name and image_url, and
	 * fills dList.
	 */
	void loadDevices(String xml) {

		if (xml == null) {
			hideLoading();
		} else {
			final ArrayList<String> items = new ArrayList<String>();
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(xml));
				org.w3c.dom.Document doc = db.parse(is);
				if (doc != null) {
					NodeList nodes = doc.getElementsByTagName("device");
					if (nodes != null) {
						for (int i = 0; i < nodes.getLength(); i++) {
							Element n = (Element) nodes.item(i);
		
							String m = Request._xmlNodeValue(n, "id")
								+ "\b"
								+ Request._xmlNodeValue(n,
										"name")
								+ "\b"
								+ Request._xmlNodeValue(n,
										"image_url");
							items.add(m);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			hideLoading();
			runOnUiThread(new Runnable() {
			    public void run() {
				dList.clear();
				dList.addAll(items);
				populateDLIstView();
			    }
			});
		}
	}

	private void populateDLIstView() {
	    runOnUiThread(new Runnable() {
	    public void run() {
		ArrayAdapter<String> adapter = new DListAdapter();
		ListView list = (ListView) findViewById(R.id.lstdevices);
		list.setAdapter(adapter);
	    }
	    });
	}

	private class DListAdapter extends ArrayAdapter<String> {
	    public DListAdapter() {
		super(DeviceControlSetupActivity.this, R.layout.list_item, dList);
	    }
	    /**
	     * Finds a row's index by matching its hidden id text plus "\b" against the start of each
	     * entry. The separator keeps id "1" from matching an entry "12\b...". It returns 0 when no
	     * id view or match is found, so the first entry is then used.
	     */
	    public int getSelectRowPosition(View v) {
		RelativeLayout ln = (RelativeLayout) v;
		if (ln != null) {
		    TextView txtexternal_command = (TextView) ln.findViewById(R.id.txtexternal_command);
		    int i = 0;
		    if (txtexternal_command != null) {
			String entryid = txtexternal_command.getText().toString() + "\b";

			for (String c : dList) {
			    if (c.startsWith(entryid)) {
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
		// Three parts mean the entry has an image URL and gets the image layout. A new view is
		// inflated for every row, and convertView is not reused.
		String[] device = dList.get(position).split("\b");
		if (device.length == 3) {
			itemView = getLayoutInflater().inflate(
					R.layout.list_item_image_generic, parent, false);
		} else {
			itemView = getLayoutInflater().inflate(
					R.layout.list_item_generic, parent, false);
		}
		TextView txttext = (TextView) itemView.findViewById(R.id.txttext);
		TextView txtexternal_command = (TextView) itemView.findViewById(R.id.txtexternal_command);
		if (device.length == 3) {
	        ImageView item_image = (ImageView) itemView.findViewById(R.id.item_image);
	        UrlImageViewHelper.setUrlDrawable(item_image,  device[2], null, imagecachehours);
	        item_image.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	// The image's grandparent is taken as the row root, so this depends on how
	            	// list_item_image_generic nests the image.
	            	int m = getSelectRowPosition((View)v.getParent().getParent());
	            	String[] mm = dList.get(m).split("\b");
	            	Intent i = new Intent(getApplicationContext(), LargeImageActivity.class);
	            	i.putExtra(LargeImageActivity.IMAGE_URL, mm[2]);
	            	i.putExtra(LargeImageActivity.IMAGE_CAPTION, mm[1]);
	         		startActivity(i);
	            }
	        });
		}
		
		txtexternal_command.setText(device[0]);
		txttext.setText(device[1]);
				
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int m = getSelectRowPosition(v);
				// A row tap records the device id and then advances exactly as the Next button
				// would.
				deviceid = dList.get(m).split("\b")[0];
				btnSelectNext(v);
			}
		});
		itemView.setOnTouchListener(mca);
		return itemView;
	    }
	}

	private class MListAdapter extends ArrayAdapter<String> {
	    public MListAdapter() {
		super(DeviceControlSetupActivity.this, R.layout.list_item, mList);
	    }
	    public int getSelectRowPosition(View v) {
		RelativeLayout ln = (RelativeLayout) v;
		if (ln != null) {
		    TextView txtexternal_command = (TextView) ln.findViewById(R.id.txtexternal_command);
		    int i = 0;
		    if (txtexternal_command != null) {
			String entryid = txtexternal_command.getText().toString() + "\b";

			for (String c : mList) {
			    if (c.startsWith(entryid)) {
			    	return i;
			    }
		            i++;
			}
		    }
		}
		return 0;
	    }
	    /**
	     * Two view types, 1 for image rows and 0 for text rows, make the ListView recycle a view
	     * only into a row with the same layout, which the ViewHolder reuse below relies on.
	     */
	    @Override
		public int getViewTypeCount() {
			return 2;
		}

	    @Override
		public int getItemViewType(int position) {
			String[] manufacturer = mList.get(position).split("\b");
			return (manufacturer.length == 3) ? 1 : 0 ;
		}

	    @Override
		public View getView(int position, View itemView, ViewGroup parent) {
	    String[] manufacturer = mList.get(position).split("\b");
	    ViewHolder viewHolder;
		// A new view is inflated and its lookups cached in the tag; a recycled view takes its
		// holder back from the tag. item_image stays null for the text layout, so no image is
		// loaded for those rows.
		if (itemView == null) {
			viewHolder = new ViewHolder();
			if (manufacturer.length == 3) {
				itemView = getLayoutInflater().inflate(
						R.layout.list_item_image_generic, parent, false);
				viewHolder.item_image = (ImageView) itemView.findViewById(R.id.item_image);
			} else {
				itemView = getLayoutInflater().inflate(
						R.layout.list_item_generic, parent, false);
			}
			viewHolder.txttext = (TextView) itemView.findViewById(R.id.txttext);
			viewHolder.txtexternal_command = (TextView) itemView.findViewById(R.id.txtexternal_command);
			itemView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) itemView.getTag();
		}
		
		viewHolder.txtexternal_command.setText(manufacturer[0]);
		viewHolder.txttext.setText(manufacturer[1]);
		if (viewHolder.item_image != null) {
	        UrlImageViewHelper.setUrlDrawable(viewHolder.item_image,  manufacturer[2], null, imagecachehours);
		}
		itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int m = getSelectRowPosition(v);
				// Choosing a manufacturer clears deviceid, so step 2 requires a fresh device pick.
				manufacturerid = mList.get(m).split("\b")[0];
				deviceid = "";
				btnSelectNext(v);
			}
		});
		itemView.setOnTouchListener(mca);
		return itemView;
	    }

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
		    TextView txttext = null;
		    TextView txtexternal_command = null;
		    ImageView item_image = null;
		}

	}
	
	/**
	 * A left-to-right swipe acts as Back.
	 */
	@Override
	public void onSwipeLeftToRight(View v) {
		btnSelectBack(v);
	}
	
	/**
	 * A right-to-left swipe acts as Next, including the checks of the current step.
	 */
	@Override
	public void onSwipeRightToLeft(View v) {
		btnSelectNext(v);
	}

}
