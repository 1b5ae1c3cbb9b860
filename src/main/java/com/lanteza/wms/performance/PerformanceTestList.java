package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

/**
 * The configured performance tests by name, in the order they were loaded.
 */
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	/**
	 * In a LinkedHashMap, putting a name again keeps its first position in the order.
	 */
	private static final long serialVersionUID = 1L;
}
