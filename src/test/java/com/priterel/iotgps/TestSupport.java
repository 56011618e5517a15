package com.priterel.iotgps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.priterel.iotgps.bt.BluetoothLeService;
import com.priterel.iotgps.web.WEBDefine;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import backend.MobileBackend;

/** What the runs share: the backend stand-in, the Android system's part of binding, waiting. */
public final class TestSupport {
    public static final int PORT = freePort();
    public static MobileBackend backend;

    static {
        startBackend();
    }

    private TestSupport() {
    }

    /** Starts the backend stand-in on PORT and points the app at it (once: LoginRequest keeps the URL). */
    public static void startBackend() {
        try {
            WEBDefine.URL = "http://127.0.0.1:" + PORT + "/mobile/";
            backend = new MobileBackend(PORT, Paths.get("stubs/users.txt"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands BluetoothLeService's binder to BTManager's bindService, as the system would. */
    public static void bindBleService(Application app) {
        Intent intent = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothLeService.class), service.onBind(intent));
    }

    /** Runs the main looper until the condition holds, 10 s at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }
}
