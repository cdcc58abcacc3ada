/*
 * A SurfaceView that owns one lazily created MediaPlayer for a list row. It starts playback as
 * soon as that player is prepared and, once its surface exists, sets its own height to match the
 * video's aspect ratio. getMediaPlayer(int, LinearLayout) creates the player and registers the
 * surface callback, so surfaceCreated only runs after a player exists. An optional controller
 * layout wires play, pause, stop, replay and speaker buttons, and tapping the view shows or hides
 * that controller. The completion listener and the buttons share the muted and autoreplay flags.
 */
package utility;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valrotec.arghon.R;

public class CustomSurfaceView extends SurfaceView implements MediaPlayer.OnPreparedListener, SurfaceHolder.Callback{
    /**
     * Taken from the controller; stays null without one, and icon updates are then skipped.
     */
    ImageView speaker;
    LinearLayout controller=null;
    /**
     * Starts true, matching the mute applied when the player is created.
     */
    Boolean muted = true;
    /**
     * The completion listener restarts playback only while this is true.
     */
    Boolean autoreplay = true;
    private MediaPlayer m_mediaPlayer = null;
    /**
     * Stays -1 until getMediaPlayer records the row position.
     */
    private int rospos = -1;
    Context context; 

    public CustomSurfaceView(Context context) {
        super(context);
        this.context = context;
    }
    public CustomSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    
    void createPostHide()
    {
        // Hide controller after 7 secs
        Handler handler = new Handler();
        // The Runnable reads controller when it runs seven seconds later, and any exception thrown
        // there is ignored.
        handler.postDelayed(new Runnable() {
            public void run() 
            {
                try
                {
                	controller.setVisibility(View.GONE);
                }catch (Exception ex){}
            }
        }, 7000);
    }
    /**
     * A tap on a hidden controller shows it and schedules a hide; a tap on a visible one hides it
     * at once. The click always counts as handled, even without a controller.
     */
    @Override
    public boolean performClick() {
    	if(controller!=null)
    	{
    		if(controller.getVisibility()==View.GONE)
    		{
    			controller.setVisibility(View.VISIBLE);
    			createPostHide();
    		}else{
    			controller.setVisibility(View.GONE);
    		}
    	}
    	return true;
    }
    public void setAutoReplay(boolean b)
    {
    	autoreplay = b;
    }
    public MediaPlayer getMediaPlayer()
    {
        return m_mediaPlayer;
    }
    public int getRowPos()
    {
    	return rospos;
    }
    /**
     * Needs m_mediaPlayer to exist already. Both branches update the flag the speaker button
     * toggles.
     */
    void muteMediaPlayer(Boolean m)
    {
    	muted = m;
    	if(m)
    	{
    		m_mediaPlayer.setVolume(0.0f,0.0f);
    		if(speaker!=null) speaker.setImageResource(R.drawable.speaker_gray);
    	}else{
            int maxVolume = 50;
    		if(speaker!=null)speaker.setImageResource(R.drawable.mute_speaker);
    		// With maxVolume 50, log(5)/log(50) is about 1.609/3.912, or 0.411, so the unmuted
    		// volume is about 0.589 on both channels.
    		float log = (float)(Math.log(5)/Math.log(maxVolume));
    		m_mediaPlayer.setVolume(1 - log, 1 - log);
    	}
    }
    
    // Gets media player for videoviewholder
    public MediaPlayer getMediaPlayer(int rowpos,LinearLayout controllerlayout)
    {
    	controller = controllerlayout;
    	rospos = rowpos;
    	// Only row 0 that has a controller turns looping off; other calls leave autoreplay as it
    	// was.
    	if(rowpos==0) 
    	if(controllerlayout!=null) autoreplay = false;
    	
    	// The player is created once; later calls only rebind the controller and row position and
    	// return the same player.
    	if (m_mediaPlayer == null) 
    	{
            m_mediaPlayer = new MediaPlayer();
            m_mediaPlayer.setOnPreparedListener(this); 
            m_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
                {
                public void onCompletion(MediaPlayer mp) 
                {
                    if(autoreplay) mp.start();
                }
            });
            muteMediaPlayer(true);
            // The callback is registered only here, so surfaceCreated always finds a player.
            getHolder().addCallback(this);
            this.setZOrderOnTop(false);
    	}
    	if(controller!=null)
    	{
            // The controller must contain all five ids; a missing one gives null, and setting its
            // click listener then throws.
            ImageView replay = (ImageView)controller.findViewById(R.id.replay_button);
            ImageView play = (ImageView)controller.findViewById(R.id.play_button);
            ImageView pause = (ImageView)controller.findViewById(R.id.pause_button);
            ImageView stop = (ImageView)controller.findViewById(R.id.stop_button);
            speaker = (ImageView)controller.findViewById(R.id.speaker_button);
            // Each button also sets autoreplay, so looping follows the last choice: play and
            // replay turn it on, pause and stop turn it off.
            play.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { autoreplay = true;m_mediaPlayer.start(); }}); 
            pause.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { autoreplay = false;m_mediaPlayer.pause(); }}); 
            stop.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { autoreplay = false; m_mediaPlayer.pause(); m_mediaPlayer.seekTo(0); }}); 
            replay.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { autoreplay = true; m_mediaPlayer.seekTo(0);m_mediaPlayer.start();setVisibility(VISIBLE); }}); 
            speaker.setOnClickListener(new OnClickListener() { public void onClick(View arg0) { muteMediaPlayer(!muted); }}); 
    	}
        return m_mediaPlayer;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) 
    {
        mediaPlayer.start(); 
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder arg0) 
    {
    }
    @Override
    public void surfaceChanged(SurfaceHolder newholder, int format, int width,int hight) 
    {
    }
    // Called once the holder is ready
    @Override
    public void surfaceCreated(SurfaceHolder newholder) 
    {
        // The surface has been created, tell the media player where to draw.
        m_mediaPlayer.setDisplay(newholder);

        // We also need to know video's size to set the surface view aspect ratio proportional to the video's aspect ratio
        int video_w = m_mediaPlayer.getVideoWidth();
        int video_h = m_mediaPlayer.getVideoHeight();
        // The size reads 0 before the video size is known, so 640x480 is used.
        if(video_w==0) video_w=640;
        if(video_h==0) video_h=480;
        int screen_w = newholder.getSurfaceFrame().width();

        // Set the surface view aspect ratio proportional to the video's aspect ratio
        ViewGroup.LayoutParams slp = this.getLayoutParams();
        // A 1920x1080 video on a 720-pixel-wide surface gives 1080/1920*720 = 405; the fallback
        // size gives 480/640*720 = 540.
        slp.height = (int)(((float)video_h / video_w) * screen_w);
        this.setLayoutParams(slp);
        requestLayout();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
    }
}
