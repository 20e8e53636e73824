/*
 * Background job that writes every object of a BufferedTextViewer's repository to a file, one line
 * each, using the viewer's text label provider to turn objects into text. run() walks the
 * repository iterator, reports progress in steps of about one percent, stops with CANCEL_STATUS
 * when the monitor is cancelled, and turns any exception into the status returned by the plugin's
 * logging helper.
 */
package com.st.trace.text.actions;

import com.st.trace.text.BufferedTextViewer;
import com.st.trace.text.IBufferedTextIterator;
import com.st.trace.text.ITextLabelProvider;
import com.st.trace.text.TextActivator;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

//=================================================================================================
public class BufferedSaveToFileJob extends Job {
  
  //===============================================================================================
  private final File                 file;
  private final BufferedTextViewer  viewer;
  
  //===============================================================================================
  public BufferedSaveToFileJob(File file, BufferedTextViewer btViewer) {
    super("Saving to file...");
    this.file   = file;
    this.viewer = btViewer;
  }
  //===============================================================================================
  @Override
  protected IStatus run(IProgressMonitor monitor) {
    PrintStream ps = null;
    try {
      // Opening the stream creates or truncates the file, so a null iterator or an empty
      // repository still leaves an empty file behind.
      ps = new PrintStream(file);
      ITextLabelProvider lprovider = viewer.getTextViewer().getLabelProvider();
      String text;
      int workUnit = 0;
      int worked = 0;
      IBufferedTextIterator it = viewer.getRepository().getObjectsIterator();
      if (it!=null) {
        // Progress goes out in batches of length/100 objects: 1000 objects give workUnit 10 and a
        // worked(10) call every 10 objects; with fewer than 100 objects workUnit is 0 and each
        // object is reported singly.
        workUnit = it.length()/100;
        monitor.beginTask("Save to file", it.length());
        while(it.hasNext()) {
          Object obj = it.next();
          // Cancellation is checked after next(), so the fetched object is not written; the lines
          // already written stay in the file, which finally still closes.
          if (monitor.isCanceled()) {
            return Status.CANCEL_STATUS;
          }
          text = lprovider.getText(obj);
          ps.println(text);
          worked++;
          if (worked>=workUnit) {
            monitor.worked(worked);
            worked = 0;
          }
        }
      }
      // PrintStream keeps write errors, such as a full disk, to itself until asked.
      if (ps.checkError()) {
        throw new IOException("The text could not be written completely.");
      }
      return Status.OK_STATUS;
    }
    catch (Exception e) {
      return TextActivator.getDefault().logCaughtException(e);
    }
    finally {
      if (ps!=null) {
        ps.close();
      }
    }
  }
  //===============================================================================================
}
//=================================================================================================
