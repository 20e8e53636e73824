/*
 * Styles each painted line by finding the object stored at that line and asking the label provider
 * for styles. Lines with no object, such as the empty line after the last delimiter, keep the
 * default style.
 */
package com.st.trace.text;

import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;

public class TextViewerLineStyleListener implements LineStyleListener {

    private final TextViewer viewer;

    public TextViewerLineStyleListener(TextViewer viewer) {
        this.viewer = viewer;
    }

    @Override
    public void lineGetStyle(LineStyleEvent event) {
        int line = viewer.getText().getLineAtOffset(event.lineOffset);
        Object obj = viewer.getObjectAtLine(line);
        if (obj != null) {
            ITextLabelProvider provider = viewer.getLabelProvider();
            event.styles = provider.getTextStyles(event, obj);
        }
    }

}
