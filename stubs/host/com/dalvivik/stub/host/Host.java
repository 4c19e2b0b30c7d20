/*
 * Stand-in for the device's part of the app's life under Robolectric (no device here): it gives the app a
 * nativeLibraryDir holding the native stand-ins of stubs/native and the engine of stubs/engine, creates the app's
 * tunnel services when the app starts them (or binds them to be created) so that its binds reach them, hands them the
 * intents the app starts them with, destroys one that is stopped (by the app or itself) and has no binding left, as
 * the system does, and runs the main looper while background work goes on. Shared by the start (Start) and the tests.
 * Services (listed in src/test/resources/robolectric.properties) takes the app's starts, stops, binds and unbinds of
 * these services and connects the binds.
 * VpnBuilder (listed in src/test/resources/robolectric.properties) is the device's VPN interface: the host JVM lacks
 * Android's InetAddress.parseNumericAddress that the Builder's String forms call, and the system service behind
 * establish() is missing, so establish() hands the app one end of a local socket pair as the interface descriptor
 * (whose detachFd() gives the raw descriptor, which the JVM's FileDescriptor can't) and the host keeps the other
 * end, as the system keeps the interface.
 */
package com.dalvivik.stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

public final class Host {
    /** The services that the app both starts and binds; Services delivers binds to the one running. */
    private static final List<String> BOUND_SERVICES = List.of(
            "com.dalvivik.connect.tunnel.AvVpnService", "com.dalvivik.sra.service.SraVpnService",
            "com.dalvivik.sra.service.SraVpnServiceKnox");
    private static final Map<String, ServiceController<? extends Service>> services = new ConcurrentHashMap<>();
    /** Of those, the ones started and not stopped, the service that each bound connection binds, their binders. */
    private static final Set<String> startedServices = ConcurrentHashMap.newKeySet();
    private static final Map<ServiceConnection, String> bindings = new ConcurrentHashMap<>();
    private static final Map<String, IBinder> binders = new ConcurrentHashMap<>();
    private static int startId;

    private Host() {}

    /** Prepares the device for the app that Robolectric has just created. */
    public static Application start() {
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        // Android's HttpsURLConnection leaves the socket's protocols and ciphers to the app's socket factory; the
        // JDK's would force the https.* lists that Util.initHttps sets, whole, and refuse the suites it lacks.
        System.clearProperty("https.protocols");
        System.clearProperty("https.cipherSuites");
        services.clear();
        startedServices.clear();
        bindings.clear();
        binders.clear();
        // A new app process: the certificates the user accepted live in a static map of the app, which starts empty.
        try {
            Field accepted = Class.forName("com.dalvivik.connect.util.CertDetails").getDeclaredField("acceptedServerCerts");
            accepted.setAccessible(true);
            accepted.set(null, null);
            // and the FileProvider's cached roots point at this process's folders.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The device's media provider, which Robolectric lacks (MediaStore.Downloads).
        Robolectric.setupContentProvider(MediaStoreProvider.class, android.provider.MediaStore.AUTHORITY);
        // As on a device, unbinding doesn't call the connection's onServiceDisconnected (only a service's death does).
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return app;
    }

    /** Creates the bound service on the main thread unless it runs (known before onCreate, which runs the looper). */
    @SuppressWarnings("unchecked")
    private static void create(String name) {
        if (!services.containsKey(name)) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                ServiceController<? extends Service> controller = Robolectric.buildService(cls,
                        new Intent(RuntimeEnvironment.getApplication(), cls));
                services.put(name, controller);
                controller.create();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The bound service that the intent names, or "". */
    private static String bound(Intent intent) {
        ComponentName cn = intent.getComponent();
        return cn != null && BOUND_SERVICES.contains(cn.getClassName()) ? cn.getClassName() : "";
    }

    /** Runs the main looper, delivers the app's started services and destroys the stopped unbound ones, once. */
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
        for (String name : BOUND_SERVICES) {
            ServiceController<? extends Service> controller = services.get(name);
            if (controller != null && (!startedServices.contains(name) || shadowOf(controller.get()).isStoppedBySelf())
                    && !bindings.containsValue(name)) {
                services.remove(name).destroy();
                startedServices.remove(name);
                binders.remove(name);
            }
        }
    }

    /** Pumps until the app's AsyncTasks (its start-up work among them) have all finished; tells whether they have. */
    public static boolean waitForTasks(long millis) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool hands a task to an idle worker, which counts as neither active nor queued until it wakes: a marker
        // behind the app's serial tasks runs only once they have finished.
        CountDownLatch serial = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(serial::countDown);
        return waitFor(() -> serial.getCount() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty(), millis);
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

    /** The device's side of the app's starts, stops, binds and unbinds of its bound services (see the header). */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Services extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent intent) {
            String name = bound(intent);
            if (!name.isEmpty()) {
                startedServices.add(name);
                new Handler(Looper.getMainLooper()).post(() -> create(name));
            }
            return super.startService(intent);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            startedServices.remove(bound(intent));
            return super.stopService(intent);
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            String name = bound(intent);
            if (name.isEmpty()) {
                return super.bindService(intent, connection, flags);
            }
            bindings.put(connection, name);
            // Connected once the service runs (a start made before, or this bind), unless unbound by then.
            new Handler(Looper.getMainLooper()).post(() -> {
                if ((flags & Context.BIND_AUTO_CREATE) != 0) {
                    create(name);
                }
                ServiceController<? extends Service> controller = services.get(name);
                if (controller != null && name.equals(bindings.get(connection))) {
                    connection.onServiceConnected(intent.getComponent(),
                            binders.computeIfAbsent(name, n -> controller.get().onBind(intent)));
                }
            });
            return true;
        }

        @Implementation
        protected void unbindService(ServiceConnection connection) {
            bindings.remove(connection);
            super.unbindService(connection);
        }
    }

    /** The device's VPN interface behind VpnService.Builder (see the header). */
    @Implements(VpnService.Builder.class)
    public static class VpnBuilder {
        /** The host's ends of the interfaces made, kept for the life of the device. */
        private static final List<SocketChannel> interfaces = new ArrayList<>();

        /** The host's end of the interface made last: what the device's network puts into the tunnel and gets back. */
        public static SocketChannel lastInterface() {
            return interfaces.isEmpty() ? null : interfaces.get(interfaces.size() - 1);
        }
        @RealObject private VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
            return real.addAddress(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
            return real.addRoute(InetAddress.getByName(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) throws IOException {
            return real.addDnsServer(InetAddress.getByName(address));
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            Path path = Files.createTempFile("tun", ".sock");
            Files.delete(path);
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(UnixDomainSocketAddress.of(path));
                SocketChannel app = SocketChannel.open(UnixDomainSocketAddress.of(path));
                interfaces.add(server.accept());
                return new Interface(app);
            } finally {
                Files.deleteIfExists(path);
            }
        }
    }

    /** The app's end of an interface; detachFd() hands over its raw descriptor, as on a device (the JVM can't). */
    static final class Interface extends ParcelFileDescriptor {
        private final SocketChannel channel;
        private boolean detached;

        Interface(SocketChannel channel) {
            super(new FileDescriptor());
            this.channel = channel;
        }

        @Override
        public int getFd() {
            try {
                Field fdVal = channel.getClass().getDeclaredField("fdVal");
                fdVal.setAccessible(true);
                return fdVal.getInt(channel);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public int detachFd() {
            detached = true;
            return getFd();
        }

        @Override
        public void close() throws IOException {
            if (!detached) {
                channel.close();
            }
        }
    }
}
