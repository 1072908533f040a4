package com.brirovio.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Allows integration of the integrated Barcode Scanning capabilities of the BRIROVIO app with a Web page.
 */
public class BarcodeScanner extends CordovaPlugin {

	private static final String SCAN =                     "scan";
	private static final String TEXT_TYPE =	               "TEXT_TYPE";
	private static final String SCAN_INTENT =              "com.brirovio.mobile.barcodescanner.SCAN";
	private static final String LOG_TAG =                  "fascardscanner";
	private static final String RESULT_DELAY_MS =          "RESULT_DISPLAY_DURATION_MS";
	private static final Long   FASCARDSCANNER_RESULT_DELAY  = 0L;
	public static final int REQUEST_CODE = 195543262;

	private static final String ERRORCODE = "errorcode";
	private static final String TEXT = "text";
	private static final String FORMAT = "format";
	private static final String TYPE = "type";
	private static final String DATA = "data";

	private CallbackContext callbackContext;

	/**
	 * Executes the request
	 *
	 * @param action the action to execute.
	 * @param args the exec() arguments.
	 * @param callbackContext the callback context used when calling back into JavaScript.
	 * @return whether the action was valid.
	 */
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Every call replaces the stored context, even for an unknown action. The scan result is
		// delivered to whichever context was stored last.
		this.callbackContext = callbackContext;
		if (action.equals(SCAN)) {
			this.scan(args);
			return true;
		}
		return false;
	}

	/**
	 * Starts an intent to scan and decode a barcode.
	 */
	private void scan(JSONArray args) {
		// check if we have permission to scan before we start the intent
		if(ContextCompat.checkSelfPermission(this.cordova.getActivity().getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Without camera permission the scanner is never started and no permission prompt is
			// shown here. JavaScript receives an error object with errorcode -1.
			JSONObject obj = new JSONObject();
			try {
				obj.put(ERRORCODE, -1);
			} catch (JSONException e) {
				Log.d(LOG_TAG, "This should never happen");
			}
			this.callbackContext.error(obj);
		}
		else {
			Intent intentScan = new Intent(SCAN_INTENT);
			intentScan.addCategory(Intent.CATEGORY_DEFAULT);

			// Add custom arguments to initialize the view finder for the desired tag band
			try {
				// A missing first argument, missing bounds or a missing field throws and skips the
				// rest. The scan still starts with default framing. A throw after the first extras
				// keeps the extras already added, e.g. LEFT and TOP without WIDTH.
				JSONObject obj = args.getJSONObject(0);
				JSONObject bounds = obj.getJSONObject("bounds");
				intentScan.putExtra("LEFT", bounds.getDouble("left"));
				intentScan.putExtra("TOP", bounds.getDouble("top"));
				intentScan.putExtra("WIDTH", bounds.getDouble("width"));
				intentScan.putExtra("HEIGHT", bounds.getDouble("height"));
			}
			catch (JSONException e) {
				// Expected if using old-style arguments
			}

			// Zero makes the scanner return at once instead of showing the result.
			intentScan.putExtra(RESULT_DELAY_MS, FASCARDSCANNER_RESULT_DELAY);
			
			this.cordova.startActivityForResult(this, intentScan, BarcodeScanner.REQUEST_CODE);
		}
	}

	/**
	 * Called when the barcode scanner intent completes.
	 *
	 * @param requestCode The request code originally supplied to startActivityForResult(),
	 *                       allowing you to identify who this result came from.
	 * @param resultCode  The integer result code returned by the child activity through its setResult().
	 * @param intent     An Intent, which can return result data to the caller (various data can be
	 *                       attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Results for other request codes are ignored and leave the callback pending.
		if (requestCode == BarcodeScanner.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				JSONObject obj = new JSONObject();
				try {
					// A missing extra gives null, and putting null leaves that key out of the
					// object.
					obj.put(TEXT, intent.getStringExtra("SCAN_RESULT"));
					obj.put(FORMAT, intent.getStringExtra("SCAN_RESULT_FORMAT"));
				} catch (JSONException e) {
					Log.d(LOG_TAG, "This should never happen");
				}
				this.callbackContext.success(obj);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// Cancelling counts as success with an empty object, so callers detect it by the
				// absent text.
				JSONObject obj = new JSONObject();
				this.callbackContext.success(obj);
			} else {
				// Any other result code reports a plain string, not an error object.
				this.callbackContext.error("Unexpected error");
			}
		}
	}
}
