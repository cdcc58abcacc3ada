/*
 * Edits one ContactGroup received as a serialized string in the GROUP extra and returns it,
 * re-serialized, with result code 3. displayContactinfo copies the group into the widgets and
 * readContactInfo copies the widgets back into it. readContactInfo runs before saving and before
 * instance state is stored, so typed changes survive recreation. Cancel finishes without a result.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import utility.ContactGroup;

public class ContactGroupEditActivity extends ArghonBaseActivity {
	private static String GROUP="group";
	/**
	 * Must equal the value ContactGroupActivity checks for a saved edit.
	 */
	private static int GROUP_ADDED	=3;
	
	/**
	 * A copy rebuilt from the serialized extra, so changes reach the list screen only through the
	 * result intent.
	 */
	private ContactGroup editedgroup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_group_edit);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.contacts_edit_window_title);

		TextView txtSaveGroup = (TextView) findViewById(R.id.txtsaveContact);
		TextView txtCancel = (TextView) findViewById(R.id.txtcancelEdit);
		TextView windowcaption = (TextView) findViewById(R.id.textWindowCaption);
		
		windowcaption.setText(R.string.editgroup);
		txtSaveGroup.setText(R.string.save);
		
		txtSaveGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	saveGroupt();
            }
        }); 
		txtCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
		
		// Saved state is preferred over the extra, so edits made before recreation are not lost to
		// the original values.
		if (savedInstanceState != null) {
			editedgroup=new ContactGroup(savedInstanceState.getString(GROUP));
		}else{
			editedgroup=new ContactGroup((String)(getIntent().getStringExtra(GROUP)));
		}
		displayContactinfo();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Widget values are read first so the saved string holds the current edits, not the values
		// the screen opened with.
		readContactInfo();
		savedInstanceState.putString(GROUP,editedgroup.serialize());
	}
	
    public void saveGroupt(){
    	readContactInfo();
    	// Only an exactly empty name is refused; the screen stays open with a toast, and a name of
    	// spaces is accepted.
    	if(editedgroup.getName().equals("")){
    		ShowToastMessage(getResources().getString(R.string.groupnamerequired));
    	}else{
	    	Intent intent = new Intent();
	    	intent.putExtra(GROUP, editedgroup.serialize());
	    	// The custom result code 3 is what marks a save; cancel leaves the default cancelled
	    	// result.
	    	setResult(GROUP_ADDED, intent);
			finish();
    	}
    }
	 
    
	void displayContactinfo() {
		EditText txtgroupname=(EditText)findViewById(R.id.txtgroupname);
		RadioButton rbNoCalendaraccess=(RadioButton)findViewById(R.id.rbNoCalendaraccess);
		RadioButton rbPartialCalendaraccess=(RadioButton)findViewById(R.id.rbPartialCalendaraccess);
		RadioButton rbFullCalendaraccess=(RadioButton)findViewById(R.id.rbFullCalendaraccess);
		CheckBox cbCansendmessage=(CheckBox)findViewById(R.id.cbCansendmessage);
		CheckBox cbCansetappointments=(CheckBox)findViewById(R.id.cbCansetappointments);
	
		txtgroupname.setText(editedgroup.getName());
		cbCansendmessage.setChecked("1".equals(editedgroup.getEnablemessages()));
		cbCansetappointments.setChecked("1".equals(editedgroup.getAppointments()));
		
		// Calendar access is "N", "P" or "F"; any other value leaves all three buttons unchecked.
		rbNoCalendaraccess.setChecked("N".equals(editedgroup.getCalendaraccess()));
		rbPartialCalendaraccess.setChecked("P".equals(editedgroup.getCalendaraccess()));
		rbFullCalendaraccess.setChecked("F".equals(editedgroup.getCalendaraccess()));
	}
   
    void readContactInfo(){
    	EditText txtgroupname=(EditText)findViewById(R.id.txtgroupname);
    	RadioButton rbNoCalendaraccess=(RadioButton)findViewById(R.id.rbNoCalendaraccess);
		RadioButton rbFullCalendaraccess=(RadioButton)findViewById(R.id.rbFullCalendaraccess);
		CheckBox cbCansendmessage=(CheckBox)findViewById(R.id.cbCansendmessage);
		CheckBox cbCansetappointments=(CheckBox)findViewById(R.id.cbCansetappointments);
		
		editedgroup.setName(txtgroupname.getText().toString());
		
		// Partial is the fallback, so when no button is checked the group is saved as "P".
		if(rbNoCalendaraccess.isChecked()){
			editedgroup.setCalendaraccess("N");
		}else if(rbFullCalendaraccess.isChecked()){
			editedgroup.setCalendaraccess("F");
		}else{
			editedgroup.setCalendaraccess("P");
		}
		// Checkbox states map to "1"/"0", the same encoding displayContactinfo reads back.
		editedgroup.setEnablemessages(cbCansendmessage.isChecked()?"1":"0");
		editedgroup.setAppointments(cbCansetappointments.isChecked()?"1":"0");
    }
}
