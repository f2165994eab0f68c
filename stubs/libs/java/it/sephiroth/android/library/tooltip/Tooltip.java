// Stand-in for target-tooltip (it.sephiroth.android.library.targettooltip:target-tooltip-library,
// class it.sephiroth.android.library.tooltip.Tooltip), which no registry serves. A tooltip is a
// layer over the anchor's window holding a small bubble with the text, under the anchor and with
// an arrow pointing at it. It fades in and out, and closes on a touch as its close policy says,
// after its show duration, or on hide().
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Tooltip {
    private static final int BUBBLE_COLOR = Color.argb(0xee, 0x33, 0x33, 0x33);

    private Tooltip() {
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipView(context, builder);
    }

    /** Where the tooltip is put against its anchor. */
    public enum Gravity {
        /**
         * The library also offers TOP, LEFT, RIGHT and CENTER; this stub has only BOTTOM.
         */
        BOTTOM
    }

    /** Whether a touch inside or outside the bubble closes the tooltip, and whether it is consumed. */
    public static class ClosePolicy {
        private boolean insideClose;
        private boolean insideConsume;
        private boolean outsideClose;
        private boolean outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class Builder {
        private final int id;
        private View anchor;
        private ClosePolicy closePolicy = new ClosePolicy();
        private long showDuration;
        private int styleId;
        private CharSequence text;
        private boolean arrow = true;
        private long fadeDuration;

        /** A tooltip is not shown while another one with the same id is showing. */
        public Builder(int id) {
            this.id = id;
        }

        /** The only gravity offered is BOTTOM: the bubble goes under the anchor. */
        public Builder anchor(View view, Gravity gravity) {
            anchor = view;
            return this;
        }

        /** showDuration: milliseconds until the tooltip closes by itself, 0 for never. */
        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            closePolicy = policy;
            this.showDuration = showDuration;
            return this;
        }

        /** The style is applied as the text appearance of the tooltip's text. */
        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder text(Resources res, int resId) {
            text = res.getText(resId);
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        /** The overlay marks the anchor; this stand-in draws none either way. */
        public Builder withOverlay(boolean overlay) {
            return this;
        }

        public Builder fadeDuration(long fadeDuration) {
            this.fadeDuration = fadeDuration;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    public static class TooltipView extends FrameLayout {
        private final Builder builder;
        private final LinearLayout bubble;
        private final ArrowView arrow;
        private boolean closing;

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                hide();
            }
        };

        TooltipView(Context context, Builder builder) {
            super(context);
            this.builder = builder;
            float density = getResources().getDisplayMetrics().density;

            bubble = new LinearLayout(context);
            bubble.setOrientation(LinearLayout.VERTICAL);

            arrow = new ArrowView(context);
            arrow.setVisibility(builder.arrow ? VISIBLE : GONE);
            bubble.addView(arrow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (8 * density)));

            TextView textView = new TextView(context);
            textView.setTextColor(Color.WHITE);
            if (builder.styleId != 0) {
                textView.setTextAppearance(context, builder.styleId);
            }
            textView.setText(builder.text);
            int padding = (int) (8 * density);
            textView.setPadding(padding, padding, padding, padding);
            GradientDrawable background = new GradientDrawable();
            background.setColor(BUBBLE_COLOR);
            background.setCornerRadius(4 * density);
            textView.setBackground(background);
            bubble.addView(textView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = padding;
            addView(bubble, params);
        }

        /** Adds the tooltip over the anchor's window, unless one with the same id is showing. */
        public void show() {
            ViewGroup root = (ViewGroup) builder.anchor.getRootView();
            for (int i = 0; i < root.getChildCount(); i++) {
                View child = root.getChildAt(i);
                if (child instanceof TooltipView && ((TooltipView) child).builder.id == builder.id && !((TooltipView) child).closing) {
                    return;
                }
            }
            setAlpha(0);
            root.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            animate().alpha(1).setDuration(builder.fadeDuration);
            if (builder.showDuration > 0) {
                postDelayed(hideRunnable, builder.showDuration);
            }
        }

        /** Fades the tooltip out and removes it. */
        public void hide() {
            if (closing || getParent() == null) {
                return;
            }
            closing = true;
            removeCallbacks(hideRunnable);
            animate().alpha(0).setDuration(builder.fadeDuration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    ((ViewGroup) getParent()).removeView(TooltipView.this);
                }
            });
        }

        /** Puts the bubble under the anchor, centred on it as far as the window allows. */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int[] anchorPosition = new int[2];
            int[] position = new int[2];
            builder.anchor.getLocationInWindow(anchorPosition);
            getLocationInWindow(position);
            float anchorCenterX = anchorPosition[0] - position[0] + builder.anchor.getWidth() / 2f;
            int bubbleTop = anchorPosition[1] - position[1] + builder.anchor.getHeight();

            int width = bubble.getMeasuredWidth();
            int margin = ((LayoutParams) bubble.getLayoutParams()).leftMargin;
            int bubbleLeft = (int) Math.max(margin, Math.min(getWidth() - width - margin, anchorCenterX - width / 2f));
            bubble.layout(bubbleLeft, bubbleTop, bubbleLeft + width, bubbleTop + bubble.getMeasuredHeight());
            arrow.tipX = anchorCenterX - bubbleLeft;
            arrow.invalidate();
        }

        /**
         * A touch that starts inside or outside the bubble closes the tooltip if the close policy
         * says so; an unconsumed touch goes on to the views under the tooltip.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (closing) {
                return false;
            }
            if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
                return true;
            }
            boolean inside = event.getX() >= bubble.getLeft() && event.getX() < bubble.getRight()
                    && event.getY() >= bubble.getTop() && event.getY() < bubble.getBottom();
            ClosePolicy policy = builder.closePolicy;
            if (inside ? policy.insideClose : policy.outsideClose) {
                hide();
            }
            return inside ? policy.insideConsume : policy.outsideConsume;
        }
    }

    /** The arrow above the bubble, its tip at tipX. */
    private static class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private float tipX;

        ArrowView(Context context) {
            super(context);
            paint.setColor(BUBBLE_COLOR);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float height = getHeight();
            path.reset();
            path.moveTo(tipX, 0);
            path.lineTo(tipX + height, height);
            path.lineTo(tipX - height, height);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
