package com.dorsaria.miinfm.animators;

import androidx.recyclerview.widget.RecyclerView;

import unnamed.v7;
import unnamed.z7;

/**
 * This implementation of {@link com.dorsaria.miinfm.animators.BaseItemAnimator}, adds the new Items in the
 * list by a fade in animation and removes them in the same way.
 */
public class FadeInAnimator extends BaseItemAnimator {

	/**
	 * Add and remove build the same chain and differ only in the first value, the duration, the
	 * listener and the delay, so a change to one usually belongs in both.
	 */
	@Override
	public void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
		final z7 animation = v7.d(holder.itemView);
		animation.a(0);
		animation.d(getRemoveDuration());
		animation.e(interpolator);
		animation.f(new DefaultRemoveVpaListener(holder));
		animation.h(getRemoveDelay(holder));
		animation.j();
	}

	@Override
	public void animateAddImpl(final RecyclerView.ViewHolder holder) {
		final z7 animation = v7.d(holder.itemView);
		animation.a(1);
		animation.d(getAddDuration());
		animation.e(interpolator);
		animation.f(new DefaultAddVpaListener(holder));
		animation.h(getAddDelay(holder));
		animation.j();
	}

	@Override
	public void resetAlpha(final RecyclerView.ViewHolder holder) {
		v7.u0(holder.itemView, 0f);
	}

	@Override
	public long getAddDuration() {
		return 200;
	}

	/**
	 * Add and remove both last 200 ms.
	 */
	@Override
	public long getRemoveDuration() {
		return 200;
	}

}
