// Stand-in for recyclerview-animators (no support-library version served here): items flip into
// view around their horizontal axis, and flip back out.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.animation.Interpolator;

public class FlipInTopXAnimator extends BaseItemAnimator {
	private final Interpolator interpolator;

	/**
	 * Only constructor here; the library's FlipInTopXAnimator also has a no-argument one.
	 */
	public FlipInTopXAnimator(Interpolator interpolator) {
		this.interpolator = interpolator;
	}

	@Override
	protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
		holder.itemView.setRotationX(-90);
	}

	@Override
	protected void animateAddImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).rotationX(0).setDuration(getAddDuration()).setInterpolator(interpolator)
				.setListener(new DefaultAddVpaListener(holder)).start();
	}

	@Override
	protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).rotationX(-90).setDuration(getRemoveDuration()).setInterpolator(interpolator)
				.setListener(new DefaultRemoveVpaListener(holder)).start();
	}
}
