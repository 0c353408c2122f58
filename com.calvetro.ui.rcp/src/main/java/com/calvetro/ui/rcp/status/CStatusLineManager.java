/*
 * Each message setter builds a StatusMsg, stores it under the current part and publishes it
 * through the selection service, where StatusLineRegion receives it as the active selection and
 * writes it to the real status line. Part activation replays that part's stored message, or an
 * empty one. The delegating contribution, dirty and cancel methods need setUnderlyingManager to
 * have run first; getProgressMonitor is the one method that checks for an unset manager.
 */
package com.calvetro.ui.rcp.status;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManagerOverrides;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.swt.graphics.Image;

/**
 * Publishes status text as StatusMsg selections instead of writing to the status line directly. It
 * keeps the last message of each part so that switching parts restores that part's text.
 * Contribution calls go to the StatusLineManager passed to setUnderlyingManager.
 */
public class CStatusLineManager implements IStatusLineManager {

	/**
	 * The selection service is the only channel to the visible status line; nothing here writes
	 * text to the StatusLineManager directly.
	 */
	@Inject
	ESelectionService service;

	/**
	 * The active part last injected; it is null when no part is active, and HashMap accepts that
	 * null as a key.
	 */
	private MPart part;

	/**
	 * Each part maps to its latest StatusMsg, replaced by every setter call; this class never
	 * removes entries.
	 */
	HashMap<MPart, StatusMsg> msgsPerPart = new HashMap<>();

	/**
	 * Set from StatusLineRegion.createGui; it stays null until then.
	 */
	StatusLineManager statusLineManager;

	@Inject
	public void setActivePart(@Optional @Named(IServiceConstants.ACTIVE_PART) MPart activePart) {
		this.part = activePart;
		// Example: part A showed "Saved" and part B never set a message, so activating B publishes
		// an empty StatusMsg and A's text disappears from the line.
		if (this.msgsPerPart.containsKey(part)) {
			service.setSelection(msgsPerPart.get(part));
		} else {
			service.setSelection(new StatusMsg(""));
		}
	}

	/**
	 * Called by StatusLineRegion after it has created the status line control.
	 */
	public void setUnderlyingManager(StatusLineManager statusLineManager) {
		this.statusLineManager = statusLineManager;
	}

	@Override
	public void setMessage(String msg) {
		StatusMsg newMsg = new StatusMsg(msg);
		// Storing the message before publishing it lets a later reactivation of this part replay
		// the same object.
		this.msgsPerPart.put(part, newMsg);
		// The image and error flag are reset explicitly so StatusLineRegion takes the plain,
		// imageless message path.
		newMsg.setImage(null);
		newMsg.setMessage(msg);
		newMsg.setIsError(false);

		service.setSelection(newMsg);
	}

	@Override
	public void add(IAction action) {
	}

	@Override
	public void add(IContributionItem item) {
	}

	@Override
	public void appendToGroup(String groupName, IAction action) {
	}

	@Override
	public void appendToGroup(String groupName, IContributionItem item) {
	}

	@Override
	public IContributionItem find(String id) {
		return statusLineManager.find(id);
	}

	@Override
	public IContributionItem[] getItems() {
		return statusLineManager.getItems();
	}

	@Override
	public IContributionManagerOverrides getOverrides() {
		return statusLineManager.getOverrides();
	}

	@Override
	public void insertAfter(String id, IAction action) {
		statusLineManager.insertAfter(id, action);
	}

	@Override
	public void insertAfter(String id, IContributionItem item) {
	}

	@Override
	public void insertBefore(String id, IAction action) {
	}

	@Override
	public void insertBefore(String id, IContributionItem item) {
	}

	@Override
	public boolean isDirty() {
		return statusLineManager.isDirty();
	}

	@Override
	public boolean isEmpty() {
		return statusLineManager.isEmpty();
	}

	@Override
	public void markDirty() {
		statusLineManager.markDirty();
	}

	@Override
	public void prependToGroup(String groupName, IAction action) {
		statusLineManager.prependToGroup(groupName, action);

	}

	@Override
	public void prependToGroup(String groupName, IContributionItem item) {
		statusLineManager.prependToGroup(groupName, item);
	}

	@Override
	public IContributionItem remove(String id) {
		return statusLineManager.remove(id);
	}

	@Override
	public IContributionItem remove(IContributionItem item) {
		return statusLineManager.remove(item);
	}

	@Override
	public void removeAll() {
		statusLineManager.removeAll();
	}

	@Override
	public void update(boolean force) {
		statusLineManager.update(force);
	}

	@Override
	public IProgressMonitor getProgressMonitor() {
		// Before createGui runs there is no status line, so callers get a monitor that ignores all
		// progress reports.
		if (statusLineManager != null) {
			return statusLineManager.getProgressMonitor();
		} else {
			return new NullProgressMonitor();
		}

	}

	@Override
	public boolean isCancelEnabled() {
		return statusLineManager.isCancelEnabled();
	}

	@Override
	public void setCancelEnabled(boolean enabled) {
		statusLineManager.setCancelEnabled(enabled);
	}

	@Override
	public void setErrorMessage(String message) {
		StatusMsg newMsg = new StatusMsg(message);
		this.msgsPerPart.put(part, newMsg);
		newMsg.setImage(null);
		newMsg.setMessage(message);
		// The error flag makes StatusLineRegion route this text to the error slot of the status
		// line instead of the message slot.
		newMsg.setIsError(true);
		service.setSelection(newMsg);

	}

	@Override
	public void setErrorMessage(Image image, String message) {
		StatusMsg newMsg = new StatusMsg(message);
		this.msgsPerPart.put(part, newMsg);
		// A non-null image selects the image overload in StatusLineRegion; a null image falls back
		// to the text-only call.
		newMsg.setImage(image);
		newMsg.setMessage(message);
		newMsg.setIsError(true);
		service.setSelection(newMsg);

	}

	@Override
	public void setMessage(Image image, String message) {
		StatusMsg newMsg = new StatusMsg(message);
		this.msgsPerPart.put(part, newMsg);
		newMsg.setImage(image);
		newMsg.setMessage(message);
		newMsg.setIsError(false);
		service.setSelection(newMsg);
	}

}
