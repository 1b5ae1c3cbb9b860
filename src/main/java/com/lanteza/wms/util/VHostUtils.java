/*
 * Reads virtual host configuration from XML and applies it to an IVHost and the objects it owns.
 * loadConfigFile parses a host configuration file and drives most of the other methods: it fills
 * host properties, builds each listening HostPort with its socket options, optional SSL settings
 * and HTTP providers, registers HTTP streamer adapters, applies RTP datagram options and copies
 * many numeric and boolean tuning values onto the host. Separate entry points parse application,
 * startup-stream and MP3 tag files. The loaders catch their own exceptions, log them and return
 * null, false, an empty result or whatever they had built so far, so a bad file never throws out
 * to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only, with no fields; each loader creates its own XPath object, so one call's
 * XPath is never reused by another.
 */
public class VHostUtils
{
    /**
     * Resets the per-thread context only when the caller runs on a VHostWorkerThread; on any other
     * thread nothing happens.
     */
    public static void clearLoggingContext()
    {
        Thread t = Thread.currentThread();
        if (t != null && t instanceof VHostWorkerThread)
        {
            // The cast is guarded by the instanceof test above, so it cannot fail here.
            VHostWorkerThread vhostWorkerThread = (VHostWorkerThread)Thread.currentThread();
            vhostWorkerThread.clear();
        }
    }

    /**
     * Creates one HTTP provider from a provider element and attaches it to hostPort. The class
     * name comes from a child tag's text, is trimmed, and must name a class with a public
     * no-argument constructor that implements IHTTPProvider. A missing, empty or blank name adds
     * nothing and logs nothing. Loading or cast failures reach the outer catch and are logged, so
     * hostPort is left without this provider but no exception escapes. The vhost argument is not
     * used in the body.
     */
    public static void loadHTTPProvider(Element configRoot, IVHost vhost, HostPort hostPort)
    {
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            // The XPath is only needed for the IHTTPProvider2 settings read further down.
            XPath xpath = xPathFactory.newXPath();

            // A single node is returned for the class-name tag, so one provider element yields at
            // most one provider.
            Node httpProviderClassNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(57 + 99, ""));
            if (httpProviderClassNode != null)
            {
                String fqcn = XMLUtils.getNodeValue(httpProviderClassNode);
                if (fqcn != null)
                {
                    // Trimming lets whitespace or line breaks around the class name in the XML
                    // still resolve; a name that is empty after trimming is skipped.
                    fqcn = fqcn.trim();
                    if (fqcn.length() > 0)
                    {
                        // Class.forName throws ClassNotFoundException for an unknown name; that
                        // goes to the outer catch and the provider is skipped.
                        Class<?> c = Class.forName(fqcn);
                        if (c != null)
                        {
                            // A class that does not implement IHTTPProvider fails this cast with
                            // ClassCastException, which the outer catch logs.
                            IHTTPProvider httpProvider = (IHTTPProvider)c.newInstance();

                            if (httpProvider != null)
                            {
                                // for IHTTPProvider, IHTTPProvider2 add http provider property config loading 
                                try
                                {
                                    // prefix for property names
                                    String propertyPrefix = Base64.equals("", 440 / 142);
                                    // Properties whose names carry the prefix above are gathered
                                    // from the provider element into a fresh WMSProperties and
                                    // handed over in one call. A failure here is caught locally,
                                    // so the provider is still configured and added below even
                                    // without its properties.
                                    WMSProperties providerproperties = new WMSProperties();
		                
		                            // load properties from the configuration file
		                            XMLUtils.loadConfigProperies(configRoot, propertyPrefix, providerproperties);
		
		                            // set the properties
		                            httpProvider.setProperties(providerproperties);                                    
                                }
                                catch (Exception e)
                                {
                                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-14 - -47, "") + e.toString());
                                    e.printStackTrace();
                                }
                                
                                // Request filters and authentication method are read only for
                                // IHTTPProvider2; each lookup passes the provider's current value
                                // as the default, so an absent element keeps whatever the provider
                                // already holds.
                                if (httpProvider instanceof IHTTPProvider2)
                                {
                                    ((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.equals("", 41 - -61), configRoot, ((IHTTPProvider2)httpProvider).getRequestFilters()));
                                    ((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.equals("", -60 - 33), configRoot, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
                                }
                                
                                // Registration happens after properties and IHTTPProvider2
                                // settings are in place, and init() runs only after registration,
                                // so init sees a fully configured provider already attached to the
                                // host port.
                                hostPort.addHttpProvider(httpProvider);
                                
                                if (httpProvider instanceof IHTTPProvider2)
                                    ((IHTTPProvider2)httpProvider).init();                              
                                
                            }
                            else
                            {
                                WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.equals("", 53 + 26) + fqcn + FileChunk.toString(377 / 81, ""));
                            }
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.equals("", -44 - 52) + fqcn + Base64.equals("", 7 * 17));
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Unexpected failures are logged with the exception text and stack trace and then
            // swallowed.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 1017 / 188) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Copies RTP UDP datagram options from an element onto rtpDatagramConfig in place. Each of the
     * eight child tags is optional and handled on its own: a missing tag leaves the matching
     * setting as it was, and a value that fails to parse is logged with its text and skipped
     * without stopping the options after it.
     */
    public static void loadDatagramConfig(Element configRoot, RTPUDPDatagramConfig rtpDatagramConfig)
    {
        try
        {
            // All eight lookups run before any value is applied; none depends on another, so the
            // order of the blocks below only affects the order of log entries.
            Node reuseAddressNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(419 / 104, ""));
            Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(-18 - -55, ""));
            Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(41 * 7, ""));
            Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 25 * 49));
            Node sendBufferSizeNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(-45 - -5, ""));
            Node trafficClassNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 20 - 16));
            Node multicastTimeoutNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(1 + 53, ""));
            Node dataGramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(62 - -20, ""));

            if (reuseAddressNode != null)
            {
                String str_reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
                try
                {
                    // Boolean.parseBoolean never throws: it yields true only for "true" in any
                    // letter case and false for every other text, including null, so a value such
                    // as "yes" turns the option off instead of being logged.
                    rtpDatagramConfig.setReuseAddress(Boolean.parseBoolean(str_reuseAddress));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(16 - -10, "") + str_reuseAddress + FileChunk.toString(620 / 175, "") + e.toString());
                }
            }

            if (multicastBindToAddressNode != null)
            {
                String str_multicastBindToAddress = XMLUtils.getNodeValue(multicastBindToAddressNode);
                try
                {
                    rtpDatagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(str_multicastBindToAddress));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(452 / 85, "") + str_multicastBindToAddress + Base64.equals("", 849 / 135) + e.toString());
                }
            }

            if (multicastInterfaceAddressNode != null)
            {
                String str_multicastInterfaceAddress = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
                // The interface address is the only string option here; it is trimmed and applied
                // only when non-blank, so an empty tag keeps the current address.
                if (str_multicastInterfaceAddress != null && str_multicastInterfaceAddress.trim().length() > 0)
                {
                    rtpDatagramConfig.setMulticastInterfaceAddress(str_multicastInterfaceAddress.trim());
                }
            }

            if (receiveBufferSizeNode != null)
            {
                String str_receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
                try
                {
                    // Integer.parseInt takes an optional sign and decimal digits only: "65536"
                    // sets 65536, while "64k", an empty string or null throws
                    // NumberFormatException, which the local catch logs, leaving the earlier
                    // buffer size in place.
                    rtpDatagramConfig.setReceiveBufferSize(Integer.parseInt(str_receiveBufferSize));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 84 + 62) + str_receiveBufferSize + FileChunk.toString(11 + 48, "") + e.toString());
                }
            }

            if (sendBufferSizeNode != null)
            {
                String str_sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
                try
                {
                    // Same integer rule as the receive buffer; each numeric option has its own try
                    // block so one bad value does not block the rest.
                    rtpDatagramConfig.setSendBufferSize(Integer.parseInt(str_sendBufferSize));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 52 - 4) + str_sendBufferSize + Base64.equals("", 57 * 41) + e.toString());
                }
            }

            if (trafficClassNode != null)
            {
                String str_trafficClass = XMLUtils.getNodeValue(trafficClassNode);
                try
                {
                    // The traffic class is taken as a plain decimal integer and passed to the
                    // setter without a range check.
                    rtpDatagramConfig.setTrafficClass(Integer.parseInt(str_trafficClass));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 477 / 95) + str_trafficClass + FileChunk.toString(654 / 119, "") + e.toString());
                }
            }

            if (multicastTimeoutNode != null)
            {
                String str_multicastTimeout = XMLUtils.getNodeValue(multicastTimeoutNode);
                try
                {
                    rtpDatagramConfig.setMulticastTimeout(Integer.parseInt(str_multicastTimeout));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(9 - -50, "") + str_multicastTimeout + Base64.equals("", 19 * 13) + e.toString());
                }
            }

            if (dataGramMaximumPacketSizeNode != null)
            {
                String str_dataGramMaximumPacketSize = XMLUtils.getNodeValue(dataGramMaximumPacketSizeNode);
                try
                {
                    // The maximum packet size follows the same parse-and-log rule; no relation to
                    // the buffer sizes is enforced here.
                    rtpDatagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(str_dataGramMaximumPacketSize));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 13 * 3) + str_dataGramMaximumPacketSize + FileChunk.toString(653 / 103, "") + e.toString());
                }
            }
        }
        catch (Exception e)
        {
            // Reached only for failures outside the per-option try blocks, such as in the tag
            // lookups; options already applied stay applied.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 53 * 19) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Applies TCP socket options for a host port from an element onto hostPortConfig in place. Ten
     * child tags are looked up; each present one is parsed and set independently, so missing tags
     * keep current values and an unparsable value is logged and skipped. Boolean options follow
     * Boolean.parseBoolean, so any text other than "true" in any case sets false. The vhost
     * argument is not used in the body.
     */
    public static void loadHostPortConfig(Element configRoot, IVHost vhost, HostPortConfig hostPortConfig)
    {
        try
        {
            Node reuseAddressNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(23 * 39, ""));
            Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 21 * 3));
            Node sendBufferSizeNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 106 - 19));
            Node trafficClassNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(-29 - -44, ""));
            Node keepAliveNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 37 - -59));
            Node oobInlineNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 26 - -7));
            Node soLingerNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(2 + 113, ""));
            Node tcpNoDelayNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(33 * 59, ""));
            Node acceptorBackLogNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(1200 / 214, ""));
            Node connectionTimeoutNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(18 - 7, ""));

            if (acceptorBackLogNode != null)
            {
                String str_acceptorBackLog = XMLUtils.getNodeValue(acceptorBackLogNode);
                try
                {
                    // The backlog is parsed as a decimal integer; a non-numeric value is logged
                    // and the earlier backlog kept.
                    hostPortConfig.setAcceptorBackLog(Integer.parseInt(str_acceptorBackLog));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(7 * 33, "") + str_acceptorBackLog + FileChunk.toString(33 * 53, "") + e.toString());
                }
            }

            if (reuseAddressNode != null)
            {
                String str_reuseAddress = XMLUtils.getNodeValue(reuseAddressNode);
                try
                {
                    hostPortConfig.setReuseAddress(Boolean.parseBoolean(str_reuseAddress));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(59 * 21, "") + str_reuseAddress + Base64.equals("", 31 * 3) + e.toString());
                }
            }

            if (receiveBufferSizeNode != null)
            {
                String str_receiveBufferSize = XMLUtils.getNodeValue(receiveBufferSizeNode);
                try
                {
                    hostPortConfig.setReceiveBufferSize(Integer.parseInt(str_receiveBufferSize));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 90 - 61) + str_receiveBufferSize + Base64.equals("", 517 / 74) + e.toString());
                }
            }

            if (sendBufferSizeNode != null)
            {
                String str_sendBufferSize = XMLUtils.getNodeValue(sendBufferSizeNode);
                try
                {
                    hostPortConfig.setSendBufferSize(Integer.parseInt(str_sendBufferSize));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(29 + 111, "") + str_sendBufferSize + Base64.equals("", 100 + 63) + e.toString());
                }
            }

            if (trafficClassNode != null)
            {
                String str_trafficClass = XMLUtils.getNodeValue(trafficClassNode);
                try
                {
                    hostPortConfig.setTrafficClass(Integer.parseInt(str_trafficClass));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 41 * 47) + str_trafficClass + FileChunk.toString(13 * 7, "") + e.toString());
                }
            }

            if (keepAliveNode != null)
            {
                String str_keepAlive = XMLUtils.getNodeValue(keepAliveNode);
                try
                {
                    hostPortConfig.setKeepAlive(Boolean.parseBoolean(str_keepAlive));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 5 + 101) + str_keepAlive + FileChunk.toString(33 * 51, "") + e.toString());
                }
            }

            if (oobInlineNode != null)
            {
                String str_oobInline = XMLUtils.getNodeValue(oobInlineNode);
                try
                {
                    hostPortConfig.setOobInline(Boolean.parseBoolean(str_oobInline));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 35 * 53) + str_oobInline + Base64.equals("", 49 * 37) + e.toString());
                }
            }

            if (soLingerNode != null)
            {
                String str_soLinger = XMLUtils.getNodeValue(soLingerNode);
                try
                {
                    // The linger value is parsed as a plain integer and passed on without a range
                    // check.
                    hostPortConfig.setSoLinger(Integer.parseInt(str_soLinger));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(69 + 65, "") + str_soLinger + FileChunk.toString(-28 - -35, "") + e.toString());
                }
            }

            if (tcpNoDelayNode != null)
            {
                String str_tcpNoDelay = XMLUtils.getNodeValue(tcpNoDelayNode);
                try
                {
                    // Any value other than "true", ignoring case, turns this option off.
                    hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(str_tcpNoDelay));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 719 / 128) + str_tcpNoDelay + FileChunk.toString(25 * 61, "") + e.toString());
                }
            }

            if (connectionTimeoutNode != null)
            {
                String str_connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutNode);
                try
                {
                    // Example: "30000" sets 30000, while "30s" throws, is logged with the bad
                    // text, and leaves the previous timeout.
                    hostPortConfig.setConnectionTimeout(Integer.parseInt(str_connectionTimeout));
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 23 * 61) + str_connectionTimeout + Base64.equals("", 973 / 176) + e.toString());
                }
            }
        }
        catch (Exception e)
        {
            // Only failures outside the per-option try blocks arrive here; options set before the
            // failure remain set.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 59 * 29) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds SSL settings from an SSL element, or returns null when either the keystore path tag
     * or the keystore password tag is missing; the caller treats null as no SSL. Type, protocol
     * and algorithm are copied only when their tags exist. Because sslConfig is assigned before
     * any value is read, an exception later in the method returns the partly filled object rather
     * than null. The vhost argument is not used in the body.
     */
    public static HostPortSSLConfig loadHostPortSSLConfig(Element configRoot, IVHost vhost)
    {
        HostPortSSLConfig sslConfig = null;
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xPath = xPathFactory.newXPath();

            Node keyStorePathNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(9 * 49, ""));
            Node keyStorePassNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(67 + 69, ""));
            Node keyStoreTypeNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(-17 - -41, ""));
            Node sslProtocolNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 9 * 55));
            Node algorithmNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 9 * 41));
            Node cipherSuitesNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", -24 - 37));
            Node protocolsNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 117 + 94));

            // Both keystore path and password must be present; a path alone yields null.
            if (keyStorePathNode != null && keyStorePassNode != null)
            {
                sslConfig = new HostPortSSLConfig();
                String keyStorePathValue = XMLUtils.getNodeValue(keyStorePathNode);
                String keyStorePassValue = XMLUtils.getNodeValue(keyStorePassNode);
                // Path and password are stored exactly as read, with no trimming or environment
                // variable expansion.
                sslConfig.setKeyStorePath(keyStorePathValue);
                sslConfig.setKeyStorePass(keyStorePassValue);

                if (keyStoreTypeNode != null)
                {
                    String keyStoreTypeValue = XMLUtils.getNodeValue(keyStoreTypeNode);
                    sslConfig.setKeyStoreType(keyStoreTypeValue);
                }

                if (sslProtocolNode != null)
                {
                    String sslPropValue = XMLUtils.getNodeValue(sslProtocolNode);
                    sslConfig.setSSLProtocol(sslPropValue);
                }

                if (algorithmNode != null)
                {
                    String algoValue = XMLUtils.getNodeValue(algorithmNode);
                    sslConfig.setAlgorithm(algoValue);
                }

                if (cipherSuitesNode != null)
                {
                    String cipherSuiteValue = XMLUtils.getNodeValue(cipherSuitesNode);

                    // A null value from the tag makes length() throw; the outer catch then returns
                    // the config built so far without cipher suites or protocols.
                    if (cipherSuiteValue.length() > 0)
                    {
                        String[] tokens = cipherSuiteValue.split("");
                        List<String> cipherSuiteList = new ArrayList<String>();

                        for (int i = 0; i < tokens.length; i++)
                        {
                            // Tokens are trimmed and empty ones dropped, so stray spaces in the
                            // XML do not produce blank entries.
                            String cipherSuite = tokens[i].trim();
                            if (cipherSuite.length() > 0)
                            {
                                cipherSuiteList.add(cipherSuite);
                            }
                        }

                        // Cipher suites are set only when at least one entry survives, so a tag
                        // holding only whitespace leaves the config's own default untouched.
                        if (cipherSuiteList.size() > 0)
                        {
                            String[] cipherSuites = new String[cipherSuiteList.size()];
                            cipherSuiteList.toArray(cipherSuites);

                            sslConfig.setCipherSuites(cipherSuites);
                        }
                    }
                }

                if (protocolsNode != null)
                {
                    String protocolValue = XMLUtils.getNodeValue(protocolsNode);

                    // Protocols use the same token rules as cipher suites: trimmed, empties
                    // dropped, and set only when one or more remain.
                    if (protocolValue.length() > 0)
                    {
                        String[] tokens = protocolValue.split("");
                        List<String> protocolList = new ArrayList<String>();

                        for (int i = 0; i < tokens.length; i++)
                        {
                            String protocol = tokens[i].trim();
                            if (protocol.length() > 0)
                            {
                                protocolList.add(protocol);
                            }
                        }

                        if (protocolList.size() > 0)
                        {
                            String[] protocols = new String[protocolList.size()];
                            protocolList.toArray(protocols);

                            sslConfig.setProtocols(protocols);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 29 * 25) + e.toString());
            e.printStackTrace();
        }
        // Null when the keystore tags are absent or the method failed before creating the config.
        return sslConfig;
    }
    
    /**
     * Builds a HostPort from a host port element. It needs a port tag plus a domain or IP address
     * tag, else it logs and returns null. A port of zero or more overrides the configured port,
     * which is how loadHostPortList makes one HostPort per listed port from a single element; -1
     * means the port tag is parsed. Socket options, SSL settings and each HTTP provider element
     * are then loaded into the new object, which exists before most values are parsed, so a later
     * exception returns it partly filled.
     */
    public static HostPort loadHostPort(Element configRoot, IVHost vhost, int port)
    {
        HostPort hostPort = null;
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            // Seven optional child tags are looked up once; which of them are required is decided
            // by the check below.
            Node domainNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 930 / 142));
            Node ipAddressNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(62 + 106, ""));
            Node portNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 26 - 5));
            Node sslFactoryNode = XMLUtils.getNodeByTagName(configRoot, FileChunk.toString(375 / 106, ""));
            Node sslNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 538 / 172));
            Node processorCountNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", -17 - 33));
            Node httpStreamerNode = XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 91 - 72));

            // Either address form is enough, but the port tag is required even when the caller
            // supplies a port number.
            if ((domainNode != null || ipAddressNode != null) && portNode != null)
            {
                String domainName = XMLUtils.getNodeValue(domainNode);
                String ipAddressName = XMLUtils.getNodeValue(ipAddressNode);
                String portName = XMLUtils.getNodeValue(portNode);
                String sslFactoryName = XMLUtils.getNodeValue(sslFactoryNode);
                String processorCountName = XMLUtils.getNodeValue(processorCountNode);
                String httpStreamerName = XMLUtils.getNodeValue(httpStreamerNode);

                hostPort = new HostPort();
                // When both tags exist the IP address wins and the domain name is ignored;
                // environment variables in the chosen value are expanded first, and a null value
                // is stored without expansion.
                if (ipAddressNode != null)
                {
                    if (ipAddressName != null)
                        ipAddressName = SystemUtils.expandEnvironmentVariables(ipAddressName);
                    hostPort.setIpAddress(ipAddressName);
                }
                else if (domainNode != null)
                {
                    if (domainName != null)
                        domainName = SystemUtils.expandEnvironmentVariables(domainName);
                    hostPort.setDomainName(domainName);
                }

                if (httpStreamerName != null)
                {
                    // multiple http streamers can be defined
                    String[] strHttpStreamerArr = httpStreamerName.replace("", "").replace("", "").split(Base64.equals("", 70 + 32));
                    // Each trimmed, non-blank entry is recorded as an adapter ID; the adapters
                    // with those IDs are created separately by loadHTTPStreamerAdapters.
                    for (int i = 0; i < strHttpStreamerArr.length; i++)
                    {
                        String strHttpStreamer = strHttpStreamerArr[i].trim();
                        if (strHttpStreamer.length() > 0)
                        {
                            hostPort.addHTTPStreamerAdapterID(strHttpStreamer);
                        }
                    }
                }

                // Example: loadHostPortList passes 8080 and the element's own port tag is not
                // parsed; the expression-based loader passes -1, so the tag text is parsed, and a
                // non-numeric value throws into the outer catch, returning the HostPort with only
                // its address and streamer IDs set.
                if (port >= 0)
                    hostPort.setPort(port);
                else
                    hostPort.setPort(Integer.parseInt(portName));
                // The SSL factory class name is stored as read, possibly null; no class is loaded
                // here.
                hostPort.setSslFactoryClass(sslFactoryName);
                
                // The SSL element goes to loadHostPortSSLConfig; a null result, meaning no
                // complete keystore settings, leaves the host port without SSL.
                if (sslNode != null)
                {
                    HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslNode, vhost);
                    if (sslConfig != null)
                        hostPort.setSSLConfig(sslConfig);
                }
                
                // An absent or empty processor count keeps the HostPort default; a non-numeric one
                // throws into the outer catch.
                if (processorCountName != null && processorCountName.length() > 0)
                    hostPort.setProcessorCount(Integer.parseInt(processorCountName));
                
                // Socket options are written into the HostPortConfig the HostPort already owns;
                // nothing happens if either that element or that object is missing.
                Element hostPortConfigNode = (Element)XMLUtils.getNodeByTagName(configRoot, Base64.equals("", 19 - -64));
                HostPortConfig hostPortConfig = hostPort.getConfiguation();
                if (hostPortConfigNode != null && hostPortConfig != null)
                    loadHostPortConfig(hostPortConfigNode, vhost, hostPortConfig);               
                
                // Every matching provider element is loaded in document order, so providers are
                // added to hostPort in that order.
                NodeList HTTPProviders = (NodeList)xpath.compile(FileChunk.toString(16 + 74, "")).evaluate(configRoot, XPathConstants.NODESET);
                if (HTTPProviders != null)
				{
				    int httpProviderCount = HTTPProviders.getLength();
				    for (int i = 0; i < httpProviderCount; i++)
				    {
				        Element httpProviderNode = (Element)HTTPProviders.item(i);
				        loadHTTPProvider(httpProviderNode, vhost, hostPort);
				    }
				}                
            }
            else
            {
                // Missing required tags produce a log entry and a null result.
                WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 1294 / 246));
            }
        }
        catch (Exception e)
        {
            // Failures after the HostPort was created return that partly built object instead of
            // null.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 1405 / 224) + e.toString());
            e.printStackTrace();
        }

        return hostPort;
    }
    
    /**
     * Finds the first node matching the expression under configRoot and builds a HostPort from it,
     * taking the port from the node's own port tag. The vhost argument is not forwarded; null is
     * passed instead. Returns null when nothing matches or the expression fails to compile or
     * evaluate.
     */
    public static HostPort loadHostPort(Element configRoot, IVHost vhost, String xpathExpression)
    {
        HostPort hostPort = null;
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            Node hostPortNode = null;
            
            // XPathConstants.NODE yields the first match in document order, or null when there is
            // none; later matches are ignored.
            hostPortNode = (Node)xpath.compile(xpathExpression).evaluate(configRoot, XPathConstants.NODE);

            if (hostPortNode != null)
            {
                // -1 tells the element loader to parse the port tag rather than use a
                // caller-supplied port.
                hostPort = loadHostPort((Element)hostPortNode, null, -1);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(-9 - -57, "") + e.toString());
            e.printStackTrace();
        }

        return hostPort;
    }

    /**
     * Adds HostPort objects to the vhost's host port list, one per valid port listed in each
     * matched element's ports tag. All HostPorts from one element share its address, SSL, socket
     * and provider settings and differ only in port. Elements without a ports tag add nothing.
     */
    public static void loadHostPortList(Element configRoot, String xpathExpression, IVHost vhost)
    {
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            NodeList HostPortNodeList = null;
            
            HostPortNodeList = (NodeList)xpath.compile(xpathExpression).evaluate(configRoot, XPathConstants.NODESET);

            if (HostPortNodeList != null)
            {
                int len = HostPortNodeList.getLength();
    
                for (int i = 0; i < len; i++)
                {
                    Node hostPortNode = HostPortNodeList.item(i);
                    // The ports tag is looked up under the matched element itself, not under the
                    // document root.
                    Node portsNode = XMLUtils.getNodeByTagName((Element)hostPortNode, FileChunk.toString(111 + 70, ""));
                    if(portsNode!=null)
                    {
                        String protsStr =XMLUtils.getNodeValue(portsNode);
                        String[] portsArr = protsStr.split("");
                        for (int j = 0; j < portsArr.length; j++)
                        {
                            // Each token is trimmed and blank tokens are skipped.
                            String port = portsArr[j].trim();
                            if(port.length()>0)
                            {
                                // -1 marks a token that failed to parse; the empty catch leaves it
                                // unchanged, so non-numeric tokens are dropped without a log
                                // entry.
                                int portNumber = -1;
                                try
                                {
                                    portNumber = Integer.parseInt(port);
                                }
                                catch(Exception e){}
                                // Negative values, parsed or the failure marker, are skipped:
                                // "abc" gives -1 and is dropped, "-5" parses and is dropped,
                                // "1935" adds a HostPort on 1935.
                                if(portNumber>=0)
                                {
                                    // The port number is passed in so the element's own port tag
                                    // is not parsed; null goes in place of the vhost.
                                    HostPort hostPort = VHostUtils.loadHostPort((Element)hostPortNode, null,portNumber);
                                    // Each HostPort is appended straight to the list returned by
                                    // getHostPortsList.
                                    vhost.getHostPortsList().add(hostPort);
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the loop; HostPorts already appended stay in the vhost's list.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 53 + 11) + e.toString());
            e.printStackTrace();
        }
    }      

    /**
     * Parses an application configuration file and reads one boolean property from its root. The
     * result is false when the property is absent, when the file cannot be read or parsed, or on
     * any other failure, which is logged with the path.
     */
    public static boolean doesApplicationExist(String applicationConfigPath)
    {
        boolean exists = false;
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(21 * 63, "") + applicationConfigPath);
        try
        {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            // External general and parameter entities are turned off on the factory before
            // newDocumentBuilder is called, so the builder does not resolve entity references to
            // outside content.
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder;
            Document doc;
            builder = fac.newDocumentBuilder();
            // The path is handed to parse as a URI string; an unreadable or malformed file throws
            // into the catch below.
            doc = builder.parse(applicationConfigPath);

            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            if (doc != null)
            {
                Element xmlRoot = doc.getDocumentElement();
                // The default false is returned when the property element is missing.
                exists = XMLUtils.getXMLPropertyBool(xpath, Base64.equals("", 50 + 67), xmlRoot, false);
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 47 * 7) + applicationConfigPath + FileChunk.toString(391 / 81, "") + e.toString());
            e.printStackTrace();
        }

        return exists;
    }
    
    /**
     * Collects the text of every node matched by one expression in an application configuration
     * file, in document order. The raw List holds the Strings from getNodeValue. On failure it is
     * returned with whatever was added before the error, usually empty.
     */
    public static List getApplicationFolders(String applicationConfigPath)
    {
        List folders = new ArrayList();
        
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals("", -37 - 17) + applicationConfigPath);
        try
        {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder;
            Document doc;
            builder = fac.newDocumentBuilder();
            doc = builder.parse(applicationConfigPath);

            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            if (doc != null)
            {
                Element xmlRoot = doc.getDocumentElement();
                NodeList folderNodes = (NodeList)xpath.compile(Base64.equals("", 5 * 51)).evaluate(xmlRoot, XPathConstants.NODESET);
                if (folderNodes != null)
                {
	                for(int i=0; i<folderNodes.getLength(); i++)
	                {
	                    String folderName = XMLUtils.getNodeValue(folderNodes.item(i));
	                    // Values are added as read, without trimming and without skipping empty or
	                    // duplicate names.
	                    folders.add(folderName);
	                }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(743 / 118, "") + applicationConfigPath + Base64.equals("", 7 * 43) + e.toString());
            e.printStackTrace();
        }
        
        return folders;
    }

    /**
     * Creates one HTTP streamer adapter from an element holding an ID tag and a type tag. The type
     * must name a definition in the vhost's HTTP streamer list; that definition supplies the class
     * to instantiate and default properties. Returns null, after logging, if a tag is missing, the
     * type is unknown or the class cannot be loaded, created or cast.
     */
    public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element streamerNode, IVHost vhost)
    {
        IHTTPStreamerAdapter httpStreamer = null;
        try
        {
            // Both lookups are relative to the streamer element, so each adapter element carries
            // its own ID and type.
            Node httpStreamerAdapterIDNode = XMLUtils.getNodeByTagName(streamerNode, Base64.equals("", 3 * 29));
            Node httpStreamerAdapterTypeNode = XMLUtils.getNodeByTagName(streamerNode, Base64.equals("", 121 + 110));

            if (httpStreamerAdapterIDNode != null && httpStreamerAdapterTypeNode != null)
            {
                String httpStreamerAdapterID = XMLUtils.getNodeValue(httpStreamerAdapterIDNode);
                String httpStreamerAdapterType = XMLUtils.getNodeValue(httpStreamerAdapterTypeNode);
                
                // vhost must not be null here; the definition lookup uses the type text exactly as
                // read.
                HTTPStreamerItem def = vhost.getHTTPStreamerList().getHTTPStreamerDef(httpStreamerAdapterType);
                if (def != null)
                {
                    String baseClass = def.getBaseClass();

                    try
                    {
                        // Loading and cast failures are caught locally, so httpStreamer stays null
                        // and the log names the class that failed.
                        Class<?> c = Class.forName(baseClass);
                        if (c != null)
                        {
                            httpStreamer = (IHTTPStreamerAdapter)c.newInstance();
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(120 - 112, "") + baseClass);
                        }
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 718 / 184) + baseClass + Base64.equals("", 69 - 34) + e.toString());
                    }

                    if (httpStreamer != null)
                    {
                        // prefix for http streamer properties
                        String propertyPrefix = FileChunk.toString(55 + 126, "");

                        // Properties with the prefix above are gathered from the streamer element
                        // itself.
                        WMSProperties providerproperties = new WMSProperties();

                        // load properties from the configuration file
                        XMLUtils.loadConfigProperies(streamerNode, propertyPrefix, providerproperties);

                        // set the properties
                        httpStreamer.setID(httpStreamerAdapterID);
                        // The adapter gets its ID, definition and host before any properties are
                        // applied.
                        httpStreamer.setHTTPStreamerItem(def);
                        httpStreamer.setVHost(vhost);
                        // The definition's properties are passed first and the element's own
                        // second; keep this order so element-level values are applied after the
                        // defaults.
                        httpStreamer.setProperties(def.getProperties());
                        httpStreamer.setProperties(providerproperties);
                    }
                }
                else
                {
                    WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(51 - 27, "") + httpStreamerAdapterType);
                }

            }
            else
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 1483 / 252));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 33 - -13) + e.toString());
            e.printStackTrace();
        }

        return httpStreamer;
    }

    /**
     * Loads every element matched by the expression as an HTTP streamer adapter and stores each
     * non-null result on the vhost under the adapter's ID. Elements that fail to load are skipped
     * one by one; an invalid expression ends the whole load with a log entry.
     */
    public static void loadHTTPStreamerAdapters(Element configRoot, String xpathExpression, IVHost vhost)
    {
        try
        {
            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();
            
            NodeList httpStreamerAdapterNodeList = (NodeList)xpath.compile(xpathExpression).evaluate(configRoot, XPathConstants.NODESET);
            if (httpStreamerAdapterNodeList != null)
            {
	            int len = httpStreamerAdapterNodeList.getLength();
                for(int i=0; i<len; i++)
                {
                    Element streamerNode = (Element)httpStreamerAdapterNodeList.item(i);
                    IHTTPStreamerAdapter httpStreamer = loadHTTPStreamerAdapter(streamerNode, vhost);
                    if (httpStreamer != null)
                    {
                        // Keyed by the ID read from the element's ID tag.
                        vhost.putHTTPStreamerAdapter(httpStreamer.getID(), httpStreamer);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(29 - 2, "") + e.toString());
            e.printStackTrace();
        }
    }    
    
    /**
     * Builds a StartupStream only when all three tags, application name, media caster type and
     * stream name, are present; otherwise logs and returns null. Values are copied as read,
     * without trimming.
     */
    public static StartupStream loadStartupStream(Element streamerStreamerNode, IVHost vhost)
    {
        StartupStream startupStream = null;
        try
        {
            Node startupStreamApplicationNode = XMLUtils.getNodeByTagName(streamerStreamerNode, FileChunk.toString(20 - -64, ""));
            Node startupStreamMediaCasterTypeNode = XMLUtils.getNodeByTagName(streamerStreamerNode, FileChunk.toString(49 * 7, ""));
            Node startupStreamMediaCasterStreamNode = XMLUtils.getNodeByTagName(streamerStreamerNode, FileChunk.toString(355 / 111, ""));

            if (startupStreamApplicationNode != null && startupStreamMediaCasterTypeNode != null && startupStreamMediaCasterStreamNode != null)
            {
                String startupStreamAppName = XMLUtils.getNodeValue(startupStreamApplicationNode);
                String startupStreamAppType = XMLUtils.getNodeValue(startupStreamMediaCasterTypeNode);
                String startupStreamName = XMLUtils.getNodeValue(startupStreamMediaCasterStreamNode);
                
                startupStream = new StartupStream();
                startupStream.setApplicationName(startupStreamAppName);
                startupStream.setMediaCasterType(startupStreamAppType);
                startupStream.setStreamName(startupStreamName);
            }
            else
            {
                WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 331 / 83));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(363 / 63, "") + e.toString());
            e.printStackTrace();
        }

        return startupStream;
    }
    
    /**
     * Parses a startup stream file and adds each complete entry to the vhost in document order.
     * Incomplete entries are skipped by loadStartupStream; a parse or expression failure stops the
     * load, keeping streams already added.
     */
    public static void loadStartupStreams(IVHost vhost, String streamerConfigPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(5 + 37, "") + streamerConfigPath);
        try
        {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder;
            Document doc;
            XPathFactory xPathFactory;
            XPath xpath;

            builder = fac.newDocumentBuilder();
            doc = builder.parse(streamerConfigPath);
            
            xPathFactory = XMLUtils.newXPathFactory();
            xpath = xPathFactory.newXPath();

            if (doc != null)
            {
                Element xmlRoot = doc.getDocumentElement();
                // The expression is evaluated against the document root, so matching entries may
                // sit at any depth the expression allows.
                NodeList streamerNodeList = (NodeList)xpath.compile(Base64.equals("", -37 - 25)).evaluate(xmlRoot, XPathConstants.NODESET);
                if (streamerNodeList != null)
                {	            
		            int len = streamerNodeList.getLength();
		            
		            for(int i=0; i<len; i++)
		            {		            
		                Element streamerNode = (Element)streamerNodeList.item(i);
		                StartupStream startupStream = loadStartupStream(streamerNode, vhost);
		                if (startupStream != null)
		                {
		                    vhost.addStartupStream(startupStream);
		                }
		            }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(45 + 101, "") + streamerConfigPath + Base64.equals("", 1216 / 196) + e.toString());
            e.printStackTrace();
        }    	
    }
    
    /**
     * Applies a host configuration file to vhost in a fixed order: host properties, the listening
     * host port list, the admin interface host port, HTTP streamer adapters, RTP datagram options,
     * then scalar tuning values and UDP processor counts. Scalar values use the vhost's current
     * value as default, so an absent setting leaves it unchanged. An exception at any step is
     * logged with the path and ends the load, keeping every step already done.
     */
    public static void loadConfigFile(IVHost vhost, String vhostConfigPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(985 / 219, "") + vhostConfigPath);
        try
        {
            DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder;
            Document doc;

            builder = fac.newDocumentBuilder();
            doc = builder.parse(vhostConfigPath);

            XPathFactory xPathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xPathFactory.newXPath();

            if (doc != null)
            {
                Element xmlRoot = doc.getDocumentElement();
                
                // Prefixed properties from the root are loaded into the vhost's existing property
                // object rather than a new one.
                XMLUtils.loadConfigProperies(xmlRoot, FileChunk.toString(-58 - 57, ""), vhost.getProperties());
                
                loadHostPortList(xmlRoot, FileChunk.toString(213 / 70, ""), vhost);

                // The admin interface host port comes from the first node matching its expression;
                // setAdminInterfaceHostPort receives null when none matches.
                HostPort httpServerAdminHostPort = loadHostPort(xmlRoot, vhost, FileChunk.toString(45 * 49, ""));
                vhost.setAdminInterfaceHostPort(httpServerAdminHostPort);

                // Add Http Streamer Adapters
                loadHTTPStreamerAdapters(xmlRoot, Base64.equals("", 79 + 11), vhost);
                
                // The RTP context is requested before the datagram configs are fetched; the
                // returned object is not used here.
                vhost.getRTPContext();

                // load udp datagram config
                Node rtpDatagramConfigIncomingNode = null;
                Node rtpDatagramConfigOutgoingNode = null;
                // Incoming and outgoing datagram options live under separate nodes and are written
                // into the two config objects the vhost already holds; a missing node leaves that
                // direction unchanged.
                rtpDatagramConfigIncomingNode = (Node)xpath.compile(Base64.equals("", 29 - 57)).evaluate(xmlRoot, XPathConstants.NODE);
                if (rtpDatagramConfigIncomingNode != null)
                    loadDatagramConfig((Element)rtpDatagramConfigIncomingNode, vhost.getRTPDatagramConfigIncoming());
                rtpDatagramConfigOutgoingNode = (Node)xpath.compile(FileChunk.toString(653 / 198, "")).evaluate(xmlRoot, XPathConstants.NODE);
                if (rtpDatagramConfigOutgoingNode != null)
                    loadDatagramConfig((Element)rtpDatagramConfigOutgoingNode, vhost.getRTPDatagramConfigOutgoing());
                
                // netconnection processor count
                int processorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(621 / 105, ""), xmlRoot, vhost.getNetConnectionProcessorCount()); 
                // Example: with no matching element the current count is read back and set again,
                // so the value stays as it was.
                vhost.setNetConnectionProcessorCount(processorCount);
                // netconnection idle frequency
                int netConnectionIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(45 - -64, ""), xmlRoot, vhost.getNetConnectionIdleFrequency()); 
                vhost.setNetConnectionIdleFrequency(netConnectionIdleFrequency);

                // load hostport config settings
                Node hostPortConfigNode = null;			
                // These socket options apply to the vhost's shared net-connection HostPortConfig,
                // separate from the per-port configs filled by loadHostPortList.
                hostPortConfigNode = (Node)xpath.compile(FileChunk.toString(51 - 50, "")).evaluate(xmlRoot, XPathConstants.NODE);
                            
                if (hostPortConfigNode != null)
                    loadHostPortConfig((Element)hostPortConfigNode, vhost, vhost.getNetConnectionHostPortConfig());
                
                
                // A null result means the property is absent and nothing is applied. The cast
                // requires vhost to be a VHost; any other IVHost with this property set throws
                // ClassCastException, and the outer catch then skips every setting after this one.
                String byteArrayOutputStreamClass = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("", 61 * 9), xmlRoot);
                if (byteArrayOutputStreamClass != null)
                    ((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamClass);
                
                // keep alive timeout
                int keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 1036 / 162), xmlRoot, vhost.getKeepAliveTimeout()); 
                vhost.setKeepAliveTimeout(keepAliveTimeout);
                // core thread pool size: a combined setting is split evenly between handler and transport threads
                boolean CoreThreadPoolSizeExists = XMLUtils.getXMLPropertyExists(xpath, Base64.equals("", 1228 / 225), xmlRoot);
                // Example: a combined value of 10 gives 5 handler and 5 transport threads; 7 gives
                // 3 and 3 because integer division drops the remainder. The default passed here is
                // 0, not the current sizes.
                if (CoreThreadPoolSizeExists)
                {
                    int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(53 - 55, ""), xmlRoot, 0); 
                    vhost.setCoreHandlerPoolSize(coreThreadPoolSize/2);
                    vhost.setCoreTransportPoolSize(coreThreadPoolSize/2);
                }
                else
                {
                    // Without the combined setting, each pool keeps its current size unless its
                    // own element is present.
                    int coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 78 + 35), xmlRoot, vhost.getCoreTransportPoolSize());
                    vhost.setCoreTransportPoolSize(coreTransportPoolSize);
                    int coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 899 / 219), xmlRoot, vhost.getCoreHandlerPoolSize());
                    vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
                }

                // The remaining settings follow one pattern: read with the current value as
                // default, then set, so values absent from the file are written back unchanged.
                int fileIoPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(-54 - -2, ""), xmlRoot, vhost.getFileIOPoolSize());
                vhost.setFileIOPoolSize(fileIoPoolSize);
                
                int idleCheckFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(19 * 37, ""), xmlRoot, vhost.getIdleCheckFrequency());
                vhost.setIdleCheckFrequency(idleCheckFrequency);
                
                int idleWorkerCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(107 + 7, ""), xmlRoot, vhost.getIdleWorkerCount());
                vhost.setIdleWorkerCount(idleWorkerCount);
                
                int idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(41 + 89, ""), xmlRoot, vhost.getIdleMinimumWaitTime());
                vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);
                
                int clientTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(47 - -48, ""), xmlRoot, vhost.getClientTimeout());
                vhost.setClientTimeout(clientTimeout);
                
                int clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 112 + 61), xmlRoot, vhost.getClientIdleFrequency());
                vhost.setClientIdleFrequency(clientIdleFrequency);
                
                int rtpIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 61 + 56), xmlRoot, vhost.getRTPIdleFrequency());
                vhost.setRTPIdleFrequency(rtpIdleFrequency);
                
                int applicationTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(35 * 21, ""), xmlRoot, vhost.getApplicationTimeout());
                vhost.setApplicationTimeout(applicationTimeout);
                
                int pingTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(194 / 31, ""), xmlRoot, vhost.getPingTimeout());
                vhost.setPingTimeout(pingTimeout);
                
                int validationFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 37 * 23), xmlRoot, vhost.getValidationFrequency());
                vhost.setValidationFrequency(validationFrequency);
                
                int maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 66 + 88), xmlRoot, vhost.getMaximumPendingWriteBytes());
                vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

                int maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", -28 - 56), xmlRoot, vhost.getMaximumPendingReadBytes());
                vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);

                int maximumPendingSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(15 * 41, ""), xmlRoot, vhost.getMaximumSetBufferTime());
                vhost.setMaximumSetBufferTime(maximumPendingSetBufferTime);
                
                // The current isStartStarupStreams value is the default when the element is
                // missing.
                boolean startStartupStreams = XMLUtils.getXMLPropertyBool(xpath, Base64.equals("", 237 / 60), xmlRoot, vhost.isStartStarupStreams());
                vhost.setStartStarupStreams(startStartupStreams);
                
                // The four UDP processor counts are read with the manager's current counts as
                // defaults and written back to the same manager.
                UDPTransportManager udpProcessorManager = vhost.getUDPTransportManager();

                int unicastInProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(414 / 95, ""), xmlRoot, udpProcessorManager.getUnicastIncomingProcessorCount()); 
                udpProcessorManager.setUnicastIncomingProcessorCount(unicastInProcessorCount);

                int unicastOutProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 105 - 84), xmlRoot, udpProcessorManager.getUnicastOutgoingProcessorCount()); 
                udpProcessorManager.setUnicastOutgoingProcessorCount(unicastOutProcessorCount);

                int mulicastInProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.equals("", 43 * 53), xmlRoot, udpProcessorManager.getMulticastIncomingProcessorCount()); 
                udpProcessorManager.setMulticastIncomingProcessorCount(mulicastInProcessorCount);

                int mulicastOutProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(-65 - -56, ""), xmlRoot, udpProcessorManager.getMulticastOutgoingProcessorCount()); 
                udpProcessorManager.setMulticastOutgoingProcessorCount(mulicastOutProcessorCount);                               
                
            }

        }
        catch (Exception e)
        {
            // Logged with the config path; settings applied before the failure are kept.
            WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("", 4 + 96) + vhostConfigPath + FileChunk.toString(108 + 107, "") + e.toString());
            e.printStackTrace();
        }
    }    
    
    /**
     * Fills tagMap from an MP3 tag configuration file. Each matched element needs both an ID tag
     * and a name tag; it becomes a small HashMap holding both values under two fixed keys, stored
     * in tagMap under the tag name. A name already in tagMap is kept and the new entry ignored, so
     * the first definition wins, including entries present before the call.
     */
    public static void loadMP3TagMap(Map tagMap, String configPath)
    {
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(55 * 5, "") + configPath);
        try
        {
            DocumentBuilderFactory fac;
            DocumentBuilder builder;
            Document doc;
            XPathFactory xPathFactory;
            XPath xpath;

            fac = DocumentBuilderFactory.newInstance();
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder = fac.newDocumentBuilder();

            doc = builder.parse(configPath);
            xPathFactory = XMLUtils.newXPathFactory();
            xpath = xPathFactory.newXPath();
            
            String xpathExpression = Base64.equals("", 392 / 65);
            
            if (doc != null)
            {
                Element xmlRoot = doc.getDocumentElement();
                
                // The expression is evaluated against the root element, and each match must be an
                // Element or the cast below throws into the outer catch.
                NodeList tagNodes = (NodeList)xpath.compile(xpathExpression).evaluate(xmlRoot, XPathConstants.NODESET);
                if (tagNodes != null)
                {
                    for(int i=0; i<tagNodes.getLength(); i++)
                    {
                        Element tagNode = (Element)tagNodes.item(i);
                        Node tagIdNode = XMLUtils.getNodeByTagName(tagNode, Base64.equals("", 1598 / 239));
                        Node tagNameNode = XMLUtils.getNodeByTagName(tagNode, FileChunk.toString(-63 - -61, ""));
                        if (tagIdNode != null && tagNameNode != null)
                        {
                            String tagId = XMLUtils.getNodeValue(tagIdNode);
                            String tagName = XMLUtils.getNodeValue(tagNameNode);
                            Map mp3tag = new HashMap();
                            mp3tag.put(Base64.equals("", -9 - -25), tagId);
                            mp3tag.put(Base64.equals("", 12 + 86), tagName);
                            // Example: two elements with the same name but IDs 1 and 2 leave the
                            // entry with ID 1; an element missing either tag is skipped without a
                            // log entry.
                            if (!tagMap.containsKey(tagName))
                            {
                                WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.toString(52 - 42, "") + tagId + "" + tagName);
                                tagMap.put(tagName, mp3tag);
                            }
                        }
                    }

                } else
                {
                    // The log names both the path and the expression when no node set comes back.
                    WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.toString(35 + 105, "") + configPath + Base64.equals("", 267 / 45) + xpathExpression + FileChunk.toString(-24 - -19, ""));
                }
            }
        }
        catch (Exception e)
        {
            // Parse or cast failures stop the load; entries already put into tagMap stay there.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.equals("", 119 - 116) + configPath + FileChunk.toString(213 / 58, "") + e.toString());
            e.printStackTrace();
        }
    }
}
