/*
 * Holds one process-wide set of VAST ad data in private static fields: media file URLs, tracking
 * URLs, click URLs, skip offset and duration.
 */
package us.norrarex.libadsparx.dataTypes;

import java.util.List;

public class VASTConfiguration {
	private static List<String> mMediaFileUrlFromXml;

	//Tracking URL
	private static List<String> startTrackerURL = null;
	/**
	 * One URL list per playback point; each stays null until assigned.
	 */
	private static List<String> firstQuartileTrackerURL = null;
	private static List<String> midpointTrackerURL = null;
	private static List<String> thirdQuartileTrackerURL = null;
	private static List<String> completeTrackerURL = null;
	
	//CTR	
	private static String mCTRurl = null;
	private static List<String> mClickTrackingURL = null;
	private static int mSkipOffset = 0;
	private static int mAdDuration = 0;
	
	private static List<String> im;
}
