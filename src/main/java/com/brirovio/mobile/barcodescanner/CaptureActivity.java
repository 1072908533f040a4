/*
 * Shows the camera preview under a green rectangle that marks a region given as fractions of the
 * frame, and tries a Data Matrix decode on just that region of each preview frame. onCreate turns
 * the intent extras into bounds and builds the layout. surfaceCreated opens the camera, reads the
 * preview size once and registers this activity for frames, so onPreviewFrame only runs between
 * surfaceCreated and surfaceDestroyed. The first successful decode sets the result, stops further
 * frames and schedules finish.
 */
package com.brirovio.mobile.barcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;

import java.io.IOException;

import org.evtarix.DmtxTag;

/**
 * The app's scanner screen: answers the SCAN intent that BarcodeScanner starts, shows the camera preview with
 * a view finder at the given bounds, and returns the first Data Matrix tag decoded inside them.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/* The view finder, as fractions of the camera frame */
	private RectF bounds;
	private Camera camera;
	/**
	 * Preview dimensions read in surfaceCreated; onPreviewFrame assumes every frame has exactly
	 * this size.
	 */
	private Camera.Size size;
	/**
	 * One reader is reused for every frame.
	 */
	private final DataMatrixReader reader = new DataMatrixReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BarcodeScanner may send LEFT and TOP alone: the view finder then takes the rest of the frame.
		Intent intent = getIntent();
		float left = (float) intent.getDoubleExtra("LEFT", 0);
		float top = (float) intent.getDoubleExtra("TOP", 0);
		// For example, LEFT 0.1 and TOP 0.2 alone give right 1.0 and bottom 1.0; with no extras at
		// all the bounds are 0, 0, 1, 1, the whole frame.
		bounds = new RectF(left, top, left + (float) intent.getDoubleExtra("WIDTH", 1 - left),
				top + (float) intent.getDoubleExtra("HEIGHT", 1 - top));

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		FrameLayout layout = new FrameLayout(this);
		layout.addView(preview);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
		paint.setColor(0xFF00FF00);
		layout.addView(new View(this) {
			@Override
			protected void onDraw(Canvas canvas) {
				// Fractions are scaled by this overlay's own size, not the camera frame's, so the
				// rectangle matches the decoded region only as far as the preview fills the view.
				canvas.drawRect(bounds.left * getWidth(), bounds.top * getHeight(),
						bounds.right * getWidth(), bounds.bottom * getHeight(), paint);
			}
		});
		setContentView(layout);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		camera = Camera.open();
		size = camera.getParameters().getPreviewSize();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// A failed preview setup is rethrown unchecked and ends the activity.
			throw new RuntimeException(e);
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The callback is cleared before stopping and releasing so that no frame reaches a
		// released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// With a 640x480 frame, LEFT 0.6 and TOP 0.25 give a crop at 384, 120 that is 256 by 240
		// pixels; bounds reaching past 1 would make the crop exceed the frame, which
		// PlanarYUVLuminanceSource rejects with an exception.
		int left = (int) (bounds.left * size.width);
		int top = (int) (bounds.top * size.height);
		// Only the leading luminance plane of the frame is read; the final false means no
		// horizontal flip.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, left, top,
				(int) (bounds.width() * size.width), (int) (bounds.height() * size.height), false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return; // no tag in this frame: wait for the next
		}
		ResultPoint[] points = result.getResultPoints();
		Point[] corners = new Point[4];
		// Decoded points are relative to the crop, so left and top are added to give full-frame
		// coordinates; at least four points are assumed.
		for (int i = 0; i < 4; i++)
			corners[i] = new Point(left + (int) points[i].getX(), top + (int) points[i].getY());
		DmtxTag tag = new DmtxTag(result.getText(), corners[0], corners[1], corners[2], corners[3]);

		// Only tag.id and the format name go back to the caller.
		setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", tag.id)
				.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().name()));
		// Stopping frames here keeps a later decode from overwriting the result.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		// finish runs on the main looper after RESULT_DISPLAY_DURATION_MS; the default of 0 still
		// defers it to a later turn of the loop.
		new Handler(Looper.getMainLooper()).postDelayed(this::finish,
				getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", 0));
	}
}
