// Stands in for the charset helper of MINA 1.x that mina-core 1.1.7 lacks.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
