/*
 * Plain holder of handset facts as public String fields with no checks or defaults.
 */
package us.norrarex.libadsparx.dataTypes;

public class MobileHandsetDetails {
	
	public String Manufacturer;
	public String Model;
	public String Platform;
	public String Version;
	public String Device;
	public String PIM;
	public String IMEI;
	public String Configuration;
	public String Profile;
	public String Location;
	public String Bluetooth;
	/**
	 * Screen sizes and pixel density are kept as text, not numbers.
	 */
	public String ScreenHeight;
	public String ScreenWidth;
	public String PixelDensity;
	public String Locale;

}
