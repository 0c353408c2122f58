package com.calvetro.ui.ftpexplorer;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.jface.window.Window;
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
		fixture.answer(null, shell -> ExplorerFixture.find(shell, Table.class, table -> true).setSelection(1));
		assertEquals(Window.OK, dialog.open());
		assertEquals("/runs", dialog.getSelectedFile());
	}
}
