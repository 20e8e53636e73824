/*
 * Paints the line holding the caret a light blue and clears the colour from the line marked
 * before. The previous line index is kept between events so only one line is highlighted at a
 * time.
 */
package com.st.trace.text;

import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;

public class TextViewerCaretListener implements CaretListener {
    public static final Color COLOR_CARET_LINE_BG = new Color(null, 220, 240, 255);

    private static final int UNDEF_LINE = -1;

    private final TextViewer viewer;
    private int              prevLine;


    public TextViewerCaretListener(TextViewer viewer) {
        this.viewer = viewer;
        prevLine = UNDEF_LINE;
    }

    @Override
    public void caretMoved(CaretEvent event) {
        try {
            final StyledText text = viewer.getText();
            int line = text.getLineAtOffset(event.caretOffset);

            // Clear the background color of the previous selected line
            if (prevLine != UNDEF_LINE) {
                // After a reset the text may have fewer lines than prevLine. In that case clearing
                // is skipped and the mark is dropped instead.
                if (prevLine < text.getLineCount()) {
                    text.setLineBackground(prevLine, 1, null);
                } else {
                    prevLine = UNDEF_LINE;
                }
            }

            // Change the background color of the line that contains the caret
            text.setLineBackground(line, 1, COLOR_CARET_LINE_BG);

            // Store the currently selected line
            prevLine = line;
        } catch (Exception e) {
            // Errors are logged here instead of being passed back to the widget's event loop.
            TextActivator.getDefault().logCaughtException(e);
        }
    }
}
