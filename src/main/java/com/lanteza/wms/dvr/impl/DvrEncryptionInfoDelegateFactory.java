package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.io.DvrIOFactoryUtils;

public class DvrEncryptionInfoDelegateFactory
{
	/**
	 * @return the named delegate, or the default delegate when the class cannot be made
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClass)
	{
		DvrBaseEncryptionInfoDelegate delegate = DvrIOFactoryUtils.newInstance(delegateClass, DvrBaseEncryptionInfoDelegate.class);
		// Never null: a blank, unknown or wrong-type class name falls back to the base delegate.
		return delegate == null ? new DvrBaseEncryptionInfoDelegate() : delegate;
	}
}
