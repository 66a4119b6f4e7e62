/*
 * Base RecyclerView holder for card rows. It binds the row's CardView once and animates its
 * elevation and alpha. It also records whether the last alpha animation faded the card.
 */
package com.cyridor.app.base;

import android.animation.ObjectAnimator;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cyridor.app.R;

public abstract class ViewHolderBookingFlow extends RecyclerView.ViewHolder
{
    protected CardView cardView;

    // Is the view faded
    private boolean   isFaded;

    public ViewHolderBookingFlow(View view)
    {
        super(view);
        // Item layouts must contain a CardView with id cardview; otherwise cardView is null and
        // the animation and alpha methods fail.
        cardView = (CardView) view.findViewById(R.id.cardview);
        isFaded = false;
    }

    public void animateCardElevation(float fromElevation, float toElevation)
    {
        // Animate the card elevation
        ObjectAnimator cardViewObjectAnimator = ObjectAnimator.ofFloat(cardView, "cardElevation", fromElevation, toElevation);
        // ObjectAnimator drives the card's cardElevation property setter over a fixed 800 ms,
        // whatever the distance between the two values.
        cardViewObjectAnimator.setDuration(800);
        cardViewObjectAnimator.start();
    }

    public void animateToAlpha(float fromAlpha, float toAlpha, int durationMs)
    {
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
        alphaAnimation.setDuration(durationMs);
        // Fill-after keeps the final alpha once the animation ends; without it the card would jump
        // back to its original look.
        alphaAnimation.setFillAfter(true);
        // The flag below is set as soon as the animation starts, not when it ends. Equal from and
        // to values count as not faded.
        cardView.startAnimation(alphaAnimation);

        // Keep a state variable for the current state of the alpha
        isFaded = toAlpha < fromAlpha;
    }

    public CardView getCardView()
    {
        return this.cardView;
    }

    public boolean isFaded()
    {
        return isFaded;
    }

    /**
     * Sets the view's alpha property directly and leaves isFaded untouched, so the flag only
     * reflects animateToAlpha calls.
     */
    public void setAlpha(float alpha)
    {
        cardView.setAlpha(alpha);
    }
}
