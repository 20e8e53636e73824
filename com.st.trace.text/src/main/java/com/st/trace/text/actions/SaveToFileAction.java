/*
 * Saves the text currently shown in a TextView: after the user confirms a path in
 * SaveToFileDialog, a SaveToFileJob writes it in the background and shows its own result dialogs.
 */
package com.st.trace.text.actions;

import com.st.trace.text.TextActivator;
import com.st.trace.text.TextView;

import java.io.File;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SaveToFileAction extends Action {
	private final TextView view;

	public SaveToFileAction(TextView view) {
		super("Save As...");
		
		setImageDescriptor(TextActivator.getImageDescriptor("icons/saveas.gif"));
		
		this.view = view;
	}

	public void run() {
		Display display = PlatformUI.getWorkbench().getDisplay();
		if (display!=null && !display.isDisposed()) {
			Shell shell = display.getActiveShell();
			SaveToFileDialog dialog = new SaveToFileDialog(shell, view.getViewer().getDialogSettings());
			if (dialog.open()==Window.OK) {
				// The viewer text is read here, on the UI thread, so the job writes a snapshot and
				// later edits in the view do not reach the file.
				Job job = new SaveToFileJob(new File(dialog.getSaveFile()),view.getViewer().getText().getText());
				
				job.setUser(true);
				job.schedule();
			  
			}
		
		}
	}
}
