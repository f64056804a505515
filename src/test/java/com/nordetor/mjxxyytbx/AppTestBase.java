/*
 * One stub server runs per test class, reading its data from the directory named by the stub.data
 * system property, or stubs/server/data. Replies a test overrides are cleared after each test so
 * they cannot leak into the next. start points the app at the server, launches it and waits for it
 * to settle.
 */
package com.nordetor.mjxxyytbx;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import host.AppHost;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric against the stub server, started once for the test class.
 * Tests start the app with {@link #start(int)} and drive it through {@link AppHost}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() {
        server = StubServer.start(new File(System.getProperty("stub.data", "stubs/server/data")), 0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearOverrides() {
        server.clearReplies();
    }

    /** Starts the app from its launcher with the given saved book, as a user would. */
    protected MainActivity start(int savedBook) {
        AppHost.prepare(server.baseUrl(), savedBook);
        MainActivity main = AppHost.launch();
        AppHost.settle();
        return main;
    }
}
