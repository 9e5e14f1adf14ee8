package us.norrarex.libadsparx;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Process-wide singleton façade; every public call forwards to one SDKCore instance.
 */
public class NorrarexManager {

	//Norrarex SDK is singleton.
	private static NorrarexManager mInstance = null;
	//Connects the UI Controller and SDK Core.
	private SDKCore mSdkCore = null;

	private NorrarexManager() {
		mSdkCore = new SDKCore();
	}

	/**
	 * Lazy creation without locking, so only call from one thread, normally the UI thread.
	 */
	public static NorrarexManager getInstance() {
		if (mInstance == null) {
			// After stopAdsMap() cleared the instance, this builds a fresh manager with a new
			// SDKCore.
			mInstance = new NorrarexManager();
		}
		return mInstance;
	}

	/** Minimum call to set the context. This function call is expected during the creation of the application.
	 * <p>
	 * @param applicationContext The value of applicationContext will likely be the Activity from which the setContext() function is called.
	 * @param adsInterface The NorrarexInterface communicate with the application once VAST processing is completed.
	 * @param adspaceElement This is a surfaceView element that needs to be part of the application. Display and position is not enabled with the SDK.
	 * @param publisherId The Publisher id provided by the Norrarex.
	 * @param isOverlay whether the overlay is enabled.
	 * @param attrs the attributes of the overlay.
	 * @return the result reported by the SDK core.
	 */ 
	public Boolean setContext(Context applicationContext, NorrarexInterface adsInterface, SurfaceView adspaceElement, String publisherId, Boolean isOverlay, AttributeSet attrs) {
		// Must run before the other calls, since they all depend on the core being set up.
		return mSdkCore.setContext(applicationContext, adsInterface, adspaceElement, publisherId, isOverlay, attrs);
	}

	/** This function will set the channel id to filter adserver match ads. This is a optional function call after setContext().
	 * <p>
	 * @param channelName The channel Name.     
	 */ 
	public void setChannelName(String channelName) {
		mSdkCore.setChannelName(channelName);
	}

	/** To set the MediaPlayer context
      <p>
	 * @param mediaPlayer The MediaPlayer context
	 */ 
	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		mSdkCore.setMediaPlayer(mediaPlayer);
	}   

	/** Minimum UI Library call to stop ADS-MAP
	 *<p>
	 *Once this function is been called all the resource will be free.
	 *When user tunes to another channel then the ADS-marker need to be set again.  
	 */ 
	public void stopAdsMap() {
		// The core and the singleton are both dropped, so this manager object must not be reused
		// afterwards; any method on it would throw NullPointerException.
		mSdkCore.stopAdsMap();
		mSdkCore = null;
		// Clearing the static lets the next getInstance() start from a clean state, so settings
		// such as the channel must be set again.
		mInstance = null;
	}

	/**.Used to get the URI reference
	 * <p>
	 * @param rawURL The URL in String format.
	 * @return this method returns the URI format of a URL.
	 */ 
	public Uri getURI(String rawURL) {
		return mSdkCore.getURI(rawURL);
	}

	/**To know if an ad has been clicked
	 * <p>   
	 * @return this helper method returns the true if an ad has been clicked otherwise false.
	 */
	public Boolean isAdClicked() {
		return mSdkCore.isAdClicked();
	}
	
	/**To start AdsMap. Norrarex has been singleton
	 */
	public void startAdsMap() {
		mSdkCore.startAdsMap();
	}
	
	/**To set AdsMap URL
	 * @param inUrl the AdsMap URL
	 */
	public void setAdsMapURL(String inUrl) {
		mSdkCore.setAdsMapURL(inUrl);
	}
}
