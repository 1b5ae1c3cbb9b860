package com.lanteza.wms.drm.module.buydrm;

import java.util.List;

/**
 * A stream name map entry that matched: its pattern, its alias (key ID, content ID and media ID
 * settings) and what each wildcard of the pattern matched.
 */
public class BuyDRMStreamNameMapMatch
{
	public String pattern = null;
	public String alias = null;
	/**
	 * Null for an exact match; for a wildcard match, one entry per '*'.
	 */
	public List<String> wildcardMatches = null;
}
