/*
 * Shows one of seven menu sections, chosen by the "menutype" extra, and returns the picked item to
 * the caller as an activity result. Each item click goes through sendBackResult, which highlights
 * the item and, after 500 ms, sets result 12321 with the item's view id under "resultcode" and
 * finishes. A 15-second timer and the back button close the menu without a choice and set result
 * -1000. killedbyFinish and the static m_Timer tie these exits together, so the timer is cancelled
 * on stop and a self-finish is not repeated.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import utility.General;

public class MenuActivity extends ArghonBaseActivity {
	
	/**
	 * Set just before the activity finishes itself, so onStop can tell that case from the menu
	 * merely being hidden.
	 */
	private boolean killedbyFinish = false; 
	
	private static final String RESULTCODE = "resultcode";
	private static final String MENU_TYPE = "menutype";
	/**
	 * Gives the anonymous callbacks a reference to the activity; inside the TimerTask, this is the
	 * task.
	 */
	private MenuActivity pmenu;
	/**
	 * Static, so one field is shared by every MenuActivity instance; killSyncTimer cancels it.
	 */
	private static Timer m_Timer = null;
	
	/**
	 * Cancels any pending auto-close and nulls the field, so a second call does nothing.
	 */
	public void killSyncTimer() {
		if (m_Timer != null) {
			m_Timer.cancel();
			m_Timer = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it is set before any listener or the timer can run.
		pmenu = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		LinearLayout contactmenu = (LinearLayout)findViewById(R.id.contactmenu);
		LinearLayout mainmenu = (LinearLayout)findViewById(R.id.mainmenu);
		LinearLayout messagehistorymenu = (LinearLayout)findViewById(R.id.messagehistorymenu);
		LinearLayout messagemenu = (LinearLayout)findViewById(R.id.messagemenu);
		LinearLayout settingsmenu = (LinearLayout)findViewById(R.id.settingsmenu);
		LinearLayout meetupmenu = (LinearLayout)findViewById(R.id.meetupmenu);
		LinearLayout contacteditmenu = (LinearLayout)findViewById(R.id.contacteditmenu);

		Intent callerIntent = getIntent();
		// Defaults to 1, the main menu, when the caller passes no extra; any value outside 1 to 7
		// changes no visibility, leaving each section as the layout declares it.
		int menutype = callerIntent.getIntExtra(MENU_TYPE, 1);
		switch (menutype) {
		case 1:
			mainmenu.setVisibility(View.VISIBLE);
			break;
		case 2:
			contactmenu.setVisibility(View.VISIBLE);
			break;
		case 3:
			messagehistorymenu.setVisibility(View.VISIBLE);
			break;
		case 4:
			messagemenu.setVisibility(View.VISIBLE);
			break;
		case 5:
			settingsmenu.setVisibility(View.VISIBLE);
			break;
		case 6:
			meetupmenu.setVisibility(View.VISIBLE);
			break;
		case 7:
			contacteditmenu.setVisibility(View.VISIBLE);
			break;
		}
		
		// Every item id is looked up whatever menutype is, so all of them must exist in
		// activity_menu; a missing id makes findViewById return null and setOnClickListener throw.
		// Each listener reports its own view id.
		findViewById(R.id.save_item).setOnClickListener(new OnClickListener() {	
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.save_item);
		    }
		});	
		findViewById(R.id.cancel_item).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.cancel_item);
		    }
		});	
		findViewById(R.id.delete_item).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.delete_item);
		    }
		});	
		
		findViewById(R.id.connect_arghon_home).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.connect_arghon_home);
		    }
		});	
		
		findViewById(R.id.addeditchannel).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.addeditchannel);
		    }
		});	
		
		
		findViewById(R.id.ApplicationSettings).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.ApplicationSettings);
		    }
		});	
		
		// Reports R.id.ApplicationSettings, so the caller gets one code for both entries, and
		// sendBackResult highlights the ApplicationSettings view rather than this one.
		findViewById(R.id.ApplicationSettings2).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.ApplicationSettings);
		    }
		});	
		
		findViewById(R.id.blockchanneluser).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.blockchanneluser);
		    }
		});	
		
		findViewById(R.id.launchMeeutpAbout).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.launchMeeutpAbout);
		    }
		});	
		
		findViewById(R.id.emailSetupMenu).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.emailSetupMenu);
		    }
		});	
		
		
		findViewById(R.id.ImportContacts).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.ImportContacts);
		    }
		});	
		
		findViewById(R.id.clearwindow2).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.clearwindow2);
		    }
		});	
	
		findViewById(R.id.viewPermission).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.viewPermission);
		    }
		});	
		
		findViewById(R.id.listcoupons).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.listcoupons);
		    }
		});	
		
		
		findViewById(R.id.listtickets).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.listtickets);
		    }
		});	
		
		findViewById(R.id.mapLocation).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.mapLocation);
		    }
		});	
		
		findViewById(R.id.neuron_subscription).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.neuron_subscription);
		    }
		});	
		
		findViewById(R.id.logout).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.logout);
		    }
		});	
		
		findViewById(R.id.managegroups).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.managegroups);
		    }
		});	
		
		findViewById(R.id.managedevice).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.managedevice);
		    }
		});	
		
		findViewById(R.id.messageRemoveImage).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.messageRemoveImage);
		    }
		});	
		
		findViewById(R.id.messageRempveRecipients).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.messageRempveRecipients);
		    }
		});	
		
		findViewById(R.id.messageRemove30days).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.messageRemove30days);
		    }
		});	
		
		findViewById(R.id.messageRemove60days).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.messageRemove60days);
		    }
		});	
		
		findViewById(R.id.mychannel).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.mychannel);
		    }
		});	
		
		findViewById(R.id.onetimeAccessCode).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.onetimeAccessCode);
		    }
		});	
		
		findViewById(R.id.removeCalendaerSync).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.removeCalendaerSync);
		    }
		});	
		
		
		findViewById(R.id.saveSettings).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.saveSettings);
		    }
		});	
		
		findViewById(R.id.userProfile).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.userProfile);
		    }
		});	
		
		findViewById(R.id.updateCreditCard).setOnClickListener(new OnClickListener() {			
			public void onClick(View v) 
		    {	    		
		    	sendBackResult(R.id.updateCreditCard);
		    }
		});	
		
		// close the menu automatically after 15 seconds
		m_Timer = new Timer();
		// Runs on the Timer's own thread after 15000 ms. It sets killedbyFinish before finish so
		// the onStop that follows does not finish again, and returns -1000 with an empty intent,
		// as the back button does.
		m_Timer.schedule(new TimerTask() {
            @Override
            public void run() {
            	killedbyFinish = true;
            	final Intent intent = new Intent();
            	pmenu.setResult(-1000, intent);
		        finish();
            }
      }, 15000);

		
	}
	
	@Override
	public void onBackPressed() {
		final Intent intent = new Intent();
		// Uses the same -1000 code as the timeout, so the caller handles both as a dismissal with
		// no "resultcode" extra.
		pmenu.setResult(-1000, intent);
		super.onBackPressed();
	}
	
	/**
	 * selectItem must be the id of a TextView in this layout because of the cast. The item is
	 * highlighted and shown for 500 ms before the id is returned and the menu finishes.
	 */
	void sendBackResult(final int selectItem)  {
		// Highlighting uses the yellowbg background and dark_grey text so the pick is visible
		// during the delay.
		TextView v = (TextView)findViewById(selectItem);
		v.setBackgroundColor(General.getResourceColor(this, R.color.yellowbg) );
		v.setTextColor(General.getResourceColor(this, R.color.dark_grey));
		v.postDelayed(new Runnable() {
			public void run() {
				final Intent intent = new Intent();
				intent.putExtra(RESULTCODE, selectItem);
				// 12321 marks a real pick; the caller reads the chosen view id from the
				// "resultcode" extra.
				setResult(12321, intent);
				killedbyFinish = true;
		        finish();
			}
		}, 500);
	}
	
	
    @Override
    protected void onStop() {
        super.onStop();
        // The timer is cancelled on every stop, so a menu brought back after being hidden no
        // longer closes itself.
        killSyncTimer();
        // When the stop was not caused by the activity finishing itself, such as the user
        // switching away, the menu finishes here instead of staying in the background.
        if (!killedbyFinish) {
        	finish();
        }
    }

}
