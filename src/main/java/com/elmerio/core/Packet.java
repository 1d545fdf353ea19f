/*
 * Base for packets held as fixed-width byte fields. Subclasses build a request with getBytes, read
 * a reply with setBytes and check their fields with verificate. Every width helper here measures
 * and decodes in charSet, which is EUC-KR unless setCharSet changes it, so the charset has to be
 * set before any field is padded or read. recvSize, keySeq, cipherKey and the result code and
 * message are kept here for subclasses and callers.
 */
package com.elmerio.core;

import java.io.UnsupportedEncodingException;

/**
 * Base of every request/response packet that McashManager.service sends and receives. Fields are
 * fixed byte widths in the packet's charset.
 */
public abstract class Packet {

	private String charSet = "EUC-KR";
	/**
	 * Length in bytes of the reply that a subclass expects to read.
	 */
	private int recvSize = 0;
	private String keySeq = "";
	private String cipherKey = "";
	private String resultCd = "";
	private String resultMsg = "";

	public abstract byte[] getBytes(String charSet) throws McashException;
	public abstract void setBytes(byte[] bytes) throws McashException;
	public abstract void verificate() throws McashException;
	public abstract String clientLog();
	public abstract String serverLog();
	public abstract String getSvcId();

	/**
	 * The value (null as "") cut at a character boundary or padded with spaces to exactly size
	 * bytes in the packet's charset.
	 */
	protected String paddingC(String value, int size) throws UnsupportedEncodingException {
		String str = value == null ? "" : value;
		while(strLength(str) > size) str = str.substring(0, str.length() - 1);
		StringBuilder sb = new StringBuilder(str);
		for(int i = strLength(str); i < size; i++) sb.append(' ');
		return sb.toString();
	}

	protected String byteToString(byte[] bytes, int offset, int length) throws UnsupportedEncodingException {
		// trim removes the space padding, so a field of only spaces reads as an empty string.
		return new String(bytes, offset, length, charSet).trim();
	}

	protected int strLength(String str) throws UnsupportedEncodingException {
		// Counts encoded bytes, not characters.
		return str.getBytes(charSet).length;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public int getRecvSize() {
		return recvSize;
	}

	public void setRecvSize(int recvSize) {
		this.recvSize = recvSize;
	}

	public String getKeySeq() {
		return keySeq;
	}

	public void setKeySeq(String keySeq) {
		this.keySeq = keySeq;
	}

	public void setCipherKey(String cipherKey) {
		this.cipherKey = cipherKey;
	}

	public String getResultCd() {
		return resultCd;
	}

	public void setResultCd(String resultCd) {
		this.resultCd = resultCd;
	}

	public String getResultMsg() {
		return resultMsg;
	}

	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
}
