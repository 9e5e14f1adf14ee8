/*
 * Stand-in for the banner ad service's AdView (outside code, not rebuilt): a plain View of the
 * banner's size, shown as a solid placeholder, whose loadAd only logs the request.
 */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private static final String TAG = "AdView";

	private final AdSize mAdSize;
	private final String mAdUnitId;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		mAdSize = adSize;
		mAdUnitId = adUnitId;
		setBackgroundColor(Color.rgb(0x3F, 0x51, 0xB5));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(Math.round(mAdSize.getWidth() * density), Math.round(mAdSize.getHeight() * density));
	}

	public void loadAd(AdRequest request) {
		Log.i(TAG, "loadAd: banner " + mAdSize.getWidth() + "x" + mAdSize.getHeight() + " for " + mAdUnitId);
	}
}
