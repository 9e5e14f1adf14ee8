/*
 * Parses a VAST XML string once, in the constructor, with a pull parser, and keeps what the
 * getters later return. It keeps impression, media file and click-tracking URLs in document order,
 * tracking URLs grouped by their event attribute, the last Duration text, a skip offset and
 * whether any Wrapper element appeared. The list getters return the stored lists themselves, so
 * callers and the parser share them. getTrackingByType turns a small number into an event name
 * through TRACKING_EVENTS.
 */
package us.norrarex.libadsparx.parser;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the parts of a VAST response that the SDK uses.
 */
public class VASTXmlParser {

	// Tracking event names by the type numbers getTrackingByType takes.
	private static final String[] TRACKING_EVENTS = {null, null, "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"};

	private boolean mHasWrapper = false;
	private final List<String> mImpressions = new ArrayList<String>();
	private final List<String> mMediaFiles = new ArrayList<String>();
	private final List<String> mClickTracking = new ArrayList<String>();
	private final Map<String, List<String>> mTracking = new HashMap<String, List<String>>();
	private String mDuration = "00:00:00";
	private int mSkipOffset = 0;

	public VASTXmlParser(String xml) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		// Only start tags matter. nextText leaves the parser on the element's end tag, so the
		// next() that follows carries on after that element.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			String name = parser.getName();
			if (name.equals("Wrapper")) {
				mHasWrapper = true;
			} else if (name.equals("Linear")) {
				// The skipoffset attribute is optional; without it mSkipOffset stays 0. A later
				// Linear that has the attribute overwrites an earlier value.
				String offset = parser.getAttributeValue(null, "skipoffset");
				if (offset != null)
					mSkipOffset = parseOffset(offset.trim());
			} else if (name.equals("Impression")) {
				mImpressions.add(parser.nextText().trim());
			} else if (name.equals("MediaFile")) {
				mMediaFiles.add(parser.nextText().trim());
			} else if (name.equals("ClickTracking")) {
				mClickTracking.add(parser.nextText().trim());
			} else if (name.equals("Duration")) {
				mDuration = parser.nextText().trim();
			} else if (name.equals("Tracking")) {
				String type = parser.getAttributeValue(null, "event");
				// Tracking elements with the same event add to one list, in document order.
				if (!mTracking.containsKey(type))
					mTracking.put(type, new ArrayList<String>());
				mTracking.get(type).add(parser.nextText().trim());
			}
		}
	}

	// "hh:mm:ss" gives seconds, "n%" gives n.
	private static int parseOffset(String offset) {
		// A trailing % returns the number in front of it as is: "25%" gives 25.
		if (offset.endsWith("%"))
			return Integer.parseInt(offset.substring(0, offset.length() - 1));
		int seconds = 0;
		// Each colon part multiplies the running total by 60 and the int cast drops fractions:
		// "00:01:05.5" gives (0*60+1)*60+5 = 65. A non-numeric part throws NumberFormatException
		// out of the constructor.
		for (String part : offset.split(":"))
			seconds = seconds * 60 + (int) Float.parseFloat(part);
		return seconds;
	}

	public boolean hasWrapper() {
		return mHasWrapper;
	}

	public List<String> getImpressionTrackerUrl() {
		return mImpressions;
	}

	/**
	 * @param type 2 start, 3 firstQuartile, 4 midpoint, 5 thirdQuartile, 6 complete
	 */
	public List<String> getTrackingByType(int type) {
		List<String> urls = null;
		// A type outside 0 to 6, or an event with no URLs, gives a new empty list rather than
		// null: type 4 looks up "midpoint".
		if (type >= 0 && type < TRACKING_EVENTS.length)
			urls = mTracking.get(TRACKING_EVENTS[type]);
		return urls != null ? urls : new ArrayList<String>();
	}

	public List<String> getMediaFileUrl() {
		return mMediaFiles;
	}

	public String getDuration() {
		return mDuration;
	}

	public int getSkipOffset() {
		return mSkipOffset;
	}

	public List<String> getClickTrackingUrl() {
		return mClickTracking;
	}
}
