package com.calvetro.utils;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.framework.FrameworkUtil;

/**
 * The program's settings: the platform preferences under the qualifier "com.calvetro.commons",
 * looked up in the instance, configuration, then default scope (which takes the file given to the
 * program with -pluginCustomization). Outside the OSGi framework there are no platform
 * preferences, and every key gives its default.
 */
public class PreferenceManager {

	public static final String QUALIFIER = "com.calvetro.commons";

	private static final PreferenceManager INSTANCE = new PreferenceManager();

	private static final IScopeContext[] SCOPES = { InstanceScope.INSTANCE, ConfigurationScope.INSTANCE,
			DefaultScope.INSTANCE };

	public static PreferenceManager getInstance() {
		return INSTANCE;
	}

	public String get(String key, String def) {
		if (FrameworkUtil.getBundle(PreferenceManager.class) == null) {
			return def;
		}
		for (IScopeContext scope : SCOPES) {
			String value = scope.getNode(QUALIFIER).get(key, null);
			if (value != null) {
				return value;
			}
		}
		return def;
	}
}
