package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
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

	// getStreamLength with a playlist answers the duration of each entry in turn
	// (reader registered under the blank stream extension, as in FilePlayTest)
	@Test
	public void streamLengthOfAPlaylistIsPerEntry() throws Exception
	{
		File storage = Files.createTempDirectory("b5len").toFile();
		for (int n = 1; n <= 2; n++)
		{
			FileOutputStream fos = new FileOutputStream(new File(storage, n + ".mp3"));
			// 10 * n MPEG-1 layer 3 frames of 26.12 ms
			for (int i = 0; i < 10 * n; i++)
				fos.write(java.util.Arrays.copyOf(new byte[] {(byte)0xFF, (byte)0xFB, (byte)0x90, 0}, 417));
			fos.close();
		}
		new Server();
		VHost vhost = new VHost("b5len");
		MediaReaderItem mp3 = new MediaReaderItem("", MediaReaderMP3.class.getName());
		mp3.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", mp3);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());
		Client client = new Client(vhost, 1);
		client.init(appInstance);
		AMFDataMixedArray playList = new AMFDataMixedArray();
		playList.put("0", "1");
		playList.put("1", "2");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new com.lanteza.wms.amf.AMFDataItem());
		params.add(playList);
		ModuleCore.getStreamLength(client, new RequestFunction(), params);
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		client.getRespFunctions().output(out, 65536);
		byte[] b = out.toByteArray();
		AMFDataArray durations = (AMFDataArray)new AMFDataList(b, 12, b.length - 12).get(3);
		assertEquals(0.261, (Double)durations.get(0).getValue(), 0.01);
		assertEquals(0.522, (Double)durations.get(1).getValue(), 0.01);
	}
}
