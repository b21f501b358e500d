// Stand-in for daimajia's ArraySwipeAdapter: an ArrayAdapter whose rows hold a SwipeLayout.
package com.daimajia.swipe.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class ArraySwipeAdapter<T> extends ArrayAdapter<T> {

	public ArraySwipeAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
	}

	/** Id of the SwipeLayout in the row at this position. */
	public abstract int getSwipeLayoutResourceId(int position);
}
