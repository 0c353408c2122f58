package com.calvetro.ui;

import com.calvetro.commons.IGproApp;
import com.calvetro.ui.dialogs.AboutDialog;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the about dialog parented to the shell injected by the e4 framework.
 */
public class AboutHandler {
	
	@Execute
	public void execute(Shell shell, IGproApp gproApp) {
		new AboutDialog(shell).open();
	}
}
