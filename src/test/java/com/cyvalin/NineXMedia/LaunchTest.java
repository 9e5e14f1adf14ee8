package com.cyvalin.NineXMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void withoutNetworkItToastsAndFinishes() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setDefaultNetworkActive(false);
		NineXMedia activity = Robolectric.buildActivity(NineXMedia.class).setup().get();
		assertEquals("Internet connection is required for this application", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withTheWebAppDownItToastsAndFinishes() {
		NineXMedia activity = Robolectric.buildActivity(NineXMedia.class).setup().get();
		assertEquals("Server is not available at this time, please try again later.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
