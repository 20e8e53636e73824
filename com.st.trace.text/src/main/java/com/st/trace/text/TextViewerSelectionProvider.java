/*
 * Stores one selection and broadcasts every set call to its listeners, with no comparison against
 * the previous selection.
 */
package com.st.trace.text;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Holds the viewer's current selection and tells every registered listener of each change. A null
 * selection stands for the empty one.
 */
public class TextViewerSelectionProvider implements ISelectionProvider {

    /**
     * ListenerList skips a second add of an equal listener, and iterating it walks a snapshot, so
     * listeners may add or remove listeners during a broadcast.
     */
    private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

    private ISelection selection = StructuredSelection.EMPTY;

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        return selection;
    }

    @Override
    public void setSelection(ISelection selection) {
        // The event is built from the normalized field, so listeners never receive null; setting
        // an equal selection again still notifies everyone.
        this.selection = (selection == null) ? StructuredSelection.EMPTY : selection;
        SelectionChangedEvent event = new SelectionChangedEvent(this, this.selection);
        for (ISelectionChangedListener listener : listeners) {
            listener.selectionChanged(event);
        }
    }

}
