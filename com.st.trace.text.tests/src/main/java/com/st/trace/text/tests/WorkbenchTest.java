/*
 * Static helpers for tests that drive the workbench on the display's thread: reaching the active
 * page and opening views, pumping the event loop under a five-second limit, answering a dialog
 * that opens later, and finding controls, toolbar actions and buttons. pause is built on spin.
 * answer has to be set up before the code that opens the dialog runs, because it works from timer
 * callbacks that fire while that code's own event loop is running.
 */
package com.st.trace.text.tests;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * What the tests share: the workbench page, the display loop, and answering dialogs.
 */
public abstract class WorkbenchTest {

    /**
     * Milliseconds; bounds every spin and how long answer keeps polling.
     */
    private static final long TIMEOUT = 5000;

    protected static IWorkbenchPage page() {
        // Goes through the active window, so it needs a workbench window to be active.
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    }

    @SuppressWarnings("unchecked")
    protected static <T extends IViewPart> T show(String id) throws PartInitException {
        // Unchecked cast: the caller's expected type must match the view registered under id,
        // otherwise a ClassCastException surfaces at the assignment.
        return (T) page().showView(id);
    }

    /** Runs the event loop until the condition holds or the time is out; returns the condition. */
    protected static boolean spin(BooleanSupplier condition) {
        // Display.getCurrent is null off a UI thread, so spin has to be called on the display's
        // thread.
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.getAsBoolean() && (System.currentTimeMillis() < end)) {
            // readAndDispatch returns false when no event was waiting; the 5 ms sleep then avoids
            // busy looping while still checking the condition often.
            if (!display.readAndDispatch()) {
                sleep(5);
            }
        }
        // Checks once more after the loop, so a timeout returns false unless the condition came
        // true at the last moment.
        return condition.getAsBoolean();
    }

    /** Runs the event loop for the given time. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // millis above TIMEOUT are cut to five seconds, since spin gives up at that point.
        spin(() -> System.currentTimeMillis() >= end);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than swallowing it.
            Thread.currentThread().interrupt();
        }
    }

    /** Hands the next shell with this title, once it shows, to the answer. */
    protected static void answer(String title, Consumer<Shell> answer) {
        answer(List.of(title), answer);
    }

    /** Hands the next shell with one of these titles, once it shows, to the answer. */
    protected static void answer(List<String> titles, Consumer<Shell> answer) {
        Display display = Display.getCurrent();
        // The first check runs after 20 ms and each miss reschedules itself; tries starts at 5000
        // / 20 = 250, so there are at most 250 checks, about five seconds. Only the first matching
        // shell is handed over, and only once.
        display.timerExec(20, new Runnable() {
            private int tries = (int) (TIMEOUT / 20);

            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    // The title must match exactly and the shell must be visible, so a shell that
                    // exists but isn't open yet is left for a later check.
                    if (titles.contains(shell.getText()) && shell.isVisible()) {
                        answer.accept(shell);
                        return;
                    }
                }
                if (--tries > 0) {
                    display.timerExec(20, this);
                }
            }
        });
    }

    /** Every control of the given type below the composite, in tree order. */
    protected static <T extends Control> List<T> find(Composite composite, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : composite.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            // Recursing after the type check puts a matching composite before its own descendants,
            // in depth-first pre-order.
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    /** The actions on the view's toolbar, in order. */
    protected static List<IAction> toolbar(IViewPart view) {
        List<IAction> actions = new ArrayList<IAction>();
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            // The cast requires every toolbar item to be an ActionContributionItem.
            actions.add(((ActionContributionItem) item).getAction());
        }
        return actions;
    }

    protected static Button button(Shell shell, String label) {
        // get throws NoSuchElementException when no button has the label; the first match in tree
        // order wins.
        return find(shell, Button.class).stream().filter(b -> label.equals(b.getText())).findFirst().get();
    }

    protected static void press(Shell shell, String label) {
        // Sends a bare Selection event straight to the button's listeners.
        button(shell, label).notifyListeners(SWT.Selection, new Event());
    }

    protected static List<String> lines(String prefix, int from, int to) {
        List<String> lines = new ArrayList<String>();
        for (int i = from; i < to; i++) {
            lines.add(prefix + i);
        }
        return lines;
    }

    protected static File newFile() throws IOException {
        // The file is created and then deleted so callers get an unused path that doesn't exist
        // yet; deleteOnExit removes whatever is later written there when the JVM exits.
        File file = Files.createTempFile("trace", ".txt").toFile();
        file.delete();
        file.deleteOnExit();
        return file;
    }
}
