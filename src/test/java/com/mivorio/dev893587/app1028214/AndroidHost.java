package com.mivorio.dev893587.app1028214;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which only records the services the app starts
 * and binds: runs them as Android would, one instance a class, created on its first start or bind,
 * given each started intent in order, and destroyed once it has stopped itself (with no id, or
 * with the last id it was given) unless it is bound.
 */
final class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private final Set<String> bound = new HashSet<>();
    private int startId;

    /** Makes bindService calls for that service connect to its instance, created now. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        String name = serviceClass.getName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(name, controller);
        }
        bound.add(name);
        T service = serviceClass.cast(controller.get());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** Gives every intent started so far to its service. */
    void run() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            stopIfStopped(name);
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            lastStartId.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
            stopIfStopped(name);
        }
    }

    private void stopIfStopped(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null || bound.contains(name))
            return;
        ShadowService shadow = shadowOf(controller.get());
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
            controller.destroy();
            running.remove(name);
        }
    }

    /** Runs the main looper and the started services until the condition holds, for up to ten seconds. */
    void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            run();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    /** As Broadcasts.await, running the started services too. */
    Intent await(Broadcasts broadcasts, String action) throws Exception {
        try {
            until(() -> broadcasts.find(action) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no broadcast " + action + " among " + broadcasts.actions());
        }
        return broadcasts.find(action);
    }

    void destroyAll() {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }
}
