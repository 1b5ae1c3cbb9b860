/*
 * Returns the interceptor whose class is named, already initialized with the store, or null when
 * no class name is given or it cannot be made.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrIOFactoryUtils;

public class DvrChunkInterceptorFactory
{
	public static IDvrChunkInterceptorDelegate createInstance(IDvrStreamStore store, String interceptorClass)
	{
		IDvrChunkInterceptorDelegate interceptor = DvrIOFactoryUtils.newInstance(interceptorClass, IDvrChunkInterceptorDelegate.class);
		if (interceptor != null)
			interceptor.init(store);
		return interceptor;
	}
}
