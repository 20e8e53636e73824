/*
 * Modal dialog that asks for an output file path, with a text field, a Browse button opening the
 * native save dialog and a read-only area listing validation messages. Every edit of the field
 * runs validate(), which builds the messages with checkTextFields(), colours each line by its
 * ERROR, WARNING or INFO prefix and enables OK only when no line is an error. The last accepted
 * path lives in aSaveFile, which callers read through getSaveFile() after open() returns OK. That
 * path is loaded from the given dialog settings in the constructor and written back on close.
 */
package com.st.trace.text.actions;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

//=================================================================================================
public class SaveToFileDialog
extends Dialog {
  
  //===============================================================================================
  private static final Point SHELL_MIN_SIZE = new Point(450, 150);
  private static final String PREFIX_INFO = "INFO: ";
  private static final String PREFIX_WARNING = "WARNING: ";
  private static final String PREFIX_ERROR = "ERROR: ";
  /**
   * Ends every message line; validate() splits on it, and this separator on its own is the result
   * that means no problems.
   */
  private static final String VALID_DIALOG_MESSAGE = "\n";
  /**
   * A null foreground leaves INFO lines in the widget's default text colour.
   */
  private static final Color INFO_COLOR = null;
  private static final Color VALID_COLOR = new Color(null, 0, 200, 40);
  private static final Color WARNING_COLOR = new Color(null, 240, 180, 40);
  private static final Color ERROR_COLOR = new Color(null, 240, 100, 100);
  
  //===============================================================================================
  private static final String K_SAVE_FILE   = "SaveFile";
  
  //===============================================================================================
  private String            aSaveFile       = "";
  private IDialogSettings   aSettings       = null;
  
  //===============================================================================================
  private Text              wSaveFileText           = null;
  private Button            wSaveFileBrowseButton   = null;
  private StyledText        wMessageText            = null;
  
  //===============================================================================================
  public SaveToFileDialog(Shell parentShell, IDialogSettings settings) {
    super(parentShell);
    this.aSettings = settings;
    this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE);
    // Needs aSettings, so the assignment above has to come first.
    restoreSettings();
  }
  //===============================================================================================
  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Save As...");
    newShell.setMinimumSize(SHELL_MIN_SIZE);
  }
  //===============================================================================================
  @Override
  protected Control createContents(Composite parent) {
    // validate() runs only after super.createContents has built the button bar, because it toggles
    // the OK button, which does not exist yet while createDialogArea is running.
    Control control = super.createContents(parent);
    validate();
    return control;
  }
  //===============================================================================================
  @Override
  protected Control createDialogArea(Composite parent) {
    Composite wTopComposite = (Composite)super.createDialogArea(parent);
    wTopComposite.setLayout(new GridLayout(3, false));
    {
    Label saveFileLabel = new Label(wTopComposite, SWT.NONE);
    {
    saveFileLabel.setText("Output file :");
    GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
    saveFileLabel.setLayoutData(layoutData);
    }
    wSaveFileText = new Text(wTopComposite, SWT.SINGLE | SWT.BORDER);
    {
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1);
    wSaveFileText.setLayoutData(layoutData);
    }
    wSaveFileBrowseButton = new Button(wTopComposite, SWT.PUSH);
    {
    wSaveFileBrowseButton.setText("Browse...");
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1);
    wSaveFileBrowseButton.setLayoutData(layoutData);
    }
    }
    {
    wMessageText = new StyledText(wTopComposite, SWT.MULTI | SWT.WRAP | SWT.READ_ONLY);
    {
    wMessageText.setBackground(getShell().getBackground());
    GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
    wMessageText.setLayoutData(layoutData);
    }
    }
    // Values are set before listeners are added: setting the text fires a modify event, and with
    // the listener attached validate() would run before the OK button exists.
    initWidgetsValues();
    initWidgetListeners();
    return wTopComposite;
  }
  //===============================================================================================
  private void initWidgetsValues() {
    wSaveFileText.setText(aSaveFile);
  }
  //===============================================================================================
  private void initWidgetListeners() {
    wSaveFileText.addModifyListener(new ModifyListener() {
      public void modifyText(ModifyEvent e) {
        validate();
      }
    });
    wSaveFileBrowseButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent sev) {
        handleFileBrowse();
      }
    });
    
  }
  //===============================================================================================
  private void validate() {
    String messages = checkTextFields();
    wMessageText.setText(messages);

    // set styling
    String[] lines = messages.split(VALID_DIALOG_MESSAGE);
    // Splitting the no-problem result "\n" yields an empty array, because split() drops trailing
    // empty strings, so that case sets no ranges and leaves OK enabled.
    StyleRange[] ranges = new StyleRange[lines.length];
    int current = 0;
    Color color;
    boolean error = false;
    for(int i=0 ; i<lines.length ; ++i) {
      // Plus one covers the newline that split() removed; as every message ends with it, the
      // ranges add up to the text length. Example: "ERROR: path cannot be empty.\n" has a
      // 28-character line, giving one range from 0 of length 29 in ERROR_COLOR.
      int size = lines[i].length()+1;
      color = VALID_COLOR;
      if (lines[i].startsWith(PREFIX_ERROR)) {
        color = ERROR_COLOR;
        error = true;
      }
      else if (lines[i].startsWith(PREFIX_WARNING)) {
        color = WARNING_COLOR;
      }
      else if (lines[i].startsWith(PREFIX_INFO)) {
        color = INFO_COLOR;
      }
      ranges[i] = new StyleRange(current, size, null, color);
      current += size;
    }
    wMessageText.setStyleRanges(ranges);
    // A single error line is enough to disable OK; a warning, such as overwriting an existing
    // file, still allows it.
    this.getButton(OK).setEnabled(!error);
  }
  //===============================================================================================
  private String checkTextFields() {
    // Returns at most one message: an error for an empty path or an existing non-file, a warning
    // for an existing file, otherwise the bare separator. Only the last two cases store the path,
    // so an error keeps the previous accepted path.
    String messages = "";
    String tsave = wSaveFileText.getText();
    if (tsave!=null && tsave.length()>0) {
      File tsavefile = new File(tsave);
      if (tsavefile.exists()) {
        if (!tsavefile.isFile()) {
          return PREFIX_ERROR +"output path already exists and does not refer to a file."+VALID_DIALOG_MESSAGE;
        }
        else {
          messages += PREFIX_WARNING +"output file already exists. File will be overwritten."+VALID_DIALOG_MESSAGE;
        }
      }
      aSaveFile = tsave;
    }
    else {
      return PREFIX_ERROR +"path cannot be empty."+VALID_DIALOG_MESSAGE;
    }
    
    if (!messages.isEmpty()) {
      return messages;
    }
    
    return VALID_DIALOG_MESSAGE;
    
  }
  //===============================================================================================
  private void handleFileBrowse() {
    final FileDialog dialog = new FileDialog(getShell(),SWT.SAVE | SWT.SINGLE);
    dialog.setText("Select output file...");
    dialog.setFilterExtensions(new String[] { "*.txt", "*" });
    dialog.setFilterNames(new String[] { "Text files (*.txt)", "All files" });
    File f = new File(wSaveFileText.getText());
    // An existing file starts the browse in its parent folder; anything else, such as a folder or
    // a path not yet created, is used as the starting path as it stands.
    if (f.isFile()) {
      dialog.setFilterPath(f.getParent());
    }
    else {
      dialog.setFilterPath(f.getPath());
    }
    String s = dialog.open();
    // A cancelled browse returns null and changes nothing; a picked path fires the modify listener
    // and is validated like a typed one.
    if(s!=null) {
      wSaveFileText.setText(s);
    }
  }
  //===============================================================================================
  @Override
  public boolean close() {
    // Runs on every close, OK or Cancel, so the last accepted path is remembered even when the
    // user cancels.
    saveSettings();
    return super.close();
  }
  //===============================================================================================
  protected IDialogSettings getDialogBoundsSettings() {
    IDialogSettings ret = null;
    if (this.aSettings != null) {
      ret = this.aSettings.getSection(this.getClass().getName());
      if (ret == null) {
        ret = this.aSettings.addNewSection(this.getClass().getName());
      }
    }
    return ret;
  }
  //===============================================================================================
  private void saveSettings() {
    IDialogSettings settings = getDialogBoundsSettings();
    if (settings != null) {
      settings.put(K_SAVE_FILE, aSaveFile);
    }
  }
  //===============================================================================================
  private void restoreSettings() {
    IDialogSettings settings = getDialogBoundsSettings();
    if (settings != null) {
      String saveFile = settings.get(K_SAVE_FILE);
      if (saveFile!=null) {
        aSaveFile = saveFile;
      }
    }
  }
  
  //===============================================================================================
  public String getSaveFile() {
    // Read by the actions after open() returns OK, when the last edit produced no error line.
    return aSaveFile;
  }

  //===============================================================================================
}
//=================================================================================================
