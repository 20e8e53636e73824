/*
 * Marker subtype of IStructuredContentProvider that adds no methods.
 */
package com.st.trace.text;

import org.eclipse.jface.viewers.IStructuredContentProvider;

public interface ITextContentProvider extends IStructuredContentProvider {
}
