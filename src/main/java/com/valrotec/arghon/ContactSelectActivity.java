/*
 * An Android screen that lets the user pick contacts from a list fetched from the server,
 * optionally with a reply text and one extra checkbox, and returns the choice to the caller as
 * comma-separated strings. On first start it reads its settings from the launching Intent, parses
 * the incoming selection and fetches contacts on a background thread. loadInviteResult splits the
 * response into one XML fragment per contact and pre-checks matching contacts, then
 * populateLIstView installs the adapter on the UI thread. The contactList field is shared by the
 * adapter, the row checkbox handlers and the save/restore code; on recreation it is rebuilt from
 * the saved bundle and no download happens.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.ArghonContact;
import utility.Request;

public class ContactSelectActivity extends ArghonBaseActivity {

    /**
     * Bundle key under which the contacts are saved, one serialized string each.
     */
    public static String CONTACT_LIST = "contactList";

    /**
     * Result code used when the caller passes no SELECTION_RETURN_CODE extra.
     */
    public static int CONTACT_SELECTED = 10;
    public static String SELECTION = "selection"; // comma separated contact names/ids
    public static String SELECTION_NAME = "selection_names"; // comma separated contact names
    public static String MESSAGE_TEXT = "messagetext"; // reply text
    public static String MESSAGE_FIELD_ACTION = "messagefield"; // true or false

    public static boolean SHOW_MESSAGE_FIELD = true; // show the message text box
    public static boolean HIDE_MESSAGE_FIELD = false; // hide the message text box

    public static String CAPTION = "caption"; // descriptive caption text
    public static String CHECK_CAPTION = "check_caption"; // checkbox caption text
    public static String CHECK_VALUE = "check_value"; // checkbox value
    public static String DONE_BUTTON_CAPTION = "done_button_caption"; // lettering on the done button
    public static String CANCEL_BUTTON_CAPTION = "cancel_button_caption"; // lettering on the cancel button
    public static String RETURN_NAME = "returnname"; // return SELECTION string with names (true) or ids (false)
    public static String FILTER = "filter"; // contact filter passed to the server
    public static String SELECTION_RETURN_CODE = "selectioncode"; // result code returned to the caller

    public static String FILTER_INTERACTIVE = "1";
    public static String FILTER_ONLINE = "3";
    public static String FILTER_NONE = "2";

    /**
     * Set only on first start and not saved, which is enough because the restore path never
     * downloads.
     */
    private String filter = "";
    private String caption = "";
    private String done_button_caption = "Done";
    private String cancel_button_caption = "Cancel";
    /**
     * Decides whether SELECTION carries names or "-"-prefixed ids, and which of the two is matched
     * when pre-checking contacts.
     */
    private Boolean returnname = true;
    private Boolean enable_message_field = true;
    private Boolean enable_check_field = false;
    private List<ArghonContact> contactList = new ArrayList<ArghonContact>();
    /**
     * Filled once from the SELECTION extra; while it is empty no contact is pre-checked.
     */
    private String[] selected = new String[0]; // the incoming selection, ids without "-" or names

    /**
     * Turns every contact into a string via ArghonContact.serialize, in list order, for
     * onSaveInstanceState.
     */
    protected ArrayList<String> serializeOut() {
        ArrayList<String> lst = new ArrayList<String>();

        for (ArghonContact s : contactList) {
            lst.add(s.serialize());
        }

        return lst;
    }

    /**
     * Appends to contactList without clearing it; it runs only in the restore path, where the list
     * starts out empty.
     */
    protected void serializeIn(ArrayList<String> lst) {
        for (String s : lst) {
            contactList.add( new ArghonContact(s));
        }
    }

    private ListView lstContactList;
    private EditText etmessage;
    private LinearLayout laymessagelayout;
    private Button btnCancel;
    private Button btnDone;
    private CheckBox btncheckField;
    /**
     * Passed to setResult in btnDone_Click in place of RESULT_OK.
     */
    private Integer selectioncode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_select);

        lstContactList = (ListView) findViewById(R.id.lstContactList);
        etmessage = (EditText) findViewById(R.id.etmessage);
        laymessagelayout = (LinearLayout) findViewById(R.id.laymessagelayout);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnDone = (Button) findViewById(R.id.btnDone);
        btncheckField = (CheckBox) findViewById(R.id.btncheckField);


        // Restore path: settings and contacts come from the bundle, so the list is shown at once
        // without a server call.
        if (savedInstanceState != null) {
            // Resurrect
            selectioncode = savedInstanceState.getInt(SELECTION_RETURN_CODE);
            caption = savedInstanceState.getString(CAPTION);
            done_button_caption = savedInstanceState.getString(DONE_BUTTON_CAPTION);
            cancel_button_caption = savedInstanceState.getString(CANCEL_BUTTON_CAPTION);
            returnname = (Boolean) savedInstanceState.getBoolean(RETURN_NAME);
            enable_message_field = (Boolean) savedInstanceState.getBoolean("enable_message_field");

            serializeIn(savedInstanceState.getStringArrayList(CONTACT_LIST));

            etmessage.setText(savedInstanceState.getString("MESSAGE_TEXT"));

            // The checkbox state first comes from an Intent extra and is replaced by the saved
            // state below when the checkbox is enabled.
            btncheckField.setChecked(getIntent().getBooleanExtra("btncheckField", false));
            enable_check_field = savedInstanceState.getBoolean("enable_check_field");
            if (enable_check_field) {
                btncheckField.setText(savedInstanceState.getString(CHECK_CAPTION));
                btncheckField.setChecked(savedInstanceState.getBoolean("btncheckField"));
                btncheckField.setVisibility(View.VISIBLE);
            }

            populateLIstView();
        } else {
            // Startup
            selectioncode = getIntent().getIntExtra(SELECTION_RETURN_CODE, CONTACT_SELECTED);
            filter = getIntent().getStringExtra(FILTER);

            done_button_caption = getIntent().getStringExtra(DONE_BUTTON_CAPTION);
            cancel_button_caption = getIntent().getStringExtra(CANCEL_BUTTON_CAPTION);

            caption = getIntent().getStringExtra(CAPTION);

            returnname = getIntent().getBooleanExtra(RETURN_NAME, true);

            etmessage.setText(nonNull(getIntent().getStringExtra(MESSAGE_TEXT)));
            // Defaults to false here, so the message box is hidden unless the caller asks for it.
            enable_message_field = getIntent().getBooleanExtra(MESSAGE_FIELD_ACTION, false);

            // The checkbox is enabled only when a non-empty CHECK_CAPTION was passed.
            enable_check_field = !("".equals(nonNull(getIntent().getStringExtra(CHECK_CAPTION))));
            if (enable_check_field) {
                btncheckField.setText(nonNull(getIntent().getStringExtra(CHECK_CAPTION)));
                btncheckField.setVisibility(View.VISIBLE);
            }

            String selection = nonNull(getIntent().getStringExtra(SELECTION));

            if (!"".equals(selection)) {
                // Tidies the selection so it matches bare ids: "-12 ,-7" becomes "-12,-7", then
                // "12,7", then ["12","7"]; spaces after a comma are kept.
                selection = selection.replaceAll(" ,", ",");
                selection = selection.replaceAll("-", "");
                selected = selection.split(",");
            }

            // the selection is applied once the list has loaded (loadInviteResult)
            downloadContactList();
        }
        // A null caption keeps the button text set by the layout.
        if (done_button_caption != null) {
            btnDone.setText(done_button_caption);
        }

        if (cancel_button_caption != null) {
            btnCancel.setText(cancel_button_caption);
        }

        // The panel is shown if either the message box or the checkbox is enabled; with only the
        // checkbox, the label and text box inside it are hidden.
        if (!enable_message_field && !enable_check_field) {
            laymessagelayout.setVisibility(View.GONE);
        } else {
            laymessagelayout.setVisibility(View.VISIBLE);
            if (!enable_message_field) {
                findViewById(R.id.etmessagelabel).setVisibility(View.GONE);
                findViewById(R.id.etmessage).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(SELECTION_RETURN_CODE, selectioncode);
        savedInstanceState.putBoolean(RETURN_NAME, returnname);
        savedInstanceState.putString(CAPTION, caption);
        savedInstanceState.putString(DONE_BUTTON_CAPTION, done_button_caption);
        savedInstanceState.putString(CANCEL_BUTTON_CAPTION, cancel_button_caption);
        savedInstanceState.putBoolean("enable_message_field", enable_message_field);
        // Stored under the literal "MESSAGE_TEXT", not the MESSAGE_TEXT constant's value, and
        // onCreate reads it back with the same literal.
        savedInstanceState.putString("MESSAGE_TEXT", etmessage.getText().toString());
        savedInstanceState.putBoolean("enable_check_field", enable_check_field);
        savedInstanceState.putBoolean("btncheckField", btncheckField.isChecked());
        savedInstanceState.putString(CHECK_CAPTION, btncheckField.getText().toString());

        // Saving the contacts lets the restore path skip the download.
        savedInstanceState.putStringArrayList(CONTACT_LIST, serializeOut());

    }

    /**
     * Despite its name, it shows the caption in the loading text view when one exists and hides
     * the view only when caption is null; it posts to the UI thread because loadInviteResult calls
     * it from the worker thread.
     */
    void hideLoading() {
        runOnUiThread(new Runnable() {
            public void run() {
                final TextView txtLoadingContacts = (TextView) findViewById(R.id.txtLoadingContacts);
                if (caption != null) {
                    txtLoadingContacts.setVisibility(View.VISIBLE);
                    txtLoadingContacts.setText(caption);
                } else {
                    txtLoadingContacts.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * No setResult is called, so the caller receives Android's default canceled result.
     */
    public void btnCancel_Click(View v) {
        finish();
    }

    /**
     * Walks contactList in order: names always holds names, while selected holds names or "-"+id
     * by returnname. With Ann (12) and Bob (7) checked and returnname false, the result is
     * "-12,-7" and "Ann,Bob".
     */
    public void btnDone_Click(View v) {
        String selected = "";
        String names = "";

        int max = contactList.size();
        for (int i = 0; i < max; i++) {
            if (contactList.get(i).getChecked()) {
                names += contactList.get(i).getName() + ",";
                if (returnname) {
                    selected += contactList.get(i).getName() + ",";
                } else {
                    selected += "-" + contactList.get(i).getId() + ",";
                }
            }
        }

        // Drops the trailing comma; with nothing checked both strings stay "".
        if (!"".equals(selected)) {
            selected = selected.substring(0, selected.length() - 1);
        }
        if (!"".equals(names)) {
            names = names.substring(0, names.length() - 1);
        }

        Intent intent = new Intent();
        intent.putExtra(SELECTION, selected);
        intent.putExtra(SELECTION_NAME, names);
        intent.putExtra(MESSAGE_TEXT, etmessage.getText().toString());
        intent.putExtra(CHECK_VALUE, btncheckField.isChecked());
        this.setResult(selectioncode, intent);
        finish();
    }

    // Fetches the contacts on a background thread
    void downloadContactList() {
        // The loading text is shown on the UI thread before the worker starts, since
        // loadInviteResult hides it again.
        final TextView txtLoadingContacts = (TextView) findViewById(R.id.txtLoadingContacts);
        txtLoadingContacts.setVisibility(View.VISIBLE);
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                // A blocking network call, kept off the UI thread; the worker passes its response
                // straight to loadInviteResult.
                String responseXml = Request.getUserContacts(sessionid, null, filter);
                loadInviteResult(responseXml);
            }});
        thread.start();
    }

    /**
     * Runs on the worker thread, so every view change inside it goes through runOnUiThread.
     */
    void loadInviteResult(String responseXml) {
        // Called before the null check, so the loading text is updated even when the request
        // returned nothing.
        hideLoading();

        if (responseXml != null) {
            try {
                // Adding 9 skips the "<payload>" tag itself, so the substring holds only the inner
                // content.
                int s = responseXml.indexOf("<payload>") + 9;
                int e = responseXml.indexOf("</payload>");
                // split the payload into one xml fragment per contact
                String s1 = (responseXml.substring(s, e)).replaceAll("\\<\\/contact\\>", "</contact>\b");

                // Cleared only after the substring succeeds, so a response without a payload
                // throws before the old list is touched.
                contactList.clear();

                String xmlfragments[] = s1.split("\b");
                // An empty payload splits into [""]; this guard keeps that from becoming a blank
                // contact.
                if (s1.length() > 1) {
                    for (int i = 0; i < xmlfragments.length; i++) {
                        ArghonContact m = new ArghonContact();
                        m.setLoadXML(xmlfragments[i]);
                        contactList.add(m);
                    }
                }

                // load selection: the contacts are parsed for their ids and names
                SearchListAdapter parser = new SearchListAdapter();
                // The selected.length test skips the whole loop when no selection was passed in.
                for (int j = 0; j < contactList.size() && selected.length > 0; j++) {
                    ArghonContact c = parser.buildListItem(j);
                    for (int i = 0; i < selected.length; i++) {
                        // Ids are compared exactly against the "-"-stripped values; names are
                        // compared ignoring case, and the first match checks the contact.
                        if (!returnname) {
                            if (c.getId().equals(selected[i])) {
                                c.setChecked(true);
                                break;
                            }
                        } else {
                            if (c.getName().equalsIgnoreCase(selected[i])) {
                                c.setChecked(true);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            populateLIstView();
        }
    }

    /**
     * A new adapter over the shared contactList is installed on each call, on the UI thread.
     */
    private void populateLIstView() {
        hideLoading();

        runOnUiThread(new Runnable() {
            public void run() {
                lstContactList.setAdapter(new SearchListAdapter());
            }
        });
    }

    /**
     * Wraps contactList itself, so the adapter, the checkbox handlers and btnDone_Click all see
     * the same contact objects.
     */
    private class SearchListAdapter extends ArrayAdapter<ArghonContact> {

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;

        public SearchListAdapter() {
            super(ContactSelectActivity.this, R.layout.contact_select_list_item, contactList);
            try {
                // refuse doctype declarations so no external entities get resolved
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception e) {
                // the parser may not support this feature
                e.printStackTrace();
            }
            try {
                // If creation fails, builder stays null and each later parse throws inside
                // buildListItem's try, where it is only printed.
                builder = factory.newDocumentBuilder();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Parses a contact's fragment only while it is not yet expanded, taking the first contact
         * element and joining firstname and lastname with a space into the name.
         */
        ArghonContact buildListItem(int pos) {
            ArghonContact item = contactList.get(pos);
            if (!item.isXmlExpanded()) {
                try {
                    InputSource is = new InputSource(new StringReader(item.getLoadXML()));

                    Document doc = builder.parse(is);
                    if (doc != null) {
                        NodeList list = doc.getElementsByTagName("contact");
                        if (list != null) {
                            Element n = (Element) list.item(0);
                            item.init(Request._xmlNodeValue((Element) n, "firstname")
                                            + " " + Request._xmlNodeValue((Element) n, "lastname"),
                                    Request._xmlNodeValue((Element) n, "contactid"), Request
                                            ._xmlNodeValue((Element) n, "status"), Request
                                            ._xmlNodeValue((Element) n, "sex"), Request
                                            ._xmlNodeValue((Element) n, "imageurl"), Request
                                            ._xmlNodeValue((Element) n, "phone"), Request
                                            ._xmlNodeValue((Element) n, "channelaccess"), Request
                                            ._xmlNodeValue((Element) n, "arghonuserid"), Request
                                            ._xmlNodeValue((Element) n, "online"));
                            // Puts the same, now filled-in, object back at its position.
                            contactList.set(pos, item);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return item;
        }

        /**
         * Finds the row's contact by reading the id held in the row's txtrowid view and scanning
         * contactList for it.
         */
        public int getRowMemberMessagePositionFromCheckbox(View v) {
            RelativeLayout ln = (RelativeLayout) v.getParent();
            if (ln != null) {
                TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
                if (txtRowNumber != null) {
                    String contactid = txtRowNumber.getText().toString();

                    int i = 0;
                    for (ArghonContact c : contactList) {
                        if (!c.getId().equals(contactid)) {
                            i++;
                        } else {
                            return i;
                        }
                    }
                }
            }

            return 0;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Expands the contact lazily, when its row is first drawn.
            final ArghonContact contact = buildListItem(position);

            // If we weren't given a view, inflate one
            if (itemView == null) {

                viewHolder = new ViewHolder();

                itemView = getLayoutInflater().inflate(R.layout.contact_select_list_item, parent,
                        false);

                // fetch all of the layout elements

                viewHolder.user_image = (ImageView) itemView.findViewById(R.id.user_image);
                viewHolder.txtrowid = (TextView) itemView.findViewById(R.id.txtrowid);
                viewHolder.checkBox = (CheckBox) itemView.findViewById(R.id.checkBox1);

                itemView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) itemView.getTag();
            }

            viewHolder.checkBox.setText(contact.getName());
            viewHolder.txtrowid.setText(contact.getId());
            // With an image URL, it loads the picture using a gender placeholder and the
            // imagecachehours cache time; without one it shows the placeholder alone, and any sex
            // other than "F" gets the man image.
            if (!"".equals(contact.getImageUrl())) {
                if (contact.getSex().equalsIgnoreCase("F")) {
                    UrlImageViewHelper.setUrlDrawable(viewHolder.user_image,
                            contact.getImageUrl(), R.drawable.woman, imagecachehours);
                } else {
                    UrlImageViewHelper.setUrlDrawable(viewHolder.user_image,
                            contact.getImageUrl(), R.drawable.man, imagecachehours);
                }
            } else {
                if (contact.getSex().equalsIgnoreCase("F")) {
                    viewHolder.user_image.setImageResource(R.drawable.woman);
                } else {
                    viewHolder.user_image.setImageResource(R.drawable.man);
                }
            }
            // setChecked does not fire the OnClickListener, so binding a row never alters the
            // model.
            viewHolder.checkBox.setChecked(contact.getChecked());
            // The listener is set again on every bind because the same CheckBox is reused for
            // other contacts.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on click
                    CheckBox cb = (CheckBox) v;
                    int position = getRowMemberMessagePositionFromCheckbox(v);

                    // Writes the tick back to the model, where btnDone_Click and serializeOut read
                    // it.
                    contactList.get(position).setChecked(cb.isChecked());
                }
            });
            return itemView;
        }

        /**
         * Holds one row's views, stored as the row view's tag.
         */
        class ViewHolder {
            ImageView user_image = null;
            TextView txtrowid = null;
            CheckBox checkBox = null;
        }
    }
}
