/*
 * Plays one stream full screen with an AdMob banner, started by an intent carrying the extras URL,
 * mname and ADVIEW_KEY. onCreate reads the extras, opens a timed Flurry event chosen by mname, and
 * registers for surface callbacks. surfaceCreated then builds a MediaPlayer through playVideo, and
 * onPrepared starts it. The NorrarexManager fetched in onStart supplies the URI that is played and
 * is given each new player, so initSDK has to run before playVideo. onPause releases the player,
 * onResume rebuilds it if the surface survived, and onDestroy also stops the manager.
 */
package com.cyvalin.NineXMedia;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import us.norrarex.libadsparx.NorrarexManager;

public class NativePlayer extends Activity implements
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		SurfaceHolder.Callback {
	  
	private static final String TAG = "NativePlayer";
	private int mVideoWidth;
	private int mVideoHeight;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * Set and cleared by the surface callbacks. onResume reads it to tell whether a new player can
	 * be attached without waiting for surfaceCreated.
	 */
	private boolean mSurfaceCreated = false;
	
	/**
	 * Set in initSDK during onStart and cleared in stopSDK. playVideo dereferences it.
	 */
	private NorrarexManager mAdsp = null;
	
	
	private String url;
	private Bundle extras;
	private String adview_key;
	private String medianame;
	private AdView adView;
	
	
	@Override
	protected void onStart(){
		super.onStart();
		Log.v("NSLOG", "Hello World");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
		initSDK();
	}
	
	@Override
	public void onBackPressed(){
		// Ends the timed event that onCreate opened for this name, matched case-insensitively. A
		// name outside the four known ones ends nothing.
		if(medianame.equalsIgnoreCase("9x music")){
			FlurryAgent.endTimedEvent("9X_Music");
		}else if(medianame.equalsIgnoreCase("9x jhakaas")){
			FlurryAgent.endTimedEvent("9X_Jhakaas");
		}else if(medianame.equalsIgnoreCase("9x tashan")){
			FlurryAgent.endTimedEvent("9X_Tashan");
		}else if(medianame.equalsIgnoreCase("9x jalwa")){
			FlurryAgent.endTimedEvent("9X_Jalwa");
		}
		finish();
	} 
	
	@Override
	protected void onStop(){
		super.onStop();
		// Repeating the end here closes the event even when the screen is left without Back,
		// before the Flurry session itself ends.
		if(medianame.equalsIgnoreCase("9x music")){
			FlurryAgent.endTimedEvent("9X_Music");
		}else if(medianame.equalsIgnoreCase("9x jhakaas")){
			FlurryAgent.endTimedEvent("9X_Jhakaas");
		}else if(medianame.equalsIgnoreCase("9x tashan")){
			FlurryAgent.endTimedEvent("9X_Tashan");
		}else if(medianame.equalsIgnoreCase("9x jalwa")){
			FlurryAgent.endTimedEvent("9X_Jalwa");
		}
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		extras = getIntent().getExtras();
    	// Without extras, url, medianame and adview_key all stay null.
    	if(extras != null){
    		url = extras.getString("URL");
    		medianame =  extras.getString("mname");
    		Log.e(TAG, "Parsed URL: " + url);
    		adview_key =  extras.getString("ADVIEW_KEY");
    	
    	}else{
    		Log.e(TAG, "######## Unable to parse URL or ADVIEW KEY ######### ");
    	}
    	
    	
    	// Passing true makes each event timed, so it stays open until endTimedEvent in
    	// onBackPressed or onStop.
    	if(medianame.equalsIgnoreCase("9x music")){
			FlurryAgent.logEvent("9X_Music", true);
		}else if(medianame.equalsIgnoreCase("9x jhakaas")){
			FlurryAgent.logEvent("9X_Jhakaas", true);
		}else if(medianame.equalsIgnoreCase("9x tashan")){
			FlurryAgent.logEvent("9X_Tashan", true);
		}else if(medianame.equalsIgnoreCase("9x jalwa")){
			FlurryAgent.logEvent("9X_Jalwa", true);
		}
    	
    	/** Setting the layout **/
		setContentView(R.layout.nativeplayer);
		
		// The banner uses the key forwarded by the launching activity and is placed in the
		// linearLayout2 container.
		adView = new AdView(this, AdSize.BANNER, adview_key);
        // Add the ad view to your activity layout
        LinearLayout layout = (LinearLayout)findViewById(R.id.linearLayout2);
        layout.addView(adView);
        layout.setVisibility(View.VISIBLE);
        adView.setVisibility(View.VISIBLE);
        
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
		
		mPreview = (SurfaceView) findViewById(R.id.surface);
		holder = mPreview.getHolder();
		// Registering this callback is what starts playback, because surfaceCreated calls
		// playVideo once the surface exists.
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
	}

	private void playVideo() {
		doCleanUp();
		try {
			// Create a new media player and set the listeners
			mMediaPlayer = new MediaPlayer();
			// The manager maps the stream address to the URI actually played. Any exception in
			// this block is only logged, and no playback starts.
			mMediaPlayer.setDataSource(this, mAdsp.getURI(url));
			mMediaPlayer.setDisplay(holder);
			mMediaPlayer.prepareAsync();
            
			mMediaPlayer.setOnBufferingUpdateListener(this);
			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			// Each new player is handed over again, because initSDK runs in onStart, when no
			// player may exist yet.
			mAdsp.setMediaPlayer(mMediaPlayer);
		} catch (Exception e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}
	}

	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Log.d(TAG, "onBufferingUpdate percent:" + percent);

	}

	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion called");
		// Restarting the same player on completion loops the stream instead of stopping it.
		mMediaPlayer.start();
	}

	public void onPrepared(MediaPlayer mediaplayer) {
		Log.d(TAG, "onPrepared called");
		startVideoPlayback();
	}

	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged called");

	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceDestroyed called");
		mSurfaceCreated = false;
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) {
		Log.d(TAG, "surfaceCreated called");
		mSurfaceCreated = true;
		playVideo();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The player is released on every pause. onResume or a later surfaceCreated builds a fresh
		// one.
		releaseMediaPlayer();
		doCleanUp();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// A pause that kept the surface brings no surfaceCreated, so the released player is made again here.
		if (mSurfaceCreated && mMediaPlayer == null)
			playVideo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		releaseMediaPlayer();
		doCleanUp();
		
		//Stop SDK
		stopSDK();
		
		finish();
	}
	
	private void releaseMediaPlayer() {
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void doCleanUp() {
		mVideoWidth = 0;
		mVideoHeight = 0;
	}

	private void startVideoPlayback() {
		Log.v(TAG, "startVideoPlayback");
		holder.setFixedSize(mVideoWidth, mVideoHeight);
		mMediaPlayer.start();
	}
	
	private void stopSDK(){
		// Stop SDK Ads Play
        try{
	        if(mAdsp!=null)
	        	mAdsp.stopAdsMap();
	        
        }catch(Exception e){}
        finally{
        	// Clearing the field in finally means a second call finds null and does nothing, even
        	// if stopping threw.
        	mAdsp = null;
        }
	}
	
	private Boolean initSDK(){
	    mAdsp = NorrarexManager.getInstance();  
	    // setContext receives the preview surface and url, and the rest of the setup runs only
	    // when it returns true.
	    if(mAdsp!=null && mAdsp.setContext(this, null, mPreview, url, false, null)){
	    	mAdsp.setMediaPlayer(mMediaPlayer);
	    	mAdsp.setChannelName(getChannelNameFromURL(url));
	    	
	    	//Set AdsMap URL in the SDK
	    	mAdsp.setAdsMapURL("http://ads-server.example/adserver/index.php/api/getAdsMap/");
	    	
	    	//Start SDK
	    	mAdsp.startAdsMap();
	    	return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the last path segment before any query string. For example, an http address ending
	 * in /live/ninex.m3u8?t=1 becomes ninex.m3u8 and then ninex. The extension is cut only for
	 * addresses that start with http. A trailing slash is ignored, because split drops trailing
	 * empty strings.
	 */
	private String getChannelNameFromURL(String urlStr){
		String channelName="NA";
		if(urlStr.startsWith("http")){
			String comp1[] = urlStr.split("\\?");
			String comp2[] = comp1[0].split("/");
			String comp3[] = comp2[comp2.length-1].split("\\.");
			channelName = comp3[0];
		}else{
			String comp1[] = urlStr.split("\\?");
			String comp2[] = comp1[0].split("/");
			channelName = comp2[comp2.length-1];
		}
			
		return channelName;
	}
}
