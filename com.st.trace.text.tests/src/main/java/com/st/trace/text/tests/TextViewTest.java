/*
 * Tests the example's plain text view. Each test shows the view and resets its viewer first, and
 * registers dialog replies with answer before the action that opens those dialogs. The save dialog
 * is also opened on its own, without blocking, so its path field can be typed into and its
 * settings checked after it closes. SaveToFileJob runs without the view to show how a write it
 * cannot do is reported.
 */
package com.st.trace.text.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.trace.text.TextView;
import com.st.trace.text.TextViewer;
import com.st.trace.text.actions.SaveToFileDialog;
import com.st.trace.text.actions.SaveToFileJob;
import com.st.trace.text.example.ExampleTextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Before;
import org.junit.Test;

public class TextViewTest extends WorkbenchTest {

    private ExampleTextView view;
    private TextViewer      viewer;

    @Before
    public void open() throws Exception {
        view = show(ExampleTextView.ID);
        viewer = view.getViewer();
        viewer.reset();
    }

    @Test
    public void putsItsActionsOnTheToolbarAndOffersItsSelection() {
        // The plain view's toolbar holds save, clear and scroll lock, in that order.
        assertEquals(List.of(view.getActions().get(TextView.KEY_ACTION_SAVETOFILE),
                view.getActions().get(TextView.KEY_ACTION_CLEAR), view.getActions().get(TextView.KEY_ACTION_SCROLLLOCK)),
                toolbar(view));

        viewer.add("a");
        viewer.getText().setSelection(0, 1);
        // A MouseUp follows the text selection, as after a user's drag, and the site's selection
        // provider must then hold the object "a".
        viewer.getText().notifyListeners(SWT.MouseUp, new Event());
        assertEquals(List.of("a"), ((IStructuredSelection) view.getSite().getSelectionProvider().getSelection()).toList());
    }

    @Test
    public void clearEmptiesTheView() {
        viewer.addAll(List.of("a", "b"));
        view.getActions().get(TextView.KEY_ACTION_CLEAR).run();
        assertEquals("", viewer.getText().getText());
        assertEquals(0, viewer.getCount());
    }

    @Test
    public void savesTheShownTextToTheChosenFile() throws Exception {
        viewer.addAll(List.of("a", "b"));
        File file = newFile();
        answer("Save As...", shell -> {
            find(shell, Text.class).get(0).setText(file.getPath());
            press(shell, "OK");
        });
        List<String> messages = new ArrayList<String>();
        answer("Success", shell -> {
            messages.add(shell.getText());
            press(shell, "OK");
        });
        view.getActions().get(TextView.KEY_ACTION_SAVETOFILE).run();
        assertTrue(spin(() -> !messages.isEmpty()));
        // Each object is written on its own line, and the last line also ends with a newline.
        assertEquals("a\nb\n", Files.readString(file.toPath()));
    }

    private static SaveToFileDialog openDialog(DialogSettings settings) {
        SaveToFileDialog dialog = new SaveToFileDialog(null, settings);
        // setBlockOnOpen(false) makes open return at once, so the test can fill in the dialog's
        // widgets itself.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    @Test
    public void dialogChecksThePathAndRemembersTheLastGoodOne() throws Exception {
        // Both dialogs share one fresh settings object, which shows that the path is saved into it
        // on close and read back on the next open.
        DialogSettings settings = new DialogSettings("test");
        File file = newFile();
        SaveToFileDialog dialog = openDialog(settings);
        try {
            Shell shell = dialog.getShell();
            Text path = find(shell, Text.class).get(0);
            StyledText message = find(shell, StyledText.class).get(0);

            path.setText(file.getPath());
            // A valid new path leaves only a newline in the message area, and OK stays enabled.
            assertEquals("\n", message.getText());
            assertTrue(button(shell, "OK").isEnabled());

            path.setText("");
            assertTrue(message.getText().startsWith("ERROR: path cannot be empty"));
            assertFalse(button(shell, "OK").isEnabled());

            // The parent directory exists, so it is rejected as an output path.
            path.setText(file.getParent());
            assertTrue(message.getText().startsWith("ERROR: output path already exists"));
            assertFalse(button(shell, "OK").isEnabled());

            // Once the file has content, the same path only warns, and OK stays enabled.
            Files.writeString(file.toPath(), "x");
            path.setText(file.getPath());
            assertTrue(message.getText().startsWith("WARNING: output file already exists"));
            assertTrue(button(shell, "OK").isEnabled());

            // Emptying the field afterwards still leaves getSaveFile on the last accepted path.
            path.setText("");
            assertEquals(file.getPath(), dialog.getSaveFile());
        } finally {
            dialog.close();
        }
        dialog = openDialog(settings);
        String restored = find(dialog.getShell(), Text.class).get(0).getText();
        dialog.close();
        // The second dialog opens with that path restored from the settings.
        assertEquals(file.getPath(), restored);
    }

    @Test
    public void saveJobReportsAFileItCannotWrite() throws Exception {
        // No directory called missing exists under the fresh file's path, so nothing can be
        // written there.
        File file = new File(newFile(), "missing/out.txt");
        List<String> messages = new ArrayList<String>();
        Consumer<Shell> failed = shell -> {
            messages.add(shell.getText());
            press(shell, "OK");
        };
        answer("Fail", failed);
        SaveToFileJob job = new SaveToFileJob(file, "a\n");
        job.schedule();
        assertTrue(spin(() -> job.getResult() != null));
        // A failed write ends with CANCEL severity, not ERROR, after a dialog titled Fail has been
        // answered.
        assertEquals(IStatus.CANCEL, job.getResult().getSeverity());
        assertEquals(List.of("Fail"), messages);
        assertFalse(file.exists());

        // A full disk
        answer(List.of("Fail", "Success"), failed);
        SaveToFileJob full = new SaveToFileJob(new File("/dev/full"), "a\n");
        full.schedule();
        assertTrue(spin(() -> full.getResult() != null));
        assertEquals(IStatus.CANCEL, full.getResult().getSeverity());
        // On Linux, /dev/full opens but fails the write, so the job reports a second Fail and no
        // Success.
        assertEquals(List.of("Fail", "Fail"), messages);
    }
}
