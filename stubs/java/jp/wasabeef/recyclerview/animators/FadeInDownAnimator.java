// Stand-in for recyclerview-animators (no support-library version served here): items fade in while
// dropping a quarter of their height into place, and fade out rising the same way.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;

public class FadeInDownAnimator extends BaseItemAnimator {
	@Override
	protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
		holder.itemView.setTranslationY(-holder.itemView.getHeight() * 0.25f);
		holder.itemView.setAlpha(0);
	}

	@Override
	protected void animateAddImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).translationY(0).alpha(1).setDuration(getAddDuration())
				.setListener(new DefaultAddVpaListener(holder)).start();
	}

	@Override
	protected void animateRemoveImpl(RecyclerView.ViewHolder holder) {
		ViewCompat.animate(holder.itemView).translationY(-holder.itemView.getHeight() * 0.25f).alpha(0)
				.setDuration(getRemoveDuration()).setListener(new DefaultRemoveVpaListener(holder)).start();
	}
}
