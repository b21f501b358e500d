// Stand-in for daimajia's SwipeLayout: a FrameLayout whose last child (the surface) a sideways swipe slides off the first child (the bottom view with its buttons); a tap on the surface closes it or clicks the list row.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

	private final int mTouchSlop;
	private float mDownX, mDownY, mStartX;
	private boolean mDragging;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** Each layout starts closed. */
	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		close();
	}

	public void open() {
		slide(reach());
	}

	public void close() {
		slide(0);
	}

	public boolean isOpen() {
		return getSurfaceView().getTranslationX() != 0;
	}

	public View getSurfaceView() {
		return getChildAt(getChildCount() - 1);
	}

	/** How far and which way the surface slides: the bottom view's width, away from its side. */
	private int reach() {
		View bottom = getChildAt(0);
		return bottom.getLeft() > 0 ? -bottom.getWidth() : bottom.getWidth();
	}

	/** The bottom view is hidden while covered, so its buttons only take clicks when shown. */
	private void slide(float x) {
		getSurfaceView().setTranslationX(x);
		getChildAt(0).setVisibility(x == 0 ? INVISIBLE : VISIBLE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = event.getX();
			mDownY = event.getY();
			mStartX = getSurfaceView().getTranslationX();
			mDragging = false;
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging) {
			float dx = Math.abs(event.getX() - mDownX);
			if (dx > mTouchSlop && dx > Math.abs(event.getY() - mDownY)) {
				mDragging = true;
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		onInterceptTouchEvent(event);
		int reach = reach();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging)
				slide(Math.max(Math.min(0, reach), Math.min(Math.max(0, reach), mStartX + event.getX() - mDownX)));
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// Past half-way it opens, else it falls back closed.
				if (Math.abs(getSurfaceView().getTranslationX()) > Math.abs(reach) / 2f)
					open();
				else
					close();
			} else if (isOpen())
				close();
			else
				clickRow();
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging)
				slide(mStartX);
			break;
		}
		return true;
	}

	/** A tap on the surface is a click on the list row holding this layout, or on this view. */
	private void clickRow() {
		View row = this;
		ViewParent parent = getParent();
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			row = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			int position = list.getPositionForView(row);
			if (position != AdapterView.INVALID_POSITION)
				list.performItemClick(row, position, list.getItemIdAtPosition(position));
		} else
			performClick();
	}
}
