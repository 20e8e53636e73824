/*
 * Checks the shared activator in one test. It must be active, its three named icons must load as
 * 16-pixel-wide images, and logCaughtException must both return and log an error status. A log
 * listener collects what is logged, so the returned status can be compared with the one delivered.
 */
package com.st.trace.text.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.st.trace.text.TextActivator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.graphics.Image;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ActivatorTest extends WorkbenchTest {

    @Test
    public void startsFromTheManifestGivesIconsAndLogsErrors() {
        TextActivator activator = TextActivator.getDefault();
        assertNotNull(activator);
        assertEquals(Bundle.ACTIVE, activator.getBundle().getState());

        for (String icon : new String[] { "icons/clear.gif", "icons/saveas.gif", "icons/scroll_lock.gif" }) {
            Image image = TextActivator.getImageDescriptor(icon).createImage();
            assertEquals(16, image.getBounds().width);
            // Each image is disposed, because createImage allocates an operating-system resource
            // that the test owns.
            image.dispose();
        }

        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        activator.getLog().addLogListener(listener);
        try {
            Exception exception = new IllegalStateException();
            // An exception without a message shows the fallback text that the status carries.
            IStatus status = activator.logCaughtException(exception);
            assertEquals(IStatus.ERROR, status.getSeverity());
            assertEquals(TextActivator.PLUGIN_ID, status.getPlugin());
            assertEquals("Caught exception: (No message, see the log for more information)", status.getMessage());
            assertSame(exception, status.getException());
            // Exactly one status, equal to the returned one, must have reached the listener.
            assertEquals(List.of(status), logged);
        } finally {
            // The listener is removed in finally, so logging by later tests does not reach this
            // list.
            activator.getLog().removeLogListener(listener);
        }
    }
}
