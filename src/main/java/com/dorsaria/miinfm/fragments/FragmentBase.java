/*
 * Base for the app's fragments: onCreateView delegates to the abstract createView and makes the
 * returned root clickable, saved state is routed into the saveState and restoreState hooks, and
 * onResume calls onResumeExtra. It also holds shared pieces for subclasses: a lazily created view
 * model, a weakly held blur bitmap that triggers onBlurReady when set, a Handler whose queued work
 * is dropped when the view is destroyed, a reused toast and a fading progress indicator.
 */
package com.dorsaria.miinfm.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.viewmodel.MuseViewModel;

import java.lang.ref.WeakReference;

public abstract class FragmentBase extends Fragment {
    public View contentView;

    public View progressView = null;
    public View maskView;

    public Toast toast = null;
    /**
     * Weakly held, so the bitmap may be reclaimed once nothing else references it; readers check
     * get() for null.
     */
    public WeakReference<Bitmap> blurBitmap;
    public Handler handler = new Handler();

    public MuseViewModel viewModel;

    public abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public boolean onBackPressed() {
        return false;
    }

    public void onBlurReady(){

    }

    public void initViewModel(){
        // Scoped to this fragment; viewModel stays null until a subclass calls this.
        viewModel = ViewModelProviders.of(this).get(MuseViewModel.class);
    }

    public void saveState(Bundle savedInstanceState) {

    }

    public void restoreState(Bundle savedInstanceState) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != savedInstanceState) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = createView(inflater, container, savedInstanceState);
        // A clickable root consumes touches, so they do not reach views underneath.
        contentView.setClickable(true);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelPendingWork();
    }

    public void cancelPendingWork() {
        clearHandlerCallbacks();
    }

    public void clearHandlerCallbacks() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onResumeExtra();
    }

    public void onResumeExtra() {

    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        // Subclass onBlurReady overrides run synchronously, right after the reference is stored.
        this.blurBitmap = new WeakReference<Bitmap>(blurBitmap);
        onBlurReady();
    }


	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    public void showProgress(final boolean show) {
        if (null == progressView) {
            progressView = contentView.findViewById(R.id.progress);
        }

        if (null == progressView) {
            return;
        }

        // Asking for the state already shown does nothing, so no fade is restarted.
        if (show == (progressView.getVisibility() == View.VISIBLE)) {
            return;
        }

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // On show, the view becomes visible before fading to alpha 1; on hide, it goes GONE at
        // once, and the end listener reapplies the same state.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void showToast(int textResId) {
        if (null == getActivity()) {
            return;
        }

        // One toast is reused and given new text, so quick calls replace the message rather than
        // queueing several.
        if (null == toast) {
            toast = Toast.makeText(getActivity(), textResId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(textResId);
        }

        toast.show();
    }
}
