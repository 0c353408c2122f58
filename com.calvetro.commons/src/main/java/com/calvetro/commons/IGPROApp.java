package com.calvetro.commons;

/**
 * The application, as handlers receive it from the context.
 */
public interface IGPROApp {

	/**
	 * The contribution URI of a class, as the application model names it:
	 * "bundleclass://bundleId/fully.qualified.Name".
	 */
	static String getClassURI(String bundleId, Class<?> clazz) {
		return "bundleclass://" + bundleId + "/" + clazz.getName();
	}
}
