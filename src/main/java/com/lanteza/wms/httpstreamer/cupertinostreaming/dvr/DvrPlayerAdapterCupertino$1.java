/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

class DvrPlayerAdapterCupertino$1 {
}
