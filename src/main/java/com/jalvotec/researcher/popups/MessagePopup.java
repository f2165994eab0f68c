/*
 * Builds an OK or error message dialog through chained setters that fill the title, message, icon,
 * image, working animation and up to three buttons. Each button first dismisses and then calls its
 * stored listener with a null view, while the close icon only dismisses. countButtons tracks the
 * shown buttons, starting at one for OK. show uses it, together with each button's visibility, to
 * hide the button bar or zero margins, and it applies the chosen text size, so the setters must
 * run before show.
 */
package com.jalvotec.researcher.popups;

import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvotec.common.utils.StringUtils;
import com.jalvotec.common.widgets.WorkingView;
import com.jalvotec.researcher.R;
import com.jalvotec.researcher.activities.BaseActivity;

public class MessagePopup extends BasePopupWindow {

    /**
     * A listener that does nothing, for a button that should only dismiss.
     */
    public static final View.OnClickListener ONCLICK_EMPTY = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

        }
    };
    private WorkingView workingView;

    private Button btnOk;
    private Button btnCancel;
    private ImageView icon;
    private Button btnAlt;
    private View.OnClickListener okOnClickListener;
    private View.OnClickListener cancelOnClickListener;
    private View.OnClickListener altOnClickListener;
    private ImageView imgImage;
    /**
     * Starts at 1 for the OK button, which stays visible unless setOkOnClick(null) hides it.
     */
    private int countButtons = 1;
    private ImageView close;

    public MessagePopup(BaseActivity activity, Type type, View relativeView) {
        // Type.OK picks the ok layout; ERROR, and also null, pick the error layout.
        super(activity, type == Type.OK ? R.layout.popup_message_ok : R.layout.popup_message_error, relativeView);

        this.icon = viewById(R.id.icon);
        imgImage = viewById(R.id.imgImage);
        imgImage.setVisibility(View.GONE);
        workingView = viewById(R.id.workingView);
        workingView.setVisibility(View.GONE);

        btnOk = viewById(R.id.btnOk);
        btnCancel = viewById(R.id.btnCancel);
        btnAlt = viewById(R.id.btnAlternativeAction);
        close = viewById(R.id.close);
        // These listeners replace the ones the base constructor attached, so button taps are not
        // forwarded to the activity.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (okOnClickListener != null) {
                    okOnClickListener.onClick(null);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (cancelOnClickListener != null) {
                    cancelOnClickListener.onClick(null);
                }
            }
        });

        btnAlt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (altOnClickListener != null) {
                    altOnClickListener.onClick(null);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        // Cancel and alternative start hidden and are counted only when their setters show them.
        btnCancel.setVisibility(View.GONE);
        imgImage.setVisibility(View.GONE);
        btnAlt.setVisibility(View.GONE);
    }

    public TextView getMessage(){
        return (TextView) viewById(R.id.txtMessage);
    }


    public MessagePopup setIcon(@DrawableRes int resource) {
        icon.setImageResource(resource);
        // Removing the drawable's tint makes the new icon show its own colours.
        DrawableCompat.setTintList(icon.getDrawable(), null);
        return this;
    }

    public MessagePopup setMessageSize(MessageSize messageSize) {
        this.messageSize = messageSize;
        return this;
    }

    public MessagePopup displayX() {
        close.setVisibility(View.VISIBLE);
        return this;
    }

    public MessagePopup setImage(@DrawableRes int resource) {
        imgImage.setImageResource(resource);
        imgImage.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * setImage first makes the image visible, so the animation runs on a shown view.
     */
    public MessagePopup setImage(@DrawableRes int resource, Animation animation) {
        setImage(resource);
        imgImage.startAnimation(animation);
        return this;
    }

    public MessagePopup setShowWorking(boolean show) {
        workingView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;

    }

    public MessagePopup startWorkingAnimation() {
        workingView.startAnimation();
        return this;
    }

    public MessagePopup stopWorkingAnimation() {
        // Stops the animation, resets it to the LIGHT cycle colour and requests a redraw through
        // postInvalidate.
        workingView.stopAnimation().reset(WorkingView.CycleColor.LIGHT).postInvalidate();
        return this;
    }

    public MessagePopup setWorkingAnimationBackground(int color) {
        workingView.setBackgroundColor(color);
        return this;
    }

    public MessagePopup setWorkingAnimationCycleColor(WorkingView.CycleColor cycleColor) {
        workingView.reset(cycleColor);
        return this;
    }


    public MessagePopup setTitle(@StringRes int resource) {
        ((TextView) viewById(R.id.txtTitle)).setText(resource);
        return this;
    }

    public MessagePopup setTitle(String title) {
        ((TextView) viewById(R.id.txtTitle)).setText(title);
        return this;
    }

    public MessagePopup setTitleColor(int color) {
        ((TextView) viewById(R.id.txtTitle)).setTextColor(color);
        return this;
    }

    /**
     * Shows the alternative button and adds it to countButtons; its listener runs after the
     * dismiss.
     */
    public MessagePopup setAlternativeButton(String text, View.OnClickListener onClickListener) {
        btnAlt.setText(text);
        btnAlt.setVisibility(View.VISIBLE);
        countButtons++;
        altOnClickListener = onClickListener;
        return this;
    }

    public MessagePopup setAlternativeButton(@StringRes int text, View.OnClickListener onClickListener) {
        btnAlt.setText(text);
        btnAlt.setVisibility(View.VISIBLE);
        countButtons++;
        altOnClickListener = onClickListener;
        return this;
    }

    /**
     * Inflating with a null parent drops the layout root's own layout attributes before the view
     * goes into the container.
     */
    public MessagePopup setCustomMessageView(@LayoutRes int layoutRes) {
        ((LinearLayout) viewById(R.id.custom)).setVisibility(View.VISIBLE);
        ((LinearLayout) viewById(R.id.custom)).addView(getActivity().getLayoutInflater().inflate(layoutRes, null));
        return this;

    }

    public MessagePopup setMessage(@StringRes int resource) {
        ((TextView) viewById(R.id.txtMessage)).setVisibility(View.VISIBLE);
        ((TextView) viewById(R.id.txtMessage)).setText(resource);
        return this;
    }

    public MessagePopup setMessage(String message) {
        TextView viewById = viewById(R.id.txtMessage);
        viewById.setVisibility(View.VISIBLE);
        viewById.setText(message);
        return this;
    }

    public MessagePopup setOkButtonText(String text) {
        ((TextView) viewById(R.id.btnOk)).setText(text);
        return this;
    }

    public MessagePopup setCancelButtonText(String text) {
        ((TextView) viewById(R.id.btnCancel)).setText(text);
        return this;
    }

    /**
     * Html.fromHtml turns the markup into styled text; a later activateActionInMessage rebuilds
     * from the plain string and drops that styling.
     */
    public MessagePopup setHtmlMessage(String message) {
        TextView viewById = viewById(R.id.txtMessage);
        viewById.setText(Html.fromHtml(message));
        viewById.setVisibility(View.VISIBLE);
        return this;
    }

    public MessagePopup setSpannableString(SpannableString spanSting) {
        TextView textView = viewById(R.id.txtMessage);
        textView.setText(spanSting);
        // LinkMovementMethod lets ClickableSpans in the text receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * A null listener hides cancel and leaves countButtons unchanged; a non-null one shows it and
     * adds one.
     */
    public MessagePopup setCancelOnClick(View.OnClickListener listener) {
        if(listener != null) {
            btnCancel.setVisibility(View.VISIBLE);
            countButtons++;
        } else {
            btnCancel.setVisibility(View.GONE);
        }
        this.cancelOnClickListener = listener;
        return this;
    }

    /**
     * Shows cancel with a listener that only dismisses, and counts the button.
     */
    public MessagePopup setDefaultCancel() {
        btnCancel.setVisibility(View.VISIBLE);
        countButtons++;
        this.cancelOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        return this;
    }

    /**
     * Null hides OK and subtracts it from countButtons. With no other buttons the count reaches 0,
     * and show hides the whole button bar.
     */
    public MessagePopup setOkOnClick(View.OnClickListener listener) {
        if (listener == null) {
            countButtons--;
            btnOk.setVisibility(View.GONE);
        }
        this.okOnClickListener = listener;
        return this;
    }

    /**
     * Does nothing unless both text and listener are given. Only the first occurrence of text
     * becomes a link: for the message "Tap here to retry" and text "here", idx is 4 and the span
     * covers 4 to 8. The message is rebuilt from its plain string, dropping earlier spans, and is
     * set again even when text is absent.
     */
    public MessagePopup activateActionInMessage(String text, final View.OnClickListener onClickListener) {
        if(!StringUtils.isEmpty(text) && onClickListener != null) {
            TextView textView = viewById(R.id.txtMessage);
            SpannableString spannableString = new SpannableString(textView.getText().toString());
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    onClickListener.onClick(view);
                    // After the action, the popup closes only if the activity is still active and
                    // the popup is still showing.
                    if(getActivity() != null && getActivity().isActivityActive() && isShowing()){
                        dismiss();
                    }
                }

                @Override
                public void updateDrawState(TextPaint drawState) {
                    // Turns off ClickableSpan's own underline, since the UnderlineSpan added below
                    // supplies it; super still applies the link colour.
                    super.updateDrawState(drawState);
                    drawState.setUnderlineText(false);
                }
            };
            // If text is not in the message, idx is -1 and no link is added.
            int idx = textView.getText().toString().indexOf(text);
            if (idx >= 0) {
                spannableString.setSpan(clickableSpan, idx, idx + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new UnderlineSpan(), idx, idx + text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(spannableString);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight hides the pressed background around the link.
            textView.setHighlightColor(Color.TRANSPARENT);
        }
        return this;
    }

    public MessagePopup setMessageOutsideTouchable(boolean touchable){
        super.setOutsideTouchable(touchable);
        return this;
    }
    public MessagePopup setMessageFocusable(boolean focusable){
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public void show() {
        // Example: with only OK shown, countButtons is 1 and OK's margins are zeroed. After
        // setOkOnClick(null) alone the count is 0, and the buttons container is hidden.
        handleButtonsMargin();
        if(countButtons == 0) {
            viewById(R.id.buttons).setVisibility(View.GONE);
        }

        TextView textView = viewById(R.id.txtMessage);
        switch (messageSize){
            case SMALL:
                // getDimension already returns pixels, hence COMPLEX_UNIT_PX, so density is not
                // applied twice.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
                break;
            case MEDIUM:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_regular));
                break;
            case LARGE:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_large));
                break;
        }
        super.show();
    }


    /**
     * Cancel and alternative both hidden zeroes OK's margins; cancel and OK both hidden zeroes the
     * alternative's. Other combinations keep the layout's margins, and requestLayout applies the
     * change.
     */
    private void handleButtonsMargin() {
        if(btnCancel.getVisibility() == View.GONE && btnAlt.getVisibility() == View.GONE) {
            ((ViewGroup.MarginLayoutParams) btnOk.getLayoutParams()).setMargins(0,0,0,0);
            btnOk.requestLayout();
        } else if(btnCancel.getVisibility() == View.GONE && btnOk.getVisibility() == View.GONE) {
            ((ViewGroup.MarginLayoutParams) btnAlt.getLayoutParams()).setMargins(0,0,0,0);
            btnAlt.requestLayout();
        }
    }
    public enum Type {
        ERROR, OK
    }

    public enum MessageSize{
        SMALL,MEDIUM,LARGE
    }

    /**
     * Read in show; stays MEDIUM unless setMessageSize changes it.
     */
    private MessageSize messageSize = MessageSize.MEDIUM;
}
