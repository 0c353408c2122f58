package com.calvetro.ui.rcp.status;

import static org.junit.Assert.assertEquals;

import com.calvetro.ui.rcp.ServicesAddon;

import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.contexts.RunAndTrack;
import org.eclipse.e4.ui.internal.workbench.ActivePartLookupFunction;
import org.eclipse.e4.ui.internal.workbench.SelectionServiceImpl;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The status line region in a window's bottom trim and two parts of that window, in e4 contexts
 * joined as the workbench joins them, with the program's services from ServicesAddon.
 */
public class StatusLineTest {

	private Shell shell;
	private IEclipseContext application;
	private IEclipseContext window;
	private StatusLineRegion region;

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		// JFace shows error messages in this colour; the program sets none, so they show in the default
		JFaceResources.getColorRegistry().put(JFacePreferences.ERROR_COLOR, new RGB(255, 0, 0));
		application = EclipseContextFactory.create();
		ContextInjectionFactory.make(ServicesAddon.class, application);
		// as the workbench gives them to every context: the active part and a selection service
		application.set(IServiceConstants.ACTIVE_PART, new ActivePartLookupFunction());
		application.set(ESelectionService.class.getName(), new ContextFunction() {
			@Override
			public Object compute(IEclipseContext context, String contextKey) {
				return ContextInjectionFactory.make(SelectionServiceImpl.class, context);
			}
		});
		window = application.createChild("window");
		MWindow model = MBasicFactory.INSTANCE.createWindow();
		model.setContext(window);
		window.set(MWindow.class, model);
		// Test double of the workbench's selection aggregator: the selection that the active part
		// gives its selection service is the window's active selection.
		window.runAndTrack(new RunAndTrack() {
			@Override
			public boolean changed(IEclipseContext context) {
				MPart part = (MPart) context.get(IServiceConstants.ACTIVE_PART);
				context.set(IServiceConstants.ACTIVE_SELECTION,
						part == null ? null : part.getContext().get("org.eclipse.ui.output.selection"));
				return true;
			}
		});
		// the bottom trim's tool control, made in the window as the workbench makes it
		IEclipseContext trim = EclipseContextFactory.create();
		trim.set(Composite.class, shell);
		region = ContextInjectionFactory.make(StatusLineRegion.class, window, trim);
	}

	@After
	public void tearDown() {
		application.dispose();
		shell.dispose();
	}

	private MPart part(String id) {
		MPart part = MBasicFactory.INSTANCE.createPart();
		part.setContext(window.createChild(id));
		part.getContext().set(MPart.class, part);
		return part;
	}

	/** The status line's text, after "error: " where it shows in the error colour. */
	private String shown() {
		CLabel label = (CLabel) ((Composite) region.statusLineManager.getControl()).getChildren()[0];
		boolean error = label.getForeground().equals(JFaceColors.getErrorText(label.getDisplay()));
		return (error ? "error: " : "") + label.getText();
	}

	@Test
	public void showsTheMessagesOfTheActivePart() {
		MPart explorer = part("explorer");
		MPart queue = part("queue");
		IStatusLineManager explorerStatus = explorer.getContext().get(IStatusLineManager.class);
		IStatusLineManager queueStatus = queue.getContext().get(IStatusLineManager.class);
		explorer.getContext().activate();
		explorerStatus.setMessage("Listing /");
		assertEquals("Listing /", shown());
		explorerStatus.setErrorMessage("Login failed");
		assertEquals("error: Login failed", shown());
		explorerStatus.setMessage("3 files");
		assertEquals("3 files", shown());

		queue.getContext().activate();
		assertEquals("", shown());
		queueStatus.setMessage("1 transfer");
		assertEquals("1 transfer", shown());
		explorer.getContext().activate();
		assertEquals("3 files", shown());
	}
}
