// Stand-in for daimajia's SwipeLayout: a FrameLayout whose last child (the surface) a sideways swipe slides off the first child (the bottom view with its buttons); a tap on the surface closes it or clicks the list row. One row of a list is open at a time, and a row bound to another item shows closed.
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
	/** The adapter item that the row showed when it was opened. */
	private Object mOpenItem;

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
		mOpenItem = item();
		AdapterView<?> list = list();
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			View other = list.getChildAt(i).findViewById(getId());
			if (other instanceof SwipeLayout && other != this)
				((SwipeLayout) other).close();
		}
	}

	/** A list hands a recycled row back once it is bound again; it is checked once laid out. */
	@Override
	public void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		if (isOpen())
			post(new Runnable() {
				public void run() {
					if (item() != mOpenItem)
						close();
				}
			});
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

	/** The list row holding this layout, or this layout when it is in no list. */
	private View row() {
		View row = this;
		while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		return row;
	}

	private AdapterView<?> list() {
		ViewParent parent = row().getParent();
		return parent instanceof AdapterView ? (AdapterView<?>) parent : null;
	}

	/** Position of the row in its list, or INVALID_POSITION. */
	private int position() {
		AdapterView<?> list = list();
		return list == null ? AdapterView.INVALID_POSITION : list.getPositionForView(row());
	}

	/** The adapter item that the row shows, or null. */
	private Object item() {
		int position = position();
		return position == AdapterView.INVALID_POSITION ? null : list().getItemAtPosition(position);
	}

	/** A tap on the surface is a click on the list row holding this layout, or on this view. */
	private void clickRow() {
		AdapterView<?> list = list();
		int position = position();
		if (list == null)
			performClick();
		else if (position != AdapterView.INVALID_POSITION)
			list.performItemClick(row(), position, list.getItemIdAtPosition(position));
	}
}
