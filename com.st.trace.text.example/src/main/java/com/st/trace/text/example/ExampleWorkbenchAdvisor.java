/*
 * Carries the lines read at startup into the workbench. After startup it listens to selections in
 * the active window, shows both views and schedules a job that pushes the lines to them. The live
 * viewer enters live mode with start before the first batch and leaves it with end after the last.
 * Its addAll is called on the job thread, while the text viewer is only touched through syncExec
 * on the UI thread.
 */
package com.st.trace.text.example;

import com.st.trace.text.LiveBufferedTextViewer;
import com.st.trace.text.TextViewer;

import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.application.WorkbenchAdvisor;

/**
 * Opens the example perspective, prints every workbench selection, and hands the lines to both
 * views in small batches from a background job, as a trace source would.
 */
public class ExampleWorkbenchAdvisor extends WorkbenchAdvisor {

    /**
     * Each batch holds up to 20 lines and the job sleeps 50 ms after each, so 500 lines arrive as
     * 25 batches over about 1.25 seconds.
     */
    public static final int  BATCH_SIZE  = 20;
    public static final long BATCH_PAUSE = 50;

    private final List<String> lines;

    public ExampleWorkbenchAdvisor(List<String> lines) {
        this.lines = lines;
    }

    @Override
    public String getInitialWindowPerspectiveId() {
        return ExamplePerspective.ID;
    }

    @Override
    public void postStartup() {
        IWorkbenchWindow window = getWorkbenchConfigurer().getWorkbench().getActiveWorkbenchWindow();
        window.getSelectionService().addSelectionListener((part, selection) -> {
            if (selection instanceof IStructuredSelection) {
                List<?> objects = ((IStructuredSelection) selection).toList();
                System.out.println("Selection (" + objects.size() + " objects):"); //$NON-NLS-1$ //$NON-NLS-2$
                objects.forEach(System.out::println);
            }
        });
        try {
            IWorkbenchPage page = window.getActivePage();
            ExampleTextView textView = (ExampleTextView) page.showView(ExampleTextView.ID, null, IWorkbenchPage.VIEW_VISIBLE);
            ExampleBufferedTextView bufferedView = (ExampleBufferedTextView) page.showView(ExampleBufferedTextView.ID, null,
                    IWorkbenchPage.VIEW_VISIBLE);
            feed(textView.getViewer(), (LiveBufferedTextViewer) bufferedView.getViewer());
        } catch (PartInitException e) {
            e.printStackTrace();
        }
    }

    private void feed(TextViewer textViewer, LiveBufferedTextViewer liveViewer) {
        // Display.getCurrent is read here on the UI thread, because inside the job it would return
        // null.
        Display display = Display.getCurrent();
        Job.create("Feed the views", monitor -> { //$NON-NLS-1$
            liveViewer.start();
            // The loop also stops once the display is disposed, so closing the workbench mid-feed
            // sends no more syncExec calls to it.
            for (int from = 0; from < lines.size() && !display.isDisposed(); from += BATCH_SIZE) {
                // subList is a view of lines; with 45 lines the batches cover 0 to 20, 20 to 40
                // and 40 to 45.
                List<String> batch = lines.subList(from, Math.min(lines.size(), from + BATCH_SIZE));
                liveViewer.addAll(batch);
                display.syncExec(() -> textViewer.addAll(batch));
                try {
                    Thread.sleep(BATCH_PAUSE);
                } catch (InterruptedException e) {
                    // An interrupt ends the job at once and skips the remaining batches.
                    return;
                }
            }
            liveViewer.end();
        }).schedule();
    }
}
