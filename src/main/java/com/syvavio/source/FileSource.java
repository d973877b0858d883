package com.syvavio.source;

import java.io.File;

/**
 * Media kept in a local file.
 */
public class FileSource implements Source {
	private File file;

	public FileSource(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
