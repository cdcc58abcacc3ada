package bornander;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows a bitmap fitted to the view, centred on black. One finger pans, two fingers pinch-zoom
 * (from the fitted size up to 8 times that) and pan together, and a double tap switches between
 * the fitted size and a 2.5 times zoom at the tapped point. The image never leaves a gap at an
 * edge it covers.
 */
public class SandboxView extends View {

	private static final float MAX_ZOOM = 8f;
	private static final float DOUBLE_TAP_ZOOM = 2.5f;

	private final Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	private int viewWidth;
	private int viewHeight;
	// The scale that fits the whole bitmap in the view, the current scale, and where the
	// bitmap's top left corner is drawn
	private float fitScale = 1f;
	private float scale = 1f;
	private float translateX = 0f;
	private float translateY = 0f;

	// Centre of the fingers at the previous event, for panning
	private float lastFocusX;
	private float lastFocusY;

	public SandboxView(Context context, Bitmap bitmap, int screenWidth, int screenHeight) {
		super(context);
		this.bitmap = bitmap;
		this.viewWidth = screenWidth;
		this.viewHeight = screenHeight;
		setBackgroundColor(Color.BLACK);

		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (scale > fitScale * 1.05f)
					fitToView();
				else
					zoomTo(fitScale * DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}
		});
		fitToView();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			viewWidth = w;
			viewHeight = h;
			fitToView();
		}
	}

	private void fitToView() {
		if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || viewWidth <= 0 || viewHeight <= 0)
			return;
		fitScale = Math.min((float) viewWidth / bitmap.getWidth(), (float) viewHeight / bitmap.getHeight());
		scale = fitScale;
		translateX = (viewWidth - bitmap.getWidth() * scale) / 2f;
		translateY = (viewHeight - bitmap.getHeight() * scale) / 2f;
		updateMatrix();
	}

	// Changes the scale while keeping the bitmap point under (focusX, focusY) in place
	private void zoomTo(float newScale, float focusX, float focusY) {
		newScale = Math.max(fitScale, Math.min(newScale, fitScale * MAX_ZOOM));
		float factor = newScale / scale;
		translateX = focusX - (focusX - translateX) * factor;
		translateY = focusY - (focusY - translateY) * factor;
		scale = newScale;
		updateMatrix();
	}

	// Centres a side smaller than the view, otherwise keeps the view covered
	private void clampTranslation() {
		float width = bitmap.getWidth() * scale;
		float height = bitmap.getHeight() * scale;
		if (width <= viewWidth)
			translateX = (viewWidth - width) / 2f;
		else
			translateX = Math.max(viewWidth - width, Math.min(0f, translateX));
		if (height <= viewHeight)
			translateY = (viewHeight - height) / 2f;
		else
			translateY = Math.max(viewHeight - height, Math.min(0f, translateY));
	}

	private void updateMatrix() {
		if (bitmap == null)
			return;
		clampTranslation();
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(translateX, translateY);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, matrix, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null)
			return false;
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		int action = event.getActionMasked();
		// The centre of the fingers still down; a lifting finger is left out
		int skip = (action == MotionEvent.ACTION_POINTER_UP) ? event.getActionIndex() : -1;
		float sumX = 0, sumY = 0;
		int count = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (i == skip)
				continue;
			sumX += event.getX(i);
			sumY += event.getY(i);
			count++;
		}
		if (count == 0)
			return true;
		float focusX = sumX / count;
		float focusY = sumY / count;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			lastFocusX = focusX;
			lastFocusY = focusY;
			break;

		case MotionEvent.ACTION_MOVE:
			translateX += focusX - lastFocusX;
			translateY += focusY - lastFocusY;
			lastFocusX = focusX;
			lastFocusY = focusY;
			updateMatrix();
			break;

		default:
			break;
		}
		return true;
	}
}
