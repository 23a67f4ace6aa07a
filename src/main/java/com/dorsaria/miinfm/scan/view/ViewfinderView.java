/*
 * Paints the scanner overlay each time the view is invalidated. onDraw asks the camera manager for
 * the framing rect, fills the four bands around it with a translucent mask and outlines it in the
 * configured line colour. One shared Paint is used, and its style and colour are reset before each
 * part. Nothing is drawn until setCameraManager supplies a manager, and nothing after release;
 * drawViewfinder only requests a redraw.
 */
package com.dorsaria.miinfm.scan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import unnamed.CameraManager;
import unnamed.ZxingConfig;

/**
 * Drawn over the camera preview: dims everything outside the framing rect of the CameraManager
 * and outlines the rect with a thin line and thicker corners.
 */
public class ViewfinderView extends View {

    /**
     * ARGB translucent black, so the preview stays visible through the mask.
     */
    private static final int MASK_COLOR = 0x60000000;

    public ZxingConfig config;
    public CameraManager cameraManager;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pixels per dp, used for the line width and the corner sizes.
     */
    private final float density;

    public ViewfinderView(Context context) {
        this(context, null);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setZxingConfig(ZxingConfig config) {
        this.config = config;
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        // Redraws so the mask appears as soon as a manager is set.
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }

    /**
     * Drops the camera manager; the view draws nothing afterwards.
     */
    public void release() {
        // No invalidate here, so the last drawn frame stays on screen until something else redraws
        // the view.
        cameraManager = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();

        // Mask: above, left, right and below the frame.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The side bands span only the frame's height, so no pixel is filled twice and the mask's
        // opacity stays even.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // White when no config has been set.
        int lineColor = config != null ? config.getFrameLineColor() : Color.WHITE;
        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        // One dp wide.
        paint.setStrokeWidth(density);
        canvas.drawRect(frame, paint);

        // Each corner is two overlapping bars inside the frame, 16 dp long and 4 dp thick; at
        // density 3 that is 48 by 12 px.
        float corner = 16 * density;
        float thick = 4 * density;
        paint.setStyle(Paint.Style.FILL);
        // Top left
        canvas.drawRect(frame.left, frame.top, frame.left + corner, frame.top + thick, paint);
        canvas.drawRect(frame.left, frame.top, frame.left + thick, frame.top + corner, paint);
        // Top right
        canvas.drawRect(frame.right - corner, frame.top, frame.right, frame.top + thick, paint);
        canvas.drawRect(frame.right - thick, frame.top, frame.right, frame.top + corner, paint);
        // Bottom left
        canvas.drawRect(frame.left, frame.bottom - thick, frame.left + corner, frame.bottom, paint);
        canvas.drawRect(frame.left, frame.bottom - corner, frame.left + thick, frame.bottom, paint);
        // Bottom right
        canvas.drawRect(frame.right - corner, frame.bottom - thick, frame.right, frame.bottom, paint);
        canvas.drawRect(frame.right - thick, frame.bottom - corner, frame.right, frame.bottom, paint);
    }
}
