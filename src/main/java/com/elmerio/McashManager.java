/*
 * Sends one request packet to a remote server over a TCP socket and fills the same packet with the
 * reply. service builds a CashConfig on first use and keeps it for all later calls. The config
 * comes from configPath when one is given, otherwise from a classpath file named after the
 * packet's class. service then opens an optional Logger, connects a CSocket, sets the cipher key,
 * sends and receives, and stores the send and receive timestamps for the getters. A McashException
 * becomes the packet's result code and message, while other exceptions propagate after the socket
 * and logger are closed.
 */
package com.elmerio;

import com.elmerio.core.CSocket;
import com.elmerio.core.CashConfig;
import com.elmerio.core.Logger;
import com.elmerio.core.McashException;
import com.elmerio.core.Packet;

public class McashManager {

	private CashConfig conf = null;
	private String configPath = "";
	private String sendTime = "";
	private String recvTime = "";
	
	public McashManager() throws Exception {}
	public McashManager(String configFile) throws Exception { this.configPath = configFile; }
	public McashManager(String serverIp, String switchIp, int serverPort, 
			String logUse, String logPath, String keySeq, String key1, String key2, String logLv, String encode, 
			String ver, String logDate
			) throws Exception {
		conf = new CashConfig(serverIp, switchIp, serverPort, logUse, logPath, keySeq, key1, key2, logLv, encode, ver, logDate);
	}

	public Packet service(Packet packet) throws Exception {

		Logger logger = null;
		CSocket sSocket = null;
		String defConfNm = "";
		String logPrefix = "";
		
		try {
			defConfNm = packet.getClass().getName();
			// Derives the classpath file name from the simple class name, e.g.
			// com.elmerio.FooPacket becomes "FooPacket" and then "Foo.prop"; the next line strips
			// it back to "Foo" as the log file prefix.
			defConfNm = defConfNm.substring(defConfNm.lastIndexOf(".")+1).replaceAll("Packet", ".prop");
			logPrefix = defConfNm.replaceAll(".prop", "");
			if(conf == null){
				if(!"".equals(this.configPath))
					conf = new CashConfig(this.configPath);
				else
					conf = new CashConfig("com/elmerio/resource", defConfNm);
			}
			// When logging is off or no path is set, logger stays null and every later log call is
			// guarded against that.
			if("Y".equals(conf.getLogUse()) && !"".equals(conf.getLogPath()) && conf.getLogPath() != null) {
				logger = new Logger(conf.getLogUse(), conf.getLogPath(), conf.getLogLevel(), logPrefix, conf.getLogDate());
			}
			packet.setCharSet(conf.getEncode());
			packet.verificate();
			sSocket = new CSocket(logger, conf.getEncode());
			sSocket.Connect(conf.getServerIp(), conf.getServerPort(), conf.getSwitchIp(), conf.getRecvTimeout());
			packet.setKeySeq(conf.getKeySeq());
			// cipher key: chosen key (or the service id prefix for key "0") followed by the first 8 chars of the service id
			if(conf.getKeySeq().equals("0")) {
				// Each branch takes substring(0, 8) of the service id, so an id shorter than eight
				// characters throws StringIndexOutOfBoundsException, which is not caught here.
				packet.setCipherKey(packet.getSvcId().substring(0, 8) + packet.getSvcId().substring(0, 8));
			} else if(conf.getKeySeq().equals("1")) {
				packet.setCipherKey(conf.getKey1() + packet.getSvcId().substring(0, 8));
			} else {
				packet.setCipherKey(conf.getKey2() + packet.getSvcId().substring(0, 8));
			}
			if(logger != null) logger.info(packet.clientLog());
			sSocket.send(packet.getBytes(conf.getEncode()));
			setSendTime(sSocket.getSendTime());
			// A receive size of zero or less makes CSocket do a single read of at most 2048 bytes
			// instead of a fixed-length read.
			packet.setBytes(sSocket.recv(packet.getRecvSize()));	
			setRecvTime(sSocket.getRecvTime());
			if(logger != null) logger.info(packet.serverLog());
		} catch(McashException e) {
			if(logger != null) {
				logger.info("[" + e.getErrCode() + "] " + e.getMessage());
				logger.debug(e);
			}
			// Errors reported this way are returned inside the packet instead of being thrown to
			// the caller.
			packet.setResultCd(e.getErrCode());
			packet.setResultMsg(e.getMessage());
		} finally {
			if(sSocket != null) sSocket.close();
			if(logger != null) logger.close();
		}
		return packet;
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
