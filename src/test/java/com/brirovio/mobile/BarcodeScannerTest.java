/*
 * Drives the BarcodeScanner Cordova plugin as MainActivity loads it: each test calls execute with
 * JSON arguments, inspects the activity the plugin starts for a result, and feeds results back
 * through the activity to see what reaches the callback. The callback records every PluginResult
 * in results, and assertResult consumes exactly one, so every check starts from an empty list.
 * scan grants CAMERA before executing; the permission test calls execute directly to skip that.
 */
package com.brirovio.mobile;

import static android.Manifest.permission.CAMERA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {

	private static final String SCAN = "com.brirovio.mobile.barcodescanner.SCAN";
	/**
	 * These fractions must arrive as the LEFT, TOP, WIDTH and HEIGHT extras that
	 * scanStartsTheScannerWithTheBounds checks.
	 */
	private static final String BOUNDS = "[{\"bounds\": {\"left\": 0.1, \"top\": 0.2, \"width\": 0.8, \"height\": 0.5}}]";

	private final List<PluginResult> results = new ArrayList<>();
	/**
	 * sendPluginResult is overridden so results are collected here instead of going to a web view,
	 * which is null.
	 */
	private final CallbackContext callback = new CallbackContext("BarcodeScanner1", null) {
		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}
	};
	private MainActivity activity;
	private CordovaPlugin scanner;

	@Before
	public void launch() throws Exception {
		activity = Robolectric.setupActivity(MainActivity.class);
		// The plugin is found by its service name through the appView field that MainActivityTest
		// reads by reflection.
		scanner = MainActivityTest.appView(activity).getPluginManager().getPlugin("BarcodeScanner");
	}

	private IntentForResult scan(String args) throws Exception {
		// Without this grant the plugin answers with errorcode -1 instead of starting the scanner.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		assertTrue(scanner.execute("scan", new JSONArray(args), callback));
		// Takes the next queued start from Robolectric; callers read its intent, so a missing
		// start fails the test with an exception.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	private void assertResult(PluginResult.Status status, String message) {
		assertEquals(1, results.size());
		// getStatus returns an int, so the expected status is compared by ordinal.
		assertEquals(status.ordinal(), results.get(0).getStatus());
		assertEquals(message, results.remove(0).getMessage());
	}

	@Test
	public void scanWithoutCameraPermissionGivesErrorCodeAndStartsNothing() throws Exception {
		assertTrue(scanner.execute("scan", new JSONArray(BOUNDS), callback));
		assertResult(PluginResult.Status.ERROR, "{\"errorcode\":-1}");
		// Whatever was started for a result here must not be the scanner.
		assertNotEquals(SCAN, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void scanStartsTheScannerWithTheBounds() throws Exception {
		IntentForResult started = scan(BOUNDS);
		assertEquals(SCAN, started.intent.getAction());
		assertTrue(started.intent.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(BarcodeScanner.REQUEST_CODE, started.requestCode);
		assertEquals(0.1, started.intent.getDoubleExtra("LEFT", -1), 0);
		assertEquals(0.2, started.intent.getDoubleExtra("TOP", -1), 0);
		assertEquals(0.8, started.intent.getDoubleExtra("WIDTH", -1), 0);
		assertEquals(0.5, started.intent.getDoubleExtra("HEIGHT", -1), 0);
		// The -1 default proves the extra is actually present and set to 0.
		assertEquals(0L, started.intent.getLongExtra("RESULT_DISPLAY_DURATION_MS", -1));
	}

	@Test
	public void scanWithoutBoundsStillStarts() throws Exception {
		// An empty argument list sends no bounds extras, so CaptureActivity falls back to the
		// whole frame.
		IntentForResult started = scan("[]");
		assertEquals(SCAN, started.intent.getAction());
		assertFalse(started.intent.hasExtra("LEFT"));
		assertEquals(0L, started.intent.getLongExtra("RESULT_DISPLAY_DURATION_MS", -1));
	}

	@Test
	public void resultsComeBackThroughCordova() throws Exception {
		Intent data = new Intent().putExtra("SCAN_RESULT", "A-42").putExtra("SCAN_RESULT_FORMAT", "DATA_MATRIX");
		scan(BOUNDS);
		Intent other = new Intent("other");
		// A result for request code 7 must be ignored by the plugin: no callback result may
		// appear.
		activity.startActivityForResult(other, 7);
		shadowOf(activity).receiveResult(other, Activity.RESULT_OK, data);
		assertTrue(results.isEmpty());

		// Each scan starts a new request so the plugin holds a pending callback; receiveResult
		// matches the result to that request's code.
		shadowOf(activity).receiveResult(scan(BOUNDS).intent, Activity.RESULT_OK, data);
		assertResult(PluginResult.Status.OK, "{\"text\":\"A-42\",\"format\":\"DATA_MATRIX\"}");
		shadowOf(activity).receiveResult(scan(BOUNDS).intent, Activity.RESULT_CANCELED, null);
		// Cancelling counts as success with an empty object, not as an error.
		assertResult(PluginResult.Status.OK, "{}");
		shadowOf(activity).receiveResult(scan(BOUNDS).intent, Activity.RESULT_FIRST_USER, null);
		// Any other result code becomes an error with this fixed message.
		assertResult(PluginResult.Status.ERROR, "\"Unexpected error\"");
	}

	@Test
	public void unknownActionReturnsFalse() throws Exception {
		assertFalse(scanner.execute("encode", new JSONArray(), callback));
	}
}
