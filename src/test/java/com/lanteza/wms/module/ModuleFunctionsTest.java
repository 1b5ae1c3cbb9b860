package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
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

	// job 3: a client call goes to the module registered last under that name; invokePrevious chains
	// to the one before; unknown names are not handled; a failing handler does not reach the caller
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
		assertEquals(1, functions.getIndex("echo", second));

		assertFalse(functions.invoke("missing", null, null, params));
		assertTrue(functions.invoke("fail", null, null, params));
	}
}
