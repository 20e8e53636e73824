/*
 * Check-box action that turns scroll lock on or off in a TextView's viewer; its checked state
 * starts from the viewer's current setting and is applied on each run().
 */
package com.st.trace.text.actions;

import com.st.trace.text.TextActivator;
import com.st.trace.text.TextView;

import org.eclipse.jface.action.Action;

public class ScrollLockAction extends Action {
	private final TextView view;
	
	public ScrollLockAction(TextView view) {
		super("Scroll Lock",Action.AS_CHECK_BOX);

		setImageDescriptor(TextActivator.getImageDescriptor("icons/scroll_lock.gif"));
	
		setChecked(view.getViewer().isScrollLock());
		
		this.view = view;
	}
	
	public void run() {
		view.getViewer().setScrollLock(isChecked());
	}
}
