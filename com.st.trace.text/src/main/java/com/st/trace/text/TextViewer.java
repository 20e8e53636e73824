/*
 * Shows a stream of objects in a read-only StyledText, one object per line, and keeps two maps so
 * lines and objects can be looked up both ways. add and addAll run each object through the
 * optional filter, store it at line index count, then append its label and a '\n'. After
 * appending, the end of the text is revealed by a WorkbenchJob, either run at once or scheduled
 * after scrollDelay. Listeners hook into the widget for line styles, caret-line highlight, mouse
 * and key selection, and disposal. The scroll-lock flag is restored from dialog settings when the
 * viewer is built and saved when the widget is disposed.
 */
package com.st.trace.text;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.progress.WorkbenchJob;

public abstract class TextViewer {
    public static final String       KEY_SETTING_SCROLLLOCK    = "ScrollLock";   //$NON-NLS-1$

    /**
     * Delay in milliseconds passed to Job.schedule when revealing the end of the text. A value of
     * 0 makes appends reveal synchronously instead.
     */
    public static final int          DEFAULT_SCROLL_DELAY      = 40;

    // Maximum amount of items transferred by the selection listener
    public static final int          DEFAULT_MAX_SELECTED_ITEMS = 1000;

    /**
     * Every label is followed by this one delimiter, so object N sits on widget line N only if no
     * label itself contains a line break.
     */
    public static final char         LINE_DELIMITER_CHAR       = '\n';

    private final StyledText         text;
    private final ISelectionProvider selectionProvider;
    /**
     * Line index to object. If the same object is added again, its old line keeps its entry here.
     */
    private final Map<Integer, Object> internalMap;
    private final Map<Object, Integer> invertedMap;
    private final WorkbenchJob       revealJob;

    private ITextLabelProvider       labelProvider;
    private long                     scrollDelay               = DEFAULT_SCROLL_DELAY;
    private boolean                  scrollLock                = false;
    /**
     * Number of lines appended since the last reset. It is also the line index the next stored
     * object gets.
     */
    private int                      count                     = 0;
    private Font                     font;
    private IFilter                  filter;

    /**
     * The factory methods called here are overridable, and they run before a subclass's own field
     * initializers, so overrides must not rely on subclass fields.
     */
    public TextViewer(Composite parent, int style) {
        super();

        // Create internal objects
        internalMap = createInternalMap();
        invertedMap = createInvertedMap();

        selectionProvider = createSelectionProvider();
        revealJob = createRevealJob();
        filter = null;

        // Create the styled text viewer
        text = createStyledText(parent, style);
        font = null;
        // A failing createFont is logged, and the widget keeps its default font. font stays null,
        // so the dispose listener has nothing to free.
        try {
            font = createFont();
            if (font != null) {
                text.setFont(font);
            }
        } catch (Exception e) {
            TextActivator.getDefault().logCaughtException(e);
        }

        // Create the line style listener
        LineStyleListener styleListener = createLineStyleListener();
        if (styleListener != null) {
            text.addLineStyleListener(styleListener);
        }

        // Create the caret listener
        CaretListener caretListener = createCaretListener();
        if (caretListener != null) {
            text.addCaretListener(caretListener);
        }

        // Create and add the dispose listener
        DisposeListener disposeListener = createDisposeListener();
        if (disposeListener != null) {
            text.addDisposeListener(disposeListener);
        }

        ITextSelectionListener selectionListener = createSelectionListener();
        configureSelectionListener(text, selectionListener);
        // Runs last and calls the abstract getDialogSettings. If that returns null, scroll lock
        // stays false.
        restoreState();
    }

    private void internalStore(int line, Object obj) {
        internalMap.put(line, obj);
        invertedMap.put(obj, line);
    }

    protected StyledText createStyledText(Composite parent, int style) {
        // Scroll bars and READ_ONLY are always added to the caller's style bits.
        StyledText stext = new StyledText(parent, style | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
        stext.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_BLACK));
        stext.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        return stext;
    }

    protected Layout createLayout() {
        GridLayout layout = new GridLayout(1, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        return layout;
    }

    protected Map<Integer, Object> createInternalMap() {
        return new HashMap<Integer, Object>();
    }

    protected Map<Object, Integer> createInvertedMap() {
        return new HashMap<Object, Integer>();
    }

    protected WorkbenchJob createRevealJob() {
        return new TextViewerRevealJob(this);
    }

    /**
     * The same listener gets mouse-up and key-up, so the selection is worked out again after
     * either mouse or keyboard selection.
     */
    protected void configureSelectionListener(StyledText stext, ITextSelectionListener selectionListener) {
        if (selectionListener != null) {
            stext.addListener(SWT.MouseUp, selectionListener);
        }
        if (selectionListener != null) {
            stext.addListener(SWT.KeyUp, selectionListener);
        }
    }

    protected Font createFont() throws Exception {
        return null;
    }

    protected ISelectionProvider createSelectionProvider() {
        return new TextViewerSelectionProvider();
    }

    protected LineStyleListener createLineStyleListener() {
        return new TextViewerLineStyleListener(this);
    }

    protected CaretListener createCaretListener() {
        return new TextViewerCaretListener(this);
    }

    protected DisposeListener createDisposeListener() {
        return new TextViewerDisposeListener(this);
    }

    protected ITextSelectionListener createSelectionListener() {
        return new TextViewerSelectionListener(this, DEFAULT_MAX_SELECTED_ITEMS);
    }

    /**
     * Called by the dispose listener, so the scroll-lock setting survives closing the view.
     */
    protected void saveState() {
        IDialogSettings ds = getDialogSettings();
        if (ds != null) {
            ds.put(KEY_SETTING_SCROLLLOCK, scrollLock);
        }
    }

    protected void restoreState() {
        IDialogSettings ds = getDialogSettings();
        if (ds != null) {
            setScrollLock(ds.getBoolean(KEY_SETTING_SCROLLLOCK));
        }
    }

    protected Map<Integer, Object> getInternalMap() {
        return internalMap;
    }

    protected Map<Object, Integer> getInvertedMap() {
        return invertedMap;
    }

    protected Job getRevealJob() {
        return revealJob;
    }

    protected void setCount(int count) {
        this.count = count;
    }

    protected ISelectionProvider getSelectionProvider() {
        return selectionProvider;
    }

    public void setLayoutData(Object layoutData) {
        text.setLayoutData(layoutData);
    }

    public ITextLabelProvider getLabelProvider() {
        return labelProvider;
    }

    public void setLabelProvider(ITextLabelProvider labelProvider) {
        this.labelProvider = labelProvider;
    }

    /**
     * A disposed widget is left alone. Otherwise text, maps and counter are cleared together so
     * line indexes stay in step with the maps.
     */
    public void reset() {
        if (text.isDisposed()) {
            return;
        }
        count = 0;
        internalMap.clear();
        invertedMap.clear();
        text.setText(""); //$NON-NLS-1$
        selectionProvider.setSelection(null);
    }

    public void add(Object obj) {

        if (text.isDisposed()) return;

        // Do nothing if the object is filtered out
        if ((filter != null) && (!filter.select(obj))) return;

        // Store mapping between line and content
        internalStore(count, obj);

        // Append to styled text
        count++;
        // With no delay the reveal job runs straight away on the calling thread, with redraw off,
        // so the append and the scroll repaint once.
        if (scrollDelay == 0) {
            text.setRedraw(false);
            text.append(labelProvider.getText(obj) + LINE_DELIMITER_CHAR);
            revealJob.runInUIThread(new NullProgressMonitor());
            text.setRedraw(true);
        } else {
            text.append(labelProvider.getText(obj) + LINE_DELIMITER_CHAR);
            revealEndOfText();
        }
    }

    /**
     * Maps every accepted object first, then appends the whole batch as one string, so the widget
     * is changed only once per call.
     */
    public void addAll(Collection<?> coll) {

        if (text.isDisposed()) return;

        StringBuilder sb = new StringBuilder(""); //$NON-NLS-1$
        for (Object obj : coll) {

            // Do nothing if the object is filtered out
            if ((filter != null) && (!filter.select(obj))) continue;

            // Store mapping between line and content
            internalStore(count, obj);

            // Add string into buffer
            sb.append(labelProvider.getText(obj) + LINE_DELIMITER_CHAR);

            count++;
        }

        // Append to styled text
        if (scrollDelay == 0) {
            text.setRedraw(false);
            text.append(sb.toString());
            revealJob.runInUIThread(new NullProgressMonitor());
            text.setRedraw(true);
        } else {
            text.append(sb.toString());
            revealEndOfText();
        }
    }

    public StyledText getText() {
        return text;
    }

    public Object getObjectAtLine(int line) {
        return internalMap.get(line);
    }

    public Integer getLineOfObject(Object obj) {
        return invertedMap.get(obj);
    }

    public long getScrollDelay() {
        return scrollDelay;
    }

    public void setScrollDelay(long scrollDelay) {
        this.scrollDelay = scrollDelay;
    }

    public boolean isScrollLock() {
        return scrollLock;
    }

    public void setScrollLock(boolean scrollLock) {
        this.scrollLock = scrollLock;
    }

    /**
     * When scroll lock is on, new text is appended without moving the view.
     */
    public void revealEndOfText() {
        if (!scrollLock) {
            revealJob.schedule(scrollDelay);
        }
    }

    public int getCount() {
        return count;
    }

    public Font getFont() {
        return font;
    }

    public boolean selectAndRevealObject(Object obj, boolean reveal, boolean notify) {

        // Get the line number corresponding to the object
        Integer line = getLineOfObject(obj);
        if (line != null) {
            return selectAndRevealLine(line, reveal, notify);
        }

        return false;
    }

    /**
     * Accepts line from 0 to count, and returns false for other values or a disposed widget. The
     * selection covers the line's text without its delimiter: line "abc" at offset 10 selects 10
     * to 13, capped at the character count.
     */
    public boolean selectAndRevealLine(int line, boolean reveal, boolean notify) {
        if ((line > count) || (line < 0)) return false;
        if ((this.text == null) || (this.text.isDisposed()))  return false;

        // Retrieve the line offset
        int start = this.text.getOffsetAtLine(line);
        int end = Math.min(start+1, this.text.getCharCount());
        String lineText = this.text.getLine(line);
        if (lineText != null){
            end = Math.min(start + lineText.length(), this.text.getCharCount());
        }

        // Set the selection range
        this.text.setSelection(end, start);

        // Reveal selection if required
        if (reveal) {
            int topIndex = this.text.getTopIndex();
            // The line index at the client area's bottom pixel, which is the last visible line.
            int bottomIndex = this.text.getLineIndex(this.text.getClientArea().height);
            if (line < topIndex) {
                this.text.setTopIndex(line);
            } else if (line > bottomIndex) {
                this.text.setTopIndex(topIndex + (line - bottomIndex));
            }
        }

        // Send a selection event
        if (notify) {
            sendSelectionEvent(start, end);
        }

        return true;
    }

    /**
     * Tells accessibility first, then fires SWT.Selection with the range in x (start) and y (end).
     */
    private void sendSelectionEvent(int start, int end) {
        this.text.getAccessible().textSelectionChanged();
        Event e = new Event();
        e.x = start;
        e.y = end;
        this.text.notifyListeners(SWT.Selection, e);
    }

    public abstract IDialogSettings getDialogSettings();

    public ISelection getSelection() {
        return this.selectionProvider.getSelection();
    }

    /**
     * The default createStyledText always adds V_SCROLL, so the bar exists unless an override
     * drops that bit.
     */
    public void showVerticalBar(boolean show) {
        this.text.getVerticalBar().setVisible(show);
    }

    public IFilter getFilter() {
        return filter;
    }

    public void setFilter(IFilter filter) {
        this.filter = filter;
    }
}
