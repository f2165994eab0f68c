/*
 * Stand-in for the phone's activity manager: runs the app under Robolectric from its launcher
 * activity the way a phone would. It starts each activity that the app asks for, hands results
 * back to the activity that asked for them (each intent a copy through a Parcel, as a phone hands
 * it), finishes activities that finish, lets the main looper and the background threads run, and
 * grants the permissions a user would accept. It also reads what the current screen shows, so a
 * run can print it and a user's taps and typing can be made.
 */
package com.jalvotec.stubs.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    /** What a run is told of each screen it reaches. */
    public interface ScreenListener {
        void onScreen(Activity activity, List<String> texts);
    }

    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        /** A result for this activity from one that finished while this was not on top. */
        Runnable pendingResult;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private int bluetoothState = BluetoothAdapter.STATE_ON;
    private final List<Intent> toOtherApps = new ArrayList<>();
    /** The screen that last asked another app for a result, and its request code. */
    private Activity otherAppCaller;
    private int otherAppRequest = -1;
    private ScreenListener listener;
    /** Runs the services the app starts and the work it enqueues. */
    private final PhoneServices services = new PhoneServices();

    public AppHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // a phone with Bluetooth LE, switched on
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // a phone's public folders (Pictures, ...) lie under its external storage root, where a
        // FileProvider's external-path finds them; Robolectric keeps them in another folder
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowEnvironment.class,
                "EXTERNAL_FILES_DIR", android.os.Environment.getExternalStorageDirectory().toPath());
    }

    public AppHost onScreen(ScreenListener listener) {
        this.listener = listener;
        return this;
    }

    /** Starts the app from its launcher activity, as the phone's home screen does. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ActivityInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo;
            intent.setComponent(new ComponentName(info.packageName, info.name));
        }
        start(intent, -1);
        return settle();
    }

    /** What the app asked other apps to show (a web page, the store, the camera), in order. */
    public List<Intent> toOtherApps() {
        return toOtherApps;
    }

    /** The other app last asked for a result (camera, gallery) is done: the result goes back. */
    public void returnFromOtherApp(int resultCode, Intent data) {
        shadowOf(otherAppCaller).callOnActivityResult(otherAppRequest, resultCode, copy(data));
        settle();
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Lets the app run for a while of its own clock (and a little of the real one). */
    public Activity run(Duration time) {
        long steps = Math.max(1, time.toMillis() / 100);
        for (long i = 0; i < steps; i++) {
            step(Duration.ofMillis(100));
        }
        return current();
    }

    /** Runs until nothing changes for a second of the app's clock, or 60 seconds have passed. */
    public Activity settle() {
        int quiet = 0;
        for (int i = 0; i < 600 && quiet < 10; i++) {
            quiet = step(Duration.ofMillis(100)) ? 0 : quiet + 1;
        }
        return current();
    }

    /** Runs until the current screen is of the given class, or fails after 60 seconds. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> type) {
        for (int i = 0; i < 600; i++) {
            if (type.isInstance(current())) {
                settle();
                if (type.isInstance(current())) {
                    return (T) current();
                }
            }
            step(Duration.ofMillis(100));
        }
        throw new AssertionError("expected " + type.getSimpleName() + " but the screen is "
                + (current() == null ? "none" : current().getClass().getSimpleName() + " " + texts(current())));
    }

    public void click(int id) {
        View view = find(id);
        // a toggle or check box changes its state on a click even with no listener of its own
        if (!view.performClick() && !(view instanceof android.widget.Checkable)) {
            throw new AssertionError("nothing handles a click on " + view);
        }
        settle();
    }

    /** Taps what shows this text (a drawer row, a menu item, a link): its nearest clickable view. */
    public void clickText(String text) {
        View view = null;
        PopupWindow popup = popup();
        if (popup != null && popup.getContentView() != null) {
            view = findText(popup.getContentView(), text);
        }
        if (view == null) {
            view = findText(current().getWindow().getDecorView(), text);
        }
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + current().getClass().getSimpleName() + " " + texts(current()));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                // a row of a list: the list handles the tap
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                if (!list.performItemClick(view, position, list.getItemIdAtPosition(position))) {
                    throw new AssertionError("nothing handles a click on \"" + text + "\"");
                }
                settle();
                return;
            }
            view = (View) view.getParent();
        }
        if (!view.performClick()) {
            throw new AssertionError("nothing handles a click on \"" + text + "\"");
        }
        settle();
    }

    /** Taps the words of a link inside a text (a link in a page of text, an "online help" phrase). */
    public void clickLink(String words) {
        TextView view = null;
        PopupWindow popup = popup();
        if (popup != null && popup.getContentView() != null) {
            view = findTextContaining(popup.getContentView(), words);
        }
        if (view == null) {
            view = findTextContaining(current().getWindow().getDecorView(), words);
        }
        if (view == null) {
            throw new AssertionError("no link \"" + words + "\" on " + current().getClass().getSimpleName() + " " + texts(current()));
        }
        Layout layout = view.getLayout();
        int middle = view.getText().toString().indexOf(words) + words.length() / 2;
        int line = layout.getLineForOffset(middle);
        float x = layout.getPrimaryHorizontal(middle) + view.getTotalPaddingLeft() - view.getScrollX();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private static TextView findTextContaining(View view, String words) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(words)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextContaining(group.getChildAt(i), words);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the entry showing this text in a drop-down (a Spinner) or another list of choices. */
    public void select(int id, String text) {
        AdapterView<?> view = (AdapterView<?>) find(id);
        for (int i = 0; i < view.getCount(); i++) {
            if (text.equals(String.valueOf(view.getItemAtPosition(i)))) {
                view.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError("no choice \"" + text + "\" in " + view);
    }

    public void type(int id, String text) {
        ((EditText) find(id)).setText(text);
    }

    /** Types as a keyboard does, a character at a time, each passing the field's input filters. */
    public void typeKeys(int id, String text) {
        EditText field = (EditText) find(id);
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    public void pressBack() {
        // This calls onBackPressed directly. Unlike a key press, no KeyEvent goes through the
        // windows, so a dialog or view that handles the back key itself never sees it.
        current().onBackPressed();
        settle();
    }

    /**
     * Puts a finger on the middle of one view, moves it in small steps to the middle of another
     * and lifts it, through the window as a touch screen would (a drag handle, a scroll).
     */
    public void drag(View from, View to) {
        View decor = current().getWindow().getDecorView();
        int[] a = new int[2];
        int[] b = new int[2];
        from.getLocationInWindow(a);
        to.getLocationInWindow(b);
        float x0 = a[0] + from.getWidth() / 2f;
        float y0 = a[1] + from.getHeight() / 2f;
        float x1 = b[0] + to.getWidth() / 2f;
        float y1 = b[1] + to.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(decor, down, MotionEvent.ACTION_DOWN, x0, y0);
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            touch(decor, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(decor, down, MotionEvent.ACTION_UP, x1, y1);
        settle();
    }

    /** Holds a finger on what shows this text until the press counts as long, then lifts it. */
    public void longPressText(String text) {
        View view = findText(current().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + current().getClass().getSimpleName() + " " + texts(current()));
        }
        longPress(view);
    }

    /** Holds a finger on the middle of a view (a row of a list) until the press counts as long. */
    public void longPress(View view) {
        View decor = current().getWindow().getDecorView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(decor, down, MotionEvent.ACTION_DOWN, x, y);
        step(Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 200));
        touch(decor, down, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    private void touch(View decor, long down, int action, float x, float y) {
        step(Duration.ofMillis(20));
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        decor.dispatchTouchEvent(event);
        event.recycle();
    }

    public View find(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = null;
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            view = popup.getContentView().findViewById(id);
        }
        if (view == null) {
            view = current().findViewById(id);
        }
        if (view == null) {
            throw new AssertionError("no view " + id + " on " + current().getClass().getSimpleName());
        }
        return view;
    }

    /** The texts a user sees: the screen's shown text views, and a popup over it. */
    public List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            collect(popup.getContentView(), texts, true);
        }
        collect(activity.getWindow().getDecorView(), texts, false);
        return texts;
    }

    private void collect(View view, List<String> texts, boolean popup) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, popup);
            }
        }
    }

    /** One step of the phone: the looper, background work, then the activity manager. */
    private boolean step(Duration time) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idleFor(time);
        // Background work (the app's AsyncTasks: server calls) runs on real threads: give it real
        // time, up to 2 s a step, so its answer is on the main looper before the step ends.
        boolean busy = false;
        for (int i = 0; i < 400 && (i == 0 || backgroundBusy()); i++) {
            busy |= backgroundBusy();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        main.idle();
        if (current() != null) {
            computeScroll(current().getWindow().getDecorView());
        }
        return manageActivities() | bluetoothStateChanged() | services.step() | busy;
    }

    /** The phone tells apps when Bluetooth is switched on or off (by the user or by an app). */
    private boolean bluetoothStateChanged() {
        // The state is polled once a step. A phone broadcasts every transition, but here several
        // changes within one step reach the app as one broadcast, from the last state seen to the
        // current one.
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        if (state == bluetoothState) {
            return false;
        }
        Intent changed = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, bluetoothState)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state);
        bluetoothState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(changed);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * The part of a drawing pass that moves scrolling and sliding views (a drawer opening, a list
     * flung): Robolectric draws no frames, so the host asks each view to compute its scroll.
     */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                computeScroll(group.getChildAt(i));
            }
        }
    }

    private static boolean backgroundBusy() {
        return AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor
                && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    private boolean manageActivities() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowActivity.IntentForResult next;
        while ((next = app.getNextStartedActivityForResult()) != null) {
            app.clearNextStartedActivities();
            start(next.intent, next.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                markTaskRoot();
                ShadowActivity shadow = shadowOf(activity);
                if (!activity.isDestroyed()) {
                    entry.controller.pause().stop().destroy();
                }
                if (i > 0 && entry.requestCode >= 0) {
                    // the result goes to the activity that asked, when it is back on top
                    final Entry caller = stack.get(i - 1);
                    final int requestCode = entry.requestCode;
                    final int resultCode = shadow.getResultCode();
                    final Intent data = copy(shadow.getResultIntent());
                    caller.pendingResult = () -> shadowOf(caller.controller.get())
                            .callOnActivityResult(requestCode, resultCode, data);
                }
                if (top && !stack.isEmpty()) {
                    Entry below = stack.get(stack.size() - 1);
                    // Here the result reaches the caller while it is still stopped, before
                    // onRestart and onStart. Android delivers it after onStart, just before
                    // onResume.
                    if (below.pendingResult != null) {
                        Runnable result = below.pendingResult;
                        below.pendingResult = null;
                        result.run();
                    }
                    below.controller.restart().resume();
                    show();
                }
                changed = true;
            }
        }
        return changed;
    }

    /** What the phone hands a started screen, or a result: a copy, its extras passed through a Parcel. */
    private static Intent copy(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    private void start(Intent intent, int requestCode) {
        intent = copy(intent);
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ActivityInfo info = intent.resolveActivityInfo(app.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || !app.getPackageName().equals(info.packageName)) {
                // Unlike a phone, the calling screen is neither paused nor stopped while the other
                // app is shown, and returnFromOtherApp delivers its result without resuming it.
                toOtherApps.add(intent);
                otherAppCaller = current();
                otherAppRequest = requestCode;
                return; // another app's screen (browser, store, camera, mail): not this app's to run
            }
            component = new ComponentName(info.packageName, info.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            toOtherApps.add(intent);
            otherAppCaller = current();
            otherAppRequest = requestCode;
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no activity " + component.getClassName());
        }
        // Of the launch flags only FLAG_ACTIVITY_CLEAR_TASK is honoured. Unlike Android,
        // CLEAR_TOP, SINGLE_TOP and the manifest's launch modes are ignored, so every start pushes
        // a new instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Entry entry = stack.remove(stack.size() - 1);
                if (!entry.controller.get().isDestroyed()) {
                    entry.controller.pause().stop().destroy();
                }
            }
        } else if (!stack.isEmpty()) {
            Activity top = current();
            if (!top.isFinishing()) {
                stack.get(stack.size() - 1).controller.pause().stop();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(new Entry(controller, requestCode));
        markTaskRoot();
        controller.setup();
        show();
    }

    /** Only the bottom activity is the task's root (back there leaves the app); Robolectric says each one is. */
    private void markTaskRoot() {
        for (int i = 0; i < stack.size(); i++) {
            shadowOf(stack.get(i).controller.get()).setIsTaskRoot(i == 0);
        }
    }

    private void show() {
        if (listener != null && current() != null) {
            shadowOf(Looper.getMainLooper()).idle();
            listener.onScreen(current(), texts(current()));
        }
    }

    /** Draws the current screen as the display would, so views that paint in onDraw do so. */
    public void draw() {
        View decor = current().getWindow().getDecorView();
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                Math.max(1, decor.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
    }

    /** A popup the app shows over the current screen, if any. */
    public PopupWindow popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
    }
}
