/*
 * Runs the About handler with the services from ServicesAddon, and reads the dialog's title and
 * label text from a timer while the dialog is open.
 */
package com.calvetro.ui.rcp.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvetro.ui.ftpexplorer.ExplorerFixture;
import com.calvetro.ui.rcp.ServicesAddon;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class AboutHandlerTest {

	@Test
	public void helpAboutOpensTheAboutDialog() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		IEclipseContext context = EclipseContextFactory.create();
		// ServicesAddon puts IGPROApp into the context, and the handler's execute method takes it
		// as a parameter.
		ContextInjectionFactory.make(ServicesAddon.class, context);
		context.set(Shell.class, shell);
		List<String> seen = new ArrayList<>();
		// reads the dialog once it is open, then closes it
		display.timerExec(100, new Runnable() {
			@Override
			public void run() {
				for (Shell dialog : display.getShells()) {
					// The identity check skips the test's own shell, so only a separate visible
					// shell counts as the dialog.
					if (dialog != shell && dialog.isVisible()) {
						seen.add(dialog.getText());
						seen.add(ExplorerFixture.find(dialog, Label.class, label -> true).getText());
						dialog.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						// Returning without rescheduling stops the timer once a dialog has been
						// handled; until then it retries every 100 ms.
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		// This call blocks until the dialog closes, because open waits for it; the timer is
		// scheduled beforehand for that reason.
		ContextInjectionFactory.invoke(new AboutHandler(), Execute.class, context);
		shell.dispose();
		context.dispose();
		// Two entries mean exactly one dialog was seen and closed.
		assertEquals(2, seen.size());
		assertEquals("About", seen.get(0));
		// outside the OSGi framework the version reads "unknown"
		assertTrue(seen.get(1), seen.get(1).matches("FTP/SFTP client with a transfer queue\nVersion \\S+"));
	}
}
