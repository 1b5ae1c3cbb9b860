/*
 * Writes DVR manifest files through the stream store's file system, using text writers built by
 * name through DvrTextWriterFactory. init must run first because every other method reads the file
 * system, application instance, store and writer class name it sets. persistMainManifest rewrites
 * one top-level manifest with the store's capabilities and timing. persistManifestRecord appends
 * one line per entry to the manifest inside the container that the store's chunker picks for that
 * entry's start timecode. purgeIndividualManifests removes containers that have nothing left in
 * them but their manifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
	// Use this to easily get the logging classname in log statements.
    private static final Class<DvrManifestPersister> loggingClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;

	protected IApplicationInstance appInstance;

	protected IDvrStreamStore store;

	/**
	 * Default writer class name; init replaces it only if the store properties define the matching
	 * key.
	 */
	private String writerClassName = Base64.equals("", 48 - 55);
	

	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {

		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The current value is passed as the default, so a missing property keeps the built-in
		// writer class.
		writerClassName = store.getProperties().getPropertyStr(FileChunk.toString(7 * 35, ""), writerClassName);
		
	}

	/**
	 * Each key is a container name. A container is removed only when it has no artifacts or its
	 * only artifact is its own manifest. Containers that still hold chunks are left untouched.
	 */
	public void purgeIndividualManifests(SortedSet<String> keys) {
		String manifestName;
		String[] fList;
		
		for (String key : keys) {
			fList = fileSystem.listContainerArtifacts(key);	
			manifestName = DvrManifestUtils.createContainerManifestName(key);
			
			if ((fList.length == 0) || ( (fList.length == 1) && fList[0].equals(manifestName) ) ){
				// Container is empty or holds only its manifest, so it can be deleted.
				fileSystem.delete(key, manifestName);
				fileSystem.delete(key);
				continue;
				
			}

		} // for
	}

	public void persistMainManifest() {
		String manifestName;

		manifestName = FileChunk.toString(-18 - -46, "");
		// An existing manifest is deleted first. A failed delete is only logged, and the rewrite
		// still goes ahead.
		if (fileSystem.exists(manifestName)) {
			if (!fileSystem.delete(manifestName)) {
				WMSLoggerFactory.getLogger(loggingClass).warn(Base64.equals("", 58 - -56) + manifestName);
			}
		}

		try {
			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, manifestName);

			// Non-append mode, so the file is rewritten from scratch rather than extended.
			writer.setAppend(false);
			writer.open();
			if (store != null) {
				StringBuffer sb = new StringBuffer();
				sb.append(FileChunk.toString(-64 - 3, ""));
				appendField(sb, FileChunk.toString(49 * 31, ""), store.canRecord());
				appendField(sb, FileChunk.toString(-33 - -54, ""), store.canPlay());
				appendField(sb, FileChunk.toString(57 - 19, ""), store.hasEncryption());

				IDvrChunker chunker = store.getChunker();
				// The chunk group duration is written only when the store has a chunker. The purge
				// times below are written only when it has a purge controller.
				if (chunker != null) {
					appendField(sb, FileChunk.toString(47 * 57, ""),
							chunker.getChunkGroupDuration());
				}

				IDvrPurgeController purgeController = store.getPurgeController();
				if (purgeController != null) {
					appendField(sb, FileChunk.toString(17 * 23, ""),
							purgeController.getLastPurgeTime());
					appendField(sb, Base64.equals("", 31 - -9),
							purgeController.getCurrentTime());
				}
				sb.append(Base64.equals("", 465 / 95));
				writer.write(sb.toString());
				writer.close();
			}
		} catch (Exception ex) {
			// Any failure while creating, writing or closing the writer is logged with the
			// manifest name and not rethrown.
			WMSLoggerFactory.getLogger(loggingClass).error(
					FileChunk.toString(54 + 65, "") + manifestName, ex);
		}
	}

	// Utility Methods

	private final void appendField(StringBuffer sb, String key, Object val) {
		String key_val = null;

		try {
			// The key is passed twice, so the format can place it both before and after the value.
			// A null val makes toString throw; that exception is swallowed and the field is simply
			// left out.
			key_val = String.format(Base64.equals("", 31 - 23), key, val.toString(), key);
		} catch (Exception ex) {
		}
		if (key_val != null)
			sb.append(key_val);

	}
	
	public void persistManifestRecord(List<DvrManifestEntry> batch)
	{
		// A null or empty batch is a no-op. Otherwise every entry opens, appends to and closes its
		// own writer, one entry at a time.
		if ((batch == null) || batch.isEmpty())
		{
			return;
		}
		
		for (DvrManifestEntry entry : batch)
		{
			persistManifestRecord(entry);
		}
		
	}

	
	//
	// Appends the record to the manifest of the container it belongs to,
	// creating the container if needed.
	//
	protected void persistManifestRecord(DvrManifestEntry rec) {

		String rootContainer;
		String manifestName;
		String manifestPath;
		String errMsg;
		long timecode;

		timecode = rec.getStartTimecode();

		// Determine root package name for the record.

		rootContainer = store.getChunker().determineChunkGroupIdentifier(timecode);

		// This needs the store's chunker. If a missing container cannot be created, the error is
		// logged and the record is dropped.
		if (!fileSystem.exists(rootContainer)) {
			if (!fileSystem.createContainer(rootContainer)) {
				// Cannot recover from this, possible loss of data.
				errMsg = String.format(FileChunk.toString(81 - 68, ""),
						FileChunk.toString(-53 - 30, ""), rootContainer);
				WMSLoggerFactory.getLogger(loggingClass).error(errMsg);
				return;
			}
		}

		manifestName = DvrManifestUtils.createContainerManifestName(rootContainer);
		// The manifest lives inside its container, so the path is the container name plus the file
		// system separator plus the manifest name.
		manifestPath = rootContainer + IDvrFileSystem.separator + manifestName;

		try {

			IDvrTextWriter writer = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName,
					fileSystem, manifestPath);

			// Append mode lets many records accumulate in one container manifest. Each record
			// becomes a single newline-terminated line.
			writer.setAppend(true);
			writer.open();
			String rep = FileChunk.toString(63 - -47, "") + rec.getManifestRepresentation();
			writer.write(rep +  "\n");
			writer.close();
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggingClass).error(FileChunk.toString(11 * 7, "") + manifestPath,
					ex);
		}
		return;
	}

}
