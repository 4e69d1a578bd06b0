/*
 * Test base class. Before each class it launches the local stub server as a child process, unless
 * something already answers on its port. A polling helper lets queued main-thread work run while
 * network replies arrive. After each test it stops the request queue, closes the database helper
 * and clears cached singletons.
 */
package com.lantavan.lantavan;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.MarketplaceSession;
import com.lantavan.lantavan.connect.RequestSender;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.utils.CacheData;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests: starts the back-end replacement (stubs/api) once, waits on the main looper
 * while Volley answers travel, and forgets the app's singletons between tests (each test has a new application).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final int BACKEND_PORT = 8631;
    private static Process sBackend;

    @BeforeClass
    public static synchronized void startBackend() throws Exception {
        // Holding the static process and probing the port let later test classes in the same JVM
        // reuse a running server, including one started outside the tests.
        if (sBackend != null || isBackendUp()) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/api/server.py");
        // Output and errors go to one log file, so the child can never block on a full pipe.
        builder.redirectErrorStream(true).redirectOutput(new File("target/backend.log"));
        sBackend = builder.start();
        // Tests never stop the server themselves, so this hook kills it when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                sBackend.destroy();
            }
        });
        // Polls up to 100 times, 100 ms apart, about 10 s in all. If the server never comes up the
        // method still returns without error, and later requests are left to fail.
        for (int i = 0; i < 100 && !isBackendUp(); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean isBackendUp() {
        // A successful TCP connect counts as up; try-with-resources closes the probe socket at
        // once.
        try (Socket socket = new Socket("127.0.0.1", BACKEND_PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper until the condition holds (at most 15 s). */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // 750 rounds of 20 ms sleep each, plus looper idling. On timeout it returns false rather
        // than throwing, so callers must check the result.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @After
    public void forgetSingletons() throws Exception {
        // The queue is stopped and the database helper closed before their owners are cleared, so
        // no worker thread or open database outlives the test.
        AppController.getInstance(LantavanApplication.getContext()).getRequestQueue().stop();
        DatabaseManager.getInstance(LantavanApplication.getContext()).getHelper().close();
        for (Class<?> singleton : new Class<?>[]{AppController.class, DatabaseManager.class, CacheData.class,
                JSONParser.class, RequestSender.class, MarketplaceSession.class}) {
            // Each listed class must declare a static field named mInstance. Setting it to null
            // makes the next getInstance build a fresh object for the new application.
            Field field = singleton.getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
