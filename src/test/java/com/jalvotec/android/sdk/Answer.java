package com.jalvotec.android.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * What an SDK callback answered (a value, or an error code), awaited as a calling app's main
 * thread would: the looper runs, its clock moves on, background work gets real time.
 */
final class Answer<T> {
    /**
     * Volatile because the SDK may call ok or error from a background thread while await polls on
     * the test thread.
     */
    volatile T value;
    volatile Integer error;
    private volatile boolean done;

    /**
     * Writes value before done, so a thread that sees done as true also sees the value.
     */
    void ok(T v) {
        value = v;
        done = true;
    }

    void error(int code) {
        error = code;
        done = true;
    }

    Answer<T> await() {
        // The 20 s limit is wall-clock time, not looper time, so a callback that never comes fails
        // the test instead of hanging it.
        for (long end = System.currentTimeMillis() + 20000; !done; ) {
            step(end);
        }
        return this;
    }

    /** One step of the phone: 20 ms of the main looper's clock and a few of the real one. */
    static void step(long end) {
        if (System.currentTimeMillis() > end) {
            fail("no answer in time");
        }
        // The main looper's clock only moves when told to; idleFor runs whatever falls due in
        // those 20 ms, and the sleep gives background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
