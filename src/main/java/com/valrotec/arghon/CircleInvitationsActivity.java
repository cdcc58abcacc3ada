/*
 * Lists pending circle invitations together with shared answers and information notices, merged
 * into one list of CircleInvitation rows. downloadInvitations fetches two XML documents on a
 * worker thread, and loadInviteResult parses them and swaps the shared inviteList on the UI
 * thread. populateLIstView then attaches a fresh adapter over that same list. Row icons accept or
 * reject invitations, delete or open shares, and dismiss notices, then rebuild or close the view.
 * The list survives recreation as serialized strings, and its size is written to the
 * "invitationWaitingCount" preference on destroy and after each invitation response.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import utility.CircleInvitation;
import utility.CustomSwipeRefreshLayout;
import utility.General;
import utility.Request;

public class CircleInvitationsActivity extends ArghonBaseActivity {

    /**
     * Bundle key for the serialized invitation list written in onSaveInstanceState and read in
     * onCreate.
     */
    private static String INVITE_LIST = "inviteList";
    ListView invidelistDisplay;


    private CustomSwipeRefreshLayout swipeLayout;

    /**
     * Last response code and member id passed to sendInviteResponse; the worker thread uses final
     * copies rather than reading these fields.
     */
    private String m_inviteresponse_accept = "0";
    private String m_inviteresponse_memberid = "";
    /**
     * Set to this in onCreate and given as the touch listener to every row, matching the listener
     * set on the ListView.
     */
    CircleInvitationsActivity mca =null;

    /**
     * The one list shared by the adapter, the click handlers and saved state. It is only changed
     * in place (clear, addAll, remove), so an adapter built on it keeps seeing the current
     * contents.
     */
    private List<CircleInvitation> inviteList = new ArrayList<CircleInvitation>();
    //used to prevent multiple refresh requests from being sent in the custom layout
    private long lastRefreshTime=0;

    /**
     * Each entry becomes one string via CircleInvitation.serialize; serializeIn rebuilds the
     * entries from those strings in the same order.
     */
    protected ArrayList<String> serializeOut(){
        ArrayList<String> v=new ArrayList<String>();
        for(CircleInvitation s:inviteList){
            v.add(s.serialize());
        }
        return v;
    }
    /**
     * Replaces the current contents rather than appending to them.
     */
    protected void serializeIn(ArrayList<String> l){
        inviteList.clear();
        for(String s:l){
            inviteList.add(new CircleInvitation(s));
        }
    }

    @Override
    public void onDestroy() {
        // Stores how many rows remain when the screen is destroyed; the count includes share and
        // information rows as well as invitations.
        SharedPreferences.Editor editor = m_pref.edit();
        editor.putInt("invitationWaitingCount", inviteList.size());
        editor.commit();
        super.onDestroy();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mca=this;
        // requestWindowFeature must come before setContentView and setFeatureInt after it for the
        // custom title bar to apply.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.activity_invitations_viewer);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.window_basic_title);
        TextView title=(TextView)findViewById(R.id.textWindowCaption);
        title.setText(R.string.notifications);

        invidelistDisplay=(ListView)findViewById(R.id.lstMessages);

        invidelistDisplay.setOnTouchListener(this);
        swipeLayout=(CustomSwipeRefreshLayout)findViewById(R.id.windowview);
        swipeLayout.setView(invidelistDisplay);
        ArghonAlarmActivity.removeMessageNotifications(this);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull less than 9 units after the last download only stops the spinner. For
                // example, with a download at 100 a pull at 105 gives 5 < 9 and fetches nothing,
                // while a pull at 109 fetches again.
                long curTime=General.getSysIimeOnSeconds();
                if((curTime-lastRefreshTime)<9){
                    swipeLayout.setRefreshing(false);

                }
                else {

                    // The download is posted to the layout's message queue instead of starting
                    // inside the refresh callback.
                    swipeLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            downloadInvitations();
                        }
                    });
                }
            }
        });
        // After recreation the saved rows are shown without contacting the server; a fresh start
        // downloads them.
        if(savedInstanceState!=null) {
            serializeIn((ArrayList<String>)savedInstanceState.getStringArrayList(INVITE_LIST));
            populateLIstView();
        }
        else {
            downloadInvitations();
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putStringArrayList(INVITE_LIST, serializeOut());
    }

    void downloadInvitations() {
        // The timestamp is set when the request starts, so the 9-unit refresh window counts from
        // the request, not from its completion.
        lastRefreshTime=General.getSysIimeOnSeconds();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both requests run one after the other on the same worker, and loadInviteResult
                // is called from it, so parsing also stays off the UI thread.
                final String inviteXML = Request.getInviteMessages(sessionid);
                final String sharedXML = Request.getSharedInformation(sessionid,"displaylist");

                loadInviteResult(inviteXML,sharedXML);

            }
        }).start();
    }

    /**
     * Sends the delete on a worker thread without checking the result; the caller removes the row
     * locally either way.
     */
    private void deleteSharedAnswersInformation(final String sharedAnswerId){

        new Thread(new Runnable() {
            @Override
            public void run() {
                Request.deleteSharedInformation(sessionid, sharedAnswerId);
            };
        }).start();

    }
    /**
     * Fetches the full shared item and hands its raw XML to CommunicationActivity.mca; if that
     * instance is null the response is dropped.
     */
    void downloadCompleteSharedAnswer(final String sharedAnswerId){

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String responseXML=Request.getSharedInformation(sessionid, sharedAnswerId);
                if(CommunicationActivity.mca!=null){
                    CommunicationActivity.mca.loadSharedInformation(responseXML);
                }


            };
        }).start();

    }
    /**
     * Runs on the download worker thread. It stops the spinner first, then either shows the
     * existing list when both responses are null or parses whichever responses are present.
     */
    void loadInviteResult(final String xmlresult,final String sharedXML) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
            }
        });

        // With both responses null the current list is kept; populateLIstView shows a toast if
        // that list is empty.
        if(xmlresult==null&&sharedXML==null) {
            populateLIstView();

        }
        else {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities in server responses from being resolved, where the parser supports it
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {
                }
                DocumentBuilder db = dbf.newDocumentBuilder();
                // The list is replaced only once at least one response exists and parses. Both
                // sources then rebuild it from scratch.
                final List<CircleInvitation> newList = new ArrayList<CircleInvitation>();
                NodeList nl;
                if(xmlresult!=null) {
                    InputSource is = new InputSource(new StringReader(xmlresult));
                    Document doc = db.parse(is);
                    if(doc!=null) {
                        // Invites are walked from last to first and each is inserted at index 0,
                        // which keeps document order: nodes A, B, C give C, then B, C, then A, B,
                        // C.
                        if (null != (nl = doc.getElementsByTagName("invite"))) {
                            for (int i = nl.getLength() - 1; i >= 0; i--) {
                                Element n = (Element) nl.item(i);
                                String id = Request._xmlNodeValue(n, "id");
                                // When the element's own "invite" value is empty, the row is keyed
                                // by memberid instead of id. That key is what row clicks match on
                                // and what invitation responses send.
                                if("".equals(Request._xmlNodeValue(n, "invite"))){
                                    id = Request._xmlNodeValue(n, "memberid");
                                }
                                CircleInvitation m = new CircleInvitation(Request._xmlNodeValue(n, "type"), id,
                                        Request._xmlNodeValue(n, "message"),
                                        Request._xmlNodeValue(n, "created"),
                                        Request._xmlNodeValue(n, "sex"),
                                        Request._xmlNodeValue(n, "stateprovince"),
                                        Request._xmlNodeValue(n, "countryname"),
                                        Request._xmlNodeValue(n, "city"),
                                        Request._xmlNodeValue(n, "imageurl"),
                                        Request._xmlNodeValue(n, "countrycode"),
                                        Request._xmlNodeValue(n, "name"));
                                newList.add(0, m);
                            }
                        }

                    }
                }
                if(sharedXML!=null){
                    InputSource is = new InputSource(new StringReader(sharedXML));
                    Document doc = db.parse(is);
                    if(doc!=null) {
                        if (null != (nl = doc.getElementsByTagName("share"))) {
                            // Shares are walked forward but also inserted at index 0, so they end
                            // up reversed and ahead of all invites: shares S1, S2 after invites A,
                            // B give S2, S1, A, B.
                            for (int i = 0; i <nl.getLength(); i++) {
                                Element n = (Element) nl.item(i);
                                // Share rows reuse the invitation fields: question fills the
                                // message, sender the name, senderimageurl the image, and the
                                // share id goes where invites keep the member id.
                                CircleInvitation m = new CircleInvitation(Request._xmlNodeValue(n, "type"), Request._xmlNodeValue(n, "id"),
                                        Request._xmlNodeValue(n, "question"),
                                        Request._xmlNodeValue(n, "created"),
                                        Request._xmlNodeValue(n, "sex"),
                                        Request._xmlNodeValue(n, "stateprovince"),
                                        Request._xmlNodeValue(n, "countryname"),
                                        Request._xmlNodeValue(n, "city"),
                                        Request._xmlNodeValue(n, "senderimageurl"),
                                        Request._xmlNodeValue(n, "countrycode"),
                                        Request._xmlNodeValue(n, "sender"));
                                newList.add(0, m);
                            }
                        }

                    }
                }


                // The swap is posted to the UI thread because the adapter reads inviteList there;
                // a parse exception skips it and leaves the old list in place.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        inviteList.clear();
                        inviteList.addAll(newList);
                        if (invidelistDisplay.getAdapter() != null) {
                            ((ArrayAdapter<?>) invidelistDisplay.getAdapter()).notifyDataSetChanged();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Posted after the swap from the same thread, so it runs after it and the new adapter
            // sees the replaced list; it also runs after a parse exception.
            populateLIstView();

        }

    }
    /**
     * Builds a new adapter over inviteList each time instead of notifying the old one. It also
     * stops the spinner and shows a toast when the list is empty.
     */
    private  void populateLIstView(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                swipeLayout.setRefreshing(false);
                if(inviteList.size()==0){
                    ShowToastMessageLong(R.string.no_share_messages);
                }

                ArrayAdapter<CircleInvitation> adapter = new InviteMessageListAdapter();
                invidelistDisplay.setAdapter( adapter);
            }
        });
    }
    /**
     * Accept maps to "2" and reject to "0". Both values are kept in fields and copied for the
     * worker thread when it is started.
     */
    void sendInviteResponse(String memberid, Boolean accept){
        m_inviteresponse_accept=(accept?"2":"0");
        m_inviteresponse_memberid=memberid;
        final String responseAccept=m_inviteresponse_accept;
        final String responseMemberid=m_inviteresponse_memberid;
        // The worker hides the progress dialog once the request returns; the server's reply is not
        // inspected.
        showProgressDialog(getResources().getString(R.string.synchronizing));
        new Thread(new Runnable(){
            @Override
            public void run() {
                Request.sendInviteResponse(sessionid,responseMemberid,responseAccept);
                HideProgressDialog();

            }
        }).start();

    }

    /**
     * A left-to-right swipe closes the screen with a slide-out animation.
     */
    @Override
    public void onSwipeLeftToRight(View v) {
        finish();
        slideoutOnRightSide();
    }

    // *** List of invitations and shared messages *************************************************************************************************

    private class InviteMessageListAdapter extends ArrayAdapter<CircleInvitation> {

        /**
         * Backed directly by inviteList, so removals from that list appear in this adapter.
         */
        public InviteMessageListAdapter() {
            super(CircleInvitationsActivity.this, R.layout.invitelist_item,
                    inviteList);
        }
        /**
         * Finds a row's list index by reading its txtrowid text and comparing it with getMemberid
         * in list order. The first match wins, so duplicate ids resolve to the earlier row; no
         * match, or a null view, gives 0.
         */
        public int getRowMemberMessagePositionByLayoutRow(View convertView){
            int position=0;
            RelativeLayout ln=((RelativeLayout)convertView);
            if(ln!=null){
                TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
                if(txtRowNumber!=null){
                    String memberid = txtRowNumber.getText().toString();
                    for (CircleInvitation c: inviteList) {
                        if(!c.getMemberid().equals(memberid)) {
                            position++;
                        }
                        else
                            return position;
                    }
                }
            }
            return 0;
        }

        /**
         * The same lookup, but it starts from a view inside the row and takes that view's
         * grandparent as the row's RelativeLayout. This depends on the image and icons sitting two
         * levels below the row root in invitelist_item.
         */
        public int getRowMemberMessagePositionByLayout(View convertView){
            int position=0;
            RelativeLayout ln=((RelativeLayout)convertView.getParent().getParent());
            if(ln!=null){
                TextView txtRowNumber = (TextView) ln.findViewById(R.id.txtrowid);
                if(txtRowNumber!=null){
                    String memberid = txtRowNumber.getText().toString();
                    for (CircleInvitation c: inviteList) {
                        if(!c.getMemberid().equals(memberid)) {
                            position++;
                        }
                        else
                            return position;
                    }
                }
            }
            return 0;
        }



        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The row writes the member id into txtrowid so that click handlers can find the item
            // again by id instead of relying on a recycled view's position.
            CircleInvitation invitation = inviteList.get(position);

            // Make sure we have a view to work with (may have been given null)
            View itemView = convertView;
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(
                        R.layout.invitelist_item, parent, false);
            }

            CircleImageView user_image = (CircleImageView)itemView.findViewById(R.id.user_image);
            TextView txtusername = (TextView) itemView
                    .findViewById(R.id.txtusername);
            TextView txtMessage = (TextView) itemView.findViewById(R.id.txtMessage);
            TextView txttimestamp = (TextView) itemView.findViewById(R.id.txttimestamp);
            TextView txtrowid = (TextView) itemView.findViewById(R.id.txtrowid);
            TextView txtCityState=(TextView)itemView.findViewById(R.id.txtCityState);



            txtusername.setText(invitation.getName());
            // Message text is rendered as HTML, here and in the notice toast.
            txtMessage.setText(Html.fromHtml(invitation.getMessage(), null, null));

            txttimestamp.setText(", "+ invitation.getTimestamp());
            txtrowid.setText(invitation.getMemberid());
            txtCityState.setText(invitation.getCity()+", "+invitation.getStateProvince()+" "+ invitation.getCountryCode());


            final ImageView  txtrejectinvite = (ImageView) itemView.findViewById(R.id.txtrejectinvite);
            final ImageView txtacceptinvite = (ImageView) itemView.findViewById(R.id.txtacceptinvite);

            // Only invitations show the accept icon; shares and notices show just the reject icon.
            if("invite".equals(invitation.getType())) {
                txtacceptinvite.setImageResource(R.drawable.add_people_gray);
                txtacceptinvite.setVisibility(View.VISIBLE);
            }
            else{
                txtacceptinvite.setVisibility(View.GONE);
            }

            if("".equals(invitation.getMessage()))
                txtMessage.setVisibility(View.GONE);
            else
                txtMessage.setVisibility(View.VISIBLE);


            // With an image URL, the picture loads through UrlImageViewHelper with a placeholder
            // chosen by sex, and tapping it opens LargeImageActivity. Without a URL the
            // placeholder is set directly and the old click listener is cleared, because recycled
            // rows keep earlier listeners.
            if (!"".equals(invitation.getImageUrl())) {
                if(invitation.getSex().equalsIgnoreCase("F"))
                    UrlImageViewHelper.setUrlDrawable(user_image, invitation.getImageUrl(), R.drawable.woman,imagecachehours);
                else
                    UrlImageViewHelper.setUrlDrawable(user_image, invitation.getImageUrl(), R.drawable.man,imagecachehours);

                user_image.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final CircleInvitation m = inviteList
                                .get(getRowMemberMessagePositionByLayout(v));

                        if (m != null) {
                            Intent i = new Intent(getApplicationContext(),
                                    LargeImageActivity.class);
                            i.putExtra(LargeImageActivity.IMAGE_URL,
                                    m.getImageUrl());
                            i.putExtra(LargeImageActivity.IMAGE_CAPTION,
                                    m.getName());
                            startActivity(i);

                        }

                    }
                });

            }
            else{
                user_image.setOnClickListener(null);
                user_image.setClickable(false);
                if(invitation.getSex().equalsIgnoreCase("F"))
                    user_image.setImageResource(R.drawable.woman);
                else
                    user_image.setImageResource(R.drawable.man);

            }
            // Reject sends response "0" for an invitation and updates the waiting count, deletes a
            // share on the server, or just drops a notice. Any other type removes nothing but
            // still refreshes the list.
            txtrejectinvite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position=getRowMemberMessagePositionByLayout(v);
                    final CircleInvitation m = inviteList.get(position);

                    if (m != null) {
                        if("invite".equals(m.getType())) {
                            sendInviteResponse(m.getMemberid(), false);
                            inviteList.remove(position);

                            SharedPreferences.Editor editor = m_pref.edit();
                            editor.putInt("invitationWaitingCount", inviteList.size());
                            editor.commit();
                        }
                        else if("share".equals(m.getType())){
                            deleteSharedAnswersInformation(m.getMemberid());
                            inviteList.remove(position);
                        }
                        else if("information".equals(m.getType())){
                            inviteList.remove(position);
                        }
                        // An emptied list closes the screen; otherwise a new adapter is attached.
                        if(inviteList.size()==0) {
                            finish();
                        }
                        else {
                            populateLIstView();
                        }
                    }

                }
            });
            // Tapping the row body opens a share by downloading it and closing, or shows a
            // notice's text as a toast; invitations ignore row taps.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position=getRowMemberMessagePositionByLayoutRow(v);
                    final CircleInvitation m = inviteList.get(position);

                    if (m != null) {
                        if("share".equals(m.getType())){
                            downloadCompleteSharedAnswer(m.getMemberid());
                            finish();
                        }
                        else if("information".equals(m.getType())){
                            ShowToastMessageLong(Html.fromHtml(m.getMessage(), null, null).toString());
                        }

                    }

                }
            });
            // Accept sends "2", shows the confirmation with the member name in place of XXX, and
            // removes the row. On a share it opens it like a row tap and returns early, skipping
            // the list refresh below.
            txtacceptinvite.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position=getRowMemberMessagePositionByLayout(v);
                    final CircleInvitation m = inviteList.get(position);
                    if (m != null) {
                        if("invite".equals(m.getType())) {
                            sendInviteResponse(m.getMemberid(), true);
                            ShowToastMessage(getResources().getString(R.string.part_of_circle).replace("XXX", m.getName()));
                            inviteList.remove(position);
                            SharedPreferences.Editor editor = m_pref.edit();
                            editor.putInt("invitationWaitingCount", inviteList.size());
                            editor.commit();
                        }
                        else if ("share".equals(m.getType())){
                            downloadCompleteSharedAnswer(m.getMemberid());
                            finish();
                            return;
                        }
                        if(inviteList.size()==0) {
                            finish();
                        }
                        else {
                            populateLIstView();
                        }
                    }

                }
            });


            // Touches on each row reach the same listener as the ListView.
            itemView.setOnTouchListener(mca);
            return itemView;
        }

    }

}
