/*
 * Fills a MobileHandsetDetails with the static Build fields and, when a Context is given, the
 * screen's pixel width, height and density from its DisplayMetrics, all as strings.
 */
package us.norrarex.libadsparx.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import us.norrarex.libadsparx.dataTypes.MobileHandsetDetails;

/**
 * Reads the handset's details that the SDK reports with its errors.
 */
public class PlatformServices {

	public MobileHandsetDetails getMobileHandsetDetails(Context context) {
		MobileHandsetDetails details = new MobileHandsetDetails();
		details.Manufacturer = Build.MANUFACTURER;
		details.Model = Build.MODEL;
		details.Platform = "Android";
		details.Version = Build.VERSION.RELEASE;
		details.Device = Build.DEVICE;
		details.Profile = Build.TYPE;
		// With a null context the screen fields keep whatever MobileHandsetDetails starts them
		// with.
		if (context != null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			details.ScreenWidth = String.valueOf(metrics.widthPixels);
			details.ScreenHeight = String.valueOf(metrics.heightPixels);
			details.PixelDensity = String.valueOf(metrics.densityDpi);
		}
		return details;
	}
}
