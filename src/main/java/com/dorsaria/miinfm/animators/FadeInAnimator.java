/*
 * Fades RecyclerView items in and out by animating their alpha: a removal runs to alpha 0 and an
 * addition to alpha 1, each over 200 ms, using the base class's interpolator, completion listeners
 * and per-holder start delay.
 */
package com.dorsaria.miinfm.animators;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * This implementation of {@link com.dorsaria.miinfm.animators.BaseItemAnimator}, adds the new Items in the
 * list by a fade in animation and removes them in the same way.
 */
public class FadeInAnimator extends BaseItemAnimator {

	@Override
	public void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
		final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
		animation.alpha(0);
		animation.setDuration(getRemoveDuration());
		animation.setInterpolator(interpolator);
		animation.setListener(new DefaultRemoveVpaListener(holder));
		animation.setStartDelay(getRemoveDelay(holder));
		animation.start();
	}

	@Override
	public void animateAddImpl(final RecyclerView.ViewHolder holder) {
		final ViewPropertyAnimatorCompat animation = ViewCompat.animate(holder.itemView);
		animation.alpha(1);
		animation.setDuration(getAddDuration());
		animation.setInterpolator(interpolator);
		animation.setListener(new DefaultAddVpaListener(holder));
		animation.setStartDelay(getAddDelay(holder));
		animation.start();
	}

	/**
	 * Makes the item fully transparent, which is the value the add animation in animateAddImpl
	 * fades up from to 1.
	 */
	@Override
	public void resetAlpha(final RecyclerView.ViewHolder holder) {
		holder.itemView.setAlpha(0f);
	}

	@Override
	public long getAddDuration() {
		return 200;
	}

	@Override
	public long getRemoveDuration() {
		return 200;
	}

}
