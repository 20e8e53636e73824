/*
 * Toolbar or menu action labelled "Clear" that empties a BufferedTextView by calling its clear(),
 * using the clear icon loaded through the plugin activator.
 */
package com.st.trace.text.actions;

import com.st.trace.text.BufferedTextView;
import com.st.trace.text.TextActivator;

import org.eclipse.jface.action.Action;

//=================================================================================================
public class BufferedClearAction extends Action {
  
  //===============================================================================================
  public static final String ID = "com.st.trace.text.actions.BufferedClearAction";
  
  //===============================================================================================
  private final BufferedTextView  view;
  
  //===============================================================================================
  public BufferedClearAction(BufferedTextView view) {
    super("Clear");
  
    setId(ID);
    setImageDescriptor(TextActivator.getImageDescriptor("icons/clear.gif"));
  
    this.view = view;
  }
  //===============================================================================================
  @Override
  public void run() {
    // Delegates to the view and keeps no state of its own, so running the action again simply
    // clears again.
    view.clear();
  }
  //===============================================================================================
}
//=================================================================================================
