/*
 * Shows a received chat-session invitation with an optional reply text and lets the user join or
 * decline it through CommunicationActivity.mca.chatSessionManager. On a first start the invitation
 * details come from Intent extras, and after recreation they come from the saved Bundle. Both
 * paths use the same public key constants that onSaveInstanceState writes. Leaving with the back
 * button counts as declining.
 */
package com.valrotec.arghon;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ChatSessionInviter extends ArghonBaseActivity {



    public static int CONTACT_SELECTED = 10;

    /**
     * Keys shared by the launching Intent extras and the saved-state Bundle, so both branches of
     * onCreate read the same names.
     */
    public static String CHAT_SESSION_ID = "chat_session_id";
    public static String CHAT_ALT_SESSION_ID = "altchat_session_id";
    public static String INVITE_MESSAGE = "invitemessage";
    public static String DONE_BUTTON_CAPTION = "done_button_caption";
    public static String IN_CHAT_SESSION = "in_chat_session";

    private String chat_session_id;
    private String alt_chat_session_id;
    private String invitemessage;

    private Button btnJoin;
    private EditText etmessage;

    private String done_button_caption;
    /**
     * When true, the join button is hidden and only declining remains; it is false when the extra
     * or saved value is absent.
     */
    private Boolean insession=false;

    private TextView txtInviteMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatsession_inviter);


        etmessage=(EditText)findViewById(R.id.etmessage);
        btnJoin=(Button)findViewById(R.id.btnJoin);
        txtInviteMessage=(TextView) findViewById(R.id.txtInviteMessage);
        // A saved Bundle takes precedence over the Intent, so the typed reply text, saved under
        // "MESSAGE_TEXT", survives recreation.
        if (savedInstanceState != null) {
            invitemessage = savedInstanceState.getString(INVITE_MESSAGE);
            done_button_caption = savedInstanceState.getString(DONE_BUTTON_CAPTION);
            etmessage.setText(savedInstanceState.getString("MESSAGE_TEXT"));
            chat_session_id = savedInstanceState.getString(CHAT_SESSION_ID);
            alt_chat_session_id = savedInstanceState.getString(CHAT_ALT_SESSION_ID);
            insession = savedInstanceState.getBoolean(IN_CHAT_SESSION,false);
        } else {
            invitemessage = getIntent().getStringExtra(INVITE_MESSAGE);
            done_button_caption = getIntent().getStringExtra(DONE_BUTTON_CAPTION);
            chat_session_id = getIntent().getStringExtra(CHAT_SESSION_ID);
            alt_chat_session_id = getIntent().getStringExtra(CHAT_ALT_SESSION_ID);
            insession = getIntent().getBooleanExtra(IN_CHAT_SESSION,false);
        }
        // A null caption keeps the button text defined in the layout.
        if(done_button_caption!=null)
            btnJoin.setText(done_button_caption);

        if(insession) {
            btnJoin.setVisibility(View.GONE);
        }
        txtInviteMessage.setText(invitemessage);



    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(DONE_BUTTON_CAPTION, done_button_caption);
        savedInstanceState.putString(INVITE_MESSAGE, invitemessage);
        savedInstanceState.putString("MESSAGE_TEXT", etmessage.getText().toString());
        savedInstanceState.putString(CHAT_SESSION_ID, chat_session_id);
        savedInstanceState.putString(CHAT_ALT_SESSION_ID, alt_chat_session_id);
        savedInstanceState.putBoolean(IN_CHAT_SESSION, insession);

    }

    @Override
    public void onBackPressed() {
        // Declining runs before super.onBackPressed, so the "0" response with the typed text is
        // sent; btnDecline_Click also calls finish, so the activity ends either way.
        btnDecline_Click(null);
        super.onBackPressed();


    }

    /**
     * Sends response code "0" with the current reply text and an empty last argument, then closes.
     * It is bound in the layout and also called from onBackPressed with a null view.
     */
    public void btnDecline_Click(View view) {
        CommunicationActivity.mca.chatSessionManager.respondToChatInvite(chat_session_id, "0", etmessage.getText().toString(),"");
        finish();
    }

    public void btnJoin_Click(View view) {
        // The join request runs off the UI thread, and finish() is called from the worker only
        // after joinChatSession returns, so the screen stays open until then.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CommunicationActivity.mca.chatSessionManager.joinChatSession(chat_session_id, etmessage.getText().toString());
                finish();

            }
        }).start();

    }

}
