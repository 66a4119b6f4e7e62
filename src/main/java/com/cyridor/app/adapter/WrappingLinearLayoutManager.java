package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of lists laid out inside a scrolling parent, whose RecyclerView is as tall as its
 * items (wrap_content). LinearLayoutManager measures wrap_content itself (auto-measure).
 */
public class WrappingLinearLayoutManager extends LinearLayoutManager {

	public WrappingLinearLayoutManager(Context context) {
		super(context);
	}

	public WrappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
