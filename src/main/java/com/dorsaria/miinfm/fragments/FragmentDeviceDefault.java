/*
 * Renders a plain device card that device pages build on. createInstance packs the page index and
 * device id into arguments, and createView reads them back, inflates the card, hides the menu and
 * clips the card to rounded corners. onBlurReady paints a blurred background once both the layout
 * and the blur bitmap exist, and retries on the inherited handler until they do. Menu taps are
 * forwarded to the hosting MuseActivity.
 */
package com.dorsaria.miinfm.fragments;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.fragment.app.FragmentActivity;

import com.dorsaria.miinfm.MuseApplication;
import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.activity.MuseActivity;

import java.lang.ref.WeakReference;

import unnamed.CommonUtils;

public class FragmentDeviceDefault extends FragmentBase implements View.OnClickListener {
    /**
     * Read from the arguments in createView; it falls back to 0 when the key is absent.
     */
    public int pageIndex;
    public long deviceId;

    public static FragmentDeviceDefault createInstance(int pageIndex, long deviceId) {
        FragmentDeviceDefault fragment = new FragmentDeviceDefault();
        Bundle args = new Bundle();
        args.putInt("pageIndex", pageIndex);
        args.putLong("deviceId", deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageIndex = getArguments().getInt("pageIndex", 0);
        this.deviceId = getArguments().getLong("deviceId", 0);
        // contentView is inherited, and subclasses rely on it being set here before they touch it.
        contentView = inflater.inflate(R.layout.fragment_device, null);
        // INVISIBLE keeps the menu's space in the layout, so a subclass that shows it does not
        // shift the rest of the card.
        contentView.findViewById(R.id.device_menu).setVisibility(View.INVISIBLE);
        contentView.findViewById(R.id.device_menu).setOnClickListener(this::onClick);

        contentView.setClipToOutline(true);
        contentView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The rounded rectangle uses the view's size at the moment the outline is queried,
                // with the radius taken from block_bg_radius.
                outline.setRoundRect(new Rect(0, 0, view.getWidth(), view.getHeight()), getResources().getDimensionPixelSize(R.dimen.block_bg_radius));
            }
        });

        return contentView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.device_menu) {
            openMenu();
        }
    }

    @Override
    public void onBlurReady() {
        // A zero width or height means layout has not run yet. The blur bitmap is held through a
        // weak reference, so it may already have been collected.
        if (contentView != null && contentView.getWidth() != 0 && contentView.getHeight() != 0 && blurBitmap != null && blurBitmap.get() != null) {
            Bitmap bitmap = blurBitmap.get();

            CommonUtils.setBlurBackground(contentView, bitmap, MuseApplication.appContext.getResources().getDrawable(R.drawable.bg_block_no_radius));
        } else {
            // Layout or blur bitmap not ready yet; try again shortly
            handler.removeCallbacks(refreshRunnable);
            // Removing first keeps at most one retry pending, however often this runs. Retries
            // repeat every 100 ms until the check above passes.
            handler.postDelayed(refreshRunnable, 100);
        }
    }

    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            onBlurReady();
        }
    };

    /**
     * A base card has no record list; FragmentDevice overrides this to return its own.
     */
    public FragmentMuseRecord getMuseRecordFragment() {
        Log.i("FragmentDeviceDefault", "getFragmentMuseRecord, return null");
        return null;
    }

    public final void openMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MuseActivity) {
            ((MuseActivity) activity).showDeviceMenu();
        }
    }
}
