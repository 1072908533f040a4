/*
 * Checks MainActivity as a Cordova host: which page it loads and with what text zoom, that the
 * bundled page loads cordova.js and calls the scanner plugin, and how it asks for permissions at
 * start. The appView helper reads the activity's web view by reflection and is shared with
 * BarcodeScannerTest.
 */
package com.brirovio.mobile;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** CordovaActivity keeps its WebView in a protected field. */
	static CordovaWebView appView(CordovaActivity activity) throws Exception {
		// The field is looked up on CordovaActivity, where it is declared, because
		// getDeclaredField does not search superclasses; renaming the field would make this throw
		// NoSuchFieldException.
		Field field = CordovaActivity.class.getDeclaredField("appView");
		field.setAccessible(true);
		return (CordovaWebView) field.get(activity);
	}

	@Test
	public void startLoadsTheContentPageWithTextZoomAtMost100() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The cast holds only while the engine's view is an android.webkit.WebView.
		WebView webView = (WebView) appView(activity).getEngine().getView();
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// The text zoom may be lowered but never raised above 100.
		assertTrue(webView.getSettings().getTextZoom() <= 100);
	}

	@Test
	public void pageLoadsCordovaAndScansThroughTheBarcodeScanner() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		try (InputStream page = activity.getAssets().open("www/index.html");
				InputStream bridge = activity.getAssets().open("www/cordova.js")) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html.contains("<script src=\"cordova.js\"></script>"));
			// The match is on exact text, so any change to quoting or spacing of this call in the
			// page fails the test.
			assertTrue(html.contains("'BarcodeScanner', 'scan', [{bounds: bounds}]"));
			// One readable byte is enough to show cordova.js is bundled and not empty.
			assertTrue(bridge.read() >= 0);
		}
	}

	@Test
	public void startRequestsWhatIsNotGrantedWithoutDialog() {
		// With CAMERA already granted, only location remains to request, and no rationale dialog
		// is shown.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void rationaleDialogRequestsNothingUntilOk() {
		// Asking for a CAMERA rationale forces the dialog, whose message is the general text and
		// the camera text joined by a blank line.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setShouldShowRequestPermissionRationale(CAMERA, true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.perm_rationale) + "\n\n" + activity.getString(R.string.perm_rationale_camera),
				shadowOf(dialog).getMessage().toString());
		// Nothing may be requested while the dialog is still open.
		assertNull(shadowOf(activity).getLastRequestedPermission());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted; only then are location and camera requested
		// together, in that order.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION, CAMERA},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}
}
