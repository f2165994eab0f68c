/*
 * Animated busy indicator: a row of twelve images (left end, ten dots, right end) repainted one at
 * a time in dark or light. onDraw runs the animation: each step repaints one element, advances
 * currentPosition and reschedules itself with postInvalidateDelayed. After the last element the
 * color flips, so the row fills dark, then light, in turn. startAnimation and stopAnimation only
 * switch drawMode, while reset repaints the whole row at once. Optional tint colors per CycleColor
 * are applied over each drawable.
 */
package com.jalvotec.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvotec.android.common.utils.Logger;
import com.jalvotec.android.common.utils.ViewUtils;
import com.jalvotec.common.R;

import java.util.HashMap;
import java.util.Map;

public class WorkingView extends LinearLayout {

    private static final Logger log = Logger.getLogger(WorkingView.class);
    /**
     * Minimum gap between animation steps; a full pass over 12 elements takes about 12 × 250 =
     * 3000 ms.
     */
    private static final int INVALIDATE_DELAY_MS = 250;
    private boolean initialized = false;
    private Map<CycleColor, Integer> tintColors = new HashMap<>();
    /**
     * Index 0 is the left end, 11 is the right end and 1 to 10 are the dots; getResourceForPos
     * relies on this order.
     */
    private ImageView[] elements = new ImageView[12]; //array with 12 elements
    private int currentPosition = 0;
    private CycleColor cycleColor = CycleColor.DARK;
    private long lastDrawTime;
    private DrawMode drawMode = DrawMode.NO_ANIMATION;

    public enum CycleColor {
        DARK, LIGHT
    }

    private enum DrawMode {
        NO_ANIMATION,
        ANIMATE_ONESHOT,
        ANIMATE_HALFSHOT,
        ANIMATE_INIFINITE
    }



    public WorkingView(Context context) {
        super(context);
        init(null, 0);
    }

    public WorkingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // A layout without a background skips onDraw, which drives the animation.
        setWillNotDraw(false);
        init();
    }

    public WorkingView setDarkTint(final int tintColor) {
        tintColors.put(CycleColor.DARK, tintColor);
        return this;
    }


    public WorkingView setLightTint(final int tintColor) {
        tintColors.put(CycleColor.LIGHT, tintColor);
        return this;
    }

    public WorkingView startAnimation() {
        drawMode = DrawMode.ANIMATE_INIFINITE;
        // Schedules a draw, which starts the self-rescheduling chain in onDraw.
        postInvalidate();
        return this;
    }

    public WorkingView stopAnimation() {
        // No redraw is requested here; the next onDraw sees NO_ANIMATION and stops rescheduling.
        drawMode = DrawMode.NO_ANIMATION;
        return this;
    }

    public WorkingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init() {

        inflate(getContext(), R.layout.view_working, this);

        // In the layout editor the row is inflated but not wired up, and initialized stays false.
        if (isInEditMode()) {
            return;
        }
        log.d("initialized");
        elements[0] = (ImageView)ViewUtils.viewById(this, R.id.imgWorkingLeft);
        elements[11] = (ImageView)ViewUtils.viewById(this, R.id.imgWorkingRight);

        // The dots are looked up by name: imgWorkingDot0 .. imgWorkingDot9
        String packageName = getContext().getPackageName();
        for (int i = 1; i <= 10; i++) {
            String resourceName = "imgWorkingDot" + (i-1);
            // getIdentifier returns 0 when no such id exists, and that slot is then left null.
            int id = getResources().getIdentifier(resourceName, "id", packageName);
            log.d("init element[" + i + "] with id: " + id);
            if (id == 0) {
                log.e("id is 0 for " + resourceName);
            } else {
                elements[i] = (ImageView)ViewUtils.viewById(this, id);
            }
        }

        lastDrawTime = System.currentTimeMillis();
        currentPosition = 0;
        cycleColor = CycleColor.DARK;
        initialized = true;
    }

    public WorkingView reset(CycleColor cycleColor) {
        currentPosition = 0;
        // The field takes the opposite color, so a later animation paints over the row shown now.
        // The loop below uses the parameter, not the field.
        this.cycleColor = cycleColor == CycleColor.DARK ? CycleColor.LIGHT : CycleColor.DARK;
        for (int i = 0; i < elements.length; i++) {
            changeElementTo(i, cycleColor);

        }
        drawMode = DrawMode.NO_ANIMATION;
        return this;
    }



    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
                return;
        }
        if (!initialized) {
            init();
        }
        if (drawMode ==  DrawMode.NO_ANIMATION) {
            return;
        }
        // A draw that comes less than 250 ms after the last step only requests another draw,
        // without advancing.
        if (System.currentTimeMillis() - lastDrawTime < INVALIDATE_DELAY_MS) {
            postInvalidate();
            return;
        }
        lastDrawTime = System.currentTimeMillis();

        changeElementTo(currentPosition, cycleColor);

        currentPosition = currentPosition + 1;
        // Example: after index 11 is painted, the position wraps to 0 and DARK becomes LIGHT.
        if (currentPosition >= elements.length) {
            currentPosition = 0;
            cycleColor = cycleColor == CycleColor.DARK ? CycleColor.LIGHT : CycleColor.DARK;
        }

        if (initialized) {
            postInvalidateDelayed(INVALIDATE_DELAY_MS);
        }
    }

    private int getResourceForPos(int pos, CycleColor cycleColor) {
        int imgResource = 0;
        if (pos == 0) {
            imgResource = cycleColor == CycleColor.DARK ? R.drawable.working_left_black : R.drawable.working_left_grey;
        } else if (pos == elements.length - 1) {
            imgResource = cycleColor == CycleColor.DARK ? R.drawable.working_right_black : R.drawable.working_right_grey;
        } else {
            imgResource = cycleColor == CycleColor.DARK ? R.drawable.working_dot_black : R.drawable.working_dot_grey;
        }

        return imgResource;
    }



    private void changeElementTo(int pos, CycleColor cycleColor) {
        int imgResource = getResourceForPos(pos, cycleColor);
        elements[pos].setImageResource(imgResource);
        // Tinting happens only when a tint for this color was set with setDarkTint or
        // setLightTint.
        if (tintColors.get(cycleColor) != null) {
            Drawable drawable = elements[pos].getDrawable();
            DrawableCompat.setTint(drawable, tintColors.get(cycleColor));
        }
    }
}
