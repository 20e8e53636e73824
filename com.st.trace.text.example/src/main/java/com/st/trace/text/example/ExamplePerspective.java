/*
 * Builds the example's initial page layout: it hides the editor area first, then places each view
 * relative to a part already in the layout.
 */
package com.st.trace.text.example;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The text view above the buffered view, no editor area.
 */
public class ExamplePerspective implements IPerspectiveFactory {

    public static final String ID = "com.st.trace.text.example.perspective"; //$NON-NLS-1$

    @Override
    public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(false);
        layout.addView(ExampleTextView.ID, IPageLayout.TOP, 0.5f, layout.getEditorArea());
        // The ratio 0.5 gives the buffered view half of the text view's space.
        layout.addView(ExampleBufferedTextView.ID, IPageLayout.BOTTOM, 0.5f, ExampleTextView.ID);
    }
}
