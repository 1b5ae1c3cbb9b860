/*
 * A pair of callbacks a listener implements to hear when an application instance is created or
 * destroyed.
 */
package com.lanteza.wms.application;

public interface IApplicationInstanceNotify
{
	public void onApplicationInstanceCreate(IApplicationInstance applicationInstance);
	public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance);
}
