/*
 * Stand-in for the phone's job scheduler queue (JobScheduler.enqueue, which JobIntentService uses
 * from Android 8 on): Robolectric's own shadow schedules the job and drops its work. This one keeps
 * each piece of work, so PhoneServices can run it as the phone runs a JobIntentService's work.
 * Named in robolectric.properties.
 */
package com.jalvotec.stubs.host;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowJobScheduler;

import java.util.ArrayList;
import java.util.List;

@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class ShadowJobSchedulerWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    /** Work enqueued and not yet taken: the job (its service) and the work's intent. */
    private static final List<Object[]> work = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem item) {
        synchronized (work) {
            work.add(new Object[]{job, item.getIntent()});
        }
        return super.enqueue(job, item);
    }

    /** Takes the work enqueued so far, oldest first. */
    static List<Object[]> takeWork() {
        synchronized (work) {
            List<Object[]> taken = new ArrayList<>(work);
            work.clear();
            return taken;
        }
    }

    @Resetter
    public static void reset() {
        synchronized (work) {
            work.clear();
        }
    }
}
