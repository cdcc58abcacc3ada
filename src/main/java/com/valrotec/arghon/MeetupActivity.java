/*
 * Shows a spinner of meetup sources and a list of meetups fetched from the server, and sends taps
 * to screens that view, join or edit a meetup. loadOrganizations fetches the sources on a worker
 * thread, with "My Meetups" (id -1) always first, and hands them to the spinner. The spinner's
 * selection callback then calls loadMeetups, which splits the response payload into one XML
 * fragment per meetup. Each row starts as raw XML, and MeetupListAdapter.buildListItem turns it
 * into a record whose fields are separated by the backspace character, then writes that record
 * back into meetup_activitieslist. Screens opened for a row report back through onActivityResult,
 * which edits the row at rowEditing in place, so rowEditing must be set before such a screen
 * starts.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.Request;

/**
 * The activity is also the spinner's listener, so picking a different source triggers a meetup
 * reload.
 */
public class MeetupActivity extends ArghonBaseActivity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * These are field indexes in a converted meetup record split on the backspace character. Index
	 * 0 is always "0" and index 3 holds the raw status; the other indexes match these names, and
	 * index 10 is the meetup's org id.
	 */
	private static int MEETUPID_POS = 1;
	private static int SUBSCRIPTION_ID_POS = 2;
	private static int SUBJECT_POS = 4;
	private static int LOCATION_POS = 5;
	private static int STARTDATE_POS = 6;
	private static int STATUSTEXT_POS = 7;
	private static int CATEGORY_POS = 8;
	private static int OWNED_POS = 9;
	private static int MEETIP_ORF_POS = 10;

	TextView textAddButton;
	Spinner spOrglist;
	ListView lstMeetupList;

	TextView txtFilterMessage;

	/**
	 * These are parallel lists: the spinner shows meetup_orglist, and the entry at the same index
	 * in meetup_orgidlist is the server id sent for it. Index 0 pairs "My Meetups" with "-1".
	 */
	ArrayList<String> meetup_orglist = new ArrayList<String>();
	ArrayList<String> meetup_orgidlist = new ArrayList<String>();

	/**
	 * Holds one entry per meetup, either a raw XML fragment or, once rendered, its
	 * backspace-separated record; rowEditing refers to positions in this list.
	 */
	ArrayList<String> meetup_activitieslist = new ArrayList<String>();
	/**
	 * Holds the spinner position last handled by onItemSelected, not a server id; -1 makes the
	 * next selection reload.
	 */
	Integer orgid = -1;
	/**
	 * Set while loadMeetups runs, so refresh taps do not start a second load.
	 */
	Boolean loading = false;
	/**
	 * Search filters sent with every meetup request; they are replaced by whatever
	 * MeetupSearchActivity returns.
	 */
	String dateFilter = "thisweek";
	String typeFilter = "all";
	String fromDate = "";
	String toDate = "";
	String meetupName = "all";
	String filterMessage = "all meetups for this week";
	/**
	 * Index of the row whose screen was opened last; onActivityResult and setItemValue read it.
	 */
	int rowEditing = -1;

	/**
	 * Maps a server category code to a label. Any unknown code, including null, falls back to
	 * "Other", since calling equals on a literal never throws.
	 */
	static String getMeetupTypeText(String type) {
		return "meetup".equals(type) ? "Meetup" : "studygroup"
				.equals(type) ? "Study group" : "movienight"
				.equals(type) ? "Movie night" : "party".equals(type) ? "party"
				: "rehearsal".equals(type) ? "Rehearsal" : "sportevent"
						.equals(type) ? "Sport event"
						: "officialannouncement".equals(type) ? "Official announcement"
								: "other".equals(type) ? "Other" : "Other";
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// Reselecting the same position does nothing, which keeps restored rows from being fetched
		// again after the activity is recreated.
		if (orgid != pos) {
			showProgressDialog("");
			loadMeetups();
		}
		orgid = pos;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_meetup);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.meetup_window_title);
		textAddButton = (TextView) this.findViewById(R.id.textAdd);
		textAddButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Meetup id "0" opens the create screen for a new meetup; in that case the org id
				// comes from the spinner, so the "-1" here is not used.
				editMeetup("0", "-1");
			}
		});

		initMenu(findViewById(R.id.btnMenuButton), 6);
		spOrglist = (Spinner) this.findViewById(R.id.spMeetupCentrals);
		lstMeetupList = (ListView) this.findViewById(R.id.lstMeetupList);

		txtFilterMessage = (TextView) this.findViewById(R.id.txtFilterMessage);

		// After a recreate, the lists come from the bundle instead of the network. orgid is
		// restored to the selected position, so the spinner callback sees no change and skips
		// loadMeetups.
		if (savedInstanceState != null) {
			meetup_orglist = savedInstanceState
					.getStringArrayList("meetup_orglist");
			meetup_orgidlist = savedInstanceState
					.getStringArrayList("meetup_orgidlist");
			meetup_activitieslist = savedInstanceState
					.getStringArrayList("meetup_activitieslist");
			rowEditing = savedInstanceState.getInt("rowEditing");
			orgid = savedInstanceState.getInt("orgid");

			populateMeetupLIstView();
			displayMeetupOrganizations();
			spOrglist.setSelection(orgid);
		} else {
			// On a fresh start, fetching the sources leads through the spinner callback to the
			// first meetup load.
			loadOrganizations();
		}
		txtFilterMessage.setText(filterMessage);
		spOrglist.setOnItemSelectedListener(this);

		// The about screen opens on top of this one while the stored flag is true or absent.
		if (m_pref.getBoolean("firstTimeMeetupcentral", true)) {
			Intent setupIntent = new Intent(getApplicationContext(),
					MeetupAboutActivity.class);
			startActivity(setupIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("rowEditing", rowEditing);
		// Stores the current spinner position rather than the orgid field, so a restore reselects
		// what the user last saw.
		savedInstanceState.putInt("orgid", spOrglist.getSelectedItemPosition());

		savedInstanceState.putStringArrayList("meetup_orglist", meetup_orglist);
		savedInstanceState.putStringArrayList("meetup_orgidlist",
				meetup_orgidlist);
		savedInstanceState.putStringArrayList("meetup_activitieslist",
				meetup_activitieslist);
	}

	/**
	 * Rebuilds the row at rowEditing with field column replaced by value. For example, row
	 * "0\b5\b0\b..." with value "9" and column 2 gives "0\b5\b9\b...". A row that is still raw XML
	 * has no separator, so the loop never runs and the row comes back unchanged.
	 */
	String setItemValue(String item, String value, int column) {
		String[] s = meetup_activitieslist.get(rowEditing).split("\b");
		String result = column == 0 ? value : s[0];
		for (int i = 1; i < s.length; i++) {
			if (i == column)
				result += "\b" + value;
			else
				result += "\b" + s[i];
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every screen here is started with request code 0, so the branch is chosen by the result
		// code each screen returns.
		if (resultCode == MeetupSearchActivity.FILTER_SELECTED) {
			dateFilter = data
					.getStringExtra(MeetupSearchActivity.PARAM_DATE_FILTER);
			typeFilter = data
					.getStringExtra(MeetupSearchActivity.PARAM_TYPE_FILTER);
			fromDate = data
					.getStringExtra(MeetupSearchActivity.PARAM_FROM_DATE);
			toDate = data.getStringExtra(MeetupSearchActivity.PARAM_TO_DATE);
			meetupName = data
					.getStringExtra(MeetupSearchActivity.PARAM_MEETUP_NAME);
			filterMessage = data
					.getStringExtra(MeetupSearchActivity.PARAM_FILTER_MSG);

			txtFilterMessage.setText(filterMessage);
			loadMeetups();

		} else if (resultCode == MeetupSubscribeActivity.SUBSCRIPTION_ADDED) {

			// Stores the new subscription id in the clicked row, so the next tap on it passes that
			// id to the subscribe screen.
			String rowdata = setItemValue(
					meetup_activitieslist.get(rowEditing),
					data.getStringExtra(MeetupSubscribeActivity.MEETUP_SUBSCRIPTIONID),
					SUBSCRIPTION_ID_POS);
			meetup_activitieslist.set(rowEditing, rowdata);
			populateMeetupLIstView();
		} else if (resultCode == MeetupSubscribeActivity.SUBSCRIPTION_REMOVED) {
			// only My Meetups drops the row; a channel still holds the meetup, now not joined
			if (spOrglist.getSelectedItemPosition() == 0)
				meetup_activitieslist.remove(rowEditing);
			else
				meetup_activitieslist.set(rowEditing, setItemValue(meetup_activitieslist.get(rowEditing), "0", SUBSCRIPTION_ID_POS));
			populateMeetupLIstView();
		} else if (resultCode == MeetupCreateActivity.MEETUP_UPDATED) {

			// The create screen returns a whole row record, which replaces the old one.
			String rowdata = data
					.getStringExtra(MeetupCreateActivity.MEETUP_DATA);
			meetup_activitieslist.set(rowEditing, rowdata);
			populateMeetupLIstView();
		} else if (resultCode == MeetupCreateActivity.MEETUP_ADDED) {

			String rowdata = data
					.getStringExtra(MeetupCreateActivity.MEETUP_DATA);
			// New meetups go to the top of the list.
			meetup_activitieslist.add(0, rowdata);
			populateMeetupLIstView();
		} else if (resultCode == MeetupCreateActivity.MEETUP_REMOVED) {

			// we can remove now from a list
			meetup_activitieslist.remove(rowEditing);
			populateMeetupLIstView();
		} else if (resultCode == MeetupJoinChannelActivity.CHANNEL_ADDED) {
			// Resetting orgid makes the spinner's next selection reload meetups, even if it lands
			// on the same position.
			orgid = -1;
			loadOrganizations();
		} else if (resultCode == MeetupCreateChannelActivity.MEETUP_CHANNEL_UPDATED) {
			orgid = -1;
			loadOrganizations();
		}
	}

	void loadOrganizations() {
		showProgressDialog("");
		(new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread because it blocks on the network; the UI is only touched
				// inside runOnUiThread.
				String responseXml = Request
						.getAvailableMeetupChannelsAndOrganizations(sessionid,
								"0");
				final ArrayList<String> orglist = new ArrayList<String>();
				final ArrayList<String> orgidlist = new ArrayList<String>();
				// The personal entry sits at index 0, paired with id -1, whether or not the
				// request succeeds.
				orglist.add(new String("My Meetups"));
				orgidlist.add("-1");
				if (responseXml != null) {

					try {

						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						InputSource is = new InputSource(new StringReader(
								responseXml));
						org.w3c.dom.Document doc = builder.parse(is);
						if (doc != null) {
							// Each "mo" element adds one source: its name gets a "Meetups @ "
							// prefix, and its id goes at the same index in orgidlist.
							NodeList list = doc.getElementsByTagName("mo");
							if (list != null) {
								for (int i = 0; i < list.getLength(); i++) {

									Element n = (Element) list.item(i);
									String name = "Meetups @ "
											+ Request._xmlNodeValue(n,
													"organizationname");
									orgidlist.add(Request._xmlNodeValue(
											n, "meetupcentral_org_id"));
									orglist.add(name);

								}
							}

						}

					} catch (Exception e) {
						// A parse error keeps whatever sources were read before it, and the
						// spinner still gets the list.
						e.printStackTrace();
					}
				}
				HideProgressDialog();
				runOnUiThread(new Runnable() {
					public void run() {

						// Swapping the lists and setting a new adapter makes the spinner select an
						// item, which runs onItemSelected and so loadMeetups.
						meetup_orglist = orglist;
						meetup_orgidlist = orgidlist;
						displayMeetupOrganizations();
					}
				});
			}
		})).start();

	}

	void loadMeetups() {

		loading = true;
		(new Thread(new Runnable() {
			public void run() {
				// Position -1, meaning no selection, is read as 0 (the My Meetups entry) and is
				// then turned into the server id from the parallel list.
				Integer org_id = spOrglist.getSelectedItemPosition();
				org_id = org_id < 0 ? 0 : org_id;

				org_id = Integer.parseInt(meetup_orgidlist.get(org_id));

				String responseXml = Request.getChannelAndOrganizationMeetups(
						sessionid, org_id.toString(), dateFilter, fromDate,
						toDate, typeFilter, meetupName);
				// If the request fails, the old rows stay on screen and only the busy state is
				// cleared.
				if (responseXml == null) {
					HideProgressDialog();
					loading = false;
					return;
				}
				// Keeps only the text between the payload tags; 9 is the length of "<payload>".
				int s = responseXml.indexOf("<payload>") + 9;
				int e = responseXml.indexOf("</payload>");
				responseXml = responseXml.substring(s, e);

				// Puts a backspace after each closing meetup tag, so split yields one fragment per
				// meetup. Responses use either <ms> or <meetups> elements. For example,
				// "<ms>A</ms><ms>B</ms>" becomes two fragments, and split drops the trailing empty
				// piece.
				if (responseXml.indexOf("<ms>") != -1)
					responseXml = responseXml.replaceAll("\\<\\/ms\\>",
							"</ms>\b");
				else
					responseXml = responseXml.replaceAll("\\<\\/meetups\\>",
							"</meetups>\b");

				final ArrayList<String> activitieslist = new ArrayList<String>();
				// The literal holds the backspace character itself, so split matches that
				// character and not a regex word boundary.
				String[] xmlfragments = responseXml.split("\b");
				// An empty payload would split into one empty fragment, so at least two characters
				// are needed before any row is added.
				if (responseXml.length() > 1)
					for (int i = 0; i < xmlfragments.length; i++) {
						activitieslist.add(xmlfragments[i]);
					}
				HideProgressDialog();
				runOnUiThread(new Runnable() {
					public void run() {

						meetup_activitieslist = activitieslist;
						populateMeetupLIstView();
						loading = false;
					}
				});
			}
		})).start();

	}

	void displayMeetupOrganizations() {

		// The adapter wraps meetup_orglist, so a new adapter is needed whenever the list object is
		// replaced.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, meetup_orglist);

		// Drop down layout style - list view with radio button
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spOrglist.setAdapter(dataAdapter);

	}

	/**
	 * For a new meetup (id "0") the org id is the spinner's current source; for an existing one it
	 * is the org id stored in the row. The create screen's result is handled in onActivityResult.
	 */
	private void editMeetup(String meetupid, String meetupidmeetupcentral_org_id) {
		Integer org_id = spOrglist.getSelectedItemPosition();
		org_id = org_id < 0 ? 0 : org_id;
		Intent act = new Intent(getApplicationContext(),
				MeetupCreateActivity.class);
		act.putExtra(MeetupCreateActivity.MEETUP_ID, meetupid);
		if ("0".equals(meetupid))
			act.putExtra(MeetupCreateActivity.MEETUP_ORG_ID,
					meetup_orgidlist.get(org_id));
		else
			act.putExtra(MeetupCreateActivity.MEETUP_ORG_ID,
					meetupidmeetupcentral_org_id);
		startActivityForResult(act, 0);
	}

	private void populateMeetupLIstView() {

		// Posted to the UI thread so worker threads may call it; the fresh adapter picks up the
		// current meetup_activitieslist object.
		runOnUiThread(new Runnable() {
			public void run() {
				ArrayAdapter<String> adapter = new MeetupListAdapter();
				ListView list = (ListView) findViewById(R.id.lstMeetupList);
				list.setAdapter(adapter);
			}
		});

	}

	public void img_refresh_click(View v) {
		// Ignored while a load is running, so two loads cannot race to replace the list.
		if (!loading) {
			showProgressDialog("");
			loadMeetups();
		}
	}

	/**
	 * The current filters are handed to the search screen, and its choice comes back as
	 * FILTER_SELECTED.
	 */
	public void btnSearch_Click(View v) {
		Intent setupIntent = new Intent(getApplicationContext(),
				MeetupSearchActivity.class);
		setupIntent.putExtra(MeetupSearchActivity.PARAM_DATE_FILTER, dateFilter);
		setupIntent.putExtra(MeetupSearchActivity.PARAM_TYPE_FILTER, typeFilter);
		setupIntent.putExtra(MeetupSearchActivity.PARAM_FROM_DATE, fromDate);
		setupIntent.putExtra(MeetupSearchActivity.PARAM_TO_DATE, toDate);
		setupIntent.putExtra(MeetupSearchActivity.PARAM_MEETUP_NAME, meetupName);
		startActivityForResult(setupIntent, 0);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.meetup_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// Delegates to onMenuSelected, which returns true for every item.
		return onMenuSelected(item.getItemId());
	}

	@Override
	public boolean onMenuSelected(int menuitemid) {
		switch (menuitemid) {

		case R.id.addeditchannel: {
			Intent openMainActivity = new Intent(getApplicationContext(),
					MeetupJoinChannelActivity.class);
			startActivityForResult(openMainActivity, 0);
			break;

		}
		case R.id.mychannel: {
			Intent setupIntent = new Intent(getApplicationContext(),
					MeetupCreateChannelActivity.class);
			startActivityForResult(setupIntent, 0);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;

		}
		case R.id.blockchanneluser:
			ShowOkMesage(getResources().getString(R.string.meetupblockuserinfo));
			break;

		case R.id.launchMeeutpAbout: {
			Intent setupIntent = new Intent(getApplicationContext(),
					MeetupAboutActivity.class);
			startActivity(setupIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			break;
		}
		// Going to messages or contacts finishes this screen instead of stacking on it.
		case R.id.launchmessager: {
			Intent openMainActivity = new Intent(getApplicationContext(),
					MessengerActivity.class);
			startActivity(openMainActivity);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			finish();
			break;

		}

		case R.id.manageContacts: {
			Intent setupIntent = new Intent(getApplicationContext(),
					ContactsActivity.class);
			startActivity(setupIntent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
			finish();
			break;

		}
		}

		return true;
	}

	/**
	 * Renders meetup rows, converting each raw fragment into a record the first time it is shown.
	 */
	private class MeetupListAdapter extends ArrayAdapter<String> {
		int redcolor = getResources().getColor(R.color.red);
		int blackcolor = getResources().getColor(R.color.black_end);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		/**
		 * There is one parser per adapter. If it cannot be created, each parse throws, the
		 * exception is caught, and the row renders blank.
		 */
		DocumentBuilder builder;

		public MeetupListAdapter() {
			super(MeetupActivity.this, R.layout.meetup_list_item,
					meetup_activitieslist);

			try {
				builder = factory.newDocumentBuilder();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Returns the row's record, building it from XML once and caching it in
		 * meetup_activitieslist so later calls and clicks use the split form. For <ms> rows the
		 * date field joins startdate, tstart and tend, e.g. "D at 10:00 to 11:00". <meetups> rows
		 * use startdate with double spaces collapsed. Any parse error returns an empty string.
		 */
		String buildListItem(int pos) {
			String listitem = "";
			String itexText = meetup_activitieslist.get(pos);

			if (itexText.indexOf('\b') != -1) // precompiled list item
				return itexText;

			try {

				InputSource is = new InputSource(new StringReader(itexText));
				org.w3c.dom.Document doc = builder.parse(is);
				if (doc != null) {
					if (itexText.indexOf("<ms>") != -1) {

						NodeList list = doc.getElementsByTagName("ms");
						if (list != null) {
							Element n = (Element) list.item(0);
							listitem = "0";
							listitem += "\b"
									+ Request._xmlNodeValue(n, "meetupid");
							listitem += "\b"
									+ Request._xmlNodeValue(n,
											"meetup_subscriptionid");
							listitem += "\b"
									+ Request._xmlNodeValue(n, "status");

							listitem += "\b"
									+ Request._xmlNodeValue(n, "subject");

							listitem += "\b"
									+ Request._xmlNodeValue(n, "location");
							listitem += "\b"
									+ Request._xmlNodeValue(n, "startdate")
									+ " at "
									+ Request._xmlNodeValue(n, "tstart")
									+ " to "
									+ Request._xmlNodeValue(n, "tend");
							listitem += "\b"
									+ Request._xmlNodeValue(n, "statustext");
							listitem += "\b"
									+ getMeetupTypeText(Request._xmlNodeValue(
											n, "category"));
							listitem += "\b"
									+ Request._xmlNodeValue(n, "owned");
							listitem += "\b"
									+ Request._xmlNodeValue(n,
											"meetupcentral_org_id");

							meetup_activitieslist.set(pos, listitem);

						}
					} else {
						NodeList list = doc.getElementsByTagName("meetups");
						if (list != null) {
							Element n = (Element) list.item(0);
							listitem = "0";
							listitem += "\b"
									+ Request._xmlNodeValue(n, "meetupid");
							listitem += "\b"
									+ Request._xmlNodeValue(n,
											"meetup_subscriptionid");
							listitem += "\b"
									+ Request._xmlNodeValue(n, "status");

							listitem += "\b"
									+ Request._xmlNodeValue(n, "subject");

							listitem += "\b"
									+ Request._xmlNodeValue(n, "location");
							listitem += "\b"
									+ Request._xmlNodeValue(n, "startdate")
											.replace("  ", " ");

							listitem += "\b"
									+ Request._xmlNodeValue(n, "statustext");
							listitem += "\b"
									+ getMeetupTypeText(Request._xmlNodeValue(
											n, "category"));
							listitem += "\b"
									+ Request._xmlNodeValue(n, "owned");
							listitem += "\b"
									+ Request._xmlNodeValue(n,
											"meetupcentral_org_id");

							meetup_activitieslist.set(pos, listitem);

						}

					}

				}

			} catch (Exception e) {
				e.printStackTrace();
				listitem = "";
			}

			return listitem;
		}

		/**
		 * Finds the list index of a clicked row from the meetup id in its hidden txtrowid view,
		 * taken from the row layout or the clicked child's parent. Only the first 30 characters of
		 * each entry are split, enough to reach field 1 of a record; raw XML rows have no
		 * separator and never match. Returns 0 when nothing matches.
		 */
		public int getRowMemberMessagePositionByLayout(View v) {
			RelativeLayout ln = null;
			if (v.getClass().toString().indexOf("RelativeLayout") != -1)
				ln = (RelativeLayout) v;
			else
				ln = (RelativeLayout) v.getParent();

			if (ln != null) {
				TextView txtRowNumber = (TextView) ln
						.findViewById(R.id.txtrowid);
				if (txtRowNumber != null) {
					String meeetupid = txtRowNumber.getText().toString();
					String[] s1;
					int i = 0;
					for (String s : meetup_activitieslist) {
						s1 = s.substring(0, Math.min(30, s.length())).split("\b");
						if (s1.length <= MEETUPID_POS || !meeetupid.equals(s1[MEETUPID_POS]))
							i++;
						else
							return i;
					}
				}
			}
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// split drops trailing empty fields, and a failed build gives an empty string, so the
			// array is padded with nulls to 11 slots before any index is read.
			String params[] = buildListItem(position).split("\b");
			if (params.length <= MEETIP_ORF_POS)
				params = Arrays.copyOf(params, MEETIP_ORF_POS + 1);
			View itemView = view;
			if (itemView == null) {
				itemView = getLayoutInflater().inflate(
						R.layout.meetup_list_item, parent, false);
			}

			TextView meetuptitle = (TextView) itemView
					.findViewById(R.id.meetuptitle);
			TextView txtMeetupType = (TextView) itemView
					.findViewById(R.id.txtMeetupType);
			TextView txtMeetupStatus = (TextView) itemView
					.findViewById(R.id.txtMeetupStatus);
			TextView txtMeetupDate = (TextView) itemView
					.findViewById(R.id.txtMeetupDate);
			TextView txtMeetupLocation = (TextView) itemView
					.findViewById(R.id.txtMeetupLocation);
			TextView txtrowid = (TextView) itemView.findViewById(R.id.txtrowid);

			txtrowid.setText(params[MEETUPID_POS]);
			meetuptitle.setText(params[SUBJECT_POS]);
			txtMeetupLocation.setText(params[LOCATION_POS]);
			txtMeetupDate.setText(params[STARTDATE_POS]);
			txtMeetupStatus.setText(params[STATUSTEXT_POS]);
			txtMeetupType.setText(params[CATEGORY_POS]);
			// Any status text other than "active" is shown in red.
			if (!"active".equals(params[STATUSTEXT_POS]))
				txtMeetupStatus.setTextColor(redcolor);
			else
				txtMeetupStatus.setTextColor(blackcolor);

			// A row without a meetup id, such as one that failed to parse, gets no click handler.
			if (params[MEETUPID_POS] == null) {
				itemView.setOnClickListener(null);
				return itemView;
			}
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// rowEditing is set before any screen starts, so onActivityResult updates this
					// row.
					rowEditing = getRowMemberMessagePositionByLayout(v);
					String s = meetup_activitieslist.get(rowEditing);
					if (s != null) {
						String items[] = s.split("\b");
						// Inactive meetups open the event viewer, which sends no result back.
						// Active ones open the subscribe screen when owned is "0" and the edit
						// screen otherwise.
						if (!"active".equals(items[STATUSTEXT_POS])) {
							Intent act = new Intent(getApplicationContext(),
									MeetupEventViewerActivity.class);
							act.putExtra("meetupid", items[MEETUPID_POS]);
							act.putExtra("meetup_subscriptionid",
									items[SUBSCRIPTION_ID_POS]);
							startActivity(act);
						}

						else if ("0".equals(items[OWNED_POS])) {
							Intent act = new Intent(getApplicationContext(),
									MeetupSubscribeActivity.class);
							act.putExtra("meetupid", items[MEETUPID_POS]);
							act.putExtra("meetup_subscriptionid",
									items[SUBSCRIPTION_ID_POS]);
							startActivityForResult(act, 0);
						} else {
							editMeetup(items[MEETUPID_POS],
									items[MEETIP_ORF_POS]);
						}
					}

				}

			});
			return itemView;
		}

	}

}
