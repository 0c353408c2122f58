/*
 * Opens FTPSelectDialog, made by injection from the fixture context, while timers act on it during
 * the modal loop that open() runs. One test picks a folder and presses OK. The other, with an
 * empty login, presses OK with and without the error row selected and then double-clicks that row,
 * recording each error message and any exception that JFace logs.
 */
package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;

import com.calvetro.commons.model.HostInfo;
import com.calvetro.commons.model.UserLoginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.jface.util.Policy;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.junit.Rule;
import org.junit.Test;

public class FTPSelectDialogTest {

	@Rule
	public ExplorerFixture fixture = new ExplorerFixture();

	@Test
	public void givesTheAbsolutePathOfThePickedFolder() {
		new File(fixture.home, "runs").mkdir();
		FTPSelectDialog dialog = ContextInjectionFactory.make(FTPSelectDialog.class, fixture.context);
		// Row 0 is the parent row, so row 1 is the runs folder.
		fixture.answer(null, shell -> ExplorerFixture.find(shell, Table.class, table -> true).setSelection(1));
		assertEquals(Window.OK, dialog.open());
		assertEquals("/runs", dialog.getSelectedFile());
	}

	@Test
	public void withoutAConnectionOkAndDoubleClickKeepTheDialogOpen() {
		fixture.context.set("ACTIVE_LOGIN", new UserLoginInfo(new HostInfo("", "ftp", 21, 22, ""), "", ""));
		FTPSelectDialog dialog = ContextInjectionFactory.make(FTPSelectDialog.class, fixture.context);
		List<Object> seen = new ArrayList<>();
		// what JFace reports of a failing double-click listener
		Policy.setLog(status -> seen.add(status.getException()));
		// The 500 ms delay lets the dialog open. Closing in finally lets open() return even if a
		// step throws.
		fixture.display.timerExec(500, () -> {
			Table table = ExplorerFixture.find(dialog.getShell(), Table.class, t -> true);
			try {
				dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
				seen.add(dialog.getErrorMessage());
				table.setSelection(0); // the error row
				dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
				seen.add(dialog.getErrorMessage());
				table.notifyListeners(SWT.DefaultSelection, new Event());
			} finally {
				dialog.close();
			}
		});
		dialog.open();
		Policy.setLog(null);
		// Exactly the two messages means the double-click logged no exception and neither OK
		// closed the dialog.
		assertEquals(List.of("Please select a folder", "Please select a folder"), seen);
	}
}
