/*
 * Turns a Throwable's stack trace into a string, or returns the failure's message if printing
 * throws.
 */
package com.cc.utility;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtil {

	public static String getStackTrace(Throwable e) {
		try {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer, true));
			return writer.toString();
		} catch (Exception e1) {
			e1.printStackTrace();
			return e1.getMessage();
		}
	}
}
