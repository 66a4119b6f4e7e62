// Stand-in for recyclerview-animators (no support-library version served here): an item animator
// whose subclasses say how items appear and disappear; moves and changes are left to the support
// library's DefaultItemAnimator (a SimpleItemAnimator). preAnimateAddImpl sets a new item's start
// pose, animateAddImpl and animateRemoveImpl start ViewCompat animations that end by way of
// DefaultAddVpaListener and DefaultRemoveVpaListener.
package jp.wasabeef.recyclerview.animators;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;

/**
 * The library's BaseItemAnimator extends SimpleItemAnimator directly and runs moves and changes
 * itself, with its own pending lists for them.
 */
public abstract class BaseItemAnimator extends DefaultItemAnimator {
	private final ArrayList<RecyclerView.ViewHolder> pendingAdds = new ArrayList<>();
	private final ArrayList<RecyclerView.ViewHolder> pendingRemoves = new ArrayList<>();
	private final ArrayList<RecyclerView.ViewHolder> runningAdds = new ArrayList<>();
	private final ArrayList<RecyclerView.ViewHolder> runningRemoves = new ArrayList<>();

	protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

	protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

	protected void preAnimateAddImpl(RecyclerView.ViewHolder holder) {
	}

	@Override
	public boolean animateAdd(RecyclerView.ViewHolder holder) {
		endAnimation(holder);
		preAnimateAddImpl(holder);
		pendingAdds.add(holder);
		return true;
	}

	@Override
	public boolean animateRemove(RecyclerView.ViewHolder holder) {
		endAnimation(holder);
		pendingRemoves.add(holder);
		return true;
	}

	@Override
	public void runPendingAnimations() {
		for (RecyclerView.ViewHolder holder : pendingRemoves) {
			runningRemoves.add(holder);
			animateRemoveImpl(holder);
		}
		pendingRemoves.clear();
		// Adds start in the same pass as removes, with no delay; the library's BaseItemAnimator
		// holds additions back until removals, moves and changes have had time to run.
		for (RecyclerView.ViewHolder holder : pendingAdds) {
			runningAdds.add(holder);
			animateAddImpl(holder);
		}
		pendingAdds.clear();
		super.runPendingAnimations();
	}

	@Override
	public void endAnimation(RecyclerView.ViewHolder holder) {
		// Cancelling ends a running animation through its listener; anything left is ended here.
		ViewCompat.animate(holder.itemView).cancel();
		if (pendingRemoves.remove(holder) | runningRemoves.remove(holder)) {
			resetView(holder.itemView);
			dispatchRemoveFinished(holder);
		}
		if (pendingAdds.remove(holder) | runningAdds.remove(holder)) {
			resetView(holder.itemView);
			dispatchAddFinished(holder);
		}
		super.endAnimation(holder);
	}

	@Override
	public void endAnimations() {
		ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<>(pendingRemoves);
		holders.addAll(runningRemoves);
		holders.addAll(pendingAdds);
		holders.addAll(runningAdds);
		for (RecyclerView.ViewHolder holder : holders) {
			endAnimation(holder);
		}
		super.endAnimations();
		finishedWhenDone();
	}

	@Override
	public boolean isRunning() {
		return !pendingAdds.isEmpty() || !pendingRemoves.isEmpty() || !runningAdds.isEmpty()
				|| !runningRemoves.isEmpty() || super.isRunning();
	}

	private void finishedWhenDone() {
		if (!isRunning()) {
			dispatchAnimationsFinished();
		}
	}

	/** Puts a view back in its resting pose. */
	private static void resetView(View view) {
		view.setAlpha(1);
		view.setTranslationX(0);
		view.setTranslationY(0);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setRotation(0);
		view.setRotationX(0);
		view.setRotationY(0);
	}

	protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {
		private final RecyclerView.ViewHolder holder;

		public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onAnimationStart(View view) {
			dispatchAddStarting(holder);
		}

		@Override
		public void onAnimationEnd(View view) {
			ViewCompat.animate(view).setListener(null);
			if (runningAdds.remove(holder)) {
				resetView(view);
				dispatchAddFinished(holder);
				finishedWhenDone();
			}
		}

		@Override
		public void onAnimationCancel(View view) {
			resetView(view);
		}
	}

	protected class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {
		private final RecyclerView.ViewHolder holder;

		public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onAnimationStart(View view) {
			dispatchRemoveStarting(holder);
		}

		@Override
		public void onAnimationEnd(View view) {
			ViewCompat.animate(view).setListener(null);
			if (runningRemoves.remove(holder)) {
				resetView(view);
				dispatchRemoveFinished(holder);
				finishedWhenDone();
			}
		}

		@Override
		public void onAnimationCancel(View view) {
			resetView(view);
		}
	}
}
