/*
 * Marker subtype of the SWT Listener interface that adds no methods.
 */
package com.st.trace.text;

import org.eclipse.swt.widgets.Listener;

public interface ITextSelectionListener extends Listener
{
}
