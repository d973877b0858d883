package com.almevio.common;

/** Fixed values the app does not read from the license. */
public class HardCode {
	public static class Variable {
		/** SAT path that takes the multipart feedback form; it answers with "success". */
		public static final String feedback = "/backstage_feedback.php";
	}
}
