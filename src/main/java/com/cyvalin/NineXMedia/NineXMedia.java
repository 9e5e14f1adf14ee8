/*
 * Hosts the web front end in a full-screen WebView and bridges it to native code. onCreate loads
 * mURL and exposes AppJSInterface to page script as App. It then checks for a connected network
 * and, on a background thread, probes mURL for an HTTP 200 before greeting the user; if either
 * check fails, a toast is shown and the activity closes. Page script calls App.playMedia to open
 * NativePlayer with the URL, ADVIEW_KEY and mname extras that NativePlayer reads back, and it can
 * also close, reload, run script or show toasts. onStart and onStop bracket a Flurry session, and
 * each onResume logs Flurry events, including a Day or Night event based on India Standard Time.
 */
package com.cyvalin.NineXMedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class NineXMedia extends Activity {
    String TAG = NineXMedia.class.getSimpleName();
    WebView mWebView;
    String customer_key="";
    /**
     * Forwarded to NativePlayer as ADVIEW_KEY for its banner.
     */
    String adview_key="YOUR_ADMOB_PUBLISHER_ID";
    
    /**
     * The start page. Its host decides which links stay in the WebView, the server probe requests
     * it, and App.refresh can replace it.
     */
    String mURL = "http://music-app.example/";
    
    Boolean loadingFinished = false;
    
    private ProgressDialog loadingdialog1;
    String loadingmsg = "Loading, Please wait";
    
	@Override
	protected void onStart(){
		super.onStart();
		Log.v("NSLOG", "Hello World");
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogEnabled(true);
		FlurryAgent.setLogEvents(true);
		FlurryAgent.setLogLevel(Log.VERBOSE);
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Logged on every resume, so returning from NativePlayer counts as another open.
		FlurryAgent.logEvent("App_icon");
		
		SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		Log.v("NSLOG", "Current Time Local: " + dateformat.format(new Date()));
		Log.v("NSLOG", "Current Time Zone: " + TimeZone.getDefault());
		Log.v("NSLOG", "Current Time IST: " + GetDateTimeInIST(new Date()));
		
		try {
			// A ParseException is only printed, and the lifecycle goes on.
			shootFlurryTimeEvent();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
    /**
     * Logs a timed Flurry event for the half of the India Standard Time day that the current
     * moment falls in.
     */
    static public void shootFlurryTimeEvent() throws ParseException{
    	
    	Log.v("NSLOG", "Event Logged START");
		SimpleDateFormat sdateformat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		SimpleDateFormat istdateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
		
		//Get current date and time and convert into IST
		Date currentDateTime = new Date(); 
		// Formatting in Asia/Calcutta and then parsing in the default zone gives a Date whose
		// local fields show the IST clock time, cut to the minute. The window bounds below are
		// built the same way, so all comparisons are between IST clock times.
		Date istDateTime = istdateformat.parse(GetDateTimeInIST(currentDateTime));
		
		//Morning Hour
		Date morningStartHour = istdateformat.parse(sdateformat.format(istDateTime)+" 12:00 am");
		Date morningEndHour = istdateformat.parse(sdateformat.format(istDateTime)+" 11:59 am");
		
		Log.v("NSLOG", "Event Logged Morning Start: " + istdateformat.format(morningStartHour));
		Log.v("NSLOG", "Event Logged Morning End: " + istdateformat.format(morningEndHour));
		
		//Night Hours
		Date nightStartHour = istdateformat.parse(sdateformat.format(istDateTime)+" 12:00 pm");
		Date nightEndHour = istdateformat.parse(sdateformat.format(istDateTime)+" 11:59 pm");
		
		Log.v("NSLOG", "Event Logged Night Start: " + istdateformat.format(nightStartHour));
		Log.v("NSLOG", "Event Logged Night End: " + istdateformat.format(nightEndHour));
		
		// Because istDateTime has no seconds, every minute falls in exactly one window. For
		// example, 11:59:40 IST becomes 11:59 am and counts as DAY, while 14:30 IST parses as
		// 02:30 pm and counts as NIGHT.
		if(!istDateTime.before(morningStartHour) && !istDateTime.after(morningEndHour)){
			Log.v("NSLOG", "Event Logged as DAY");
			FlurryAgent.logEvent("Day_(India_Standard_Time)", true);
		}
		if(!istDateTime.before(nightStartHour) && !istDateTime.after(nightEndHour)){
			Log.v("NSLOG", "Event Logged as NIGHT");
			FlurryAgent.logEvent("Night_(India_Standard_Time)", true);
		}
    	
		Log.v("NSLOG", "Event Logged END");
    }
    
    static public String GetDateTimeInIST(Date date){
    	// The pattern hh with a gives a 12-hour clock with an AM/PM marker, which is the form that
    	// shootFlurryTimeEvent parses back.
    	SimpleDateFormat dateformat = new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US);
    	TimeZone tz = TimeZone.getTimeZone("Asia/Calcutta");
    	dateformat.setTimeZone(tz);
    	return dateformat.format(date);
    }
    
    /**
     * Blocks on the network, with a 30 s connect timeout, so onCreate calls it from a background
     * thread. The server counts as available only when there is a connected active network and the
     * response is 200. Any other code, or an I/O error, gives false.
     */
    private boolean isServerAvailable(){
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    if (networkInfo != null && networkInfo.isConnected()) {
				try {
					URL url = new URL(mURL);
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					urlc.setRequestProperty("User-Agent", "Android Application");
					urlc.setRequestProperty("Connection", "close");
					urlc.setConnectTimeout(30000);
					urlc.connect();
					int responseCode = urlc.getResponseCode();
					urlc.disconnect();
					if (responseCode == 200) {
						return true;
					} else {
						return false;
					}
				} catch (MalformedURLException e1) {
					Log.e(TAG, e1.getMessage());
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
				return false;
	    } else {
	        return false;
	    }
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        loadingdialog1 = new ProgressDialog(this);
     
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int display_width = dm.widthPixels;
        int display_height = dm.heightPixels;
        
        setContentView(R.layout.webview);
       
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // The loading dialog appears on every recreation, but on a first launch only on API 15 or
        // lower. onPageFinished dismisses it.
        if (savedInstanceState == null) {
        	if (currentapiVersion <=android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
        		showLoading1();
        	}        	
        }else{
        	showLoading1();
        }
        
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.setWebViewClient(new HelloWebViewClient());
        mWebView.setInitialScale(1);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
            
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        
        // Page script reaches this object as window.App.
        mWebView.addJavascriptInterface(new AppJSInterface(), "App");
        
        // Zoom is enabled on smaller screens. For example, 800x1280 qualifies through its width,
        // and 1280x720 through its height.
        if(display_width < 1024 || display_height <= 720){
	        mWebView.getSettings().setSupportZoom(true);
	        mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }
        
        mWebView.loadUrl(mURL);
        
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {

                // Returning true for ACTION_MOVE consumes drags, so the page does not scroll under
                // a finger. Taps and other events still reach the WebView.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        
        // The HTTP probe runs only when some network already reports connected.
        if(!isConnectedToInternet()){
			Toast.makeText(this, "Internet connection is required for this application", Toast.LENGTH_LONG).show();
			finish();
		}else{
			// The probe waits on the network, so it runs off the main thread and answers on it.
			new Thread(new Runnable() {
				public void run() {
					final boolean serverAvailable = isServerAvailable();
					runOnUiThread(new Runnable() {
						public void run() {
							if(!serverAvailable){
								Toast.makeText(NineXMedia.this, "Server is not available at this time, please try again later.", Toast.LENGTH_LONG).show();
								finish();
							}else{
								showInfo("Loading, Please wait...", "top", 3);
							}
						}
					});
				}
			}).start();
		}
        
	}
	@SuppressLint("ShowToast")
	private void showInfo(String msg, String pos, int duration){
		int gravity = Gravity.CENTER;
		// A position not in this list falls back to the centre.
		if(pos.equalsIgnoreCase("center")){
			gravity = Gravity.CENTER;
		}else if(pos.equalsIgnoreCase("top")){
			gravity = Gravity.TOP;
		}else if(pos.equalsIgnoreCase("bottom")){
			gravity = Gravity.BOTTOM;
		}
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.setGravity(gravity, 0, 0);
		
		// duration is given in seconds. For example, 3 becomes a 3000 ms countdown that ticks
		// about once a second.
		int actual_duration = duration * 1000; 
		
		// Re-show the toast every second to keep it visible for the requested time
		CountDownTimer toastCountDown = new CountDownTimer(actual_duration, 1000) {

		     public void onTick(long millisUntilFinished) {
		         toast.show();
		      }

		     public void onFinish() {
		      }
		  };
		  toastCountDown.start();
		
	}
    @Override
    public void onDestroy(){
    	super.onDestroy();
    }
    
    public void showLoading1() {
		// These guards stop repeated calls from stacking dialogs or dismissing one that is not
		// showing.
		if (!loadingdialog1.isShowing()) {
			loadingdialog1.setMessage(loadingmsg);
			loadingdialog1.setCancelable(true);
			loadingdialog1.show();
		}
	}
    
    public void hideLoading1() {
		if (loadingdialog1.isShowing()) {
			loadingdialog1.dismiss();
		}
	}
    
    /**
     * Returns true as soon as any network reports CONNECTED. A missing service or an empty list
     * gives false.
     */
    public boolean isConnectedToInternet(){
    	ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	if (connectivity != null){
    		NetworkInfo[] info = connectivity.getAllNetworkInfo();
    		if (info != null){
    			for (int i = 0; i < info.length; i++){
    				if (info[i].getState() == NetworkInfo.State.CONNECTED){
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
    class AppJSInterface {
    	public ProgressDialog loadingdialog = new ProgressDialog(NineXMedia.this);
    	String loadingmsg = "Loding, Please wait ... !";
    	
        @JavascriptInterface
        public void close(){
        	NineXMedia.this.finish();
        }
        
        @JavascriptInterface
        public void refresh(String url){
        	// An empty string reloads the current mURL. Any other value replaces mURL, which also
        	// changes the host that HelloWebViewClient keeps inside the WebView.
        	if(url.length()>0)
        		mURL = url;
        	
        	mWebView.loadUrl(mURL);
        }
        @JavascriptInterface
        public void runJS(String str){
	     	// The javascript: prefix makes the WebView evaluate str in the current page instead of
	     	// navigating.
	     	mWebView.loadUrl("javascript:" + str);
	    }
	    @JavascriptInterface
	    public void debug(String str){
	    	Log.d(this.getClass().getSimpleName(),TAG + " JavaScript: " + str);
	    }
        
        @JavascriptInterface
        public void showInfo(String msg, String pos, int duration){
	    	Log.d(this.getClass().getSimpleName(),"**** Show Info ***** "+msg +  " , " + pos + " , "+ duration);
			NineXMedia.this.showInfo(msg, pos, duration);
        }
        
        @JavascriptInterface
        public void playMedia(String medianame , String url) {
        	Log.d(this.getClass().getSimpleName(),"**** Play Media Called ***** || " + medianame + " :: "+ url);
        	// Both toasts are started before the player opens, and each is re-shown for about 5 s.
        	showInfo("Loading : "+ medianame, "top", 5);
        	showInfo("Now Playing : "+ medianame, "top", 5);
        	
            Intent intent_intplayer = new Intent(NineXMedia.this, NativePlayer.class);
            // These keys must match the ones NativePlayer reads in onCreate: URL, ADVIEW_KEY and
            // mname.
            intent_intplayer.putExtra("URL", url);
            intent_intplayer.putExtra("ADVIEW_KEY", adview_key);
            intent_intplayer.putExtra("mname", medianame);
            startActivity(intent_intplayer);
            
            
        }
    }
    
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// Only the web app's own pages load here, where their script reaches the bridge; other links open in the browser.
        	if(Uri.parse(mURL).getHost().equalsIgnoreCase(Uri.parse(url).getHost()))
        		view.loadUrl(url);
        	else
        		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Returning true tells the WebView that this method has handled the navigation. A link
            // with no host, such as mailto:, yields a null host, and equalsIgnoreCase(null) is
            // false, so that link goes to an outside app.
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
        	Log.d(this.getClass().getSimpleName(),"**** In onReceivedSslError ****");
        	// Cancelling means that any page whose certificate fails is not loaded.
        	handler.cancel() ;
        }
       
        public void onPageFinished(WebView view, String url){
        	// Dismisses the loading dialog after every finished page, whether or not it was
        	// showing.
        	loadingFinished = true;
        	if(loadingFinished){
    			hideLoading1();
	    	}
        }
    }
}
