/*
 * Loads the user's profile from the server on a background thread. It parses the reply into one
 * UserProfile and fixed arrays of three other e-mails, two employers, two high schools and two
 * colleges, and displayProfile then fills the form on the UI thread. readProfile copies the form
 * back into those same objects: saveProfile calls it before validating and uploading, and
 * onSaveInstanceState calls it before serializing them in an order that onCreate reads back. Each
 * notification row turns its stored value into two checkboxes, bit 1 for e-mail and bit 2 for
 * text. A picked picture is uploaded at once, apart from the Save button.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.CollegeType;
import utility.EmailType;
import utility.EmploymentType;
import utility.HighSchoolType;
import utility.Request;
import utility.UserProfile;

/**
 * Shows and edits the user's own profile: name, address, phones, mobile network, the picture,
 * up to three other e-mail addresses, two high schools, two colleges, two employers and how each
 * kind of notification reaches the user. Each notification setting holds "1" for e-mail, "2" for
 * a text message, "3" for both and "0" for none. Opened with isNewAccount during the first
 * setup, it leads on to the e-mail setup.
 */
public class UserProfileActivity extends ArghonBaseActivity {

	/**
	 * Request code passed to the image chooser; onActivityResult acts only on results carrying it.
	 */
	static final int PICK_IMAGE = 4521;
	/**
	 * Bundle key of the serialized UserProfile; its presence tells onCreate that there is saved
	 * state to restore.
	 */
	static final String PROFILE = "profile";

	/**
	 * Row i of these two arrays belongs to emails[i]; the three lengths must stay equal, because
	 * the loops index all of them by emails.length.
	 */
	static final int[] EMAIL_IDS = { R.id.txtEmail1, R.id.txtEmail2, R.id.txtEmail3 };
	static final int[] EMAIL_DELETE_IDS = { R.id.imgEmailEditDelete1, R.id.imgEmailEditDelete2, R.id.imgEmailEditDelete3 };
	// name, city, state/province and year of each entry
	static final int[][] WORK_IDS = { { R.id.txtcompanyname1, R.id.txtcompanycity1, R.id.txtcompanystateprovince1, R.id.txtcompanyyear1 },
			{ R.id.txtcompanyname2, R.id.txtcompanycity2, R.id.txtcompanystateprovince2, R.id.txtcompanyyear2 } };
	/**
	 * Same four-column layout as WORK_IDS; row i belongs to highschools[i], and for COLLEGE_IDS to
	 * colleges[i].
	 */
	static final int[][] HIGHSCHOOL_IDS = { { R.id.txthighschool1, R.id.txthighschoolcity1, R.id.txthighschoolstateprovince1, R.id.txthighschoolyear1 },
			{ R.id.txthighschool2, R.id.txthighschoolcity2, R.id.txthighschoolstateprovince2, R.id.txthighschoolyear2 } };
	static final int[][] COLLEGE_IDS = { { R.id.txtcollege1, R.id.txtcollegecity1, R.id.txtcollegestateprovince1, R.id.txtcollegeyear1 },
			{ R.id.txtcollege2, R.id.txtcollegecity2, R.id.txtcollegestateprovince2, R.id.txtcollegeyear2 } };
	// e-mail and text checkbox of each notification, in the order of notifyValues
	static final int[][] NOTIFY_IDS = { { R.id.cbSendEmail_when_appt_comedue, R.id.cbSendText_when_appt_comedue },
			{ R.id.cbSendEmail_when_reminder_comedue, R.id.cbSendText_when_reminder_comedue },
			{ R.id.cbSendEmail_when_appt_change, R.id.cbSendText_when_appt_change },
			{ R.id.cbSendEmail_when_receive_appointment, R.id.cbSendText_when_receive_appointment },
			{ R.id.cbSendEmail_when_receive_meetup, R.id.cbSendText_when_receive_meetup },
			{ R.id.cbSendEmail_when_recieve_friend_request, R.id.cbSendText_when_recieve_friend_request },
			{ R.id.cbSendEmail_when_receive_invitiation_response, R.id.cbSendText_when_receive_invitiation_response } };

	/**
	 * Replaced wholesale by the download or the restore; until then the form holds the values of
	 * an empty profile.
	 */
	private UserProfile profile = new UserProfile(null);
	/**
	 * Fixed-size slots. The download overwrites only as many as the server returns and leaves the
	 * rest as empty defaults, so saveProfile always sends every slot.
	 */
	private EmailType[] emails = { new EmailType(), new EmailType(), new EmailType() };
	private EmploymentType[] works = { new EmploymentType(), new EmploymentType() };
	private HighSchoolType[] highschools = { new HighSchoolType(), new HighSchoolType() };
	private CollegeType[] colleges = { new CollegeType(), new CollegeType() };
	/**
	 * Set by the download or by a picture upload; an empty value keeps the default picture.
	 */
	private String imageUrl = "";
	private Boolean isNewAccount = false;
	/**
	 * Becomes true only once displayProfile runs, which guards onSaveInstanceState against reading
	 * a form that was never filled.
	 */
	private boolean profileLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_userprofile);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.profile_edit_window_title);
		((TextView) findViewById(R.id.textWindowCaption)).setText(R.string.updateprofile);

		findViewById(R.id.textSave).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				saveProfile();
			}
		});
		findViewById(R.id.textCancel).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Each listener captures its own tab id, so displayTab always knows which tab was tapped.
		final int[] tabs = { R.id.txt_emailtab, R.id.txt_schooltab, R.id.txt_worktab, R.id.txt_notifytab };
		for (final int tab : tabs) {
			findViewById(tab).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					displayTab(tab);
				}
			});
		}
		// row is a final copy of i because the listener reads it later, after the loop has moved
		// on.
		for (int i = 0; i < EMAIL_DELETE_IDS.length; i++) {
			final int row = i;
			// The address is cleared here; the server drops it when the profile is saved.
			findViewById(EMAIL_DELETE_IDS[i]).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					((EditText) findViewById(EMAIL_IDS[row])).setText("");
				}
			});
		}
		// Tapping the network label toggles the provider list open or closed.
		findViewById(R.id.txtMobilenetwork).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				View providers = findViewById(R.id.networkproviders);
				providers.setVisibility(providers.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			}
		});
		((RadioGroup) findViewById(R.id.radioNetworkType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// checkedId can be -1 when the group is cleared, in which case findViewById returns
			// null and the label is left as it is.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton network = (RadioButton) findViewById(checkedId);
				if (network != null) {
					((TextView) findViewById(R.id.txtMobilenetwork)).setText(network.getText());
					findViewById(R.id.networkproviders).setVisibility(View.GONE);
				}
			}
		});
		// The chosen image comes back through onActivityResult with PICK_IMAGE.
		findViewById(R.id.txtloadImage).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(Intent.createChooser(pick, getResources().getString(R.string.chooseimagesource)), PICK_IMAGE);
			}
		});
		findViewById(R.id.txtupdate_creditcard).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), CreditCardActivity.class));
			}
		});
		findViewById(R.id.txtresetpassword).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), ChangePasswordActivity.class));
			}
		});

		// The restore reads the nine parts in the order onSaveInstanceState wrote them: three
		// e-mails, two employers, two high schools, two colleges (indexes 0 to 8). Changing either
		// order or any array length breaks the other.
		if (savedInstanceState != null && savedInstanceState.containsKey(PROFILE)) {
			isNewAccount = savedInstanceState.getBoolean("isNewAccount");
			imageUrl = savedInstanceState.getString("imageUrl");
			profile = new UserProfile(savedInstanceState.getString(PROFILE));
			ArrayList<String> parts = savedInstanceState.getStringArrayList("parts");
			int n = 0;
			for (EmailType e : emails)
				e.serializeIn(parts.get(n++));
			for (EmploymentType w : works)
				w.serializeIn(parts.get(n++));
			for (HighSchoolType h : highschools)
				h.serializeIn(parts.get(n++));
			for (CollegeType c : colleges)
				c.serializeIn(parts.get(n++));
			displayProfile();
		} else {
			// On a fresh start the server copy is fetched, and isNewAccount comes from the
			// launching intent.
			isNewAccount = getIntent().getBooleanExtra("isNewAccount", false);
			downloadProfile();
		}
		// The e-mail tab is the one shown first, both on a fresh start and after recreation.
		displayTab(R.id.txt_emailtab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Returning early leaves no PROFILE key, so the next onCreate downloads the profile again.
		super.onSaveInstanceState(outState);
		// until the profile is shown there is nothing to keep; it is downloaded again
		if (!profileLoaded)
			return;
		// the form is read first so unsaved edits survive recreation
		readProfile();
		ArrayList<String> parts = new ArrayList<String>();
		for (EmailType e : emails)
			parts.add(e.serialize());
		for (EmploymentType w : works)
			parts.add(w.serialize());
		for (HighSchoolType h : highschools)
			parts.add(h.serialize());
		for (CollegeType c : colleges)
			parts.add(c.serialize());
		outState.putStringArrayList("parts", parts);
		outState.putString(PROFILE, profile.serialize());
		outState.putString("imageUrl", imageUrl);
		outState.putBoolean("isNewAccount", isNewAccount);
	}

	/**
	 * Each pair is a tab label and its content view; the tapped tab gets the white background and
	 * its content, and every other pair is hidden.
	 */
	void displayTab(int tab) {
		int[][] tabs = { { R.id.txt_emailtab, R.id.tbl_emailinfo }, { R.id.txt_schooltab, R.id.tbl_schoolinfo },
				{ R.id.txt_worktab, R.id.tbl_workinfo }, { R.id.txt_notifytab, R.id.notificationwrapper } };
		for (int[] t : tabs) {
			findViewById(t[0]).setBackgroundResource(t[0] == tab ? R.drawable.tab_white : R.drawable.tab_clearbg);
			findViewById(t[1]).setVisibility(t[0] == tab ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The loading label stays visible until displayProfile hides it.
	 */
	void downloadProfile() {
		findViewById(R.id.txtLoadingProfile).setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			public void run() {
				String responseXml = Request.getUserProfile(sessionid);
				// On failure the method returns before displayProfile, so the loading label
				// remains and profileLoaded stays false.
				if (!"0".equals(Request.GetXMLNodeValue(responseXml, "errorcode"))) {
					ShowToastMessage(R.string.unabeletodownloadprofile);
					return;
				}
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// This parser feature refuses any input that contains a DOCTYPE declaration,
					// so such a reply makes parse throw and no profile data is read.
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(responseXml)));
					// Only the first <profile> element is used.
					Element p = (Element) doc.getElementsByTagName("profile").item(0);
					profile = new UserProfile(v(p, "username"), v(p, "firstname"), v(p, "lastname"), v(p, "middlename"), v(p, "birthday"), v(p, "email"),
							v(p, "street"), v(p, "city"), v(p, "stateprovince"), v(p, "countrycode"), v(p, "postalcode"), v(p, "sex"), v(p, "cellphone"),
							v(p, "phone"), v(p, "devcode"), v(p, "mobilenetwork"), v(p, "when_appt_comedue"), v(p, "when_reminder_comedue"),
							v(p, "when_appt_change"), v(p, "when_receive_appointment"), v(p, "when_receive_meetup"), v(p, "when_recieve_friend_request"),
							v(p, "when_receive_invitiation_response"), v(p, "when_receive_invitation_response_freq"), v(p, "when_receive_messages"));
					imageUrl = v(p, "imageurl");
					NodeList list = doc.getElementsByTagName("otheremail");
					// Copies at most emails.length entries; extra server entries are dropped, and
					// unfilled slots keep their empty defaults. The three loops below follow the
					// same rule.
					for (int i = 0; i < list.getLength() && i < emails.length; i++) {
						Element n = (Element) list.item(i);
						emails[i] = new EmailType(v(n, "oemail"), v(n, "verified"), v(n, "emailid"));
					}
					list = doc.getElementsByTagName("work");
					for (int i = 0; i < list.getLength() && i < works.length; i++) {
						Element n = (Element) list.item(i);
						works[i] = new EmploymentType(v(n, "employerid"), v(n, "employername"), v(n, "city"), v(n, "stateprovince"), v(n, "start_year"), v(n, "end_year"));
					}
					list = doc.getElementsByTagName("highschool");
					for (int i = 0; i < list.getLength() && i < highschools.length; i++) {
						Element n = (Element) list.item(i);
						highschools[i] = new HighSchoolType(v(n, "schoolid"), v(n, "schoolname"), v(n, "city"), v(n, "stateprovince"), v(n, "countrycode"), v(n, "country"), v(n, "yearto"));
					}
					list = doc.getElementsByTagName("college");
					for (int i = 0; i < list.getLength() && i < colleges.length; i++) {
						Element n = (Element) list.item(i);
						colleges[i] = new CollegeType(v(n, "collegeid"), v(n, "collegename"), v(n, "city"), v(n, "stateprovince"), v(n, "countrycode"), v(n, "country"), v(n, "major"), v(n, "yearto"));
					}
				} catch (Exception e) {
					// A parse failure keeps whatever was assigned before it, and the form is still
					// shown below.
					e.printStackTrace();
				}
				// Runs after both success and parse failure, which is what marks the profile as
				// loaded.
				displayProfile();
			}
		}).start();
	}

	private static String v(Element element, String name) {
		return Request._xmlNodeValue(element, name);
	}

	/**
	 * The order must match the rows of NOTIFY_IDS and the setters at the end of readProfile.
	 */
	String[] notifyValues() {
		return new String[] { profile.getWhen_appt_comedue(), profile.getWhen_reminder_comedue(), profile.getWhen_appt_change(),
				profile.getWhen_receive_appointment(), profile.getWhen_receive_meetup(), profile.getWhen_recieve_friend_request(),
				profile.getWhen_receive_invitiation_response() };
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	private String readText(int id) {
		return ((TextView) findViewById(id)).getText().toString().trim();
	}

	/**
	 * Posted to the UI thread because downloadProfile and uploadPicture call it from background
	 * threads.
	 */
	void displayProfile() {
		runOnUiThread(new Runnable() {
			public void run() {
				findViewById(R.id.txtLoadingProfile).setVisibility(View.GONE);
				profileLoaded = true;
				setText(R.id.txtUsername, profile.getUsername());
				setText(R.id.txtFirstname, profile.getFirstname());
				setText(R.id.txtMiddlename, profile.getMiddlename());
				setText(R.id.txtLastname, profile.getLastname());
				setText(R.id.txtSex, profile.getSex());
				setText(R.id.txtBirthday, profile.getBirthday());
				setText(R.id.txtEmail, profile.getEmail());
				setText(R.id.txtCellphone, profile.getCellphone());
				setText(R.id.txtPhone, profile.getPhone());
				setText(R.id.txtStreet, profile.getStreet());
				setText(R.id.txtCity, profile.getCity());
				setText(R.id.txtStateprovince, profile.getStateprovince());
				setText(R.id.txtPostalcode, profile.getPostalcode());
				setText(R.id.txtCountrycode, profile.getCountrycode());
				setText(R.id.txtMobilenetwork, profile.getMobileNetwork());
				RadioGroup networks = (RadioGroup) findViewById(R.id.radioNetworkType);
				// Checks the radio button whose label equals the stored network text; when none
				// matches, none is checked and only the label shows the value.
				for (int i = 0; i < networks.getChildCount(); i++) {
					RadioButton network = (RadioButton) networks.getChildAt(i);
					if (network.getText().toString().equals(profile.getMobileNetwork()))
						network.setChecked(true);
				}
				for (int i = 0; i < emails.length; i++)
					setText(EMAIL_IDS[i], emails[i].getEmail());
				for (int i = 0; i < works.length; i++) {
					setText(WORK_IDS[i][0], works[i].getEmployername());
					setText(WORK_IDS[i][1], works[i].getCity());
					setText(WORK_IDS[i][2], works[i].getStateprovince());
					// The year column shows start_year; end_year is kept in the object but never
					// shown or edited here.
					setText(WORK_IDS[i][3], works[i].getStart_year());
				}
				for (int i = 0; i < highschools.length; i++) {
					setText(HIGHSCHOOL_IDS[i][0], highschools[i].getSchoolname());
					setText(HIGHSCHOOL_IDS[i][1], highschools[i].getCity());
					setText(HIGHSCHOOL_IDS[i][2], highschools[i].getStateprovince());
					setText(HIGHSCHOOL_IDS[i][3], highschools[i].getYearto());
				}
				for (int i = 0; i < colleges.length; i++) {
					setText(COLLEGE_IDS[i][0], colleges[i].getCollegename());
					setText(COLLEGE_IDS[i][1], colleges[i].getCity());
					setText(COLLEGE_IDS[i][2], colleges[i].getStateprovince());
					setText(COLLEGE_IDS[i][3], colleges[i].getYearto());
				}
				String[] notify = notifyValues();
				for (int i = 0; i < NOTIFY_IDS.length; i++) {
					// Anything but a single digit from 0 to 3 counts as 0. For example "3" checks
					// both boxes, "2" only text, and null or "5" neither.
					int value = notify[i] == null || !notify[i].matches("[0-3]") ? 0 : Integer.parseInt(notify[i]);
					((CheckBox) findViewById(NOTIFY_IDS[i][0])).setChecked((value & 1) != 0);
					((CheckBox) findViewById(NOTIFY_IDS[i][1])).setChecked((value & 2) != 0);
				}
				if (!"".equals(imageUrl))
					UrlImageViewHelper.setUrlDrawable((ImageView) findViewById(R.id.imgtitle), imageUrl, R.drawable.man, imagecachehours);
			}
		});
	}

	/**
	 * Every value is trimmed, so a field holding only spaces reads as "" and fails the
	 * required-field checks in saveProfile.
	 */
	void readProfile() {
		profile.setFirstname(readText(R.id.txtFirstname));
		profile.setMiddlename(readText(R.id.txtMiddlename));
		profile.setLastname(readText(R.id.txtLastname));
		profile.setSex(readText(R.id.txtSex));
		profile.setBirthday(readText(R.id.txtBirthday));
		profile.setEmail(readText(R.id.txtEmail));
		profile.setCellphone(readText(R.id.txtCellphone));
		profile.setPhone(readText(R.id.txtPhone));
		profile.setStreet(readText(R.id.txtStreet));
		profile.setCity(readText(R.id.txtCity));
		profile.setStateprovince(readText(R.id.txtStateprovince));
		profile.setPostalcode(readText(R.id.txtPostalcode));
		profile.setCountrycode(readText(R.id.txtCountrycode));
		profile.setMobileNetwork(readText(R.id.txtMobilenetwork));
		for (int i = 0; i < emails.length; i++)
			emails[i].setEmail(readText(EMAIL_IDS[i]));
		for (int i = 0; i < works.length; i++) {
			works[i].setEmployername(readText(WORK_IDS[i][0]));
			works[i].setCity(readText(WORK_IDS[i][1]));
			works[i].setStateprovince(readText(WORK_IDS[i][2]));
			works[i].setStart_year(readText(WORK_IDS[i][3]));
		}
		for (int i = 0; i < highschools.length; i++) {
			highschools[i].setSchoolname(readText(HIGHSCHOOL_IDS[i][0]));
			highschools[i].setCity(readText(HIGHSCHOOL_IDS[i][1]));
			highschools[i].setStateprovince(readText(HIGHSCHOOL_IDS[i][2]));
			highschools[i].setYearto(readText(HIGHSCHOOL_IDS[i][3]));
		}
		for (int i = 0; i < colleges.length; i++) {
			colleges[i].setCollegename(readText(COLLEGE_IDS[i][0]));
			colleges[i].setCity(readText(COLLEGE_IDS[i][1]));
			colleges[i].setStateprovince(readText(COLLEGE_IDS[i][2]));
			colleges[i].setYearto(readText(COLLEGE_IDS[i][3]));
		}
		// E-mail adds 1 and text adds 2, so e-mail alone gives "1" and both give "3", which
		// displayProfile maps back to the same boxes.
		String[] notify = new String[NOTIFY_IDS.length];
		for (int i = 0; i < NOTIFY_IDS.length; i++)
			notify[i] = String.valueOf((((CheckBox) findViewById(NOTIFY_IDS[i][0])).isChecked() ? 1 : 0)
					+ (((CheckBox) findViewById(NOTIFY_IDS[i][1])).isChecked() ? 2 : 0));
		profile.setWhen_appt_comedue(notify[0]);
		profile.setWhen_reminder_comedue(notify[1]);
		profile.setWhen_appt_change(notify[2]);
		profile.setWhen_receive_appointment(notify[3]);
		profile.setWhen_receive_meetup(notify[4]);
		profile.setWhen_recieve_friend_request(notify[5]);
		profile.setWhen_receive_invitiation_response(notify[6]);
	}

	void saveProfile() {
		// The form is copied into the shared objects first, so validation and upload see the
		// current edits.
		readProfile();
		String message = "";
		if ("".equals(profile.getFirstname()))
			message += getResources().getString(R.string.firstnamerequired) + "\r\n";
		if ("".equals(profile.getLastname()))
			message += getResources().getString(R.string.lastnamerequired) + "\r\n";
		// Stops after the first bad address, so the message appears once however many addresses
		// are invalid; empty slots are skipped.
		for (EmailType e : emails)
			if (!"".equals(e.getEmail()) && !utility.General.isValidEmail(e.getEmail())) {
				message += getResources().getString(R.string.emailinvalid) + "\r\n";
				break;
			}
		// a text message needs the cell phone number and its network
		boolean byText = false;
		// Runs after readProfile, so notifyValues already reflects the checkboxes; a "2" or "3"
		// anywhere requires the phone number and the network.
		for (String value : notifyValues())
			byText |= "2".equals(value) || "3".equals(value);
		if (byText) {
			if ("".equals(profile.getCellphone()))
				message += getResources().getString(R.string.cellphonerequired) + "\r\n";
			if ("".equals(profile.getMobileNetwork()))
				message += getResources().getString(R.string.cellcarrierrequired) + "\r\n";
		}
		if (!"".equals(message)) {
			ShowToastMessage(message);
			return;
		}
		// The body joins the profile, then e-mails, high schools, colleges and employers, in that
		// order, including slots that are empty.
		String xml = profile.getAsXML();
		for (EmailType e : emails)
			xml += e.getAsXML();
		for (HighSchoolType h : highschools)
			xml += h.getAsXML();
		for (CollegeType c : colleges)
			xml += c.getAsXML();
		for (EmploymentType w : works)
			xml += w.getAsXML();
		final String profileXml = xml;
		showProgressDialog(getResources().getString(R.string.updatingserver));
		new Thread(new Runnable() {
			public void run() {
				String responseXml = Request.uploadUserProfile(sessionid, profileXml);
				HideProgressDialog();
				// Only errorcode "0" counts as saved; any other reply shows the server's
				// errormessage and leaves the screen open.
				if ("0".equals(Request.GetXMLNodeValue(responseXml, "errorcode"))) {
					SharedPreferences.Editor editor = m_pref.edit();
					// The display name and sex are cached in preferences so that other screens can
					// use them without a download.
					editor.putString("sRealUsername", profile.getFirstname() + " " + profile.getLastname());
					editor.putString("ssex", profile.getSex());
					editor.commit();
					// During first setup the e-mail setup screen is started before this one
					// finishes.
					if (isNewAccount)
						launchNextScreen();
					finish();
				} else
					ShowToastMessage(Request.GetXMLNodeValue(responseXml, "errormessage"));
			}
		}).start();
	}

	/** The first setup goes on to link an e-mail account, which then opens the main screen. */
	void launchNextScreen() {
		// isNewAccount is passed on so that the next screen also treats this as first setup.
		Intent intent = new Intent(getApplicationContext(), EmailSetupActivity.class);
		intent.putExtra("isNewAccount", true);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_left, R.anim.slide_right);
	}

	@Override
	public void onBackPressed() {
		// Leaving during first setup, even without saving, still moves on to e-mail setup before
		// this screen closes.
		if (isNewAccount)
			launchNextScreen();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or an empty result is ignored.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null)
			uploadPicture(utility.General.getFilePathFromURL(this, data.getData()));
	}

	void uploadPicture(final String path) {
		// An empty path, where the picked content could not be resolved to a file, ends the upload
		// attempt without a message.
		if ("".equals(path))
			return;
		ShowToastMessage(R.string.uploadingimagewait);
		new Thread(new Runnable() {
			public void run() {
				// The file is sent Base64-encoded inside an <image> node; the reply carries the
				// new imageurl.
				String responseXml = Request.getUpdateProfilPic(sessionid, Request.createXmlNode("image", Request.Base64EncodeFile(path)));
				if ("0".equals(Request.GetXMLNodeValue(responseXml, "errorcode"))) {
					imageUrl = Request.GetXMLNodeValue(responseXml, "imageurl");
					SharedPreferences.Editor editor = m_pref.edit();
					editor.putString("userimageurl", imageUrl);
					editor.commit();
					// The new URL goes to preferences, this screen's imageUrl and the shared
					// userimageUrl, and displayProfile then redraws the form with the new picture.
					userimageUrl = imageUrl;
					displayProfile();
				} else
					ShowToastMessage(Request.GetXMLNodeValue(responseXml, "errormessage"));
			}
		}).start();
	}
}
