/*
 * Records GPS positions for the four corners of a building and keeps a list of department entries,
 * then hands both back to the calling activity. The corner strings and the department list are
 * fields shared by the click handlers, the result callback, the list adapter and displayInfo,
 * which redraws everything after each change. Department entries are created or edited in
 * MapBuildingDepartment, and editrowPos tells onActivityResult whether a returned entry is
 * appended or replaces a row. State is restored from the saved bundle when there is one, otherwise
 * from the launching intent.
 */
package com.valrotec.arghon;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import utility.GPSTracker;

public class MapBuildingActivity extends ArghonBaseActivity {
	/**
	 * Returned as the result code by saveAndExit in place of the platform's RESULT_OK.
	 */
	public static int BUILDING_MAP_COMPLETED = 9;
	RadioButton radioFrontLeft;
	RadioButton radioFrontRight;
	RadioButton radioRearLeft;
	RadioButton radioRearRight;
	/**
	 * Each corner holds "lat,lon" once mapped; the empty string means not yet mapped, and
	 * saveAndExit, displayInfo and onBackPressed all test for it.
	 */
	private String sfrontLeft = "";
	private String sfrontRight = "";
	private String srearLeft = "";
	private String srearRight = "";
	/**
	 * Each entry is "lat,lon;floor;name" as built by MapBuildingDepartment; the adapter reads
	 * fields 0 and 2.
	 */
	private ArrayList<String> departments = new ArrayList<String>();
	/**
	 * -1 means the next department result is appended; any other value is the index of the row
	 * being edited.
	 */
	private int editrowPos = -1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_map_building);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.contacts_edit_window_title);
		TextView title = (TextView) findViewById(R.id.textWindowCaption);
		TextView textSave = (TextView) findViewById(R.id.txtsaveContact);
		TextView textCancel = (TextView) findViewById(R.id.txtcancelEdit);
		title.setText(R.string.mapInsideBuildingtitle);
		


		textCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		textSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveAndExit();
			}
		});
		radioFrontRight = (RadioButton) findViewById(R.id.radioFrontRight);
		radioFrontLeft = (RadioButton) findViewById(R.id.radioFrontLeft);
		radioRearLeft = (RadioButton) findViewById(R.id.radioRearLeft);
		radioRearRight = (RadioButton) findViewById(R.id.radioRearRight);
		// Preselected so that a first tap on the map button fills the front-right corner.
		radioFrontRight.setChecked(true);

		// The saved bundle takes precedence over the intent so a rotation keeps unsaved edits
		// instead of reloading the caller's values.
		if (savedInstanceState != null) {
			departments = savedInstanceState.getStringArrayList("departments");
			sfrontRight = savedInstanceState.getString("sfrontRight");
			sfrontLeft = savedInstanceState.getString("sfrontLeft");
			srearLeft = savedInstanceState.getString("srearLeft");
			srearRight = savedInstanceState.getString("srearRight");
			editrowPos = savedInstanceState.getInt("editrowPos", -1);
		}
		else {
			String s = getIntent().getStringExtra("coordinates");
			if (s != null && !"".equals(s)) {
				String[] cord = s.split(";");
				// Only a string with exactly four parts, in the order front right, front left,
				// rear left, rear right, is accepted; otherwise the corners stay empty and the
				// department list from the intent is ignored too.
				if (cord.length == 4) {
					sfrontRight = cord[0];
					sfrontLeft = cord[1];
					srearLeft = cord[2];
					srearRight = cord[3];
					departments = getIntent().getStringArrayListExtra(
							"departments");
				}
			}
		}
		displayInfo();
	}
	public boolean saveAndExit(){
		// All four corners are required before returning; departments are optional.
		if( "".equals(sfrontRight) || "".equals(sfrontLeft) || "".equals(srearLeft) || "".equals(srearRight)) {
			ShowOkMesage(getResources().getString(R.string.you_did_not_map_all_corners));
			return false;
		}
		Intent intent = new Intent();
		// Joined in the same order onCreate splits them, e.g. "1,2;3,4;5,6;7,8" gives front right
		// 1,2 and rear right 7,8.
		intent.putExtra("coordinates", sfrontRight + ";" + sfrontLeft + ";" + srearLeft +";" + srearRight  );
		intent.putStringArrayListExtra("departments", departments);
		setResult(BUILDING_MAP_COMPLETED, intent);
		finish();
		return true;
	}

	public void btnMap_dept_Click(View v) {
		// Reset so the new department is appended rather than overwriting a row left selected by
		// an earlier tap.
		editrowPos = -1;
		Intent intent = new Intent(getApplicationContext(),
				MapBuildingDepartment.class);
		startActivityForResult(intent, 0);
	}

	public void btnMapit_Click(View v) {
		GPSTracker gps = GPSTracker.createGPS(this);
		String lat = gps.getLatitudeString();
		String lon = gps.getLongitudeString();

		// The reading goes to whichever corner is checked; mapping the same corner again
		// overwrites its earlier value.
		if (radioFrontRight.isChecked()) {
			sfrontRight = lat + "," + lon;
		} else if (radioFrontLeft.isChecked()) {
			sfrontLeft = lat + "," + lon;
		} else if (radioRearLeft.isChecked()) {
			srearLeft = lat + "," + lon;
		} else if (radioRearRight.isChecked()) {
			srearRight = lat + "," + lon;
		}
		displayInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code, such as a back press in the child, leaves the list unchanged; the
		// request code is not checked.
		if (resultCode == MapBuildingDepartment.DEPARTMENT_SELECTED) {
			String coordinate = data.getStringExtra("coordinate");
			// -1 appends; a row index set by the tap handler replaces that entry in place.
			if (editrowPos == -1) {
				departments.add(coordinate);
			} else {
				departments.set(editrowPos, coordinate);
			}
			displayInfo();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	    // Written under the same keys onCreate reads back, so every restored field round-trips.
	    outState.putStringArrayList("departments", departments);
	    outState.putString("sfrontRight", sfrontRight);
	    outState.putString("sfrontLeft", sfrontLeft);
	    outState.putString("srearLeft", srearLeft);
	    outState.putString("srearRight", srearRight);
	    outState.putInt("editrowPos", editrowPos);
	}

	public void displayInfo() {
		String str = "";
		if (!"".equals(sfrontRight)) {
			str += getResources().getString(R.string.frontright) + sfrontRight
					+ "<br/>";
		}
		if (!"".equals(sfrontLeft)) {
			str += getResources().getString(R.string.froltleft) + sfrontLeft
					+ "<br/>";
		}
		if (!"".equals(srearLeft)) {
			str += getResources().getString(R.string.rearleft) + srearLeft
					+ "<br/>";
		}
		if (!"".equals(srearRight)) {
			str += getResources().getString(R.string.rearright) + srearRight
					+ "<br/>";
		}
		// Each corner line ends with "<br/>" (5 characters), and the last one is cut so no
		// trailing break shows, e.g. a 30-character string becomes 25.
		if (str.length() > 10) {
			str = str.substring(0, str.length() - 5);
		}
		TextView txtMapitInfo = (TextView) findViewById(R.id.txtMapitInfo);
		txtMapitInfo.setText(Html.fromHtml(str));
		
		// A fresh adapter over the shared departments list is built on each call, so adds, edits
		// and deletes appear once displayInfo runs.
		ArrayAdapter<String> adapter = new MapListAdapter();
		ListView list = (ListView) findViewById(R.id.lstDepartments);
		list.setAdapter(adapter);
	}
	@Override
	public void onBackPressed() {
		// check if not empty prompt for save
		if("".equals(sfrontRight) &&	"".equals(sfrontLeft) &&	"".equals(srearLeft) &&	"".equals(srearRight)){
			// With no corners mapped the activity closes without a prompt, even if departments
			// were added.
			super.onBackPressed();
			return;
		}
			// Once any corner is mapped, leaving asks first; Yes goes through saveAndExit, which
			// stays open with a message if a corner is still missing, and No discards everything.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setMessage(R.string.do_you_want_to_save_changes);
			builder.setPositiveButton(
					getResources().getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//save and exit
							saveAndExit();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			

	}

	private class MapListAdapter extends ArrayAdapter<String> {
		public MapListAdapter() {
			super(MapBuildingActivity.this, R.layout.list_item__no_separator,
					departments);
		}


		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			String s = departments.get(position);
			// The split gives [lat,lon, floor, name]; the row shows the name with the location
			// beside it.
			final String[] data = s.split(";");
			if (view == null)
				view = getLayoutInflater().inflate(
						R.layout.list_item__no_separator, parent, false);
			TextView txttext = (TextView) view.findViewById(R.id.txttext);
			TextView txtexternal_command = (TextView) view
					.findViewById(R.id.txtexternal_command);
			txttext.setText(data[2]);
			txtexternal_command.setText(data[0]);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					// The tapped row is the one edited or deleted.
					editrowPos = position;

						// An edit result comes back through onActivityResult, which uses
						// editrowPos to replace this row rather than append.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MapBuildingActivity.this);
						builder.setTitle(R.string.app_name);
						builder.setMessage(R.string.prompt_edit_delete_department);
						builder.setPositiveButton("Edit",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// edit
										Intent intent = new Intent(
												getApplicationContext(),
												MapBuildingDepartment.class);
										// The current entry is passed so the department screen can
										// prefill its floor and name.
										intent.putExtra("coordinate", departments.get(editrowPos));
										startActivityForResult(intent, 0);
										dialog.cancel();
									}
								});
						builder.setNegativeButton("Delete",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										// Removing shifts later rows up, so the list is rebuilt at
										// once to rebind the positions captured by the click
										// handlers.
										departments.remove(editrowPos);
										displayInfo();
									}
								});
						AlertDialog alert = builder.create();
						alert.show();

				}
			});

			return view;
		}
	}
}
