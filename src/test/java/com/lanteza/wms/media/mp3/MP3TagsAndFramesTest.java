/*
 * Checks MP3 frame sync and ID3v2 frame parsing on hand-built bytes. decodeFirstChunkMP3 must skip
 * a lone sync word and land on a chain of frames. The picture and comment frames must end UTF-16
 * strings at their two-byte terminator, and a text frame must serialize back to the exact bytes it
 * was read from.
 */
package com.lanteza.wms.media.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameComment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class MP3TagsAndFramesTest
{
	@Test
	public void firstChunkStartsAtTheFirstChainedFrame()
	{
		// MPEG-1 layer III, 128 kbit/s, 44100 Hz, no padding: 417 byte frames
		byte[] data = new byte[5 + 3 * 417];
		// The lone FF FB at offset 1 has no frame 417 bytes later, so the search must pass over
		// it.
		data[1] = (byte)0xff;
		data[2] = (byte)0xfb;
		for (int i = 0; i < 3; i++)
		{
			// Frame length is 144 * 128000 / 44100 = 417.96, cut to 417, so the three headers sit
			// at 5, 422 and 839.
			int pos = 5 + 417 * i;
			data[pos] = (byte)0xff;
			data[pos + 1] = (byte)0xfb;
			data[pos + 2] = (byte)0x90;
			data[pos + 3] = 0x44;
		}
		assertEquals(5, MP3Utils.decodeFirstChunkMP3(data, 0, data.length, 0));
		// All zeros hold no sync word, which gives -1.
		assertEquals(-1, MP3Utils.decodeFirstChunkMP3(new byte[600], 0, 600, 0));
		assertEquals(3, MP3Utils.getLayer(data, 5, 4));
	}

	@Test
	public void id3PictureAndCommentWithUtf16DescriptionRead()
	{
		// encoding UTF-16, "image/jpeg", front cover, description "a" (BOM, 61 00, 00 00), picture FF D8 FF
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'j', 'p', 'e', 'g', 0, 3,
			(byte)0xff, (byte)0xfe, 'a', 0, 0, 0, (byte)0xff, (byte)0xd8, (byte)0xff};
		ID3V2FrameAttachedPicture picture = new ID3V2FrameAttachedPicture();
		// The description ends at the 00 00 pair after 'a' 00, and the picture data starts right
		// after it.
		picture.deserializeBody(body, 0, body.length);
		assertEquals("a", picture.getDescription());
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xd8, (byte)0xff}, picture.getPictureData());

		// encoding UTF-16, description "a", value "b"
		byte[] comment = {1, (byte)0xff, (byte)0xfe, 'a', 0, 0, 0, (byte)0xff, (byte)0xfe, 'b', 0, 0, 0};
		ID3V2FrameComment frame = new ID3V2FrameComment();
		frame.deserializeBody(comment, 0, comment.length);
		assertEquals("a", frame.getDescription());
		assertEquals("b", frame.getValue());
	}

	@Test
	public void id3TextFrameReadAndWrittenBack()
	{
		byte[] text = new byte[199];
		Arrays.fill(text, (byte)'a');
		byte[] frame = new byte[10 + 200];
		System.arraycopy("TIT2".getBytes(StandardCharsets.ISO_8859_1), 0, frame, 0, 4);
		// a 200 byte body: synchsafe 00 00 01 48
		frame[6] = 0x01;
		frame[7] = 0x48;
		frame[10] = ID3V2FrameBase.TEXTENCODING_UTF8;
		System.arraycopy(text, 0, frame, 11, text.length);

		ID3V2FrameBase decoded = ID3V2FrameBase.deserializeFrame(frame, 0, frame.length);
		assertEquals("TIT2", decoded.getIdStr());
		// getSize counts the 10-byte frame header too: 10 + 200.
		assertEquals(210, decoded.getSize());
		byte[] written = new byte[decoded.getSize()];
		assertEquals(210, decoded.serialize(written, 0));
		// Writing the frame back gives the input bytes unchanged.
		assertArrayEquals(frame, written);
	}
}
