package com.st.trace.text;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;

public class TextViewerSelectionListener implements ITextSelectionListener {

    /**
     * Used by the one-argument constructor, meaning no practical limit.
     */
    private static final int NO_MAX_ITEMS = Integer.MAX_VALUE;
    private static final Point UNDEF_RANGE = new Point(-1,-1);

    private final TextViewer viewer;
    private final int maxSelectedItems;

    private Point lastRange; // Last computed range

    public TextViewerSelectionListener(TextViewer viewer) {
        this(viewer, NO_MAX_ITEMS);
        // Only this constructor sets UNDEF_RANGE. Via the other one lastRange starts null, and
        // equals(null) is false, so the first event always publishes too.
        lastRange = UNDEF_RANGE;
    }

    public TextViewerSelectionListener(TextViewer viewer, int maxSelectedItems) {
        super();
        this.viewer = viewer;
        this.maxSelectedItems = maxSelectedItems;
    }

    @Override
    public void handleEvent(Event event) {
        StyledText text = (StyledText)(event.widget);
        Point sel = text.getSelection();

        // Compute the new line selection range
        Point newRange = new Point(text.getLineAtOffset(sel.x), text.getLineAtOffset(sel.y));
        // Publishes only when the selected line range changes. Repeated releases on the same lines
        // do not fire again.
        if (!newRange.equals(lastRange)) {
            lastRange = newRange;

            // Store all selected objects in a structured selection
            List<Object> objs = new LinkedList<Object>();
            // Collects at most maxSelectedItems distinct objects, starting from the first selected
            // line. An object appearing on several lines is added once.
            for (int line = lastRange.x; (line <= lastRange.y) && (objs.size() < maxSelectedItems); line++) {
                Object obj = viewer.getObjectAtLine(line);
                if ((obj != null) && (!objs.contains(obj))) {
                    objs.add(obj);
                }
            }
            StructuredSelection selection = new StructuredSelection(objs);
            // Set the new selection
            viewer.getSelectionProvider().setSelection(selection);
        }
    }

    public int getMaxSelectedItems() {
        return maxSelectedItems;
    }

}
