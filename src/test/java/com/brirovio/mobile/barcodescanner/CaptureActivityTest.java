/*
 * Checks that the SCAN intent resolves to CaptureActivity and that only tags inside the view
 * finder are decoded. start launches the activity with fixed bounds, calls surfaceCreated on the
 * preview's callbacks itself so the camera opens, and reads the private camera field by
 * reflection; frameWithTagAt then pushes a synthetic frame through the camera's preview callback.
 */
package com.brirovio.mobile.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

	private Activity activity;
	private Camera camera;

	/** Starts the activity that the SCAN intent resolves to; its view finder is x 384 to 640, y 120 to 360. */
	private void start() throws Exception {
		Intent intent = new Intent("com.brirovio.mobile.barcodescanner.SCAN").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("LEFT", 0.6).putExtra("TOP", 0.25).putExtra("WIDTH", 0.4).putExtra("HEIGHT", 0.5)
				.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
		// Proves the manifest resolves the action with the default category to this activity.
		assertEquals(CaptureActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		activity = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
		// Relies on onCreate's order: the content root holds the FrameLayout, whose first child is
		// the SurfaceView.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		FakeSurfaceHolder holder = shadowOf((SurfaceView) layout.getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		camera = (Camera) field.get(activity);
	}

	/** Gives the camera a 640x480 NV21 frame, white but for a Data Matrix tag at x, y. */
	private void frameWithTagAt(int x, int y) {
		// A 640x480 NV21 frame is 307200 luminance bytes plus half that again for colour, 460800
		// in all; it assumes the camera reports a 640x480 preview size, as start's comment does.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		// An 80 by 80 tag, so it covers x to x + 79 and y to y + 79.
		BitMatrix tag = new DataMatrixWriter().encode("A-42", BarcodeFormat.DATA_MATRIX, 80, 80);
		for (int j = 0; j < tag.getHeight(); j++)
			for (int i = 0; i < tag.getWidth(); i++)
				if (tag.get(i, j))
					frame[(y + j) * 640 + x + i] = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		// Idling runs the finish that the activity posted with a 0 ms delay.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagInsideTheViewFinderIsReturned() throws Exception {
		start();
		// The tag spans 472 to 551 by 200 to 279, fully within 384 to 640 by 120 to 360.
		frameWithTagAt(472, 200);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("A-42", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
		assertEquals("DATA_MATRIX", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
	}

	@Test
	public void tagOutsideTheViewFinderIsNotRead() throws Exception {
		start();
		// Spanning x 280 to 359, the tag lies left of the crop's edge at 384, so the cropped
		// decode never sees it.
		frameWithTagAt(280, 200); // the frame's centre, where a whole-frame decode finds it
		assertFalse(activity.isFinishing());
		// No decode means the preview was never stopped.
		assertTrue(shadowOf(camera).isPreviewing());
	}
}
