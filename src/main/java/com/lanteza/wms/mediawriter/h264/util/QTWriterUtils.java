/*
 * Writes an MP4/QuickTime-style file as a tree of size-prefixed atoms, and reloads an existing
 * file's index so that new media can be appended to it. Most atom writers bracket their body
 * between startAtom, which leaves an 8-byte placeholder, and stopAtom, which goes back and fills
 * in the size and type. Container atoms keep their placeholder offsets on the context's
 * start-location stack, so each writeStartX call must be matched by its writeStopX call in reverse
 * order. For a new file, writeNewFileHeader opens the media data atom, flushForNew closes it, and
 * writeMOOVAtom emits the index tree from the context's tracks. For appending, loadForAppend
 * copies the old index atom into a second file, parses it in the PARSETEMP_OPEN pass, and
 * truncates the old file after its media data; flushForAppend later patches the media data size
 * and re-parses each saved track atom in the PARSETEMP_CLOSE pass.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Holds only static helpers and constants; all mutable state lives in the QTWriterContext and
 * QTWriterContextTrack objects passed in, and most methods catch and log their own exceptions
 * instead of throwing.
 */
public class QTWriterUtils
{
	/**
	 * Pass selector for the loadForAppendParse methods. OPEN is the pass that loadForAppend runs
	 * right after the old index atom is copied, and it reads headers, handler types, dimensions,
	 * sample descriptions, the STTS entries and the STSC entries.
	 */
	public final static int PARSETEMP_OPEN = 0;
	/**
	 * CLOSE is the pass that flushForAppend runs once per saved track atom; it registers the old
	 * STSS, STSZ, CTTS and STCO entries as blocks on the track.
	 */
	public final static int PARSETEMP_CLOSE = 1;
	/**
	 * Buffer size for copying the old index atom in loadForAppend: 48 × 1024 = 49152 bytes per
	 * read/write pass.
	 */
	public final static int MOOVCOPYBUFFERSIZE = 48*1024;

	/**
	 * Closes an atom that startAtom opened. start is the offset just past the 8-byte placeholder,
	 * so l, the payload length, is the distance from start to the current position. The header is
	 * rewritten in place and the pointer is returned to the end of the payload, so the caller
	 * keeps writing after the atom.
	 */
	public static void stopAtom(RandomAccessFile raf, QTWriterContext QTWriterContext, String type, long start)
	{
		try
		{
			long l = raf.getFilePointer()-start;
			byte[] writeBuffer = QTWriterContext.getWorkBuffer();

			//Large atom
			if (l+8 > 4294967295L)
			{
				// current - l - 16 + 4 equals start - 12: the last four bytes before the
				// placeholder. For the media data atom that writeNewFileHeader opens, these are
				// the type of the empty 8-byte atom that writeAtomWIDE wrote just before it.
				raf.seek(raf.getFilePointer() - l - 16 + 4);

				byte[] testType = new byte[4];
				
				raf.read(testType, 0, 4);
				
				// Fallback value that is kept if decoding the four bytes throws.
				String testTypes = Base64.equals("", 80 + 71);
				
				try
				{
					testTypes = new String(testType, Base64.equals("", 1235 / 244));
				}
				catch(Exception e){}
				
				// The 4-byte read leaves the pointer at start - 8, so stepping back 8 lands on
				// start - 16, the first byte of that preceding empty atom.
				raf.seek(raf.getFilePointer()-8);

				// The 16-byte header is written only when the preceding four bytes match one of
				// two expected type strings; otherwise nothing is rewritten.
				if (testTypes.equals(FileChunk.toString(-50 - -32, "")) || testTypes.equals(Base64.equals("", 1238 / 188)))
				{
					BufferUtils.intToByteArray(1, writeBuffer, 0, 4);
					System.arraycopy(type.getBytes(), 0, writeBuffer, 4, 4);
					// The 8-byte size counts the 16-byte header plus the payload, which now starts
					// 16 bytes earlier. For example, l = 5,000,000,000 gives a size of
					// 5,000,000,016.
					BufferUtils.longToByteArray(l + 16, writeBuffer, 8, 8);
					
					raf.write(writeBuffer, 0, 16);
					
					// Writing 16 bytes from start - 16 leaves the pointer at start, so skipping l
					// restores the end-of-payload position.
					raf.seek(raf.getFilePointer() + l);
				}
				else
				{
					// start - 16 + l + 16 is the payload end. The placeholder keeps its zero size
					// and a warning is logged.
					raf.seek(raf.getFilePointer() + l + 16);

					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(492 / 100, "") + QTWriterContext.getOutPath() + FileChunk.toString(25 * 9, "") + testTypes);
				}
			}
			else
			{
				// In the ordinary case the placeholder at start - 8 becomes a 4-byte size and a
				// 4-byte type. For example, start = 100 with 50 payload bytes written leaves the
				// pointer at 150, so l = 50 and the size written is 58.
				raf.seek(raf.getFilePointer() - l - 8);
				
				BufferUtils.intToByteArray((int) (l + 8), writeBuffer, 0, 4);
				System.arraycopy(type.getBytes(), 0, writeBuffer, 4, 4);
				raf.write(writeBuffer, 0, 8);

				// Writing 8 bytes left the pointer at start, and skipping l returns it to the
				// payload end.
				raf.seek(raf.getFilePointer() + l);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(5 * 5, "") + QTWriterContext.getOutPath() + Base64.equals("", 1123 / 191) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes 8 zero bytes as the header placeholder and returns the offset just past them, which
	 * the matching stopAtom needs; on an I/O failure it logs the error and returns 0.
	 */
	public static long startAtom(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		long start = 0;
		try
		{
			//write the size of the atom as zero for now
			raf.writeLong(0);
			//get current pointer location (after writing length).
			start = raf.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(35 * 39, "") + QTWriterContext.getOutPath() + Base64.equals("", 357 / 67) + e.toString());
			e.printStackTrace();
		}
		return start;
	}

	// ftyp

	public static void writeAtomFTYP(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			// Body: the major brand, its version as a 4-byte int, then each compatible brand.
			// Brands go out through getBytes() exactly as given, so each must already be 4 bytes
			// long for the fields to line up.
			long start = startAtom(raf, QTWriterContext);

			raf.write(QTWriterContext.getMajorBrand().getBytes());
			raf.write(BufferUtils.intToByteArray(QTWriterContext.getMajorBrandVersion()));

			String[] compatibleBrands = QTWriterContext.getCompatibleBrands();
			for (int i = 0; i < compatibleBrands.length; i++)
				raf.write(compatibleBrands[i].getBytes());

			stopAtom(raf, QTWriterContext, Base64.equals("", 115 - 65), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1030 / 150, "") + QTWriterContext.getOutPath() + FileChunk.toString(276 / 52, "") + e.toString());
		}
	}

	// wide

	public static void writeAtomWIDE(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			// Opens and immediately closes an atom, leaving an empty 8-byte atom. stopAtom can
			// later reuse its space when the media data atom that follows outgrows a 32-bit size.
			long start = startAtom(raf, QTWriterContext);
			stopAtom(raf, QTWriterContext, FileChunk.toString(76 + 32, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 14 + 88) + QTWriterContext.getOutPath() + FileChunk.toString(-8 - 47, "") + e.toString());
		}
	}

	// mdat

	public static void writeStartMDAT(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			// The media data atom stays open while samples are written. Its placeholder offset
			// goes on the start-location stack for writeStopMDAT to pop, and the offset after the
			// placeholder is recorded as the place where sample data begins.
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
			
			QTWriterContext.setMdatLocation(raf.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 5 + 43) + QTWriterContext.getOutPath() + FileChunk.toString(1294 / 242, "") + e.toString());
		}
	}

	/**
	 * Append-mode counterpart of writeStopMDAT. The old file's media data atom, which
	 * loadForAppend saved, now runs from its recorded offset to the current position, so its size
	 * field is patched to that span, l. The pointer is restored to ofs afterwards; when no atom
	 * was saved, nothing is changed.
	 */
	public static void writeAppendMDAT(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			long ofs = raf.getFilePointer();
			QTAtom mdatAtom = QTWriterContext.getMdatAppendAtom();
			if (mdatAtom != null)
			{
				long l = ofs - mdatAtom.getOffset();
				
				// The old atom already has a 16-byte header, so only the 8-byte size at offset + 8
				// needs rewriting.
				if (mdatAtom.getHeaderSize() > 8)
				{
					byte[] tmp = null;
					
					raf.seek(mdatAtom.getOffset()+8);
					
					tmp = new byte[8];
					BufferUtils.longToByteArray(l, tmp, 0, 8);
					raf.write(tmp);
					
				}
				else
				{
					//Equals 32 bit atom
					if (l > 4294967295L)
					{
						byte[] tmp = null;
						
						//Read the type of the preceding atom
						raf.seek(mdatAtom.getOffset()-4);

						tmp = new byte[4];
						raf.read(tmp, 0, 4);
						
						//Decode
						String testATOM = FileChunk.toString(55 * 21, "");
						
						try
						{
							testATOM = new String(tmp, Base64.equals("", 27 * 49));
						}
						catch(Exception e){}

						// 64 bit header: 4 byte size marker, 4 byte type, 8 byte size
						tmp = new byte[16];
						
						//We need to go back again for correct update
						raf.seek(raf.getFilePointer() - 8);

						// The 16-byte header starts 8 bytes before the old atom, so the size
						// becomes l + 8. When the preceding type does not match, nothing is
						// written and a warning is logged.
						if (testATOM.equals(Base64.equals("", -44 - 63)) || testATOM.equals(FileChunk.toString(15 + 17, "")))
						{
							BufferUtils.intToByteArray(1, tmp, 0, 4);
							System.arraycopy(FileChunk.toString(34 + 117, "").getBytes(), 0, tmp, 4, 4);
							BufferUtils.longToByteArray(l + 8, tmp, 8, 8);
							
							raf.write(tmp, 0, 16);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(-52 - -37, "") + QTWriterContext.getOutPath() + FileChunk.toString(106 - 94, "") + testATOM);
						}
					}
					else
					{
						// The size still fits in 32 bits, so the 4-byte size at the atom's own
						// offset is rewritten. For example, offset 40 and current position
						// 1,000,040 give a size of 1,000,000.
						raf.seek(mdatAtom.getOffset());
						byte[] tmp = new byte[4];
						BufferUtils.longToByteArray(l, tmp, 0, 4);
						raf.write(tmp);
					}
				}
			}

			// Every path ends here, so later writes go to the end of the data and not into a
			// header.
			raf.seek(ofs);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(39 * 9, "") + QTWriterContext.getOutPath() + Base64.equals("", -2 - 39) + e.toString());
		}
	}

	public static void writeStopMDAT(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			// Pops the placeholder that writeStartMDAT pushed. A container pushed after it and not
			// yet popped would be popped here instead, so calls must pair strictly last-in
			// first-out.
			long start = QTWriterContext.popStartLoc();
			stopAtom(raf, QTWriterContext, FileChunk.toString(780 / 113, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(51 * 11, "") + QTWriterContext.getOutPath() + Base64.equals("", 22 + 105) + e.toString());
			e.printStackTrace();
		}
	}

	// moov

	public static void writeStartMOOV(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			// Container atoms (this one and the TRAK, MDIA, MINF and STBL starts) only push their
			// placeholder; later calls write the children, and the matching stop call pops the
			// placeholder and sizes the container.
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(15 - -40, "") + QTWriterContext.getOutPath() + Base64.equals("", 95 + 105) + e.toString());
		}
	}

	public static void writeStopMOOV(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			long start = QTWriterContext.popStartLoc();
			// Pops the index atom's placeholder. This matches only if every track container pushed
			// since writeStartMOOV has already been popped.
			stopAtom(raf, QTWriterContext, Base64.equals("", 9 * 43), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-65 - 21, "") + QTWriterContext.getOutPath() + FileChunk.toString(380 / 70, "") + e.toString());
		}
	}

	// mvhd -- movie header

	public static void writeAtomMVHD(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			long time = QTWriterContext.getTime();
			long duration = QTWriterContext.getDuration();
			
			// Version 1 widens the times and the duration to 8 bytes. It is chosen when the
			// duration reaches 2^32 (4294967296), and it is recorded on the context so that
			// writeMOOVAtom can warn afterwards.
			int v = (duration >= 4294967296l) ? 1 : 0;
			
			QTWriterContext.updateHighestAtomVersion(v);
			
			// raf.write(int) writes only the low byte, which gives the 1-byte version; the next
			// three bytes are the zero flags.
			raf.write(v);

			raf.write(BufferUtils.intToByteArray(0, 3));

			if (v>0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}
			
			// The movie timescale is narrowed to a 4-byte int.
			raf.write(BufferUtils.intToByteArray((int) QTWriterContext.getTimescale()));
			
			if (v>0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));
			
			// Fixed fields: rate 0x10000 (1.0 in 16.16), volume 0x100 (1.0 in 8.8), then 2
			// reserved bytes and two reserved ints.
			raf.write(BufferUtils.intToByteArray(0x10000));
			raf.write(BufferUtils.intToByteArray(0x100, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			// Nine-int matrix with 0x10000 in the first two diagonal cells and 0x40000000 in the
			// last: the identity transform in 16.16 and 2.30 fixed point.
			raf.write(BufferUtils.intToByteArray(0x10000));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x10000));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x40000000));
			// Six zero ints fill the 24 bytes that come before the next track ID.
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(QTWriterContext.getNextTrackId()));

			stopAtom(raf, QTWriterContext, Base64.equals("", -82 + 96), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 18 - 14) + QTWriterContext.getOutPath() + FileChunk.toString(39 * 13, "") + e.toString());
		}
	}

	// trak - a container for an individual track or stream

	public static void writeStartTRAK(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Opens a track container, whose children are the header, media and table atoms
			// written by the calls that writeMOOVAtom makes before writeStopTRAK.
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(13 + 98, "") + QTWriterContext.getOutPath() + FileChunk.toString(804 / 213, "") + e.toString());
		}
	}

	public static void writeStopTRAK(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Pops the track container's placeholder, which is valid only after writeStopMDIA has
			// popped its own.
			long start = QTWriterContext.popStartLoc();
			stopAtom(raf, QTWriterContext, Base64.equals("", 643 / 112), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(92 + 93, "") + QTWriterContext.getOutPath() + FileChunk.toString(681 / 206, "") + e.toString());
		}
	}

	// tkhd -- track header

	public static void writeAtomTKHD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			long time = QTWriterContext.getTime();
			// The track duration is requested in the movie timescale, whereas writeAtomMDHD uses
			// the track's own timescale.
			long duration = track.getDuration(QTWriterContext.getTimescale());

			int v = (duration >= 4294967296l) ? 1 : 0;
			
			QTWriterContext.updateHighestAtomVersion(v);

			raf.write(v);
			
			// Flags start at 1. Video and audio tracks add 2 and 4, giving 7, while other track
			// types keep 1.
			int f = 0x000001;
			if ((track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO) || (track.getTrackType() == QTWriterContextTrack.TRACKTYPE_AUDIO))
			{
				f += 0x000002;
				f += 0x000004;
			}
			
			raf.write(BufferUtils.intToByteArray(f, 3));
			
			if (v>0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}
			
			// The track ID is trackIndex + 1. writeMOOVAtom counts only tracks that have samples,
			// so IDs start at 1 and have no gaps.
			raf.write(BufferUtils.intToByteArray(trackIndex + 1));
			raf.write(BufferUtils.intToByteArray(0));
			
			if (v>0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));

			// Eight reserved bytes, then one int that covers the 2-byte layer and the 2-byte
			// alternate group, all zero.
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0x100, 2)); //volume
			raf.write(BufferUtils.intToByteArray(0,2)); //reserved
			// The same identity matrix that writeAtomMVHD writes.
			raf.write(BufferUtils.intToByteArray(0x10000));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x10000));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x00));
			raf.write(BufferUtils.intToByteArray(0x40000000));

			if (track.getTrackType() == QTWriterContextTrack.TRACKTYPE_VIDEO)
			{
				// Width and height go out as 16.16 fixed point; for example, 1280 becomes 1280 <<
				// 16 = 0x05000000. Non-video tracks write zeros.
				int qtdw = track.getWidth() << 16;
				int qtdh = track.getHeight() << 16;
				
				raf.write(BufferUtils.intToByteArray(qtdw));
				raf.write(BufferUtils.intToByteArray(qtdh));
			}
			else
			{
				raf.write(BufferUtils.intToByteArray(0));
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, QTWriterContext, FileChunk.toString(79 + 98, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-30 - -39, "") + QTWriterContext.getOutPath() + FileChunk.toString(820 / 198, "") + e.toString());
		}
	}

	// mdia -- a container for the media declaration atoms

	public static void writeStartMDIA(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 31 * 25) + QTWriterContext.getOutPath() + Base64.equals("", 16 - -40) + e.toString());
		}
	}

	public static void writeStopMDIA(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = QTWriterContext.popStartLoc();
			stopAtom(raf, QTWriterContext, Base64.equals("", 108 + 43), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(621 / 122, "") + QTWriterContext.getOutPath() + FileChunk.toString(41 - 17, "") + e.toString());
		}
	}

	// mdhd -- media header

	public static void writeAtomMDHD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			long time = QTWriterContext.getTime();
			// Uses the track's own duration and timescale rather than the movie's, and applies the
			// same version-1 rule at 2^32.
			long duration = track.getDuration();

			int v = (duration >= 4294967296l) ? 1 : 0;
			
			QTWriterContext.updateHighestAtomVersion(v);

			raf.write(v);
			
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			if (v>0)
			{
				raf.write(BufferUtils.longToByteArray(time));
				raf.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				raf.write(BufferUtils.longToByteArray(time, 4));
				raf.write(BufferUtils.longToByteArray(time, 4));
			}
			
			raf.write(BufferUtils.intToByteArray((int) track.getTimescale()));

			if (v>0)
				raf.write(BufferUtils.longToByteArray(duration));
			else
				raf.write(BufferUtils.longToByteArray(duration, 4));
			
			// A fixed 2-byte value followed by 2 zero bytes ends the header.
			raf.write(BufferUtils.intToByteArray(5575, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, QTWriterContext, FileChunk.toString(42 - 31, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 33 * 43) + QTWriterContext.getOutPath() + FileChunk.toString(54 - -64, "") + e.toString());
		}
	}

	// hdlr -- component type

	public static void writeAtomMDIAHDLR(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			// Version byte, 3 flag bytes, and a zero 4-byte field come before the 4-byte handler
			// type.
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0));

			//Encode media type
			switch (track.getTrackType())
			{
				case 0:
					raf.write(Base64.equals("", 28 - -48).getBytes());
					break;
				case 1:
					raf.write(Base64.equals("", 19 * 39).getBytes());
					break;
				default:
					raf.write(FileChunk.toString(490 / 156, "").getBytes());
					break;
			}

			// Three zero ints, then a name string ended by a single 0 byte.
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(BufferUtils.intToByteArray(0));
			raf.write(Base64.equals("", 1178 / 206).getBytes());
			raf.write(0);
			
			stopAtom(raf, QTWriterContext, Base64.equals("", 56 + 77), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 51 * 39) + QTWriterContext.getOutPath() + FileChunk.toString(-43 - -48, "") + e.toString());
		}
	}

	// minf - specifies the characteristic information of a media

	public static void writeStartMINF(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Opens the container that holds the media header, the data information and the sample
			// tables.
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 887 / 165) + QTWriterContext.getOutPath() + Base64.equals("", 59 * 27) + e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Pops the placeholder that writeStartMINF pushed; it must come after writeStopSTBL.
			long start = QTWriterContext.popStartLoc();
			stopAtom(raf, QTWriterContext, Base64.equals("", 40 - 31), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(3 * 19, "") + QTWriterContext.getOutPath() + Base64.equals("", 13 - 39) + e.toString());
		}
	}

	public static void writeAtomMINFSMHD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			// Version and flags, then a 2-byte balance and 2 reserved bytes, all zero.
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, QTWriterContext, FileChunk.toString(24 - 11, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 226 / 35) + QTWriterContext.getOutPath() + FileChunk.toString(49 * 25, "") + e.toString());
		}
	}

	public static void writeAtomMINFVMHD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			raf.write(0);
			// Flags value 1, then four zero 2-byte fields: the graphics mode and three color
			// components.
			raf.write(BufferUtils.intToByteArray(1, 3));
			raf.write(BufferUtils.intToByteArray(0, 2)); //graphics mode write copy
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));
			raf.write(BufferUtils.intToByteArray(0, 2));

			stopAtom(raf, QTWriterContext, FileChunk.toString(94 + 83, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-43 - 53, "") + QTWriterContext.getOutPath() + FileChunk.toString(48 + 27, "") + e.toString());
		}
	}

	public static void writeAtomMINFNMHD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);
			
			// Only version and flags; this atom has no other body.
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			stopAtom(raf, QTWriterContext, FileChunk.toString(-61 - 19, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(55 * 27, "") + QTWriterContext.getOutPath() + FileChunk.toString(35 * 5, "") + e.toString());
		}
	}

	// dinf - data information

	public static void writeAtomMINFDINF(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Three atoms nested by hand with local start offsets rather than the stack: the outer
			// one, a table with an entry count of 1, and its single entry. They are closed
			// innermost first, because each stopAtom leaves the pointer at the end of the payload
			// it closed.
			long dinfStart = startAtom(raf, QTWriterContext);

			// reference table with a single entry
			long tableStart = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			raf.write(BufferUtils.intToByteArray(1));

			long entryStart = startAtom(raf, QTWriterContext);

			raf.write(0);
			// The lone entry carries flags 0x01 and no further body, which marks the media as
			// being in this same file.
			raf.write(BufferUtils.intToByteArray(0x01, 3));
			stopAtom(raf, QTWriterContext, Base64.equals("", 62 + 12), entryStart);

			stopAtom(raf, QTWriterContext, FileChunk.toString(-42 - 30, ""), tableStart);
			stopAtom(raf, QTWriterContext, Base64.equals("", 31 - 18), dinfStart);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", -21 - -46) + QTWriterContext.getOutPath() + Base64.equals("", 20 + 124) + e.toString());
		}
	}

	// stbl

	public static void writeStartSTBL(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Opens the sample table container; writeMOOVAtom fills it with the STSD, STTS, CTTS,
			// STSC, STSZ, STCO and, for video, STSS atoms.
			long start = startAtom(raf, QTWriterContext);
			QTWriterContext.pushStartLoc(start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", -57 - 20) + QTWriterContext.getOutPath() + Base64.equals("", 95 + 41) + e.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			// Pops the sample table's placeholder after its last child atom has been closed.
			long start = QTWriterContext.popStartLoc();
			stopAtom(raf, QTWriterContext, FileChunk.toString(45 - -60, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(432 / 105, "") + QTWriterContext.getOutPath() + FileChunk.toString(17 * 23, "") + e.toString());
		}
	}

	// stsd -- sample description

	public static void writeAtomSTSD(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track, int trackIndex)
	{
		try
		{
			long stsdStart = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			// The entry count is the number of configs, taken before the loop runs.
			int size = track.getCodecConfigCount();
			raf.write(BufferUtils.intToByteArray(size));

			// c counts the configs that a type branch handles, and it gives each entry the data
			// reference index c + 1. Null configs and pre-formatted configs skip the increment.
			int c = 0;
			Iterator<QTWriterContextTrackCodecConfig> itrcfg = track.getCodecConfigs().iterator();
			while (itrcfg.hasNext())
			{
				QTWriterContextTrackCodecConfig trackconfig = itrcfg.next();
				if (trackconfig == null)
					continue;
				
				// Pre-formatted configs are the sample description entries that
				// loadForAppendParseSTBL copied from the old file with their header, so they are
				// written out byte for byte.
				if (trackconfig.isPreFormatted())
				{
					raf.write(trackconfig.getBytes());
					continue;
				}
				
				// Sample types 3 and 4 write one 16-byte entry per data type string: the 8-byte
				// header, 6 reserved bytes and the 2-byte reference index.
				if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					for(String ttype : trackconfig.getDataTypes())
					{
						long dataType = startAtom(raf, QTWriterContext);
						
						raf.write(BufferUtils.intToByteArray(0));
						raf.write(BufferUtils.intToByteArray(0, 2));
						raf.write(BufferUtils.intToByteArray(c + 1, 2));
						
						stopAtom(raf, QTWriterContext, ttype, dataType);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// Sample type 0: a visual entry made of 8 bytes of reserved fields and index,
					// 16 bytes of version, revision and reserved fields, then the dimensions,
					// resolution, frame count, name and depth.
					String mdType = FileChunk.toString(54 + 66, "");
					long media = startAtom(raf, QTWriterContext);

					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(0, 2)); //reserved
					raf.write(BufferUtils.intToByteArray(c + 1, 2)); //data reference index
					raf.write(BufferUtils.intToByteArray(0, 2)); //version (0)
					raf.write(BufferUtils.intToByteArray(0, 2)); //revision level (0)
					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(0)); //reserved
					
					// The dimensions come from the config, not from the track header, and are
					// written as plain 2-byte integers.
					int videoWidth = trackconfig.getVideoWidth();
					int videoHeight = trackconfig.getVideoHeight();
					
					raf.write(BufferUtils.intToByteArray(videoWidth, 2));
					raf.write(BufferUtils.intToByteArray(videoHeight, 2));
					
					raf.write(BufferUtils.intToByteArray(0x480000)); //horizontal resolution (72dpi)
					raf.write(BufferUtils.intToByteArray(0x480000)); //vertical resolution (72dpi)
					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(1, 2)); //frame count
					
					String videoCodecName = FileChunk.toString(74 - 9, "");
					
					// The compressor name is a fixed 32-byte field: one length byte, then the name
					// bytes, with the rest left zero. For example, a 10-character name fills bytes
					// 1 to 10; the name must fit in 31 bytes.
					byte[] nameBuff = new byte[32];
					nameBuff[0] = (byte) (videoCodecName.length() & 0xFF);
					System.arraycopy(videoCodecName.getBytes(), 0, nameBuff, 1, videoCodecName.length());
					
					raf.write(nameBuff);
					
					raf.write(BufferUtils.intToByteArray(24, 2)); //bit depth
					raf.write(BufferUtils.intToByteArray(0xffff, 2)); //reserved
					
					// nested atom holding the codec config
					long codecConfigStart = startAtom(raf, QTWriterContext);
					// The stored H.264 configuration record is wrapped in its own nested atom
					// inside the sample entry, and that atom is closed before the entry itself.
					raf.write(trackconfig.getH264CodecConfig());
					stopAtom(raf, QTWriterContext, FileChunk.toString(322 / 96, ""), codecConfigStart);
					
					//Close media track
					stopAtom(raf, QTWriterContext, mdType, media);
				}
				else if (track.getSampleType() == 1)
				{
					// Sample type 1: an audio entry that carries a nested descriptor atom with the
					// AAC configuration.
					String mdType = FileChunk.toString(33 + 123, "");
					long sampleEntryStart = startAtom(raf, QTWriterContext);

					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(0, 2)); //reserved
					raf.write(BufferUtils.intToByteArray(c + 1, 2)); //data reference index

					raf.write(BufferUtils.intToByteArray(0, 2)); //version
					raf.write(BufferUtils.intToByteArray(0, 2)); //revision level
					raf.write(BufferUtils.intToByteArray(0)); //vendor

					// Channel count and a 16-bit sample size, then four 2-byte fields: the
					// config's sample rate, zero, the track timescale, and zero.
					raf.write(BufferUtils.intToByteArray(trackconfig.getAudioChannelCount(), 2)); //channels
					raf.write(BufferUtils.intToByteArray(16, 2)); //sample size
					
					raf.write(BufferUtils.intToByteArray(trackconfig.getAudioSampleRate(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));
					
					raf.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2));
					raf.write(BufferUtils.intToByteArray(0, 2));

					// Nested descriptor atom: a 4-byte version/flags word, then the MPEG-4
					// descriptor chain (ES, decoder config, optional decoder specific info, SL
					// config), each with a header from writeDescriptorHeader.
					long descriptorStart = startAtom(raf, QTWriterContext);
					raf.write(BufferUtils.intToByteArray(0)); //version and flags
				
					byte[] aacCodecInfo = trackconfig.getAACCodecConfig();

					// aacCodecInfoHeaderSize is the full encoded size of the decoder specific
					// descriptor, counting tag, length bytes and payload. It is 0 when there is no
					// config, and that descriptor is then left out.
					int aacCodecInfoHeaderSize = 0;
					if(aacCodecInfo != null)
						aacCodecInfoHeaderSize = getEncodedLengthSize(aacCodecInfo.length);

					//ES_Descr
					int esDescLen = 3
							+ getEncodedLengthSize(13 + aacCodecInfoHeaderSize)
							+ getEncodedLengthSize(1);
					
					// The ES payload is 3 bytes of ID and flags, plus the whole decoder config
					// descriptor, plus the 3-byte SL descriptor. With a 2-byte AAC config: inner
					// size 4, decoder config payload 17 (encoded 19), so esDescLen = 3 + 19 + 3 =
					// 25.
					writeDescriptorHeader(raf, 0x03, esDescLen);
				
					raf.write(BufferUtils.intToByteArray(trackIndex + 1, 2)); //es id
					raf.write(0); //flags => no dep scal enum no streamprio
				
					// 13 = 1 byte object type + 1 byte stream type + 3 bytes buffer size + 4 bytes
					// maximum bitrate + 4 bytes average bitrate; the nested decoder specific
					// descriptor is added to that.
					int decConfigDescLen = 13 + aacCodecInfoHeaderSize;
					writeDescriptorHeader(raf, 0x04, decConfigDescLen); //decoder config descr
				
					raf.write(0x40); //object type id mpeg4 audio
					raf.write(0x15); //stream type audio and reserved byte = 1
					
					// The buffer size is narrowed to 3 bytes and both bitrates to 4-byte ints.
					raf.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3)); //buffer size
					raf.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate())); //maximum bitrate
					raf.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate())); //average bitrate
					
					// Writes exactly the descriptor that aacCodecInfoHeaderSize counted, so the
					// lengths announced above stay correct.
					if(aacCodecInfo != null)
					{
						writeDescriptorHeader(raf, DECODER_SPECIFIC_INFO_TAG, aacCodecInfo.length); //decoder specific info descr
						raf.write(aacCodecInfo); //audio specific config aka decoder specific info descr
					}
				
					//SL config
					writeDescriptorHeader(raf, SL_CONFIG_DESCRIPTOR_TAG, 1); //SL config descr
					raf.write(0x02);
				
					// The descriptor atom is closed before the sample entry, following the nesting
					// order.
					stopAtom(raf, QTWriterContext, Base64.equals("", 126 + 12), descriptorStart);
	
					stopAtom(raf, QTWriterContext, mdType, sampleEntryStart);
				}
				else if (track.getSampleType() == 2)
				{
					// Sample type 2: an audio entry with no nested atoms. After the reference
					// index it carries the channel count, and the integer sample rate sits in the
					// high half of a 16.16 value.
					String mdType = Base64.equals("", 39 * 9);
					long sampleEntryStart = startAtom(raf, QTWriterContext);
					
					raf.write(BufferUtils.intToByteArray(0)); //reserved
					raf.write(BufferUtils.intToByteArray(0, 2)); //reserved
					raf.write(BufferUtils.intToByteArray(c + 1, 2)); //data reference index
					
					raf.write(BufferUtils.intToByteArray(0, 2)); //version (audio format only)
					raf.write(BufferUtils.intToByteArray(0, 2)); //revision level (audio format only)
					raf.write(BufferUtils.intToByteArray(0)); //vendor (audio format only)
					raf.write(BufferUtils.intToByteArray(trackconfig.getAudioChannelCount(), 2)); //channels (audio format only)
					raf.write(BufferUtils.intToByteArray(0, 2)); //sample size  (audio format only)
					raf.write(BufferUtils.intToByteArray(0, 2)); //compression Id (audio format only)
					raf.write(BufferUtils.intToByteArray(0, 2)); //packet size (audio format only)
					raf.write(BufferUtils.intToByteArray(trackconfig.getAudioSampleRate(), 2)); //sample rate audio (audio format only)
					raf.write(BufferUtils.intToByteArray(0, 2)); //reserved (decimal part of the 32bit value (16.16)
					
					stopAtom(raf, QTWriterContext, mdType, sampleEntryStart);
				}
				
				// Configs with an unrecognised sample type still reach the increment, so they use
				// up a reference index even though nothing is written for them.
				c++;
			}

			// Closes the table after all entries; the size covers every entry written above.
			stopAtom(raf, QTWriterContext, FileChunk.toString(709 / 211, ""), stsdStart);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", -47 - 53) + QTWriterContext.getOutPath() + FileChunk.toString(39 + 52, "") + e.toString());
			e.printStackTrace();
		}
	}

	
	/*
	 * Descriptor helper methods
	 */
	
	final static private int DECODER_SPECIFIC_INFO_TAG = 5;

	/**
	 * MPEG-4 descriptor tags: 5 marks decoder specific info and 6 marks the SL config.
	 * writeAtomSTSD uses 0x03 and 0x04 inline for the ES and decoder config descriptors.
	 */
	final static private int SL_CONFIG_DESCRIPTOR_TAG = 6;

	// size of a descriptor: tag byte, length bytes and payload
	static int getEncodedLengthSize(int length)
	{
		// size counts the 7-bit groups needed to hold length, with a minimum of 1. The result is
		// tag byte + length bytes + payload. For example, 2 gives 1 + 2 + 1 = 4, and 200 needs two
		// groups (200 >> 7 = 1, 200 >> 14 = 0), giving 1 + 200 + 2 = 203.
		int size = 1;
		while ((length >> (size * 7)) > 0)
			size++;

		return 1 + length + size;
	}
	
	/**
	 * Writes a tag byte and then len in the MPEG-4 variable-length form: 7 bits per byte, with the
	 * high bit set on every byte except the last, most significant group first.
	 */
	static void writeDescriptorHeader(RandomAccessFile raf, int tag, int len)
	{
		try
		{
			// This is the number of continuation bytes: the total from getEncodedLengthSize minus
			// the payload, the tag byte and the final length byte. For len = 200 it is 203 - 200 -
			// 2 = 1.
			int sizeBytes = getEncodedLengthSize(len) - len - 2;
			raf.write(tag);
			
			while (sizeBytes > 0)
			{
				// raf.write keeps only the low 8 bits, so the higher groups drop out of each byte.
				// For 200 this writes (200 >> 7) | 0x80 = 0x81, then 200 & 0x7f = 0x48, which
				// decodes as 1 × 128 + 72 = 200.
				raf.write(len >> (sizeBytes * 7) | 0x80);
				sizeBytes--;
			}
			
			raf.write(len & 0x7f);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(202 / 53, "") + e.toString());
		}
	}

	// stts -- sample time to sample

	public static void writeAtomSTTS(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			// Version byte 0 and three zero flag bytes, the same prefix that the other table
			// writers use.
			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTTS stts = track.getSTTS();
			byte[] appendBlockData = null;
			
			// appendBlocks becomes 1 only when a split adds an extra entry to the old part of the
			// table.
			int appendBlocks = 0;
			// append fix
			if (QTWriterContext.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				// In append mode, when there are old samples and old entry blocks, the old part of
				// the track is stretched so that its length in track units matches the old movie
				// duration.
				long ntimescale = track.getTimescale();
				long ctimescale = QTWriterContext.getTimescale();
				
				// total append duration from input
				long timeDiff = track.getAppendDuration();
				
				// total append duration for output
				long targetTime = (QTWriterContext.getAppendDuration() * ntimescale) / ctimescale;
				// Example: a movie append duration of 6000 at timescale 600 and a track timescale
				// of 90000 give a target of 900000. A track append duration of 897000 leaves a
				// shortfall of 3000. A negative shortfall is clamped to 0, and then nothing
				// changes.
				long durFix = targetTime - timeDiff;
				if(durFix<0)
					durFix = 0;
				
				if (durFix > 0)
				{
					// extend the last appended entry so the track reaches the movie duration
					int lastBlock = stts.getAppendBlockCount() - 1;
					// Entries are 8 bytes each (sample count, duration), so the last entry of the
					// last old block starts at (blockCount - 1) × 8.
					byte[] blockData = stts.getBlock(lastBlock);
					appendBlockData = blockData;
					
					int blockCount = (blockData.length / 8);
					
					// last item offset, last item count * n, last item duration
					int loffset = ((blockCount - 1) << 3);
					long lcount = BufferUtils.byteArrayToLong(blockData, loffset + 0, 4);
					long ltime = BufferUtils.byteArrayToLong(blockData, loffset + 4, 4);
					
					// When the last entry covers several samples, one sample is split off into a
					// new entry that carries the extra time, so only the final sample gets longer.
					// For example, count 10 at 3000 becomes count 9 at 3000 plus count 1 at 6000.
					if (lcount > 1)
					{
						appendBlocks = 1;
						
						byte[] fixedBlockData = new byte[blockData.length + 8];
						System.arraycopy(blockData, 0, fixedBlockData, 0, blockData.length);
						blockData = fixedBlockData;
						appendBlockData = fixedBlockData;
						
						BufferUtils.longToByteArray(lcount - 1, blockData, (((blockCount - 1) << 3) + 0), 4);
						BufferUtils.longToByteArray(1, blockData, ((blockCount << 3) + 0), 4);
						BufferUtils.longToByteArray(ltime + durFix, blockData, ((blockCount << 3) + 4), 4);
					}
					else
					{
						// A single-sample entry just has the extra time added to its duration in
						// place.
						BufferUtils.longToByteArray(ltime + durFix, blockData, ((blockCount - 1) << 3) + 4, 4);
					}
				}

				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 38 - 20) + QTWriterContext.getOutPath() + FileChunk.toString(804 / 150, "") + 
						timeDiff + "" + targetTime + "" + durFix + "" + track.getTrackType());
			}
			// Entry count = new entries + old entries + the split-off entry, if one was made.
			int size = stts.getItemCount() + stts.getAppendCount() + appendBlocks;
			// append fix end
			
			if (size > 0)
			{
				raf.write(BufferUtils.intToByteArray(size));
				int blockCount = stts.getBlockCount();
				int appendCount = stts.getAppendBlockCount();
				// Old blocks come first in the block list, so index appendCount - 1 is the last
				// old block; it is replaced by the adjusted copy when one was made.
				for (int i = 0; i < blockCount; i++)
				{
					byte[] b = stts.getBlock(i);
					if (b != null)
					{
						// append fix
						if (appendBlockData != null && i == (appendCount - 1))
						{
							raf.write(appendBlockData);
						}
						else
						{
							raf.write(b);
						}
					}
				}
			}
			else
			{
				// With no entries the count is written as 0 and the table stays empty.
				raf.write(BufferUtils.intToByteArray(0));
			}

			stopAtom(raf, QTWriterContext, FileChunk.toString(33 * 45, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(59 + 24, "") + QTWriterContext.getOutPath() + FileChunk.toString(85 - 18, "") + e.toString());
		}
	}

	// stsc -- sample to chunk

	public static void writeAtomSTSC(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTSC stsc = track.getSTSC();
			// The count covers new entries plus the old 12-byte entries registered from the old
			// file; the blocks already hold raw entries, so they are copied without conversion.
			int size = stsc.getItemCount() + stsc.getAppendCount();

			raf.write(BufferUtils.intToByteArray(size));
			if (size > 0)
			{
				int blockCount = stsc.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] b = stsc.getBlock(i);
					if (b != null)
						raf.write(b);
				}
			}

			stopAtom(raf, QTWriterContext, FileChunk.toString(-51 - 60, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(1512 / 246, "") + QTWriterContext.getOutPath() + Base64.equals("", -53 - -35) + e.toString());
		}
	}

	// stsz -- sample size

	public static void writeAtomSTSZ(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			long start = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			QTWriterContextTrackSTSZ stsz = track.getSTSZ();			
			// This flag is set in the CLOSE pass when the old file used one fixed sample size that
			// the track cannot keep using. The old samples are then written as explicit per-sample
			// entries ahead of the new ones.
			if(stsz.isAppendNeedToExpand()) {
			    track.getSTTS();
			    
	            int sampleSize = 0;
	            // Count = new entries + old sample count. The leading sample size field of 0 means
	            // every size is listed.
	            int size = (int) (stsz.getItemCount() + track.getAppendSampleCount());
	            
	            raf.write(BufferUtils.intToByteArray(sampleSize));
	            raf.write(BufferUtils.intToByteArray(size));
            
	            // write out last sample size for new samples
	            long appendSampleSize = stsz.getAppendSampleSize();
	            // A 16 KB buffer pre-filled with 4096 copies of the old fixed size lets the old
	            // entries go out in runs of up to 4096. For example, 10,000 old samples take
	            // writes of 4096, 4096 and 1808 entries.
	            byte[] blockData = new byte[4096*4];
	            for(int i=0;i<4096;i++) {
	                BufferUtils.longToByteArray(appendSampleSize, blockData, i<<2, 4);
	            }
	            long appendSampleCount = track.getAppendSampleCount();
	            long wcount = 0;
	            while(true) {
	                long wc = appendSampleCount;
                    if(wc>4096)
                        wc=4096;
	                raf.write(blockData, 0, (int)(wc<<2));
	                wcount += wc;
	                appendSampleCount -= wc;
	                // An old count of 0 writes 0 bytes and then stops after one pass.
	                if(appendSampleCount<=0) {
	                    break;
	                }
	            }
	            
	            // write existing blocks
	            int blocks = stsz.getBlockCount();
	            for (int i = 0; i < blocks; i++)
	            {
	                byte[] b = stsz.getBlock(i);
	                if (b != null)
	                {
	                    raf.write(b);
	                }
	            }
			}
			else {
    			boolean useFixedSize = false;
    			int sampleSize = 0;
    			// Otherwise the table lists every size: new entries plus the old ones registered
    			// as blocks in the CLOSE pass.
    			int size = stsz.getItemCount() + stsz.getAppendCount();
    
    			if (useFixedSize)
    			{
    				sampleSize = (int) stsz.getFixedSize();
    				size = 0;
    			}
    
    			raf.write(BufferUtils.intToByteArray(sampleSize));
    			raf.write(BufferUtils.intToByteArray(size));
    
    			if (size > 0)
    			{
    				int blockCount = stsz.getBlockCount();
    				for (int i = 0; i < blockCount; i++)
    				{
    					byte[] b = stsz.getBlock(i);
    					if (b != null)
    						raf.write(b);
    				}
    			}
			}
			stopAtom(raf, QTWriterContext, Base64.equals("", 54 - -47), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 1096 / 246) + QTWriterContext.getOutPath() + Base64.equals("", 18 - -10) + e.toString());
		}
	}

	// stco -- sample chunk table

	public static void writeAtomSTCO(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{
			boolean writingSTCO = true;

			long start = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));
			
			QTWriterContextTrackSTCO stco = track.getSTCO();
			// appended 32 bit entries are widened to 64 bit
			boolean resize = (QTWriterContext.isAppend() && !stco.isAppend64Bit());
			
			int size = stco.getItemCount() + stco.getAppendCount();
			
			raf.write(BufferUtils.intToByteArray(size));
			if (size > 0)
			{
				int blockCount = stco.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] data = stco.getBlock(i);
					if (data != null)
					{
						// Old blocks sit at the front of the block list, so the indexes below
						// getAppendBlockCount are the old ones.
						if (resize && i < stco.getAppendBlockCount())
						{
							// Each 4-byte offset is re-encoded into 8 bytes at twice its position;
							// a full block of 4096 entries grows from 16384 to 32768 bytes.
							int count = data.length / 4;
							byte[] data64bit = new byte[count * 8];
		
							int s, d;
							long l;
		
							for (int j = 0; j < count; j++)
							{
								s = 4 * j;
								d = 8 * j;
		
								l = BufferUtils.byteArrayToLong(data, s, 4);
								
								BufferUtils.longToByteArray(l, data64bit, d, 8);
							}
							
							raf.write(data64bit);
						}
						else
						{
							raf.write(data);
						}
					}
				}
			}
			
			stopAtom(raf, QTWriterContext, writingSTCO ? Base64.equals("", 50 - 16) : Base64.equals("", 22 - -50), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 511 / 112) + QTWriterContext.getOutPath() + Base64.equals("", 1076 / 179) + e.toString());
		}
	}

	//mov - stss

	public static void writeAtomSTSS(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{    
			long start = startAtom(raf, QTWriterContext);

			raf.write(0);
			raf.write(BufferUtils.intToByteArray(0, 3));

			// Key-frame entries, new plus old; writeMOOVAtom calls this only for video tracks.
			QTWriterContextTrackSTSS stss = track.getSTSS();
			int size = stss.getItemCount() + stss.getAppendCount();

			raf.write(BufferUtils.intToByteArray(size));
			if (size > 0)
			{
				int blockCount = stss.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] b = stss.getBlock(i);
					if (b != null)
						raf.write(b);
				}
			}

			stopAtom(raf, QTWriterContext, FileChunk.toString(108 + 105, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 23 * 29) + QTWriterContext.getOutPath() + Base64.equals("", 591 / 97) + e.toString());
		}
	}

	//mov - ctts

	public static void writeAtomCTTS(RandomAccessFile raf, QTWriterContext QTWriterContext, QTWriterContextTrack track)
	{
		try
		{  
			QTWriterContextTrackCTTS ctts = track.getCTTS();
			// No atom is written at all when there are no old entries and every new offset is
			// zero.
			if(ctts.getAppendCount()==0 && ctts.isAllZero()) {
			    return;
			}
			long start = startAtom(raf, QTWriterContext);

			int size = ctts.getItemCount() + ctts.getAppendCount();

			track.getSTTS();
            // The old file had samples but no entries for this table. A single leading entry that
            // covers all old samples with offset 0 is added, so that the new entries line up with
            // the new samples.
            boolean appendSingle = QTWriterContext.isAppend() && (ctts.getAppendCount()==0) && (track.getAppendSampleCount()>0);
            if(appendSingle) {
                size++;
            }
            
			// version/flags and entry count in one 8 byte value
			raf.write(BufferUtils.longToByteArray(size));
			// The version/flags and the entry count went out as one 8-byte value above, whose high
			// 4 bytes are zero.
			if (size > 0)
			{
                if(appendSingle) {
                    // 8-byte entry: the old sample count in the first 4 bytes, while the 4-byte
                    // offset stays 0 from array initialisation.
                    byte[] b = new byte[8];
                    BufferUtils.longToByteArray(track.getAppendSampleCount(), b, 0, 4);
                    raf.write(b);
                }
				int blockCount = ctts.getBlockCount();
				for (int i = 0; i < blockCount; i++)
				{
					byte[] b = ctts.getBlock(i);
					if (b != null)
						raf.write(b);
				}
			}

			stopAtom(raf, QTWriterContext, FileChunk.toString(1393 / 238, ""), start);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 362 / 67) + QTWriterContext.getOutPath() + FileChunk.toString(62 - -14, "") + e.toString());
		}
	}

	/*
	 * Load for append section
	 */

	public static boolean loadForAppendParseSTBL(int state, RandomAccessFile raf, long length, QTWriterContextTrack track)
	{
		// Walks the child atoms of a sample table payload of length bytes, starting at the current
		// position; ofs adds up header and data sizes until it reaches length. Each handler saves
		// the position, reads its data, and seeks back. The return value is false only if an
		// exception was thrown.
		boolean returnResult = true;
		
		try
		{
			long ofs = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				ofs += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", -45 - 28) + track.getContext().getOutPath() + Base64.equals("", 33 * 9) + atom.toString());

				// OPEN pass, for the table that getSTTS holds: 8-byte (count, duration) entries.
				if (atom.getType().equals(Base64.equals("", 1174 / 192)))
				{
					if(state == PARSETEMP_OPEN)
					{

						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags

						byte[] data = new byte[4];
						raf.readFully(data);
						long sampleCount = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(48 - -6, "") + track.getContext().getOutPath() + Base64.equals("", -48 - 29) + sampleCount);
						
						QTWriterContextTrackSTTS stts = track.getSTTS();

						int appendBlockCount = 0;
						long appendSampleCount = 0;
						long timeCount = sampleCount;
						long totalSampleCount = 0;
						// Entries are registered in blocks of at most 4096, each recorded by its
						// file offset and byte length, and they are also read so the per-entry
						// sample counts can be summed. For example, 5000 entries give blocks of
						// 4096 and 904 entries, the second starting at dataOffset + 32768.
						long dataOffset = raf.getFilePointer();
						byte[] blockData = new byte[(4096 * 8)];
						while (true)
						{
							long si = timeCount;
							if (si > 4096)
								si = 4096;
							stts.insertBlock(appendBlockCount, FileChunk.toString(112 + 76, ""), (dataOffset + (appendSampleCount * 8l)), (int) (si * 8));

							raf.readFully(blockData, 0, (int) (si * 8));
				
							// sum up the sample counts of all entries
							for (int i = 0; i < si; i++)
							{
								totalSampleCount += BufferUtils.byteArrayToLong(blockData, (i << 3), 4);
							}
				
							appendSampleCount += si;
							timeCount -= si;
							appendBlockCount++;
							if (timeCount <= 0)
								break;
						}
				
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(55 + 120, "") + track.getContext().getOutPath() + Base64.equals("", 49 - -28) + totalSampleCount);
				
						// The summed count is the old file's total number of samples. The MOOV
						// pass and the STTS, STSZ and CTTS writers use it.
						track.setAppendSampleCount(totalSampleCount);
						stts.setAppendCount((int) appendSampleCount);
						stts.setAppendBlockCount(appendBlockCount);
						
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(Base64.equals("", 2 - -21)))
				{
					// CLOSE pass, for the table that getSTSS holds: 4-byte entries registered in
					// blocks of up to 4096.
					if(state == PARSETEMP_CLOSE)
					{
						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags
						
						byte[] data = new byte[4];
						raf.readFully(data);
						long si = BufferUtils.byteArrayToLong(data, 0, 4);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 5 * 19) + track.getContext().getOutPath() + FileChunk.toString(90 - 11, "") + si);
						
						QTWriterContextTrackSTSS stss = track.getSTSS();
						long stepSize;
						long seekPos;
						long si1 = si;
						long appendKeyCount = 0;
						int appendBlockCount = 0;
						// The do-while always registers at least one block, so a count of 0
						// produces one zero-length block.
						seekPos = raf.getFilePointer();
						do
						{
							stepSize = si1;
							if (stepSize > 4096)
							{
								stepSize = 4096;
							}
							// Block i starts at entry i × 4096, which is seekPos + appendKeyCount
							// × 4.
							stss.insertBlock(appendBlockCount, FileChunk.toString(39 * 17, ""), seekPos + (appendKeyCount * 4), (int) (stepSize * 4));
							appendKeyCount += stepSize;
							si1 -= stepSize;
							appendBlockCount++;
						} while (si1 > 0);
						stss.setAppendCount((int) appendKeyCount);
						stss.setAppendBlockCount(appendBlockCount);
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(FileChunk.toString(-55 - 22, "")))
				{
					// OPEN pass over the sample descriptions: each entry is copied out as a
					// pre-formatted config for writeAtomSTSD.
					if(state == PARSETEMP_OPEN)
					{
						long filepos = raf.getFilePointer();
						// bytesSoFar starts at 8 for the version/flags word and the entry count,
						// and it tracks how much of the payload has been consumed.
						int bytesSoFar = 0;
						raf.seek(filepos + 4); // skip version/flags
						bytesSoFar += 4;
						byte[] data = new byte[4];
						raf.readFully(data);
						bytesSoFar += 4;
						int size = BufferUtils.byteArrayToInt(data);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 39 * 57) + track.getContext().getOutPath() + FileChunk.toString(-43 - 13, "") + size);

						for (int i = 0; i < size; i++)
						{
							// parse atom (the codec config will just be stored as-is, with the atom header included)
							
							QTAtom codecAtom = QTUtils.readAtomHeader(raf);
							
							if (codecAtom == null)
								break;
							
							int totalSize = (int) (bytesSoFar + codecAtom.getHeaderSize());
							
							// parse first atom to get type
							if (i == 0)
							{
								// Only the first entry's type sets the track's sample type (0 to
								// 4), which selects the entry layout in writeAtomSTSD. An unknown
								// type only logs a warning.
								String codecAtomType = codecAtom.getType();
								
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 91 + 2) + track.getContext().getOutPath() + FileChunk.toString(226 / 38, "") + codecAtomType);
								
								if (codecAtomType.equals(FileChunk.toString(53 * 7, "")))
								{
									track.setSampleType(0);
								}
								else if (codecAtomType.equals(Base64.equals("", -49 - -8)))
								{
									track.setSampleType(1);
								}
								else if (codecAtomType.equals(Base64.equals("", 56 - 46)))
								{
									track.setSampleType(2);
								}
								else if (codecAtomType.equals(Base64.equals("", 235 / 55)))
								{
									track.setSampleType(3);
								}
								else if (codecAtomType.equals(FileChunk.toString(785 / 137, "")))
								{
									track.setSampleType(4);
								}
								else
								{
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(39 * 45, "") + track.getContext().getOutPath() + Base64.equals("", 1180 / 222) + codecAtomType);
								}
							}
							
							int bufferSize = (int) (codecAtom.getDataSize());
							
							// An entry that claims more data than the whole table stops the
							// parsing.
							if (bufferSize > atom.getDataSize())
								break;
							
							// The entry is rebuilt with a fresh 8-byte header (a 4-byte size of
							// data + 8, then the type), followed by its data read from the file.
							byte[] buf = new byte[bufferSize + 8];
							// write atom size
							BufferUtils.longToByteArray(bufferSize + 8, buf, 0, 4);
							// write atom type
							System.arraycopy(codecAtom.getType().getBytes(), 0, buf, 4, 4);
							// read atom data
							raf.readFully(buf, 8, bufferSize);
							
							bytesSoFar = totalSize + buf.length;
							
							QTWriterContextTrackCodecConfig trackconfig = new QTWriterContextTrackCodecConfig();
							trackconfig.setBytes(buf);
							track.addCodecConfig(trackconfig);
							
							// Stops once the consumed byte count reaches the table's payload size,
							// even if the declared entry count is higher.
							if (bytesSoFar >= atom.getDataSize())
								break;
						}
						raf.seek(filepos);
					}
				}
				else if (atom.getType().equals(FileChunk.toString(-34 - -63, "")))
				{
					// CLOSE pass for the size table that getSTSZ holds.
					if(state == PARSETEMP_CLOSE)
					{
						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags
						byte[] data = new byte[4];
						raf.readFully(data);
						long fixedSize = BufferUtils.byteArrayToLong(data, 0, 4);
						
						//Load sample count
						long si = 0;
						// A fixed size of 0 means per-sample sizes follow, preceded by their
						// count. Otherwise there is no list and si stays 0.
						if(fixedSize == 0) {
				            raf.readFully(data);
				            si = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(47 * 57, "") + track.getContext().getOutPath() + Base64.equals("", 23 * 21) + si + "" + fixedSize);
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();					
						// When the old file has a list, its 4-byte sizes are registered in blocks
						// of up to 4096. When it has a fixed size, no blocks are registered and
						// only the expand flag may change.
						if(fixedSize == 0)
						{
							stsz.setIsAllSameSize(false);
							long appendSampleSizeCount = 0;
							int appendBlockCount = 0;
							long seekPos;

							seekPos = raf.getFilePointer();
							do
							{
								long stepSize = si;
								if (stepSize > 4096)
								{
									stepSize = 4096;
								}
								stsz.insertBlock(appendBlockCount, Base64.equals("", 27 * 55), seekPos + (appendSampleSizeCount * 4), (int) (stepSize * 4));
								appendSampleSizeCount += stepSize;
								si -= stepSize;
								appendBlockCount++;
							} while (si > 0);
							stsz.setAppendCount((int) appendSampleSizeCount);
							stsz.setAppendBlockCount(appendBlockCount);
						}
						else
						{
						    //If value doesnt equals last value we need to expand SAMPLE size table for at least the appended data
						    if(stsz.isAllSameSize()) {
						        // The flag stays off only when the table still reports one uniform
						        // size equal to the old fixed size. A different size, or a table
						        // already marked mixed, makes writeAtomSTSZ write the old samples
						        // out one by one.
						        if(stsz.getFixedSize() != fixedSize) {
						            stsz.setAppendNeedToExpand(true);
					                stsz.setIsAllSameSize(false);
						        }
						    }
						    else {
						        stsz.setAppendNeedToExpand(true);
						    }
						}
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(FileChunk.toString(1052 / 214, "")))
				{
					// CLOSE pass for the table that getCTTS holds: 8-byte entries registered in
					// blocks of up to 4096.
					if(state == PARSETEMP_CLOSE)
					{
						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags
						byte[] data = new byte[4];
						raf.readFully(data);
						long si = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 53 + 38) + track.getContext().getOutPath() + FileChunk.toString(839 / 132, "") + si);
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int appendBlockCount = 0;
						long appendEntryCount = 0;
						long si1 = si;
						long seekPos = raf.getFilePointer();
						do
						{
							long stepSize = si1;
							if (stepSize > 4096)
							{
								stepSize = 4096;
							}
							ctts.insertBlock(appendBlockCount, Base64.equals("", 9 - 10), seekPos + (appendEntryCount * 8), (int) (stepSize * 8));
							appendEntryCount += stepSize;
							si1 -= stepSize;
							appendBlockCount++;
						} while (si1 > 0);
						ctts.setAppendCount((int) appendEntryCount);
						ctts.setAppendBlockCount(appendBlockCount);
						raf.seek(filepos);
					}
				}
				else if (atom.getType().equals(Base64.equals("", -15 - 60)))
				{
					// OPEN pass for the table that getSTSC holds. It reads every 12-byte entry so
					// it can tell how many old samples the completed runs cover.
					if(state == PARSETEMP_OPEN)
					{
						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags
						byte[] data = new byte[4];
						raf.readFully(data);
						long si = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 43 * 25) + track.getContext().getOutPath() + FileChunk.toString(1595 / 244, "") + si);
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int appendBlockCount = 0;
						// lastVal and lastSamplesPerChunk hold the previous entry's first chunk
						// and samples per chunk; -1 means there is no previous entry yet.
						long lastVal = -1;
						long lastSamplesPerChunk = -1;
						long samplesAccountedFor = 0;
						
						long seekPos = raf.getFilePointer();
						
						// pre-load all values so we can determine sample count accounted for
						
						long si1 = si;
						long dataOffset = 0;
						byte[] blockData = new byte[(4096 * 12)];
						
						while (true)
						{
							long si2 = si1;
							if (si2 > 4096)
								si2 = 4096;
							// 12-byte entries (first chunk, samples per chunk, description index)
							// are registered in blocks of up to 4096 and read into blockData.
							stsc.insertBlock(appendBlockCount, FileChunk.toString(63 * 57, ""), (seekPos + (dataOffset * 12l)), (int) (si2 * 12));
							raf.readFully(blockData, 0, (int) (si2 * 12));
							
							for (int i = 0; i < si2; i++)
							{
								long firstChunk = BufferUtils.byteArrayToLong(blockData, (i * 12), 4);
								long samplesPerChunk = BufferUtils.byteArrayToLong(blockData, ((i * 12) + 4), 4);
								
								// Each entry closes the run of the one before it, adding (first
								// chunk - previous first chunk) × previous samples per chunk. For
								// example, entries (1, 10) and (5, 4) account for (5 - 1) × 10 =
								// 40 samples, and the last run stays open.
								if (lastVal != -1)
								{
									long chunksAdded = (firstChunk - lastVal);
									chunksAdded *= lastSamplesPerChunk;
									samplesAccountedFor += chunksAdded;
								}
								
								lastVal = firstChunk;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							dataOffset += si2;
							si1 -= si2;
							appendBlockCount++;
							
							if (si1 <= 0)
								break;
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(121 - 93, "") + track.getContext().getOutPath() + FileChunk.toString(-53 - 10, "") + samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(53 * 45, "") + track.getContext().getOutPath() + FileChunk.toString(-55 - -43, "") + lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(59 * 11, "") + track.getContext().getOutPath() + FileChunk.toString(339 / 79, "") + lastVal);
						
						// The open last run is stored for loadForAppendParseMOOV, which works out
						// how many chunks it spans.
						stsc.setAppendCount((int) dataOffset);
						stsc.setAppendBlockCount(appendBlockCount);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(lastVal);
						
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(Base64.equals("", -45 - -47)) || atom.getType().equals(FileChunk.toString(113 - 33, "")))
				{
					// Either of two table types is accepted. is64Bit selects 8-byte entries
					// instead of 4-byte ones and is stored, so that writeAtomSTCO knows whether to
					// widen them.
					boolean is64Bit = atom.getType().equals(Base64.equals("", 98 + 51));
					if(state == PARSETEMP_CLOSE)
					{
						long filepos = raf.getFilePointer();
						raf.seek(filepos + 4); // skip version/flags
						byte[] data = new byte[4];
						raf.readFully(data);
						long si = BufferUtils.byteArrayToLong(data, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 551 / 138) + track.getContext().getOutPath() + Base64.equals("", 421 / 104) + si);
						QTWriterContextTrackSTCO stco = track.getSTCO();
						long stepSize;
						long seekPos;
						long si1 = si;
						int appendBlockCount = 0;
						long appendChunkCount = 0;
						
						seekPos = raf.getFilePointer();
						do
						{
							stepSize = si1;
							if (stepSize > 4096)
							{
								stepSize = 4096;
							}
							// Block offsets and lengths scale with the entry width: a block of
							// 4096 entries spans 16384 bytes, or 32768 bytes for 8-byte entries.
							stco.insertBlock(appendBlockCount, Base64.equals("", 57 * 11), seekPos + (appendChunkCount * (is64Bit ? 8 : 4)), (int) (stepSize * (is64Bit ? 8 : 4)));
							appendChunkCount += stepSize;
							si1 -= stepSize;
							appendBlockCount++;
						} while (si1 > 0);
						stco.setAppendCount((int) appendChunkCount);
						stco.setAppendBlockCount(appendBlockCount);
						stco.setAppend64Bit(is64Bit);
						raf.seek(filepos);
						
					}
				}
				
				// Jumps over the child's payload to the next sibling; because the handlers seeked
				// back first, this skip is relative to the payload start.
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				ofs += atom.getDataSize();
				
				// Stops when the children consumed cover the parent's payload length, or earlier
				// when readAtomHeader returns null.
				if (ofs >= length)
					break;
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 23 * 31) + track.getContext().getOutPath() + Base64.equals("", 23 * 53) + e.toString());
			returnResult = false;
		}
		
		return returnResult;
	}
	
	public static boolean loadForAppendParseMINF(int state, RandomAccessFile raf, long length, QTWriterContextTrack track)
	{
		// Walks the children of a media information payload. It descends into exactly one type,
		// through loadForAppendParseSTBL; the other listed types are recognised and skipped, and
		// the return value is false only if an exception was thrown.
		boolean returnResult = true;
		
		try
		{
			long ofs = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				ofs += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 13 * 45) + track.getContext().getOutPath() + Base64.equals("", 61 * 5) + atom.toString());
				if (atom.getType().equals(FileChunk.toString(260 / 69, "")))
				{
				}
				else if (atom.getType().equals(Base64.equals("", 800 / 226)))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(6 + 109, "")))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(4 + 111, "")))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(-35 - 52, "")))
				{
					// The position is restored after descending, so the skip below still measures
					// from the child's payload start.
					long filepos = raf.getFilePointer();
					loadForAppendParseSTBL(state, raf, atom.getDataSize(), track);
					raf.seek(filepos);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				ofs += atom.getDataSize();
				
				if (ofs >= length)
					break;

			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(31 * 35, "") + track.getContext().getOutPath() + Base64.equals("", 27 - 20) + e.toString());
			returnResult = false;
		}
		
		return returnResult;
	}
	
	public static boolean loadForAppendParseMDIA(int state, RandomAccessFile raf, long length, QTWriterContextTrack track)
	{
		// Walks the children of a media payload: a header read for timescale and duration, a
		// handler read for the track type, and one child descended into through
		// loadForAppendParseMINF. Only the descent also runs in the CLOSE pass.
		boolean returnResult = true;
		
		try
		{
			long ofs = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				ofs += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(394 / 114, "") + track.getContext().getOutPath() + Base64.equals("", 15 * 21) + atom.toString());
				
				if (atom.getType().equals(Base64.equals("", -37 - -26)))
				{
					if(state == PARSETEMP_OPEN)
					{
						long filepos = raf.getFilePointer();
						
						byte[] data = new byte[8];
						long timeScale = 0;
						long duration = 0;
						
						// The masked first byte is the header version, which decides the width of
						// the fields that follow.
						int v = (raf.read() & 0xFF);
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(55 - 8, "") + track.getContext().getOutPath() + Base64.equals("", 33 - 39) + v);
						
						if (v == 0)
						{
							// Version 0 skips 4 bytes of version/flags and two 4-byte times, then
							// reads a 4-byte timescale and a 4-byte duration. Version 1 has 8-byte
							// times and an 8-byte duration.
							raf.seek(filepos + 4 + 8); // skip version/flags // skip creation and modification time
							
							raf.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							raf.readFully(data, 0, 4);
							duration = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						else
						{
							raf.seek(filepos + 4 + 16); // skip version/flags // skip creation and modification time
							raf.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							raf.readFully(data, 0, 8);
							duration = BufferUtils.byteArrayToLong(data, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(10 + 126, "") + track.getContext().getOutPath() + Base64.equals("", 107 + 48) + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(56 - 18, "") + track.getContext().getOutPath() + Base64.equals("", 34 + 23) + duration);
						// The old track's timescale becomes the track's own, and its duration is
						// the old length that writeAtomSTTS compares against the movie's.
						track.setTimescale(timeScale);
						track.setAppendDuration(duration);
						raf.seek(filepos);
					}
				}
				else if (atom.getType().equals(FileChunk.toString(-77 + 90, "")))
				{
					if(state == PARSETEMP_OPEN)
					{
						long filepos = raf.getFilePointer();
						// Skips 4 bytes of version/flags and a 4-byte field to reach the 4-byte
						// handler type.
						raf.seek(filepos + 8);
						byte[] data = new byte[4];
						raf.readFully(data);
						String type = BufferUtils.byteArrayToString(data);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(1 + 35, "") + track.getContext().getOutPath() + Base64.equals("", 67 + 98) + type);
						
						// The handler type maps to an audio, video or data track. Any other value
						// only logs a warning and leaves the track type unchanged.
						if (type.equals(Base64.equals("", 13 - -5)))
						{
							track.setTrackType(QTWriterContextTrack.TRACKTYPE_AUDIO);
						}
						else if (type.equals(FileChunk.toString(57 - -28, "")))
						{
							track.setTrackType(QTWriterContextTrack.TRACKTYPE_VIDEO);
						}
						else if (type.equals(FileChunk.toString(-18 - 53, "")))
						{
							track.setTrackType(QTWriterContextTrack.TRACKTYPE_DATA);
						}
						else
						{
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(-11 - 41, "") + track.getContext().getOutPath() + Base64.equals("", 354 / 67) + type);
						}
						
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(Base64.equals("", 538 / 148)))
				{
				}
				else if (atom.getType().equals(FileChunk.toString(32 - 20, "")))
				{
					// Descends with the same state, so both passes reach the sample tables through
					// this path.
					long filepos = raf.getFilePointer();
					loadForAppendParseMINF(state, raf, atom.getDataSize(), track);
					raf.seek(filepos);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				ofs += atom.getDataSize();
				
				if (ofs >= length)
					break;

			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 338 / 53) + track.getContext().getOutPath() + Base64.equals("", 43 * 51) + e.toString());
			returnResult = false;
		}
		
		return returnResult;
	}
	
	public static boolean loadForAppendParseTRAK(int state, RandomAccessFile raf, long length, QTWriterContextTrack track)
	{
		// Walks the children of a track payload: the track header gives the dimensions in the OPEN
		// pass, and the media child is descended into in both passes.
		boolean returnResult = true;
		
		try
		{
			long ofs = 0;
			while (true)
			{
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				ofs += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", -10 - 30) + track.getContext().getOutPath() + FileChunk.toString(64 - 21, "") + atom.toString());
				if (atom.getType().equals(Base64.equals("", 35 - 10)))
				{
					if(state == PARSETEMP_OPEN)
					{
						long filepos = raf.getFilePointer();
						
						// skip to track width and height
						int v = (raf.read() & 0xFF);
						// Offsets from the payload start to the width field. Version 0 uses 76 = 4
						// version/flags + 8 times + 4 ID + 8 reserved and duration + 8 reserved +
						// 8 layer/group/volume/reserved + 36 matrix; version 1 widens the times
						// and duration, giving 88.
						if (v == 0)
							raf.seek(filepos + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							raf.seek(filepos + 4 + 16 + 8 + 8 + 8 + 8 + 36);
	
						byte[] data = new byte[4];
						raf.readFully(data);
						// >> 16 keeps the integer part of the 16.16 value.
						long qtdw = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;
						raf.readFully(data);
						long qtdh = BufferUtils.byteArrayToLong(data, 0, 4) >> 16;
						// Zero sizes, as audio tracks carry, leave the track's dimensions
						// unchanged.
						if (qtdw > 0 && qtdh > 0)
						{
							track.setWidth((int) qtdw);
							track.setHeight((int) qtdh);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(56 - 62, "") + track.getContext().getOutPath() + FileChunk.toString(22 - -31, "") + qtdw);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 39 * 61) + track.getContext().getOutPath() + FileChunk.toString(34 + 66, "") + qtdh);
						
						raf.seek(filepos);
						
					}
				}
				else if (atom.getType().equals(FileChunk.toString(1150 / 169, "")))
				{
					// The position is restored so the skip below stays relative to this child's
					// payload.
					long filepos = raf.getFilePointer();
					loadForAppendParseMDIA(state, raf, atom.getDataSize(), track);
					raf.seek(filepos);
				}
				
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				ofs += atom.getDataSize();
				
				if (ofs >= length)
					break;

			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 9 * 7) + track.getContext().getOutPath() + Base64.equals("", 35 * 21) + e.toString());
			returnResult = false;
		}
		
		return returnResult;
	}
	
	public static boolean loadForAppendParseMOOV(int state, RandomAccessFile raf, long length, QTWriterContext QTWriterContext)
	{
		// Walks the copied index atom's children. The movie header supplies the movie timescale
		// and the old duration, and each track atom becomes a new track on the context. Only the
		// OPEN pass does anything here.
		boolean returnResult = true;
		
		try
		{
			long ofs = 0;
			while (true)
			{
				// Recorded before the header is read, so it is the child's start offset in this
				// file, which the saved track item needs.
				long filepos = raf.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(raf);
				if (atom == null)
					break;
				
				ofs += atom.getHeaderSize();
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(33 - 3, "") + QTWriterContext.getOutPath() + FileChunk.toString(66 - 22, "") + atom.toString());
				
				if (atom.getType().equals(Base64.equals("", 6 - 51))) // parse for scale and duration
				{
					if(state == PARSETEMP_OPEN)
					{
						long filepos2 = raf.getFilePointer();
						
						byte[] data = new byte[8];
						long timeScale = 0;
						long duration = 0;
						
						int v = (raf.read() & 0xFF);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(534 / 156, "") + QTWriterContext.getOutPath() + FileChunk.toString(57 - 34, "") + v);
						
						// The same version-dependent layout that loadForAppendParseMDIA reads.
						if (v == 0)
						{
							raf.seek(filepos2 + 4 + 8); // skip version/flags // skip creation and modification time
							
							raf.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							raf.readFully(data, 0, 4);
							duration = BufferUtils.byteArrayToLong(data, 0, 4);
						}
						else
						{
							raf.seek(filepos2 + 4 + 16); // skip version/flags // skip creation and modification time
							raf.readFully(data, 0, 4);
							timeScale = BufferUtils.byteArrayToLong(data, 0, 4);
							raf.readFully(data, 0, 8);
							duration = BufferUtils.byteArrayToLong(data, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 61 * 9) + QTWriterContext.getOutPath() + FileChunk.toString(569 / 109, "") + timeScale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 23 + 106) + QTWriterContext.getOutPath() + FileChunk.toString(295 / 97, "") + duration);
						// The movie timescale and the old movie duration feed the STTS stretching
						// in writeAtomSTTS.
						QTWriterContext.setTimescale(timeScale);
						QTWriterContext.setAppendDuration(duration);
						raf.seek(filepos2);
					}
				}
				else if (atom.getType().equals(Base64.equals("", 361 / 89)))
				{
					if(state == PARSETEMP_OPEN)
					{
						// The track is built with index -1. Its atom's start, full size and header
						// size are saved so that flushForAppend can return to it for the CLOSE
						// pass.
						QTWriterContextTrack track = new QTWriterContextTrack(QTWriterContext, -1);
						
						//Save info for updater
						QTWriterTmpItem tmpTakItem = new QTWriterTmpItem(Base64.equals("", 1044 / 220), filepos, (int) atom.getSize()); 
						tmpTakItem.setHeaderSize((int) atom.getHeaderSize());
						track.setTrakAtomTmpItem(tmpTakItem);
						
						filepos = raf.getFilePointer();
						loadForAppendParseTRAK(state, raf, atom.getDataSize(), track);
						raf.seek(filepos);
						
						// Only tracks whose handler set a type other than -1 are kept.
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();
							
							long scount = track.getAppendSampleCount();
							// Old samples that the completed runs do not cover all belong to the
							// last run, whose chunks each hold getAppendLastSamplesPerChunk
							// samples.
							long rcount = scount - stsc.getAppendSamplesAccountedFor();
							
							long additionalChunks = rcount / stsc.getAppendLastSamplesPerChunk();
							// Warns when the leftover samples do not divide evenly into whole
							// chunks; the rounded-down chunk count is still used.
							if (rcount != (additionalChunks * stsc.getAppendLastSamplesPerChunk()))
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals("", 37 - 30) + QTWriterContext.getOutPath() + FileChunk.toString(398 / 92, "") + rcount + Base64.equals("", -29 - 54) + additionalChunks + Base64.equals("", 6 - 23) + stsc.getAppendLastSamplesPerChunk() + FileChunk.toString(1304 / 189, "") + scount + Base64.equals("", 55 * 41) + stsc.getAppendSamplesAccountedFor());
							
							// Example: 60 samples with 40 accounted for and 4 per chunk in a run
							// starting at chunk 5 give 5 more chunks, so the last chunk is 5 + 5 -
							// 1 = 9.
							long lastChunkBlock = (stsc.getAppendLastFirstChunk() + additionalChunks) - 1;
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(39 - -53, "") + QTWriterContext.getOutPath() + Base64.equals("", 1246 / 181) + lastChunkBlock);
							
							// The last old chunk number becomes the track's chunk count.
							track.setAppendChunkCount(lastChunkBlock);
							QTWriterContext.addTrack(track);
						}
					}
				}
				QTUtils.skipBytesLong(raf, atom.getDataSize());
				ofs += atom.getDataSize();
				
				if (ofs >= length)
					break;

			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 27 * 53) + QTWriterContext.getOutPath() + FileChunk.toString(484 / 140, "") + e.toString());
			returnResult =  false;
		}
		
		return returnResult;
	}

	/**
	 * Dispatches on the context's append flag; both paths return true.
	 */
	public static boolean flush(RandomAccessFile OutputFile, RandomAccessFile TmpFile, QTWriterContext QTWriterContext)
	{
		if (QTWriterContext.isAppend())
			return flushForAppend(OutputFile, TmpFile, QTWriterContext);
		
		return flushForNew(OutputFile, TmpFile, QTWriterContext);
	}

	/**
	 * Lets the context flush pending data, then closes the media data atom that writeNewFileHeader
	 * opened by popping its placeholder.
	 */
	public static boolean flushForNew(RandomAccessFile OutputFile, RandomAccessFile TmpFile, QTWriterContext QTWriterContext)
	{
		QTWriterContext.flush(OutputFile);
		writeStopMDAT(OutputFile, QTWriterContext);
		
		return true;
	}
	
	/**
	 * Append close: after the context flushes, the old media data atom's size is patched to cover
	 * the new data, and each track with a saved item is re-parsed from TmpFile in the CLOSE pass
	 * to register its remaining old tables. A failure on one track is logged and the loop moves
	 * on.
	 */
	public static boolean flushForAppend(RandomAccessFile OutputFile, RandomAccessFile TmpFile, QTWriterContext QTWriterContext)
	{
		QTWriterContext.flush(OutputFile);
		
		//Update MDAT
		writeAppendMDAT(OutputFile, QTWriterContext);
		
		//Update TRAK atoms
		for (QTWriterContextTrack track : QTWriterContext.getTracks())
		{
			// Tracks without a saved item are skipped.
			QTWriterTmpItem tmpTakItem = track.getTrakAtomTmpItem();
			if(tmpTakItem != null)
			{
				try
				{
					// The saved offset is the track atom's start, so adding its header size
					// reaches the payload that loadForAppendParseTRAK expects.
					TmpFile.seek(tmpTakItem.getOffset() + tmpTakItem.getHeaderSize());
					loadForAppendParseTRAK(PARSETEMP_CLOSE, TmpFile, tmpTakItem.getSize() - tmpTakItem.getHeaderSize(), track);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 35 + 7) + QTWriterContext.getOutPath() + FileChunk.toString(7 * 17, "") + e.toString());
				}
			}
		}
		return true;
	}
	
	/**
	 * Prepares an existing file, QTWriterInput, for appending. Its index atom is copied to the end
	 * of OutputFile and parsed there in the OPEN pass, and the file is then truncated at the end
	 * of its media data so that new samples can follow. Each failure check returns false before
	 * the context is marked as appending.
	 */
	public static boolean loadForAppend(RandomAccessFile QTWriterInput, RandomAccessFile OutputFile, QTWriterContext QTWriterContext)
	{
		QTAtom atomMDAT = null;
		QTAtom atomMOOV = null;		
		
		boolean bResult = true;

		try
		{
			long fsize = QTWriterInput.length();
			// An empty file cannot be appended to.
			if (fsize == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(45 + 98, "") + QTWriterContext.getOutPath() + FileChunk.toString(49 * 41, ""));
				return false;
			}

			QTAtom atom = null;
			
			int atomCount = 0;
			
			QTWriterInput.seek(0);
			
			// Top-level scan: each header is read and its data skipped. It stops at end of file,
			// on a negative data size, or after 100 atoms, and a later atom of a wanted type
			// replaces an earlier one.
			do
			{
				atom = QTUtils.readAtomHeader(QTWriterInput);
				if (atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(37 * 39, "") + QTWriterContext.getOutPath() + FileChunk.toString(27 - -60, "") + atom.toString());
				
				if (atom.getType().equals(FileChunk.toString(60 - 16, "")))
				{
					atomMDAT = atom;
					
					QTWriterContext.setMdatAppendOffset(atom.getOffset());
					QTWriterContext.setMdatAppendAtom(atom);
				}
				else if (atom.getType().equals(FileChunk.toString(7 + 21, "")))
				{
					atomMOOV = atom;
					
					QTWriterContext.setMoovAppendOffset(atom.getOffset());
				}
				
				if (atom.getDataSize() < 0)
				{
					//data might be bad;
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 51 * 39) + QTWriterContext.getOutPath() + Base64.equals("", 125 - 103) + atom.getDataSize());
					break;
				}
				
				if (++atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(19 * 13, "") + QTWriterContext.getOutPath() + Base64.equals("", 1177 / 191) + atomCount);
					break;
				}
				
				QTUtils.skipBytesLong(QTWriterInput, atom.getDataSize());
			} while (QTWriterInput.getFilePointer() < fsize);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 9 * 25) + QTWriterContext.getOutPath() + FileChunk.toString(45 * 23, "") + e.toString());
		}
		
		if (atomMDAT == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.equals("", 21 - -17) + QTWriterContext.getOutPath() + Base64.equals("", 103 - 7));
			return false;
		}
		
		if (atomMOOV == null)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(850 / 124, "") + QTWriterContext.getOutPath() + FileChunk.toString(3 * 39, ""));
			return false;
		}
		
		// The context's isMoovAboveMDat check also rejects the file, as does a missing media data
		// or index atom above.
		if (QTWriterContext.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(26 - -24, "") + QTWriterContext.getOutPath() + Base64.equals("", 109 - 100));
			return false;
		}
		
		//Copy MOOV atom to tmp. file
		long moovSize = atomMOOV.getHeaderSize() + atomMOOV.getDataSize();
		long moovOffs = atomMOOV.getOffset();
		// bytesLeft stays nonzero when an exception cuts the copy short, and the check after the
		// next try reports that.
		long bytesLeft = moovSize;
		
		try
		{
			QTWriterInput.seek(moovOffs);
			
			OutputFile.seek(OutputFile.length());

			//Write atom header info
			QTWriterTmpItem tmpTakItem = null;
			
			// An 8-byte marker comes before the copy: a 4-byte string, then the index atom's total
			// size as a 4-byte int.
			byte[] header = new byte[8];
			System.arraycopy(FileChunk.toString(297 / 49, "").getBytes(), 0, header, 0, 4);
			BufferUtils.intToByteArray((int)moovSize, header, 4, 4);

			OutputFile.write(header);
			
			// write the data
			long TmpFile_moov_OfsHeader = OutputFile.getFilePointer();
			
			byte[] moovBuffer = new byte[MOOVCOPYBUFFERSIZE];
			
			int moovCopyCount = 0;
			int bufferPerPass;
			
			// Copies in passes of at most 49152 bytes; for example, 100,000 bytes take 49152,
			// 49152 and 1696.
			do
			{
				bufferPerPass = (int) bytesLeft;
				if (bufferPerPass > moovBuffer.length)
					bufferPerPass = moovBuffer.length;
				
				QTWriterInput.readFully(moovBuffer, 0, bufferPerPass);
				OutputFile.write(moovBuffer, 0, bufferPerPass);

				bytesLeft -= bufferPerPass;
				moovCopyCount += bufferPerPass;

			} while (bytesLeft > 0);
			
			// The saved item's offset is where the copied atom starts, after the marker, and its
			// size is the number of bytes copied, header included.
			tmpTakItem = new QTWriterTmpItem(FileChunk.toString(9 * 7, ""), TmpFile_moov_OfsHeader, moovCopyCount);
			tmpTakItem.setHeaderSize((int) atomMOOV.getHeaderSize());
			
			QTWriterContext.setMoovAtomTmpItem(tmpTakItem);
			
			// Parsing starts past the copied header and covers only the data size.
			OutputFile.seek(tmpTakItem.getOffset() + tmpTakItem.getHeaderSize());
			loadForAppendParseMOOV(PARSETEMP_OPEN, OutputFile, atomMOOV.getDataSize(), QTWriterContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 1220 / 189) + QTWriterContext.getOutPath() + FileChunk.toString(-54 - 5, "") + e.toString());
		}

		//put file pointer at end of tmpFile (so we can write the next atoms)
		try
		{
			// Leaves OutputFile positioned at its end whatever the parse did, so later writes
			// append there.
			OutputFile.seek(OutputFile.length());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 101 + 2) + QTWriterContext.getOutPath() + Base64.equals("", 58 - 46) + e.toString());
		}
		
		//Check that the whole moov atom was copied
		if (bytesLeft != 0)
		{
			// A short copy aborts the append before the old file is truncated.
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(62 - 28, "") + QTWriterContext.getOutPath() + FileChunk.toString(29 + 80, ""));
			return false;
		}
		
		//Trim the file to the end of the mdat atom
		long updateMDATOffs = atomMDAT.getOffset();
		// Everything after the media data atom is cut off, including the old index atom that was
		// already copied out.
		long updateMDATSize = atomMDAT.getHeaderSize() + atomMDAT.getDataSize();
		
		long maxOffs = updateMDATOffs + updateMDATSize;
		
		long ofsOnDiskAfterTrimm = 0;
		
		try
		{
			QTWriterInput.seek(maxOffs);
			
			//Trimm file
			QTWriterInput.setLength(maxOffs);

			// The length is read back so the truncation can be confirmed against the target.
			ofsOnDiskAfterTrimm = QTWriterInput.length();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 187 / 58) + QTWriterContext.getOutPath() + FileChunk.toString(808 / 144, "") + e.toString());
		}
		
		if (ofsOnDiskAfterTrimm != maxOffs)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(43 * 27, "") + QTWriterContext.getOutPath() + Base64.equals("", 627 / 199));
			return false;
		}
		
		// Only a fully prepared file switches the context into append mode, which flush uses to
		// choose flushForAppend.
		QTWriterContext.setIsAppend(true);
		
		return bResult;
	}

	/**
	 * Starts a new file with a type atom, the empty atom that stopAtom may reuse, and the open
	 * media data atom. The media data atom stays on the stack until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			writeAtomFTYP(raf, QTWriterContext);
			writeAtomWIDE(raf, QTWriterContext);
			writeStartMDAT(raf, QTWriterContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(12 + 73, "") + QTWriterContext.getOutPath() + Base64.equals("", -66 - -45) + e.toString());
		}
	}

	/**
	 * Writes the whole index tree from the context's tracks. Each start call pushes and each
	 * matching stop call pops, so the nesting of the calls below mirrors the atom tree.
	 */
	public static void writeMOOVAtom(RandomAccessFile raf, QTWriterContext QTWriterContext)
	{
		try
		{
			writeStartMOOV(raf, QTWriterContext);
			writeAtomMVHD(raf, QTWriterContext);

			Iterator<QTWriterContextTrack> iTracks = QTWriterContext.getTracks().iterator();

			int trackIndex = 0;
			
			while (iTracks.hasNext())
			{
				QTWriterContextTrack track = iTracks.next();
				
				// Tracks with no samples are skipped without using up a track index.
				if (track.getTotalSampleCount() > 0)
				{
					writeStartTRAK(raf, QTWriterContext, track);
					writeAtomTKHD(raf, QTWriterContext, track, trackIndex);
					writeStartMDIA(raf, QTWriterContext, track);
					writeAtomMDHD(raf, QTWriterContext, track);
					writeAtomMDIAHDLR(raf, QTWriterContext, track);
					
					writeStartMINF(raf, QTWriterContext, track);

					// Track types 0, 1 and 2 each get their own media header atom; any other type
					// gets none.
					switch (track.getTrackType())
					{
						case 0:
							writeAtomMINFVMHD(raf, QTWriterContext, track);
							break;
						case 1:
							writeAtomMINFSMHD(raf, QTWriterContext, track);
							break;
						case 2:
							writeAtomMINFNMHD(raf, QTWriterContext, track);
							break;
						default:
							break;
					}
					
					writeAtomMINFDINF(raf, QTWriterContext, track);
					writeStartSTBL(raf, QTWriterContext, track);
					
					writeAtomSTSD(raf, QTWriterContext, track, trackIndex);

					writeAtomSTTS(raf, QTWriterContext, track);
					// writeAtomCTTS can write nothing at all, which leaves the table order
					// otherwise unchanged.
					writeAtomCTTS(raf, QTWriterContext, track);
					
					writeAtomSTSC(raf, QTWriterContext, track);
					writeAtomSTSZ(raf, QTWriterContext, track);
					writeAtomSTCO(raf, QTWriterContext, track);

					if (track.isVideo())
						writeAtomSTSS(raf, QTWriterContext, track);

					writeStopSTBL(raf, QTWriterContext, track);
					
					writeStopMINF(raf, QTWriterContext, track);

					writeStopMDIA(raf, QTWriterContext, track);
					writeStopTRAK(raf, QTWriterContext, track);
					
					trackIndex++;
				}
			}
			writeStopMOOV(raf, QTWriterContext);

			// Any atom that needed version 1 (a duration of 2^32 or more) triggers a warning after
			// the index atom is closed.
			if (QTWriterContext.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.toString(51 * 59, "") + QTWriterContext.getOutPath() + FileChunk.toString(-62 - -56, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(84 + 31, "") + QTWriterContext.getOutPath() + FileChunk.toString(-51 - 60, "") + e.toString());
		}
	}

	/**
	 * Builds an audio config from an MP3 packet. The first byte is dropped, the rest is parsed as
	 * a frame, and the config is added with sample type 2, which selects the plain audio entry in
	 * writeAtomSTSD. An empty array makes the copy length -1, which throws and is only logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack track)
	{
		try
		{
			int offset = 1;
			byte[] b = new byte[data.length - offset];
			System.arraycopy(data, offset, b, 0, b.length);
			
			//APPLY INFO
			QTWriterContextTrackCodecConfig trackconfig = new QTWriterContextTrackCodecConfig();
			
			trackconfig.extractAudioDataFromMP3Frame(b);
			
			track.addCodecConfig(trackconfig);
			track.setSampleType(2);
			
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(262 / 76, "") + trackconfig.getAudioSampleRate() + FileChunk.toString(63 - 13, "") + trackconfig.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.toString(-51 - -23, "") + track.getContext().getOutPath() + Base64.equals("", 28 + 3) + e.toString());
		}
	}

	/**
	 * Fetches the audio config packet for the timecode; a missing packet or one under 4 bytes is
	 * ignored. The first 2 bytes are dropped and the rest is stored as the AAC config that
	 * writeAtomSTSD places in the decoder specific descriptor, with sample type 1.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			//GET INFO
			int offset = 2;
			AMFPacket audioCodecConfigPacket = stream.getAudioCodecConfigPacket(timecode);
			if (audioCodecConfigPacket != null && audioCodecConfigPacket.getSize() >= 4)
			{
				byte[] data = audioCodecConfigPacket.getData();
				byte[] b = new byte[data.length - offset];
				System.arraycopy(data, offset, b, 0, b.length);
				
				//APPLY INFO
				QTWriterContextTrackCodecConfig trackconfig = new QTWriterContextTrackCodecConfig();
				trackconfig.setAACCodecConfig(b);
				
				track.addCodecConfig(trackconfig);
				track.setSampleType(1);
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.toString(55 + 32, "") + trackconfig.getAudioSampleRate() + Base64.equals("", 21 * 39) + trackconfig.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 8 - -31) + track.getContext().getOutPath() + FileChunk.toString(346 / 64, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the video config packet for the timecode; a missing packet or one under 5 bytes is
	 * ignored. The first 5 bytes are dropped and the rest is stored as the H.264 config that
	 * writeAtomSTSD wraps in the nested atom of the sample type 0 entry.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long timecode)
	{
		try
		{
			//GET INFO
			int offset = 5;
			AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
			if (videoCodecConfigPacket != null && videoCodecConfigPacket.getSize() >= 5)
			{
				byte[] data = videoCodecConfigPacket.getData();
				byte[] b = new byte[data.length - offset];
				System.arraycopy(data, offset, b, 0, b.length);
				
				//APPLY INFO
				QTWriterContextTrackCodecConfig trackconfig = new QTWriterContextTrackCodecConfig();
				trackconfig.setH264CodecConfig(b);
				
				track.addCodecConfig(trackconfig);
				track.setSampleType(0);
				
				H264CodecConfigInfo cconf = trackconfig.getH264CodecConfigInfo();
				if(cconf != null) {
				    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.equals("", 592 / 93) + cconf.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.equals("", 964 / 210) + track.getContext().getOutPath() + Base64.equals("", 3 * 5) + e.toString());
		}
	}

}
