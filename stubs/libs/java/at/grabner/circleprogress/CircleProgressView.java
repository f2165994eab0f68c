// Stand-in for circleprogress (at.grabner:circleprogress), which no registry serves: a circular
// progress View drawn with Canvas. An arc shows value/max (animated towards a new value), or, in
// spin mode, a short arc turns endlessly; the middle shows a text or the percentage.
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {
    private static final float SPIN_DEGREES_PER_MS = 0.36f;
    private static final float SPIN_ARC_DEGREES = 42;

    private float maxValue = 100;
    private TextMode textMode = TextMode.PERCENT;
    private String text = "";

    // the value animates from animationFrom (at animationStart) to value over animationDuration
    private float value;
    private float animationFrom;
    private long animationStart;
    private long animationDuration;

    private boolean spinning;
    private long spinStart;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(10 * density);
        rimPaint.setColor(Color.LTGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(10 * density);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(Color.rgb(0x5f, 0xb0, 0xe0));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setTextMode(TextMode textMode) {
        this.textMode = textMode;
        invalidate();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    /** Ends spinning, and moves the arc from where it is now to the value over the given time. */
    public void setValueAnimated(float value, long animationDuration) {
        animationFrom = spinning ? 0 : currentValue();
        spinning = false;
        this.value = value;
        this.animationStart = SystemClock.uptimeMillis();
        this.animationDuration = animationDuration;
        invalidate();
    }

    /** Turns a short arc round and round until a value is set again. */
    public void spin() {
        spinning = true;
        spinStart = SystemClock.uptimeMillis();
        invalidate();
    }

    /** The value the arc shows now, part way through an animation. */
    private float currentValue() {
        long elapsed = SystemClock.uptimeMillis() - animationStart;
        if (elapsed >= animationDuration) {
            return value;
        }
        return animationFrom + (value - animationFrom) * elapsed / animationDuration;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth() / 2 + Math.max(getPaddingLeft(), getPaddingTop());
        float size = Math.min(getWidth(), getHeight());
        circle.set(inset, inset, size - inset, size - inset);
        circle.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        canvas.drawArc(circle, 0, 360, false, rimPaint);

        float current = currentValue();
        if (spinning) {
            float start = ((SystemClock.uptimeMillis() - spinStart) * SPIN_DEGREES_PER_MS) % 360 - 90;
            canvas.drawArc(circle, start, SPIN_ARC_DEGREES, false, barPaint);
        } else if (maxValue > 0) {
            canvas.drawArc(circle, -90, 360 * Math.min(current, maxValue) / maxValue, false, barPaint);
        }

        String shown = textMode == TextMode.PERCENT
                ? Math.round(maxValue > 0 ? current * 100 / maxValue : 0) + "%"
                : text;
        textPaint.setTextSize(circle.height() / (textMode == TextMode.PERCENT ? 4 : 6));
        canvas.drawText(shown, circle.centerX(), circle.centerY() + textPaint.getTextSize() / 3, textPaint);

        // keep drawing frames while the arc moves; a hidden view is not drawn, so this stops too
        if (spinning || current != value) {
            postInvalidateOnAnimation();
        }
    }
}
