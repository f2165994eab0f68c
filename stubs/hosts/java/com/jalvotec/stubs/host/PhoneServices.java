/*
 * Stand-in for the part of the phone that runs an app's services: under Robolectric a started
 * service (Context.startService) is only recorded, and the work a JobIntentService enqueues is
 * dropped. AppHost calls step() on each of its steps; this runs them as the phone would.
 */
package com.jalvotec.stubs.host;

import android.app.Service;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import static org.robolectric.Shadows.shadowOf;

/**
 * Started services: one instance per service, created on its first start, given each start
 * (onStartCommand), destroyed when stopped (stopService or stopSelf). A service that the app also
 * binds is left to the binding, which runs it already (robolectric.bindRealServices).
 * <p>
 * JobIntentService work: the service is created, its onHandleWork runs each piece of work in
 * order on a background thread, and the service is destroyed when its work is done.
 */
final class PhoneServices {

    private final Map<ComponentName, ServiceController<? extends Service>> started = new HashMap<>();
    private final Map<ComponentName, ServiceController<? extends Service>> working = new HashMap<>();
    private final Map<ComponentName, Future<?>> work = new HashMap<>();
    private int startId;

    /** Returns whether anything changed. */
    boolean step() {
        boolean changed = false;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            changed |= start(intent);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            changed |= stop(intent.getComponent());
        }
        for (ComponentName component : started.keySet().toArray(new ComponentName[0])) {
            if (shadowOf(started.get(component).get()).isStoppedBySelf()) {
                changed |= stop(component);
            }
        }
        for (ComponentName component : work.keySet().toArray(new ComponentName[0])) {
            if (work.get(component).isDone()) {
                work.remove(component);
                working.remove(component).destroy();
                changed = true;
            }
        }
        for (Object[] item : ShadowJobSchedulerWork.takeWork()) {
            doWork(((JobInfo) item[0]).getService(), (Intent) item[1]);
            changed = true;
        }
        return changed;
    }

    private boolean start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || isBound(component)) {
            return false;
        }
        ServiceController<? extends Service> controller = started.get(component);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass(component), intent).create();
            started.put(component, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
        return true;
    }

    private boolean stop(ComponentName component) {
        ServiceController<? extends Service> controller = component == null ? null : started.remove(component);
        if (controller == null) {
            return false;
        }
        controller.destroy();
        return true;
    }

    /** Work for a service runs after the work enqueued before it, as a JobIntentService does. */
    private void doWork(ComponentName component, final Intent intent) {
        ServiceController<? extends Service> controller = working.get(component);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass(component)).create();
            working.put(component, controller);
        }
        final Service service = controller.get();
        final Future<?> before = work.get(component);
        work.put(component, ((java.util.concurrent.ExecutorService) AsyncTask.THREAD_POOL_EXECUTOR).submit(() -> {
            try {
                if (before != null) {
                    before.get();
                }
                Method onHandleWork = findMethod(service.getClass(), "onHandleWork");
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, intent);
            } catch (Exception e) {
                throw new IllegalStateException("work of " + service.getClass().getSimpleName() + " failed", e);
            }
            return null;
        }));
    }

    private static Method findMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == 1 && !m.isBridge()
                        && !java.lang.reflect.Modifier.isAbstract(m.getModifiers())) {
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName component) {
        try {
            return (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError("no service " + component.getClassName());
        }
    }

    /** Whether Robolectric's real bound services already run this service for a binding. */
    private static boolean isBound(ComponentName component) {
        try {
            Object shadow = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("realBoundServices");
            field.setAccessible(true);
            Object bound = field.get(shadow);
            Field records = bound.getClass().getDeclaredField("records");
            records.setAccessible(true);
            synchronized (bound) {
                return ((Map<?, ?>) records.get(bound)).containsKey(component);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }
}
