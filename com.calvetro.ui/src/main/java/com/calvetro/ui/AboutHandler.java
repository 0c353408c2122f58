/*
 * Opens the about dialog, parented on the shell that the framework injects when the command
 * executes.
 */
package com.calvetro.ui;

import com.calvetro.commons.IGPROApp;
import com.calvetro.ui.commons.dialogs.AboutDialog;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

public class AboutHandler {
	
	@Execute
	public void execute(Shell shell, IGPROApp gproApp) {
		new AboutDialog(shell).open();
	}
}
