/*
 * Records packets through QTWriterContext, then checks the output file and the sample tables each
 * track builds, and writes one table as an atom. A second test counts the entries of a
 * pre-formatted sample description whose last entry has size zero.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterTablesTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static byte[] ints(long... values)
	{
		ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
		for (long value : values)
			buffer.putInt((int)value);
		return buffer.array();
	}

	@Test
	public void recordedSamplesGoToMdatAndSampleTables() throws Exception
	{
		File file = folder.newFile("record.mp4");
		QTWriterContext context = new QTWriterContext();
		context.setOutPath(file.getPath());

		QTWriterContextTrack audio = context.getAudioTrack();
		QTWriterContextTrackCodecConfig audioConfig = new QTWriterContextTrackCodecConfig();
		audioConfig.setAACCodecConfig(new byte[] {0x12, 0x10});
		audio.addCodecConfig(audioConfig);
		audio.setSampleType(1);
		QTWriterContextTrack video = context.getVideoTrack();
		video.setSampleType(0);

		RandomAccessFile out = new RandomAccessFile(file, "rw");
		byte[] data = new byte[100];
		// Video samples of 50, 20 and 30 bytes, with audio samples of 10 and 12 bytes written
		// between them, in this order.
		video.addPacket(out, data, 0, 50, true, video.millisToTimecode(0));
		video.addPacket(out, data, 0, 20, false, video.millisToTimecode(33), 2970);
		audio.addPacket(out, data, 0, 10, false, audio.millisToTimecode(0));
		audio.addPacket(out, data, 0, 12, false, audio.millisToTimecode(23));
		video.addPacket(out, data, 0, 30, false, video.millisToTimecode(66));
		context.flush(out);
		out.close();

		// The file holds only the sample bytes: 50 + 20 + 10 + 12 + 30 = 122.
		assertEquals(122, file.length());
		assertEquals(44100, audio.getTimescale());
		assertEquals(3, video.getTotalSampleCount());
		// Deltas of 2970 match 33 ms at 90 ticks per ms, and the context duration is 3 * 33 = 99
		// ms.
		assertEquals(3 * 2970, video.getDuration());
		assertEquals(99, context.getDuration());
		assertFalse(video.getCTTS().isAllZero());

		assertArrayEquals(ints(3, 2970), video.getSTTS().getBlock(0));
		assertArrayEquals(ints(1), video.getSTSS().getBlock(0));
		// Two video chunks: the first holds 2 samples, the second 1, both with description 1.
		assertArrayEquals(ints(1, 2, 1, 2, 1, 1), video.getSTSC().getBlock(0));
		// Offsets are two ints each: the second video chunk starts at 50 + 20 + 10 + 12 = 92, and
		// audio starts at 50 + 20 = 70.
		assertArrayEquals(ints(0, 0, 0, 92), video.getSTCO().getBlock(0));
		// The second video packet's extra argument 2970 becomes its composition offset.
		assertArrayEquals(ints(1, 0, 1, 2970, 1, 0), video.getCTTS().getBlock(0));
		assertArrayEquals(ints(0, 70), audio.getSTCO().getBlock(0));
		// 23 ms at 44100 Hz is 1014 ticks, used for both audio samples.
		assertArrayEquals(ints(2, 1014), audio.getSTTS().getBlock(0));

		// the first commit's stsz writer puts the sizes after version, flags, fixed size and count
		File table = folder.newFile("stsz");
		RandomAccessFile raf = new RandomAccessFile(table, "rw");
		QTWriterUtils.writeAtomSTSZ(raf, context, video);
		raf.close();
		byte[] written = java.nio.file.Files.readAllBytes(table.toPath());
		// Bytes 0 to 7 are the atom size and type, so the comparison starts at byte 8.
		assertArrayEquals(ints(0, 0, 3, 50, 20, 30), Arrays.copyOfRange(written, 8, written.length));
	}

	// a pre-formatted sample description whose last entry has size zero (it runs to the end) is counted, not looped on
	@Test(timeout = 5000)
	public void preFormattedEntryOfSizeZeroEndsTheCount()
	{
		QTWriterContextTrack video = new QTWriterContext().getVideoTrack();
		QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
		// The first entry claims 8 bytes and the second size 0, so counting ends at 2, and the
		// timeout fails the test if it loops instead.
		config.setBytes(ints(8, 0x61766331, 0, 0x61766331));
		video.addCodecConfig(config);
		assertEquals(2, video.getCodecConfigCount());
	}
}
