/*
 * A RecyclerView that scales fling velocities by its own flingFactor and works with a layout
 * manager implementing ScrollSpeedController, whose factor scales scroll steps. For scrollBy and
 * smoothScrollBy it sets that factor to 1.0 so the requested distance is exact, then posts a task
 * that restores 0.8. An optional listener hears of flings and size changes.
 */
package com.dorsaria.miinfm.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class MuseRecyclerView extends RecyclerView {

	/**
	 * Scales fling velocity only, independent of the layout manager's step factor.
	 */
	public double flingFactor = 0.8;

	public interface ScrollSpeedController {

		double getSpeed();

		void setSpeed(double speedFactor);

	}

	public Handler handler = new Handler();

	public RecyclerViewListener listener;

	/**
	 * Restores 0.8, the starting factor of both Muse layout managers.
	 */
	public final Runnable resetSpeedTask = new Runnable() {

		@Override
		public void run() {
			setScrollSpeed(0.8);
		}

	};

	private double getScrollSpeed() {
		LayoutManager lm = getLayoutManager();
		// Returning 1.0 when there is no controller makes scrollBy and smoothScrollBy call
		// straight through.
		return (lm != null && lm instanceof ScrollSpeedController) ? ((ScrollSpeedController) lm).getSpeed() : 1.0;
	}

	public boolean notifyOnSizeChange;

	private void setScrollSpeed(double speed) {
		LayoutManager lm = getLayoutManager();
		if ((lm != null && lm instanceof ScrollSpeedController))
			((ScrollSpeedController) lm).setSpeed(speed);
	}

	public final void resetScrollSpeed() {
		setScrollSpeed(1.0);
	}

	public MuseRecyclerView(Context context) {
		super(context);
	}

	public MuseRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MuseRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public float getTopFadingEdgeStrength() {
		return 0;
	}

	@Override
	public boolean fling(int velocityX, int velocityY) {

		// Example: velocityY 2000 at factor 0.8 becomes 1600; the int cast truncates.
		int scaledVelocityX = (int) (velocityX * flingFactor);
		int scaledVelocityY = (int) (velocityY * flingFactor);

		if (listener != null) {
			listener.onFling();
		}

		return super.fling(scaledVelocityX, scaledVelocityY);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Off by default; enabled through setNeedNotifyChangesForSizeChanged.
		if (notifyOnSizeChange) {
			if (w != oldw || h != oldh) {
				Adapter a = getAdapter();
				if (a != null) {
					// The listener hears the new size before the adapter rebinds, and only when an
					// adapter is attached.
					if (listener != null) {
						listener.onSizeChanged(w, h);
					}
					a.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public void scrollBy(int dx, int dy) {
		if (getScrollSpeed() != 1.0) {
			resetScrollSpeed();
			super.scrollBy(dx, dy);

			// The factor is restored after 200 ms here, and after 500 ms for the animated
			// smoothScrollBy.
			handler.postDelayed(resetSpeedTask, 200);
		} else
			super.scrollBy(dx, dy);
	}

	public void setFlingFactor(double factor) {
		flingFactor = factor;
	}

	public void setNeedNotifyChangesForSizeChanged(boolean notify) {
		notifyOnSizeChange = notify;
	}

	public void setRecyclerViewListener(RecyclerViewListener listener) {
		this.listener = listener;
	}

	@Override
	public void smoothScrollBy(int dx, int dy) {
		if (getScrollSpeed() != 1.0) {
			resetScrollSpeed();
			super.smoothScrollBy(dx, dy);

			handler.postDelayed(resetSpeedTask, 500);
		} else
			super.smoothScrollBy(dx, dy);
	}

	public static interface RecyclerViewListener {
		public void onFling();

		public void onSizeChanged(int width, int height);
	}

}
