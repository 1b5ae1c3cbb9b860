package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ModuleFunctionsTest
{
	public static class EchoModule
	{
		List<String> calls = new ArrayList<String>();
		ModuleFunctions functions = null;
		String tag = null;

		EchoModule(String tag, ModuleFunctions functions)
		{
			this.tag = tag;
			this.functions = functions;
		}

		public void echo(IClient client, RequestFunction function, AMFDataList params)
		{
			calls.add(tag + params.size());
			// a module may hand the call on to the module registered before it
			functions.invokePrevious("echo", this, client, function, params);
		}

		public void fail(IClient client, RequestFunction function, AMFDataList params)
		{
			throw new IllegalStateException("handler failure");
		}
	}

	private static ModuleFunction bind(EchoModule module, String name) throws Exception
	{
		return new ModuleFunction(EchoModule.class, EchoModule.class.getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class), name, module);
	}

	// an invoke message from a connected client (AMF0 command, type 20) is read from its bytes
	// and handed to the module function of its application instance; a call the server makes on the
	// client gets a result id, and the client's result under that id reaches the caller once
	@Test
	public void clientInvokeReachesModuleAndCallResultReturns() throws Exception
	{
		new Server();
		VHost vhost = new VHost("b3test");
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		Client client = new Client(vhost, 1);
		client.init(appInstance);
		client.setIsConnected(true);
		EchoModule module = new EchoModule("m", appInstance.getModFunctions());
		appInstance.getModFunctions().add("echo", bind(module, "echo"));

		AMFDataList invoke = new AMFDataList();
		invoke.add("echo");
		invoke.add(2.0);
		invoke.add(new com.lanteza.wms.amf.AMFDataItem());
		invoke.add("hello");
		byte[] body = invoke.serialize();
		RequestFunction function = new RequestFunction();
		function.setType(20);
		function.setSize(body.length);
		function.addData(body, 0, body.length);
		RequestProcessFunctions.processFunctions(vhost, client, Collections.singletonList(function));
		assertEquals("[m4]", module.calls.toString());

		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		client.call("ask", new IModuleCallResult()
		{
			public void onResult(IClient client, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		}, "question");
		assertTrue(client.getRespFunctions().isPending());
		AMFDataList result = new AMFDataList();
		result.add("_result");
		result.add((double)ClientCallResults.RESULTINDEX_SERVER2CLIENT);
		client.getCallResults().handleResult(client, function, result);
		client.getCallResults().handleResult(client, function, result);
		assertEquals(1, results.size());
	}

	// a boolean false as the fourth connect parameter keeps the bandwidth check off
	@Test
	public void flvPlaybackConnectWithFalseSkipsBandwidthCheck() throws Exception
	{
		new Server();
		Client client = new Client(new VHost("b4flv"), 1);
		AMFDataList params = new AMFDataList();
		params.add("connect");
		params.add(1.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add(false);
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		module.onConnect(client, null, params);
		module.onConnectAccept(client);
		assertFalse(client.getRespFunctions().isPending());
	}

	// the module registered last under a name takes the call; invokePrevious chains to the one
	// before; unknown names are not handled; a failing handler does not reach the caller
	@Test
	public void dispatchesToLastModuleAndChains() throws Exception
	{
		ModuleFunctions functions = new ModuleFunctions();
		EchoModule first = new EchoModule("a", functions);
		EchoModule second = new EchoModule("b", functions);
		functions.add("echo", bind(first, "echo"));
		functions.add("echo", bind(second, "echo"));
		functions.add("fail", bind(first, "fail"));

		AMFDataList params = new AMFDataList();
		assertTrue(functions.invoke("echo", null, null, params));
		assertEquals("[b0]", second.calls.toString());
		assertEquals("[a0]", first.calls.toString());

		assertFalse(functions.invoke("missing", null, null, params));
		assertTrue(functions.invoke("fail", null, null, params));
	}
}
