/*
 * Checked exception that carries a string error code next to its message; constructors without a
 * code leave it at "-1", and McashManager copies the code into the packet's result.
 */
package com.elmerio.core;

public class McashException extends Exception {
	
	private String errCode = "-1";
	public McashException() { super(); }
	public McashException(Exception e) { super(e); }
	public McashException(String message) { super(message); }
	public McashException(String code, String message) { super(message); errCode = code;  }
	public McashException(String code, String message, Throwable cause) { super(message, cause); errCode = code; }
	public McashException(String message, Throwable cause) { super(message, cause); }
	public McashException(Throwable cause) { super(cause); }
	public String getErrCode() { return errCode; }

}
