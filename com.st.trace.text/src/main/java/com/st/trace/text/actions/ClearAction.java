/*
 * Toolbar action labelled "Clear" that empties a TextView through its clear(); unlike the buffered
 * variant it sets no id.
 */
package com.st.trace.text.actions;

import com.st.trace.text.TextActivator;
import com.st.trace.text.TextView;

import org.eclipse.jface.action.Action;

public class ClearAction extends Action {
	private final TextView view;

	public ClearAction(TextView view) {
		super("Clear");
		
		setImageDescriptor(TextActivator.getImageDescriptor("icons/clear.gif"));
		
		this.view = view;
	}

	public void run() {
		view.clear();
	}
}
