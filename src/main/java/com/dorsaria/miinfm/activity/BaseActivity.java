/*
 * Shared base for the app's screens. It holds the activity-scoped MuseViewModel that subclasses
 * extend in initViewModel, fills an optional title bar, fades a progress view in and out, and
 * shows toasts through a single reused Toast. viewModel stays null until initViewModel runs, so
 * subclasses must call it before using the view model.
 */
package com.dorsaria.miinfm.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.viewmodel.MuseViewModel;

public class BaseActivity extends AppCompatActivity {


    public MuseViewModel viewModel;
    public Toast toast = null;
    public View progressView = null;
    public Handler handler = new Handler();
    public View maskView;

    public void initViewModel() {
        // ViewModelProviders returns the same MuseViewModel for this activity across configuration
        // changes, so data fetched before a rotation is still there.
        viewModel = ViewModelProviders.of(this).get(MuseViewModel.class);
    }

    /**
     * Each title-bar view is optional, and any that the layout lacks is skipped. A shown left view
     * finishes the activity when tapped.
     */
    public void setTitleBar(int titleId, boolean showLeft, boolean showRight) {
        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(titleId);
        }

        View leftView = findViewById(R.id.title_left);
        if (leftView != null) {
            leftView.setVisibility(showLeft ? View.VISIBLE : View.INVISIBLE);

            if (showLeft) {
                leftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        }

        View rightView = findViewById(R.id.title_right);
        if (rightView != null) {
            rightView.setVisibility(showRight ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void showProgress(final boolean show) {
        // The progress view is looked up on first use and cached; in a layout without one, this
        // method is a no-op.
        if (progressView == null) {
            progressView = findViewById(R.id.progress);
        }

        if (progressView == null) {
            return;
        }

        // When the view is already in the requested state, no animation is started.
        if (show == (progressView.getVisibility() == View.VISIBLE)) {
            return;
        }

        // Fade the progress view in or out.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set before the fade starts, so a shown view is on screen while its alpha
        // rises. It is set again when the animation ends.
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Show toast message.
     *
     * @param msgId Message resource ID.
     */
    public void showToast(int msgId) {
        // The Toast is created on the first call and reused afterwards, with only its text
        // replaced.
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), getString(msgId), Toast.LENGTH_SHORT);
        } else {
            toast.setText(getString(msgId));
        }

        toast.show();
    }

    /**
     * Show toast message.
     *
     * @param msg Message.
     */
    public void showToast(String msg) {
        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
        }

        toast.show();
    }
}
