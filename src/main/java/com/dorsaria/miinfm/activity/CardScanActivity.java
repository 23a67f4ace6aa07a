/*
 * Scans a card's QR code and binds the album it refers to. Each decoded text is sent with the
 * session token through bindAlbum. The observed response is shown as a title and notice in the
 * result dialog inherited from CaptureActivity, and tapping that dialog closes the screen.
 */
package com.dorsaria.miinfm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.account.data.BindAlbumResponse;
import com.dorsaria.miinfm.scan.android.CaptureActivity;

import unnamed.SessionManager;

public class CardScanActivity extends CaptureActivity implements View.OnClickListener {
    private static final String TAG = "CardScanActivity";

    /**
     * A null activity makes this a no-op.
     */
    public static void start(Activity activity) {
        if (activity == null) {
            return;
        }

        Intent i = new Intent(activity, CardScanActivity.class);
        activity.startActivity(i);
    }

    /**
     * Initialize view model.
     */
    @Override
    public void initViewModel() {
        super.initViewModel();

        Observer<BindAlbumResponse> bindAlbumResponseObserver = new Observer<BindAlbumResponse>() {
            @Override
            public void onChanged(BindAlbumResponse bindAlbumResponse) {
                Log.i(TAG, "bindAlbumResponseObserver: " + bindAlbumResponse);
                // Every response, including null, reaches showBindResult, which falls back to the
                // unknown-error texts.
                showBindResult(bindAlbumResponse);
            }
        };

        viewModel.observeBindAlbumResult().observe(this, bindAlbumResponseObserver);
    }

    @Override
    public void handleScanText(String scanText) {
        // The superclass handles the scan first, then the text goes to the server unchanged.
        super.handleScanText(scanText);
        // Send qr code to server for binding.
        viewModel.bindAlbum(SessionManager.getInstance().getToken(), scanText);
    }

    public final void showBindResult(BindAlbumResponse bindAlbumResponse) {
        // While a result is already on screen, later responses are dropped.
        if (resultDialogShowing) {
            return;
        }

        // result -5: qr code is bound by others, -4: md5 verification failed, -3: already bound, 0: success
        String notice = getResources().getString(R.string.unknown_error);
        // These defaults stay for a null response and for any code without its own case, since
        // default shares the empty branch of -1.
        String title = getResources().getString(R.string.card_bind_failed);

        if (bindAlbumResponse != null) {
            switch (bindAlbumResponse.getCode()) {
                default:
                case -1:    // Unknown error
                    break;

                case -2:    // Invalid qr code
                    notice = getResources().getString(R.string.card_bind_invalid_qrcode);
                    break;

                case -3:    // Already bound
                    notice = getResources().getString(R.string.card_bind_already_bound);
                    break;

                case -4:    // MD5 verification failed
                    notice = getResources().getString(R.string.card_bind_md5_failed);
                    break;

                case -5:    // QR code is bound by others
                    notice = getResources().getString(R.string.card_bind_bound_by_others);
                    break;

                case 0:     // Success
                    // On success, the album title from the response fills the success prompt and
                    // the title switches to the success text.
                    String albumTitle = bindAlbumResponse.getData().getAlbumTitle();
                    notice = getResources().getString(R.string.card_bind_success_prompt, albumTitle);
                    title = getResources().getString(R.string.card_bind_success);
                    break;
            }
        }

        TextView titleTextView = resultDialogView.findViewById(R.id.title);
        TextView noticeTextView = resultDialogView.findViewById(R.id.notice);
        TextView confirmBtn = resultDialogView.findViewById(R.id.confirm_btn);
        confirmBtn.setText(android.R.string.ok);

        titleTextView.setText(title);
        noticeTextView.setText(notice);

        // The dialog is shown only when it is not yet visible; a visible one just has its texts
        // replaced.
        if (resultDialogView.getVisibility() != View.VISIBLE) {
            resultDialogHelper.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The capture screen's own click handling runs before the dialog check.
        super.onClick(v);

        int id = v.getId();
        if (id == R.id.layout_result_dialog) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // resultDialogView comes from the superclass, so the listener is attached only after
        // super.onCreate. initViewModel then assigns viewModel, which handleScanText uses.
        resultDialogView.setOnClickListener(this::onClick);
        initViewModel();
    }
}
