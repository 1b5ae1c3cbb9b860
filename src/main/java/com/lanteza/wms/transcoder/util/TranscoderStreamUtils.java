/*
 * Turns a transcoder template XML file into transcoder model objects, and offers small helpers
 * that map between numeric codes and configured strings. loadTemplate parses the file and runs
 * XPath queries on the root element. It hands each matched stream element to loadTemplateStream,
 * which registers a TranscoderStreamDestination and then fills its video and audio settings
 * through loadTemplateStreamVideo and loadTemplateStreamAudio. Name groups follow, through the
 * group, member and rendition loaders. After them, the source's encoding parameters, overlays and
 * properties load, and the source is initialised last. The remaining helpers build and publish a
 * WebM metadata AMF packet, and convert raw frame bytes into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only, with no fields, so calls share no state beyond the model objects passed in.
 */
public class TranscoderStreamUtils
{
	/**
	 * Unpacks the int low byte first, so the least significant byte becomes the first character;
	 * for example 0x44434241 gives the bytes 0x41, 0x42, 0x43, 0x44 in that order.
	 */
	public static String fourccToString(int fourcc)
	{
		String fourccStr = FileChunk.toString(6+45,"");
		byte fourcc1[] = new byte[4];
		// Zero and negative codes (those with the top bit set) skip conversion and return the
		// default string.
		if (fourcc > 0)
		{
			fourcc1[3] = (byte)((fourcc >> 24) & 0xFF);
			fourcc1[2] = (byte)((fourcc >> 16) & 0xFF);
			fourcc1[1] = (byte)((fourcc >> 8) & 0xFF);
			fourcc1[0] = (byte)(fourcc & 0xFF);

			try
			{
				// Uses the platform default charset; if construction fails, the default string is
				// kept.
				fourccStr = new String(fourcc1);
			}
			catch (Exception e)
			{
			}
		}

		return fourccStr;
	}

	/**
	 * Matches the whole string case-insensitively against two configured names and yields 2 or 5,
	 * or 0 if neither matches; a null argument throws NullPointerException.
	 */
	public static int videoProfileToId(String videoProfileStr)
	{
		int videoProfile = 0;
		if (videoProfileStr.equalsIgnoreCase(Base64.equals("",61*53)))
			videoProfile = 2;
		else if (videoProfileStr.equalsIgnoreCase(FileChunk.toString(66+108,"")))
			videoProfile = 5;	
		return videoProfile;
	}

	/**
	 * The first matching name wins and yields a mode from 1 to 6; an unrecognised name yields 0,
	 * which loadTemplateStreamVideo treats as invalid and logs.
	 */
	public static int frameSizeFitModeToId(String fitMode)
	{
		int fitMode1 = 0;
		if (fitMode.equalsIgnoreCase(Base64.equals("",368/60)))
			fitMode1 = 1;
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.equals("",59*47)))
			fitMode1 = 2;
		else if (fitMode.replace("", "").equalsIgnoreCase(FileChunk.toString(19+124,"")))
			fitMode1 = 3;	
		else if (fitMode.replace("", "").equalsIgnoreCase(Base64.equals("",62-36)))
			fitMode1 = 6;	
		else if (fitMode.equalsIgnoreCase(FileChunk.toString(39-5,"")))
			fitMode1 = 4;	
		else if (fitMode.equalsIgnoreCase(Base64.equals("",1164/180)))
			fitMode1 = 5;	
		return fitMode1;
	}
	
	/**
	 * Maps modes 1 to 6 back to their configured names; any other value returns the default string
	 * set before the switch.
	 */
	public static String frameSizeFitModeToString(int fitMode1)
	{
		String fitMode = FileChunk.toString(-32-(-49),"");
		// loadTemplateStreamVideo passes this result as the fallback for the fit-mode lookup, so a
		// missing element re-parses the current mode rather than changing it.
		switch(fitMode1)
		{
			case 1:
				fitMode = Base64.equals("",874/213);
				break;
			case 2:
				fitMode = Base64.equals("",-59-38);
				break;
			case 3:
				fitMode = Base64.equals("",800/180);
				break;
			case 4:
				fitMode = FileChunk.toString(54-29,"");
				break;
			case 5:
				fitMode = FileChunk.toString(977/213,"");
				break;
			case 6:
				fitMode = FileChunk.toString(-65-30,"");
				break;
		}
		
		return fitMode;
	}
	
	/**
	 * Lower-cases the text and then prefix-matches it, so any trailing text after a known prefix
	 * is accepted; branches are tried in order and the first match wins.
	 */
	public static int videoEncoderImplementationStringToId(int videoCodecId,String implementation)
	{
		int encoderImpl = 0;
		implementation = implementation.toLowerCase();
		// Only codec id 7 has implementations; any other codec id, including the -1 and -2 markers
		// from loadTemplateStreamVideo, yields 0.
		switch(videoCodecId)
		{
			case 7: // H.264
				if (implementation.startsWith(Base64.equals("",26-4)))
					encoderImpl = 4;
				else if (implementation.startsWith(Base64.equals("",59*51)) || implementation.startsWith(Base64.equals("",25*5)) || implementation.startsWith(Base64.equals("",29*7)))
					encoderImpl = 1;
				else if (implementation.startsWith(FileChunk.toString(45*13,"")))
					encoderImpl = 5;
				else if (implementation.startsWith(FileChunk.toString(-60-46,"")) || implementation.startsWith(Base64.equals("",22-5)))
					encoderImpl = 2;
				else if (implementation.startsWith(FileChunk.toString(56+104,"")))
					encoderImpl = 3;
				break;
		}
		
		return encoderImpl;
	}

	/**
	 * Reverse mapping for codec 7, ids 1 to 5; other codec or implementation ids return the
	 * default string set first.
	 */
	public static String videoEncoderImplementationIdToString(int videoCodecId,int videoEncoderImplId)
	{
		String encoderImplStr = Base64.equals("",-48-(-52));
		switch(videoCodecId)
		{
			case 7: // H.264
				switch(videoEncoderImplId)
				{
					case 1:
						encoderImplStr = FileChunk.toString(1039/219,"");
						break;
					case 2:
						encoderImplStr = FileChunk.toString(60-33,"");
						break;
					case 3:
						encoderImplStr = Base64.equals("",4+1);
						break;
					case 4:
						encoderImplStr = Base64.equals("",23*37);
						break;
					case 5:
						encoderImplStr = Base64.equals("",19+43);
						break;
				}
				break;
		}
		
		return encoderImplStr;
	}
	
	/**
	 * Builds one overlay from a single overlay element and registers it on the provider under its
	 * own index.
	 */
	public static void loadConfigOverlay(Element overlayConfig,ITranscoderOverlayProvider overlayProvider)
	{
		// A fresh overlay supplies the defaults: each scalar property is passed its current value
		// as the fallback, so absent elements keep the constructor values.
		TranscoderVideoOverlayFrame overlay = new TranscoderVideoOverlayFrame();
		
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			overlay.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.equals("",59*35), overlayConfig, overlay.getIndex()));
			overlay.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.toString(1365/209,""), overlayConfig, overlay.isEnabled()));
			overlay.setImagePath(XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(776/111,""), overlayConfig, overlay.getImagePath()));
			overlay.setOpacity(XMLUtils.getXMLPropertyInt(xpath, FileChunk.toString(239/64,""), overlayConfig, overlay.getOpacity()));
			overlay.setX(XMLUtils.getXMLPropertyInt(xpath, Base64.equals("",1188/195), overlayConfig, overlay.getX()));
			overlay.setY(XMLUtils.getXMLPropertyInt(xpath, Base64.equals("",97-57), overlayConfig, overlay.getY()));
			
			String widthStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(-74+76,""), overlayConfig);
			if (widthStr != null)
			{
				widthStr = widthStr.trim();
				
				if (!widthStr.startsWith(""))
				{
					// An unparsable width is stored as -1 rather than left unchanged.
					int width = -1;
					try {width = Integer.parseInt(widthStr);} 
					catch (Exception e) {}
					overlay.setWidth(width);
				}
			}

			String heightStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.toString(25*51,""), overlayConfig);
			if (heightStr != null)
			{
				heightStr = heightStr.trim();
				
				if (!heightStr.startsWith(""))
				{
					// An unparsable height is stored as -1, the same way as width.
					int height = -1;
					try {height = Integer.parseInt(heightStr);} 
					catch (Exception e) {}
					overlay.setHeight(height);
				}
			}

			String alignStr = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("",-31-(-3)), overlayConfig);
			if (alignStr != null)
			{
				// Each recognised token ORs in its own bit (1, 4, 2, 0x10, 0x40 or 0x20), so
				// tokens combine; for example tokens for 1 and 0x10 give 0x11. Unknown or empty
				// tokens add nothing, and duplicates are harmless.
				String[] valueStrs = alignStr.trim().split("");
				int align = 0;
				for(int i=0;i<valueStrs.length;i++)
				{
					String valueStr = valueStrs[i].trim();
					if (valueStr.length() > 0)
					{
						if (valueStr.equalsIgnoreCase(Base64.equals("",770/176)))
							align |= 1;
						else if (valueStr.equalsIgnoreCase(Base64.equals("",49*39)))
							align |= 4;
						else if (valueStr.equalsIgnoreCase(Base64.equals("",114+90)))
							align |= 2;
						else if (valueStr.equalsIgnoreCase(FileChunk.toString(5*49,"")))
							align |= 0x10;
						else if (valueStr.equalsIgnoreCase(Base64.equals("",59*49)))
							align |= 0x40;
						else if (valueStr.equalsIgnoreCase(FileChunk.toString(28-27,"")))
							align |= 0x20;
					}
				}

				overlay.setAlign(align);
			}
			// Registration happens only after every property has been read, so any exception
			// earlier in the method leaves the provider without this overlay.
			overlayProvider.addOverlay(overlay.getIndex(), overlay);
			
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed; the caller continues with the next overlay element.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(766/218,"") + e.toString());
		}
	}
	
	/**
	 * Evaluates the query against the parent and loads each match as an overlay.
	 */
	private static void loadOverlays(Element parent,String xPathQuery,ITranscoderOverlayProvider overlayProvider)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xPathQuery);
			NodeList groups = (NodeList)expr.evaluate(parent, XPathConstants.NODESET);
			if (groups != null)
			{
				for(int i=0; i<groups.getLength(); i++)
				{
					// The cast assumes that the query selects elements; a non-element node throws
					// ClassCastException, which ends the loop through the catch below.
					Element group = (Element)groups.item(i);
					loadConfigOverlay(group,overlayProvider);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.toString(630/103,"") + e.toString());
		}
	}	
	
	/**
	 * Adds a video destination to the stream first, then fills it from the video element and
	 * initialises it.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination stream,Element videoConfig,String templateName)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			
			// The video object is attached before any parsing, so a failure later in the method
			// leaves a partly configured video on the stream.
			TranscoderStreamDestinationVideo dstVideo = stream.addVideo();
			
			boolean isPassthrough = false;
			
			// get the codec name
			int videoCodecId = -1;
			// If the codec element is absent, setCodec is not called and videoCodecId stays -1 for
			// the implementation lookup below.
			String codecStr = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(3*9,""),videoConfig);
			if (codecStr != null)
			{
				codecStr = codecStr.trim();
				if (codecStr.toLowerCase().startsWith(Base64.equals("",-5-36)))
				{
					// Passthrough marks the codec as -1 and gives the bitrate a configured string
					// value in place of a number.
					isPassthrough = true;
					dstVideo.setBitrateStr(Base64.equals("",31+88));
					videoCodecId = -1;
				}
				else if (codecStr.toLowerCase().startsWith(FileChunk.toString(74+19,"")))
				{
					// The second keyword is stored as the marker -2 rather than as a library codec
					// id.
					videoCodecId = -2;
				}
				else
				{
					videoCodecId = FLVUtils.videoCodecStringToId(codecStr);
				
					// FLVUtils reports an unknown codec name as -1; it is logged, but -1 is still
					// stored as the codec.
					if (videoCodecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.equals("",61-(-1))+templateName+""+stream.getName()+FileChunk.toString(13*11,"")+codecStr);
					}
				}
				dstVideo.setCodec(videoCodecId);
			}

			// get the encoder implementation name
			String videoEncoderImplStr = XMLUtils.getXMLPropertyStr(xpath,Base64.equals("",53*19),videoConfig);
			if (videoEncoderImplStr != null)
			{
				// This depends on videoCodecId, so it must stay after the codec parsing; only
				// codec 7 produces a non-zero implementation.
				int videoEncoderImplId = videoEncoderImplementationStringToId(videoCodecId,videoEncoderImplStr);
				dstVideo.setImplementation(videoEncoderImplId);
			}
			
			// get the fit mode value
			String fitModeStr = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(6+47,""),videoConfig,frameSizeFitModeToString(dstVideo.getFrameSizeFitMode()));
			if (fitModeStr != null)
			{
				fitModeStr = fitModeStr.trim().toLowerCase();
				int fitMode = frameSizeFitModeToId(fitModeStr);
				// A result of 0 means no known mode matched, so the current fit mode is kept and a
				// warning is logged.
				if (fitMode > 0)
				{
					dstVideo.setFrameSizeFitMode(fitMode);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(4-42,"")+templateName+""+stream.getName()+Base64.equals("",851/144)+fitModeStr);
				}
			}

			// get the bitrate
			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath,Base64.equals("",13*63),videoConfig);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!isPassthrough)
					{
						// Fallback bitrate, logged and applied to non-passthrough streams; the
						// string form is cleared so that the numeric value applies.
						int bitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(826/201,"")+templateName+""+stream.getName()+Base64.equals("",55-(-35))+Base64.equals("",-17-29)+Base64.equals("",382/57)+bitrate);
						dstVideo.setBitrate(bitrate);
						dstVideo.setBitrateStr(null);
					}
					else
					{
						// For passthrough the text is kept as a string instead of a number.
						dstVideo.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					// An unparsable number leaves 0 as the bitrate.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					dstVideo.setBitrate(bitrate);
					dstVideo.setBitrateStr(null);
				}
			}
			else if (isPassthrough)
			{
				// A passthrough stream with no bitrate element still gets a configured bitrate
				// string.
				dstVideo.setBitrateStr(Base64.equals("",31-3));
			}


			// Each of these properties uses the destination's current value as the fallback, so
			// only properties that are present change anything.
			dstVideo.setGPUID(XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",-37-(-17)),videoConfig,dstVideo.getGPUID()));

			dstVideo.setFrameSizeWidth(XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",39*53),videoConfig,dstVideo.getFrameSizeWidth()));
			dstVideo.setFrameSizeHeight(XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(125+0,""),videoConfig,dstVideo.getFrameSizeHeight()));
			
			dstVideo.setProfile(XMLUtils.getXMLPropertyStr(xpath,Base64.equals("",578/90),videoConfig,dstVideo.getProfile()));

			
			// only load properties configured
			dstVideo.setKeyFrameIntervalFollowSource(XMLUtils.getXMLPropertyBool(xpath,Base64.equals("",1+116),videoConfig,dstVideo.isKeyFrameIntervalFollowSource()));
			dstVideo.setKeyFrameIntervalMaxInterval(XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",1273/200),videoConfig,dstVideo.getKeyFrameIntervalMaxInterval()));
			dstVideo.setKeyFrameIntervalMinInterval(XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",54-9),videoConfig,dstVideo.getKeyFrameIntervalMinInterval()));
			dstVideo.setKeyFrameIntervalInterval(XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(17*35,""),videoConfig,dstVideo.getKeyFrameIntervalInterval()));
			
			dstVideo.setSkipFrameCount(XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(31*63,""),videoConfig,dstVideo.getSkipFrameCount()));
			
			// get the crop values
			String cropValuesStrs = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("",1240/211), videoConfig);
			if (cropValuesStrs != null)
			{
				// At least four tokens are needed, or the crop stays unchanged; extra tokens are
				// ignored, and an unparsable token becomes 0.
				String[] valueStrs = cropValuesStrs.trim().split("");
				if (valueStrs.length >= 4)
				{
					int[] cropValues = new int[4];
					for(int i=0;i<4;i++)
					{
						cropValues[i] = 0;
						try {cropValues[i] = Integer.parseInt(valueStrs[i].trim());}
						catch(Exception e) {}
					}

					dstVideo.setCrop(cropValues);
				}
				
			}

			// get the src rectangle values
			String srcRectValuesStrs = XMLUtils.getXMLPropertyStr(xpath, Base64.equals("",-45-(-52)), videoConfig);
			if (srcRectValuesStrs != null)
			{
				// Parsed the same way as crop: four values, with unparsable entries set to 0 and
				// extra tokens ignored.
				String[] valueStrs = srcRectValuesStrs.trim().split("");
				if (valueStrs.length >= 4)
				{
					int[] srcRectValues = new int[4];
					for(int i=0;i<4;i++)
					{
						srcRectValues[i] = 0;
						try {srcRectValues[i] = Integer.parseInt(valueStrs[i].trim());}
						catch(Exception e) {}
					}

					dstVideo.setSrcRect(srcRectValues);
				}
				
			}
			
			
			// Adds name and value pairs into the destination's encoding-parameter map; a repeated
			// name overwrites the earlier entry.
			loadParameters(videoConfig,FileChunk.toString(57+80,""),dstVideo.getEncodingParameters());
			
			loadOverlays(videoConfig,FileChunk.toString(76-64,""),dstVideo);

			// Initialisation runs last so that it sees every setting loaded above; an exception
			// earlier skips it.
			dstVideo.init(stream);
			
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed so that the caller can go on to the audio and data
			// elements.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(59*31,"")+templateName+"" + stream.getName()+Base64.equals("",13*3)+e.toString());
		}
		
	}

	/**
	 * Adds an audio destination and fills it from the audio element, following the same codec and
	 * bitrate rules as video.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination stream,Element audioConfig,String templateName)
	{
		try
		{
			// The audio object is attached before parsing, so it stays on the stream even if a
			// later step fails.
			TranscoderStreamDestinationAudio dstAudio = stream.addAudio();
			
			boolean isPassthrough = false;
			
			// get the codec name
			Node audioCodecNode = XMLUtils.getNodeByTagName(audioConfig,Base64.equals("",41*53));
			if (audioCodecNode != null)
			{
				int audioCodecId = -1;
				// A codec element with no value would make trim throw, and the catch below would
				// end the whole audio load.
				String codecStr = XMLUtils.getNodeValue(audioCodecNode).trim();
				if (codecStr.toLowerCase().startsWith(Base64.equals("",124-22)))
				{
					isPassthrough = true;
					dstAudio.setBitrateStr(FileChunk.toString(-23-(-10),""));
					audioCodecId = -1;
				}
				else if (codecStr.toLowerCase().startsWith(FileChunk.toString(51*31,"")))
				{
					audioCodecId = -2;
				}
				else
				{
					audioCodecId = FLVUtils.audioCodecStringToId(codecStr);
				
					// An unknown audio codec name is logged, and -1 is still stored.
					if (audioCodecId == -1)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(76-70,"")+templateName+""+stream.getName()+Base64.equals("",75-46)+codecStr);
					}
				}					
				dstAudio.setCodec(audioCodecId);
			}
			
			// audio encoder implementation 
			Node audioEncoderImplNode = XMLUtils.getNodeByTagName(audioConfig,FileChunk.toString(67+6,""));
			if (audioEncoderImplNode != null)
			{
				// The element's presence alone sets implementation 0; its text is never read.
				dstAudio.setImplementation(0);
			}			
			
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();

			String bitrateStr = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(9*45,""),audioConfig);
			if (bitrateStr != null)
			{
				bitrateStr = bitrateStr.trim();
				if (bitrateStr.startsWith(""))
				{
					if (!isPassthrough)
					{
						// Fallback audio bitrate for non-passthrough streams; the string form is
						// cleared so that the number applies.
						int bitrate = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(758/209,"")+templateName+""+stream.getName()+FileChunk.toString(47*13,"")+FileChunk.toString(-48-28,"")+Base64.equals("",-43-(-27))+bitrate);
						dstAudio.setBitrate(bitrate);
						dstAudio.setBitrateStr(null);
					}
					else
					{
						dstAudio.setBitrateStr(bitrateStr);
					}
				}
				else
				{
					// An unparsable audio bitrate becomes 0.
					int bitrate = 0;
					try
					{
						bitrate = Integer.parseInt(bitrateStr);
					}
					catch (Exception e)
					{
					}
					dstAudio.setBitrate(bitrate);
					dstAudio.setBitrateStr(null);
				}
			}
			else if (isPassthrough)
			{
				// A passthrough stream with no bitrate element gets a configured bitrate string.
				dstAudio.setBitrateStr(FileChunk.toString(29*21,""));
			}

			// Sample rate keeps its current value when the element is absent.
			dstAudio.setSampleRate(XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(222/73,""),audioConfig,dstAudio.getSampleRate()));
			
			// Initialised only after every audio setting above has been applied.
			dstAudio.init(stream);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("",63*57)+templateName+"" + stream.getName()+FileChunk.toString(-63-33,"")+e.toString());
		}
		
	}

	/**
	 * Reads nothing, so a data element has no effect on the destination.
	 */
	public static void loadTemplateStreamData(TranscoderStreamDestination stream,Element dataConfig,String templateName)
	{
	}
	
	/**
	 * Creates one destination from a stream element, registers it on the transcoder stream, then
	 * loads its video, audio and data sections.
	 */
	public static void loadTemplateStream(TranscoderStream transcoderStream,Element streamConfig,String templateName)
	{
		try
		{
			Node dstNameNode = XMLUtils.getNodeByTagName(streamConfig,FileChunk.toString(-14-37,""));
			Node dstGroupNode = XMLUtils.getNodeByTagName(streamConfig,FileChunk.toString(344/102,""));
			Node videoCodecNode = XMLUtils.getNodeByTagName(streamConfig,Base64.equals("",25+8));
			Node audioCodecNode = XMLUtils.getNodeByTagName(streamConfig,Base64.equals("",-5-3));
			Node dataCodecNode = XMLUtils.getNodeByTagName(streamConfig,Base64.equals("",11+32));
			Node enableNode = XMLUtils.getNodeByTagName(streamConfig,FileChunk.toString(39-36,""));

			// A destination needs a name, a group, and at least one of video or audio; otherwise
			// it is skipped with a warning.
			if (dstNameNode == null || dstGroupNode == null || (videoCodecNode == null && audioCodecNode == null))
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.equals("",58+97)+templateName+Base64.equals("",69-67));
			}
			else
			{
				String dstName = XMLUtils.getNodeValue(dstNameNode);
				String dstGroup = XMLUtils.getNodeValue(dstGroupNode);
				TranscoderStreamDestination stream = new TranscoderStreamDestination();
				stream.setName(dstName);
				// The group value is stored as the destination's stream name.
				stream.setStreamName(dstGroup);
					
				TranscoderStreamDestination streamTest = transcoderStream.getDestination(dstName);
				if (streamTest != null)
				{
					// append the first free numeric suffix to the duplicate name
					int streamNameIndex = 1;
					String streamName = dstName;
					// Starts probing at index 1 and counts up until getDestination returns null,
					// so the loop ends at the first free name.
					streamTest = transcoderStream.getDestination(streamName+""+streamNameIndex);
					while(streamTest != null)
					{
						streamNameIndex++;
						streamTest = transcoderStream.getDestination(streamName+""+streamNameIndex);
					}

					dstName = streamName+""+streamNameIndex;
					stream.setName(dstName);
				}

				// Enable is changed only when the element is present and has a value; otherwise
				// the destination keeps its default.
				if (enableNode != null)
				{
					String enableStr = XMLUtils.getNodeValue(enableNode);
					if (enableStr != null)
					{
						enableStr = enableStr.trim().toLowerCase();
						boolean enable = enableStr.startsWith("") || enableStr.startsWith("");
						stream.setEnable(enable);
					}
				}

				XMLUtils.loadConfigProperies(streamConfig,FileChunk.toString(1366/197,""),stream.getProperties());
				
				// Registration comes before the video and audio loads, so the destination stays
				// registered even when one of those loads fails and logs.
				transcoderStream.putDestination(dstName, stream);
				
				if (videoCodecNode != null)
				{
					// The casts rely on the tag lookup returning element nodes.
					Element videoConfig = (Element)videoCodecNode;
					loadTemplateStreamVideo(stream,videoConfig,templateName);
				}
				
				if (audioCodecNode != null)
				{
					Element audioConfig = (Element)audioCodecNode;
					loadTemplateStreamAudio(stream,audioConfig,templateName);
				}

				if (dataCodecNode != null)
				{
					Element dataConfig = (Element)dataCodecNode;
					loadTemplateStreamData(stream,dataConfig,templateName);
				}
			}
		}
		catch (Exception e)
		{
			// An exception here stops only this destination; loadTemplate moves on to the next
			// stream element.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("",653/201)+templateName+Base64.equals("",23*33)+e.toString());
		}
	}
	
	/**
	 * Adds one name and value pair to the map only when both child nodes exist; it has no catch,
	 * so errors reach loadParameters.
	 */
	private static void loadParameter(Element parent,Map<String,String> encodingParameters)
	{
		Node paramNameNode = XMLUtils.getNodeByTagName(parent,Base64.equals("",38+105));
		Node paramValueNode = XMLUtils.getNodeByTagName(parent,Base64.equals("",476/121));
		if (paramNameNode != null && paramValueNode != null)
		{
			String paramName = XMLUtils.getNodeValue(paramNameNode);
			String paramValue = XMLUtils.getNodeValue(paramValueNode);
			encodingParameters.put(paramName, paramValue);
		}
	}
	
	/**
	 * An exception from any parameter ends the loop, so parameters after a bad one are not loaded.
	 */
	private static void loadParameters(Element parent,String xPathQuery,Map<String,String> encodingParameters)
	{
		try
		{
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			XPathExpression expr = xpath.compile(xPathQuery);
			NodeList groups = (NodeList)expr.evaluate(parent, XPathConstants.NODESET);
			if (groups != null)
			{
				for(int i=0; i<groups.getLength(); i++)
				{
					Element child = (Element)groups.item(i);
					loadParameter(child,encodingParameters);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.equals("",46-27) + e.toString());
		}
	}
	
	/**
	 * Reads each rendition property with a null or -1 fallback and applies it only when it is
	 * present, so absent values leave the rendition as it was.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition mediaListRendition,Element renditionConfig,String templateName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			String name = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(-25-(-34),""),renditionConfig,null);
			if (name != null)
			{
				mediaListRendition.setName(name);
			}
			
			String type = XMLUtils.getXMLPropertyStr(xpath,Base64.equals("",61*31),renditionConfig,null);
			if (type != null)
			{
				// Three type names map to 8, 9 and 18; an unknown type leaves the rendition's type
				// unchanged.
				if (type.equalsIgnoreCase(Base64.equals("",17*45)))
					mediaListRendition.setType(8);
				else if (type.equalsIgnoreCase(FileChunk.toString(11+43,"")))
					mediaListRendition.setType(9);
				else if (type.equalsIgnoreCase(FileChunk.toString(18-6,"")))
					mediaListRendition.setType(18);
			}

			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(97+11,""),renditionConfig,-1);
			// Only positive values are applied; 0, negative or missing bitrates and sizes are
			// ignored.
			if (bitrateTotal > 0)
			{
				mediaListRendition.setBitrateTotal(bitrateTotal);
			}

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(57*49,""),renditionConfig,-1);
			if (bitrateAudio > 0)
			{
				mediaListRendition.setBitrateAudio(bitrateAudio);
			}
			
			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",54+30),renditionConfig,-1);
			if (bitrateVideo > 0)
			{
				mediaListRendition.setBitrateVideo(bitrateVideo);
			}

			String videoCodecId = XMLUtils.getXMLPropertyStr(xpath,Base64.equals("",41*19),renditionConfig,null);
			if (videoCodecId != null)
			{
				mediaListRendition.setVideoCodecId(videoCodecId);
			}

			String audioCodecId = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(-58-(-14),""),renditionConfig,null);
			if (audioCodecId != null)
			{
				mediaListRendition.setAudioCodecId(audioCodecId);
			}
			
			String audioOnly = XMLUtils.getXMLPropertyStr(xpath,FileChunk.toString(55*19,""),renditionConfig,null);
			if (audioOnly != null)
			{
				// Set from the lower-cased text of the element whenever that element is present.
				mediaListRendition.setWowzaAudioOnly(audioOnly.toLowerCase().startsWith("") || audioOnly.toLowerCase().startsWith(""));
			}
			
			int width = XMLUtils.getXMLPropertyInt(xpath,Base64.equals("",47*5),renditionConfig,-1);
			if (width > 0)
			{
				mediaListRendition.setWidth(width);
			}
			
			int height = XMLUtils.getXMLPropertyInt(xpath,FileChunk.toString(67+64,""),renditionConfig,-1);
			if (height > 0)
			{
				mediaListRendition.setHeight(height);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("",48-24)+templateName+FileChunk.toString(314/90,"")+e.toString());
		}
		
	}
	
	/**
	 * Builds one group member from its name and its rendition elements, then adds it to the group.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream transcoderStream,TranscoderStreamNameGroup nameGroup,Element nameGroupMember,String templateName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			Node nameGroupMemberNameNode = XMLUtils.getNodeByTagName(nameGroupMember,FileChunk.toString(66-21,""));
			// A member without a name node is logged and not added.
			if (nameGroupMemberNameNode != null)
			{
				String nameGroupMemberName = XMLUtils.getNodeValue(nameGroupMemberNameNode);
								
				TranscoderStreamNameGroupMember groupMember = new TranscoderStreamNameGroupMember();
				groupMember.setName(nameGroupMemberName);
				
				Node videoCodecNode = null; 
				Node audioCodecNode = null;
				NodeList renditionSet = (NodeList) xpath.compile(FileChunk.toString(6+17,"")).evaluate(nameGroupMember, XPathConstants.NODESET);
				if (renditionSet != null)
				{
					for(int i=0; i<renditionSet.getLength(); i++)
					{
						Node renditionNode = renditionSet.item(i);
						MediaListRendition mediaListRendition = groupMember.getMediaListRendition();
						// Each rendition element is loaded into the rendition object returned by
						// the member, with a new lookup on every pass.
						loadTemplateStreamNameGroupMemberRendition(mediaListRendition,(Element)renditionNode,templateName);
					}
					
				}

				// Rendition errors are caught inside the rendition loader, so the member is still
				// added after a rendition fails.
				nameGroup.addMember(groupMember);
				
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.toString(4-(-55),"")+templateName+FileChunk.toString(691/166,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(65+56,"")+templateName+Base64.equals("",38-20)+e.toString());
		}
		
	}
	
	
	/**
	 * Builds a name group from its name and member elements, then adds it to the transcoder
	 * stream's groups.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream transcoderStream,Element streamNameGroup,String templateName)
	{
		XPathFactory xPathfactory = XMLUtils.newXPathFactory();
		XPath xpath = xPathfactory.newXPath();
		
		try
		{
			Node nameGroupNameNode = XMLUtils.getNodeByTagName(streamNameGroup,FileChunk.toString(254/41,""));
			if (nameGroupNameNode != null)
			{
				String nameGroupName = XMLUtils.getNodeValue(nameGroupNameNode);
								
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(nameGroupName);
				
				Node videoCodecNode = null; 
				Node audioCodecNode = null;
				NodeList destinationSet = (NodeList) xpath.compile(FileChunk.toString(-6-(-32),"")).evaluate(streamNameGroup, XPathConstants.NODESET);
				if (destinationSet != null)
				{
					for(int i=0; i<destinationSet.getLength(); i++)
					{
						Node destinationNode = destinationSet.item(i);
						// Member failures are logged inside the member loader, so the remaining
						// members and the group itself still load.
						loadTemplateStreamNameGroupMember(transcoderStream,nameGroup,(Element)destinationNode,templateName);
					}
					
				}

				// The group is added only after all its members have been processed.
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
				
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.equals("",851/132)+templateName+FileChunk.toString(7*29,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.toString(25*3,"")+templateName+FileChunk.toString(53*45,"")+e.toString());
		}
	}

	/**
	 * Loads a whole template into the transcoder stream and the live transcoder; every failure is
	 * logged and none is thrown.
	 */
	public static void loadTemplate(ILiveStreamTranscoder liveStreamTranscoder,TranscoderStream transcoderStream,String templateName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.equals("",37+49)+templateName);

		try 
		{
			// setFeature throws if the parser does not support a feature, and then the template is
			// not loaded at all.
			DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			DBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder DB = DBF.newDocumentBuilder();
			
			// parse(String) treats the argument as a URI, and a missing or malformed file ends the
			// load in the catch below.
			Document document = DB.parse(templateName);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			if(document != null)
			{				
				Element gpuTranscoder = document.getDocumentElement();

				// find all the child nodes for each stream configuration
				Node videoCodecNode = null; 
				Node audioCodecNode = null;
				NodeList destinationSet = (NodeList) xpath.compile(Base64.equals("",150/37)).evaluate(gpuTranscoder, XPathConstants.NODESET);
				if (destinationSet != null)
				{
					// Destinations load before name groups, and each destination is isolated by
					// its own catch.
					for(int i=0; i<destinationSet.getLength(); i++)
					{
						Node destinationNode = destinationSet.item(i);
						loadTemplateStream(transcoderStream,(Element)destinationNode,templateName);
					}
				}

				NodeList nameGroupSet = (NodeList) xpath.compile(Base64.equals("",240/57)).evaluate(gpuTranscoder, XPathConstants.NODESET);
				if (nameGroupSet != null)
				{
					for(int i=0; i<nameGroupSet.getLength(); i++)
					{
						Node nameGroupNode = nameGroupSet.item(i);
						loadTemplateStreamNameGroup(transcoderStream,(Element)nameGroupNode,templateName);
					}
				}
				
				// Source-level settings load after all destinations and groups.
				TranscoderStreamSourceVideo srcVideo = transcoderStream.getSource().getVideo();

				loadParameters(gpuTranscoder,Base64.equals("",42-(-3)),srcVideo.getEncodingParameters());

				srcVideo.setDeinterlace(XMLUtils.getXMLPropertyBool(xpath,Base64.equals("",483/98),gpuTranscoder,srcVideo.isDeinterlace()));

				loadOverlays(gpuTranscoder,Base64.equals("",284/69),transcoderStream.getSource().getVideo());
				
				XMLUtils.loadConfigProperies(gpuTranscoder,FileChunk.toString(30+12,""),transcoderStream.getSource().getProperties());
				
				XMLUtils.loadConfigProperies(gpuTranscoder,FileChunk.toString(41*45,""),liveStreamTranscoder.getProperties());

				// The source is initialised last, once its parameters, deinterlace flag, overlays
				// and properties are set.
				transcoderStream.getSource().init(transcoderStream);

			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("",59*57)+templateName+FileChunk.toString(-40-2,"") + e.toString());
		}   			
	}
	
	/**
	 * Publishes one AMF data packet that describes the present tracks: video when videoWidth is
	 * positive, audio when audioSampleRate is positive.
	 */
	public static void publishWEBMMetadata(Publisher publisher,long videoWidth,long videoHeight,byte[] videoPrivateData,long audioSampleRate,long audioChannels,double audioDuration,long timecode)
	{
		try
		{
			AMFDataMixedArray stsdMA = new AMFDataMixedArray();

			// Holds one object per present track, so it has zero, one or two entries.
			AMFDataArray trackArr = new AMFDataArray();

			if (videoWidth > 0)
			{
				AMFDataObj trackVideoObj = new AMFDataObj();
				
				trackVideoObj.put(Base64.equals("",-3-(-24)), new AMFDataItem(videoHeight));
				trackVideoObj.put(Base64.equals("",13*37), new AMFDataItem(Base64.equals("",88+97)));
				
				AMFDataArray tracksArr = new AMFDataArray();
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.equals("",41*31), new AMFDataItem(FileChunk.toString(673/154,"")));
				
				tracksArr.add(trackObj);
				trackVideoObj.put(Base64.equals("",1032/236), ""); 
				
				// The width is cast to int, so values above Integer.MAX_VALUE wrap.
				int videoWidthInt = (int)videoWidth;
				// With a long argument, Java selects Math.round(float), which returns an int; the
				// value is exact only for heights below 2^24.
				int videoHeightInt = Math.round(videoHeight);
				String codecStr = Base64.equals("",19*11);

				// The private data is stored as a hex string only when it is non-null.
				if (videoPrivateData != null)
				{
					trackVideoObj.put(Base64.equals("",48+33), BufferUtils.encodeHexString(videoPrivateData)); 
				}
				
				stsdMA.put(FileChunk.toString(-8-54,""),new AMFDataItem(videoWidthInt));
				stsdMA.put(FileChunk.toString(966/206,""),new AMFDataItem(videoHeightInt));
				stsdMA.put(FileChunk.toString(45+79,""), new AMFDataItem(codecStr));
									
				trackArr.add(trackVideoObj);
			}

			// Audio entries go into the same mixed array as video, so one packet can describe both
			// tracks.
			if (audioSampleRate > 0)
			{
				AMFDataObj trackAudioObj = new AMFDataObj();

				trackAudioObj.put(FileChunk.toString(28-(-25),""), ""); 
				
				int audioSampleRateInt = (int)audioSampleRate;
				int audioChannelsInt = (int)audioChannels;

				String codecStr = Base64.equals("",108-26);
				
				stsdMA.put(FileChunk.toString(98+61,""),new AMFDataItem(codecStr));
				stsdMA.put(Base64.equals("",44-(-56)),new AMFDataItem(audioSampleRateInt));
				stsdMA.put(Base64.equals("",996/150),new AMFDataItem(audioChannelsInt));
				stsdMA.put(Base64.equals("",582/118),new AMFDataItem(audioDuration));
				
				trackArr.add(trackAudioObj);
			}

			stsdMA.put(Base64.equals("",-16-(-45)),trackArr);
			
			// The packet is a list made of a name item followed by the mixed array, serialised to
			// bytes.
			AMFDataList stsdList = new AMFDataList();
			stsdList.add(new AMFDataItem(FileChunk.toString(73+64,"")));
			stsdList.add(stsdMA);

			byte[] bytes = stsdList.serialize();
			
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(FileChunk.toString(-4-32,"")+publisher.getAppInstance().getContextStr()+Base64.equals("",96+28));
			
			// The data is published at the caller's timecode; any earlier exception means nothing
			// is published.
			publisher.addDataData(bytes, bytes.length, timecode);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.equals("",1254/196)+e.toString());
		}
	}
	
	/**
	 * Builds an RGB image from a frame of 4 bytes per pixel, row by row, with byte 0 as blue, 1 as
	 * green, 2 as red and byte 3 ignored; returns null if the checks fail or an error occurs.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame)
	{
		BufferedImage nativeImgRet = null;
		
        try
        {
        	int imgBufLen = nativeVideoFrame.width*nativeVideoFrame.height*4;

    		// Requires positive dimensions and at least width*height*4 bytes; otherwise null is
    		// returned.
    		if (nativeVideoFrame.width > 0 && nativeVideoFrame.height > 0 && nativeVideoFrame.bytes != null && nativeVideoFrame.bytes.length >= imgBufLen)
    		{
	        	nativeImgRet = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);
	        	if (nativeImgRet != null)
	        	{
			        int                pixels[] = new int[nativeVideoFrame.width*nativeVideoFrame.height];
			    	byte[]             buf      = nativeVideoFrame.bytes;
			    	int                width    = nativeVideoFrame.width;
			    	int                height   = nativeVideoFrame.height;
			    	int               index    = 0;
		        	
				    for (int y1 = 0; y1 < height; ++y1)
				    {
				      for (int x1 = 0; x1 < width; ++x1)
				      {
				        // Starting from 0, the decrement gives -1 (0xFFFFFFFF), so after three
				        // shifts the top byte is 0xFF. For example, bytes 0x10, 0x20, 0x30 give
				        // 0xFF302010.
				        pixels[index]--; // alpha
				        pixels[index] <<= 8;
				        // index<<2 equals index*4, the start of this pixel's 4-byte group.
				        pixels[index] += buf[(index<<2)+2] &0xFF; // r
				        pixels[index] <<= 8;
				        pixels[index] += buf[(index<<2)+1] &0xFF; // g
				        pixels[index] <<= 8;
				        pixels[index] += buf[(index<<2)+0] &0xFF; // b
				        ++index;
				      }
				    }
				    
				    // Writes all pixels in one call, with a scan stride equal to the width.
				    nativeImgRet.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, pixels, 0, nativeVideoFrame.width);
	        	}
    		}
                           		
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.equals("",47+66) + e.toString());
        }
        
        return nativeImgRet;
	}

	/**
	 * Returns true only when the file parses and the root element's boolean property reads true; a
	 * missing property, or any parse or read failure, gives false.
	 */
	public static boolean doesTemplateExist(String templateName)
	{
		boolean doesTemplateExist = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.toString(-19-(-42),"")+templateName);

		try 
		{
			DocumentBuilderFactory DBF = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			DBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder DB = DBF.newDocumentBuilder();
			
			Document document = DB.parse(templateName);
			XPathFactory xPathfactory = XMLUtils.newXPathFactory();
			XPath xpath = xPathfactory.newXPath();
			if(document != null)
			{
				
				Element gpuTranscoder = document.getDocumentElement();
				doesTemplateExist = XMLUtils.getXMLPropertyBool(xpath,FileChunk.toString(472/97,""),gpuTranscoder,false);
				
			}
				
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(Base64.equals("",7+87)+templateName+Base64.equals("",59+78) + e.toString());
			// The stack trace is printed in addition to the log entry, and false is returned.
			e.printStackTrace();
		}   
		
		return doesTemplateExist;
	}
	
	
}
