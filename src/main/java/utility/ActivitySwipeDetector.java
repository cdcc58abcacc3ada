package utility;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports horizontal swipes to a SwipeInterface. It returns false for every
 * event it does not consume, so the view keeps its own scrolling and clicks. Only the finishing
 * ACTION_UP of a swipe is consumed; the view then gets an ACTION_CANCEL instead, so a button
 * that was swiped across does not also fire its click.
 */
public class ActivitySwipeDetector implements View.OnTouchListener {

	// A swipe must cover this many dp sideways, within this time, and be mostly horizontal
	private static final int MIN_DISTANCE_DP = 80;
	private static final long MAX_DURATION_MILLISECONDS = 1000;

	private final SwipeInterface activity;
	private final float minDistance;
	private float downX, downY;
	private long downTime;
	private boolean tracking = false;

	public ActivitySwipeDetector(Context context, SwipeInterface activity) {
		this.activity = activity;
		this.minDistance = MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			downTime = event.getEventTime();
			tracking = true;
			return false;

		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_CANCEL:
			// A second finger (a pinch) or a cancelled gesture is not a swipe
			tracking = false;
			return false;

		case MotionEvent.ACTION_UP:
			if (!tracking)
				return false;
			tracking = false;
			float deltaX = event.getRawX() - downX;
			float deltaY = event.getRawY() - downY;
			if (Math.abs(deltaX) < minDistance || Math.abs(deltaX) <= 2 * Math.abs(deltaY)
					|| event.getEventTime() - downTime > MAX_DURATION_MILLISECONDS)
				return false;

			// Let the view drop its pressed or scrolling state before reporting the swipe
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			v.onTouchEvent(cancel);
			cancel.recycle();

			if (deltaX > 0)
				activity.onSwipeLeftToRight(v);
			else
				activity.onSwipeRightToLeft(v);
			return true;

		default:
			return false;
		}
	}
}
