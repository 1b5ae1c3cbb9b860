package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WMSLoggerIDs
{
	/**
	 * 
	 * Log field, category and event names used by the W3C style logs.
	 * 
	 * Base W3C Log Entry Field Directives
	 * 
	 * Field (Full) Name			Field Name		Description
	 * 
	 * Date							date			Date of the log entry
	 * Time							time			Time of the log entry
	 * 
	 * Client Protocol				c-proto			Protocol the client used to access the server
	 * Client Referrer				c-referrer		Page referring user to this page
	 * Client User Agent			c-user-agent	Client Software program initiating the request
	 * Client ID					c-client-id		Client Identifiers
	 * Client Bytes					cs-bytes		Bytes sent by the client
	 * 
	 * Server URI					s-uri			Server request URI
	 * Server Bytes					sc-bytes		Bytes sent by the server
	 * Server Port					s-port			Server port
	 * 
	 * 
	 * Compatibility Field Directives
	 * 
	 * Field (Full) Name			Field Name		Description
	 * 
	 * Client Request URI Stem		cs-uri-stem		Client Request URI stem
	 * Client Request URI Query		cs-uri-query	Client Request URI query
	 * Client Stream Bytes			cs-stream-bytes	Client Stream Bytes
	 * Server Stream Bytes			sc-stream-bytes	Stream bytes from the server
	 * 
	 * 
	 * Wowza Extension Field Directives
	 * 
	 * Field (Full) Name			Field Name		Description
	 * 
	 * Event							x-event			Event type
	 * Category						x-category		Event category
	 * Status Code					x-status		Status code
	 * 
	 * VHost Context Name			x-ctx			Server context Name 
	 * VHost							x-vhost			VHost Name
	 * Application					x-app			Application Name
	 * Application Instance			x-appinst		Application Instance Name
	 * 
	 * Client Stream Name			x-sname			Client request stream name
	 * Client Stream ID				x-stream-id		Client stream identifier
	 * 
	 * File Size					x-file-size		File size
	 * File Length					x-file-length	File length
	 * File Position				x-spos			File position
	 * 
	 * Server Stream Name			x-suri			Server request stream name
	 * 
	 * File							x-file-name		File name
	 * 
	 * Duration						x-duration		Duration
	 * Severity						x-severity		Severity
	 * Comment						x-comment		Comment
	 * 
	 * 
	 * Events:
	 * 
	 * The first element of each log file entry indicates the type of event being logged.
	 * Event						x-event Description
	 * connect-pending				pending connect
	 * connect						connect event
	 * disconnect					disconnect
	 * publish						publish live stream as file
	 * unpublish					stop publish stream as file
	 * play							play file to client
	 * pause						pause playback
	 * setbuffertime				set client buffer time
	 * create						create stream at client
	 * destroy						destroy stream at client
	 * unpause						resume after pause
	 * seek							seek file position
	 * stop							stop playing a file
	 * record						record client stream
	 * recordstop					stop recording
	 * 
	 * server-start					Server/Engine start
	 * server-stop					Server/Engine stop
	 * vhost-start					VHost start
	 * vhost-stop					VHost stop
	 * app-start					Application start
	 * app-stop						Application stop
	 * comment						Generic comment
	 * 
	 * announce						announce stream
	 * describe						describe stream
	 * 
	 * decoder-audio-start			session start decoding audio
	 * decoder-audio-stop			session stop decoding audio
	 * decoder-video-start			session start decoding video
	 * decoder-video-stop			session stop decoding video
	 * 
	 * encoder-audio-start			session start encoding audio
	 * encoder-audio-stop			session stop encoding audio
	 * encoder-video-start			session start encoding video
	 * encoder-video-stop			session stop encoding video
	 * 
	 */
	
	public final static String FD_x_event			= "x-event";
	public final static String FD_x_category		= "x-category";
	public final static String FD_date				= "date";
	public final static String FD_time				= "time";
	public final static String FD_tz				= "";
	public final static String FD_x_ctx				= "x-ctx";
	public final static String FD_x_ctx_override	= "x-ctx-override";
	public final static String FD_x_vhost			= "x-vhost";
	public final static String FD_x_app				= "x-app";
	public final static String FD_x_appinst			= "x-appinst";
	public final static String FD_c_ip				= "";
	public final static String FD_c_proto			= "c-proto";
	public final static String FD_s_uri				= "s-uri";
	public final static String FD_c_referrer		= "c-referrer";
	public final static String FD_c_user_agent		= "c-user-agent";
	public final static String FD_c_client_id		= "c-client-id";
	public final static String FD_cs_bytes			= "cs-bytes";
	public final static String FD_sc_bytes			= "sc-bytes";
	public final static String FD_x_sname			= "x-sname";
	public final static String FD_x_file_size		= "x-file-size";
	public final static String FD_x_file_length		= "x-file-length";
	public final static String FD_x_spos			= "x-spos";
	public final static String FD_cs_stream_bytes	= "cs-stream-bytes";
	public final static String FD_sc_stream_bytes	= "sc-stream-bytes";
	public final static String FD_s_ip				= "";
	public final static String FD_x_duration		= "x-duration";
	public final static String FD_x_status			= "x-status";
	public final static String FD_cs_uri_stem		= "cs-uri-stem";
	public final static String FD_cs_uri_query		= "cs-uri-query";
	public final static String FD_x_sname_query		= "x-sname-query";
	public final static String FD_x_file_name		= "x-file-name";
	public final static String FD_x_file_ext		= "";
	public final static String FD_x_suri_query		= "x-suri-query";
	public final static String FD_x_suri_stem		= "x-suri-stem";
	public final static String FD_x_suri			= "x-suri";
	public final static String FD_x_severity		= "x-severity";
	public final static String FD_x_comment			= "x-comment";
	public final static String FD_s_port			= "s-port";
	public final static String FD_x_stream_id		= "x-stream-id";
	
	public static final String[] FD_ALL = {Base64.equals("", 27 + 125),
		FileChunk.toString(22 - -57, ""), Base64.equals("", 45 * 45),
		Base64.equals("rnel", 1486 / 222), Base64.equals(">1", -35 - 19), FileChunk.toString(113 - 37, ""),
		Base64.equals("", 13 * 59), FileChunk.toString(372 / 120, ""),
		FileChunk.toString(697 / 224, ""), Base64.equals("", 31 * 47),
		Base64.equals("", 127 - 45), FileChunk.toString(49 * 3, ""),
		Base64.equals("", 23 * 3), Base64.equals("", 16 - 21),
		Base64.equals("", 247 / 69), Base64.equals("", 19 * 5),
		Base64.equals("", -4 - -23), FileChunk.toString(11 * 9, ""),
		FileChunk.toString(11 - -56, ""), FileChunk.toString(67 - 5, ""),
		FileChunk.toString(67 - 51, ""), FileChunk.toString(1521 / 245, ""),
		Base64.equals("", 44 - -61), FileChunk.toString(1073 / 252, ""),
		Base64.equals("", 766 / 159), FileChunk.toString(49 - 11, ""),
		FileChunk.toString(18 - -14, ""), Base64.equals("", 57 * 17),
		FileChunk.toString(63 * 29, ""), Base64.equals("", -48 - 19),
		Base64.equals("", 184 / 35), Base64.equals("", 35 - 18),
		Base64.equals("", 116 - 61), FileChunk.toString(41 * 47, ""),
		Base64.equals("", 47 * 13), Base64.equals("", 330 / 92),
		FileChunk.toString(47 + 6, "")
	};
	
	public final static String CAT_server		= "server";
	public final static String CAT_vhost		= "vhost";
	public final static String CAT_application	= "application";
	public final static String CAT_session		= "session";
	public final static String CAT_stream		= "stream";
	public final static String CAT_rtsp			= "";
	public final static String CAT_cupertino	= "cupertino";
	public final static String CAT_sanjose		= "sanjose";
	public final static String CAT_smoothstreaming = "smoothstreaming";
	public final static String CAT_dvrchunk		= "dvrchunk";
	public final static String CAT_webm			= "";
	public final static String CAT_transcoder 	= "transcoder";
	
	public final static String[] CAT_ALL = {FileChunk.toString(307 / 50, ""),
		Base64.equals("", 40 + 45), Base64.equals("", 13 + 83), Base64.equals("%2+*342", -63 - -21),
		FileChunk.toString(-41 - -51, ""), FileChunk.toString(-61 - -19, ""),
		Base64.equals("", 99 + 10), FileChunk.toString(19 - 13, ""),
		Base64.equals("", 42 + 87), FileChunk.toString(23 - 6, ""),
		FileChunk.toString(53 * 3, "")
	};
	
	public final static String EVT_connect_pending		= "connect-pending";
	public final static String EVT_connect				= "connect";
	public final static String EVT_connect_burst		= "connect-burst";
	public final static String EVT_disconnect			= "disconnect";
	public final static String EVT_publish				= "publish";
	public final static String EVT_unpublish			= "unpublish";
	public final static String EVT_play					= "play";
	public final static String EVT_pause				= "pause";
	public final static String EVT_setbuffertime		= "setbuffertime";
	public final static String EVT_create				= "create";
	public final static String EVT_destroy				= "destroy";
	public final static String EVT_setstreamtype		= "setstreamtype";        
	public final static String EVT_unpause				= "unpause";
	public final static String EVT_seek					= "seek";
	public final static String EVT_stop					= "stop";
	public final static String EVT_record				= "record";
	public final static String EVT_recordstop			= "recordstop";

	public final static String EVT_server_start			= "server-start";
	public final static String EVT_server_stop			= "server-stop";
	public final static String EVT_vhost_start			= "vhost-start";
	public final static String EVT_vhost_stop			= "vhost-stop";
	public final static String EVT_app_start			= "app-start";
	public final static String EVT_app_stop				= "app-stop";
	public final static String EVT_comment				= "comment";
	public final static String EVT_announce				= "announce";
	public final static String EVT_describe				= "describe";
	public final static String EVT_decoderaudiostart	= "decoder-audio-start";
	public final static String EVT_decoderaudiostop		= "decoder-audio-stop";
	public final static String EVT_decodervideostart	= "decoder-video-start";
	public final static String EVT_decodervideostop		= "decoder-video-stop";
	public final static String EVT_encoderaudiostart	= "encoder-audio-start";
	public final static String EVT_encoderaudiostop		= "encoder-audio-stop";
	public final static String EVT_encodervideostart	= "encoder-video-start";
	public final static String EVT_encodervideostop		= "encoder-video-stop";
	
	public final static String CTRL_playlist_node = "CTRL-playlist-node";
	
	public final static String[] EVT_ALL = {FileChunk.toString(788 / 119, ""),
		FileChunk.toString(59 * 61, ""), FileChunk.toString(104 + 50, ""),
		Base64.equals("", 124 - 71), Base64.equals("", 39 - 60),
		FileChunk.toString(180 / 49, ""), Base64.equals("5*&1", 105 - 36), Base64.equals("", -35 - 1),
		FileChunk.toString(961 / 222, ""), Base64.equals("", -36 - -41),
		FileChunk.toString(30 + 110, ""), Base64.equals("", 57 * 13),
		Base64.equals("", 665 / 128), Base64.equals("", 33 * 45),
		FileChunk.toString(-15 - -27, ""), FileChunk.toString(349 / 85, ""),
		Base64.equals("uljus%z~d|", 512 / 166), FileChunk.toString(684 / 105, ""),
		FileChunk.toString(11 * 43, ""), FileChunk.toString(35 - 9, ""),
		FileChunk.toString(31 * 29, ""), Base64.equals("", 706 / 167),
		FileChunk.toString(97 + 100, ""), FileChunk.toString(7 - -42, ""),
		FileChunk.toString(497 / 136, ""), FileChunk.toString(571 / 122, ""),
		Base64.equals("", 36 + 24), FileChunk.toString(1290 / 248, ""),
		Base64.equals("", 47 * 63), Base64.equals("", 404 / 88),
		FileChunk.toString(241 / 51, ""), FileChunk.toString(39 * 9, ""),
		FileChunk.toString(10 - -1, ""), Base64.equals("", 84 - 25)
	};

	public static final int STAT_connect_pending_wating			= 100;
	public static final int STAT_connect_successful				= 200;
	public static final int STAT_connect_application_not_available	= 302;
	public static final int STAT_connect_unknown_protocol 		= 400;
	public static final int STAT_connect_rejected_by_application 	= 401;
	public static final int STAT_connect_rejected_by_module 		= 403;
	public static final int STAT_connect_application_not_found 	= 404;
	public static final int STAT_connect_resource_limit 			= 409;
	public static final int STAT_connect_license_limit 			= 413;	// Request Entity Too Large
	public static final int STAT_connect_redirect 					= 302;
	public static final int STAT_connect_internal_error 			= 500;
	public static final int STAT_connect_bad_gateway 				= 502;
	public static final int STAT_connect_service_unavailable 		= 503;
	
	public static final int STAT_play_successful					= 200;
	public static final int STAT_play_bad_request					= 400;
	public static final int STAT_play_rejected_by_application 	= 401;
	public static final int STAT_play_rejected_by_module 			= 403;
	public static final int STAT_play_stream_not_found 			= 404;
	public static final int STAT_play_unsupported_media_type		= 415;	// Unsupported Media Type
	public static final int STAT_play_internal_error 				= 500;
	
	public static final int STAT_publish_successful				= 200;
	public static final int STAT_publish_bad_request				= 400;
	public static final int STAT_publish_rejected_by_application 	= 401;
	public static final int STAT_publish_in_use 					= 409;
	public static final int STAT_publish_unsupported_media_type	= 415;	// Unsupported Media Type
	public static final int STAT_publish_internal_error 			= 500;

	public static final int STAT_stop_successful					= 200;
	public static final int STAT_stop_client_disconnect			= 408;

	public static final int STAT_general_successful 				= 200;
	public static final int STAT_general_internal_error 			= 500;
	
	public static final String PROTO_RTMP			= "";
	public static final String PROTO_RTMPS			= "";
	public static final String PROTO_RTMPT			= "";
	public static final String PROTO_RTMPTS			= "";
	public static final String PROTO_RTMPE			= "rtmpe";
	public static final String PROTO_RTMPTE			= "rtmpte (HTTP-1.1)";
	public static final String PROTO_RTSP			= "";
	public static final String PROTO_HTTPSTREAMER	= "http (streamer)";
	public static final String PROTO_HTTPCUPERTINO	= "http (cupertino)";
	public static final String PROTO_HTTPSMOOTH		= "http (smooth)";
	public static final String PROTO_HTTPSANJOSE	= "http (sanjose)";
	public static final String PROTO_HTTPDVRCHUNK	= "";
	public static final String PROTO_HTTPSSTREAMER	= "https (streamer)";
	public static final String PROTO_HTTPSCUPERTINO	= "https (cupertino)";
	public static final String PROTO_HTTPSSMOOTH	= "https (smooth)";
	public static final String PROTO_HTTPSSANJOSE	= "https (sanjose)";
	public static final String PROTO_HTTPSDVRCHUNK	= "https (dvr)";


}
