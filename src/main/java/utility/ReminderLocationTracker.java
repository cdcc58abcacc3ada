/*
 * Keeps tracked locations in SharedPreferences under "trackedLocations". Rows are separated by
 * backspace and columns by tabs: id, latitude, longitude, then a message. Startup must run first
 * to set the preferences and context and to load m_listRows, which the other methods read.
 * addTracedLocation appends rows with new ids, removeMonitoredLocation drops rows by id, and
 * findByLatitudeLongitude matches a position against each row and announces the first hit. Each
 * change is written back with commit.
 */
package utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigDecimal;

import com.valrotec.arghon.AnnouncementActivity;

public class ReminderLocationTracker {
	Context m_context = null;
	SharedPreferences m_pref;
	String m_locationdata;
	String columnSplitter = "\t";
	String m_listRows[];

	// Truncates (not rounds) to at most 7 decimal places
	Double Round(Double dbl, int numberOfDigits) {
		Double dbl2 = 0.0;

		if (dbl != null && numberOfDigits >= 0) {
			if (numberOfDigits > 7)
				numberOfDigits = 7;

			// Padding with zeros guarantees enough digits for the substring. For example, 12.34567
			// with 3 digits becomes "12.345", and -1.23456 becomes -1.234, which truncates toward
			// zero. A null value or negative digit count returns 0.0.
			String s = BigDecimal.valueOf(dbl).toPlainString() + "0000000000000";
			s = s.substring(0, s.indexOf(".") + numberOfDigits + 1);
			dbl2 = Double.parseDouble(s);
		}

		return dbl2;
	}

	public void Startup(SharedPreferences pref, Context context) {
		this.m_pref = pref;
		this.m_context = context;
		this.m_locationdata = m_pref.getString("trackedLocations", "");
		m_listRows = this.m_locationdata.split("\b");
	}

	public void removeMonitoredLocation(String id) {
		if (id != null && !"".equals(id)) {

			String locationdata = "";
			Boolean changed = false;
			String colparts[] = null;
			int i = 0;

			if (this.m_locationdata == null) {
				this.m_locationdata = m_pref.getString("trackedLocations", "");
				m_listRows = this.m_locationdata.split("\b");
			}

			// Rebuilds the list without the rows whose first column equals id.
			for (i = 0; i < m_listRows.length; i++) {
				colparts = m_listRows[i].split(this.columnSplitter);
				if (id.equals(colparts[0])) {
					changed = true;
				} else {
					if (locationdata.length() == 0) {
						locationdata = m_listRows[i];
					} else {
						locationdata += "\b" + m_listRows[i];
					}
				}
			}
			// Storage is written only if a row was actually removed.
			if (changed) {
				m_listRows = locationdata.split("\b");
				this.m_locationdata = locationdata;
				SharedPreferences.Editor editor = m_pref.edit();
				editor.putString("trackedLocations", this.m_locationdata);
				editor.commit();
			}
		}

	}

	public void addTracedLocation(String locationdata) {
		if (locationdata != null && !"".equals(locationdata)) {
			String s[] = locationdata.split(this.columnSplitter);
			if (this.m_locationdata == null) {
				this.m_locationdata = m_pref.getString("trackedLocations", "");
			}
			// make sure the id is not already there
			if ("".equals(findId(s[0]))) {
				if ("".equals(this.m_locationdata)) {
					this.m_locationdata = locationdata;
				} else {
					this.m_locationdata = this.m_locationdata + "\b"
							+ locationdata;
				}
				m_listRows = this.m_locationdata.split("\b");
				// Save as permanent data
				SharedPreferences.Editor editor = m_pref.edit();
				editor.putString("trackedLocations", this.m_locationdata);
				editor.commit();
			}
		}
	}

	public String findId(String id) {
		String ret = "";

		if (m_listRows != null && id != "" && id != null) {
			for (int i = 0; i < m_listRows.length; i++) {
				String s[] = m_listRows[i].split(this.columnSplitter);
				if (id.equals(s[0])) {
					ret = id;
					break;
				}
			}
		}
		return ret;
	}

	public void findByLatitudeLongitude(Double latitude, Double longitude) {
		// Splitting an empty string yields one empty row, and the empty-data check keeps that row
		// from being parsed as numbers.
		if (m_listRows != null && latitude != null && longitude != null
				&& !"".equals(this.m_locationdata)) {
			// Both sides are truncated to 3 decimals, so 52.12345 and 52.12399 both match 52.123.
			Double thislat = Round(latitude, 3);
			Double thislong = Round(longitude, 3);

			for (int i = 0; i < m_listRows.length; i++) {
				String s[] = m_listRows[i].split("\t");
				Double lat = Round(Double.parseDouble(s[1]), 3);
				Double lng = Round(Double.parseDouble(s[2]), 3);
				if ((lat.doubleValue() == thislat.doubleValue())
						&& (lng.doubleValue() == thislong.doubleValue())) {
					// The row is removed before the activity starts, so each reminder fires once.
					// The break stops after the first match.
					this.removeMonitoredLocation(s[0]);
					Intent intent = new Intent(this.m_context,
							AnnouncementActivity.class);
					intent.putExtra("message", s[3]);
					intent.putExtra("importance", "1");
					intent.putExtra("alarm_type", "location");
					intent.putExtra("promptmessage", s[3]);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					this.m_context.startActivity(intent);
					break;
				}
			}
		}

	}
}
