/*
 * On widget disposal, saves the viewer's state and frees the font the viewer created, which the
 * viewer owns.
 */
package com.st.trace.text;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class TextViewerDisposeListener implements DisposeListener {

    private final TextViewer viewer;

    public TextViewerDisposeListener(TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void widgetDisposed(DisposeEvent e) {
        viewer.saveState();
        if (viewer.getFont() != null) {
            viewer.getFont().dispose();
        }
    }

}
