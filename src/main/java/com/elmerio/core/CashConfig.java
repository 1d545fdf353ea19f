/*
 * Holds the server addresses, port, receive timeout, key settings, encoding and logging options
 * used for one connection. Values come either directly through the twelve-argument constructor or
 * from init, which reads a properties file picked by the other constructors. That file is an
 * explicit file path, a classpath directory and file name, or the default classpath resource. init
 * wraps load and parse failures in McashException with code 9999 and passes a McashException
 * through unchanged.
 */
package com.elmerio.core;

import java.io.FileNotFoundException;
import java.io.IOException;

public class CashConfig {
	
	private String configFilePath = "";
	private String classPath = ""; 
	private String propName = ""; 
	private String logUse = "Y";
	private String logPath = null;
	private String logLevel = "INFO";
	private String logDate = "";
	private String serverIp = null;
	private int serverPort = 0;
	private String switchIp = null;
	/**
	 * The direct constructor never sets this, so it stays 35000 there.
	 */
	private int recvTimeout = 35000;
	private String ver = "3003";
	/**
	 * init replaces this with the CURKEY value, which is "" when the key is missing; McashManager
	 * treats any value other than "0" or "1" as key2.
	 */
	private String keySeq = "0";
	private String key1 = null;
	private String key2 = null;
	private String encode = "EUC-KR";
	
	public CashConfig(
			String serverIp, String switchIp, int serverPort,
			String logUse, String logPath, String keySeq, String key1, String key2, 
			String logLv, String encode, String ver, String logDate
		) throws Exception {

		this.serverIp = serverIp;
		this.serverPort = serverPort;
		this.switchIp = switchIp;
		this.logUse = logUse;
		this.logPath = logPath;
		this.logDate = logDate;
		// Only keySeq falls back to its default on null; every other argument is stored as given,
		// null included.
		if(keySeq != null) this.keySeq = keySeq;
		this.key1 = key1;
		this.key2 = key2;
		this.logLevel = logLv;
		this.encode = encode;
		this.ver = ver;
	}
	
	public CashConfig() throws Exception {
		init();
	}
	
	public CashConfig(String configFilePath) throws Exception {
		this.configFilePath = configFilePath;
		init();
	}
	
	public CashConfig(String classPath, String propName) throws Exception {
		this.classPath = classPath;
		this.propName = propName;
		init();
	}
	
	public void init() throws Exception {
		try {
			LoadProperties lp = null;
        	// A file path takes precedence over a classpath location, which takes precedence over
        	// the default resource.
        	if(!"".equals(configFilePath)) {
        		lp = new LoadProperties(this.configFilePath);
        	} else if(!"".equals(classPath)) {
        		lp = new LoadProperties(this.classPath, this.propName);
        	} else {
        		lp = new LoadProperties();
        	}
            // init does not read logUse, logDate or encode, so a file-based config keeps "Y", ""
            // and "EUC-KR"; a missing LogFile yields "", which turns logging off in McashManager.
            this.logPath = lp.getString("LogFile");
            this.logLevel = lp.getString("LogLevel", "INFO");
            this.serverIp = lp.getString("SERVER_IP");
            // A missing SERVER_PORT yields 0; a non-numeric value throws NumberFormatException,
            // which lands in the last catch as code 9999.
            this.serverPort = lp.getInt("SERVER_PORT");
            this.switchIp = lp.getString("SWITCH_IP");
            this.recvTimeout = lp.getInt("RECV_TIMEOUT", "35000");
            this.ver = lp.getString("VER");
            this.keySeq = lp.getString("CURKEY");
            this.key1 = lp.getString("KEY1");
            this.key2 = lp.getString("KEY2");
        } catch(FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it has to be caught first to get its
            // own message.
            throw new McashException("9999", "설정파일을 찾을 수 없습니다.", e);
        } catch(IOException e) {
            throw new McashException("9999", "설정파일의 내용을 읽기 실패 하였습니다.", e);
        } catch (McashException e) {
            // A McashException from LoadProperties, such as for a missing classpath resource, is
            // rethrown with its own code, which is "-1".
            throw e;
        } catch (Exception e) {
            throw new McashException("9999", "알수 없는 오류.", e);
        }
	}

	public String getConfigFilePath() {
		return configFilePath;
	}

	public void setConfigFilePath(String configFilePath) {
		this.configFilePath = configFilePath;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public String getServerIp() {
		return serverIp;
	}

	public void setServerIp(String serverIp) {
		this.serverIp = serverIp;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getSwitchIp() {
		return switchIp;
	}

	public void setSwitchIp(String switchIp) {
		this.switchIp = switchIp;
	}

	public int getRecvTimeout() {
		return recvTimeout;
	}

	public void setRecvTimeout(int recvTimeout) {
		this.recvTimeout = recvTimeout;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getKeySeq() {
		return keySeq;
	}

	public void setKeySeq(String curKey) {
		this.keySeq = curKey;
	}

	public String getKey1() {
		return key1;
	}

	public void setKey1(String key1) {
		this.key1 = key1;
	}

	public String getKey2() {
		return key2;
	}

	public void setKey2(String key2) {
		this.key2 = key2;
	}

	public String getEncode() {
		return encode;
	}

	public void setEncode(String encode) {
		this.encode = encode;
	}

	public String getLogUse() {
		return logUse;
	}

	public void setLogUse(String logUse) {
		this.logUse = logUse;
	}

	public String getLogDate() {
		return logDate;
	}

	public void setLogDate(String logDate) {
		this.logDate = logDate;
	}

}
