package com.mivorio.dev674080.app1023586;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which only records startService
 * and bindService: creates a service when it is first bound or started, hands bindService its
 * binder, delivers each started intent to onStartCommand, and makes a new instance of a service
 * that stopped itself (bound services stay).
 */
final class ServiceHost {
    private final Application app;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Only the keys matter. A service named here is never replaced, even after it stops itself,
     * because its binder was handed out once.
     */
    private final Map<String, Boolean> bound = new HashMap<>();
    /**
     * Shared by all services and pre-incremented, so start ids run 1, 2, 3… across every delivered
     * intent.
     */
    private int startId;

    @SafeVarargs
    ServiceHost(Application app, Class<? extends Service>... bindable) {
        this.app = app;
        for (Class<? extends Service> type : bindable) {
            bound.put(type.getName(), true);
            // Registered once, from the first instance. Every later bindService gets this binder,
            // which is why bound services must stay.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                    controller(type.getName()).get().onBind(new Intent(app, type)));
        }
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(controller(type.getName()).get());
    }

    /** The running instance of a service; a new one after the last stopped itself. */
    private ServiceController<? extends Service> controller(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        // Only a started service that called stopSelf is replaced; the next intent goes to a fresh
        // instance.
        if (controller != null && !bound.containsKey(className) && shadowOf(controller.get()).isStoppedBySelf()) {
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, controller);
        }
        return controller;
    }

    /** Destroys the services, as when the app's process ends. */
    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    /** Delivers the intents the app started, and those they start in turn, then idles the main looper. */
    void deliver() {
        // Idle first, so startService calls made by posted work are recorded before the queue is
        // read.
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Assumes explicit intents. An intent without a component throws a
            // NullPointerException here.
            controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }
}
