/*
 * Decides from a list of simple start-or-end affix filters whether this HTTP provider serves a
 * request, and optionally delegates HTTP authentication. setRequestFilters only stores the raw
 * filter string; init must run afterwards so that parseFilters turns it into QuickFilter objects,
 * because canHandle and getPath consult only that parsed list. onBind asks AuthenticationFactory
 * for a handler for authenticationMethod and keeps it only if it implements
 * IAuthenticateHTTPProvider. doHTTPAuthentication then uses that handler, or lets the request
 * through when none was kept.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2
{
	/**
	 * setProperties merges into this instance with putAll, so earlier entries survive unless a
	 * later call overwrites the same key.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Filled only by parseFilters; the order matters because getPath strips using the first filter
	 * that matches.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;	
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	/**
	 * The default method name can be replaced through setAuthenticationMethod, but only a change
	 * made before onBind affects which handler is created.
	 */
	protected String authenticationMethod = Base64.equals("",262/75);

	public HTTProvider2Base()
	{
	}

	/**
	 * parseFilters appends without clearing the list, so a second init adds every filter again;
	 * matching still works because a single matching filter is enough.
	 */
	public void init()
	{
        // parse the filter into individuals
    	parseFilters();
	}

	/**
	 * A null filter string leaves the list empty, and pieces that are empty after trimming are
	 * dropped, so stray separators or spaces add no filter.
	 */
	private final void parseFilters()
	{
	    if(requestFilters != null) 
	    {
	        String[] filterList = requestFilters.split(Base64.equals("",63+26));
	        
	        for(int i=0;i<filterList.length;i++)
	        {
	            String f = filterList[i].trim();
	            if(f.length() > 0)
	            {
	                filters.add(new QuickFilter(f));
	            }
	        }
	    }
	}

	/**
	 * Returns at the first matching filter; with an empty filter list no name is ever accepted.
	 */
	public boolean canHandle(String streamName)
	{
        // ignore everything from the separator on
        int arOffset = streamName.indexOf("");
        // Only the part before the separator is tested against the filters.
        if (arOffset >= 0)
        	streamName = streamName.substring(0, arOffset);

        Iterator<QuickFilter> iterator = filters.iterator();
        while(iterator.hasNext()) 
        {
        	QuickFilter filter = iterator.next();
        	if(filter.matches(streamName))
        		return true;
        }

		return false;
	}

    /**
     * A missing header becomes an empty path rather than null, so callers and the filters never
     * see null.
     */
    public String getPath(IHTTPRequest req, boolean strip)
    {
    	String path = req.getHeader(Base64.equals("",-47-44));
    	if (path == null)
    		path = "";
    	if(strip)
    	{
            Iterator<QuickFilter> iterator = filters.iterator();
            while(iterator.hasNext()) 
            {
            	QuickFilter filter = iterator.next();
            	// Only the first matching filter strips its affix; any later filters are not
            	// tried, even if they would match the shortened path.
            	if(filter.matches(path))
            	{
            		path = filter.removeMatch(path);
            		break;
            	}
            }			
    	}
    	
    	return path;
    }

    public void setRequestFilters(String requestFilters)
    {
    	this.requestFilters = requestFilters;
    }

    public String getRequestFilters()
    {
    	return requestFilters;
    }

    public void setProperties(WMSProperties properties)
    {
    	this.properties.putAll(properties);
    }

	/**
	 * If the created handler does not implement the HTTP-provider interface, the field keeps
	 * whatever a previous bind left there, possibly null.
	 */
	public void onBind(IVHost vhost, HostPort hostPort)
    {
		IAuthenticate authenticate = AuthenticationFactory.createInstance(vhost,authenticationMethod);
		if(authenticate instanceof IAuthenticateHTTPProvider)
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticate;
    }

    public void onUnbind(IVHost vhost, HostPort hostPort)
    {
    }

    /**
     * Classifies its pattern once in the constructor and keeps the affix, which is the pattern
     * minus its leading or trailing marker character; a pattern of no known form is logged and
     * stays FILTER_UNKNOWN, which never matches.
     */
    class QuickFilter
    {
        public static final int FILTER_UNKNOWN	  = -1;
        public static final int FILTER_STARTSWITH = 1;
        public static final int FILTER_ENDSWITH   = 2;
        public static final int FILTER_REGEX	  = 3;
        public static final int FILTER_MATCHALL	  = 4;
        
        private String	pattern	 = null;
        private String  affix    = null;
        private int 	kind = FILTER_UNKNOWN;
    	
        public QuickFilter(String pattern)
        {
        	this.pattern = pattern;
        	
        	if(pattern.equals(""))
        		kind = FILTER_MATCHALL;
        	else if(pattern.startsWith(""))
        	{
        		// The marker is at the front, so the rest of the pattern must end the input.
        		kind = FILTER_ENDSWITH;
        		affix = this.pattern.substring(1);
        	}
        	else if(pattern.endsWith(""))
        	{
        		// The marker is at the end, so the rest of the pattern must begin the input.
        		kind = FILTER_STARTSWITH;
        		affix = this.pattern.substring(0,this.pattern.length()-1);
        	}
        	else
        	{
        		WMSLogger logger = WMSLoggerFactory.getLogger(HTTProvider2Base.class);
        		logger.warn(FileChunk.toString(127+105,"")+pattern);
        	}
        }
        
        final boolean matches(String input)
        {
            switch(kind)
            {
            case FILTER_STARTSWITH:
            	return input.startsWith(affix);
            case FILTER_ENDSWITH:
            	return input.endsWith(affix);
            case FILTER_MATCHALL:
            	return true;	
            case FILTER_UNKNOWN:
            default:
            	return false;
            }
        }
        
        /**
         * Expects matches(input) to be true first; otherwise it would cut characters that are not
         * the affix, or throw when the input is shorter than the affix.
         */
        final String removeMatch(String input)
        {
            switch(kind)
            {
            case FILTER_STARTSWITH:
            	return input.substring(affix.length());
            case FILTER_ENDSWITH:
            	return input.substring(0,input.length()-affix.length());
            case FILTER_UNKNOWN:
            	break;
            case FILTER_REGEX:
            	break;
            case FILTER_MATCHALL:
            	break;
            }
            return input;
        }
    }

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	/**
	 * Returns true when no HTTP-provider handler was bound; otherwise the handler's answer
	 * decides, and it receives the response object.
	 */
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if(authenticateHTTPProviderHandler != null)
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost,req,resp);
		return true;
	}

 }
