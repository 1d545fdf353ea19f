/*
 * Wraps a single TCP client connection, which Connect must open before send or recv and which
 * close releases. Connect tries the main host, then the switch host, within a retry budget, and
 * then sets the read timeout. recv either reads a fixed number of bytes or does one read of up to
 * 2048. Each successful send or receive stores a CommUtil timestamp, and I/O failures leave as
 * McashException with an empty error code.
 */
package com.elmerio.core;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import util.CommUtil;

public class CSocket {
	
	private SocketAddress socketAddress = null;
	private Socket sock = null;
	private OutputStream os = null;
	private Logger logger = null;
	private String charset = "euc-kr";
	/**
	 * Each attempt waits at most this many milliseconds, and up to six attempts are made: two
	 * hosts in each of three rounds.
	 */
	private int CONNECT_TIMEOUT = 2000;
	private int RECV_TIMEOUT = 35000;
	private int RETRY_COUNT = 3;
	private String sendTime = "";
	private String recvTime = "";
	
	public CSocket() {}
	public CSocket(Logger logger) {
		this.logger = logger;
	}
	public CSocket(Logger logger, String encodeType) {
		this.logger = logger;
		this.charset = encodeType;
	}
	
	public void Connect(String serverIp, int serverPort, String switchIp, int recvTimeout) throws Exception{
		 // If both hosts fail in every round, count goes 3, 2, 1, 0 and the IOException below is
		 // thrown.
		 int count = RETRY_COUNT;
		// try the main server first, then the switch server; each failed pair uses up one retry
		while(count > 0) {
			try {
				socketAddress = new InetSocketAddress(serverIp, serverPort);
				sock = new Socket();
				sock.connect(socketAddress, CONNECT_TIMEOUT);
				if(logger != null) logger.debug("Success to Connect " + serverIp + ":" + serverPort);
				break;
			} catch(Exception e) {
				if(logger != null) logger.debug("Connect to Swtich Server!! (retry:" + count + ")");
				try {
					socketAddress = new InetSocketAddress(switchIp, serverPort);
					sock = new Socket();
					sock.connect(socketAddress, CONNECT_TIMEOUT);
					if(logger != null) logger.debug("Success to Connect " + switchIp + ":" + serverPort);
					break;
				} catch(Exception e2) {
					count--;
				}
			}
		}
		if(count==0) throw new IOException("Connect Error-fail to connect Server");
		// A timeout of zero or less keeps the 35000 ms default.
		if(recvTimeout>0) RECV_TIMEOUT=recvTimeout;
		this.sock.setSoTimeout(RECV_TIMEOUT);
	}

	public void send(byte[] bytes) throws McashException{
		try {
			this.os = this.sock.getOutputStream();
			this.os.write(bytes); this.os.flush();
			setSendTime(CommUtil.getTimeInfo());
			if(logger != null) logger.debug("SEND[" + bytes.length + "]"+ new String(bytes, this.charset));
		} catch(SocketException e) {
			throw new McashException("", "전문송신 소켓오류", e);
		} catch(SocketTimeoutException e) {
			// SocketTimeoutException is not a SocketException subclass, so this catch is reachable
			// and gives timeouts their own message.
			throw new McashException("", "전문송신 타임아웃", e);
		} catch(Exception e) {
			throw new McashException("", "전문송신 오류", e);
		}
	}

	public byte[] recv() throws McashException{
		int rCnt = 0;
		try {
			byte[] buf = new byte[2048];
			BufferedInputStream bi = new BufferedInputStream(this.sock.getInputStream());
			// A single read may return only part of a reply that is split across TCP segments; the
			// result is trimmed to the bytes actually read.
			rCnt = bi.read(buf, 0, 2048);
			if(rCnt < 0) throw new EOFException("전문수신 데이터 없음");
			setRecvTime(CommUtil.getTimeInfo());
			if(logger != null) logger.debug("RECV[" + rCnt + "]"+ new String(buf, 0, rCnt, this.charset));
			return Arrays.copyOf(buf, rCnt);
		} catch(SocketException e) {
			throw new McashException("", "전문수신 소켓오류", e);
		} catch(SocketTimeoutException e) {
			throw new McashException("", "전문수신 타임아웃", e);
		} catch(Exception e) {
			throw new McashException("", "전문수신 오류", e);
		}
	}
	
	public byte[] recv(int recvSize) throws McashException{
		try {
			byte[] buf = null;
			BufferedInputStream bis = null;
			if(recvSize <= 0) return recv();

			int rCnt = 0;
			int pos = 0;
			buf = new byte[recvSize];
			bis = new BufferedInputStream(this.sock.getInputStream(), recvSize);
			// Reads into the remaining space until recvSize bytes arrive; e.g. for 100 bytes,
			// reads of 60 and 40 end the loop, while end of stream after 60 throws with
			// "(60/100)".
			do {
				rCnt = bis.read(buf, pos, buf.length - pos);
				if(rCnt < 0) throw new EOFException("전문수신 길이 부족 (" + pos + "/" + recvSize + ")");
				pos += rCnt;
			} while(pos < recvSize && rCnt > 0);
			setRecvTime(CommUtil.getTimeInfo());
			// The logged count is the size of the last chunk read, not the total.
			if(logger != null) logger.debug("RECV[" + rCnt + "]"+ new String(buf, this.charset));
			return buf;

		} catch(SocketException e) {
			throw new McashException("", "전문수신 소켓오류", e);
		} catch(SocketTimeoutException e) {
			throw new McashException("", "전문수신 타임아웃", e);
		} catch(Exception e) {
			throw new McashException("", "전문수신 오류", e);
		}
	}
	
	public void close() throws Exception{
		if(this.sock != null) this.sock.close();
	}
	
	public String getSendTime() {
		return sendTime;
	}
	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}
	public String getRecvTime() {
		return recvTime;
	}
	public void setRecvTime(String recvTime) {
		this.recvTime = recvTime;
	}

}
