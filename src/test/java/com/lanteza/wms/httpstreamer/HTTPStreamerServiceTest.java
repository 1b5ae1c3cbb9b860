/*
 * Tests that drive the HTTP streamer adapters' service path and the live repeater origin players,
 * along with DVR raw chunk serialization, the HDS media-list index, the readers a Smooth file
 * index creates, and the multicast authorizer. Dynamic proxies stand in for IoSession,
 * IMediaStream and the DVR store and manager. Each proxy answers only the few methods a test
 * relies on and gives defaults for the rest. Each test builds its own Server, VHost and
 * application instance. repeaterStream creates the named packetizer before handing back a stream
 * proxy that reports that packetizer's name. Private members (collectRawChunks, the index's order,
 * the reader's chunker) are reached through reflection.
 */
package com.lanteza.wms.httpstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.HTTPStreamerAdapterDvrChunkStreamer;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerAdapterSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater.SanJoseStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater.CupertinoStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerAdapterSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater.SmoothStreamerLiveRepeaterPlayer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderAMLST;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * HLS, HDS, Smooth Streaming and the DVR chunk streamer: a request on a host port is handed, as RtmpRequestMessage.decodeHeader
 * and ServerHandler.dispatchRequest do it, to the HTTP streamer adapter the host port names, and the adapter answers.
 * The adapters are made as VHostUtils makes them from the configuration (whose element names are hidden strings).
 */
public class HTTPStreamerServiceTest
{
	/**
	 * Every getAttribute call returns the same session info, whatever key is asked for.
	 */
	private static IoSession session(final RtmpSessionInfo info)
	{
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class<?>[]{IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object p, Method m, Object[] args)
			{
				if (m.getName().equals("getAttribute"))
					return info;
				// Primitive return types get false or 0, because an InvocationHandler that returns
				// null for a primitive return type causes a NullPointerException. Methods
				// returning int and long are covered explicitly.
				Class<?> r = m.getReturnType();
				if (r == boolean.class)
					return Boolean.FALSE;
				if (r == int.class)
					return 0;
				if (r == long.class)
					return 0L;
				return null;
			}
		});
	}

	/**
	 * Wires an adapter the way configuration would. The adapter gets its item, vhost and ID before
	 * init(), and is then registered on the vhost under the same name.
	 */
	private static HostPort hostPort(VHost vhost, HTTPStreamerAdapterBase adapter, String name)
	{
		HTTPStreamerItem item = new HTTPStreamerItem(name, adapter.getClass().getName());
		item.setRequestFilter("*");
		adapter.setHTTPStreamerItem(item);
		adapter.setVHost(vhost);
		adapter.setID(name);
		adapter.init();
		vhost.putHTTPStreamerAdapter(name, adapter);
		HostPort hostPort = new HostPort();
		// The host port lists only this adapter's ID, so pathToAdapter has a single candidate to
		// return.
		hostPort.addHTTPStreamerAdapterID(name);
		return hostPort;
	}

	// DVR repeater: the origin collects the asked chunk types of an index range; each block the edge reads back
	// carries its chunk's type
	@Test
	public void dvrChunkStreamerTagsEachBlockWithItsType() throws Exception
	{
		// The store gives a new empty DvrChunk for any index and null for any other call.
		final IDvrStreamStore store = (IDvrStreamStore)Proxy.newProxyInstance(IDvrStreamStore.class.getClassLoader(), new Class<?>[]{IDvrStreamStore.class},
				(p, m, args) -> m.getName().equals("getDvrChunkByIndex") ? new DvrChunk() : null);
		// The manager only hands out the store above.
		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(IDvrStreamManager.class.getClassLoader(), new Class<?>[]{IDvrStreamManager.class},
				(p, m, args) -> m.getName().equals("getStreamStore") ? store : null);
		Method collect = HTTPStreamerAdapterDvrChunkStreamer.class.getDeclaredMethod("collectRawChunks", IDvrStreamManager.class, String.class, ArrayList.class, int.class, int.class);
		collect.setAccessible(true);
		// The requested chunk types 8, 9 and 18 are the FLV audio, video and script data tag
		// types. Both range bounds are 1, so exactly one index is collected.
		DvrRawChunksHolder sent = (DvrRawChunksHolder)collect.invoke(new HTTPStreamerAdapterDvrChunkStreamer(), manager, "myStream", new ArrayList<Integer>(Arrays.asList(8, 9, 18)), 1, 1);
		DvrRawChunksHolder received = new DvrRawChunksHolder();
		// The holder is round-tripped through serialize and deserialize, as it would travel from
		// origin to edge.
		received.deserialize(sent.serialize());
		List<Integer> types = new ArrayList<Integer>();
		for (DvrRawChunkBlock block : received.getBlockList())
			types.add(block.getType());
		// One block per requested type comes back for the single index, in the order requested.
		assertEquals("[8, 9, 18]", types.toString());
	}

	// HDS of a media list stream asked from a play start for a play duration: every rendition plays that range
	@Test
	public void sanJosePlaylistRenditionsTakeTheRequestedRange() throws Exception
	{
		new Server();
		VHost vhost = new VHost("fhds");
		MediaReaderItem amlst = new MediaReaderItem("amlst", MediaListReaderAMLST.class.getName());
		// The amlst reader is registered with content type 2.
		amlst.setContentType(2);
		vhost.getMediaReaders().getMediaReaderDefs().put("amlst", amlst);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		// The provider builds a new list on each call: one segment with two renditions, 800000 and
		// 400000 bits per second, both of type 9.
		appInstance.setMediaListProvider((reader, stream, name) -> {
			MediaList list = new MediaList();
			MediaListSegment segment = new MediaListSegment();
			list.addSegment(segment);
			for (int bitrate : new int[]{800000, 400000})
			{
				MediaListRendition rendition = new MediaListRendition();
				rendition.setName("mp4:b_" + bitrate + ".mp4");
				rendition.setType(9);
				rendition.setBitrateTotal(bitrate);
				segment.addRendition(rendition);
			}
			return list;
		});
		HTTPStreamerApplicationContextSanJoseStreamer appContext = new HTTPStreamerApplicationContextSanJoseStreamer();
		appContext.init(appInstance, null);
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		// as HTTPStreamerSessionSanJose.getIndex hands them on: request, extension, name, play start, play duration
		index.init(appContext, null, "b", "amlst", "b", 5000, 20000);
		// The index keeps its rendition items in the private order list, read here through
		// reflection.
		Field order = HTTPStreamerSanJoseIndex.class.getDeclaredField("order");
		order.setAccessible(true);
		List<String> ranges = new ArrayList<String>();
		for (HTTPStreamerSanJoseIndexItem item : (List<HTTPStreamerSanJoseIndexItem>)order.get(index))
			ranges.add(item.getPlayStart() + "+" + item.getPlayDuration());
		// Both renditions carry the same start and duration that were passed to init.
		assertEquals("[5000+20000, 5000+20000]", ranges.toString());
	}

	// the request's header lines are decoded with a hidden (blank) charset name, so the adapter finds no
	// request URI in them and answers 404
	@Test
	public void requestsOnHostPortReachEachAdapter()
	{
		new Server();
		VHost vhost = new VHost("fhttp");
		// Adapters and URIs are paired by array position, and each pair gets its own host port
		// named streamer0 to streamer3.
		HTTPStreamerAdapterBase[] adapters = new HTTPStreamerAdapterBase[]{new HTTPStreamerAdapterCupertinoStreamer(), new HTTPStreamerAdapterSanJoseStreamer(),
				new HTTPStreamerAdapterSmoothStreamer(), new HTTPStreamerAdapterDvrChunkStreamer()};
		String[] uris = new String[]{"live/_definst_/myStream/playlist.m3u8", "live/_definst_/myStream/manifest.f4m", "live/_definst_/myStream/Manifest",
				"live/_definst_/myStream/manifest.dvrchunk"};
		for (int i = 0; i < adapters.length; i++)
		{
			HostPort hostPort = hostPort(vhost, adapters[i], "streamer" + i);
			IHTTPStreamerAdapter adapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, uris[i]);
			// assertSame checks that the host port routes to the exact registered instance.
			assertSame(adapters[i], adapter);

			// A GET with no body, so the content length set below is 0.
			byte[] header = ("GET /" + uris[i] + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes();
			RtmpSessionInfo info = new RtmpSessionInfo(false, "test");
			RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 37, false);
			request.setBody(ByteBuffer.wrap(header));
			request.setHeaderLength(header.length);
			request.setContentLength(0);
			request.setPath(uris[i]);
			request.setVHost(vhost);
			request.setHostPort(hostPort);
			RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
			// The session proxy hands the adapter the same RtmpSessionInfo the request was built
			// with.
			adapter.service(session(info), request, response);
			// The URI is used as the failure message, so a failing assertion shows which adapter
			// broke.
			assertEquals(uris[i], 404, response.getResponseCode());
		}
	}

	// a Smooth manifest for a file, joined as the adapter does it (the session's getIndex): the file's
	// reader is initialised with the index's stream; QTUtils then decodes the atom type with a hidden (blank)
	// charset name, so no container is parsed, the reader is never reported open and the index has no tracks
	@Test
	public void smoothFileIndexOpensReaderWithItsStream() throws Exception
	{
		File storage = Files.createTempDirectory("fsmooth").toFile();
		FileOutputStream out = new FileOutputStream(new File(storage, "b.mp4"));
		// 24 bytes: a 16-byte ftyp box (brand isom, version 1) followed by an 8-byte, empty moov
		// box.
		out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 0, 1, 0, 0, 0, 8, 'm', 'o', 'o', 'v'});
		out.close();
		new Server();
		VHost vhost = new VHost("fsmooth");
		MediaReaderItem mp4 = new MediaReaderItem("mp4", MediaReaderH264SmoothStreamer.class.getName());
		mp4.setFileExtension("mp4");
		vhost.getMediaReaders().getMediaReaderDefs().put("mp4", mp4);
		ApplicationInstance appInstance = (ApplicationInstance)new Application("vod", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(storage.getAbsolutePath());
		final List<String> calls = new ArrayList<String>();
		// The listener writes each reader event into calls as a short string. The init entry
		// includes the stream's name and extension.
		appInstance.addMediaReaderListener(new IMediaReaderActionNotify()
		{
			public void onMediaReaderCreate(IMediaReader mediaReader) {calls.add("create");}
			public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream) {calls.add("init " + stream.getName() + "." + stream.getExt());}
			public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream) {calls.add("open");}
			public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream) {calls.add("metadata");}
			public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream) {calls.add("close");}
		});
		HTTPStreamerApplicationContextSmoothStreamer appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		appContext.init(appInstance, null);
		HTTPStreamerSessionSmoothStreamer session = new HTTPStreamerSessionSmoothStreamer();
		// This getIndex takes the session before the context, unlike the Cupertino session's call
		// in the other test file.
		session.getIndex(session, appContext, "mp4", "b", 0, -1);
		// a reader for the video entry and one for the audio entry, each initialised with the stream, none opened
		assertEquals("[create, init b.mp4, create, init b.mp4]", calls.toString());
	}

	// Smooth live repeater origin: a play call sends the packetizer's repeater items (here a clear-fragment item) and reports the bytes it wrote
	@Test
	public void smoothRepeaterPlayReportsBytesSent()
	{
		new Server();
		VHost vhost = new VHost("frep");
		// The packetizer definition is registered under the same name the stream proxy gives from
		// getLiveStreamPacketizer.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put("smoothstreamingpacketizer", new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		final ApplicationInstance appInstance = (ApplicationInstance)new Application("live", vhost).getAppInstance("_definst_");
		((LiveStreamPacketizerSmoothStreaming)appInstance.getStreams().getLiveStreamPacketizer("myStream", "smoothstreamingpacketizer", true)).clearFragmentVideo();
		final Client client = new Client(vhost, 1);
		client.setSendChunkSize(128);
		// Any method not listed returns false if it returns boolean and null otherwise. A stream
		// call that returns some other primitive would throw here.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, m, args) -> {
			switch (m.getName())
			{
				case "getName": return "myStream";
				case "getLiveStreamPacketizer": return "smoothstreamingpacketizer";
				case "getStreams": return appInstance.getStreams();
				case "getClient": return client;
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		player.init(stream, appInstance.getStreams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The returned count is checked against the bytes that actually reached out.
		int sent = player.play(out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[6]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), sent);
	}

	/** A live repeater origin's stream on a fresh "live" application, its packetizer (of the given class) made and started. */
	private static IMediaStream repeaterStream(String packetizer, Class<?> packetizerClass)
	{
		new Server();
		VHost vhost = new VHost("frep2");
		// The definition is keyed by the packetizer name, so the lookup on the next line finds
		// this class.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizer, new LiveStreamPacketizerItem(packetizer, packetizerClass.getName()));
		final ApplicationInstance appInstance = (ApplicationInstance)new Application("live", vhost).getAppInstance("_definst_");
		// With true, the lookup creates the packetizer; its return value is not needed here.
		appInstance.getStreams().getLiveStreamPacketizer("myStream", packetizer, true);
		final Client client = new Client(vhost, 1);
		client.setSendChunkSize(128);
		// The lambda captures packetizer, so the proxy reports the name this helper was called
		// with.
		return (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[]{IMediaStream.class}, (p, m, args) -> {
			switch (m.getName())
			{
				case "getName": return "myStream";
				case "getLiveStreamPacketizer": return packetizer;
				case "getStreams": return appInstance.getStreams();
				case "getClient": return client;
				default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	// Smooth live repeater origin: the first play after the packetizer starts, with no fragment items yet, still sends the start message
	@Test
	public void smoothRepeaterSendsStartMessageBeforeAnyItem()
	{
		IMediaStream stream = repeaterStream("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class);
		SmoothStreamerLiveRepeaterPlayer player = new SmoothStreamerLiveRepeaterPlayer();
		// No fragment item is cleared or added first, so the first play has nothing to send but
		// the start message.
		player.init(stream, stream.getStreams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int sent = player.play(out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[6]);
		assertTrue(out.size() > 0);
		assertEquals(out.size(), sent);
	}

	// HDS and HLS live repeater origins: a first play that only sends the start message reports its bytes and leaves the
	// packetizer's first item (sequence 0) to the next play
	@Test
	public void hdsAndHlsRepeatersSendFirstItemAfterStartMessage()
	{
		IMediaStream stream = repeaterStream("sanjosestreamingpacketizer", LiveStreamPacketizerSanJose.class);
		// With false, the lookup fetches the packetizer repeaterStream already made rather than
		// creating one.
		LiveStreamPacketizerSanJose hds = (LiveStreamPacketizerSanJose)stream.getStreams().getLiveStreamPacketizer("myStream", "sanjosestreamingpacketizer", false);
		assertFirstItemFollowsStartMessage(new SanJoseStreamerLiveRepeaterPlayer(), stream, () -> hds.setCodecInfoVideo(new MediaCodecInfoVideo()));
		// The second call builds a fresh Server, VHost and application, so the HLS packetizer does
		// not share state with the HDS one.
		stream = repeaterStream("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class);
		LiveStreamPacketizerCupertino hls = (LiveStreamPacketizerCupertino)stream.getStreams().getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", false);
		assertFirstItemFollowsStartMessage(new CupertinoStreamerLiveRepeaterPlayer(), stream, () -> hls.setCodecInfoAudio(new MediaCodecInfoAudio()));
	}

	private static void assertFirstItemFollowsStartMessage(NullLivePlayer player, IMediaStream stream, Runnable addItem)
	{
		// The player is initialised on the stream's own streams object, which is where the
		// packetizer was created.
		player.init(stream, stream.getStreams());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The first play happens before any item exists, so it writes only the start message; its
		// return value must match the bytes written.
		int startSize = player.play(out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[6]);
		assertEquals(out.size(), startSize);
		// Setting codec info on the packetizer is what this test uses to add its first item.
		addItem.run();
		player.play(out, new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), new long[6]);
		// startSize > 0 shows the start message went out on the first play. The larger total shows
		// the second play sent the item.
		assertTrue(startSize > 0 && out.size() > startSize);
	}

	// a stream name that is no address gives no socket, so no thread is left running
	@Test
	public void multicastAuthorizerWithoutSocketDoesNotStart()
	{
		com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer authorizer = new com.lanteza.wms.httpstreamer.smoothstreaming.multicast.SmoothStreamingMulticastAuthorizer("[bad");
		authorizer.init();
		// isAlive is read before shutdown so that shutdown cannot change the result. shutdown
		// still runs, to stop anything init may have started.
		boolean alive = authorizer.isAlive();
		authorizer.shutdown();
		assertEquals(false, alive);
	}
}
