/*
 * Scrolls the viewer so its last line is the top line. It runs on the UI thread as a system job,
 * which keeps it out of the progress views.
 */
package com.st.trace.text;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.progress.WorkbenchJob;

public class TextViewerRevealJob extends WorkbenchJob {

    private final TextViewer viewer;

    public TextViewerRevealJob(TextViewer viewer) {
        super("Reveal end of text viewer"); //$NON-NLS-1$
        this.viewer = viewer;
        setSystem(true);
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
        StyledText text = viewer.getText();
        if ((text != null) && (!text.isDisposed())) {
            // Redraw is turned off around the scroll so the move paints once.
            text.setRedraw(false);
            int lineCount = text.getLineCount();
            text.setTopIndex(lineCount - 1);
            text.setRedraw(true);
        }
        // Returns OK even when the widget is gone, so a late-running job just does nothing.
        return Status.OK_STATUS;
    }

}
