package com.lanteza.wms.plugin.test.serverlistener;

import com.lanteza.wms.module.ServerListenerStreamDemoPublisher;

/**
 * Server listener that publishes the demo streams of its configuration into live streams when the server starts;
 * the transcoder's stream utilities log their demo publishing under this class.
 */
public class ServerListenerWebMDemoPublisher extends ServerListenerStreamDemoPublisher
{
}
