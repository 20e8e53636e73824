/*
 * Saves the full content of a BufferedTextView to a file the user picks. run() opens a
 * SaveToFileDialog seeded with the viewer's dialog settings and, on OK, starts a
 * BufferedSaveToFileJob in the background with the chosen path. The inner ResultJobChangeListener
 * is attached before scheduling and, once the job ends, turns the job's status into an error,
 * cancellation or success dialog on the UI thread. The same path string goes to both the job and
 * the listener, so the final message names the file.
 */
package com.st.trace.text.actions;

import com.st.trace.text.BufferedTextView;
import com.st.trace.text.TextActivator;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

//=================================================================================================
public class BufferedSaveToFileAction extends Action {
  
  //===============================================================================================
  public static final String ID = "com.st.trace.text.actions.BufferedSaveToFileAction";
  
  //===============================================================================================
  private final BufferedTextView  view;
  
  //===============================================================================================
  public BufferedSaveToFileAction(BufferedTextView view) {
    super("Save As...");
    
    setId(ID);
    setImageDescriptor(TextActivator.getImageDescriptor("icons/saveas.gif"));
  
    this.view = view;
  }
  //===============================================================================================
  @Override
  public void run() {
    // Nothing happens when the workbench display is missing or already disposed, for example
    // during shutdown.
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display!=null && !display.isDisposed()) {
      Shell shell = display.getActiveShell();
      // The viewer's dialog settings let the dialog reopen with the last accepted path and its
      // previous bounds.
      SaveToFileDialog dialog = new SaveToFileDialog(shell, view.getViewer().getDialogSettings());
      if (dialog.open()==Window.OK) {
        final String path = dialog.getSaveFile();
        Job fileJob = new BufferedSaveToFileJob(new File(path), view.getViewer());
        // The listener is added before schedule() so that the job's result cannot arrive before
        // anyone is listening for it.
        fileJob.addJobChangeListener(new ResultJobChangeListener(path));
        // A user job is shown with a progress dialog from which it can be cancelled, which leads
        // to the CANCEL branch of the listener.
        fileJob.setUser(true);
        fileJob.schedule();
      }
    }
  }
  //===============================================================================================
  private class ResultJobChangeListener extends JobChangeAdapter {
    //=============================================================================================
    private String path;
    //=============================================================================================
    public ResultJobChangeListener(String path) {
      this.path = path;
    }
    //=============================================================================================
    @Override
    public void done(IJobChangeEvent event) {
      // This may run outside the UI thread and must not block it, so every dialog below goes
      // through asyncExec with a null parent. A null result shows no dialog.
      IStatus status = event.getResult();
      if (status!=null) {
        Display display = null;
        // ERROR shows the status message under the path, CANCEL shows a notice, and every other
        // severity, including OK, INFO and WARNING, counts as success.
        switch (status.getSeverity()) {
        case IStatus.ERROR:
          display = PlatformUI.getWorkbench().getDisplay();
          if (display!=null && !display.isDisposed()) {
            display.asyncExec(new Runnable() {
              public void run() {
                MessageDialog.openError(null, "Failure", "Failed to save as \""+path+"\".\n\n"+status.getMessage());
              }
            });
          }
          break;
        case IStatus.CANCEL:
          display = PlatformUI.getWorkbench().getDisplay();
          if (display!=null && !display.isDisposed()) {
            display.asyncExec(new Runnable() {
              public void run() {
                MessageDialog.openInformation(null, "Cancelled", "Operation has been cancelled by the user.");
              }
            });
          }
          break;
        case IStatus.OK:
        case IStatus.INFO:
        case IStatus.WARNING:
        default:
          display = PlatformUI.getWorkbench().getDisplay();
          if (display!=null && !display.isDisposed()) {
            display.asyncExec(new Runnable() {
              public void run() {
                MessageDialog.openInformation(null, "Success", "Successfully saved as \""+path+"\".");
              }
            });
          }
          break;
        }
      }
      super.done(event);
    }
  }
  //===============================================================================================
}
//=================================================================================================
