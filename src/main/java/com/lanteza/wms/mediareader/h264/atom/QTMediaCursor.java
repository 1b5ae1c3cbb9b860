package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.SortedMap;
import java.util.TreeMap;

public class QTMediaCursor {

    class Cursor {
        public long sample = 0L;
        public long timecode = 0L;
        public long fileLoc = 0L;
        public boolean isKeyFrame = false;
        public int ctts;
        public long sampleSize;
        public long sampleDesc = 0L;

        @Override
        public String toString() {
            StringBuilder sb;

            sb = new StringBuilder();

            sb.append(FileChunk.toString(-29, "\u0000175(:sj8v"));
            sb.append(sample);
            sb.append(Base64.equals("<i}%", 188));
            sb.append(timecode);
            sb.append(FileChunk.toString(105, "i,'v"));
            sb.append(fileLoc);
            sb.append(Base64.equals("'cls1", -121));
            sb.append(isKeyFrame);

            return sb.toString();
        }
    }

    class TimeToSampleIndex {
        public int index = -1;
        public long duration = -1L;
        public long sample = -1L;

        public TimeToSampleIndex(int index, long duration, long sample) {
            this.index = index;
            this.duration = duration;
            this.sample = sample;
        }
    }

    public static final int KEY_UP = 1;
    public static final int KEY_DOWN = 2;
    public static final int KEY_CLOSESTS = 3;

    public static final int KEYOFFSET = 1;

    public static final int TYPE_FULL = 0;
    public static final int TYPE_SIZES = 1;
    public static final int TYPE_TIMECODES = 2;

    public static final int SAMPLEINDEXFREQ = 600;

    private QTAtomtrak trak = null;
    private long sampleSize = 0L;

    private IFastIntBuffer timeToSample = null;

    private long timeToSampleCount = 0L;

    private int constantDuration = -1;

    private IFastLongBuffer syncSamples = null;
    private IFastIntBuffer sampleToChunk = null;
    private IFastIntBuffer sampleSizes = null;
    private IFastLongBuffer chunkOffsets = null;

    private IFastIntBuffer cttsValues = null;

    private long cttsCount = 0L;
    private long timescale = 0L;
    private long sampleCount = 0L;
    private TreeMap<Long, TimeToSampleIndex> sampleIndex = new TreeMap<Long, TimeToSampleIndex>();

    private TreeMap<Long, TimeToSampleIndex> timecodeIndex = new TreeMap<Long, TimeToSampleIndex>();

    private long cachedSample = -1L;
    private long cachedTimecode = -1L;

    private int cachedIndex = -1;

    private long cacheStart = -1L;
    private long cacheEnd = -1L;
    private int cacheSamplesPerChunk = -1;
    private int cacheFirstChunk = -1;
    private int cacheDesc = -1;
    private int runIndex = -1;
    private long runStart = -1L;
    private int runChunk = -1;
    private long cttsRunStart = -1L;
    private int cttsRunIndex = -1;
    private int lastChunk = -1;
    private int lastOffset = -1;

    private long lastFileLoc = -1L;

    private int cursorType = 0;

    private long sampleDescCount = 0L;

    Cursor cursor = new Cursor();

    public QTMediaCursor(QTAtomtrak trak) {
        this.trak = trak;

        init();
        moveToSample(0L);
    }

    private final int samplesInChunk(int i) {
        int samplesInChunk = 0;
        if (i < sampleToChunk.length() - 1) {
            samplesInChunk = sampleToChunk.get(i + 1, 0) - sampleToChunk.get(i, 0);
        }
        return samplesInChunk;
    }

    private final void init() {
        QTAtomstbl stblAtom = null;
        stblAtom = trak.getMdiaAtom().getMinfAtom().getStblAtom();
        sampleSize = stblAtom.getSampleSize();
        timeToSample = stblAtom.getTimeToSample();
        timeToSampleCount = timeToSample == null ? 0 : timeToSample.length();

        if (timeToSampleCount == 1.0) {
            constantDuration = timeToSample.get(0, 1);
        }
        syncSamples = stblAtom.getSyncSamples();
        sampleToChunk = stblAtom.getSampleToChunk();
        sampleSizes = stblAtom.getSampleSizes();
        chunkOffsets = stblAtom.getChunkOffsets();
        timescale = trak.getMdiaAtom().getTimescale();

        cttsValues = stblAtom.getCttsValues();
        cttsCount = cttsValues == null ? 0 : cttsValues.length();
        sampleDescCount = stblAtom.getSampleDescriptionCount();

        long sc = 0L;
        long time = 0L;

        int nextIndex = SAMPLEINDEXFREQ;

        if (timeToSample != null) {
            for (int idx = 0; idx < timeToSampleCount; idx++) {
                int sampleCount = timeToSample.get(idx, 0);
                int sampleDuration = timeToSample.get(idx, 1);

                if (idx >= nextIndex) {
                    nextIndex = idx + SAMPLEINDEXFREQ;
                    TimeToSampleIndex tsi = new TimeToSampleIndex(idx, time, sc);
                    sampleIndex.put(sc, tsi);
                    timecodeIndex.put(time, tsi);
                }
                sc += sampleCount;
                time += (sampleCount * sampleDuration);
            }
        }
        if (sampleSize <= 0 && sampleSizes != null) {
            sc = sampleSizes.length();
        }
        sampleCount = sc;
    }

    public long getTotalTrackSize() {
        long size = 0L;
        if (sampleSize > 0L) {
            size = sampleSize * sampleCount;
        } else if (sampleSizes != null) {
            int l = sampleSizes.length();
            for (int i = 0; i < l; i++) {
                size += sampleSizes.get(i);
            }
        }
        return size;
    }

    private final boolean isSyncSample(long sample) {
        if (syncSamples != null) {
            sample++;
            int index = syncSamples.binarySearch(sample);
            return index >= 0;
        }
        return true;
    }

    public int getCTTS() {
        return cursor.ctts;
    }

    public int getCTTSMillis() {
        long s = Math.round(cursor.timecode * 1000.0 / timescale);
        long e = Math.round((cursor.timecode + cursor.ctts) * 1000.0 / timescale);
        return (int) (e - s);
    }

    public long getTimeMillis() {
        return Math.round(cursor.timecode * 1000.0 / timescale);
    }

    public long getTimeSL() {
        return (cursor.timecode * 10000000L / timescale);
    }

    public long getTimeScaled(int scale) {
        return Math.round((cursor.timecode * scale) / (double) timescale);
    }

    public long timeMillisToTimecode(long timeMillis) {
        return Math.round((double) timeMillis * timescale / 1000.0);
    }

    public long timecodeToTimeMillis(long timecode) {
        return Math.round(timecode * 1000.0 / timescale);
    }

    public long timecodeToTimeSL(long timecode) {
        return Math.round(timecode * 1000.0 / timescale) * 10000;
    }

    public int getKeyFrameCount() {
        if (syncSamples == null) {
            return 0;
        }
        return syncSamples.length();
    }

    public long getKeyFrameSample(int p_index) {
        if (syncSamples == null) {
            return -1L;
        }
        // sync samples are 1-based
        return syncSamples.get(p_index) - 1L;
    }

    public long findKeySample(long sample, int mode) {
        long newSample = sample;

        if (syncSamples == null) {
            return newSample;
        }

        int index = syncSamples.binarySearch(sample + 1L);
        if (index < 0) {
            int size = syncSamples.length();

            index = -index - 1;

            if (index == 0) {
                newSample = 0L;
            } else if (index >= size) {
                newSample = syncSamples.get(size - 1) - 1L;
            } else if (mode == KEY_UP) {
                newSample = syncSamples.get(index - 1) - 1L;
            } else if (mode == KEY_DOWN) {
                newSample = syncSamples.get(index) - 1L;
            } else {
                long s0 = syncSamples.get(index - 1) - 1L;
                long s1 = syncSamples.get(index) - 1L;

                if (Math.abs(sample - s0) <= Math.abs(sample - s1)) {
                    newSample = s0;
                } else {
                    newSample = s1;
                }
            }

        }

        return newSample;
    }

    public int sampleToCTTS(long sampleNumber) {
        if (cttsCount > 0L) {
            int index = 0;
            long runstart = 0L;

            if (cttsRunStart != -1L && sampleNumber >= cttsRunStart) {
                runstart = cttsRunStart;
                index = cttsRunIndex;
            }

            do {
                int sampleCount = cttsValues.get(index, 0);
                if (sampleNumber < runstart + sampleCount) {
                    cttsRunIndex = index;
                    cttsRunStart = runstart;
                    return cttsValues.get(index, 1);
                }
                runstart += sampleCount;
                index++;
            } while (index < cttsCount);
        }
        return 0;
    }

    public long sampleToTimecode(long sampleNumber) {
        long time = 0L;
        if (sampleNumber > 0L) {
            if (timeToSampleCount == 1.0) {
                time = sampleNumber * constantDuration;
            } else {
                long sc = 0L;
                int index = 0;

                if (cachedIndex >= 0) {
                    if (sampleNumber >= cachedSample && sampleNumber - cachedSample < 200) {
                        sc = cachedSample;
                        time = cachedTimecode;
                        index = cachedIndex;
                    } else {
                        cachedIndex = -1;
                    }
                }

                if (cachedIndex < 0) {
                    SortedMap<Long, TimeToSampleIndex> sortedMap = sampleIndex.headMap(sampleNumber + 1);
                    if (sortedMap.size() > 0) {
                        TimeToSampleIndex tsi = sortedMap.get(sortedMap.lastKey());
                        sc = tsi.sample;
                        index = tsi.index;
                        time = tsi.duration;
                    }
                }

                cachedIndex = -1;
                while (index < timeToSampleCount) {
                    int sampleCount = timeToSample.get(index, 0);
                    int sampleDuration = timeToSample.get(index, 1);
                    if (sampleNumber < sc + sampleCount) {
                        cachedSample = sc;
                        cachedTimecode = time;
                        cachedIndex = index;
                        time += (sampleNumber - sc) * sampleDuration;
                        break;
                    }
                    sc += sampleCount;
                    time += ((long) sampleCount * sampleDuration);
                    index++;
                }
            }
        }
        return time;
    }

    public long timecodeToSample(long timecode) {
        long sampleNumber = 0L;
        if (timecode > 0L) {
            if (timeToSampleCount == 1.0) {
                if (constantDuration > 0) {
                    sampleNumber = timecode / constantDuration;
                }
            } else {
                long sc = 0L;
                long time = 0L;
                int index = 0;

                SortedMap<Long, TimeToSampleIndex> sortedMap = timecodeIndex.headMap(timecode);
                if (sortedMap.size() > 0) {
                    TimeToSampleIndex tsi = sortedMap.get(sortedMap.lastKey());
                    sc = tsi.sample;
                    index = tsi.index;
                    time = tsi.duration;
                }

                while (index < timeToSampleCount) {
                    int sampleCount = timeToSample.get(index, 0);
                    int sampleDuration = timeToSample.get(index, 1);
                    if (timecode < time + sampleCount * sampleDuration) {
                        sampleNumber = sampleDuration > 0 ? sc + (timecode - time) / sampleDuration : sc;
                        break;
                    }
                    sc += sampleCount;
                    time += ((long) sampleCount * sampleDuration);
                    index++;
                }
            }
        }
        return sampleNumber;
    }

    private final long fileLocation(long sample, int[] loc) {
        long location = 0L;

        if (sampleSize > 0L) {
            location = chunkOffsets.get(loc[0]) + sampleSize * loc[1];
        } else if (sampleSizes != null) {
            if (lastChunk == loc[0] && loc[1] > 0 && lastOffset == loc[1] - 1) {
                int offset = (int) (sample - loc[1]);
                location = lastFileLoc + sampleSizes.get(offset + loc[1] - 1);
            } else {
                location = chunkOffsets.get(loc[0]);
                int offset = (int) (sample - loc[1]);
                int size = loc[1];
                for (int i = 0; i < size; i++) {
                    location += sampleSizes.get(offset + i);
                }
            }
            lastChunk = loc[0];
            lastOffset = loc[1];
            lastFileLoc = location;
        }

        return location;
    }

    // returns {chunk, offset within chunk, sample description index}
    private final int[] locateChunk(long sample) {
        int[] loc = new int[3];

        long runstart = 0L;
        int index = 0;
        int chunk = 0;
        int offset = 0;
        int desc = 1;

        if (sample >= cacheStart && sample < cacheEnd) {
            chunk = (int) (cacheFirstChunk + (sample - cacheStart) / cacheSamplesPerChunk);
            offset = (int) ((sample - cacheStart) % cacheSamplesPerChunk);
            desc = cacheDesc;
        } else {
            if (runIndex >= 0 && sample >= runStart) {
                index = runIndex;
                runstart = runStart;
                chunk = runChunk;
            }
            runIndex = -1;

            do {
                if (sampleToChunk == null || index >= sampleToChunk.length()) {
                    break;
                }
                int sampleCount = samplesInChunk(index);
                int samplesPerChunk = sampleToChunk.get(index, 1);
                int descr = sampleToChunk.get(index, 2);

                if (samplesPerChunk <= 0 && (sampleCount == 0 || sample < runstart)) {
                    break;
                }
                if (sampleCount == 0) {
                    cacheStart = runstart;
                    cacheEnd = runstart + (sampleCount * samplesPerChunk);
                    cacheSamplesPerChunk = samplesPerChunk;
                    cacheDesc = descr;
                    cacheFirstChunk = chunk;
                    chunk = (int) (chunk + ((sample - runstart) / samplesPerChunk));
                    offset = (int) ((sample - runstart) % samplesPerChunk);
                    desc = cacheDesc;
                    break;
                }
                if (sample < runstart + sampleCount * samplesPerChunk) {
                    cacheStart = runstart;
                    cacheEnd = runstart + (sampleCount * samplesPerChunk);
                    cacheSamplesPerChunk = samplesPerChunk;
                    cacheDesc = descr;
                    cacheFirstChunk = chunk;
                    runIndex = index;
                    runStart = runstart;
                    runChunk = chunk;
                    chunk = (int) (chunk + ((sample - runstart) / samplesPerChunk));
                    offset = (int) ((sample - runstart) % samplesPerChunk);
                    desc = cacheDesc;
                    break;
                }
                runstart += sampleCount * samplesPerChunk;
                chunk += sampleCount;
                index++;
            } while (true);
        }
        loc[0] = chunk;
        loc[1] = offset;
        loc[2] = desc;

        return loc;
    }

    public long getAudioTime() {
        return (cursor.timecode * 8000L * 4L) / timescale;
    }

    public long get90HzTime() {
        return Math.round(cursor.timecode * 90000.0 / timescale);
    }

    public double getSeekPoint() {
        return ((double) cursor.timecode) / timescale;
    }

    public long getFileLoc() {
        return cursor.fileLoc;
    }

    public long getSample() {
        return cursor.sample;
    }

    public long getSampleDesc() {
        if (cursor.sampleDesc >= 1) {
            return cursor.sampleDesc - 1L;
        }
        if (sampleDescCount <= 1L) {
            return 0L;
        }
        int[] loc = locateChunk(cursor.sample);
        return loc[2] - 1;
    }

    public boolean isKeyFrame() {
        return cursor.isKeyFrame;
    }

    public long getSize() {
        return cursor.sampleSize;
    }

    private final void updateCursor(Cursor cursor) {
        switch (cursorType) {
            case TYPE_FULL:
                this.cursor.timecode = sampleToTimecode(this.cursor.sample);
                int[] loc = locateChunk(this.cursor.sample);
                this.cursor.fileLoc = fileLocation(this.cursor.sample, loc);
                this.cursor.isKeyFrame = isSyncSample(this.cursor.sample);
                this.cursor.ctts = sampleToCTTS(this.cursor.sample);
                this.cursor.sampleSize = sampleSize > 0L ? sampleSize : sampleSizes == null ? 0 : sampleSizes.get((int) (this.cursor.sample));
                this.cursor.sampleDesc = loc[2];
                break;
            case TYPE_SIZES:
                loc = locateChunk(this.cursor.sample);
                this.cursor.fileLoc = fileLocation(this.cursor.sample, loc);
                this.cursor.sampleSize = sampleSize > 0L ? sampleSize : sampleSizes == null ? 0 : sampleSizes.get((int) (this.cursor.sample));
                this.cursor.sampleDesc = loc[2];
                break;
            case TYPE_TIMECODES:
                this.cursor.timecode = sampleToTimecode(this.cursor.sample);
                loc = locateChunk(this.cursor.sample);
                this.cursor.isKeyFrame = isSyncSample(this.cursor.sample);
                this.cursor.ctts = sampleToCTTS(this.cursor.sample);
                this.cursor.sampleDesc = -1;
                break;
        }
    }

    public void setCursorType(int cursorType) {
        this.cursorType = cursorType;
    }

    public boolean isSampleValid(long sample) {
        return sample >= 0 && sample < sampleCount;
    }

    public boolean moveToSample(long sample) {
        boolean result = false;
        if (sample >= 0 && sample < sampleCount) {
            cursor.sample = sample;
            updateCursor(cursor);
            result = true;
        }
        return result;
    }

    public boolean movePrevSample() {
        boolean result = true;
        if (cursor.sample <= 0) {
            result = false;
        } else {
            cursor.sample--;
            updateCursor(cursor);
        }
        return result;
    }

    public boolean moveNextSample() {
        boolean result = true;
        if (cursor.sample >= sampleCount - 1) {
            result = false;
        } else {
            cursor.sample++;
            updateCursor(cursor);
        }
        return result;
    }

    public long getSampleCount() {
        return sampleCount;
    }

    public long[] getKeyFrameTimecodes() {
        long[] keyframes = null;
        if (syncSamples != null) {
            int count = syncSamples.length();
            keyframes = new long[count];

            for (int i = 0; i < count; i++) {
                long sampleNumber = syncSamples.get(i) - 1L;
                keyframes[i] = sampleToTimecode(sampleNumber);
            }
        }
        return keyframes;
    }

    public long[] getKeyFrameTimesMillis() {
        long[] keyframes = null;
        if (syncSamples != null) {
            int count = syncSamples.length();
            keyframes = new long[count];

            for (int i = 0; i < count; i++) {
                long sampleNumber = syncSamples.get(i) - 1L;
                long timecode = sampleToTimecode(sampleNumber);
                keyframes[i] = Math.round(timecode * 1000.0 / timescale);
            }
        }
        return keyframes;
    }

    public long getTimescale() {
        return timescale;
    }

    public void close() {
        trak = null;
        sampleSize = 0L;
        timeToSample = null;
        timeToSampleCount = 0L;
        constantDuration = -1;
        syncSamples = null;
        sampleSizes = null;
        chunkOffsets = null;
        sampleToChunk = null;
        cttsValues = null;
        cttsCount = 0L;
        timescale = 0L;
        sampleCount = 0L;
        cacheStart = -1L;
        cacheEnd = -1L;
        cacheSamplesPerChunk = -1;
        cacheDesc = -1;
        cacheFirstChunk = -1;
        cttsRunIndex = -1;
        cttsRunStart = -1L;
        lastChunk = -1;
        lastOffset = -1;
        lastFileLoc = -1L;
    }

}
