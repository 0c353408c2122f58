/*
 * Add-on that builds a QMonitor with injection, subscribing its event handler, and stores it in
 * the context under its own class.
 */
package com.calvetro.ui.ftpqueue;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;

/*
 * Addon to make class availible as injectable object
 *
 */
public class commonsAddon {

	@PostConstruct
	public void init(MApplication application, IEclipseContext context) {
		// Creating it in the add-on's context lets its services and event topic be injected.
		QMonitor qMonitor = ContextInjectionFactory.make(QMonitor.class, context);

		context.set(QMonitor.class, qMonitor);

	}
}
