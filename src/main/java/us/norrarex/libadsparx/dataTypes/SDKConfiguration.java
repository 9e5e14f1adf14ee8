/*
 * Settings shared across the whole process as public static fields, so each reader and writer sees
 * one copy.
 */
package us.norrarex.libadsparx.dataTypes;

public class SDKConfiguration {
	public static String[]	mRandomNum = null;
	public static int     	adnum = 0;
	public static int[]     mNextReq = null;
	public static String[]	mAdName = null;
	public static int[] 	mCampaignId = null;
	public static String[][] mTrackers = null;
	public static int 		mSkipTime = 0;
	public static String 	mErrorURL = "";
	/**
	 * Starts as a one-element array rather than null, unlike the other arrays.
	 */
	public static String[] 	mAdtagurl = new String[]{""};
	public static Boolean 	mInAppBrowser = true;
}
