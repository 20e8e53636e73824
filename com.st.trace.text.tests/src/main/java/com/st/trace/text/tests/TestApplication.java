/*
 * Reuses ExampleApplication.run with an advisor subclass whose postStartup does not feed any
 * lines. Instead it arms the watchdog and queues the whole JUnit run on the UI thread. The result
 * field links that queued run to start, which reads it only after the workbench has closed and run
 * has returned.
 */
package com.st.trace.text.tests;

import com.st.trace.text.example.ExampleApplication;
import com.st.trace.text.example.ExampleWorkbenchAdvisor;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the example's workbench with empty views, runs every test on the UI thread, prints
 * "N passed, N failed", closes the workbench and exits with 1 when a test failed.
 */
public class TestApplication implements IApplication {

    /**
     * These classes run in this order within a single JUnit run.
     */
    private static final Class<?>[] TESTS = { ActivatorTest.class, TextViewerTest.class, TextViewTest.class,
            BufferedTextViewerTest.class, TextBufferCanvasTest.class };

    private static final long TIMEOUT_MINUTES = 10;

    private Result result;

    @Override
    public Object start(IApplicationContext context) {
        ExampleApplication.run(new ExampleWorkbenchAdvisor(Collections.emptyList()) {
            @Override
            public void postStartup() {
                watchdog();
                // asyncExec lets postStartup return first, so the tests run inside the started
                // event loop rather than during startup.
                Display.getCurrent().asyncExec(() -> {
                    result = new JUnitCore().run(TESTS);
                    for (Failure failure : result.getFailures()) {
                        System.out.println(failure.getTestHeader() + ": " + failure.getTrimmedTrace());
                    }
                    // One test can report several failures, for example from the test and from its
                    // @After, so failures are counted per distinct description: three failures of
                    // two tests count as 2 failed.
                    long failed = result.getFailures().stream().map(Failure::getDescription).distinct().count();
                    System.out.println((result.getRunCount() - failed) + " passed, " + failed + " failed");
                    // Closing the workbench ends createAndRunWorkbench, so run returns and start
                    // can read result.
                    PlatformUI.getWorkbench().close();
                });
            }
        });
        // result is still null if the run never happened, and that case also exits with 1.
        return ((result != null) && result.wasSuccessful()) ? EXIT_OK : Integer.valueOf(1);
    }

    /** A dialog that no test answers would keep the run open: it ends after TIMEOUT_MINUTES. */
    private static void watchdog() {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(TIMEOUT_MINUTES));
            } catch (InterruptedException e) {
                return;
            }
            System.out.println("Tests still running after " + TIMEOUT_MINUTES + " minutes: stopped");
            // halt skips shutdown hooks and ends the VM at once with code 2, which differs from
            // the 1 for failed tests.
            Runtime.getRuntime().halt(2);
        });
        // As a daemon, the thread does not keep the VM alive after a normal finish.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void stop() {
    }
}
