/*
 * Contract a hosted application fulfils: build its UI inside a given Composite using properties,
 * fill a Menu, restart, report its name and close.
 */
package com.pelladex.common.container.interfaces;

import com.pelladex.common.business.PropertyManager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * Applicazione caricabile in un'applicazione contenitore
 */
public interface VelaApps
{
	public boolean appClose();

	public Composite appLoad(Composite composite, PropertyManager props);

	public boolean appRestart(PropertyManager props);

	public String getAppName();

	public boolean setMenu(Menu menu);
}
