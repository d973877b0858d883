/*
 * Wraps java.util.logging so that app log lines are written to a single file. addLog does nothing
 * until init has run, and dispose closes the file. Each line is prefixed with a bracketed
 * timestamp by TableFormatter.
 */
package com.almevio.common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class LogManager {

	static Logger logger = null;
	static FileHandler fileHandler = null;
	
	public static void init(String name, String path) {
		// The logger is assigned before the file handler is created, so if FileHandler fails,
		// addLog still logs, but not to the file.
		logger = Logger.getLogger(name);
		try {
			fileHandler = new FileHandler(path);
			fileHandler.setFormatter(new TableFormatter());
			
			logger.addHandler(fileHandler);
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void addLog(String strLog) {
		if (logger != null)
			logger.info(strLog + "\n");
	}
	
	public static void dispose() {
		if (fileHandler != null)
			fileHandler.close();
	}
	
	public static class TableFormatter extends Formatter {
	    @Override
	    public String format(LogRecord record) {
	    	// The timestamp is taken when the record is formatted, not from the record's own time.
	    	SimpleDateFormat sdf = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss] ");
	    	String currentDateandTime = sdf.format(new Date());
	    	
	    	return currentDateandTime + record.getMessage();
	    	
	    }
	}
}
