/*
 * Drives the example's buffered view through its viewer. Each test shows the view, finds its
 * overview canvas and clears the view. It then feeds lines named l0, l1 and so on, and checks
 * which slice of the repository the text viewer shows and where the canvas selection sits. MAX is
 * the example's static window of 200 objects, and LIVE is the viewer's default in live mode. The
 * numbers in the live tests imply LIVE is 250. Save tests register their dialog replies before
 * running the action, and close puts back the plain label provider after the tests that install
 * their own.
 */
package com.st.trace.text.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.trace.text.BufferedTextView;
import com.st.trace.text.LiveBufferedTextViewer;
import com.st.trace.text.TextBufferCanvas;
import com.st.trace.text.TextViewer;
import com.st.trace.text.actions.BufferedSaveToFileJob;
import com.st.trace.text.example.ExampleBufferedTextView;
import com.st.trace.text.example.ExampleLabelProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BufferedTextViewerTest extends WorkbenchTest {

    private static final int MAX = ExampleBufferedTextView.MAX_COUNT;
    private static final int LIVE = LiveBufferedTextViewer.DEFAULT_MAX_LIVE_OBJECTS;

    private ExampleBufferedTextView view;
    private LiveBufferedTextViewer  viewer;
    private TextViewer              text;
    private TextBufferCanvas        canvas;

    @Before
    public void open() throws Exception {
        view = show(ExampleBufferedTextView.ID);
        viewer = (LiveBufferedTextViewer) view.getViewer();
        text = viewer.getTextViewer();
        // The canvas shares the text widget's parent, and the first one found is taken.
        canvas = find(text.getText().getParent(), TextBufferCanvas.class).get(0);
        view.clear();
    }

    @After
    public void close() {
        text.setLabelProvider(new ExampleLabelProvider());
    }

    private void assertShown(String first, String last, int count) {
        assertEquals(count, text.getCount());
        assertEquals(first, text.getObjectAtLine(0));
        // getObjectAtLine(count - 1) is the last shown line, so count must be at least 1.
        assertEquals(last, text.getObjectAtLine(count - 1));
    }

    @Test
    public void showsTheNewestWindowOfTheRepositoryWithTheOverview() {
        viewer.start();
        viewer.addAll(lines("l", 0, 500));
        viewer.end();
        assertEquals(500, viewer.getRepository().size());
        // With 500 lines and a window of 200, the newest lines, l300 to l499, are shown, and the
        // canvas selection 300..500 marks them.
        assertShown("l300", "l499", MAX);
        assertEquals(500, canvas.getMaximum());
        assertEquals(new Point(300, 500), canvas.getSelection());
        assertTrue(spin(() -> canvas.isVisible()));
    }

    @Test
    public void overviewButtonsMoveTheShownWindow() {
        viewer.start();
        viewer.addAll(lines("l", 0, 500));
        viewer.end();
        assertTrue(spin(() -> canvas.isVisible() && (canvas.getSelRectangle().height > 0)));

        Event up = new Event();
        // A press two pixels below the top margin hits the upward button. It moves the window 200
        // lines up, from 300..500 to 100..300, and the view then shows 201 lines, end line
        // included.
        up.y = canvas.getMarginTop() + 2;
        up.x = canvas.getClientArea().width / 2;
        up.button = 1;
        canvas.notifyListeners(SWT.MouseDown, up);
        assertEquals(new Point(100, 300), canvas.getSelection());
        assertShown("l100", "l300", 201);
    }

    @Test
    public void windowEventsAreClampedToTheRepository() {
        viewer.addAll(lines("l", 0, 100));
        viewer.end();
        Event event = new Event();
        event.start = -50;
        event.end = 150;
        viewer.handleEvent(event);
        assertShown("l0", "l99", 100);
        assertEquals(50, text.getText().getTopIndex());

        // A window that starts at 60 but reaches past the end keeps its start and shows the
        // remaining 40 lines.
        event.start = 60;
        event.end = 260;
        viewer.handleEvent(event);
        assertShown("l60", "l99", 40);
    }

    @Test
    public void revealsALineOutsideTheShownWindow() {
        viewer.addAll(lines("l", 0, 500));
        viewer.end();
        assertTrue(viewer.selectAndRevealLine(50, true, true));
        assertShown("l0", "l150", 151);
        assertEquals(new Point(0, 150), canvas.getSelection());
        assertEquals("l50", text.getText().getSelectionText());

        assertTrue(viewer.selectAndRevealObject("l450", true, true));
        assertShown("l350", "l499", 150);
        assertEquals("l450", text.getText().getSelectionText());

        assertFalse(viewer.selectAndRevealLine(501, true, true));
        assertFalse(viewer.selectAndRevealLine(-1, true, true));
    }

    @Test
    public void keepsTheSashWeights() throws Exception {
        SashForm sash = (SashForm) text.getText().getParent();
        sash.setWeights(new int[] { 600, 400 });
        page().hideView(view);
        // open is called directly to show the view again and to point the fields at its new
        // widgets.
        open();
        sash = (SashForm) text.getText().getParent();
        // The delta of 5 lets the restored weights differ slightly from 600 and 400.
        assertEquals(600, sash.getWeights()[0], 5);
        assertEquals(400, sash.getWeights()[1], 5);
    }

    @Test
    public void liveModeShowsTheNewestObjectsOldestFirst() {
        viewer.start();
        viewer.addAll(lines("l", 0, 300));
        // The text may change after addAll returns, so the test polls until the first shown line
        // is l50.
        assertTrue(spin(() -> "l50".equals(text.getObjectAtLine(0))));
        assertShown("l50", "l299", LIVE);
        // With 300 lines and LIVE at 250, the selection is 50..300.
        assertEquals(new Point(300 - LIVE, 300), canvas.getSelection());
    }

    @Test
    public void startPauseResumeAndEndSwitchBetweenLiveAndStatic() {
        viewer.start();
        viewer.addAll(lines("l", 0, 300));
        // Pausing switches to the static window, which holds the newest MAX lines, l100 to l299.
        viewer.pause();
        assertShown("l100", "l299", MAX);
        viewer.addAll(lines("l", 300, 310));
        // Lines added while paused stay hidden; the 200 ms pause gives any update time to appear
        // before the check.
        pause(200);
        assertShown("l100", "l299", MAX);

        viewer.resume();
        // resume shows the newest LIVE lines of 310, l60 to l309, and end then shows the newest
        // MAX, l110 to l309.
        assertShown("l60", "l309", LIVE);
        viewer.end();
        assertShown("l110", "l309", MAX);

        viewer.start();
        assertShown("l60", "l309", LIVE);
        viewer.pause();
        // Ending while paused keeps resume static: isLiveEnded holds, and the ten lines added
        // after end appear among the newest MAX, l120 to l319.
        viewer.end();
        viewer.addAll(lines("l", 310, 320));
        viewer.resume();
        assertTrue(viewer.isLiveEnded());
        assertShown("l120", "l319", MAX);
    }

    @Test
    public void clearRestartsTheLinesFromZero() {
        viewer.start();
        viewer.addAll(lines("old", 0, 10));
        view.getActions().get(BufferedTextView.KEY_ACTION_CLEAR).run();
        assertEquals(0, viewer.getRepository().size());
        viewer.addAll(lines("new", 0, 5));
        viewer.end();
        assertShown("new0", "new4", 5);
        assertEquals("new0", viewer.getRepository().getObjectAtLine(0));
        assertTrue(viewer.selectAndRevealObject("new3", true, false));
        assertEquals("new3", text.getText().getSelectionText());
    }

    @Test
    public void saveAsWritesEveryObjectAndReportsTheResult() throws Exception {
        // The buffered view's toolbar holds only save and clear, in that order.
        assertEquals(List.of(view.getActions().get(BufferedTextView.KEY_ACTION_SAVETOFILE),
                view.getActions().get(BufferedTextView.KEY_ACTION_CLEAR)), toolbar(view));
        viewer.addAll(lines("l", 0, 300));
        viewer.end();
        File file = newFile();
        List<String> messages = new ArrayList<String>();
        saveAs(file, messages);
        assertTrue(spin(() -> !messages.isEmpty()));
        assertEquals(List.of("Success"), messages);
        assertEquals(lines("l", 0, 300), Files.readAllLines(file.toPath()));

        // A label provider that cancels the save job on its third line
        text.setLabelProvider(new ExampleLabelProvider() {
            private int count;

            @Override
            public String getText(Object element) {
                // Display.getCurrent is null only off the UI thread, so only the save job's calls
                // are counted, not the widget's own rendering.
                if ((Display.getCurrent() == null) && (++count == 3)) {
                    Job.getJobManager().currentJob().cancel();
                }
                return "<" + element + ">";
            }
        });
        messages.clear();
        saveAs(file, messages);
        assertTrue(spin(() -> !messages.isEmpty()));
        assertEquals(List.of("Cancelled"), messages);
        // The line being formatted when cancel is called is still written, so the file ends after
        // three lines.
        assertEquals(List.of("<l0>", "<l1>", "<l2>"), Files.readAllLines(file.toPath()));

        messages.clear();
        // A file cannot be created below the regular file just written, so the save reports
        // Failure.
        saveAs(new File(file, "missing.txt"), messages);
        assertTrue(spin(() -> !messages.isEmpty()));
        assertEquals(List.of("Failure"), messages);
    }

    private void saveAs(File file, List<String> messages) {
        answer("Save As...", shell -> {
            find(shell, Text.class).get(0).setText(file.getPath());
            press(shell, "OK");
        });
        // A reply is registered for every possible result title in advance, because the outcome is
        // known only after the job ends.
        for (String title : new String[] { "Success", "Cancelled", "Failure" }) {
            answer(title, shell -> {
                messages.add(title);
                press(shell, "OK");
            });
        }
        view.getActions().get(BufferedTextView.KEY_ACTION_SAVETOFILE).run();
    }

    @Test
    public void saveJobWritesThroughTheLabelProvider() throws Exception {
        text.setLabelProvider(new ExampleLabelProvider() {
            @Override
            public String getText(Object element) {
                return "<" + element + ">";
            }
        });
        viewer.addAll(List.of("a", "b"));
        File file = newFile();
        // The job is built directly, without dialogs, and join waits for it on this thread.
        Job job = new BufferedSaveToFileJob(file, viewer);
        job.schedule();
        job.join();
        assertEquals(IStatus.OK, job.getResult().getSeverity());
        assertEquals(List.of("<a>", "<b>"), Files.readAllLines(file.toPath()));

        // A full disk
        Job full = new BufferedSaveToFileJob(new File("/dev/full"), viewer);
        full.schedule();
        full.join();
        // On Linux, writes to /dev/full fail with no space left, so the job's result must be an
        // error.
        assertEquals(IStatus.ERROR, full.getResult().getSeverity());
    }
}
