/*
 * A JFace dialog titled "About" whose area holds one wrapping label with the program's description
 * and the version of the bundle that loaded the class.
 */
package com.calvetro.ui.commons.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Says what the program is and which version runs.
 */
public class AboutDialog extends Dialog {

	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("About");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		// This is null when the class is not loaded by an OSGi bundle, as in plain unit tests, and
		// the label then shows "unknown".
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		Label label = new Label(composite, SWT.WRAP);
		label.setText("FTP/SFTP client with a transfer queue\nVersion "
				+ (bundle == null ? "unknown" : bundle.getVersion().toString()));
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the only button and the default one, so Enter closes the dialog.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	}
}
