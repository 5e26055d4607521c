/*
 * Drags a row of full-width child screens sideways and snaps to one when the finger lifts.
 * onInterceptTouchEvent takes a gesture from the children once it is a horizontal drag, and
 * onTouchEvent then moves the scroll offset with the finger. When the finger lifts, snapToScreen
 * picks the target screen and starts a Scroller animation. computeScroll plays that animation
 * frame by frame, then commits nextScreen to currentScreen and tells the listener. onMeasure
 * scrolls back to currentScreen after any size change.
 */
package com.soltatec.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each one screen wide, and lets the user swipe from one to
 * the next. After a swipe it settles on the nearest screen (or the next one in the direction of a
 * fast fling) and tells the OnScreenSwitchListener which screen is shown.
 */
public class HorizontalPager extends ViewGroup {

	/** Told the index of the screen the pager settles on after a swipe. */
	public interface OnScreenSwitchListener {
		void onScreenSwitched(int screen);
	}

	/**
	 * Pixels per second, because the velocity is computed per 1000 ms; a faster fling moves one
	 * screen however far the drag got.
	 */
	private static final int SNAP_VELOCITY = 600;

	private final Scroller scroller;
	private final int touchSlop;
	private VelocityTracker velocityTracker;
	private OnScreenSwitchListener onScreenSwitchListener;
	private int currentScreen = 0;
	/**
	 * -1 means no snap is pending, so computeScroll reports a switch only once after each
	 * snapToScreen.
	 */
	private int nextScreen = -1;
	private float lastMotionX;
	private boolean dragging = false;

	public HorizontalPager(Context context) {
		this(context, null);
	}

	public HorizontalPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
		this.onScreenSwitchListener = onScreenSwitchListener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
		// Keeps the shown screen aligned when the width changes: screen 2 at width 480 is scrollX
		// 960.
		scrollTo(currentScreen * MeasureSpec.getSize(widthMeasureSpec), 0);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no slot, so later children move left to fill the gap.
			if (child.getVisibility() != View.GONE) {
				int width = child.getMeasuredWidth();
				child.layout(left, 0, left + width, child.getMeasuredHeight());
				left += width;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastMotionX = event.getX();
			// A touch while a snap is still animating is taken at once, so the user can catch the
			// moving pager.
			dragging = !scroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// The gesture stays with the child until the finger passes the touch slop; resetting
			// lastMotionX keeps the first drag step from jumping by the slop.
			if (Math.abs(event.getX() - lastMotionX) > touchSlop) {
				dragging = true;
				lastMotionX = event.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			lastMotionX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// A finger moving left gives a positive delta, raising scrollX toward the next screen.
			int deltaX = (int) (lastMotionX - event.getX());
			lastMotionX = event.getX();
			// Clamped to the first and last screen: with 3 children at width 480, scrollX stays
			// within 0..960.
			int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
			int targetX = Math.max(0, Math.min(maxX, getScrollX() + deltaX));
			scrollTo(targetX, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) velocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which goes back one screen.
			if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
				snapToScreen(currentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
				snapToScreen(currentScreen + 1);
			} else {
				// Rounds to the nearest screen: scrollX 700 at width 480 gives (700+240)/480 = 1.
				// The width-0 check avoids dividing by zero before layout.
				snapToScreen(getWidth() == 0 ? currentScreen : (getScrollX() + getWidth() / 2) / getWidth());
			}
			// The tracker is released here, so the next gesture obtains a fresh one.
			velocityTracker.recycle();
			velocityTracker = null;
			dragging = false;
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		nextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int deltaX = nextScreen * getWidth() - getScrollX();
		// The animation lasts 2 ms per pixel, so a 300 px snap takes 600 ms.
		scroller.startScroll(getScrollX(), 0, deltaX, 0, Math.abs(deltaX) * 2);
		// Invalidating leads to a redraw, which calls computeScroll to start stepping the
		// animation.
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			// Asking for another frame keeps computeScroll running until the Scroller finishes.
			postInvalidate();
		} else if (nextScreen != -1) {
			// The listener hears of the switch only after the animation ends, and also when the
			// snap returns to the same screen.
			currentScreen = nextScreen;
			nextScreen = -1;
			if (onScreenSwitchListener != null) {
				onScreenSwitchListener.onScreenSwitched(currentScreen);
			}
		}
	}
}
