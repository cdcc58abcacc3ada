/*
 * Turns an upward pull past the end of a list into a refresh request, drawing a circular spinner
 * that rises from the bottom edge over the children. Touch events go through onInterceptTouchEvent
 * and onTouchEvent, which hand the finger position to startDragging and moveSpinner only while the
 * list cannot scroll further; letting go calls finishPull, which either starts refreshing through
 * setRefreshing or animates the spinner away. spinnerOffset is the state shared by the touch code,
 * the ValueAnimator and dispatchDraw. While refreshing or animating, touches are left to the
 * children.
 */
package utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.widget.CircularProgressDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull-to-refresh from the bottom: when the list is scrolled to its end, pulling further up
 * brings a spinner in from the bottom edge, and letting go past the trigger distance calls
 * OnRefreshListener.onRefresh. The spinner keeps turning until setRefreshing(false).
 * Children fill the layout; setView names the ListView whose end is checked.
 */
public class SwipeRefreshLayoutBottom extends ViewGroup {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int INVALID_POINTER = -1;
	/**
	 * The spinner moves half as far as the finger: a finger travel of 100 px past the slop gives
	 * an offset of 50 px.
	 */
	private static final float DRAG_RATE = 0.5f;
	private static final int SPINNER_SIZE_DP = 40;
	private static final int REST_MARGIN_DP = 16;
	private static final int TRIGGER_DISTANCE_DP = 72;
	private static final int MAX_PULL_DP = 120;
	private static final int ANIMATION_MILLISECONDS = 200;

	private ListView listView;
	private OnRefreshListener listener;
	/**
	 * Changed only by setRefreshing(boolean, boolean); while true, neither touch handler takes the
	 * gesture and the spinner rests at restOffset.
	 */
	private boolean refreshing = false;

	private final int touchSlop;
	private final int spinnerSize;
	/**
	 * Offset at which the spinner rests while refreshing: its own size plus the margin, so the
	 * disc's bottom sits REST_MARGIN_DP above the bottom edge.
	 */
	private final float restOffset;
	private final float triggerDistance;
	/**
	 * Caps the offset while dragging; the arc fraction in moveSpinner is still measured against
	 * triggerDistance, so it is full well before this cap.
	 */
	private final float maxPull;
	private final CircularProgressDrawable spinner;
	private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// How far the spinner's top is above the bottom edge; 0 means hidden
	private float spinnerOffset = 0;
	/**
	 * At most one animation runs, since animateOffsetTo cancels the previous one; while it runs,
	 * isAnimating makes both touch handlers refuse the gesture.
	 */
	private ValueAnimator animator = null;

	private boolean beingDragged = false;
	private int activePointerId = INVALID_POINTER;
	/**
	 * initialDownY is where the tracked pointer went down, or where it last was while the list
	 * could still scroll; initialMotionY is the baseline a pull is measured from once dragging has
	 * started.
	 */
	private float initialDownY;
	private float initialMotionY;

	public SwipeRefreshLayoutBottom(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayoutBottom(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// density turns dp into pixels: at density 2 the spinner is 80 px, the rest offset 112 px,
		// the trigger 144 px and the cap 240 px.
		spinnerSize = (int) (SPINNER_SIZE_DP * density);
		restOffset = (SPINNER_SIZE_DP + REST_MARGIN_DP) * density;
		triggerDistance = TRIGGER_DISTANCE_DP * density;
		maxPull = MAX_PULL_DP * density;

		spinner = new CircularProgressDrawable(context);
		spinner.setStyle(CircularProgressDrawable.DEFAULT);
		spinner.setColorSchemeColors(0xFF33B5E5);
		// Bounds sit at the origin; dispatchDraw translates the canvas to place the spinner.
		spinner.setBounds(0, 0, spinnerSize, spinnerSize);
		// Routes the drawable's redraw requests to invalidateDrawable, which keeps the turning
		// animation visible.
		spinner.setCallback(this);

		discPaint.setColor(0xFFFAFAFA);
		discPaint.setStyle(Paint.Style.FILL);
		rimPaint.setColor(Color.LTGRAY);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(density);
	}

	public void setView(ListView view) {
		listView = view;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Shows or hides the turning spinner without calling the listener. May be called from any
	 * thread; the change is then posted to the UI thread.
	 */
	public void setRefreshing(final boolean on) {
		// Off the UI thread the same call is posted and re-run on it, where the looper check
		// passes.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			post(new Runnable() {
				public void run() {
					setRefreshing(on);
				}
			});
			return;
		}
		// notify is false, so showing the spinner from code never calls the listener.
		setRefreshing(on, false);
	}

	/**
	 * True when the last row of the list is on screen.
	 */
	public Boolean lastRowVisible() {
		if (listView == null)
			return false;
		// Compares adapter positions, so a last row that is only partly on screen still counts as
		// visible.
		return listView.getLastVisiblePosition() == (listView.getCount() - 1);
	}

	private void setRefreshing(boolean on, boolean notify) {
		// A repeated call with the same value does nothing, so the listener fires once per refresh
		// start.
		if (refreshing == on)
			return;
		refreshing = on;
		if (on) {
			// Drops the pull look (arrow, partial alpha) for the plain turning spinner.
			spinner.setArrowEnabled(false);
			spinner.setAlpha(255);
			spinner.start();
			animateOffsetTo(restOffset, false);
			if (notify && listener != null)
				listener.onRefresh();
		} else {
			// stopAtEnd is true: the spinner keeps turning while it slides out and is stopped when
			// the slide ends.
			animateOffsetTo(0, true);
		}
	}

	// True when the list can still scroll towards its end, so a pull up is an ordinary scroll
	private boolean canChildScrollDown() {
		// A ListView given through setView decides, even when it is not the first child; otherwise
		// the first child's own vertical scroll check is used.
		if (listView != null)
			return listView.canScrollList(1);
		View target = getTarget();
		return target != null && target.canScrollVertically(1);
	}

	private View getTarget() {
		return (getChildCount() > 0) ? getChildAt(0) : null;
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallow) {
		// A list asks its parents not to intercept once it scrolls; the pull still has to be seen
		// when the list reaches its end, so the request is ignored for lists.
		View target = getTarget();
		if (target instanceof AbsListView || listView != null)
			return;
		super.requestDisallowInterceptTouchEvent(disallow);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (!isEnabled() || refreshing || isAnimating() || canChildScrollDown()) {
			// While the list scrolls, a later pull is measured from where it reaches its end
			if (action == MotionEvent.ACTION_DOWN)
				activePointerId = ev.getPointerId(0);
			// An unknown pointer id gives index -1, and the previous start point is kept.
			int index = ev.findPointerIndex(activePointerId);
			if (index >= 0)
				initialDownY = ev.getY(index);
			beingDragged = false;
			return false;
		}

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = ev.getPointerId(0);
			beingDragged = false;
			initialDownY = ev.getY(0);
			break;

		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(activePointerId);
			if (index < 0)
				return false;
			// Only decides whether dragging has begun; returning true from here takes the rest of
			// the gesture away from the children.
			startDragging(ev.getY(index));
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			beingDragged = false;
			activePointerId = INVALID_POINTER;
			break;

		default:
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Unlike interception, a drag already in progress is kept even if the list could scroll
		// again.
		if (!isEnabled() || refreshing || isAnimating())
			return false;
		if (!beingDragged && canChildScrollDown())
			return false;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			activePointerId = ev.getPointerId(0);
			beingDragged = false;
			initialDownY = ev.getY(0);
			break;

		case MotionEvent.ACTION_MOVE: {
			int index = ev.findPointerIndex(activePointerId);
			if (index < 0)
				return false;
			float y = ev.getY(index);
			startDragging(y);
			if (beingDragged) {
				// Example: down at y 1000 with a slop of 16 gives a baseline of 984; a finger at y
				// 884 gives (984 - 884) * 0.5 = 50 px.
				float pull = (initialMotionY - y) * DRAG_RATE;
				// The finger is back at or below the baseline: the spinner is hidden rather than
				// drawn with a negative offset.
				if (pull <= 0) {
					moveSpinner(0);
					return false;
				}
				moveSpinner(pull);
			}
			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN: {
			int index = ev.getActionIndex();
			int activeIndex = ev.findPointerIndex(activePointerId);
			// Keep the pull where it is when another finger takes over
			if (activeIndex >= 0)
				initialMotionY = ev.getY(index) + (initialMotionY - ev.getY(activeIndex));
			activePointerId = ev.getPointerId(index);
			break;
		}

		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;

		case MotionEvent.ACTION_UP: {
			int index = ev.findPointerIndex(activePointerId);
			if (beingDragged && index >= 0) {
				// Same formula as while moving, so the released offset decides between refresh and
				// slide-out.
				float pull = (initialMotionY - ev.getY(index)) * DRAG_RATE;
				beingDragged = false;
				finishPull(pull);
			}
			activePointerId = INVALID_POINTER;
			return false;
		}

		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				// A cancelled gesture is treated as a pull of zero, so the spinner slides away
				// without refreshing.
				finishPull(0);
			}
			activePointerId = INVALID_POINTER;
			return false;

		default:
			break;
		}
		return true;
	}

	private void startDragging(float y) {
		// Only upward travel counts, since initialDownY - y is positive when the finger moves up;
		// the baseline is set one slop above the start so the offset grows from zero instead of
		// jumping by the slop.
		if (!beingDragged && initialDownY - y > touchSlop) {
			initialMotionY = initialDownY - touchSlop;
			beingDragged = true;
		}
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		int index = ev.getActionIndex();
		if (ev.getPointerId(index) == activePointerId) {
			// Hands tracking to the other of the first two pointers.
			int newIndex = (index == 0) ? 1 : 0;
			if (beingDragged)
				initialMotionY = ev.getY(newIndex) + (initialMotionY - ev.getY(index));
			activePointerId = ev.getPointerId(newIndex);
		}
	}

	// Follows the finger: the spinner rises and its arc grows towards the trigger distance
	private void moveSpinner(float pull) {
		// Example at density 2: a pull of 72 px gives 0.5, so trim 0.4, arrow scale 0.5, rotation
		// -0.05 and alpha (int) (76 + 89.5) = 165.
		float percent = Math.min(1f, pull / triggerDistance);
		spinner.setArrowEnabled(true);
		spinner.setStartEndTrim(0f, 0.8f * percent);
		spinner.setArrowScale(percent);
		spinner.setProgressRotation(-0.25f + 0.4f * percent);
		spinner.setAlpha((int) (76 + 179 * percent));
		spinnerOffset = Math.min(pull, maxPull);
		invalidate();
	}

	private void finishPull(float pull) {
		// pull has already been halved by DRAG_RATE, so at density 2 the finger must travel 288 px
		// past the slop to reach the 144 px trigger.
		if (pull >= triggerDistance) {
			setRefreshing(true, true);
		} else {
			animateOffsetTo(0, true);
		}
	}

	private boolean isAnimating() {
		return animator != null && animator.isRunning();
	}

	private void animateOffsetTo(float target, final boolean stopAtEnd) {
		if (animator != null)
			animator.cancel();
		// Starts from the current offset, so the spinner moves on from where the finger left it.
		animator = ValueAnimator.ofFloat(spinnerOffset, target);
		animator.setDuration(ANIMATION_MILLISECONDS);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				spinnerOffset = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		if (stopAtEnd) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// cancel() on a ValueAnimator also calls onAnimationEnd; when
					// setRefreshing(true) cancels a slide-out, refreshing is already true and the
					// spinner it just started keeps turning.
					if (!refreshing)
						spinner.stop();
				}
			});
		}
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Every child gets exactly the inner area; Math.max keeps padding larger than the view
		// from giving a negative size.
		int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int childHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// All children are stacked at the padding origin, each filling the inner area.
			child.layout(getPaddingLeft(), getPaddingTop(),
					getPaddingLeft() + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the disc and spinner lie over the list.
		super.dispatchDraw(canvas);
		if (spinnerOffset <= 0)
			return;
		// Example: width 1080 and an 80 px spinner give left 500; height 1920 with the 112 px rest
		// offset gives top 1808.
		float left = (getWidth() - spinnerSize) / 2f;
		float top = getHeight() - spinnerOffset;
		float radius = spinnerSize / 2f;
		canvas.drawCircle(left + radius, top + radius, radius, discPaint);
		// The rim stroke is drawn over the filled disc.
		canvas.drawCircle(left + radius, top + radius, radius, rimPaint);
		// The drawable's bounds start at 0,0, so the canvas is moved to the disc's corner and
		// restored afterwards.
		int save = canvas.save();
		canvas.translate(left, top);
		spinner.draw(canvas);
		canvas.restoreToCount(save);
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepts the spinner as one of this view's drawables so its scheduled animation frames
		// are allowed.
		return who == spinner || super.verifyDrawable(who);
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		// The spinner is painted in dispatchDraw rather than at its own bounds, so the whole view
		// is redrawn.
		if (drawable == spinner)
			invalidate();
		else
			super.invalidateDrawable(drawable);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Disabling in the middle of a drag ends it as a pull of zero, sliding the spinner away.
		if (!enabled && beingDragged) {
			beingDragged = false;
			finishPull(0);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Detaching stops the spinner, so a refresh still in progress restarts it on reattach.
		if (refreshing)
			spinner.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops any slide before stopping the spinner itself.
		if (animator != null)
			animator.cancel();
		spinner.stop();
		super.onDetachedFromWindow();
	}
}
