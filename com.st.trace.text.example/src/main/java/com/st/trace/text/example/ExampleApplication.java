/*
 * Reads the first command-line argument as a UTF-8 text file into a list of lines and hands that
 * list to an ExampleWorkbenchAdvisor. run then drives the workbench until it closes. run is public
 * and static and takes any advisor, so TestApplication starts the same workbench with its own
 * subclass. stop closes a running workbench from whatever thread calls it.
 */
package com.st.trace.text.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the workbench on the text file named on the command line. A missing or unreadable file is
 * reported on standard error and the views stay empty.
 */
public class ExampleApplication implements IApplication {

    @Override
    public Object start(IApplicationContext context) throws Exception {
        // The arguments arrive as a String array under APPLICATION_ARGS, and readLines uses only
        // the first element.
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        return run(new ExampleWorkbenchAdvisor(readLines(args)));
    }

    /**
     * Runs the workbench with the given advisor until it closes.
     */
    public static Object run(ExampleWorkbenchAdvisor advisor) {
        Display display = PlatformUI.createDisplay();
        try {
            int code = PlatformUI.createAndRunWorkbench(display, advisor);
            // Only a restart request maps to EXIT_RESTART, and every other return code maps to
            // EXIT_OK.
            return (code == PlatformUI.RETURN_RESTART) ? EXIT_RESTART : EXIT_OK;
        } finally {
            // The display is disposed in finally, so it is released even when the workbench
            // throws.
            display.dispose();
        }
    }

    private static List<String> readLines(String[] args) {
        if ((args == null) || (args.length == 0)) {
            System.err.println("No text file given: the views stay empty."); //$NON-NLS-1$
            return Collections.emptyList();
        }
        // RuntimeException is caught too, because Paths.get throws InvalidPathException for a
        // malformed name and lines() wraps read errors, such as bad UTF-8, in
        // UncheckedIOException.
        try (BufferedReader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
            return reader.lines().collect(Collectors.toList());
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot read " + args[0] + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            return Collections.emptyList();
        }
    }

    @Override
    public void stop() {
        if (PlatformUI.isWorkbenchRunning()) {
            Display display = PlatformUI.getWorkbench().getDisplay();
            // syncExec runs close on the display's own thread and waits for it, because stop need
            // not be called on that thread.
            display.syncExec(() -> PlatformUI.getWorkbench().close());
        }
    }
}
