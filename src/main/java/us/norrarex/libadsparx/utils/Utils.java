package us.norrarex.libadsparx.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Helpers shared by the SDK.
 */
public class Utils {

	/**
	 * Fills each &lt;name&gt; of the template with the value that follows its name.
	 * @param template text holding &lt;name&gt; tokens
	 * @param nameValuePairs name, value, name, value, ...
	 * @return the template with the tokens filled
	 */
	public static String replaceTokens(String template, String... nameValuePairs) {
		String result = template;
		// A trailing name with no value is ignored. For example, ("a/<id>/<n>", "id", "7", "n")
		// gives "a/7/<n>".
		for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
			// Every occurrence is replaced, and a null value becomes "null".
			result = result.replace("<" + nameValuePairs[i] + ">", String.valueOf(nameValuePairs[i + 1]));
		}
		return result;
	}

	/**
	 * @return the device's Android ID
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Opens the URL in the device's browser.
	 */
	public static void openClickthroughInBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an Activity start the browser.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
