/*
 * Binds a shared list of Intraction objects to a conversation ListView, building each row in
 * getView from the interaction's type string: "USER" rows, "L" list-choice rows, and a general
 * path that also handles weather/time, "MARKER", flight, "CHAT", "SHARE" and video rows. Found
 * child views are cached in a ViewHolder stored as the row's tag, and click listeners are attached
 * for images, media, avatars and sharing. Most rows write their position into a hidden rownumber
 * TextView; listeners climb from the clicked view to that field and index the list with it, so the
 * list must not be reordered between drawing and clicking. Tapping a list-choice row appends a new
 * USER interaction to the same list, refreshes the adapter and sends that row's command through
 * the activity. Video rows register their surface with the activity and load the stream with
 * prepareAsync.
 */
package utility;

import android.content.Intent;
import android.media.MediaPlayer;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.valrotec.arghon.CommunicationActivity;
import com.valrotec.arghon.ContactSelectActivity;
import com.valrotec.arghon.ExternalHtmlViewer;
import com.valrotec.arghon.MediaPlayerActivity;
import com.valrotec.arghon.R;
import com.valrotec.arghon.RideTrackerActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ConversationLogAdapter extends ArrayAdapter<Intraction> {

	/**
	 * Row-type codes for getItemViewType; each name matches one of the layout families getView
	 * inflates.
	 */
	private final static int VIEWTYPE_ARGHON = 0;
	private final static int VIEWTYPE_ARGHON_VIDEO = 1;
	private final static int VIEWTYPE_LIST_ITEM = 2;
	private final static int VIEWTYPE_USER = 3;
	private final static int VIEWTYPE_FLIGHT = 4;
	private final static int VIEWTYPE_WEATHER = 5;
	private final static int VIEWTYPE_WEATHERVIDEO = 6;
	private final static int VIEWTYPE_CHAT = 7;
	private final static int VIEWTYPE_MARKER = 8;
	/**
	 * Passed as the last argument of every UrlImageViewHelper.setUrlDrawable call except list-row
	 * thumbnails, which pass 0.
	 */
	long imagecachedays = 0;
	/**
	 * The owning activity; the adapter calls it for text-to-speech, silencing, video surfaces,
	 * image viewing and sending requests.
	 */
	CommunicationActivity communicationActivity;
	/**
	 * The same list object given to super; getCount, getItem and getItemId read it directly, and
	 * list-row clicks append to it.
	 */
	List<Intraction> interactionList;
	/**
	 * Resolves img tags whenever row text is turned into spans with Html.fromHtml.
	 */
	HtmlCustomImageGetter imagegetter = null;

	/**
	 * Delegates to the activity; called before the adapter opens a viewer or sends a new request.
	 */
	void silence() {
		communicationActivity.silence();
	}

	/**
	 * Stores the surface in the activity's m_videoplayer field, so the most recently started
	 * inline video replaces any earlier one.
	 */
	void addVideoView(CustomSurfaceView newsurface) {
		communicationActivity.m_videoplayer = newsurface;
	}

	public void hideVideoView() {
	}

	void showVideoView() {
	}

	/**
	 * Forward linear scan that returns the oldest interaction whose external command equals the
	 * argument, or null when none does. For example, if rows 2 and 7 both carry command "X", row 2
	 * is returned. Every row's getexternal_Command must be non-null, because equals is called on
	 * it.
	 */
	Intraction findInteractionFromCommandValue(String command) {
		Intraction foundinteraction = null;
		Iterator<Intraction> iterator = interactionList.iterator();
		while (iterator.hasNext()) {
			Intraction interaction = iterator.next();
			if (interaction.getexternal_Command().equals(command)) {
				foundinteraction = interaction;
				break;
			}
		}

		return foundinteraction;
	}

	boolean findInteractionRowFromCommandValue(String command) {

		int index = 0;
		boolean foundmatch = false;
		// traverse backwards from the newest row
		for (index = interactionList.size() - 1; index >= 0; index--) {
			Intraction interaction = interactionList.get(index);
			if (!"USER".equals(interaction.getType())
					&& "L".equals(interaction.getType())) {
				if (interaction.getexternal_Command().equals(command)) {
					foundmatch = true;
					break;
				}
			}
			else
				break; // stop at the first row that is not a list item
		}

		return foundmatch;
	}

	public void setListListViewCtl(ListView listviewctl) {
	}

	/**
	 * Walks from the clicked view up through at most five levels, the view itself included,
	 * looking for a view whose class name contains "RelativeLayout" and that holds a rownumber
	 * child. The number found indexes interactionList. Returns null when nothing is found within
	 * five levels.
	 */
	public Intraction getInteractionFromRowNumberView(View element) {
		Intraction interaction = null;
		TextView txtrownumber = null;
		int trycounter=5;
		View curelement = element;
		while (curelement != null && trycounter != 0) {
			trycounter--;
			// The class-name test also matches subclasses whose name contains "RelativeLayout";
			// findViewById searches that layout's whole subtree, not only its direct children.
			if (curelement.getClass().toString().indexOf("RelativeLayout") != -1) {
				txtrownumber = (TextView) ((RelativeLayout) curelement).findViewById(R.id.rownumber);
				if (txtrownumber != null) {
					break;
				}

			}

			curelement = (View) curelement.getParent();
		}

		if (txtrownumber != null) {
			// getView writes this text with Long.toString(position), so it parses back to the row
			// index; non-numeric text throws NumberFormatException, which most callers catch and
			// print.
			int rownum = Integer.parseInt(txtrownumber.getText().toString());
			interaction = interactionList.get(rownum);
		}

		return interaction;
	}
	
	/**
	 * Same upward search as getInteractionFromRowNumberView, but it returns the index itself. It
	 * returns 0 when no rownumber field is found, which cannot be told apart from the first row.
	 */
	public int getInteractionRowFromRowNumberView(View element) {
		int rownum=0;
		TextView txtrownumber = null;
		int trycounter=5;
		View curelement = element;
		while (curelement != null && trycounter != 0) {
			trycounter--;
			if (curelement.getClass().toString().indexOf("RelativeLayout") != -1) {
				txtrownumber = (TextView) ((RelativeLayout) curelement).findViewById(R.id.rownumber);
				if (txtrownumber != null) {
					break;
				}

			}

			curelement = (View) curelement.getParent();
		}

		if (txtrownumber != null) {
			rownum = Integer.parseInt(txtrownumber.getText().toString());
		}

		return rownum;
	}

	/**
	 * getView is fully overridden and never calls super, so the list_item layout given to super is
	 * not used for these rows. The imgcachedays value is kept for image loading.
	 */
	public ConversationLogAdapter(long imgcachedays, CommunicationActivity context,
			List<Intraction> itemlist) {
		super(context, R.layout.list_item, itemlist);
		this.communicationActivity = context;
		this.interactionList = itemlist;
		this.imagecachedays = imgcachedays;
		imagegetter = new HtmlCustomImageGetter(context);
	}

	@Override
	public int getCount() {
		return interactionList.size();
	}

	@Override
	public Intraction getItem(int pos) {
		return interactionList.get(pos);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the interaction's own id, not from its position.
		return interactionList.get(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		// With getItemViewType returning -1 for every row, this count does not drive view reuse
		// here.
		return 8;
	}

	@Override
	public int getItemViewType(int position) {

		int returntype = VIEWTYPE_ARGHON;
		Intraction currentinteraction = interactionList.get(position);

		// True only for the last row when it has a video URL and the activity allows autoplay or
		// is on wireless. getView's autoplay flag instead requires both activity flags.
		Boolean playvideo = (!"".equals(currentinteraction.getVideoUrl())
				&& position == interactionList.size() - 1 && (communicationActivity.autoplayvideo || communicationActivity.isOnWireless));

		// this condition never holds, so every row reports -1 and is not recycled by type
		if (!playvideo && playvideo) {
			// Weather and time are tested before the type strings, so a weather row would get a
			// weather type whatever its type string is.
			if (currentinteraction.isWeather() || currentinteraction.isTime()) {
				returntype = playvideo ? VIEWTYPE_WEATHERVIDEO : VIEWTYPE_WEATHER;
			} else if ("USER".equalsIgnoreCase(currentinteraction.getType())) {
				returntype = VIEWTYPE_USER;
			} else if ("CHAT".equalsIgnoreCase(currentinteraction.getType())) {
				returntype = VIEWTYPE_CHAT;
			} else if ("MARKER".equalsIgnoreCase(currentinteraction.getType())) {
				returntype = VIEWTYPE_MARKER;
			} else if ("Arghon".equalsIgnoreCase(currentinteraction.getType())) {
				if (currentinteraction.isFlight()) {
					returntype = VIEWTYPE_FLIGHT;
				} else if (playvideo) {
					returntype = VIEWTYPE_ARGHON_VIDEO;
				}
			} else if ("L".equalsIgnoreCase(currentinteraction.getType())) {
				returntype = VIEWTYPE_LIST_ITEM;
			}
		} else {
			returntype = -1;
		}

		return returntype;
	}

	/**
	 * Builds one row. The branch is chosen by type string (compared without regard to case):
	 * "USER", then "L", then everything else. Within everything else, weather/time rows with media
	 * get their own layout and then fall into the general path, unless the row is "MARKER". A view
	 * is inflated only when convertView is null, and the last branch to touch it stores the
	 * ViewHolder as its tag.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		String questionText = "";
		Intraction currentinteraction = interactionList.get(position);
		// Structured answer text; weather, time and flight fields are pulled from it by node name
		// with Request.GetXMLNodeValue.
		String strFormattedXML = currentinteraction.getFormattedAnswer();
		// Despite its name, this flag is also true for map, video or audio URLs alone; it decides
		// whether the image strip is shown. Each getter must return non-null strings.
		Boolean hasImage = (currentinteraction.getImageSrc1().length() != 0 ||
				currentinteraction.getMapImageSrc().length() != 0 ||
				currentinteraction.getVideoUrl().length() != 0 ||
				currentinteraction.getAudioUrl().length() != 0);

		Boolean hasVideo = !"".equals(currentinteraction.getVideoUrl());
		// Inline playback is limited to the newest row. Example: with 10 rows, position 9 having a
		// video URL, autoplayvideo true and isOnWireless false, this is false, so a video icon is
		// shown instead.
		Boolean autoplay = (hasVideo
				&& position == interactionList.size() - 1 && communicationActivity.autoplayvideo && communicationActivity.isOnWireless);


		ViewHolder viewHolder;
		// A reused view brings back the holder from its previous use, including fields bound for
		// another row type; the null checks further down depend on this.
		if (convertView == null)
			viewHolder = new ViewHolder();
		else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		
		// User rows: avatar, name, HTML text, timestamp, privacy marker and at most one attached
		// image.
		if ("USER".equalsIgnoreCase(currentinteraction.getType())) {
			
			// Child lookups happen only when the layout is inflated; a reused view relies on the
			// holder saved in its tag.
			if (convertView == null) {
				convertView = communicationActivity.getLayoutInflater().inflate(
						R.layout.user_converse, parent, false);
				viewHolder.txtUsername = (TextView) convertView
						.findViewById(R.id.txtusername);
				viewHolder.txtText = (TextView) convertView
						.findViewById(R.id.txttext);
				viewHolder.txtRowNumber = (TextView) convertView
						.findViewById(R.id.rownumber);
				viewHolder.txtTimestamp = (TextView) convertView
						.findViewById(R.id.txttimestamp);
				viewHolder.user_image = (CircleImageView) convertView
						.findViewById(R.id.user_image);
				viewHolder.imageview1 = (ImageView) convertView
						.findViewById(R.id.item_image1);
				viewHolder.privacy_image = (ImageView) convertView
						.findViewById(R.id.privacy_image);
			}

				// Remote avatars show the gender-specific drawable as a placeholder while loading.
				// Without a URL, the same drawable is shown directly: "F" gives the woman image
				// and any other value gives the man image.
				if (!"".equals(currentinteraction.getUserImageURL())) {
					if ("F".equalsIgnoreCase(currentinteraction.getUserSex()))
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.user_image,
								currentinteraction.getUserImageURL(),
								R.drawable.woman, imagecachedays);
					else
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.user_image,
								currentinteraction.getUserImageURL(),
								R.drawable.man, imagecachedays);
				} else if ("F".equalsIgnoreCase(currentinteraction.getUserSex())) {
					viewHolder.user_image.setImageResource(R.drawable.woman);
				} else
					viewHolder.user_image.setImageResource(R.drawable.man);

				viewHolder.txtUsername.setText(currentinteraction.getUser());
				viewHolder.txtText.setText(Html.fromHtml(
						currentinteraction.getText(), imagegetter, null));
				viewHolder.txtTimestamp.setText(currentinteraction
						.getUserTimestamp());
				// Written so that click listeners can map a tapped child back to this row through
				// getInteractionFromRowNumberView.
				viewHolder.txtRowNumber.setText(Long.toString(position));

			// "P" marks a private entry; here it is compared case-sensitively, while the general
			// path below ignores case.
			if ("P".equals(currentinteraction.getPrivacy())) {
				viewHolder.privacy_image.setVisibility(View.VISIBLE);
			} else {
				viewHolder.privacy_image.setVisibility(View.GONE);
			}

			// Only ImageSrc1 is drawn in user rows, so a row flagged for a video or audio URL
			// alone still shows imageview1 with an empty source.
			if (hasImage) {
				viewHolder.imageview1.setVisibility(View.VISIBLE);
				// Any source containing "file:" is decoded as a local bitmap on the UI thread; all
				// other sources go through UrlImageViewHelper's cache.
				if (currentinteraction.getImageSrc1().indexOf("file:") != -1) {
					viewHolder.imageview1.setImageBitmap(General.createLocalBitmap(currentinteraction.getImageSrc1()));
				}
				else
					UrlImageViewHelper.setUrlDrawable(viewHolder.imageview1,
						currentinteraction.getImageSrc1(), null,
						imagecachedays);
				
				viewHolder.imageview1
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// The row is resolved at click time from the view's rownumber,
									// not captured here, so a recycled view opens whatever row it
									// currently shows.
									Intraction currentitem = getInteractionFromRowNumberView((View) v);
									if (currentitem != null)
										communicationActivity
												.displayLargeImageInViewer(
														currentitem.getImageSrc1(),
														currentitem.getText());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
			} else {
				viewHolder.txtText.setVisibility(View.VISIBLE);
				viewHolder.imageview1.setVisibility(View.GONE);
			}
			convertView.setTag(viewHolder);
		}

		else if ("L".equalsIgnoreCase(currentinteraction.getType())) {

			// List-choice rows: a thumbnail and a tappable answer. No rownumber is written, so
			// their listeners find the row by its command text instead.
			if (convertView == null) {
				convertView = communicationActivity.getLayoutInflater().inflate(
						R.layout.list_item_image, parent, false);
				viewHolder.listitemimage = (ImageView) convertView
						.findViewById(R.id.item_image);
				viewHolder.txtText = (TextView) convertView
						.findViewById(R.id.txttext);
				viewHolder.txtexternal_command = (TextView) convertView
						.findViewById(R.id.txtexternal_command);
			}

			if (!"".equals(currentinteraction.getImageSrc1())) {
				String imageurl = currentinteraction.getImageSrc1();
				// Hosted images get "?v=1" appended, and list thumbnails are loaded with a cache
				// duration of 0 rather than imagecachedays.
				if (imageurl.indexOf("images/hosted_images") != -1)
					imageurl += "?v=1";
				UrlImageViewHelper.setUrlDrawable(viewHolder.listitemimage,
						imageurl, null, 0);
				viewHolder.listitemimage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// Expects the image to sit two levels below the RelativeLayout that
							// holds txtexternal_command; any other layout nesting throws here, and
							// the exception is printed.
							TextView txtlistcommand = (TextView) ((RelativeLayout) v
								.getParent().getParent())
								.findViewById(R.id.txtexternal_command);
							// Lookup by command returns the oldest row with that command, which
							// may not be the row tapped if commands repeat.
							Intraction currentitem = findInteractionFromCommandValue(txtlistcommand
								.getText().toString());

							if (currentitem != null) {
								silence();
								communicationActivity.displayLargeImageInViewer(
									currentitem.getImageSrc1(),
									currentitem.getText());							
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				viewHolder.listitemimage.setVisibility(View.VISIBLE);
			} else {
				viewHolder.listitemimage.setVisibility(View.GONE);
			}

			// The command is kept in a hidden field so the click handlers can read it back from
			// the view tree.
			viewHolder.txtexternal_command.setText(currentinteraction
					.getexternal_Command());

			// A row is answerable only if it carries a command and its privacy is not "N";
			// otherwise its text is greyed.
			if (!"".equals(currentinteraction.getexternal_Command()) && !"N".equalsIgnoreCase(currentinteraction.getPrivacy())) {
				viewHolder.txtText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						{
							TextView txttext = (TextView) v;
							try {
								// The text view's direct parent must be the RelativeLayout that
								// holds txtexternal_command.
								RelativeLayout wrapper = (RelativeLayout) v.getParent();
								TextView txtexternal_command = (TextView) wrapper.findViewById(R.id.txtexternal_command);
								String textvalue = txttext.getText().toString();
								String external_command = txtexternal_command.getText().toString();
								// Commands marked "@expire@" are answerable only while their row
								// is still in the trailing run of list rows; after that the tap
								// does nothing.
								if (external_command.indexOf("@expire@") != -1) {
									//check to make sure response has not expired
									if (!findInteractionRowFromCommandValue(external_command))
										return;
								}
								Intraction parentitem = findInteractionFromCommandValue(external_command);
								// The reply is cut to its first line. For example, "Yes\nmore
								// detail" becomes "Yes". Since the value is rendered text, the
								// "<br" test only matches a literal "<br" in it.
								if (textvalue.indexOf("<br") != -1)
									textvalue = textvalue.substring(0,textvalue.indexOf("<br"));
								else if (textvalue.indexOf("\n") != -1)
									textvalue = textvalue.substring(0,textvalue.indexOf("\n"));
								// Long replies are cut after the first period that follows index
								// 60. For example, 100 characters with a period at index 75 keep
								// 76 characters; with no period past 60, the text is left whole.
								if (textvalue.length() > 60)
									if (textvalue.indexOf(".",60) > 60)
										textvalue = textvalue.substring(0,textvalue.indexOf(".",60)+1);
								// The echoed reply is a USER row stamped with the activity's user
								// name, clock format, sex and avatar, and it inherits the privacy
								// of the list row that was answered.
								Intraction interactionselect = new Intraction(
										"USER",
										communicationActivity.getUserName(),
										General.getTimeStamp(communicationActivity.buse12HourClock),
										textvalue, "", "", "", "", "", "", "", "", "", "", "",
										"", parentitem.getPrivacy(),
										communicationActivity.usersex,
										communicationActivity.userimageUrl);

								// Appending to the shared list before notifyDataSetChanged shows
								// the user's choice before the request is sent.
								interactionList.add(interactionselect);

								notifyDataSetChanged();
								silence();

								// Sends the row's command together with the chosen text and the
								// list-type privacy rule; the parent row's isVerbal flag is passed
								// through.
								communicationActivity.MakeCommunicationRequest(
										external_command,
										parentitem.isVerbal(), false,
										textvalue,
										CommunicationActivity.PrivacyTransportRule.listType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
			}
			else
				viewHolder.txtText.setTextColor(General.getResourceColor(communicationActivity.getApplicationContext(), R.color.item_grey_end));

			// Answer text is rendered as HTML with inline images through imagegetter.
			String answertext = currentinteraction.getAnswerForDisplay();
			viewHolder.txtText.setText(Html.fromHtml(answertext,
					imagegetter, null));

			convertView.setTag(viewHolder);
			
		} else {
		// Weather or time rows get the weather layout only when they carry an image or a video;
		// otherwise they use the general layout.
		if ((currentinteraction.isWeather() || currentinteraction
				.isTime()) && (currentinteraction.getImageSrc1().length() != 0 || hasVideo)) {
			
			if (convertView == null) {
				// The video variant is chosen only when this row will autoplay; a non-null
				// convertView keeps whatever layout it already has.
				if (autoplay) {
					convertView = communicationActivity.getLayoutInflater().inflate(
							R.layout.arghon_response_weather_video,
							parent, false);
					viewHolder.surfaceview = (CustomSurfaceView) convertView
							.findViewById(R.id.surface);
				}

				else
					convertView = communicationActivity.getLayoutInflater().inflate(
							R.layout.arghon_response_weather, parent,
							false);

				viewHolder.txtcity = (TextView) convertView
						.findViewById(R.id.txtcity);
				viewHolder.txttemp = (TextView) convertView
						.findViewById(R.id.txttemp);
				viewHolder.txtcondition = (TextView) convertView
						.findViewById(R.id.txtcondition);
				viewHolder.surfaceview = (CustomSurfaceView) convertView
						.findViewById(R.id.surface);

			}
			// Weather rows show city, temperature and base condition; time rows reuse the same
			// three views for city, time and timezone, the last two without HTML parsing.
			if (currentinteraction.isWeather()) {
				viewHolder.txtcity.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "city")));
				viewHolder.txttemp.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "temperature")));
				viewHolder.txtcondition.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "basecondition")));
			} else {
				viewHolder.txtcity.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "city")));
				viewHolder.txttemp.setText((Request.GetXMLNodeValue(
						strFormattedXML, "time")));
				viewHolder.txtcondition.setText((Request.GetXMLNodeValue(
						strFormattedXML, "timezone")));
			}

			// The player is keyed by the interaction id and registered with the activity before
			// loading. prepareAsync() loads in the background and playback starts once it is ready.
			// Failures are only printed, so the row still displays.
			if (autoplay) {

				MediaPlayer mp;
				try {
					mp = viewHolder.surfaceview.getMediaPlayer(
							currentinteraction.getId(), null);
					addVideoView(viewHolder.surfaceview);
					mp.setDataSource(currentinteraction.getVideoUrl());
					mp.prepareAsync();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		
		// Marker rows look up their views on every call, not only on inflate, and write the
		// position into both rownumber and txtrowid.
		if ("MARKER".equalsIgnoreCase(currentinteraction.getType())) {
			if (convertView == null)
				convertView = communicationActivity.getLayoutInflater().inflate(
						R.layout.arghon_response_marker, parent, false);
			
			viewHolder.txtRowNumber = (TextView) convertView.findViewById(R.id.rownumber);

			viewHolder.txtText = (TextView) convertView
					.findViewById(R.id.txttext);
			
			viewHolder.txtrowid = (TextView) convertView
					.findViewById(R.id.txtrowid);
			
			Long oid = Long.valueOf(position);					
			viewHolder.txtrowid.setText(oid.toString());

			viewHolder.txtRowNumber.setText(Long.toString(position));
			convertView.setTag(viewHolder);

		}
		else {
		
		
			// Flight rows fill their four flight fields and then continue through the general code
			// below using the same view, so that code expects the flight layout to also contain
			// the general ids.
			if (currentinteraction.isFlight()) {
				if (convertView == null) {
					convertView = communicationActivity.getLayoutInflater().inflate(
							R.layout.arghon_response_flight, parent, false);
					viewHolder.txtflight = (TextView) convertView
							.findViewById(R.id.txtflight);
					viewHolder.txtstatus = (TextView) convertView
							.findViewById(R.id.txtstatus);
					viewHolder.txtfromcity = (TextView) convertView
							.findViewById(R.id.txtfromcity);
					viewHolder.txtocity = (TextView) convertView
							.findViewById(R.id.txtocity);
				}
				viewHolder.txtflight.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "flightnumber")));
				viewHolder.txtstatus.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "status")
						+ " "
						+ Request.GetXMLNodeValue(strFormattedXML, "date")));
				viewHolder.txtfromcity.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "origin")));
				viewHolder.txtocity.setText(Html.fromHtml(Request
						.GetXMLNodeValue(strFormattedXML, "destination"),
						imagegetter, null));
			}

			// Reached with convertView still null only for rows no earlier branch inflated; the
			// general layout has a video variant used when this row autoplays.
			if (convertView == null) {
				if (autoplay) {
					convertView = communicationActivity.getLayoutInflater().inflate(
							R.layout.arghon_response_video, parent, false);
					viewHolder.surfaceview = (CustomSurfaceView) convertView
							.findViewById(R.id.surface);
					viewHolder.controller = (LinearLayout) convertView
							.findViewById(R.id.controller);

				} else
					convertView = communicationActivity.getLayoutInflater().inflate(
							R.layout.arghon_response, parent, false);
			}
			// A null txtUsername means the general views have not been bound on this holder yet;
			// this is also where weather and flight layouts get their shared views bound.
			if (viewHolder.txtUsername == null) {
				// Initialize the views in the layout for the first time
				viewHolder.privacy_image = (ImageView) convertView
						.findViewById(R.id.privacy_image);

				viewHolder.txtUsername = (TextView) convertView
						.findViewById(R.id.txtusername);
				viewHolder.txtText = (TextView) convertView
						.findViewById(R.id.txttext);
				viewHolder.txtTimestamp = (TextView) convertView
						.findViewById(R.id.txttimestamp);
				viewHolder.user_image = (CircleImageView) convertView
						.findViewById(R.id.user_image);
				viewHolder.txtRowNumber = (TextView) convertView
						.findViewById(R.id.rownumber);
				viewHolder.share_wrapper = convertView
						.findViewById(R.id.share_wrapper);
				viewHolder.share_image = (ImageView) convertView
						.findViewById(R.id.share_image);
				viewHolder.shareinfolabel = (TextView) convertView
						.findViewById(R.id.shareinfolabel);
				viewHolder.share_divider = convertView
						.findViewById(R.id.share_divider);	
				viewHolder.txtrowid = (TextView) convertView
						.findViewById(R.id.txtrowid);
				viewHolder.imageview1 = (ImageView) convertView
						.findViewById(R.id.item_image1);
				viewHolder.imageview2 = (ImageView) convertView
						.findViewById(R.id.item_image2);
				viewHolder.imageview3 = (ImageView) convertView
						.findViewById(R.id.item_image3);
				viewHolder.item_map_image = (ImageView) convertView
						.findViewById(R.id.item_map_image);
				viewHolder.video_image = (ImageView) convertView
						.findViewById(R.id.video_image);
				viewHolder.audio_image = (ImageView) convertView
						.findViewById(R.id.audio_image);
				viewHolder.response_wrapper = (RelativeLayout) convertView
						.findViewById(R.id.response_wrapper);
				viewHolder.holderlay_imagewrapper = (LinearLayout) convertView
						.findViewById(R.id.lay_imagewrapper);
			}

			// The default avatar; SHARE, ListStart and CHAT rows replace it below.
			viewHolder.user_image.setImageResource(R.drawable.arghon_right);

			viewHolder.txtUsername.setText(currentinteraction.getUser());

			if (viewHolder.privacy_image != null) {
				if ("P".equalsIgnoreCase(currentinteraction.getPrivacy())) {
					viewHolder.privacy_image.setVisibility(View.VISIBLE);
				} else {
					viewHolder.privacy_image.setVisibility(View.GONE);
				}
			}
			// Shared rows, and ListStart rows whose user is not "Arghon", show the sender's name
			// and put the question before the answer. A remote avatar here always uses the woman
			// drawable as its placeholder.
			if ("SHARE".equalsIgnoreCase(currentinteraction.getType()) || ("ListStart".equalsIgnoreCase(currentinteraction.getType()) && (!"Arghon".equalsIgnoreCase(currentinteraction.getUser())))) {
				viewHolder.txtUsername.setVisibility(View.VISIBLE);
				questionText = currentinteraction.getQuestion(); 
				if (!"".equals(currentinteraction.getUserImageURL())) {
					UrlImageViewHelper.setUrlDrawable(viewHolder.user_image,
							currentinteraction.getUserImageURL(), R.drawable.woman, imagecachedays);
				} else if ("F".equalsIgnoreCase(currentinteraction.getUserSex())) {
					viewHolder.user_image.setImageResource(R.drawable.woman);
				} else
					viewHolder.user_image.setImageResource(R.drawable.man);
			}

			// The image strip is hidden when the row has no image, map, video or audio URL.
			if (viewHolder.holderlay_imagewrapper != null) {
				if (!hasImage)
					viewHolder.holderlay_imagewrapper.setVisibility(View.GONE);
				else
					viewHolder.holderlay_imagewrapper.setVisibility(View.VISIBLE);
			}

			// Inline playback here covers rows that are not weather and are not time rows with
			// media; those were already started in the weather branch.
			if (!currentinteraction.isWeather()
					&& !(currentinteraction.isTime() && hasImage)) {
				if (autoplay) {
					try {
						viewHolder.video_image.setVisibility(View.GONE);
						viewHolder.surfaceview.setVisibility(View.VISIBLE);
						// The controller view is passed in so the surface can attach playback
						// controls; the weather branch passes null.
						MediaPlayer mp = viewHolder.surfaceview
								.getMediaPlayer(currentinteraction.getId(),
										viewHolder.controller);
						addVideoView(viewHolder.surfaceview);
						mp.setDataSource(currentinteraction.getVideoUrl());
						mp.prepareAsync();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			// Chat rows show the other party's avatar, choosing the placeholder by sex just as
			// user rows do.
			if ("CHAT".equalsIgnoreCase(currentinteraction.getType())) {
				if (!"".equals(currentinteraction.getUserImageURL())) {
					if ("F".equalsIgnoreCase(currentinteraction.getUserSex()))
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.user_image,
								currentinteraction.getUserImageURL(),
								R.drawable.woman, imagecachedays);
					else
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.user_image,
								currentinteraction.getUserImageURL(),
								R.drawable.man, imagecachedays);
				} else if ("F".equalsIgnoreCase(currentinteraction.getUserSex())) {
					viewHolder.user_image.setImageResource(R.drawable.woman);
				} else
					viewHolder.user_image.setImageResource(R.drawable.man);				
			}

			// questionText is empty unless the SHARE/ListStart branch above set it.
			String answerText = currentinteraction.getAnswerForDisplay();
			answerText = questionText + answerText;
			viewHolder.txtText.setText(Html.fromHtml(answerText,
					imagegetter, null));
			viewHolder.txtTimestamp.setText(currentinteraction
					.getUserTimestamp());
			viewHolder.txtRowNumber.setText(Long.toString(position)); // set the
																		// position
																		// number
																		// here.

			viewHolder.user_image.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (communicationActivity.tts != null) {
						if (communicationActivity.tts.isSpeaking()) {
							communicationActivity.tts.stop();
						} else {
							Intraction currentitem = getInteractionFromRowNumberView((View) v);
							if (currentitem != null) {
								communicationActivity.turnOffAutoListen();
								communicationActivity.arghonSpeak(currentitem.getText());
							}
						}
					}
				}
			});

			// Non-chat rows show share controls only when the interaction is sharable; the
			// position is also written to txtrowid.
			if (!"CHAT".equalsIgnoreCase(currentinteraction.getType())) {
				if (viewHolder.share_wrapper != null && currentinteraction.getIsSharable()) {
					viewHolder.share_image.setVisibility(View.VISIBLE);
					viewHolder.shareinfolabel.setVisibility(View.VISIBLE);
					viewHolder.share_divider.setVisibility(View.VISIBLE);					
					viewHolder.share_wrapper.setVisibility(View.VISIBLE);
					
					Long oid = Long.valueOf(position);
					
					viewHolder.txtrowid.setText(oid.toString());
					
					viewHolder.share_wrapper.setOnClickListener(new OnClickListener() {
	
						@Override
						public void onClick(View wrapper) {
							// Opens the contact picker with a message field pre-filled with the
							// row's question, after recording the row index in RowNumberToShare so
							// the activity can find the row when the result returns.
							Intraction currentitem = getInteractionFromRowNumberView(wrapper);
							
							Intent ddlintent = new Intent(
									communicationActivity.getApplicationContext(),
									ContactSelectActivity.class);
							ddlintent.putExtra(ContactSelectActivity.FILTER,
									ContactSelectActivity.FILTER_NONE);
							ddlintent.putExtra(ContactSelectActivity.CAPTION,
									communicationActivity.getResources().getString(R.string.selectsharecontact));
							ddlintent
									.putExtra(
											ContactSelectActivity.DONE_BUTTON_CAPTION,
											communicationActivity.getResources().getString(R.string.sharebutton));
							ddlintent.putExtra(
									ContactSelectActivity.RETURN_NAME, false);
							ddlintent.putExtra(
									ContactSelectActivity.MESSAGE_TEXT,
									currentitem.getQuestion());
							ddlintent.putExtra(
									ContactSelectActivity.MESSAGE_FIELD_ACTION,
									ContactSelectActivity.SHOW_MESSAGE_FIELD);
							ddlintent.putExtra(ContactSelectActivity.CAPTION,
									communicationActivity.getResources().getString(R.string.selectsharecontact));
	
							communicationActivity.RowNumberToShare = getInteractionRowFromRowNumberView(wrapper);
							communicationActivity.startActivityForResult(ddlintent, 0);
						}
					});
				
				}
				else if (viewHolder.share_wrapper != null) {
					viewHolder.share_image.setVisibility(View.GONE);
					viewHolder.shareinfolabel.setVisibility(View.GONE);
					viewHolder.share_divider.setVisibility(View.GONE);									
				}
			}
			else {
				// For chat rows, the external command holds a drawable resource id used as the
				// bubble background, so it must parse as an int or this throws.
				if (viewHolder.response_wrapper != null && !"".equals(currentinteraction.getexternal_Command())) { 
					int resourceid = Integer.parseInt(currentinteraction.getexternal_Command());
					viewHolder.response_wrapper.setBackgroundResource(resourceid);
					viewHolder.txtUsername.setVisibility(View.VISIBLE);
					viewHolder.share_image.setVisibility(View.GONE);
					viewHolder.shareinfolabel.setVisibility(View.GONE);
					viewHolder.share_divider.setVisibility(View.GONE);					
				}
			}
			
			// Each media slot appears when its URL is longer than five characters, and itemcount
			// counts the visible slots to size the strip.
			if (hasImage) {

				int itemcount = 0;
				if (viewHolder.imageview1 != null) {

					// A source of five characters or fewer is treated as absent, so short
					// placeholders such as "none" hide the slot.
					if (currentinteraction.getImageSrc1().length() > 5) {
						itemcount++;

						viewHolder.imageview1.setVisibility(View.VISIBLE);

						UrlImageViewHelper
								.setUrlDrawable(viewHolder.imageview1,
										currentinteraction.getImageSrc1(),
										null, imagecachedays);
						viewHolder.imageview1
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null)
												communicationActivity
														.displayLargeImageInViewer(
																currentitem.getImageSrc1(),
																currentitem.getText());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

					} else {
						viewHolder.imageview1.setVisibility(View.GONE);
						// requestLayout makes the strip measure again without the hidden slot,
						// because a recycled row may have shown it before.
						viewHolder.imageview1.requestLayout();
					}

				}

				if (viewHolder.imageview2 != null) {
					if (currentinteraction.getImageSrc2().length() > 5) {
						viewHolder.imageview2.setVisibility(View.VISIBLE);
						itemcount++;

						UrlImageViewHelper.setUrlDrawable(
								viewHolder.imageview2,
								currentinteraction.getImageSrc2(),
								R.drawable.loading_image, imagecachedays);
						viewHolder.imageview2
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null)
												communicationActivity
														.displayLargeImageInViewer(
																currentitem.getImageSrc2(),
																currentitem.getText());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});

					} else {
						viewHolder.imageview2.setVisibility(View.GONE);
						viewHolder.imageview2.requestLayout();
					}

				}

				if (viewHolder.imageview3 != null) {
					if (currentinteraction.getImageSrc3().length() > 5) {
						viewHolder.imageview3.setVisibility(View.VISIBLE);
						itemcount++;
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.imageview3,
								currentinteraction.getImageSrc3(),
								R.drawable.loading_image, imagecachedays);
						viewHolder.imageview3
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null)
												communicationActivity
														.displayLargeImageInViewer(
																currentitem.getImageSrc3(),
																currentitem.getText());
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								});
					} else {
						viewHolder.imageview3.setVisibility(View.GONE);
						viewHolder.imageview3.requestLayout();
					}
				}

				if (viewHolder.item_map_image != null) {
					if (currentinteraction.getMapImageSrc().length() > 5) {
						itemcount++;
						viewHolder.item_map_image.setVisibility(View.VISIBLE);
						UrlImageViewHelper.setUrlDrawable(
								viewHolder.item_map_image,
								currentinteraction.getMapImageSrc(),
								R.drawable.loading_image, imagecachedays);
						viewHolder.item_map_image
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null) {
												communicationActivity.silence();
												communicationActivity.turnOffAutoListen();
												Intent intent = new Intent(
														communicationActivity
																.getApplicationContext(),
														RideTrackerActivity.class);
												intent.putExtra("sessionid", communicationActivity.getSessionId());
												intent.putExtra("formatteddata", currentitem.getFormattedAnswer());
												intent.putExtra("mapcoordinates", currentitem.getMapcoordinates());
												intent.putExtra("latitude", currentitem.getLat());
												intent.putExtra("longitude", currentitem.getLng());
												intent.putExtra("mapscale", currentitem.getMapScale());

												communicationActivity.startActivityForResult(intent, 0);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
					} else {
						viewHolder.item_map_image.setVisibility(View.GONE);
						viewHolder.item_map_image.requestLayout();
					}
				}

				if (viewHolder.video_image != null) {
					// The video icon is shown unless this row plays its video inline.
					if (currentinteraction.getVideoUrl().length() > 5 && !autoplay) {
						itemcount++;
						viewHolder.video_image.setVisibility(View.VISIBLE);
						viewHolder.video_image
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null) {

												Intent i = null;
												String vurl = currentitem
														.getVideoUrl()
														.toLowerCase(Locale.US);
												// URLs containing "_img_.asp" open in the media
												// player. Otherwise the lowercased URL is searched
												// anywhere, not just at its end, for media
												// extensions, so "clip.mp4?x=1" opens in the media
												// player and "page.html" opens in
												// ExternalHtmlViewer.
												if (vurl.indexOf("_img_.asp") != -1) {
													i = new Intent(
															communicationActivity.getApplicationContext(),
															MediaPlayerActivity.class);

												} else {
													if (vurl.indexOf(".mp") != -1
															|| vurl.indexOf(".m4a") != -1
															|| vurl.indexOf(".3gp") != -1
															|| vurl.indexOf(".webm") != -1
															|| vurl.indexOf(".mkv") != -1
															|| vurl.indexOf(".ts") != -1)
														i = new Intent(
																communicationActivity.getApplicationContext(),
																MediaPlayerActivity.class);
													else
														i = new Intent(
																communicationActivity.getApplicationContext(),
																ExternalHtmlViewer.class);

												}
												communicationActivity.silence();
												i.putExtra("mediaUrl",
														currentitem.getVideoUrl());
												i.putExtra("mediaType", "video");
												i.putExtra("caption",
														currentitem.getText());
												communicationActivity.startActivity(i);
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
									}
								});
					} else {
						viewHolder.video_image.setVisibility(View.GONE);
						viewHolder.video_image.requestLayout();
					}

				}

				if (viewHolder.audio_image != null) {
					// Audio always opens in the media player with mediaType "audio", after the
					// activity is silenced.
					if (currentinteraction.getAudioUrl().length() > 5) {
						viewHolder.audio_image.setVisibility(View.VISIBLE);
						itemcount++;
						viewHolder.audio_image
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										try {
											Intraction currentitem = getInteractionFromRowNumberView((View) v);
											if (currentitem != null) {
												communicationActivity.silence();

												Intent i = new Intent(
														communicationActivity.getApplicationContext(),
														MediaPlayerActivity.class);
												i.putExtra("mediaUrl",
														currentitem.getAudioUrl());
												i.putExtra("mediaType", "audio");
												i.putExtra("caption",
														currentitem.getText());
												communicationActivity.startActivity(i);
											}
										} catch (Exception ex) {

											ex.printStackTrace();
										}
									}
								});
					} else {
						viewHolder.audio_image.setVisibility(View.GONE);
						viewHolder.audio_image.requestLayout();
					}
				}

				// A single visible slot is counted as two, so it is laid out with the same weight
				// sum as two slots.
				if (itemcount == 1)
					itemcount++;

				if (viewHolder.holderlay_imagewrapper != null) {

					// The weight sum is twice the slot count plus one. For example, three slots
					// give 7 and one slot, counted as two, gives 5.
					viewHolder.holderlay_imagewrapper
							.setWeightSum((itemcount * 2) + 1);
					viewHolder.holderlay_imagewrapper.invalidate();
					viewHolder.holderlay_imagewrapper.requestLayout();

					// The first image is asked to lay out again after the strip's weight sum
					// changes.
					if (currentinteraction.getImageSrc1().length() > 5)
						viewHolder.imageview1.requestLayout();
				}
			}
			convertView.setTag(viewHolder);
		}
		}

		return convertView;

	}

	/**
	 * One holder type serves every layout; each branch fills only the fields its layout has and
	 * leaves the rest null, which is why the general path checks several fields for null before
	 * use.
	 */
	class ViewHolder {
		TextView txtUsername = null;
		TextView txtTimestamp = null;
		CircleImageView user_image = null;
		TextView txtText = null;
		TextView txtrowid = null;
		TextView txtRowNumber = null;
		TextView txtexternal_command = null;
		ImageView listitemimage = null;
		ImageView imageview1 = null;
		ImageView imageview2 = null;
		ImageView imageview3 = null;
		ImageView item_map_image = null;
		ImageView video_image = null;
		ImageView audio_image = null;
		ImageView privacy_image = null;
		View share_wrapper = null;
		LinearLayout holderlay_imagewrapper = null;
		RelativeLayout response_wrapper = null;
		TextView txtcity = null;
		TextView txttemp = null;
		TextView txtcondition = null;
		TextView txtflight = null;
		TextView txtstatus = null;
		TextView txtfromcity = null;
		TextView txtocity = null;
		CustomSurfaceView surfaceview = null;
		LinearLayout controller = null;
		ImageView share_image = null;
		TextView shareinfolabel = null;
		View share_divider = null;	
		String videoURL = "";
	}
}
