/*
 * Plays one audio or video item, or a comma-separated list of audio entries, named in the intent
 * extras, through a single MediaPlayer that onCreate prepares synchronously. The activity
 * implements MediaPlayerControl, so the MediaController used for audio and the image buttons used
 * for video both drive the same start, pause and seekTo wrappers. The position and album index
 * live in fields, are written to the instance-state bundle and are read back on recreation, and
 * playback starts by itself only on a fresh launch. For video, the SurfaceHolder callbacks attach
 * the display and size the surface to the video's aspect ratio. A Wi-Fi lock is taken when the
 * player reports it is prepared and is dropped on stop and destroy.
 */
package com.valrotec.arghon;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

public class MediaPlayerActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl,
		SurfaceHolder.Callback
{

	/**
	 * Keys for the intent extras. Any media type other than "audio" gets the video layout, but the
	 * completion listener and buttons are wired only for the exact value "video".
	 */
	public static final String MEDIA_URL = "mediaUrl";
	public static final String MEDIA_TYPE = "mediaType";
	public static final String MEDIA_CAPTION = "caption";
	public static final String AUDIO_TYPE = "audio";
	public static final String VIDEO_TYPE = "video";

	private WifiManager.WifiLock wifiLock;

	private String mediaUrl, mediaType, mediaCaption;
	private MediaController mediaController;
	private String[] album;
	private MediaPlayer m_mediaPlayer = null;

	private SurfaceView mPreview;
	private SurfaceHolder holder;

	/**
	 * nowplaying indexes album. position is the last known playback time in milliseconds,
	 * refreshed by getCurrentPosition and seekTo.
	 */
	private int nowplaying = 0;
	private int position = 0;

	Context c;
	private static final String TAG = "MediaPlayerActivity";

	private Handler handler = new Handler();

	/**
	 * Toggles the video button bar when the delay runs out. Any exception is dropped so a failed
	 * toggle cannot escape the handler's loop.
	 */
	private final Runnable hideRunnable = new Runnable() {
		public void run() {
			try {
				showHide();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Removes any pending toggle before posting, so repeated calls restart one 7000 ms countdown
	 * instead of queuing several toggles that would flip the bar back on.
	 */
	void createPostHide() {
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, 7000);
	}

	/**
	 * Requires a non-null mediaUrl. "&xy=" anywhere means a single item even if commas appear:
	 * "a.mp3,b.mp3" gives true, while "x?a=1&xy=2,3" gives false.
	 */
	protected Boolean isAlbum() {
		if (mediaUrl.indexOf("&xy=") != -1)
			return false;
		if (mediaUrl.indexOf(",") != -1)
			return true;
		return false;
	}

	protected Boolean isURL() {
		if (mediaUrl.indexOf("://") != -1)
			return true;
		return false;
	}

	/**
	 * Splits the URL into its parts and rebuilds it with the multi-argument URI constructor, which
	 * quotes characters illegal in each part; toASCIIString then percent-encodes any non-ASCII
	 * characters.
	 */
	public String getEncodedURL(String _url) throws Exception {
		URL url = new URL(_url);
		URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(),
				url.getPort(), url.getPath(),
				url.getQuery(),
				url.getRef());
		return uri.toASCIIString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		c = this;
		

		mediaUrl = getIntent().getStringExtra(MEDIA_URL);
		mediaType = getIntent().getStringExtra(MEDIA_TYPE);
		mediaCaption = getIntent().getStringExtra(MEDIA_CAPTION);

		if (mediaCaption == null)
			mediaCaption = "";

		// Saved values replace the intent extras, so a recreated activity resumes the same entry
		// and time.
		if (savedInstanceState != null) {
            nowplaying = savedInstanceState.getInt("nowplaying");
            position = savedInstanceState.getInt("position");
            mediaUrl = savedInstanceState.getString("mediaUrl");
            mediaType = savedInstanceState.getString("mediaType");
            mediaCaption = savedInstanceState.getString("caption");
        }

		if (isAlbum()) {
			album = mediaUrl.split(",");
		}

		// mediaType must be non-null here, or equals throws.
		if (mediaType.equals(AUDIO_TYPE))
			setContentView(R.layout.activity_audio_player);
		else {
			setContentView(R.layout.activity_video_player);
			mPreview = (SurfaceView) findViewById(R.id.surface);
			if (mPreview != null) {
				holder = mPreview.getHolder();
				mPreview.setZOrderOnTop(false);
			}
		}

		m_mediaPlayer = new MediaPlayer();

		if (mediaType.equals(VIDEO_TYPE)) {

			// For video, finishing rewinds to 0 without restarting, so the player waits at the
			// start until play is pressed.
			m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					seekTo(0);
				}
			});

			ImageView play, pause, replay, stop;
			play = (ImageView) findViewById(R.id.play_button);
			pause = (ImageView) findViewById(R.id.pause_button);
			replay = (ImageView) findViewById(R.id.replay_button);
			stop = (ImageView) findViewById(R.id.stop_button);

			// Starts the countdown, so the bar toggles once 7 s have passed.
			createPostHide();

			play.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MediaPlayerActivity.this.start();
				}
			});

			pause.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MediaPlayerActivity.this.pause();
				}
			});

			// Stop is pause plus rewind rather than MediaPlayer.stop, so the player stays prepared
			// and play works again without another prepare.
			stop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MediaPlayerActivity.this.pause();
					MediaPlayerActivity.this.seekTo(0);
				}
			});

			replay.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MediaPlayerActivity.this.seekTo(0);
					MediaPlayerActivity.this.start();
				}
			});

		}

		TextView txtText = (TextView) findViewById(R.id.audio_player_caption);
		if (txtText != null) {
			if (!"".equals(mediaCaption))
				txtText.setText(mediaCaption);
			else
				txtText.setVisibility(View.GONE);
		}

		mediaController = new MediaController(this);
		m_mediaPlayer.setOnPreparedListener(this);

		// A URL goes straight to the player. Otherwise an album plays the entry at nowplaying, and
		// any other value is parsed as a single URI.
		try {
			if (isURL())
				m_mediaPlayer.setDataSource(mediaUrl);
			else {
				if (isAlbum()) {
					Uri audio = Uri.parse(album[nowplaying]);
					// This listener replaces any one set earlier, because a player keeps only the
					// last completion listener.
					m_mediaPlayer.setDataSource(this, audio);
					// Advance to the next album entry when a track finishes
					m_mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									// Moves on only while entries remain. With three entries the
									// index goes 0, 1, 2, and after the last track nothing more
									// happens.
									if (nowplaying < album.length - 1) {
										// reset returns the used player to the idle state, which
										// setDataSource needs.
										mp.reset();
										nowplaying++;
										Uri audio = Uri
												.parse(album[nowplaying]);
										try {
											position = 0;
											m_mediaPlayer
													.setDataSource(c, audio);
											m_mediaPlayer.prepare();
											m_mediaPlayer.start();
										} catch (IOException e) {
											Log.e(TAG,
													"Could not open file "
															+ mediaUrl
															+ " for playback.",
													e);

											runOnUiThread(new Runnable() {
												public void run() {
													Toast toast = Toast
															.makeText(
																	getApplicationContext(),
																	R.string.multimedia_notfound,
																	Toast.LENGTH_SHORT);
													toast.setGravity(
															Gravity.TOP, 0, 200);
													toast.show();
												}
											});
										}
									}
								}
							});
				} else {
					Uri audio = Uri.parse(mediaUrl);
					m_mediaPlayer.setDataSource(this, audio);
				}
			}

			// The callback is registered before prepare so that surfaceCreated can attach the
			// display and size the view.
			if (holder != null)
				holder.addCallback(this);
			m_mediaPlayer.prepare();

			// On a fresh launch position is 0. After recreation it holds the saved milliseconds.
			seekTo(position);

			// After recreation the player is left paused at the restored point, and the user
			// resumes from the controls.
			if(savedInstanceState == null)	
				m_mediaPlayer.start();
		} catch (IOException e) {
			Log.e(TAG, "Could not open file " + mediaUrl + " for playback.", e);
			runOnUiThread(new Runnable() {
				public void run() {
					Toast toast = Toast.makeText(getApplicationContext(),
							R.string.multimedia_notfound, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP, 0, 200);
					toast.show();
				}
			});
			// The activity closes when the source cannot be opened. onDestroy still releases the
			// player.
			finish();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
      // Save UI state changes to the savedInstanceState.
      // This bundle will be passed to onCreate if the process is
      // killed and restarted.
      super.onSaveInstanceState(savedInstanceState);  
      // Refreshes position from the player so that the saved time is current.
      position = getCurrentPosition();
      savedInstanceState.putInt("nowplaying", nowplaying);
      savedInstanceState.putInt("position", position);
      savedInstanceState.putString("mediaUrl", mediaUrl);
      savedInstanceState.putString("mediaType", mediaType);
      savedInstanceState.putString("caption", mediaCaption);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    protected void onPause() {
        super.onPause(); 
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        // onPrepared takes the lock again only when the player is next prepared.
        removeWifiLock();
    }
	@Override
    protected void onDestroy() {
		try {
			// The player is stopped and released whenever the activity is destroyed. The
			// wifi lock is dropped in every case.
			if(m_mediaPlayer != null) {
				if (mediaController != null)
					mediaController.hide();
				m_mediaPlayer.stop();
				m_mediaPlayer.release();
			}
			removeWifiLock();
		}
		catch (Exception e) {e.printStackTrace();}

		super.onDestroy(); 
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mediaController != null)
			mediaController.show();
		return false;
	}

	/**
	 * Can be called repeatedly. The field is cleared even if release throws.
	 */
	private void removeWifiLock() {
		try {
			if (wifiLock != null)
				wifiLock.release();
		}
		catch (Exception e) {e.printStackTrace();}
		wifiLock= null;
	}
	
	public void stop() {
		if (m_mediaPlayer != null) {
			m_mediaPlayer.stop();
			removeWifiLock();
		}
	}

	public void start() {
		// Skips start while already playing.
		if (m_mediaPlayer != null && !m_mediaPlayer.isPlaying()) {
			m_mediaPlayer.start();
		}
	}

	public void onInit(int status) {
	}

	public void pause() {
		if (m_mediaPlayer != null)
			m_mediaPlayer.pause();
	}

	public int getDuration() {
		return m_mediaPlayer != null ? m_mediaPlayer.getDuration() : 0;
	}

	/**
	 * Falls back to the last cached position when there is no player.
	 */
	public int getCurrentPosition() {
		if (m_mediaPlayer != null) {
			position = m_mediaPlayer.getCurrentPosition();
		}
		return position;
	}

	/**
	 * Records the target even with no player, so a later save keeps it.
	 */
	public void seekTo(int i) {
		position = i;
		if (m_mediaPlayer != null)
			m_mediaPlayer.seekTo(i);
	}

	public boolean isPlaying() {
		return m_mediaPlayer != null ? m_mediaPlayer.isPlaying() : false;
	}

	/**
	 * Buffering is not reported, so the controller shows 0.
	 */
	public int getBufferPercentage() {
		return 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");

		try {
			// Drops any earlier lock first, so each prepare, including each album track, holds at
			// most one lock.
			removeWifiLock();
			WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL,
					"mylock");
			wifiLock.acquire();
			
		} catch (Exception e) {
			wifiLock = null;
		}
		
		try {
			// Only audio uses the system controller, anchored to the audio layout. Video relies on
			// its own buttons.
			if (mediaType.equals(AUDIO_TYPE)) {
				mediaController.setMediaPlayer(this);
				mediaController
						.setAnchorView(MediaPlayerActivity.this
								.findViewById(R.id.audio_player));
				// Posted to the handler so that enabling and showing run on its looper after the
				// current callback returns.
				handler.post(new Runnable() {
					public void run() {
						mediaController.setEnabled(true);
						mediaController.show();
					}
				});
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder newholder, int format, int width,
			int height) {
		m_mediaPlayer.setDisplay(newholder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder newholder) {
		m_mediaPlayer.setDisplay(newholder);
		// Example: a 1080×1920 portrait screen with 1280×720 video gives width 1080 and height
		// 720/1280×1080 = 607. A 1920×1080 screen gives height 1080 and width 1280/720×1080 =
		// 1920.
		final int videoWidth = m_mediaPlayer.getVideoWidth();
		final int videoHeight = m_mediaPlayer.getVideoHeight();
		Rect rectgle = new Rect();
		getWindowManager().getDefaultDisplay().getRectSize(rectgle);
		int screenWidth = rectgle.width();
		int screenHeight = rectgle.height();

		ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

		// The orientation here comes from comparing the screen's sides, while
		// onConfigurationChanged reads newConfig.orientation.
		if (screenWidth < screenHeight) {
			lp.width = screenWidth;
			lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
		} else {
			lp.height = screenHeight + 0;
			lp.width = (int) (((float) videoWidth / (float) videoHeight) * (float) lp.height);
		}

		mPreview.setLayoutParams(lp);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder arg0) {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Video size is read for every type but applied only to video.
		final int videoWidth = m_mediaPlayer.getVideoWidth();
		final int videoHeight = m_mediaPlayer.getVideoHeight();
		Rect rectgle = new Rect();
		getWindowManager().getDefaultDisplay().getRectSize(rectgle);
		int screenWidth = rectgle.width();
		int screenHeight = rectgle.height();

		if (mediaType.equals(VIDEO_TYPE)) {
			ViewGroup.LayoutParams lp = mPreview.getLayoutParams();

			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				lp.width = screenWidth;
				lp.height = (int) (((float) videoHeight / (float) videoWidth) * (float) screenWidth);
			} else {
				lp.height = screenHeight + 0;
				lp.width = (int) (((float) videoWidth / (float) videoHeight) * (float) lp.height);

			}

			mPreview.setLayoutParams(lp);
		}
	}

	/**
	 * Hiding cancels the pending toggle. Showing restarts the 7 s countdown, so the bar hides
	 * itself again.
	 */
	public void showHide() {
		RelativeLayout ln = (RelativeLayout) this
				.findViewById(R.id.video_button_wrapper);

		if (ln != null) {
			if (ln.isShown()) {
				handler.removeCallbacks(hideRunnable);
				ln.setVisibility(View.GONE);
			} else {
				ln.setVisibility(View.VISIBLE);
				createPostHide();
			}
		}
	}

	/**
	 * Finishing runs onDestroy, which stops and releases the player.
	 */
	public void close_audio_click(View v) {
		finish();
	}

	public void surface_click(View v) {
		showHide();
	}
}
