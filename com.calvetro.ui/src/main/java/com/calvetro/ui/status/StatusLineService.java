/*
 * Empty service that the injector creates on demand and shares as a singleton.
 */
package com.calvetro.ui.status;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class StatusLineService {
}
