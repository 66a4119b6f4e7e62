// Stand-in for recyclerview-animators (no support-library version served here): items fade in and
// fade out.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

/**
 * No Interpolator constructor or interpolator here, unlike the library's FadeInAnimator.
 */
public class FadeInAnimator extends BaseItemAnimator {
	@Override
	protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
		holder.itemView.setAlpha(0);
	}

	@Override
	protected void animateAddImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).alpha(1).setDuration(getAddDuration())
				.setListener(new DefaultAddVpaListener(holder)).start();
	}

	@Override
	protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).alpha(0).setDuration(getRemoveDuration())
				.setListener(new DefaultRemoveVpaListener(holder)).start();
	}
}
