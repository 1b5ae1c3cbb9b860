package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A repeater item as sent from origin to edge; the same message form as the DVR repeater's.
 */
public class CupertinoRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
