/*
 * Stand-in for the device's part of the app's life under Robolectric (no device here): it gives the app a
 * nativeLibraryDir holding the native stand-ins of stubs/native and the engine of stubs/engine, creates the app's
 * tunnel services when the app starts so that its binds reach them, hands them the intents the app starts them with,
 * and runs the main looper while background work goes on. Shared by the start (Start) and the tests.
 */
package com.dalvivik.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {
    /** The services that the app both starts and binds; the device creates them once and binds to that one. */
    private static final String[] BOUND_SERVICES = {
            "com.dalvivik.connect.tunnel.AvVpnService", "com.dalvivik.sra.service.SraVpnService"};
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private Host() {}

    /** Prepares the device for the app that Robolectric has just created. */
    @SuppressWarnings("unchecked")
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        services.clear();
        ShadowApplication shadow = shadowOf(app);
        for (String name : BOUND_SERVICES) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                Intent intent = new Intent(app, cls);
                ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
                services.put(name, controller);
                shadow.setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                        controller.get().onBind(intent));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return app;
    }

    /** The running instance of one of the app's bound services. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper and delivers the app's started services, once. */
    public static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = started.getComponent();
            ServiceController<? extends Service> controller = cn == null ? null : services.get(cn.getClassName());
            if (controller != null) {
                controller.get().onStartCommand(started, 0, ++startId);
            } else if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> cls = (Class<? extends Service>) Class.forName(cn.getClassName());
                    services.put(cn.getClassName(), Robolectric.buildService(cls, started).create().startCommand(0, ++startId));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Pumps until the condition holds or the time runs out; tells whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
