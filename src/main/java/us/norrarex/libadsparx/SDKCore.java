/*
 * Runs an in-stream video ad session on Android. It polls an ads-map endpoint, parses the JSON
 * campaign and an optional VAST document, and times tracking pings, host callbacks and on-screen
 * overlays against the host's MediaPlayer position. All work goes through the shared scheduler:
 * sendRequest wraps each server call in a retrying Runnable and passes any non-null response to
 * takeActionBasedOnRequestType, which branches on the request type. setContext supplies the
 * context, view and callbacks that everything else reads, so it comes before startAdsMap.
 * startAdsMap bumps mCurrentTask so that responses and tracking chains from an earlier start are
 * dropped, and stopAdsMap sets areWeStopping, removes overlays and shuts the scheduler down.
 * TrackingTask fires quartile events a quarter of the ad apart, while UpdateUITask ticks every
 * SLEEP_INTERVAL to add, refresh and remove the skip button, label and countdown; both read the
 * shared adcount, mAdDuration, mAdWasClicked and mAdWasSkipped.
 */
package us.norrarex.libadsparx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.norrarex.libadsparx.comm.ServerCommunication;
import us.norrarex.libadsparx.dataTypes.MobileHandsetDetails;
import us.norrarex.libadsparx.parser.VASTXmlParser;
import us.norrarex.libadsparx.scheduler.Scheduler;
import us.norrarex.libadsparx.scheduler.SchedulerInterface;
import us.norrarex.libadsparx.ui.InAppBrowser;
import us.norrarex.libadsparx.utils.PlatformServices;
import us.norrarex.libadsparx.utils.Utils;

public class SDKCore
{
	/**
	 * Server clock minus local clock in milliseconds, taken from the config's epochTime and
	 * narrowed to int; getAdStartDelta subtracts it to turn server epochs into local waits.
	 */
	private int     mEPOCHTimeDelta;
	public static final String EXTRA_MESSAGE        = "CLICK_URL";
	private static final String TAG_PLAYER_POSITION  = "PlayerPosition";
	/**
	 * When this equals ENABLE, extractMyAd takes the skip time from the VAST skip offset instead
	 * of the ads map's skipOffset.
	 */
	private        String       mUseVASTSkipOffset;
	private        boolean      mAdWasSkipped         = false;
	private static final String SDK_VERSION          = "1.1.0.1";
	private        String       mEnableSDK;
	private        String       mEnablePreroll;
	private        String       mEnableMidroll;

	private static final String TAG                  = SDKCore.class.getSimpleName();

	private        MediaPlayer        mMediaPlayer   = null;
	/**
	 * Playback position in milliseconds, sampled after VAST parsing, at each quartile and on every
	 * overlay tick.
	 */
	private        int                mPlayerPosition;
	private static final int          SLEEP_INTERVAL = 1000;
	private static final int          SLEEP_INTERVAL_IF_NO_AD = 15000;
	/**
	 * Media file URLs from the last inline VAST; checkMediaFileUrl looks for the current ad name
	 * inside them.
	 */
	private        List<String>       mMediaFileUrlFromXml;

	// Request types
	private final int DEFAULT_REQUEST = 0;
	/**
	 * These values select the branch in takeActionBasedOnRequestType; a type with no case there,
	 * such as DEFAULT_REQUEST, has its response ignored.
	 */
	private final int OFFSET_REQUEST = 1;
	private final int ADSMAP_REQUEST = 2;
	private final int VAST_REQUEST = 3;
	private final int TRACKING_REQUEST_0 = 4;
	private final int TRACKING_REQUEST_1 = 5;
	private final int TRACKING_REQUEST_2 = 6;
	private final int TRACKING_REQUEST_3 = 7;
	private final int TRACKING_REQUEST_4 = 8;
	private final int ERROR_LOGGING = 9;
	private final int EPOCH_REQUEST = 10;
	private final int VIDEO_CLICK_TRACKING_REQUEST = 9;

	/**
	 * Current TrackingTask step, 0 to 5; playMyAd resets it to 0 and each step sets the next value
	 * before scheduling its successor.
	 */
	private int state = 0;
	private int quart = 0;
	/**
	 * Counts VAST re-requests whose media files lacked the ad name; the VAST branch gives up once
	 * it reaches 5.
	 */
	private int mediaNameMismatchCount = 0;
	private int activityFlag = 0;
	/**
	 * Set from the ads map config: true means a campaign is present and is played, false means the
	 * map is polled again after mNextReq seconds.
	 */
	private boolean mIsGetAdsMapGeneratedForSession = false;
	/**
	 * Seconds before the ad's end at which UpdateUITask stops showing overlays.
	 */
	private final int END_ADJUST_OFFSET = 5;

	/**
	 * Index of the playing ad in the per-ad arrays; TrackingTask advances it on completion and
	 * wraps it to 0 at adnum.
	 */
	private int adcount = 0;
	private String[] adtagurl = null;
	private long[] player_adtime = null;
	/**
	 * Number of ads in the current map; extractAdsMapJSON sets it to 1, so every per-ad array has
	 * a single slot.
	 */
	private int adnum = 0;
	private int mAdDuration = 0;
	private int mSkipOffset = 0;
	private int mSkipTime = 0;
	private int mSkipUnit = 0;
	private String campid ="0";
	/**
	 * Ads map poll interval from the config's nextreq, multiplied by 1000 when scheduled; a value
	 * of 0 or less keeps TrackingTask from requesting a new map after completion.
	 */
	private int mNextReq;
	private int[] mCampaignId;
	private String[] mAdName;
	private String[] mRandomNum;
	/**
	 * Internal tracker URLs per ad, indexed in TRACKER_NAMES order: 0 creativeView, 1 start, 2
	 * firstQuartile, 3 midpoint, 4 thirdQuartile, 5 complete, 6 clickThrough, 7 skip. Names absent
	 * from the JSON hold "", which sendRequest drops because it lacks the http prefix.
	 */
	private String[][] mTrackers;
	/**
	 * Click-through URL from the campaign's clickAction; when blank or null, a tap on the video is
	 * consumed but does nothing else.
	 */
	private String mCTRurl;
	private List<String> mImpressionTrackerURL;
	private List<String> startTrackerURL = null;
	private List<String> creativeView = null;
	private List<String> firstQuartileTrackerURL = null;
	private List<String> midpointTrackerURL = null;
	private List<String> thirdQuartileTrackerURL = null;
	private List<String> completeTrackerURL = null;
	private String mChannelName;
	private List<String> mClickTrackingURL = null;
	/**
	 * Queued requests and UI ticks check this flag, so work already scheduled does nothing once it
	 * is set; startAdsMap clears it.
	 */
	private boolean areWeStopping = false;
	private SurfaceView mVideoView = null;

	private Context mContext = null;
	private Boolean mEnableOverlay = false;
	/**
	 * The <uid>, <player_time> and <channel_name> tokens are filled by sendAdsMapRequest with the
	 * session ID, the local time in milliseconds and the channel name.
	 */
	private String ADSMAP_URL = "<uid>/<player_time>/<channel_name>";
	private WebView mWebview = null;
	private static final int DELAY = 100;
	private static final String SKIP_TEXT ="Skip";
	private String mHttpLiveUrl = " ";

	/**
	 * Generation counter bumped by each startAdsMap; requests and tracking tasks keep the value
	 * they were created with and drop out when it no longer matches.
	 */
	private int mCurrentTask;

	private NorrarexInterface mCallbacks;

	private static final String ENABLE = "1";

	public void setMediaPlayer(MediaPlayer mp)
	{
		mMediaPlayer = mp;
	}

	/*
	 * Developers specify a different ADS URL
	 */
	public void setAdsMapURL(String adURL)
	{
		// The given prefix is followed by the template, however often this is called.
		ADSMAP_URL = adURL + "<uid>/<player_time>/<channel_name>";
	}

	/**
	 * Returns false and stores nothing if the view or context is null. The context is later cast
	 * to Activity to post UI work, so it has to be one.
	 */
	public Boolean setContext(Context context,
							  NorrarexInterface callbacks, SurfaceView videoView,
							  String httpLiveUrl,
							  Boolean enableWebView, AttributeSet attrs) 
	{
		if (videoView == null) 
		{
			Log.e(TAG, "VideoView is null");
			return false;
		}
		if (context == null) 
		{
			Log.e(TAG, "Context is null");
			return false;
		}
		mCallbacks = callbacks;
		mEnableOverlay = enableWebView;
		mOverlayAttrib = attrs;
		mVideoView = videoView;
		mContext = context;
		mHttpLiveUrl = httpLiveUrl;
		return true;
	}

	public void setChannelName(String channelName)  {	mChannelName = channelName;		}

	/**
	 * Puts per-session state back to its start values; setting areWeStopping makes any request or
	 * UI tick still queued do nothing, and mNextReq returns to 10000.
	 */
	private void reinitMemberVars() 
	{
		areWeStopping = true;
		mAdWasClicked = false;
		mAdWasSkipped = false;
		mSessionID = null;
		mGetAdsMapAttempt = 0;

		mPlayerPosition = 0;
		state = 0;
		quart = 0;
		mediaNameMismatchCount = 0;
		adcount = 0;
		adnum = 0;
		mAdDuration = 0;
		mSkipOffset = 0;
		mSkipTime = 0;
		mCampaignId = null;
		mAdName = null;
		mRandomNum = null;
		mNextReq = 10000;
		mTrackers = null;

		mCTRurl = null;
		mImpressionTrackerURL = null;
		startTrackerURL = null;
		creativeView = null;
		firstQuartileTrackerURL = null;
		midpointTrackerURL = null;
		thirdQuartileTrackerURL = null;
		completeTrackerURL = null;
		mCTRurl = null;
		mClickTrackingURL = null;
		mWebview = null;
		mEnableOverlay = false;
		mMediaPlayer = null;
		mSessionID = null;
		mGetAdsMapAttempt = 0;
	}

	/*
	 * Close NorraRex SDK
	 */
	public void stopAdsMap() {
		// Set first so that requests and UI ticks already queued skip their work while the
		// teardown runs.
		areWeStopping = true;
		// Runs before mVideoView is nulled, because removeUIElements finds the overlays' parent
		// through the video view.
		removeUIElements();
		if (mVideoView != null) {
			mVideoView.setOnTouchListener(null);
			mVideoView = null;
		}
		// With the field null afterwards, later sendRequest calls queue nothing until startAdsMap
		// fetches the scheduler again.
		if (mScheduler != null) {
			mScheduler.shutdownPeriodicTask();
			mScheduler.shutdownNow();
			mScheduler = null;
		}
		// Clearing the ID makes getSessionID generate a fresh one for the next session.
		mSessionID = null;
	}

	/*
	 * Engage NorraRex SDK
	 */
	public void startAdsMap() 
	{
		// Queued work resumes running only after this flag is cleared.
		areWeStopping = false;
		// A new task ID makes isStaleTask discard responses and tracking steps that belong to any
		// previous start.
		mCurrentTask++;
		// Fetched on every start because stopAdsMap drops the reference.
		mScheduler = Scheduler.getInstance();
		// Check if the user clicked on the video.
		if (mVideoView != null) 
			mVideoView.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Only the initial press counts as a click; returning false for other actions
					// leaves them to the view.
					if (event.getAction() != MotionEvent.ACTION_DOWN) 
						return false;

					// If the ad's enableClick is DISABLE, the touch passes through untouched.
					if (mEnableClick != null && mEnableClick[adcount] != null && mEnableClick[adcount].equalsIgnoreCase(DISABLE))
						return false;

					// Once the ad has played past its duration, or was already clicked or skipped,
					// taps no longer count as ad clicks.
					if (isAdComplete()) 
						return false;

					// With no click-through URL, the tap is consumed but nothing is tracked or
					// opened.
					if (mCTRurl == null || mCTRurl.trim().equalsIgnoreCase("")) 
						return true;

					// Each click tracker goes out as VIDEO_CLICK_TRACKING_REQUEST; its response
					// then fires the internal clickThrough tracker, and failure after retries is
					// reported to the error URL.
					if (mClickTrackingURL != null) 
						for (int trIdx = 0; trIdx < mClickTrackingURL.size(); ++trIdx) 
							sendRequest(mClickTrackingURL.get(trIdx), VIDEO_CLICK_TRACKING_REQUEST, 0, mCurrentTask);

					// Setting both flags ends quartile reporting and the overlays; TrackingTask
					// schedules no further steps once mAdWasClicked is set.
					mAdWasClicked = true;
					mAdWasSkipped = true;
					if (mCallbacks != null)
						mCallbacks.adWasClicked();
					showWebPage();

					// Returning true consumes the press so the view does not act on it as well.
					return true;
				}
			});

		// Set the WebView to semi-transparent allowing developers to see the
		// VideoView but still being able to click on it in case they want to
		// see ad details.
		if (mEnableOverlay) 
		{
			// Show Norrarex-generated WebView?
			if (mOverlayAttrib != null) 
				// Use this XML to get parameters like: background color,
				// position, height and width.
				mWebview = new WebView(mContext, mOverlayAttrib);
			
			else 
			{
				// Use default layout parameters and a semi-transparent white background
				mWebview = new WebView(mContext);
				// Alpha 100 out of 255 gives a mostly transparent white backdrop over the video.
				mWebview.setBackgroundColor(Color.argb(100, 255, 255, 255));
				mWebview.loadData(
								"<html><body><p style='color:white;'>#1 Instream Video Technology" +
								"</p><a href='http://www.adserver.example'>Norrarex"+
								"</a><marquee style='color:white;'>Catch me if you can..." +
								"</marquee></body></html>", "text/html", "UTF-8");
				if (mVideoView != null) 
				{
					ViewGroup parent = (ViewGroup) mVideoView.getParent();
					// Place the WebView at the bottom of the VideoView
					if (parent != null) {
						int height;

						WindowManager wm = (WindowManager)(mContext.getSystemService(Context.WINDOW_SERVICE));
						Display display = wm.getDefaultDisplay();
						// The strip is a quarter of the display height, so a 1,920 px display
						// gives 480 px. The layout params assume that the parent is a
						// RelativeLayout.
						height = display.getHeight();
						RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.WRAP_CONTENT, height / 4);
						lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

						parent.addView(mWebview, lparam);
					} 
					else 
						Log.e(TAG, "Cannot get VideoView's parent");

				}

			}
		}
		// sendAdsMapRequest uses its argument as the initial delay, so the first ads map request
		// is queued almost at once.
		sendAdsMapRequest(ADSMAP_REQUEST);
	}
	/**
	 * Builds the ads map URL and queues it after the given delay; the response returns through the
	 * ADSMAP_REQUEST branch.
	 */
	private void sendAdsMapRequest(int interval) 
	{
		new PlatformServices().getMobileHandsetDetails(mContext);

		// Counts ads map attempts in the session; reset to 0 when a campaign starts playing.
		mGetAdsMapAttempt++;

		// player_time is the local clock when the URL is built, not when the request is sent.
		sendRequest(Utils.replaceTokens(ADSMAP_URL,
						"uid", getSessionID(),
						"channel_name", mChannelName,
						"player_time",Long.toString(System.currentTimeMillis())),
				ADSMAP_REQUEST, interval, mCurrentTask);
	}

	/**
	 * Wraps one ServerCommunication.serverComm call in a Runnable and schedules it after
	 * initialTimeToTry. The Runnable keeps its own retry counter and the taskID it was created
	 * under, which goes to takeActionBasedOnRequestType with the response.
	 */
	private void sendRequest(final String url, final int requestType, final int initialTimeToTry, final int taskID)
	{
		Runnable runnable = new Runnable() 
		{
			int retryAttempts = 0;
			String requestUrl = url;
			int reqType = requestType;

			@Override
			public void run() 
			{
				// Nothing is sent once stopping, and a URL not starting with "http" is dropped
				// with no retry and no error report.
				if (!areWeStopping && requestUrl.startsWith("http")) 
				{
					String resp = ServerCommunication.serverComm(requestUrl);
					Log.i(TAG, "Req URL: " + requestUrl);
					if (resp != null) 
					{
						// Only a null response counts as a failure; any other body is handed on
						// for processing.
						retryAttempts = 0;
						takeActionBasedOnRequestType(resp, reqType, taskID);
					} 
					else 
					{
						// The same Runnable is rescheduled, first after 1,000 and then after
						// 2,000; the third failure gives up and reports, so a request gets at most
						// three attempts.
						++retryAttempts;
						if (retryAttempts < 3) 
							mScheduler.scheduleTask(this, retryAttempts * 1000);
						else
							reportErrorIfRequired(ERROR, url, COMMUNICATION, 0, reqType);
					}
				}
			}
		};
		// With no scheduler, as before startAdsMap or after stopAdsMap, the request is not queued
		// at all.
		if (mScheduler != null) 
			mScheduler.scheduleTask(runnable, initialTimeToTry);
	}

	/**
	 * Sends an error report only for VAST and tracking request types, and only when retryAttempts
	 * is 0 or less, and returns whether it sent one. Ads map and DEFAULT_REQUEST failures are not
	 * reported; the error reports themselves are DEFAULT_REQUEST, so a failed report does not
	 * produce another report.
	 */
	private Boolean reportErrorIfRequired(String level, String code, String info, int retryAttempts, int reqType)
	{
		if (((reqType == VAST_REQUEST) ||
				(reqType == TRACKING_REQUEST_0) || (reqType == TRACKING_REQUEST_1) ||
				(reqType == TRACKING_REQUEST_2) || (reqType == TRACKING_REQUEST_3) ||
				(reqType == TRACKING_REQUEST_4) || (reqType == VIDEO_CLICK_TRACKING_REQUEST))
				&&
				(retryAttempts <= 0)) 
		{
			// Only VAST and tracking requests are reported to the error URL.
			callErrorURL(code, level, info);
			return true;
		}
		return false;
	}

	// Process the data returned by the requests.
	private void takeActionBasedOnRequestType(String jSon, int reqType, int taskID) 
	{
		// Responses from before the latest startAdsMap are ignored.
		if (isStaleTask(taskID)) 
			return;

		try 
		{
			new PlatformServices().getMobileHandsetDetails(mContext);

			switch (reqType) 
			{
				// An offset response starts a fresh ads map request with no delay, DEFAULT_REQUEST
				// being 0.
				case OFFSET_REQUEST:
					sendAdsMapRequest(DEFAULT_REQUEST);
					break;

				case ADSMAP_REQUEST:
					try 
					{
						extractAdsMapJSON(jSon);
						// A config enableSDK of DISABLE shuts the whole session down instead of
						// scheduling further polls.
						if (mEnableSDK != null && mEnableSDK.equalsIgnoreCase(DISABLE)) 
						{
							stopAdsMap();
							Log.i(TAG, "SDK shutting down");
							break;
						}
						// With a campaign, the click and skip flags of the previous ad are cleared
						// before playMyAd schedules the new one; without a campaign, the map is
						// polled again after nextreq seconds, so 30 becomes 30,000.
						if (mIsGetAdsMapGeneratedForSession) 
						{
							mAdWasClicked = false;
							mAdWasSkipped = false;
							mGetAdsMapAttempt = 0;
							try 
							{
								playMyAd();
							} 
							catch (InterruptedException e) 
							{
								Log.e(TAG, e.toString());
								callErrorURL(TAG, EXCEPTION, e.toString());
							}
						} 
						else 
							sendAdsMapRequest(mNextReq*1000);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;

				case VAST_REQUEST:
					try 
					{
						// The VAST response replaces the campaign's trackers, duration and skip
						// time before the current position is sampled.
						extractMyAd(jSon);
						mPlayerPosition = getCurrentPlaybackPos();
						// The ad plays only when a media file URL contains the expected ad name;
						// otherwise the same ad tag is requested again after 1,000.
						if (checkMediaFileUrl())
						{
							try 
							{
								playMyAd();
							}
							catch (InterruptedException e) 
							{
								Log.e(TAG, e.toString());
								callErrorURL(TAG, EXCEPTION, e.toString());
							}
						}
						else
						{
							// Media file name didn't match: retry the VAST request up to 5 times
							if(mediaNameMismatchCount==5)
							{adcount=0; mediaNameMismatchCount=0;break;}
							// Each resend counts toward the limit of 5. At the limit, adcount and
							// the counter are reset and no further VAST request is made for this
							// map.
							if(adcount < adtagurl.length){
								sendRequest(adtagurl[adcount], VAST_REQUEST, 1000, mCurrentTask);
								mediaNameMismatchCount++;
								Log.i(TAG, "Adname didn't match, so we are sending VAST Request again. Count : " + mediaNameMismatchCount);
							}
						}
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;
				
				// The response to a start tracker fires the internal creativeView and start
				// trackers, and each of the other tracking types fires one internal tracker, once
				// for each successful response. The bounds checks keep adcount inside the per-ad
				// arrays.
				case TRACKING_REQUEST_0:
					try 
					{
						if (adcount < mRandomNum.length && adcount < mAdName.length
								&& adcount < mCampaignId.length) 
						{
							sendRequest(mTrackers[adcount][0], DEFAULT_REQUEST, 1000, mCurrentTask);
							sendRequest(mTrackers[adcount][1], DEFAULT_REQUEST, 1000, mCurrentTask);
						}
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;

				case TRACKING_REQUEST_1:
					try 
					{
						if (adcount < mRandomNum.length && adcount < mAdName.length
								&& adcount < mCampaignId.length) 
							sendRequest(mTrackers[adcount][2], DEFAULT_REQUEST, 1000, mCurrentTask);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;

				case TRACKING_REQUEST_2:
						try 
						{
							if (adcount < mRandomNum.length && adcount < mAdName.length
									&& adcount < mCampaignId.length) {
								sendRequest(mTrackers[adcount][3], DEFAULT_REQUEST, 1000, mCurrentTask);
							}
						} catch (Exception e) {
							Log.e(TAG, e.toString());
							callErrorURL(TAG, EXCEPTION, e.toString());
						}
						break;

				case TRACKING_REQUEST_3:
					try 
					{
						if (adcount < mRandomNum.length && adcount < mAdName.length
								&& adcount < mCampaignId.length) 
							sendRequest(mTrackers[adcount][4], DEFAULT_REQUEST, 1000, mCurrentTask);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;

				case TRACKING_REQUEST_4:
					try 
					{
						if (adcount < mRandomNum.length && adcount < mAdName.length
								&& adcount < mCampaignId.length) 
							sendRequest(mTrackers[adcount][5], DEFAULT_REQUEST, 1000, mCurrentTask);
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;

				// The response to a click tracker fires the internal clickThrough tracker at index
				// 6.
				case VIDEO_CLICK_TRACKING_REQUEST:
					try 
					{
						if (adcount < mRandomNum.length && adcount < mAdName.length
								&& adcount < mCampaignId.length) 
						{
							sendRequest(mTrackers[adcount][6], /* ignore the errors */DEFAULT_REQUEST, 1000, mCurrentTask);
						}
					} 
					catch (Exception e) 
					{
						Log.e(TAG, e.toString());
						callErrorURL(TAG, EXCEPTION, e.toString());
					}
					break;
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.toString());
			callErrorURL(TAG, EXCEPTION, e.toString());
		}
	}

	// Each call to startAdsMap starts a new task ID; responses that belong to
	// an older task are discarded.
	private boolean isStaleTask(final int taskID) 
	{return (taskID != mCurrentTask); }

	/**
	 * True when any VAST media file URL contains the name of the ad at adcount; false for an empty
	 * list or when adcount lies outside mAdName.
	 */
	private boolean checkMediaFileUrl() 
	{
		boolean mediaNameMatch =false;
		for(String mediaFileUrl:  mMediaFileUrlFromXml)
		{
			if(adcount < mAdName.length)
				mediaNameMatch = mediaFileUrl.contains(mAdName[adcount]);
			if(mediaNameMatch)
				break;
		}					
		return  mediaNameMatch;
	}

	/**
	 * Copies a JSON array into a list of strings in the same order; an empty array gives an empty
	 * list.
	 */
	private List<String> JSONArrayToList(JSONArray jArray) throws JSONException 
	{
		List<String> list = new ArrayList<String>();

		for (int trIdx = 0; trIdx < jArray.length(); ++trIdx) 
		{


			String urlObj = jArray.getString(trIdx);
			list.add(urlObj);
		}

		return list;
	}


	/**
	 * The config block sets the SDK switches, poll interval, clock delta and error URL; when a
	 * campaign is present, its trackers, click, skip and timing fields fill one-slot arrays for
	 * the single ad. Each block catches and reports its own JSONException, so a missing key skips
	 * the rest of that block and leaves those fields as they were.
	 */
	private void extractAdsMapJSON(String jSon) {
		// Taken once before parsing so that every player_adtime is measured from the same instant.
		long localepoch = System.currentTimeMillis();

		JSONObject jsonAdsMap = null;
		JSONObject jsonCampaign = null;
		JSONObject jsonConfig = null;

		Log.i("**** " , jSon);
		try 
		{
			jsonAdsMap = new JSONObject(jSon);
			jsonConfig = jsonAdsMap.getJSONObject("config");
		} 
		catch (JSONException exception) 
		{
			Log.e(TAG, exception.toString());
			callErrorURL(TAG, EXCEPTION, exception.toString());
		}
		// The countdown and the ad index start from zero for each new map.
		mCounterTimer = 0;
		adcount = 0;
		adnum = 1;
		mTrackers = new String[adnum][];	
		try{
			mEnableSDK = jsonConfig.getString("enableSDK");
			mEnablePreroll = jsonConfig.getString("enablePreroll");
			mEnableMidroll = jsonConfig.getString("enableMidroll");
			mNextReq = jsonConfig.getInt("nextreq"); 
			long epochTime = jsonConfig.getLong("epochTime");
			
			// Positive when the server clock is ahead: a server epoch of 1,000,500 against a local
			// 1,000,000 gives 500.
			mEPOCHTimeDelta = (int)(epochTime - System.currentTimeMillis()); //time delta
			Log.i(TAG, "EPOCH Delta " + String.valueOf(mEPOCHTimeDelta));

			mIsGetAdsMapGeneratedForSession = jsonConfig.getBoolean("isGetAdsMapGeneratedForSession");

			// callErrorURL fills the appended token path with the level, source, detail and
			// handset details.
			mErrorURL = jsonConfig.getString("logvasterrorurl");
			mErrorURL += "<type>/<url>/<response>/<profile>/<platform>/<screen_width>/<screen_height>/<pixel_density>/<manufacturers>/<model>/<device>/<version>/<sdk_version>";
		} 
		catch (JSONException j) 
		{
			Log.e(TAG, j.toString());
			callErrorURL(TAG, EXCEPTION, j.toString());
		}
		if (mIsGetAdsMapGeneratedForSession)
		{
			try 
			{
				jsonCampaign = jsonAdsMap.getJSONObject("campaign");
			} 
			catch (JSONException j) 
			{
				Log.e(TAG, j.toString());
				callErrorURL(TAG, EXCEPTION, j.toString());
			}
			final int[] abs_adtime = new int[adnum];			
			mCampaignId = new int[adnum];		
			mAdName = new String[adnum];
			mRandomNum = new String[adnum];
			adtagurl = new String[adnum];
			player_adtime = new long[adnum];
			mEnableClick = new String[adnum];
			mEnableSkip = new String[adnum];
			mClickAction = new String[adnum];
			mDuration = new int[adnum];

			try 
			{
				// A missing internalTrackers block yields an empty object, so every slot below is
				// set to "".
				JSONObject trackersArray = jsonCampaign.has("internalTrackers") ? jsonCampaign.getJSONObject("internalTrackers") : new JSONObject();

				mTrackers[0] = new String[TRACKER_NAMES.length];	
				for (int i = 0; i < TRACKER_NAMES.length; ++i) 
				{
					if (trackersArray.has(TRACKER_NAMES[i])) 
					{
						mTrackers[0][i] = trackersArray.getString(TRACKER_NAMES[i]);
					}
					else 
					{
						mTrackers[0][i] = "";
					}
				}

			} 
			catch (JSONException e1) 
			{
				e1.printStackTrace();
			}

			for (int i = 0; i < adnum; i++) 
			{
				try 
				{
					JSONObject jObject = jsonCampaign.getJSONObject("vastTrackers");
					mImpressionTrackerURL = JSONArrayToList(jObject.getJSONArray("impression"));
					creativeView = JSONArrayToList(jObject.getJSONArray("creativeView"));
					startTrackerURL = JSONArrayToList(jObject.getJSONArray("start"));
					firstQuartileTrackerURL = JSONArrayToList(jObject.getJSONArray("firstQuartile"));
					midpointTrackerURL = JSONArrayToList(jObject.getJSONArray("midpoint"));
					thirdQuartileTrackerURL = JSONArrayToList(jObject.getJSONArray("thirdQuartile"));
					completeTrackerURL = JSONArrayToList(jObject.getJSONArray("complete"));
					mClickTrackingURL = JSONArrayToList(jObject.getJSONArray("clickTracking"));
					// A campid of 0 leaves the ad's click, skip, tag, name and epoch fields unset,
					// although the VAST tracker lists above are still taken.
					mCampaignId[i] = jsonCampaign.getInt("campid");
					if (mCampaignId[i] !=  0) 
					{
						mCTRurl = jsonCampaign.getString("clickAction");
						// skipUnit 1 makes extractMyAd treat a VAST skip offset as a percentage of
						// the duration.
						mSkipTime = jsonCampaign.getInt("skipOffset");
						mSkipUnit = jsonCampaign.getInt("skipUnit");
						adtagurl[i] = jsonCampaign.getString("adtag");
						abs_adtime[i] = jsonCampaign.getInt("t");
						mAdName[i] = jsonCampaign.getString("adname");
						// The per-ad random number is the session ID, later sent as session_id
						// with the skip tracker.
						mRandomNum[i] = getSessionID();
						mEnableClick[i] = jsonCampaign.getString("enableClick");
						mEnableSkip[i] = jsonCampaign.getString("enableSkip");
						// "0" selects the in-app browser in showWebPage.
						mClickAction[i] = "0";
						mDuration[i] = jsonCampaign.getInt("duration");
						mAdDuration = mDuration[i];
						// Server epochs that bound the ad; playMyAd waits until adStartEpoch,
						// converted to a local delay by getAdStartDelta.
						mAdStartEpoch = jsonCampaign.getLong("adStartEpoch");
						mAdStopEpoch = jsonCampaign.getLong("adStopEpoch");
					}		
				}

				catch (JSONException j) 
				{
					Log.e(TAG, j.toString());
					callErrorURL(TAG, EXCEPTION, j.toString());
				}
				// The ad time is relative to the local receipt time: t of 5,000 received at local
				// 3,000 gives 2,000.
				player_adtime[i] = (abs_adtime[i] - localepoch);
			} //end of for loop for timeslot
		}
	}

	// Parse the VAST response
	private void extractMyAd(String vastresp) 
	{
		try 
		{
			vastXml = new VASTXmlParser(vastresp);
			// Only inline VAST replaces the trackers, duration and skip settings; a wrapper leaves
			// the ads map's values in place.
			if (!vastXml.hasWrapper()) 
			{
				mImpressionTrackerURL = vastXml.getImpressionTrackerUrl();
				startTrackerURL = vastXml.getTrackingByType(2);
				firstQuartileTrackerURL = vastXml.getTrackingByType(3);
				midpointTrackerURL = vastXml.getTrackingByType(4);
				thirdQuartileTrackerURL = vastXml.getTrackingByType(5);
				completeTrackerURL = vastXml.getTrackingByType(6);
				mMediaFileUrlFromXml = vastXml.getMediaFileUrl();
				String dur  = vastXml.getDuration();
				String[] durationParts = dur.split(":");
				// The HH:MM:SS duration becomes seconds, so "00:01:30" gives 0*3600 + 1*60 + 30 =
				// 90; fewer than three parts throws, and the catch below reports it.
				mAdDuration = Integer.valueOf(durationParts[0]) * 3600 + Integer.valueOf(durationParts[1]) * 60 + Integer.valueOf(durationParts[2]);
				mSkipOffset = vastXml.getSkipOffset();
				if ((mUseVASTSkipOffset != null) && ( mUseVASTSkipOffset.equalsIgnoreCase(ENABLE)) )
				{
					mSkipTime = mSkipOffset;
					// With skipUnit 1 the offset is a percentage: a 30 s ad with offset 20 gives
					// 30*20/100 = 6 s, with integer division rounding down.
					if (mSkipUnit == 1) 
						mSkipTime = mAdDuration * mSkipTime/100;
				}

				mClickTrackingURL = vastXml.getClickTrackingUrl();
			}
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.toString());
			callErrorURL(TAG, EXCEPTION, e.toString());
		}
	}

	// Schedule the tracking task for the ad start and the periodic UI update task.
	private void playMyAd() throws InterruptedException 
	{
		// Resetting both state machines makes a new ad start from the first tracking step and the
		// INIT overlay state.
		state = 0;
		mUITaskState = AD_STATES.INIT;
		Log.i(TAG, "Play ad after " + String.valueOf(getAdStartDelta()));
		mScheduler.scheduleTask(new TrackingTask(), getAdStartDelta());
		// Both tasks start after the same wait; the UI task then ticks every SLEEP_INTERVAL and
		// spends its first tick moving from INIT to START.
		mScheduler.schedulePeriodicTask(new UpdateUITask(), getAdStartDelta(), SLEEP_INTERVAL);
	}

	private int getAdStartDelta()
	{
		// Converts the server's start epoch into a local delay: a start of 10,000, local now of
		// 8,000 and a delta of 500 give 1,500. A start already past yields 0, so the ad is
		// scheduled at once.
		int val = (int)(mAdStartEpoch - getCurrentEpoch() - getEpochDelta());
		if (val < 0)
		{
			val = 0;
		}
		return val;
	}
	private int getEpochDelta()
	{
		return mEPOCHTimeDelta;
	}
	private long getCurrentEpoch()
	{
		return System.currentTimeMillis();
	}
	
	/**
	 * True when playback has jumped back by more than a quarter of the ad plus 100 since
	 * mPlayerPosition was sampled; for a 20 s ad the threshold is 5,100.
	 */
	private boolean isPlayerMovedInPast() 
	{
		boolean isMoved = false;

		if ((getCurrentPlaybackPos() - mPlayerPosition) < -((mAdDuration * 1000) / 4 + 100)) 
			isMoved = true;
		return isMoved;
	}

	/**
	 * Called from the START state of UpdateUITask; it resets the countdown and adds the overlays
	 * for the current ad.
	 */
	private void addUIElements() 
	{
		mCounterTimer = 0;
		if (mVideoView != null) 
		{
			ViewGroup parent = (ViewGroup) mVideoView.getParent();

			if (parent != null && mSkipButton == null) 
			{
				// The skip button appears only when the ad's enableSkip is ENABLE and the skip
				// time is positive.
				if (mEnableSkip != null && mEnableSkip[adcount] != null && mEnableSkip[adcount].equalsIgnoreCase(ENABLE) && mSkipTime > 0)
					addSkipButton(parent);

				boolean bEnableClick = (mEnableClick != null) & (mEnableClick[adcount] != null);
				if (bEnableClick && mEnableClick[adcount].equalsIgnoreCase(ENABLE)) 
					addLabel(parent);
				// The countdown is added for every ad, whatever the skip and click settings.
				addCountdownTimer(parent);
			}
		}
	}

	/**
	 * Builds a two-line button in the top right corner that counts down and, once its text reads
	 * SKIP_TEXT, reports a skip. The view is added through runOnUiThread so that the change
	 * happens on the UI thread.
	 */
	private void addSkipButton(final ViewGroup parent) 
	{
		if (mContext != null) 
		{
			mSkipButton = new Button(mContext);
			RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mSkipButton.setLines(2);
			mSkipButton.setMaxLines(2);
			mSkipButton.setText("You can skip to \nvideo in " + String.valueOf(mSkipTime) + " seconds.");
			mSkipButton.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// A press before the countdown ends finds the countdown text and does nothing.
					if (mSkipButton.getText().equals(SKIP_TEXT)) 
					{
						mAdWasSkipped = true;
						
						// Fills the tokens of the skip tracker at index 7 for the current ad,
						// sending completion_status as -1.
						sendRequest(Utils.replaceTokens(mTrackers[adcount][7],
														"session_id", mRandomNum[adcount],
														"completion_status", "-1",
														"adname", mAdName[adcount],
														"campaign_id", String.valueOf(mCampaignId[adcount]),
														"filename_id", mChannelName),
								DEFAULT_REQUEST, 1000, mCurrentTask);
						if (mCallbacks != null) 
							mCallbacks.adWasSkipped();
					}
				}
			});
			((Activity) mContext).runOnUiThread(new Runnable() 
			{
				public void run() { parent.addView(mSkipButton, lparam);}
			});
		} 
		else
			Log.i(TAG, "Norrarex: mContext is null.");

	}

	/**
	 * Adds a hint at the bottom right on a translucent black background (ARGB with alpha 0x40).
	 */
	private void addLabel(final ViewGroup parent) 
	{
		if (mContext != null) 
		{
			mTextviewLabel = new TextView(mContext);
			mTextviewLabel.setBackgroundColor(0x40000000);
			RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mTextviewLabel.setText("Click on video to know more.");
			((Activity) mContext).runOnUiThread(new Runnable() 
			{
				public void run() {parent.addView(mTextviewLabel, lparam);}
			});
			
		} 
		else
			Log.i(TAG, "Norrarex: mContext is null.");
	}

	private void addCountdownTimer(final ViewGroup parent) 
	{
		if (mContext != null) 
		{
			mTextviewTimer = new TextView(mContext);
			mTextviewTimer.setBackgroundColor(0x40000000);
			RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lparam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Text starts as "Ad:0:<duration>", elapsed then total seconds; updateUIElements
			// advances the first number on each tick.
			mTextviewTimer.setText("Ad:0:" + String.valueOf(mAdDuration));
			((Activity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					parent.addView(mTextviewTimer, lparam);
				}
			});
		} 
		else
			Log.i(TAG, "Norrarex: mContext is null.");
	}

	/**
	 * Posts one countdown step to the UI thread; the step counts only while not stopping and while
	 * the position is above 0.
	 */
	private void updateUIElements() 
	{
		if (mContext != null) 
		{
			((Activity) mContext).runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (!areWeStopping && isPlaying()) 
					{
						++mCounterTimer;
						if (mTextviewTimer != null)
							mTextviewTimer.setText("Ad:" + String.valueOf(mCounterTimer) + ":" + String.valueOf(mAdDuration));

						if (mSkipButton != null) 
						{
							// Remaining skip wait: a skip time of 5 after 3 ticks shows 2 seconds,
							// and from the fifth tick the button reads Skip and accepts presses.
							int st = mSkipTime - mCounterTimer;
							if (st > 0)
								mSkipButton.setText("You can skip to \nvideo in " + String.valueOf(st) + " seconds.");
							else
								mSkipButton.setText(SKIP_TEXT);
						}
					}
				}
			});
		} 
		else
			Log.i(TAG, "Norrarex: mContext is null.");
	}

	/**
	 * Any position above 0 counts as playing, so an absent player or one still at 0 counts as not
	 * playing.
	 */
	private boolean isPlaying() 
	{
		boolean playing = false;

		try 
		{
			if (getCurrentPlaybackPos() > 0)
				playing = true;

		} 
		catch (IllegalStateException exception) {}
		
		return playing;
	}

	/**
	 * Position in milliseconds, or 0 when there is no player or the player rejects the call in its
	 * current state.
	 */
	private int getCurrentPlaybackPos() 
	{
		try 
		{
			if (mMediaPlayer != null) 
				return mMediaPlayer.getCurrentPosition();
		} 
		catch (IllegalStateException ex) 
		{
			Log.e(TAG, ex.toString());
		}
		return 0;
	}

	/**
	 * Removes the overlays on the UI thread and nulls each one, so addUIElements can add them
	 * afresh for the next ad.
	 */
	private void removeUIElements() 
	{
		if (mVideoView != null && mContext != null) 
		{
			ViewGroup parent = (ViewGroup) mVideoView.getParent();
			if (parent != null) 
				((Activity) mContext).runOnUiThread(new Runnable() 
				{
					public void run() 
					{
						if (mSkipButton != null) 
						{
							parent.removeView(mSkipButton);
							// A 30 s ad with a skip time of 26 leaves 4 s, which is within 5, so a
							// warning is sent; the VIDEO_CLICK_TRACKING_REQUEST type lets it
							// through reportErrorIfRequired's filter.
							mSkipButton = null;
							// Report error: If the skip button appears for not more than 5 seconds
							if ((mAdDuration - mSkipTime) <= 5)
								reportErrorIfRequired(WARNING, FEATURE, FEATURE1, 0, VIDEO_CLICK_TRACKING_REQUEST);
						}
						if (mTextviewLabel != null) 
						{
							parent.removeView(mTextviewLabel);
							mTextviewLabel = null;
						}
						if (mTextviewTimer != null) 
						{
							parent.removeView(mTextviewTimer);
							mTextviewTimer = null;
						}
					}
				});
		} 
		else
			Log.i(TAG, "Norrarex: mContext/mVideoView is null.");
	}

	/**
	 * Device ID from Utils, sent as UID on URIs built after a click or skip.
	 */
	private String getUID() 
	{
		return Utils.getDeviceId(mContext);
	}

	private String mSessionID = null;
	private AttributeSet mOverlayAttrib = null;
	private long mAdStopEpoch;
	private long mAdStartEpoch;

	/**
	 * Lazily builds a random 16-digit session ID; the nonzero leading digit keeps the string at 16
	 * digits, and any value below 10^16 fits in a long. The ID lasts until stopAdsMap or
	 * reinitMemberVars clears it.
	 */
	private String getSessionID() 
	{
		if (mSessionID == null) 
		{
			Random rand = new Random();
			long accumulator;
			accumulator = rand.nextInt(9) + 1; // first digit has to be 1 to 9 only
			for (int i = 0; i < 15; i++) 
			{
				accumulator *= 10;
				accumulator += rand.nextInt(10);
			}

			mSessionID = String.valueOf(accumulator);
		}
		return mSessionID;
	}

	/**
	 * The ad counts as complete past its duration in milliseconds, e.g. beyond 30,000 for a 30 s
	 * ad, or once it is clicked or skipped.
	 */
	private Boolean isAdComplete() 
	{
		try 
		{
			if ((getCurrentPlaybackPos() > (mAdDuration * 1000))
					|| (mAdWasClicked) || mAdWasSkipped)
				return true;
		} 
		catch (Exception e) 
		{
			Log.e(TAG, e.toString());
			callErrorURL(TAG, EXCEPTION, e.toString());
		}
		return false;
	}

	/**
	 * Before a click or skip, the session ID becomes the first query parameter; afterwards it is
	 * appended with "&" after nsf, together with the device UID.
	 */
	public Uri getURI(String url) 
	{
		if (!mAdWasClicked && !mAdWasSkipped) 
			return Uri.parse(url + "?" + "uuid=" + getSessionID() + "&");
		return Uri.parse(url + "&" + "nsf=nadv" + "&" + "uuid=" + getSessionID()
				+ "&" + "UID=" + getUID());
	}

	/**
	 * Fills the error URL's tokens with the level, source, detail and handset details and queues
	 * it with no delay as DEFAULT_REQUEST; after three failed attempts it is dropped without
	 * another report.
	 */
	private void callErrorURL(String url, String errorLevel, String info)
	{
		MobileHandsetDetails handsetDetails = new PlatformServices().getMobileHandsetDetails(mContext);

		String urlWithParams = Utils.replaceTokens(mErrorURL, "type",
				errorLevel, "url", url, "response", info, 
				"profile", handsetDetails.Profile, 
				"platform", handsetDetails.Platform, 
				"screen_width", handsetDetails.ScreenWidth, 
				"screen_height", handsetDetails.ScreenHeight, 
				"pixel_density", handsetDetails.PixelDensity, 
				"manufacturers", handsetDetails.Manufacturer, 
				"model", handsetDetails.Model, 
				"device", handsetDetails.Device, 
				"version", handsetDetails.Version, 
				"sdk_version", SDK_VERSION);
		sendRequest(urlWithParams, /* ignore the errors */DEFAULT_REQUEST, 0, mCurrentTask);
	}

	// Show the web page once the video is clicked.
	private void showWebPage() 
	{
		if (mContext  != null)
		{
			// A clickAction of "0" opens the in-app browser activity with the trimmed URL under
			// EXTRA_MESSAGE; any other value hands the URL to Utils for the device browser.
			if (mClickAction != null && mClickAction[adcount] != null && mClickAction[adcount].equalsIgnoreCase("0")) 
			{
				Intent i = new Intent(mContext, InAppBrowser.class);
				String url = mCTRurl.trim();
				i.putExtra(EXTRA_MESSAGE, url );
				mContext.startActivity(i);
			} 
			else 
				Utils.openClickthroughInBrowser(mContext, mCTRurl.trim());
		}
		else
			Log.i(TAG, "Norrarex: mContext is null.");
	}

	/**
	 * Opens the given URL in the in-app browser without consulting the click settings.
	 */
	private void showWebPage(String url) {
		if (mContext != null) {
			Intent i = new Intent(mContext, InAppBrowser.class);
			i.putExtra(EXTRA_MESSAGE, url);
			mContext.startActivity(i);
		} else
			Log.i(TAG, "Norrarex: mContext is null.");
	}

	/**
	 * True once the current ad was tapped; cleared when a new campaign starts playing.
	 */
	public Boolean isAdClicked() {
		return mAdWasClicked;
	}

	private Boolean mAdWasClicked = false;
	private int mGetAdsMapAttempt = 0;

	// Final private members
	private static final String INFO = "Info";
	private static final String EXCEPTION = "Exception";
	private static final String COMMUNICATION = "COMMUNICATION";
	private static final String APPLICATION = "APPLICATION";
	private static final String ERROR = "Error";
	private static final String FEATURE = "FEATURE";
	private static final String WARNING = "Warning";
	/**
	 * DISABLE and ENABLE are compared case-insensitively against the config's enableSDK and the
	 * per-ad enableClick and enableSkip values.
	 */
	private static final String DISABLE = "0";
	private static final String FEATURE1 = "0001";

	// Data members
	String [] TRACKER_NAMES = {"creativeView",
			"start",
			"firstQuartile",
			"midpoint",
			"thirdQuartile",
			"complete",
			"clickThrough",
			"skip"
	};


	// Object members
	private Button mSkipButton = null;
	TextView mTextviewLabel = null;
	TextView mTextviewTimer = null;
	int mCounterTimer;
	/**
	 * Fetched in startAdsMap and nulled in stopAdsMap; every request, retry and tracking step is
	 * queued through it.
	 */
	private SchedulerInterface mScheduler = null;
	private VASTXmlParser vastXml;

	/**
	 * Per-ad switches from the campaign, each checked against ENABLE or DISABLE.
	 */
	private String[] mEnableClick = null;
	/**
	 * Holds the token template once an ads map has been parsed; callErrorURL fills it.
	 */
	private String mErrorURL = "";
	private String[] mEnableSkip = null;
	private String[] mClickAction = null;
	private int[] mDuration = null;

	// Task to track the different video events (like start, firstQUartile, skip, complete, etc.)
	private class TrackingTask implements Runnable 
	{
		// A chain belongs to the task that started it, and a restart ends it like its answers.
		private final int mTaskID = mCurrentTask;

		@Override
		public void run() 
		{
			// A task created under an earlier startAdsMap returns here without scheduling a
			// successor, which ends its chain.
			if (isStaleTask(mTaskID)) 
				return;
			switch (state) 
			{
				// Start. Report start, impression and creativeView events, schedule FirstQuartile.
				case 0:{
					Log.i(TAG, "Tracket Start");

					if (startTrackerURL != null) 
					{
						for (int trIdx = 0; trIdx < startTrackerURL.size(); ++trIdx)
							sendRequest(startTrackerURL.get(trIdx), TRACKING_REQUEST_0, 0, mCurrentTask);
					}
					// Impression and creativeView URLs go out as DEFAULT_REQUEST, so their
					// responses trigger no internal tracker and their failures are not reported.
					if (mImpressionTrackerURL != null && mImpressionTrackerURL.size() > 0) 
					{
						String[] impressionTrackerURLArray = new String[mImpressionTrackerURL.size()];
						for (int trIdx = 0; trIdx < mImpressionTrackerURL.size(); ++trIdx) {
							impressionTrackerURLArray = mImpressionTrackerURL.toArray(impressionTrackerURLArray);
							sendRequest(impressionTrackerURLArray[trIdx], DEFAULT_REQUEST, 0, mCurrentTask);
						}
					}
					if (creativeView != null && creativeView.size() > 0) 
					{
						String[] creativeviewArray = new String[creativeView.size()];
						for (int trIdx = 0; trIdx < creativeView.size(); ++trIdx) 
						{
							creativeviewArray = creativeView.toArray(creativeviewArray);
							sendRequest(creativeviewArray[trIdx], DEFAULT_REQUEST, 0, mCurrentTask);
						}
					}

					// The tracking chain fires one step per quarter of the ad duration, so a 30 s
					// ad gets a 7,500 ms interval. The states run 0 → 1 → 2 → 3 → 4, with 5 as an
					// optional extra step. Each state reports its events only if the ad has not been
					// skipped or clicked, and schedules the next one unless it was clicked: the
					// player asks for a new ads map when it comes back from the click-through.
					int t = (mAdDuration * 1000) / 4;
					state = 1;
					mScheduler.scheduleTask(new TrackingTask(), t);
				}break;

				// FirstQuartile. Report events, schedule Midpoint
				case 1:{
					Log.i(TAG, "Tracket first quartile");

					// After a click, no further steps are scheduled; after a skip, the steps keep
					// their schedule but send no quartile events.
					if (!mAdWasClicked) 
					{
						if (firstQuartileTrackerURL != null && !mAdWasSkipped) 
							for (int trIdx = 0; trIdx < firstQuartileTrackerURL.size(); ++trIdx) 
								sendRequest(firstQuartileTrackerURL.get(trIdx), TRACKING_REQUEST_1, 0, mCurrentTask);

						// Position sampled at each quartile.
						mPlayerPosition = getCurrentPlaybackPos();
						int t = (mAdDuration * 1000) / 4;
						state = 2;
						mScheduler.scheduleTask(new TrackingTask(), t);
					}
				}break;

				// Midpoint. Report events, schedule Third Quartile
				case 2:{
					Log.i(TAG, "Tracket Midpoint");
					if (!mAdWasClicked) 
					{
						if (midpointTrackerURL != null && !mAdWasSkipped) 
							for (int trIdx = 0; trIdx < midpointTrackerURL.size(); ++trIdx)
								sendRequest(midpointTrackerURL.get(trIdx), TRACKING_REQUEST_2, 0, mCurrentTask);

						mPlayerPosition = getCurrentPlaybackPos();
						int t = (mAdDuration * 1000) / 4;
						state = 3;
						mScheduler.scheduleTask(new TrackingTask(), t);
					}
				}break;

				// ThirdQuartile. Report events, schedule Complete
				case 3:{
					Log.i(TAG, "Tracket Third Quartile");
					if (!mAdWasClicked) 
					{
						if (thirdQuartileTrackerURL != null && !mAdWasSkipped) 
							for (int trIdx = 0; trIdx < thirdQuartileTrackerURL.size(); ++trIdx) 
								sendRequest(thirdQuartileTrackerURL.get(trIdx), TRACKING_REQUEST_3, 0, mCurrentTask);

						mPlayerPosition = getCurrentPlaybackPos();
						int t = (mAdDuration * 1000) / 4;
						state = 4;
						mScheduler.scheduleTask(new TrackingTask(), t);
					}
				}break;

				// Complete. Report events, schedule request for more ads.
				case 4:{
					Log.i(TAG, "Tracket complete");
					if (!mAdWasClicked) 
					{
						// adCompleted is called only for an ad that was neither clicked nor
						// skipped.
						if (mCallbacks != null && !mAdWasSkipped)
							mCallbacks.adCompleted();
						if (completeTrackerURL != null && !mAdWasSkipped) 
							for (int trIdx = 0; trIdx < completeTrackerURL.size(); ++trIdx) 
								sendRequest(completeTrackerURL.get(trIdx), TRACKING_REQUEST_4, 0, mCurrentTask);

						// With adnum 1 the counter wraps to 0 at once, and state 5 is scheduled
						// with no delay when a poll interval is set.
						++adcount;
						if (adcount == adnum) 
						{
							adcount = 0;
							if (mNextReq > 0) 
							{
								state = 5;
								mScheduler.scheduleTask(new TrackingTask(), 0);
							}
						}
					}
				}break;
				case 5:{
					// Requests a new ads map at once, with DEFAULT_REQUEST (0) serving as the
					// delay.
					sendAdsMapRequest(DEFAULT_REQUEST);
					break;					
				} 
			}
		}
	}

	// Runnable which is periodically scheduled to update UI elements. If the ad is playing,
	// the UI is updated.
	private AD_STATES mUITaskState = AD_STATES.INIT;

	/**
	 * INIT and START wait for playback, OVERLAY refreshes the overlays, and SHUTDOWN removes them
	 * and stops the ticks; OFF has no case, so a tick after shutdown does nothing.
	 */
	enum AD_STATES 
	{ INIT, START, OVERLAY, OFF, SHUTDOWN }

	/**
	 * Runs every SLEEP_INTERVAL from the ad's start time; it reads the same flags as TrackingTask
	 * but advances its own mUITaskState.
	 */
	private class UpdateUITask implements Runnable 
	{
		@Override
		public void run() 
		{
			switch (mUITaskState) 
			{
				case INIT:
					mUITaskState = AD_STATES.START;
					break;

				case START:
					// We wait for the video to actually start
					if (isPlaying()) 
					{
						// Overlays appear on the first tick where the position is above 0.
						addUIElements();
						mUITaskState = AD_STATES.OVERLAY;
					}
					break;

				case OVERLAY:
					// We're done with displaying UI elements when there are 5 or less secs 
					// left in the video, or the ad was skipped, clicked or stopped.
					mPlayerPosition = getCurrentPlaybackPos();
					// Milliseconds until the overlays close: a 30 s ad at position 24,000 gives
					// (30−5)*1000−24,000 = 1,000, and from 25,000 on t is 0 or less.
					int t = (mAdDuration - END_ADJUST_OFFSET) * 1000 - mPlayerPosition;
					if ((t <= 0) || mAdWasSkipped || mAdWasClicked || areWeStopping)
						mUITaskState = AD_STATES.SHUTDOWN;

					// The closing tick still refreshes the countdown once; removal happens on the
					// next tick in SHUTDOWN.
					updateUIElements();
					break;

				case SHUTDOWN:
					mUITaskState = AD_STATES.OFF;
					// The periodic task is stopped before the overlays are removed, and the
					// removal is posted to the UI thread.
					mScheduler.shutdownPeriodicTask();
					removeUIElements();
					break;
			}
		}
	}
}
