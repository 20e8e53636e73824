package com.st.trace.text.example;

import com.st.trace.text.BufferedTextView;
import com.st.trace.text.BufferedTextViewer;
import com.st.trace.text.LiveBufferedTextViewer;
import com.st.trace.text.TextActivator;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The library's BufferedTextView with a LiveBufferedTextViewer, its settings in a section of its
 * own. The window is kept short, so a file of a few hundred lines already shows the overview bar.
 */
public class ExampleBufferedTextView extends BufferedTextView {

    public static final String ID = "com.st.trace.text.example.bufferedTextView"; //$NON-NLS-1$

    public static final int MAX_COUNT = 200;

    @Override
    protected BufferedTextViewer createViewer(Composite parent) {
        BufferedTextViewer viewer = new LiveBufferedTextViewer(parent, SWT.NONE) {
            @Override
            public IDialogSettings getDialogSettings() {
                return DialogSettings.getOrCreateSection(TextActivator.getDefault().getDialogSettings(), ID);
            }
        };
        viewer.getTextViewer().setLabelProvider(new ExampleLabelProvider());
        viewer.setMaxCount(MAX_COUNT);
        return viewer;
    }
}
