package com.calvetro.commons;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Icons of the remote listings, loaded from this bundle's icons folder (blank placeholders until
 * the art is added). First used on the UI thread.
 */
public class SharedImages {

	public static final Image ACROBAT = load("acrobat.png");
	public static final Image ARROWUP = load("arrowup.png");
	public static final Image DEFAULT = load("default.png");
	public static final Image ERROR = load("error.png");
	public static final Image FILE = load("file.png");
	public static final Image FOLDER = load("folder.png");
	public static final Image FOLDERLINK = load("folderlink.png");
	public static final Image HTML = load("html.png");
	public static final Image PACKAGE = load("package.png");
	public static final Image TABLE = load("table.png");
	public static final Image WORD = load("word.png");

	private static Image load(String name) {
		try (InputStream in = SharedImages.class.getResourceAsStream("/icons/" + name)) {
			return new Image(Display.getDefault(), in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot load icon " + name, e);
		}
	}
}
