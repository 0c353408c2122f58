/*
 * Empty type; @Creatable and @Singleton let injection create one shared instance.
 */
package com.calvetro.ui.rcp.status;

import jakarta.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StatusLineService {
}
