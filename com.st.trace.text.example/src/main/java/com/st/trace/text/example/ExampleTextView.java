/*
 * Supplies the text view's viewer: a TextViewer whose lines are rendered by ExampleLabelProvider
 * and whose settings are kept under the view's ID inside the activator's dialog settings.
 */
package com.st.trace.text.example;

import com.st.trace.text.TextActivator;
import com.st.trace.text.TextView;
import com.st.trace.text.TextViewer;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The library's TextView with a plain TextViewer, its settings in a section of its own.
 */
public class ExampleTextView extends TextView {

    public static final String ID = "com.st.trace.text.example.textView"; //$NON-NLS-1$

    @Override
    protected TextViewer createViewer(Composite parent) {
        TextViewer viewer = new TextViewer(parent, SWT.NONE) {
            @Override
            public IDialogSettings getDialogSettings() {
                // getOrCreateSection adds the section on first use, so later calls with the same
                // ID return the stored settings.
                return DialogSettings.getOrCreateSection(TextActivator.getDefault().getDialogSettings(), ID);
            }
        };
        viewer.setLabelProvider(new ExampleLabelProvider());
        return viewer;
    }
}
