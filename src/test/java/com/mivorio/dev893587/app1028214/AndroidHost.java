/*
 * Stands in for the system's service management in Robolectric tests. BindingContext notes each
 * bound intent in a static list, so run can tell binds apart from real starts. run drains the
 * started intents, keeps one ServiceController per class name and delivers onStartCommand with
 * rising start ids. stopIfStopped destroys a service whose stopSelf fits its last id, unless the
 * service is bound. until alternates looper idling with run for tests that wait on background
 * work.
 */
package com.mivorio.dev893587.app1028214;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which only records the services the app starts
 * and binds: runs them as Android would, one instance a class, created on its first start or bind,
 * given each started intent in order, and destroyed once it has stopped itself (with no id, or
 * with the last id it was given) unless it is bound. As Android, it starts only a service that the
 * manifest declares, and a bind starts nothing.
 */
final class AndroidHost {
    /** The intents bound and not yet taken from Robolectric's started services, where it records them too. */
    private static final List<Intent> binds = new ArrayList<>();

    /** The contexts' shadow (robolectric.properties names it): notes each intent bound. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingContext extends ShadowContextImpl {
        @Implementation
        @Override
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            // Noted before delegating, so the intent is already in binds when run meets it among
            // the started services.
            binds.add(service);
            return super.bindService(service, connection, flags);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name: at most one live controller for each service class.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * The start id each service got on its latest start, compared with the id it stops itself
     * with.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Classes made bindable; stopIfStopped never destroys these.
     */
    private final Set<String> bound = new HashSet<>();
    /**
     * One counter for all services, so ids rise by one per delivered start, beginning at 1.
     */
    private int startId;

    /** Makes bindService calls for that service connect to its instance, created now. */
    <T extends Service> T bindable(Class<T> serviceClass) {
        String name = serviceClass.getName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            // Created without an intent and not started, so a bind alone never runs
            // onStartCommand.
            controller = Robolectric.buildService(serviceClass).create();
            running.put(name, controller);
        }
        bound.add(name);
        T service = serviceClass.cast(controller.get());
        // onBind is called here once, directly, and its binder is what every later bindService for
        // this component receives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass),
                service.onBind(new Intent(app, serviceClass)));
        return service;
    }

    /** Gives every intent started so far to its service, if the manifest declares it. */
    void run() throws ClassNotFoundException {
        Intent intent;
        // Each started intent is consumed, so a later run does not deliver it again; intents that
        // services start while handling earlier ones are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (wasBound(intent) || app.getPackageManager().resolveService(intent, 0) == null)
                continue;
            String name = intent.getComponent().getClassName();
            // A service that stopped itself since its last start is destroyed first, so this start
            // creates a fresh instance.
            stopIfStopped(name);
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                running.put(name, controller);
            }
            // Recorded before delivery, so a stopSelf with this id inside onStartCommand matches
            // at the check that follows.
            lastStartId.put(name, ++startId);
            // withIntent sets the intent the controller hands over; 0 is the flags argument.
            controller.withIntent(intent).startCommand(0, startId);
            stopIfStopped(name);
        }
    }

    /** Robolectric keeps the intent itself: one started and bound (the same) counts once each. */
    private static boolean wasBound(Intent intent) {
        // Identity, not equals: only the very object passed to bindService matches, and removing
        // it lets a later start with an equal intent still be delivered.
        for (int i = 0; i < binds.size(); i++) {
            if (binds.get(i) == intent) {
                binds.remove(i);
                return true;
            }
        }
        return false;
    }

    private void stopIfStopped(String name) {
        ServiceController<? extends Service> controller = running.get(name);
        // Bound services stay alive whatever they call.
        if (controller == null || bound.contains(name))
            return;
        ShadowService shadow = shadowOf(controller.get());
        // Example: starts 1 and 2 were delivered; stopSelf(1) leaves the service running, while
        // stopSelf(2) or a stopSelf with no id destroys it.
        if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
            controller.destroy();
            running.remove(name);
        }
    }

    /** Runs the main looper and the started services until the condition holds, for up to ten seconds. */
    void until(BooleanSupplier condition) throws Exception {
        // Wall-clock deadline; the condition is checked after each pass, so one that already holds
        // returns after a single idle and run.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            run();
            if (condition.getAsBoolean())
                return;
            // The pause gives background threads, such as loader tasks or a test server, time to
            // post their results.
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met");
    }

    /** As Broadcasts.await, running the started services too. */
    Intent await(Broadcasts broadcasts, String action) throws Exception {
        try {
            until(() -> broadcasts.find(action) != null);
        } catch (AssertionError e) {
            // Replaces the bare failure with one that lists the actions that did arrive.
            throw new AssertionError("no broadcast " + action + " among " + broadcasts.actions());
        }
        // Looked up again because until only returns once the condition holds.
        return broadcasts.find(action);
    }

    void destroyAll() {
        // Destroys bound and started services alike.
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }
}
