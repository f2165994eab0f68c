package com.jalvotec.common.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Text longer than the max lines is cut with an ellipsis and the listener hears of it; the whole
 * text comes back when there is room again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the common layer alone, without the app's Application
public class EllipsizingTextViewTest {

    private static final String LONG = "one two three four five six seven eight nine ten eleven twelve "
            + "thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty";

    private EllipsizingTextView view;
    private final List<Boolean> heard = new ArrayList<>();

    @Before
    public void setUp() {
        view = new EllipsizingTextView(RuntimeEnvironment.getApplication());
        view.addEllipsizeListener(new EllipsizingTextView.EllipsizeListener() {
            @Override
            public void ellipsizeStateChanged(boolean ellipsized) {
                heard.add(ellipsized);
            }
        });
    }

    private void measure(int width) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void longText_isCutToMaxLines_andTheListenerHears() {
        view.setMaxLines(2);
        view.setText(LONG);
        measure(200);

        String shown = view.getText().toString();
        System.out.println("lines=" + view.getLineCount() + " shown=" + shown);
        assertTrue(shown.endsWith("\u2026"));
        assertTrue(LONG.startsWith(shown.substring(0, shown.length() - 1).trim()));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0));
    }

    @Test
    public void shortText_staysWhole_andNothingIsHeard() {
        view.setMaxLines(2);
        view.setText("one two");
        measure(2000);

        assertEquals("one two", view.getText().toString());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void moreRoom_bringsTheWholeTextBack() {
        view.setMaxLines(2);
        view.setText(LONG);
        measure(200);
        measure(100000);

        assertEquals(LONG, view.getText().toString());
        assertEquals(2, heard.size());
        assertFalse(heard.get(1));
    }
}
