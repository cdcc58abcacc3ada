package utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import com.valrotec.arghon.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the screens: screen flags, dates, text search, sounds, images, numbers
 * and device/network information. Every method is safe to call with null text.
 */
public class General {

	/** True while the splash screen is showing. */
	public static boolean InsideSplashScreen = false;
	/** True while the main communication screen is up. */
	public static boolean InsideCommScreen = false;
	/** True while one of the message screens is in front. */
	public static boolean InsideMessageScreen = false;

	private static final Random random = new Random();

	// How long the synchronous image downloads wait before giving up
	private static final long IMAGE_WAIT_MILLISECONDS = 10 * 1000;

	/**
	 * Text codes of emoticons 1 to 24, in button order (index 0 unused). 12 and 16 share a code, so
	 * both come back as emoticon 12.
	 */
	private static final String[] EMOJI_CODES = { "",
		"o:-)", ":'-(", "B-)", ":-|", "o_O", ":-/", "8-P", ":-(", ">:-(", ":-D", ":-)", ";-P",
		":-P", "X-P;", ">:-O", ";-P", "8-D", ";-D", "o.o", ":-o", ":-S", ":-X", ";-)", "<3" };

	// ------------------------------------------------------------------ text

	public static String notNullString(String s) {
		if (s == null)
			return "";
		return s;
	}

	/**
	 * Same escaping as Request.xmlEncode; null gives "".
	 */
	public static String xmlEncode(String s) {
		return Request.xmlEncode(s);
	}

	/**
	 * Inserts ins into text at pos. A position outside the text is moved to the nearest end.
	 */
	public static String insert(String text, String ins, int pos) {
		text = notNullString(text);
		ins = notNullString(ins);
		if (pos < 0)
			pos = 0;
		if (pos > text.length())
			pos = text.length();
		return text.substring(0, pos) + ins + text.substring(pos);
	}

	/**
	 * Picks one line at random from newline-separated choices. Blank lines are skipped.
	 */
	public static String getRandomMessage(String choices) {
		ArrayList<String> lines = new ArrayList<String>();
		for (String s : notNullString(choices).split("\n")) {
			if (s.trim().length() > 0)
				lines.add(s.trim());
		}
		if (lines.isEmpty())
			return "";
		return lines.get(random.nextInt(lines.size()));
	}

	/**
	 * The first whole number in the text, e.g. 15 for "in 15 minutes". 0 when there is none.
	 */
	public static int extractInteger(String text) {
		Matcher m = Pattern.compile("-?\\d+").matcher(notNullString(text));
		if (m.find()) {
			try {
				return Integer.parseInt(m.group());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Works like JavaScript's encodeURIComponent: UTF-8 percent-encoding with spaces as %20.
	 */
	public static String encodeURIComponent(String s) {
		if (s == null)
			return "";
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return s;
		}
	}

	/**
	 * Works like JavaScript's decodeURIComponent: a '+' stays a '+'. Text that is not validly
	 * encoded is returned unchanged.
	 */
	public static String decodeURIComponent(String s) {
		if (s == null)
			return "";
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/**
	 * Plain text for speech and marker titles: scripts, styles and tags are dropped, line breaks
	 * and block ends become spaces, the common entities are decoded and white space is collapsed.
	 */
	public static String cleanupTextForSpeach(String text) {
		if (text == null)
			return "";
		String s = text;
		s = s.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ");
		s = s.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</li\\s*>|</tr\\s*>|</h[1-6]\\s*>", " ");
		s = s.replaceAll("<[^>]*>", "");
		s = decodeEntities(s);
		s = s.replaceAll("\\s+", " ");
		return s.trim();
	}

	private static String decodeEntities(String s) {
		Matcher m = Pattern.compile("&#(x?)([0-9a-fA-F]+);").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String replacement;
			try {
				int code = Integer.parseInt(m.group(2), "x".equalsIgnoreCase(m.group(1)) ? 16 : 10);
				replacement = new String(Character.toChars(code));
			} catch (Exception e) {
				replacement = m.group();
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		// &amp; goes last so that "&amp;lt;" becomes "&lt;" and not "<"
		return sb.toString().replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
				.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ------------------------------------------------------------------ emoticons

	/**
	 * Text inserted for emoji button n. 1 to 24 use the emoticon text codes; other numbers use
	 * "[emoticonN]". Both forms are turned back into images by replaceEmoji.
	 */
	public static String getEmojiText(int emojiId) {
		if (emojiId >= 1 && emojiId < EMOJI_CODES.length)
			return " " + EMOJI_CODES[emojiId] + " ";
		return " [emoticon" + emojiId + "] ";
	}

	/**
	 * Replaces emoticon codes with &lt;img src="emoticonN.png"/&gt; for Html.fromHtml and
	 * HtmlEmoticonImageHelper. A text code counts only as a separate word (white space, a tag or
	 * the ends of the text around it), so "photo.org" keeps its "o.o". The XML-escaped form of a
	 * code is recognised too.
	 */
	public static String replaceEmoji(String message) {
		if (message == null)
			return "";
		String s = message.replaceAll("\\[emoticon(\\d+)\\]", "<img src=\"emoticon$1.png\"/>");

		// Longer codes first, so that ">:-(" is not taken for ":-("
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 1; i < EMOJI_CODES.length; i++) {
			int j = 0;
			while (j < order.size() && EMOJI_CODES[order.get(j)].length() >= EMOJI_CODES[i].length())
				j++;
			order.add(j, i);
		}
		for (Integer n : order) {
			String code = EMOJI_CODES[n];
			String img = "<img src=\"emoticon" + n + ".png\"/>";
			s = replaceEmojiCode(s, code, img);
			String encoded = Request.xmlEncode(code);
			if (!encoded.equals(code))
				s = replaceEmojiCode(s, encoded, img);
		}
		return s;
	}

	private static String replaceEmojiCode(String s, String code, String img) {
		Pattern p = Pattern.compile("(^|[\\s>])" + Pattern.quote(code) + "(?=$|[\\s<])");
		return p.matcher(s).replaceAll("$1" + Matcher.quoteReplacement(img));
	}

	// ------------------------------------------------------------------ word search

	/**
	 * Offset in text of the earliest of the alternatives (separated by '|' or new lines), matched
	 * as whole words and ignoring case. -1 when none is found.
	 */
	public static int FindStringOffset(String text, String alternatives) {
		int[] found = findAlternative(text, alternatives, 0);
		return (found == null) ? -1 : found[0];
	}

	/**
	 * The text matched by FindStringOffset, as written in text; "" when none is found.
	 */
	public static String FindString(String text, String alternatives) {
		int[] found = findAlternative(text, alternatives, 0);
		return (found == null) ? "" : text.substring(found[0], found[0] + found[1]);
	}

	/**
	 * True when one of the alternatives occurs in text. A backspace ("\b") splits the list into
	 * groups that must all occur in that order, e.g. "arghon|argon\bwho is|what is" needs the name
	 * first and a question after it.
	 */
	public static boolean FindOneString(String text, String names) {
		if (text == null || names == null || names.length() == 0)
			return false;
		int from = 0;
		for (String group : names.split("\b")) {
			if (group.trim().length() == 0)
				continue;
			int[] found = findAlternative(text, group, from);
			if (found == null)
				return false;
			from = found[0] + found[1];
		}
		return true;
	}

	// Returns {offset, length} of the earliest alternative found at or after from, or null.
	private static int[] findAlternative(String text, String alternatives, int from) {
		if (text == null || alternatives == null)
			return null;
		int[] best = null;
		for (String alt : alternatives.split("[|\n]")) {
			if (alt.trim().length() == 0)
				continue;
			int pos = findWord(text, alt, from);
			if (pos != -1 && (best == null || pos < best[0]))
				best = new int[] { pos, alt.length() };
		}
		return best;
	}

	private static int findWord(String text, String word, int from) {
		int len = word.length();
		boolean startsWithWord = Character.isLetterOrDigit(word.charAt(0));
		boolean endsWithWord = Character.isLetterOrDigit(word.charAt(len - 1));
		for (int i = Math.max(0, from); i + len <= text.length(); i++) {
			if (!text.regionMatches(true, i, word, 0, len))
				continue;
			if (startsWithWord && i > 0 && Character.isLetterOrDigit(text.charAt(i - 1)))
				continue;
			if (endsWithWord && i + len < text.length() && Character.isLetterOrDigit(text.charAt(i + len)))
				continue;
			return i;
		}
		return -1;
	}

	// ------------------------------------------------------------------ time and dates

	public static long getSysIimeOnMilliSeconds() {
		return System.currentTimeMillis();
	}

	public static long getSysIimeOnSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	public static long getSysIimeOnMinutes() {
		return System.currentTimeMillis() / (60 * 1000);
	}

	public static long getSysIimeOnHours() {
		return System.currentTimeMillis() / (60 * 60 * 1000);
	}

	/**
	 * The current time for display, e.g. "3:07 PM" or "15:07".
	 */
	public static String getTimeStamp(boolean use12HourClock) {
		SimpleDateFormat f = new SimpleDateFormat(use12HourClock ? "h:mm a" : "HH:mm", Locale.getDefault());
		return f.format(new Date());
	}

	/**
	 * The current local date and time as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String currentDateTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Normalises a date to "yyyy/MM/dd". The parts may be separated by '/', '-' or '.', and may
	 * come as y/m/d (month 1-based) or with the year last (m/d/y, or d/m/y when the first part
	 * is over 12). Text that is not a date is returned trimmed and otherwise unchanged.
	 */
	public static String cleanupDate(String date) {
		int[] ymd = parseDateParts(date);
		if (ymd == null)
			return notNullString(date).trim();
		return String.format(Locale.US, "%04d/%02d/%02d", ymd[0], ymd[1], ymd[2]);
	}

	/**
	 * The date as a Calendar at midnight. Never null: empty or invalid text gives today.
	 */
	public static Calendar pareseDate(String date) {
		Calendar c = Calendar.getInstance();
		int[] ymd = parseDateParts(date);
		if (ymd != null) {
			c.clear();
			c.set(ymd[0], ymd[1] - 1, ymd[2]);
		}
		return c;
	}

	/**
	 * True for a real date in any form cleanupDate accepts. With mustBeInPast (a birth date) the
	 * date must also be no later than today.
	 */
	public static boolean isValidDate(String date, boolean mustBeInPast) {
		int[] ymd = parseDateParts(date);
		if (ymd == null)
			return false;
		if (mustBeInPast) {
			Calendar today = Calendar.getInstance();
			Calendar c = pareseDate(date);
			if (c.after(today))
				return false;
		}
		return true;
	}

	/**
	 * True when the date and time ("yyyy/MM/dd HH:mm:ss", "... HH:mm", or with AM/PM) lie after
	 * now. Unreadable text gives false.
	 */
	public static boolean isFutureDate(String dateTime) {
		if (dateTime == null)
			return false;
		String s = dateTime.trim();
		int space = s.indexOf(' ');
		String datePart = (space == -1) ? s : s.substring(0, space);
		String timePart = (space == -1) ? "" : s.substring(space + 1).trim().toUpperCase(Locale.US);

		int[] ymd = parseDateParts(datePart);
		if (ymd == null)
			return false;
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(ymd[0], ymd[1] - 1, ymd[2]);

		if (timePart.length() > 0) {
			boolean pm = timePart.endsWith("PM");
			boolean am = timePart.endsWith("AM");
			if (pm || am)
				timePart = timePart.substring(0, timePart.length() - 2).trim();
			String[] hms = timePart.split(":");
			try {
				int h = Integer.parseInt(hms[0].trim());
				int m = (hms.length > 1) ? Integer.parseInt(hms[1].trim()) : 0;
				int sec = (hms.length > 2) ? Integer.parseInt(hms[2].trim()) : 0;
				if (pm && h < 12)
					h += 12;
				if (am && h == 12)
					h = 0;
				if (h < 0 || h > 23 || m < 0 || m > 59 || sec < 0 || sec > 59)
					return false;
				c.set(Calendar.HOUR_OF_DAY, h);
				c.set(Calendar.MINUTE, m);
				c.set(Calendar.SECOND, sec);
			} catch (NumberFormatException e) {
				return false;
			}
		}
		return c.getTimeInMillis() > System.currentTimeMillis();
	}

	// Returns {year, month (1-12), day} or null when the text is not a real date.
	private static int[] parseDateParts(String date) {
		if (date == null)
			return null;
		String s = date.trim();
		int space = s.indexOf(' ');
		if (space != -1)
			s = s.substring(0, space);
		String[] p = s.split("[/.\\-]");
		if (p.length != 3)
			return null;
		int a, b, c;
		try {
			a = Integer.parseInt(p[0].trim());
			b = Integer.parseInt(p[1].trim());
			c = Integer.parseInt(p[2].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		int y, m, d;
		if (p[0].trim().length() == 4) {
			y = a;
			m = b;
			d = c;
		} else if (p[2].trim().length() == 4 || p[2].trim().length() == 2) {
			y = c;
			if (p[2].trim().length() == 2)
				y += (c < 50) ? 2000 : 1900;
			if (a > 12 && b <= 12) {
				d = a;
				m = b;
			} else {
				m = a;
				d = b;
			}
		} else
			return null;

		if (y < 1000 || y > 9999 || m < 1 || m > 12 || d < 1)
			return null;
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(y, m - 1, 1);
		if (d > cal.getActualMaximum(Calendar.DAY_OF_MONTH))
			return null;
		return new int[] { y, m, d };
	}

	// ------------------------------------------------------------------ numbers

	/**
	 * Reads an amount, ignoring currency symbols, codes and grouping, e.g. "$1,234.50 USD" gives
	 * 1234.5 and "1.234,50" gives 1234.5. Never null: unreadable text gives 0.0.
	 */
	public static Double getDouble(String value) {
		Double d = parseAmount(value);
		return (d == null) ? Double.valueOf(0.0) : d;
	}

	/**
	 * True when the text is a number (grouping and one decimal separator allowed, no letters).
	 * Without allowNegative the number may not be below zero.
	 */
	public static boolean isValidNumber(String value, boolean allowNegative) {
		if (value == null)
			return false;
		String s = value.trim();
		if (!s.matches("[-+]?[0-9.,' ]*[0-9][0-9.,' ]*"))
			return false;
		Double d = parseAmount(s);
		if (d == null)
			return false;
		return allowNegative || d.doubleValue() >= 0;
	}

	/**
	 * Formats a number in the device's locale. fixedDecimals gives exactly two decimals;
	 * useGrouping adds thousands separators.
	 */
	public static String formatNativeDouble(String value, boolean fixedDecimals, boolean useGrouping) {
		NumberFormat nf = NumberFormat.getNumberInstance(Locale.getDefault());
		nf.setGroupingUsed(useGrouping);
		if (fixedDecimals) {
			nf.setMinimumFractionDigits(2);
			nf.setMaximumFractionDigits(2);
		} else {
			nf.setMaximumFractionDigits(6);
		}
		return nf.format(getDouble(value).doubleValue());
	}

	private static Double parseAmount(String value) {
		if (value == null)
			return null;
		String s = value.replaceAll("[^0-9.,\\-]", "");
		int firstDigit = -1;
		for (int i = 0; i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				firstDigit = i;
				break;
			}
		}
		if (firstDigit == -1)
			return null;
		boolean negative = s.substring(0, firstDigit).indexOf('-') != -1;
		s = s.replace("-", "");

		int lastDot = s.lastIndexOf('.');
		int lastComma = s.lastIndexOf(',');
		char decimal = 0;
		if (lastDot != -1 && lastComma != -1) {
			decimal = (lastDot > lastComma) ? '.' : ',';
		} else if (lastDot != -1 || lastComma != -1) {
			char sep = (lastDot != -1) ? '.' : ',';
			int last = Math.max(lastDot, lastComma);
			boolean single = s.indexOf(sep) == last;
			int digitsAfter = s.length() - last - 1;
			char localDecimal = DecimalFormatSymbols.getInstance().getDecimalSeparator();
			// "1,234" in an English locale (or "1.234" in a German one) is a thousands group
			if (single && !(digitsAfter == 3 && sep != localDecimal))
				decimal = sep;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (Character.isDigit(ch))
				sb.append(ch);
			else if (ch == decimal)
				sb.append('.');
		}
		try {
			double d = Double.parseDouble(sb.toString());
			return Double.valueOf(negative ? -d : d);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Great-circle distance in whole metres.
	 */
	public static long calculateDistanceInMetersFromLatLong(double lat1, double lon1, double lat2, double lon2) {
		final double earthRadius = 6371000.0;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		return Math.round(earthRadius * c);
	}

	// ------------------------------------------------------------------ validation

	public static boolean isValidEmail(String email) {
		if (email == null || email.length() == 0)
			return false;
		return email.matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9\\-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}");
	}

	// ------------------------------------------------------------------ resources

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	@SuppressWarnings("deprecation")
	public static int getResourceColor(Context context, int colorResId) {
		if (Build.VERSION.SDK_INT >= 23)
			return context.getColor(colorResId);
		return context.getResources().getColor(colorResId);
	}

	@SuppressWarnings("deprecation")
	public static Drawable getDrawable(Context context, int drawableResId) {
		if (Build.VERSION.SDK_INT >= 21)
			return context.getDrawable(drawableResId);
		return context.getResources().getDrawable(drawableResId);
	}

	/** Shows the message with an OK button that closes the screen, so it stays until read. */
	public static void showMessageThenFinish(final Activity activity, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Arghon!");
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.create().show();
	}

	// ------------------------------------------------------------------ sounds

	/** Chime for an arriving message. Safe to call from any thread. */
	public static void messageArrivalSound(Context context) {
		playRawSound(context, R.raw.notification2, AudioManager.STREAM_NOTIFICATION);
	}

	public static void notificationSound(Context context) {
		playRawSound(context, R.raw.notification, AudioManager.STREAM_NOTIFICATION);
	}

	public static void reminderSound(Context context) {
		playRawSound(context, R.raw.reminder, AudioManager.STREAM_NOTIFICATION);
	}

	public static void rideArrivealSound(Context context) {
		playRawSound(context, R.raw.ride_notify, AudioManager.STREAM_NOTIFICATION);
	}

	/**
	 * The short click played when the microphone opens (on) or closes. It uses the music stream,
	 * which the speech listener unmutes around it.
	 */
	public static void MikeClipeCound(Context context, boolean on) {
		playRawSound(context, on ? R.raw.button2035 : R.raw.button2037, AudioManager.STREAM_MUSIC);
	}

	/** The device's default notification sound. */
	public static void systemNotificationSound(Context context) {
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), uri);
			if (r != null)
				r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The device's alarm tone (or its notification tone when no alarm tone is set), ready to
	 * play. null when neither is available.
	 */
	public static Ringtone getNotificationSoundRingtoneManager(Context context) {
		try {
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
			if (uri == null)
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (uri == null)
				return null;
			return RingtoneManager.getRingtone(context, uri);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static void playRawSound(Context context, int rawResId, int stream) {
		MediaPlayer player = null;
		try {
			Context app = context.getApplicationContext();
			player = new MediaPlayer();
			player.setAudioStreamType(stream);
			player.setDataSource(app, Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ app.getPackageName() + "/" + rawResId));
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
			if (player != null)
				player.release();
		}
	}

	// ------------------------------------------------------------------ device state

	public static boolean isRingerSilent(Context context) {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	public static boolean isPhoneCallActive(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
		if (Build.VERSION.SDK_INT >= 17)
			return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	}

	/**
	 * True when the device can make calls or vibrate.
	 */
	public static boolean isPhone(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		return v != null && v.hasVibrator();
	}

	/**
	 * "tablet" for large screens, "phone" for other devices that can make calls, otherwise
	 * "other".
	 */
	public static String getDeviceType(Context context) {
		Configuration config = context.getResources().getConfiguration();
		if (config.smallestScreenWidthDp >= 600)
			return "tablet";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return "phone";
		return "other";
	}

	// ------------------------------------------------------------------ network

	public static boolean isWiFiConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null)
				return false;
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The device's IPv4 address as dotted text: the Wi-Fi address when on Wi-Fi, else the first
	 * non-loopback IPv4 address of any interface. "" when there is none.
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			if (isWiFiConnected(context)) {
				WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				WifiInfo info = (wm == null) ? null : wm.getConnectionInfo();
				if (info != null && info.getIpAddress() != 0) {
					int ip = info.getIpAddress();
					return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
				}
			}
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private static TelephonyManager getTelephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** ISO country code of the current network, e.g. "us". */
	public static String getNetworkCountryName(Context context) {
		try {
			TelephonyManager tm = getTelephony(context);
			return (tm == null) ? "" : notNullString(tm.getNetworkCountryIso());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** Name of the network operator. */
	public static String getNetworkCarrierName(Context context) {
		try {
			TelephonyManager tm = getTelephony(context);
			return (tm == null) ? "" : notNullString(tm.getNetworkOperatorName());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The line 1 phone number, or "" when unknown or not permitted. */
	@SuppressWarnings("MissingPermission")
	public static String getNetworkPhoneNumber(Context context) {
		try {
			TelephonyManager tm = getTelephony(context);
			return (tm == null) ? "" : notNullString(tm.getLine1Number());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** MCC+MNC of the current network operator. */
	public static String getNetworkCarrierID(Context context) {
		try {
			TelephonyManager tm = getTelephony(context);
			return (tm == null) ? "" : notNullString(tm.getNetworkOperator());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// ------------------------------------------------------------------ images

	private static String stripFileScheme(String path) {
		if (path == null)
			return "";
		if (path.startsWith("file://"))
			return Uri.parse(path).getPath();
		if (path.startsWith("file:"))
			return path.substring(5);
		return path;
	}

	/**
	 * The rotation (and mirroring) that shows the image upright, from its EXIF orientation.
	 * Identity when the file has none or cannot be read.
	 */
	public static Matrix getOrientation(String imagePath) {
		Matrix matrix = new Matrix();
		try {
			ExifInterface exif = new ExifInterface(stripFileScheme(imagePath));
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				matrix.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				matrix.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				matrix.postRotate(270);
				break;
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL:
				matrix.postScale(1, -1);
				break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.postRotate(90);
				matrix.postScale(-1, 1);
				break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.postRotate(270);
				matrix.postScale(-1, 1);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return matrix;
	}

	/**
	 * Decodes a local image (a path or a file: URI) for display.
	 */
	public static Bitmap createLocalBitmap(String path) {
		return createLocalBitmap(path, 800, 800);
	}

	/**
	 * Decodes a local image (a path or a file: URI), subsampled so that it is not much larger
	 * than width x height, and turned upright. null when the file cannot be decoded.
	 */
	public static Bitmap createLocalBitmap(String path, int width, int height) {
		String file = stripFileScheme(path);
		if (file.length() == 0)
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;

		int sample = 1;
		if (width > 0 && height > 0) {
			while ((options.outWidth / (sample * 2)) >= width && (options.outHeight / (sample * 2)) >= height)
				sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file, options);
		if (bitmap == null)
			return null;

		Matrix matrix = getOrientation(file);
		if (matrix.isIdentity())
			return bitmap;
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap)
			bitmap.recycle();
		return rotated;
	}

	/**
	 * Downloads an image and waits for it (at most 10 s). Meant for Html image getters, which must
	 * answer at once; the download itself runs on its own thread. null on failure.
	 */
	public static Drawable drawableFromUrl(Context context, String url) {
		if (url == null || url.length() == 0)
			return null;
		CUrlImageLoaderThread loader = new CUrlImageLoaderThread(context, url, true);
		waitForImage(loader);
		return loader.getDrawable();
	}

	/**
	 * Bitmap version of drawableFromUrl.
	 */
	public static Bitmap getBitmapFromUrl(Context context, String url) {
		if (url == null || url.length() == 0)
			return null;
		CUrlImageLoaderThread loader = new CUrlImageLoaderThread(context, url, false);
		waitForImage(loader);
		return loader.getBitmape();
	}

	private static void waitForImage(CUrlImageLoaderThread loader) {
		long end = System.currentTimeMillis() + IMAGE_WAIT_MILLISECONDS;
		try {
			while (!loader.isImageLoaded() && System.currentTimeMillis() < end)
				Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// A folder for the app's pictures, created if needed
	private static File getPictureFolder(Context context) {
		File dir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Arghon");
		if (dir == null || (!dir.isDirectory() && !dir.mkdirs()))
			dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (dir == null)
			dir = context.getFilesDir();
		dir.mkdirs();
		return dir;
	}

	/**
	 * Saves the bitmap as a new file (JPEG, or PNG with asPng) and returns its full path, or ""
	 * when it cannot be saved.
	 */
	public static String getSaveBitmapReturnFullPath(Context context, Bitmap bitmap, boolean asPng) {
		if (bitmap == null)
			return "";
		File file = new File(getPictureFolder(context), "IMG_" + System.currentTimeMillis() + (asPng ? ".png" : ".jpg"));
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(asPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A readable file path for a picked image. file: URIs give their path; for content: URIs the
	 * media store's path is used when it is readable, otherwise the content is copied to the
	 * cache folder. "" on failure.
	 */
	public static String getFilePathFromURL(Context context, Uri uri) {
		if (uri == null)
			return "";
		String scheme = uri.getScheme();
		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme))
			return notNullString(uri.getPath());

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (column != -1) {
					String path = cursor.getString(column);
					if (path != null && new File(path).canRead())
						return path;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
			File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis()
					+ "." + ((extension == null) ? "jpg" : extension));
			in = context.getContentResolver().openInputStream(uri);
			if (in == null)
				return "";
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the camera for a full-size picture written to a new file, and returns that file's
	 * path; the result arrives at the activity with requestCode. "" when no camera app exists.
	 */
	public static String startCameraImageCapture(Activity activity, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(activity.getPackageManager()) == null)
			return "";
		File file = new File(getPictureFolder(activity), "IMG_" + System.currentTimeMillis() + ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, requestCode);
		return file.getAbsolutePath();
	}
}
