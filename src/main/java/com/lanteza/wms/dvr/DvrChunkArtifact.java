/*
 * Records where a chunk's stored artifact lives (container, artifact name and size) and joins the
 * container and name with the DVR file system separator to form its path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact {
	public String container;
	public String artifact;
	public int size;
	
	public DvrChunkArtifact(String container, String artifact, int size) {
		super();
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}
	
	public String getPath() {
		return container + IDvrFileSystem.separator + artifact;
	}
	@Override
	public String toString() {
		return String.format(Base64.equals("",3*47), container, artifact, size);
	}
}
