package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Frame layout whose content is clipped to rounded corners of 20dp.
 */
public class RoundedCornerLayout extends FrameLayout{

    private static final float CORNER_RADIUS = 20.0f;
    private float cornerRadius;
    private Paint paint;
    private Bitmap maskBitmap;
    private Paint maskPaint;

    public RoundedCornerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedCornerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The radius is converted to pixels once here; changing the display density later has no
     * effect on it.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Initialize the corner radius
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, context.getResources().getDisplayMetrics());

        // Initialize the paint for drawing
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Initialize the mask paint
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // CLEAR erases destination pixels wherever the mask is opaque, so only the corners outside
        // the rounded rect are removed.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // Lets drawing run for a ViewGroup, which by default skips its own drawing.
        setWillNotDraw(false);
    }

    /**
     * Allocates a full-size ARGB_8888 bitmap on every draw call.
     */
    @Override
    public void draw(Canvas canvas) {
        // Create an offscreen bitmap to draw into
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);

        // Draw the original content onto the offscreen bitmap
        super.draw(offscreenCanvas);

        // Create the mask bitmap if it hasn't been created yet or the canvas size has changed
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth()
                || maskBitmap.getHeight() != canvas.getHeight()) {
            // The mask is built from the current canvas size and is rebuilt whenever the size
            // changes.
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        // Draw the mask bitmap onto the offscreen canvas
        offscreenCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);

        // Draw the result onto the original canvas
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }

    /**
     * Alpha mask that is opaque everywhere except inside the rounded rectangle, leaving only the
     * four corners set.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas maskCanvas = new Canvas(maskBitmap);
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.WHITE);
        maskCanvas.drawRect(0, 0, width, height, maskPaint);
        // Drawing the rounded rect with CLEAR punches the interior out of the white fill.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        maskCanvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, maskPaint);
        return maskBitmap;
    }
}
