package com.cyridor.app.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * Layout manager of the lists whose items come and go while shown (address suggestions, vehicle
 * types); their RecyclerViews animate those changes.
 */
public class DynamicLinearLayoutManager extends LinearLayoutManager {

	public DynamicLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
		super(context, orientation, reverseLayout);
	}
}
