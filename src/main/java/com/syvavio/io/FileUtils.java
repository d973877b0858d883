/*
 * Rotates numbered backups of a file: name.i.ext moves to name.(i+1).ext, the file itself becomes
 * name.1.ext, and the copy at maxFileNum is deleted first. When the file is absent, it only
 * creates the parent directories. indexOfExtension supplies the split point between name and
 * extension.
 */
package com.syvavio.io;

import java.io.File;
import java.util.Locale;

public class FileUtils {
	
	public static void rotateFile(String filePath, int maxFileNum) {
		File file = new File(filePath);
		if(file.exists()) {
			int dotPos = indexOfExtension(filePath);
			String name;
			String extension;
			// With no dot the extension is empty, so rotated names end in a dot, as in app.1.
			if (dotPos == -1) {
				name = filePath;
				extension = "";
			} else {
				name = filePath.substring(0, dotPos);
				extension = filePath.substring(dotPos + 1);
			}
			String toName = String.format(Locale.getDefault(), "%s.%d.%s", name, maxFileNum, extension);
			File toFile = new File(toName);
			if(toFile.exists()) {
				toFile.delete();
			}
			String fromName;
			File fromFile;
			// Walks downward so each target is already free. For log.txt with maxFileNum 3:
			// log.2.txt goes to log.3.txt, log.1.txt to log.2.txt, then log.txt to log.1.txt.
			for(int i = maxFileNum - 1;i >=1;i --) {
				fromName = String.format(Locale.getDefault(), "%s.%d.%s", name, i, extension);
				fromFile = new File(fromName);
				if(fromFile.exists()) {
					fromFile.renameTo(toFile);
				}
				toFile = fromFile;
			}
			file.renameTo(toFile);
		} else {
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}
	}
	
	/**
	 * The extension separator character.
	 */
	public static final char EXTENSION_SEPARATOR = '.';

	/**
	 * The index of the return value of indexOf when no match is found.
	 * <p>
	 * This value can be returned by {@link #indexOfExtension(String)}
	 * 
	 */
	public static final int NOT_FOUND = -1;
	public static int indexOfExtension(String filename) {
		if (filename == null) {
			return NOT_FOUND;
		}
		return filename.lastIndexOf(EXTENSION_SEPARATOR);
	}
	
}
