/*
 * Edits one contact in a form split across four tabs (address, birthday, business, groups) and
 * returns the result to the calling activity instead of saving it to the server here. The
 * `contact` object and the widgets are kept in step by two methods: displayContactinfo copies the
 * object into the widgets on the UI thread, and readContactInfo copies widget values back. Every
 * save, state save and reload passes through these two methods. An existing contact, named by the
 * id in the CONTACT extra, is fetched on a worker thread; a new one starts empty and only the
 * account's group list is fetched. Group membership lives in contactGroupList, which both the
 * group checkboxes and the returned contact read, while deleting and sending invitations call the
 * server directly.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import utility.ArghonContact;
import utility.ContactGroup;
import utility.General;
import utility.Request;

public class ContactEditorActivity extends ArghonBaseActivity
{

	/**
	 * Key used three ways: the launching extra holding the id of the contact to edit, the result
	 * extra holding the serialized contact, and the saved-state key for that serialized contact.
	 */
	public static String CONTACT = "contact";
	/**
	 * Saved-state key for the group list, stored as the strings produced by serializeOut.
	 */
	public static String CONTACTGROUP = "contactgroup";
	/**
	 * Key for the contact's position in the caller's list; the value is passed in, kept across
	 * recreation and sent back with both results. -1 means no position was given.
	 */
	public static String POSITION = "position";
	/**
	 * Result code set by saveContact, with CONTACT and POSITION extras.
	 */
	public static int CONTACT_ADDED = 3;
	/**
	 * Result code set after the user confirms deletion; that result intent carries only POSITION.
	 */
	public static int CONTACT_REMOVED = 312;

	EditText txtSex;
	EditText txtPhone;
	EditText txtFirstname;
	EditText txtLastname;
	EditText txtMiddlename;
	EditText txtNickname;
	EditText txtCellphone;
	EditText txtEmail;
	EditText txtStreet;
	EditText txtCity;
	EditText txtStateprovince;
	EditText txtPostalcode;
	EditText txtCountrycode;
	EditText txtBirthday;
	EditText txtAnniversary;
	EditText txtCompany;
	EditText txtJobtitle;
	EditText txtDepartment;
	EditText txtBphone;
	EditText txtBstreet;
	EditText txtBcity;
	EditText txtBstateprovince;
	EditText txtBpostalcode;
	EditText txtBcountrycode;
	Spinner spRelationship;
	CheckBox emContact;
	CheckBox cbStatus;
	CheckBox cbChannelAccess;
	CheckBox cbvisible;
	Button btnSendInvite;

	TableLayout tbl_privacy;
	LinearLayout linlayContactgroup;

	TextView txt_address_tab;
	TextView txt_birthday_tab;
	TextView txt_business_tab;
	TextView txt_group_tab;
	/**
	 * Name of the selected tab, one of "address", "birthday", "group" or "business"; written to
	 * the saved state so it survives recreation.
	 */
	private String active_tab;

	/**
	 * The account's groups, each with an access flag saying whether this contact belongs to it. It
	 * is filled on the UI thread after a download and read by getContactsAccessGroupAsString when
	 * saving.
	 */
	private List<ContactGroup> contactGroupList = new ArrayList<ContactGroup>();

	/**
	 * Contact being edited; replaced wholesale after a download or rebuilt from saved state.
	 */
	private ArghonContact contact;
	/**
	 * Server id from the launching intent; null when creating a new contact, which decides in
	 * onCreate between downloading and starting empty.
	 */
	private String editingContactId;
	private int position = 0;

	/**
	 * Resets all four tab headers to the clear style and hides all four panels, then highlights
	 * the matching header and shows its panel. A name that matches none leaves every panel hidden.
	 */
	void displayTab(String tab)
	{
		active_tab = tab;

		TableLayout tbl_addresinfo = (TableLayout) findViewById(R.id.tbl_addresinfo);
		TableLayout tbl_birthdayinfo = (TableLayout) findViewById(R.id.tbl_birthdayinfo);
		TableLayout tbl_businessinfo = (TableLayout) findViewById(R.id.tbl_businessinfo);

		txt_address_tab.setBackgroundResource(R.drawable.tab_clearbg);
		txt_address_tab.setTextColor(General.getResourceColor(this, R.color.white));

		txt_birthday_tab.setBackgroundResource(R.drawable.tab_clearbg);
		txt_birthday_tab.setTextColor(General.getResourceColor(this, R.color.white));

		txt_group_tab.setBackgroundResource(R.drawable.tab_clearbg);
		txt_group_tab.setTextColor(General.getResourceColor(this, R.color.white));

		txt_business_tab.setBackgroundResource(R.drawable.tab_clearbg);
		txt_business_tab.setTextColor(General.getResourceColor(this, R.color.white));

		tbl_addresinfo.setVisibility(View.GONE);
		tbl_birthdayinfo.setVisibility(View.GONE);
		linlayContactgroup.setVisibility(View.GONE);
		tbl_businessinfo.setVisibility(View.GONE);

		if ("address".equals(active_tab))
		{
			txt_address_tab.setBackgroundResource(R.drawable.tab_white);
			txt_address_tab.setTextColor(General.getResourceColor(this, R.color.dgrey_end));
			tbl_addresinfo.setVisibility(View.VISIBLE);
		}
		else if ("birthday".equals(active_tab))
		{
			txt_birthday_tab.setBackgroundResource(R.drawable.tab_white);
			txt_birthday_tab.setTextColor(General.getResourceColor(this, R.color.dgrey_end));
			tbl_birthdayinfo.setVisibility(View.VISIBLE);
		}
		else if ("group".equals(active_tab))
		{
			txt_group_tab.setBackgroundResource(R.drawable.tab_white);
			txt_group_tab.setTextColor(General.getResourceColor(this, R.color.dgrey_end));
			linlayContactgroup.setVisibility(View.VISIBLE);
		}
		else if ("business".equals(active_tab))
		{
			txt_business_tab.setBackgroundResource(R.drawable.tab_white);
			txt_business_tab.setTextColor(General.getResourceColor(this, R.color.dgrey_end));
			tbl_businessinfo.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Maps a relationship string to a spinner index, and any other value, null included, to 0. It
	 * is the inverse of getRelationship: "family" gives 2, and getRelationship(2) gives "family"
	 * back.
	 */
	int getRelationshipPosition(String s)
	{
		return "significant other".equals(s) ? 1 : "family".equals(s) ? 2 : "roommate".equals(s) ? 3 : "friend".equals(s) ? 4 : 0;

	}

	/**
	 * Index 0 and any index above 4 give the empty string, so saving with the first spinner entry
	 * selected clears the relationship.
	 */
	String getRelationship(int s)
	{
		return s == 1 ? "significant other" : s == 2 ? "family" : s == 3 ? "roommate" : s == 4 ? "friend" : "";
	}

	/**
	 * Joins the ids of groups whose access flag is set, each followed by a comma. For example,
	 * ticked groups with ids 5 and 9 give "5,9,". With nothing ticked the result is empty.
	 */
	protected String getContactsAccessGroupAsString()
	{
		String output = "";
		for (ContactGroup s : contactGroupList)
			if (s.getAccess())
				output += s.getGroupid() + ",";
		return output;
	}

	/**
	 * One string per group, in list order, for the saved-state bundle.
	 */
	protected ArrayList<String> serializeOut()
	{
		ArrayList<String> list = new ArrayList<String>();
		for (ContactGroup s : contactGroupList)
			list.add(s.serialize());
		return list;
	}

	/**
	 * Appends rather than replaces, so it relies on contactGroupList still being empty when
	 * onCreate restores state.
	 */
	protected void serializeIn(ArrayList<String> list)
	{
		for (String s : list)
			contactGroupList.add(new ContactGroup(s));
	}

	/**
	 * Presets the picker from the birthday field after normalising its text with cleanupDate, and
	 * writes the chosen date back as year/month/day through cleanupDate.
	 */
	public void btnSelectBdate_Click(View v)
	{

		Calendar c = General.pareseDate(General.cleanupDate(txtBirthday.getText().toString()));

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{

			public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday)
			{
				Integer y = selectedyear;
				// The picker's month is zero-based like Calendar.MONTH, so index 2 is written as
				// 3.
				Integer m = selectedmonth + 1;
				Integer d = selectedday;
				txtBirthday.setText(General.cleanupDate(y.toString() + "/" + m.toString() + "/" + d.toString()));
			}
		}, year, month, day);
		mDatePicker.setCancelable(true);
		mDatePicker.setCanceledOnTouchOutside(true);
		mDatePicker.setTitle(getResources().getString(R.string.birthday));
		mDatePicker.show();

	}

	/**
	 * Same flow as btnSelectBdate_Click, for the anniversary field.
	 */
	public void btnSelectAnniversarydate_Click(View v)
	{

		Calendar c = General.pareseDate(General.cleanupDate(txtAnniversary.getText().toString()));

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog mDatePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener()
		{

			public void onDateSet(DatePicker datepicker, int selectedyear, int selectedmonth, int selectedday)
			{
				Integer y = selectedyear;
				Integer m = selectedmonth + 1;
				Integer d = selectedday;
				txtAnniversary.setText(General.cleanupDate(y.toString() + "/" + m.toString() + "/" + d.toString()));
			}
		}, year, month, day);
		mDatePicker.setCancelable(true);
		mDatePicker.setCanceledOnTouchOutside(true);
		mDatePicker.setTitle("Anniversary");
		mDatePicker.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The custom title feature has to be requested before setContentView, and setFeatureInt
		// can apply the title layout only after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_contact_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_edit_window_title);

		initMenu(findViewById(R.id.btnMenuButton), Window.FEATURE_CUSTOM_TITLE);

		TextView txtsaveContact = (TextView) findViewById(R.id.txtsaveContact);
		TextView txtcancelEdit = (TextView) findViewById(R.id.txtcancelEdit);

		// Default tab for a fresh start; replaced from saved state below.
		active_tab = "address";

		linlayContactgroup = (LinearLayout) findViewById(R.id.linlayContactgroup);

		txtFirstname = (EditText) findViewById(R.id.txtFirstname);
		txtLastname = (EditText) findViewById(R.id.txtLastname);
		txtMiddlename = (EditText) findViewById(R.id.txtMiddlename);
		txtNickname = (EditText) findViewById(R.id.txtNickname);
		txtCellphone = (EditText) findViewById(R.id.txtCellphone);
		txtEmail = (EditText) findViewById(R.id.txtEmail);

		txtStreet = (EditText) findViewById(R.id.txtStreet);
		txtCity = (EditText) findViewById(R.id.txtCity);
		txtStateprovince = (EditText) findViewById(R.id.txtStateprovince);
		txtPostalcode = (EditText) findViewById(R.id.txtPostalcode);
		txtCountrycode = (EditText) findViewById(R.id.txtCountrycode);

		txtSex = (EditText) findViewById(R.id.txtSex);
		txtPhone = (EditText) findViewById(R.id.txtPhone);
		txtBirthday = (EditText) findViewById(R.id.txtBirthday);
		txtAnniversary = (EditText) findViewById(R.id.txtAnniversary);

		txtCompany = (EditText) findViewById(R.id.txtCompany);
		txtJobtitle = (EditText) findViewById(R.id.txtJobtitle);
		txtDepartment = (EditText) findViewById(R.id.txtDepartment);
		txtBphone = (EditText) findViewById(R.id.txtBphone);

		txtBstreet = (EditText) findViewById(R.id.txtBstreet);
		txtBcity = (EditText) findViewById(R.id.txtBcity);
		txtBstateprovince = (EditText) findViewById(R.id.txtBstateprovince);
		txtBpostalcode = (EditText) findViewById(R.id.txtBpostalcode);
		txtBcountrycode = (EditText) findViewById(R.id.txtBcountrycode);

		btnSendInvite = (Button) findViewById(R.id.btnSendInvite);
		spRelationship = (Spinner) findViewById(R.id.spRelationship);
		emContact = (CheckBox) findViewById(R.id.emContact);
		cbStatus = (CheckBox) findViewById(R.id.cbStatus);
		cbChannelAccess = (CheckBox) findViewById(R.id.cbChannelAccess);
		cbvisible = (CheckBox) findViewById(R.id.cbvisible);

		tbl_privacy = (TableLayout) findViewById(R.id.tbl_privacy);

		txt_address_tab = (TextView) findViewById(R.id.txt_address_tab);
		txt_birthday_tab = (TextView) findViewById(R.id.txt_birthday_tab);
		txt_group_tab = (TextView) findViewById(R.id.txt_group_tab);
		txt_business_tab = (TextView) findViewById(R.id.txt_business_tab);

		txt_address_tab.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				displayTab("address");
			}
		});

		txt_birthday_tab.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				displayTab("birthday");
			}
		});

		txt_group_tab.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				displayTab("group");
			}
		});

		txt_business_tab.setOnClickListener(new OnClickListener()
		{

			public void onClick(View arg0)
			{
				displayTab("business");
			}
		});

		initSwipe();

		if (savedInstanceState != null)
		{
			/* be careful not to call readContactInfo here */
			/* will overwrite contact information */
			contact = new ArghonContact(savedInstanceState.getString(CONTACT));
			// The restored contact was serialized after readContactInfo in onSaveInstanceState, so
			// it already holds the edits typed before recreation; -1 is used when no position was
			// saved.
			position = savedInstanceState.getInt(POSITION, -1);
			active_tab = savedInstanceState.getString("active_tab");
			// Refills the empty group list; displayContactinfo then builds the group checkboxes
			// from it.
			serializeIn(savedInstanceState.getStringArrayList(CONTACTGROUP));
			displayContactinfo();
		}
		else
		{
			editingContactId = getIntent().getStringExtra(CONTACT);
			position = getIntent().getIntExtra(POSITION, -1);
			// An empty contact is in place at once, so the widgets and saveContact have an object
			// to work with before any download completes.
			contact = new ArghonContact();
			if (editingContactId != null)
				downloadContacts();
			else
			{
				displayContactinfo();
				// A new contact is in none of the account's groups yet: they are offered unticked,
				// and the form is shown again with what was typed meanwhile.
				new Thread(new Runnable()
				{
					public void run()
					{
						// Built off the UI thread and handed over only inside runOnUiThread, so
						// contactGroupList is changed on the UI thread alone.
						final List<ContactGroup> groups = new ArrayList<ContactGroup>();
						// Each "group" node supplies a name and an id, with access "0" so that no
						// group is ticked.
						NodeList list = Request.GetXMLNodeList(Request.getContactGroups(sessionid), "group");
						if (list != null)
							for (int i = 0; i < list.getLength(); i++)
								groups.add(new ContactGroup(Request._xmlNodeValue((Element) list.item(i), "groupname"), Request._xmlNodeValue((Element) list.item(i), "groupid"), "0"));
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								contactGroupList.addAll(groups);
								readContactInfo();
							}
						});
						// displayContactinfo posts its own runnable, which is queued after the one
						// above, so the redisplay sees the added groups and the field values that
						// were just read back.
						displayContactinfo();
					}
				}).start();
			}
		}

		// hide privacy settings when the contact has no list position
		if (position == -1)
			tbl_privacy.setVisibility(View.GONE);

		txtsaveContact.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				saveContact();
			}
		});

		txtcancelEdit.setOnClickListener(new OnClickListener()
		{
			public void onClick(View arg0)
			{
				finish();
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		// The result of super is kept and the form's own values are added to the same bundle.
		super.onSaveInstanceState(savedInstanceState);

		// Read first so the serialized contact holds the current widget values rather than the
		// last loaded ones.
		readContactInfo();
		savedInstanceState.putInt(POSITION, position);
		savedInstanceState.putString(CONTACT, contact.serialize());
		savedInstanceState.putStringArrayList(CONTACTGROUP, serializeOut());
		savedInstanceState.putString("active_tab", active_tab);
	}

	/**
	 * Opens the group management screen without waiting for a result.
	 */
	public void btnedit_group(View v)
	{

		Intent intent = new Intent(getApplicationContext(), ContactGroupActivity.class);
		startActivity(intent);

	}

	/**
	 * Asks for confirmation before deleting. The view argument is unused, which is why the menu
	 * can pass null.
	 */
	public void btnDeleteContact_click(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Arghon!");
		builder.setMessage(getResources().getString(R.string.promptdeletecontactmsg));
		final ContactEditorActivity activity = this;
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				// The server call runs on a worker thread while the activity finishes at once, so
				// the caller receives CONTACT_REMOVED before the delete request has completed.
				new Thread(new Runnable()
				{

					public void run()
					{
						// The request body is a single contactid node holding the contact's server
						// id.
						String deletecontactsid = Request.createXmlNode("contactid", contact.getId());
						Request.deleteContacts(sessionid, deletecontactsid);
						ShowToastMessage(getResources().getString(R.string.contactdeleted));
					}
				}).start();

				Intent intent = new Intent();
				intent.putExtra(POSITION, position);
				activity.setResult(CONTACT_REMOVED, intent);
				finish();
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Validates the form, then returns the contact to the caller instead of sending it to the
	 * server. Messages for both failed rules are joined into one toast; an empty first name with
	 * no phone, cellphone or email shows both.
	 */
	public void saveContact()
	{
		String message = "";
		readContactInfo();

		if (contact.getFirstname().equals(""))
			message += getResources().getString(R.string.firstnamerequired);

		// At least one of phone, cellphone or email must be filled in.
		if (contact.getPhone().equals("") && contact.getCellphone().equals("") && contact.getEmail().equals(""))
			message += getResources().getString(R.string.emailphonenumrequired);

		// matches("") is true only for the empty string, that is, when no rule failed.
		if (!message.matches(""))
			ShowToastMessage(message);
		else
		{
			// The display name is rebuilt from first and last name. With both empty it becomes a
			// single space, which btnsendInvite_Click checks for.
			contact.setName(contact.getFirstname() + " " + contact.getLastname());
			// Group membership is sent as the comma-terminated id list.
			contact.setGroups(getContactsAccessGroupAsString());
			Intent intent = new Intent();
			intent.putExtra(CONTACT, contact.serialize());
			intent.putExtra(POSITION, position);
			setResult(CONTACT_ADDED, intent);
			finish();
		}
	}

	/**
	 * Loads the contact named by editingContactId and its groups on a worker thread, then hands
	 * both to the UI thread. On a null response or a parse error, the empty contact and empty list
	 * are still handed over, so the form shows blank fields.
	 */
	void downloadContacts()
	{

		ShowToastMessage(getResources().getString(R.string.loading));

		new Thread(new Runnable()
		{
			public void run()
			{
				// Filled here and handed to the UI thread once loading is done.
				final ArghonContact contact = new ArghonContact();
				final List<ContactGroup> groups = new ArrayList<ContactGroup>();
				String responseXml = Request.getUserContacts(sessionid, editingContactId, "");
				if (responseXml != null)
					try {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						DocumentBuilder builder = factory.newDocumentBuilder();
						// never resolve external entities from the server response
						builder.setEntityResolver(new EntityResolver()
						{
							// Each external entity resolves to an empty stream, so a DOCTYPE that
							// points to an outside resource contributes nothing to the parsed
							// document.
							public InputSource resolveEntity(String publicId, String systemId)
							{
								return new InputSource(new StringReader(""));
							}
						});
						InputSource is = new InputSource(new StringReader(responseXml));
						Document doc = builder.parse(is);
						if (doc != null)
						{
							// Built the same way saveContact builds it, with first and last name
							// joined by a space.
							contact.setName(Request._xmlNodeValue(doc, "firstname") + " " + Request._xmlNodeValue(doc, "lastname"));
							contact.setId(Request._xmlNodeValue(doc, "contactid"));
							contact.setSex(Request._xmlNodeValue(doc, "sex"));
							contact.setImageUrl(Request._xmlNodeValue(doc, "imageurl"));
							contact.setPhone(Request._xmlNodeValue(doc, "phone"));
							contact.setIsbusinesscontact(Request._xmlNodeValue(doc, "isbusinesscontact"));
							contact.setContactmemberid(Request._xmlNodeValue(doc, "contactmemberid"));
							contact.setFirstname(Request._xmlNodeValue(doc, "firstname"));
							contact.setLastname(Request._xmlNodeValue(doc, "lastname"));
							contact.setMiddlename(Request._xmlNodeValue(doc, "middlename"));
							contact.setNickname(Request._xmlNodeValue(doc, "nickname"));
							contact.setCellphone(Request._xmlNodeValue(doc, "cellphone"));
							contact.setEmail(Request._xmlNodeValue(doc, "email"));
							contact.setStreet(Request._xmlNodeValue(doc, "street"));
							contact.setCity(Request._xmlNodeValue(doc, "city"));
							contact.setStateprovince(Request._xmlNodeValue(doc, "stateprovince"));
							contact.setPostalcode(Request._xmlNodeValue(doc, "postalcode"));
							contact.setCountrycode(Request._xmlNodeValue(doc, "countrycode"));
							contact.setBirthday(Request._xmlNodeValue(doc, "birthday"));
							contact.setAnniversary(Request._xmlNodeValue(doc, "anniversary"));
							contact.setCompany(Request._xmlNodeValue(doc, "company"));
							contact.setJobtitle(Request._xmlNodeValue(doc, "jobtitle"));
							contact.setDepartment(Request._xmlNodeValue(doc, "department"));
							contact.setBphone(Request._xmlNodeValue(doc, "bphone"));
							contact.setBstreet(Request._xmlNodeValue(doc, "bstreet"));
							contact.setBcity(Request._xmlNodeValue(doc, "bcity"));
							contact.setBstateprovince(Request._xmlNodeValue(doc, "bstateprovince"));
							contact.setBpostalcode(Request._xmlNodeValue(doc, "bpostalcode"));
							contact.setBcountrycode(Request._xmlNodeValue(doc, "bcountrycode"));
							contact.setCalendaraccess(Request._xmlNodeValue(doc, "calendaraccess"));
							contact.setStatus(Request._xmlNodeValue(doc, "status"));
							contact.setChannelAccess(Request._xmlNodeValue(doc, "channelaccess"));
							contact.setRelationship(Request._xmlNodeValue(doc, "relationship"));
							contact.setEmergencyContact(Request._xmlNodeValue(doc, "em_contact"));
							contact.setEnablechat(Request._xmlNodeValue(doc, "enablechat"));
							contact.setEnablefiles(Request._xmlNodeValue(doc, "enablefiles"));
							contact.setEnablemessages(Request._xmlNodeValue(doc, "enablemessages"));
							contact.setEnableappointments(Request._xmlNodeValue(doc, "enableappointments"));
							contact.setEnablesharing(Request._xmlNodeValue(doc, "enablesharing"));

							// Each cgroup element, found anywhere in the document, supplies the
							// group name, its id and this contact's access flag.
							NodeList list = doc.getElementsByTagName("cgroup");
							if (list != null)
								for (int i = 0; i < list.getLength(); i++)
								{
									Element n = (Element) list.item(i);
									ContactGroup g = new ContactGroup(Request._xmlNodeValue(n, "groupname"), Request._xmlNodeValue(n, "groupid"), Request._xmlNodeValue(n, "access"));
	
									groups.add(g);
								}
	
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						// The local contact shadows the field, so the field is named explicitly
						// here; it changes only on the UI thread.
						ContactEditorActivity.this.contact = contact;
						contactGroupList.addAll(groups);
					}
				});
				// Queued after the runnable above, so the display reads the new contact and
				// groups.
				displayContactinfo();
			}
		}).start();
	}

	/**
	 * Copies the contact into every widget inside a UI-thread runnable, so worker threads can call
	 * it too. Each call also adds one checkbox per named group to the group panel.
	 */
	void displayContactinfo()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A contactmemberid of "0" marks a contact that is not linked to a member. Privacy
				// settings are then hidden and, when the contact has a server id other than "0",
				// the invite button is shown with "contact" in its label replaced by the first
				// name.
				if ("0".equals(contact.getContactmemberid()))
				{
					// hide editing privacy settings if this is not Arghon user
					tbl_privacy.setVisibility(View.GONE);

					if (!"0".equals(contact.getId()))
					{
						btnSendInvite.setVisibility(View.VISIBLE);
						btnSendInvite.setText(getResources().getString(R.string.sendcircleinvite).replace("contact", contact.getFirstname()));
					}
				}

				txtSex.setText(contact.getSex());
				txtPhone.setText(contact.getPhone());
				txtFirstname.setText(contact.getFirstname());
				txtLastname.setText(contact.getLastname());
				txtMiddlename.setText(contact.getMiddlename());
				txtNickname.setText(contact.getNickname());
				txtCellphone.setText(contact.getCellphone());
				txtEmail.setText(contact.getEmail());

				txtStreet.setText(contact.getStreet());
				txtCity.setText(contact.getCity());
				txtStateprovince.setText(contact.getStateprovince());
				txtPostalcode.setText(contact.getPostalcode());
				txtCountrycode.setText(contact.getCountrycode());

				txtBirthday.setText(contact.getBirthday());
				txtAnniversary.setText(contact.getAnniversary());
				txtCompany.setText(contact.getCompany());
				txtJobtitle.setText(contact.getJobtitle());
				txtDepartment.setText(contact.getDepartment());
				txtBphone.setText(contact.getBphone());
				txtBstreet.setText(contact.getBstreet());
				txtBcity.setText(contact.getBcity());
				txtBstateprovince.setText(contact.getBstateprovince());
				txtBpostalcode.setText(contact.getBpostalcode());
				txtBcountrycode.setText(contact.getBcountrycode());

				spRelationship.setSelection(getRelationshipPosition(contact.getRelationship()));

				emContact.setChecked(contact.getEmergencyContact());
				cbStatus.setChecked(contact.getIsInteractive());
				// Channel access and chat are stored as strings; only "1" ticks the box.
				cbChannelAccess.setChecked("1".equals(contact.getChannelAccess()));
				cbvisible.setChecked("1".equals(contact.getEnablechat()));

				// hide channel access checkbox if channel access has not been defined

				if ("".equals(contact.getChannelAccess()))
					cbChannelAccess.setVisibility(View.GONE);

				// Groups with an empty name get no checkbox.
				for (ContactGroup g : contactGroupList)
					if (!"".equals(g.getName()))
					{
						CheckBox checkBox = new CheckBox(ContactEditorActivity.this);
						checkBox.setText(g.getName());
						checkBox.setChecked(g.getAccess());
						linlayContactgroup.addView(checkBox);
						checkBox.setOnClickListener(new OnClickListener()
						{

							// The box is matched to groups by its label text, so every group with
							// that name takes the new state.
							public void onClick(View v)
							{
								CheckBox cb = (CheckBox) v;
								for (ContactGroup g : contactGroupList)
									if (g.getName().equals(cb.getText().toString()))
										g.setAccess(cb.isChecked());
							}
						});
					}
			}
		});
	}

	/**
	 * Copies every widget back into contact. Values the form does not show, such as the id, member
	 * id or image url, keep what they had.
	 */
	void readContactInfo()
	{
		contact.setSex(txtSex.getText().toString());
		contact.setPhone(txtPhone.getText().toString());
		contact.setFirstname(txtFirstname.getText().toString());
		contact.setLastname(txtLastname.getText().toString());
		contact.setMiddlename(txtMiddlename.getText().toString());
		contact.setNickname(txtNickname.getText().toString());
		contact.setCellphone(txtCellphone.getText().toString());
		contact.setEmail(txtEmail.getText().toString());

		contact.setStreet(txtStreet.getText().toString());
		contact.setCity(txtCity.getText().toString());
		contact.setStateprovince(txtStateprovince.getText().toString());
		contact.setPostalcode(txtPostalcode.getText().toString());
		contact.setCountrycode(txtCountrycode.getText().toString());

		contact.setBirthday(txtBirthday.getText().toString());
		contact.setAnniversary(txtAnniversary.getText().toString());
		contact.setCompany(txtCompany.getText().toString());
		contact.setJobtitle(txtJobtitle.getText().toString());
		contact.setDepartment(txtDepartment.getText().toString());
		contact.setBphone(txtBphone.getText().toString());
		contact.setBstreet(txtBstreet.getText().toString());
		contact.setBcity(txtBcity.getText().toString());
		contact.setBstateprovince(txtBstateprovince.getText().toString());
		contact.setBpostalcode(txtBpostalcode.getText().toString());
		contact.setBcountrycode(txtBcountrycode.getText().toString());

		contact.setRelationship(getRelationship(spRelationship.getSelectedItemPosition()));
		// The visibility checkbox is stored as the enablechat flag.
		contact.setEnablechat(cbvisible.isChecked() ? "1" : "0");
		// The interactive flag is written only when the checkbox differs from the stored value, so
		// an unchanged box makes no setter call.
		if (cbStatus.isChecked() != contact.getIsInteractive())
			contact.setIsInteractive(cbStatus.isChecked());
		contact.setEmergencyContact(emContact.isChecked() ? "1" : "0");
		contact.setChannelAccessBoolean(cbChannelAccess.isChecked());

	}

	/**
	 * Only shows a toast describing the box's new state; the value itself is read by
	 * readContactInfo on save.
	 */
	public void btnVisibility_click(View v)
	{
		CheckBox visibility = (CheckBox) v;
		if (visibility.isChecked())
			ShowToastMessage(R.string.contactseeonline_status);
		else
			ShowToastMessage(R.string.contactcannotseeonline_status);
	}

	/**
	 * Invites the contact. For an app user the invitation is posted to the server on a worker
	 * thread; otherwise the external invite screen opens with the contact's name, email and phone.
	 */
	public void btnsendInvite_Click(View v)
	{
		if (contact.isArghonUser())
			/*
			 * Send interactive invitation request to app user
			 */
			new Thread(new Runnable()
			{

				public void run()
				{
					showThreaProgressDialog(getResources().getString(R.string.synchronizing));
					// When contactmemberid is "0" the invited id comes from getArghonMemberId. The
					// nickname is taken from the field as typed, not from the contact object.
					String contactxml = "<contact>\r\n" + Request.createXmlNode("invitedmemberid", "0".equals(contact.getContactmemberid()) ? contact.getArghonMemberId() : contact.getContactmemberid())
							+ Request.createXmlNode("message", "") + Request.createXmlNode("interactive", "1") + Request.createXmlNode("nickname", txtNickname.getText().toString()) + "</contact>";
					String responseXml = Request.importInteractiveContacts(sessionid, contactxml);

					// An errorcode of "0" means success; otherwise the server's errormessage is
					// shown. The progress dialog is hidden on both paths.
					if ("0".equals(Request.GetXMLNodeValue(responseXml, "errorcode")))
					{
						ShowToastMessage(getResources().getString(R.string.invitationsent));
						HideProgressDialog();
					}
					else
					{
						ShowToastMessage(Request.GetXMLNodeValue(responseXml, "errormessage"));
						HideProgressDialog();
					}
				}
			}).start();
		else
		{
			/*
			 * Send invitation to non app user
			 */
			Intent intent = new Intent(getApplicationContext(), SendExInviteActivity.class);
			String name = contact.getName();
			// A name of a single space means first and last name were both empty when it was
			// built, so the nickname is sent instead.
			if (" ".equals(name))
				name = contact.getNickname();
			intent.putExtra("inviteeName", name);
			intent.putExtra("inviteeEmail", contact.getEmail());
			intent.putExtra("inviteePhone", contact.getPhone());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Menu items are routed to onMenuSelected.
		super.onOptionsItemSelected(item);
		return onMenuSelected(item.getItemId());
	}

	/**
	 * Returns true for every id, including ones the switch does not handle.
	 */
	@Override
	public boolean onMenuSelected(int menuitemid)
	{
		switch (menuitemid)
		{
			case R.id.save_item:
				saveContact();
				break;
			case R.id.delete_item:
				// Passing null works because btnDeleteContact_click does not use its view.
				btnDeleteContact_click(null);
				break;
			case R.id.cancel_item:
				finish();
				break;
		}
		return true;
	}

	@Override
	public void onSwipeLeftToRight(View v)
	{
		// Swiping back leaves like cancel, with no result set here, and plays the slide-out
		// animation after finishing.
		finish();
		slideoutOnRightSide();
	}

}
