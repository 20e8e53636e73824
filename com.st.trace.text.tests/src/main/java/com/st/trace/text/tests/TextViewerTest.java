/*
 * Exercises the example text view's viewer inside a running workbench: each test adds objects,
 * then checks the StyledText contents, the line-to-object mapping in both directions, line
 * styling, caret highlighting, selection publishing, revealing and scroll lock. Setup opens the
 * view and resets the viewer, so every test starts from an empty text. Teardown restores the
 * filter, label provider and scroll lock that some tests change, because the view and its viewer
 * outlive a single test. Waits for deferred work go through the workbench helpers that pump the
 * event loop.
 */
package com.st.trace.text.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.st.trace.text.TextView;
import com.st.trace.text.TextViewer;
import com.st.trace.text.TextViewerCaretListener;
import com.st.trace.text.TextViewerSelectionListener;
import com.st.trace.text.example.ExampleLabelProvider;
import com.st.trace.text.example.ExampleTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ISelectionListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextViewerTest extends WorkbenchTest {

    /**
     * Set by open, which one test also calls mid-test after hiding the view, so these always point
     * at the current view instance.
     */
    private ExampleTextView view;
    private TextViewer      viewer;
    private StyledText      text;

    @Before
    public void open() throws Exception {
        // The cast inside show takes its type from this field, so the ID must belong to an
        // ExampleTextView.
        view = show(ExampleTextView.ID);
        viewer = view.getViewer();
        text = viewer.getText();
        // reset clears both the text and the object mapping, as the first test checks, so content
        // from an earlier test can't shift line numbers.
        viewer.reset();
    }

    @After
    public void close() {
        // Undoes what tests change, so the next test sees no filter set by a test, the example
        // label provider, and a viewer that follows the end.
        viewer.setFilter(null);
        viewer.setLabelProvider(new ExampleLabelProvider());
        viewer.setScrollLock(false);
    }

    @Test
    public void showsOneLinePerObjectAndMapsBothWays() {
        viewer.add("a");
        viewer.addAll(List.of("b", "c"));
        assertEquals("a\nb\nc\n", text.getText());
        assertEquals("b", viewer.getObjectAtLine(1));
        assertEquals(Integer.valueOf(2), viewer.getLineOfObject("c"));

        viewer.reset();
        assertEquals("", text.getText());
        assertNull(viewer.getObjectAtLine(0));
        viewer.add("d");
        assertEquals(Integer.valueOf(0), viewer.getLineOfObject("d"));
    }

    @Test
    public void filteredObjectsTakeNoLine() {
        viewer.setFilter(obj -> !obj.toString().startsWith("x"));
        viewer.addAll(List.of("a", "x1", "b"));
        viewer.add("x2");
        viewer.add("c");
        assertEquals("a\nb\nc\n", text.getText());
        assertEquals("c", viewer.getObjectAtLine(2));
        assertNull(viewer.getLineOfObject("x1"));
    }

    @Test
    public void repeatedObjectKeepsBothLinesAndItsLatestLine() {
        viewer.addAll(List.of("a", "b", "a"));
        assertEquals("a", viewer.getObjectAtLine(0));
        assertEquals("a", viewer.getObjectAtLine(2));
        assertEquals(Integer.valueOf(2), viewer.getLineOfObject("a"));
    }

    @Test
    public void stylesEachLineFromTheLabelProvider() {
        // Records what the provider returned for each object, null included, so containsKey with a
        // null value means "asked, no styles" as opposed to "never asked".
        Map<Object, StyleRange[]> styles = new HashMap<Object, StyleRange[]>();
        viewer.setLabelProvider(new ExampleLabelProvider() {
            @Override
            public StyleRange[] getTextStyles(LineStyleEvent ev, Object obj) {
                StyleRange[] ranges = super.getTextStyles(ev, obj);
                styles.put(obj, ranges);
                return ranges;
            }
        });
        viewer.addAll(List.of("fine", "an ERROR here"));
        // Laying out a line asks the line style listener for its styles.
        text.getTextBounds(0, 0);
        text.getTextBounds(text.getOffsetAtLine(1), text.getOffsetAtLine(1));

        assertTrue(styles.containsKey("fine"));
        assertNull(styles.get("fine"));
        StyleRange[] error = styles.get("an ERROR here");
        // The ERROR line gets one red range spanning the whole line, starting at the line's offset
        // in the widget rather than at 0.
        assertEquals(1, error.length);
        assertEquals(text.getOffsetAtLine(1), error[0].start);
        assertEquals("an ERROR here".length(), error[0].length);
        assertEquals(new RGB(255, 0, 0), error[0].foreground.getRGB());
    }

    @Test
    public void highlightsTheCaretLine() {
        viewer.addAll(List.of("a", "b", "c"));
        text.setCaretOffset(text.getOffsetAtLine(1));
        assertEquals(TextViewerCaretListener.COLOR_CARET_LINE_BG, text.getLineBackground(1));
        text.setCaretOffset(text.getOffsetAtLine(2));
        assertNull(text.getLineBackground(1));
        assertEquals(TextViewerCaretListener.COLOR_CARET_LINE_BG, text.getLineBackground(2));
    }

    @Test
    public void publishesTheSelectedObjectsToTheWorkbench() {
        List<ISelection> published = new ArrayList<ISelection>();
        ISelectionListener listener = (part, selection) -> published.add(selection);
        // The listener is removed in finally so it can't outlive a failing assertion and see later
        // tests' selections.
        page().activate(view);
        page().addSelectionListener(listener);
        try {
            viewer.addAll(List.of("a", "b", "c"));
            text.setSelection(text.getOffsetAtLine(1), text.getOffsetAtLine(2) + 1);
            text.notifyListeners(SWT.MouseUp, new Event());
            assertEquals(List.of("b", "c"), ((IStructuredSelection) published.get(published.size() - 1)).toList());

            // reset also publishes an empty selection, seen both by the listener and as the page's
            // current selection.
            viewer.reset();
            assertTrue(published.get(published.size() - 1).isEmpty());
            assertTrue(page().getSelection().isEmpty());
        } finally {
            page().removeSelectionListener(listener);
        }
    }

    @Test
    public void selectionListenerTakesDistinctObjectsUpToItsMaximum() {
        // Selecting all four lines yields a, b, c: the repeated a appears once, in first-seen
        // order.
        viewer.addAll(List.of("a", "a", "b", "c"));
        text.setSelection(0, text.getCharCount());
        text.notifyListeners(SWT.KeyUp, new Event());
        assertEquals(List.of("a", "b", "c"), ((IStructuredSelection) viewer.getSelection()).toList());

        // A listener built directly with a maximum of 2 reads the text from event.widget and stops
        // after two distinct objects, giving a and b.
        Event event = new Event();
        event.widget = text;
        new TextViewerSelectionListener(viewer, 2).handleEvent(event);
        assertEquals(List.of("a", "b"), ((IStructuredSelection) viewer.getSelection()).toList());
    }

    @Test
    public void selectsAndRevealsAnObjectWithANotification() {
        viewer.addAll(lines("line ", 0, 100));
        List<Event> events = new ArrayList<Event>();
        // Counts Selection events the widget fires, so the test can see which calls notify.
        text.addListener(SWT.Selection, events::add);

        text.setTopIndex(50);
        assertTrue(viewer.selectAndRevealObject("line 1", true, true));
        int start = text.getOffsetAtLine(1);
        assertEquals(new Point(start, start + "line 1".length()), text.getSelection());
        assertEquals(start, events.get(0).x);
        assertEquals(start + "line 1".length(), events.get(0).y);
        assertEquals(1, text.getTopIndex());

        assertTrue(viewer.selectAndRevealLine(99, true, false));
        assertEquals(99, text.getLineIndex(text.getClientArea().height));
        assertEquals(1, events.size());

        // An unknown object and lines outside 0 to 100 give false; 100 is accepted because it is
        // the empty line after the last newline.
        assertFalse(viewer.selectAndRevealObject("nothing", true, true));
        assertFalse(viewer.selectAndRevealLine(-1, true, true));
        assertFalse(viewer.selectAndRevealLine(101, true, true));
        assertTrue(viewer.selectAndRevealLine(100, true, true));
    }

    @Test
    public void followsTheEndUntilScrollLockedAndKeepsTheLock() throws Exception {
        viewer.addAll(lines("line ", 0, 100));
        // Following the end happens after the add returns, so spin pumps events up to the timeout
        // until the top index passes 50.
        assertTrue(spin(() -> text.getTopIndex() > 50));

        IAction scrollLock = view.getActions().get(TextView.KEY_ACTION_SCROLLLOCK);
        // setChecked alone does not run the action; running it is what turns the lock on.
        scrollLock.setChecked(true);
        scrollLock.run();
        text.setTopIndex(0);
        viewer.addAll(lines("more ", 0, 100));
        // Pumps events for 200 ms so any deferred scrolling would have happened; a top index still
        // at 0 shows the lock held.
        pause(200);
        assertEquals(0, text.getTopIndex());

        // The lock is saved when the view closes and restored when it opens again.
        page().hideView(view);
        // open rebinds the fields to the reopened view; the second round checks that an unlocked
        // state is restored too, not only a locked one.
        open();
        assertTrue(viewer.isScrollLock());
        assertTrue(view.getActions().get(TextView.KEY_ACTION_SCROLLLOCK).isChecked());
        viewer.setScrollLock(false);
        page().hideView(view);
        open();
        assertFalse(viewer.isScrollLock());
    }
}
