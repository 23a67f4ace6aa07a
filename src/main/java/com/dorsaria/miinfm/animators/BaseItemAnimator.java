/*
 * Runs RecyclerView item animations in three phases: animateRemove, animateAdd and animateMove
 * only queue holders. runPendingAnimations then starts removals at once, moves after one remove
 * duration, and additions after whichever remove and move durations apply. A queued holder stays
 * in a pending or running list until its finish is dispatched; endAnimation pulls it from any
 * list, and dispatchAnimationsFinished fires once all six lists are empty.
 */
package com.dorsaria.miinfm.animators;

import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;

/**
 * Item animator whose subclasses only say how one row appears (animateAddImpl) and disappears
 * (animateRemoveImpl); the listeners below report the end to RecyclerView. Removals run first,
 * moves after them, additions last. Changes are not animated: a changed row is rebound in place.
 */
public abstract class BaseItemAnimator extends SimpleItemAnimator {

    protected Interpolator interpolator = new DecelerateInterpolator();

    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final ArrayList<MoveInfo> pendingMoves = new ArrayList<>();

    // Started (or scheduled) but not finished yet
    private final ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> moveAnimations = new ArrayList<>();

    // The batch being started, so each row's delay follows its place in it
    private final ArrayList<RecyclerView.ViewHolder> removeBatch = new ArrayList<>();
    /**
     * Rebuilt when the delayed adder runs, so getAddDelay gives staggered values only while
     * animateAddImpl is being called.
     */
    private final ArrayList<RecyclerView.ViewHolder> addBatch = new ArrayList<>();

    private static class MoveInfo {
        RecyclerView.ViewHolder holder;
        int fromX, fromY, toX, toY;

        MoveInfo(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
            this.holder = holder;
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }

    /**
     * With change animations off, a changed row keeps its holder and arrives in animateChange with
     * oldHolder == newHolder.
     */
    public BaseItemAnimator() {
        setSupportsChangeAnimations(false);
    }

    /**
     * Must start the row's exit animation and report its end, for example through
     * DefaultRemoveVpaListener; otherwise the row leaves removeAnimations only through
     * endAnimation.
     */
    protected abstract void animateRemoveImpl(RecyclerView.ViewHolder holder);

    protected abstract void animateAddImpl(RecyclerView.ViewHolder holder);

    /** Puts an added row into its starting state before its animation is scheduled. */
    protected void resetAlpha(RecyclerView.ViewHolder holder) {
    }

    /** Rows in one batch start a quarter of the duration apart. */
    protected long getRemoveDelay(RecyclerView.ViewHolder holder) {
        // Example: with a remove duration of 120 ms, the first, second and third rows of a batch
        // wait 0, 30 and 60 ms; a holder not in the batch gets index -1, which is clamped to 0.
        return Math.max(0, removeBatch.indexOf(holder)) * getRemoveDuration() / 4;
    }

    protected long getAddDelay(RecyclerView.ViewHolder holder) {
        return Math.max(0, addBatch.indexOf(holder)) * getAddDuration() / 4;
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        // Ends whatever this row was doing before, dispatching that finish, so the removal starts
        // from a clean state.
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        // Runs after endAnimation, because endAnimation's clear would otherwise overwrite the
        // starting state that resetAlpha sets.
        resetAlpha(holder);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        // The current translation counts as part of the start, so a row caught mid-move continues
        // from where it is drawn.
        fromX += (int) view.getTranslationX();
        fromY += (int) view.getTranslationY();
        endAnimation(holder);
        int deltaX = toX - fromX;
        int deltaY = toY - fromY;
        // Nothing to move: the finish is reported at once, and false means no runPendingAnimations
        // call is requested for it.
        if (deltaX == 0 && deltaY == 0) {
            dispatchMoveFinished(holder);
            return false;
        }
        // The row is already at its new place: shift it back and let the animation bring it there.
        view.setTranslationX(-deltaX);
        view.setTranslationY(-deltaY);
        pendingMoves.add(new MoveInfo(holder, fromX, fromY, toX, toY));
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                                 int fromX, int fromY, int toX, int toY) {
        // Same holder: a change of position is handled as a plain move, and a change with no
        // position difference is finished at once inside animateMove.
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        // Two holders (only when change animations are switched back on): swap without animation.
        dispatchChangeFinished(oldHolder, true);
        if (newHolder != null) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = !pendingRemovals.isEmpty();
        boolean moves = !pendingMoves.isEmpty();
        boolean additions = !pendingAdditions.isEmpty();
        if (!removals && !moves && !additions) {
            return;
        }

        // Rebuilt before any animateRemoveImpl call, so getRemoveDelay inside that call sees this
        // batch's order.
        removeBatch.clear();
        removeBatch.addAll(pendingRemovals);
        pendingRemovals.clear();
        for (RecyclerView.ViewHolder holder : removeBatch) {
            removeAnimations.add(holder);
            animateRemoveImpl(holder);
        }

        if (moves) {
            final ArrayList<MoveInfo> moveBatch = new ArrayList<>(pendingMoves);
            pendingMoves.clear();
            for (MoveInfo move : moveBatch) {
                moveAnimations.add(move.holder);
            }
            Runnable mover = new Runnable() {
                @Override
                public void run() {
                    for (MoveInfo move : moveBatch) {
                        // A row whose move was ended meanwhile has left moveAnimations.
                        if (moveAnimations.contains(move.holder)) {
                            animateMoveImpl(move.holder);
                        }
                    }
                }
            };
            if (removals) {
                // Moves wait one remove duration, posted on the first moved row's view; with a
                // remove duration of 120 ms they start at about 120 ms.
                ViewCompat.postOnAnimationDelayed(moveBatch.get(0).holder.itemView, mover, getRemoveDuration());
            } else {
                mover.run();
            }
        }

        if (additions) {
            // The adder walks this copy, and rows ended before it runs have left addAnimations and
            // are skipped there.
            final ArrayList<RecyclerView.ViewHolder> batch = new ArrayList<>(pendingAdditions);
            pendingAdditions.clear();
            // Listed as running already, so isRunning stays true and endAnimation can still finish
            // these rows during the delay.
            addAnimations.addAll(batch);
            Runnable adder = new Runnable() {
                @Override
                public void run() {
                    // Rebuilt from the rows still in addAnimations, so getAddDelay numbers only
                    // live rows: if the second of three rows was ended, the third gets index 1 and
                    // waits a quarter of the duration instead of a half.
                    addBatch.clear();
                    for (RecyclerView.ViewHolder holder : batch) {
                        if (addAnimations.contains(holder)) {
                            addBatch.add(holder);
                        }
                    }
                    for (RecyclerView.ViewHolder holder : new ArrayList<>(addBatch)) {
                        animateAddImpl(holder);
                    }
                }
            };
            if (removals || moves) {
                // Example: a remove duration of 120 ms and a move duration of 250 ms give a 370 ms
                // wait; with only moves queued the wait is 250 ms.
                long delay = (removals ? getRemoveDuration() : 0) + (moves ? getMoveDuration() : 0);
                ViewCompat.postOnAnimationDelayed(batch.get(0).itemView, adder, delay);
            } else {
                adder.run();
            }
        }
    }

    private void animateMoveImpl(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        final ViewPropertyAnimatorCompat animation = ViewCompat.animate(view);
        // Animates the translation set in animateMove back to 0; setStartDelay(0) clears any delay
        // an earlier animation left on this view's animator.
        animation.translationX(0).translationY(0).setDuration(getMoveDuration()).setStartDelay(0)
                .setInterpolator(interpolator)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {
                        dispatchMoveStarting(holder);
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // Detached first, because the view's animator is shared and would
                        // otherwise call this listener for later animations of the row.
                        animation.setListener(null);
                        clear(view);
                        moveAnimations.remove(holder);
                        dispatchMoveFinished(holder);
                        dispatchFinishedWhenDone();
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        // A cancel is followed by onAnimationEnd, which does the bookkeeping, so
                        // here the view is only reset.
                        clear(view);
                    }
                }).start();
    }

    /** Back to the plain state a recycled row must have. */
    private static void clear(View view) {
        // Sets alpha back to 1 and both translations to 0; scale and rotation are left untouched.
        view.setAlpha(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        // Cancelling a running animation makes its listener dispatch the end.
        ViewCompat.animate(view).cancel();

        for (int i = pendingMoves.size() - 1; i >= 0; i--) {
            if (pendingMoves.get(i).holder == holder) {
                pendingMoves.remove(i);
                clear(view);
                dispatchMoveFinished(holder);
            }
        }
        if (pendingRemovals.remove(holder)) {
            clear(view);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            clear(view);
            dispatchAddFinished(holder);
        }
        // Scheduled but not started yet
        if (moveAnimations.remove(holder)) {
            clear(view);
            dispatchMoveFinished(holder);
        }
        if (addAnimations.remove(holder)) {
            clear(view);
            dispatchAddFinished(holder);
        }
        if (removeAnimations.remove(holder)) {
            clear(view);
            dispatchRemoveFinished(holder);
        }
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        // Collects every holder first, because endAnimation removes from the very lists being
        // read. A holder listed twice is finished only once, since the second call finds it in no
        // list.
        ArrayList<RecyclerView.ViewHolder> all = new ArrayList<>();
        for (MoveInfo move : pendingMoves) {
            all.add(move.holder);
        }
        all.addAll(pendingRemovals);
        all.addAll(pendingAdditions);
        all.addAll(moveAnimations);
        all.addAll(addAnimations);
        all.addAll(removeAnimations);
        for (RecyclerView.ViewHolder holder : all) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !pendingMoves.isEmpty()
                || !removeAnimations.isEmpty() || !addAnimations.isEmpty() || !moveAnimations.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    protected class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {
        public final RecyclerView.ViewHolder holder;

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
            // A removed view goes back to the pool, so its alpha and translation are reset here.
            clear(view);
            // Already dispatched if endAnimation got there first
            if (removeAnimations.remove(holder)) {
                dispatchRemoveFinished(holder);
            }
            dispatchFinishedWhenDone();
        }

        /**
         * Nothing is done on cancel; onAnimationEnd follows and resets the view.
         */
        @Override
        public void onAnimationCancel(View view) {
        }
    }

    /**
     * Listener for the subclasses' add animations; unlike the remove listener, it leaves the view
     * as the animation left it on a normal end.
     */
    protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {
        public final RecyclerView.ViewHolder holder;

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
            // Returns false when endAnimation already removed and dispatched the row, so the
            // finish is reported only once.
            if (addAnimations.remove(holder)) {
                dispatchAddFinished(holder);
            }
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            // An add that is cut short is set to its final state, alpha 1 and no translation,
            // rather than left partway.
            clear(view);
        }
    }
}
