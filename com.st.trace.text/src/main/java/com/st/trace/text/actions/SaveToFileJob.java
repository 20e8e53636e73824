/*
 * Background job that writes one string to a file and reports the outcome to the user itself.
 * run() prints the text unchanged, checks the stream for hidden write errors, then calls success()
 * or, on an IOException, logs it and calls fail(). Both helpers open their message dialog on the
 * UI thread through syncExec when the display is still available.
 */
package com.st.trace.text.actions;

import com.st.trace.text.TextActivator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

//=================================================================================================
public class SaveToFileJob extends Job {
  
  //===============================================================================================
  private final File     file;
  private final String   text;
  
  //===============================================================================================
  public SaveToFileJob(File file, String text) {
    super("Saving to file...");
    this.file = file;
    this.text = text;
  }
  //===============================================================================================
  @Override
  protected IStatus run(IProgressMonitor monitor) {
    // The total amount of work is unknown, so progress shows as indeterminate.
    monitor.beginTask("Save to file", IProgressMonitor.UNKNOWN);
    PrintStream ps = null;
    try {
      ps = new PrintStream(file);
      // print() adds no line separator, so the file holds exactly the text that was passed in.
      ps.print(text);
      // PrintStream keeps write errors, such as a full disk, to itself until asked.
      if (ps.checkError()) {
        throw new IOException("The text could not be written completely.");
      }
      success(file.getPath());
      return Status.OK_STATUS;
    }
    catch (IOException e) {
      TextActivator.getDefault().logCaughtException(e);
      fail(file.getPath(), e);
    }
    finally {
      if (ps!=null) {
        ps.close();
      }
    }
    // This is reached only after the file could not be opened or written, which fail() has
    // already reported; the job then ends with CANCEL_STATUS instead of OK.
    return Status.CANCEL_STATUS;
  }
  //===============================================================================================
  private void fail(final String path, final Exception e) {
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display!=null && !display.isDisposed()) {
      // syncExec holds the job thread until the dialog has been dismissed, so the job counts as
      // running while the message is open.
      display.syncExec(new Runnable() {
        public void run() {
          MessageDialog.openError(null, "Fail", "Failed to save as \""+path+"\".\n\n"+e.getMessage());
        }
      });
    }
  }
  //===============================================================================================
  private void success(final String path) {
    // Same pattern as fail(): nothing is shown when the display is gone.
    Display display = PlatformUI.getWorkbench().getDisplay();
    if (display!=null && !display.isDisposed()) {
      display.syncExec(new Runnable() {
        public void run() {
          MessageDialog.openInformation(null, "Success", "Successfully saved as \""+path+"\".");
        }
      });
    }
  }
  //===============================================================================================
}
//=================================================================================================
