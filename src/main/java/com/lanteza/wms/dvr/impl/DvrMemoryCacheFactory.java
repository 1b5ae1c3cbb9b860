/*
 * Builds a chunk memory cache by reflection from a class name, then initialises it with the stream
 * store. Every failure ends in a null return: an unknown class, a class that cannot be
 * instantiated, or one that does not implement IDvrChunkMemoryCache. Callers must therefore handle
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory {

	// Use this to easily get the logging classname in log statements.
    private static final Class<DvrMemoryCacheFactory> loggingClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore store, String className) {

		IDvrChunkMemoryCache cache = null;

		try {
			// This needs a public no-argument constructor. Any exception raised here or inside
			// init is logged, its stack trace is printed, and cache stays null.
			Object obj =  Class.forName(className).newInstance();

			if (!(obj instanceof IDvrChunkMemoryCache)) {
				WMSLoggerFactory.getLogger(loggingClass).error(Base64.equals("", 786 / 130) + className + FileChunk.toString(11 - -5, ""));				
				obj = null;
			}

			// obj was nulled above when it had the wrong type, so this cast cannot fail and init
			// is skipped.
			cache = (IDvrChunkMemoryCache) obj;
			if (cache != null) {

				cache.init(store);
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.toString(63 + 101, "") + e.toString());
			e.printStackTrace();
		}

		return cache;

	}

}
