/*
 * Collects a department name and floor or aisle number, reads the current GPS position, and
 * returns "lat,lon;floor;name" to MapBuildingActivity under result code DEPARTMENT_SELECTED. When
 * editing, the passed entry prefills the two text fields, but the position is always read fresh on
 * save.
 */
package com.valrotec.arghon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import utility.GPSTracker;

public class MapBuildingDepartment extends ArghonBaseActivity {
	public static int DEPARTMENT_SELECTED = 5;
	private EditText txtDepartmentName;
	private EditText txtFloorIsleNumber;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Typed text is kept across a rotation; onCreate then restores it and skips the intent
	    // prefill.
	    outState.putString("floor_islenumber", txtFloorIsleNumber.getText().toString());
	    outState.putString("department_name", txtDepartmentName.getText().toString());
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_building_dept_isle);
		txtDepartmentName = (EditText) findViewById(R.id.txtDepartmentName);
		txtFloorIsleNumber = (EditText) findViewById(R.id.txtFloorIsleNumber);
		
		if (savedInstanceState != null) {
			txtFloorIsleNumber.setText(savedInstanceState.getString("floor_islenumber"));
			txtDepartmentName.setText(savedInstanceState.getString("department_name"));
		}
else {
	String s = getIntent().getStringExtra("coordinate");
	if (s != null) {
		String[] fields = s.split(";");
		// Fields 1 and 2 are floor and name; field 0, the old position, is not reused.
		txtFloorIsleNumber.setText(fields[1]);
		txtDepartmentName.setText(fields[2]);
	
}
}
	}
	public void btnMapit_Click(View v) {
		GPSTracker gps = GPSTracker.createGPS(this);
		String lat = gps.getLatitudeString();
		String lon = gps.getLongitudeString();
		// Requiring a name also keeps the third field present, because split drops trailing empty
		// strings and the list adapter reads index 2.
		if ("".equals(txtDepartmentName.getText().toString())) {
			ShowOkMesage(getResources().getString(R.string.department_Aisle_name_required));
			return;
		}

		Intent intent = new Intent();
		intent.putExtra("coordinate", lat + "," + lon + ";" + txtFloorIsleNumber.getText().toString() +";" + txtDepartmentName.getText().toString());
		setResult(DEPARTMENT_SELECTED, intent);
		finish();  
	}
}
