/*
 * On creation, asks at runtime for location and camera permission where missing, loads the launch
 * URL into the Cordova web view, then caps the web view's text zoom at 100%. checkPermissions
 * gathers missing permissions through addPermission; if any needs a rationale, one dialog joins
 * all rationale texts and requests them on OK, otherwise they are requested at once. Grant results
 * are not acted on.
 */
package com.brirovio.mobile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements ActivityCompat.OnRequestPermissionsResultCallback
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The request runs in parallel with page loading; the page does not wait for the user's
		// answer.
		checkPermissions();
		
		loadUrl(launchUrl);
		
		adjustTextScale();
	}
	
	private void adjustTextScale()
	{
		WebSettings webViewSettings = ((WebView)appView.getEngine().getView()).getSettings();
		// Zoom is only lowered: a large system font giving 130 becomes 100, while 85 stays 85.
		if(webViewSettings.getTextZoom() > 100)
			webViewSettings.setTextZoom(100);
	}

	private void checkPermissions() {
		List<String> permMessages = new ArrayList<>();
		List<String> permRequested = new ArrayList<>();

		if (addPermission(permRequested, Manifest.permission.ACCESS_FINE_LOCATION))
			permMessages.add(getString(R.string.perm_rationale_location));

		if (addPermission(permRequested, Manifest.permission.CAMERA))
			permMessages.add(getString(R.string.perm_rationale_camera));

		if (permRequested.size() > 0) {
			// One rationale is enough to route every missing permission through the dialog, which
			// has only an OK button.
			if (permMessages.size() > 0) {
				StringBuilder message = new StringBuilder(getString(R.string.perm_rationale));
				for (int i = 0; i < permMessages.size(); i++) {
					message.append("\n\n");
					message.append(permMessages.get(i));
				}
				showMessageOKCancel(message.toString(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(permRequested);
					}
				});
			} else
				requestPermissions(permRequested);
		}
	}

	private boolean addPermission(List<String> listPermissionsNeeded, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				listPermissionsNeeded.add(permission);
				// A missing permission is always listed; the return says only whether Android
				// advises a rationale. Below Android M nothing is listed.
				return shouldShowRequestPermissionRationale(permission);
			}
		}
		return false;
	}

	public void requestPermissions(List<String> permissions) {
		ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), R.integer.PERMS_REQUEST);
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okClick) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okClick)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// nothing to do
	}
}
