/*
 * Appends timestamped, level-tagged lines and stack traces to one log file whose name is the
 * prefix plus the date, or the date and hour. The constructor opens the file in append mode and it
 * stays open until close, so the name is fixed for the life of the object. A message is written
 * only when its level rank is at most the configured rank, and each write holds an exclusive
 * FileLock. The public methods print any write failure to standard error instead of throwing.
 */
package com.elmerio.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
	private final String LOG_ERROR = "ERROR";
	/**
	 * Ranks are ERROR 1, INFO 2 and DEBUG 3; at INFO (2), error and info messages are written and
	 * debug messages are dropped.
	 */
	private final int logERROR = 1;
	private final String LOG_INFO = "INFO";
	private final int logINFO = 2;
	private final String LOG_DEBUG = "DEBUG";
	private final int logDEBUG = 3;
	
	private final int writeRetry = 10;
	private final int sleepTime = 100;

	private int logLevel = logINFO;
	private String logPath = "";
	private String logDate = "";
	private String filePrefix = "";
	private String encodeType = "EUC-KR";
	private FileOutputStream fos = null;
	private String filename = "";
	
	public Logger(String logUse, String logPath, String logLevel, String filePrefix, String logDate) throws Exception {

		// Returning here leaves fos null, so every write returns at once and close quietly ignores
		// the failure.
		if(logUse==null || !"Y".equals(logUse)) return;
		if(logPath!=null && !"".equals(logPath)) this.logPath = logPath;
		if(filePrefix!=null && !"".equals(filePrefix)) this.filePrefix = filePrefix + "_";
		// Any level text other than ERROR or DEBUG, ignoring case, falls back to INFO.
		if(logLevel!=null && logLevel.trim().length()>=1){
			if(logLevel.equalsIgnoreCase(LOG_ERROR)) this.logLevel = logERROR;
			else if(logLevel.equalsIgnoreCase(LOG_DEBUG)) this.logLevel = logDEBUG;
			else this.logLevel = logINFO;
		} else this.logLevel  = logINFO;
		if(!"".equals(this.logPath)){
			File f = new File(this.logPath);
			if(!f.exists()){
				// mkdir creates only the last directory, so a path whose parent does not exist
				// fails and throws.
				boolean res = f.mkdir();
				if(!res) throw new IOException("[ERROR]Fail to create directory. (" + this.logPath + ")");
			}
			// Adds a trailing separator so the file name can be appended, e.g. "logs" becomes
			// "logs/".
			String lastPath = this.logPath.substring(this.logPath.length()-1); 
			if(!"/".equals(lastPath) && !"\\".equals(lastPath)){
				this.logPath += "/";
			}
		}

		// Only the exact text "HOUR" gives hourly files; anything else, null included, gives daily
		// ones.
		if(logDate != null  && "HOUR".equals(logDate)) {
			this.logDate = "yyyyMMdd_HH";
		} else {
			this.logDate = "yyyyMMdd";
		}
		initLogger();
	}

	public void error(String log) {
		if(this.logERROR <= this.logLevel) {
			try {
				write(log, LOG_ERROR);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	public void info(String log) {
		if(this.logINFO <= this.logLevel) {
			try {
				write(log, LOG_INFO);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	public void debug(String log) {
		if(this.logDEBUG <= this.logLevel) {
			try {
				write(log, LOG_DEBUG);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	
	public void error(Exception ex) {
		if(this.logERROR <= this.logLevel) {
			try {
				write(ex, LOG_ERROR);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	public void info(Exception ex) {
		if(this.logINFO <= this.logLevel) {
			try {
				write(ex, LOG_INFO);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}
	public void debug(Exception ex) {
		if(this.logDEBUG <= this.logLevel) {
			try {
				write(ex, LOG_DEBUG);
			}catch(Exception e){ e.printStackTrace(); }
		}
	}

	private void initLogger() throws Exception {
		String today = new SimpleDateFormat(this.logDate).format(new Date());
		// E.g. prefix "Foo_" with the daily pattern gives Foo_ followed by the yyyyMMdd digits and
		// ".log".
		this.filename = filePrefix + today + ".log"; 
		this.fos = new FileOutputStream(this.logPath + this.filename, true);
	}

	public void close(){
		try{
			this.fos.close();
		}catch(Exception e){}
	}

	private void write(Exception ex, String logLevel) throws Exception {
		if(ex==null || this.fos==null) return;
		String prefixLog = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + logLevel + "] ";
		boolean writeFlag = false;
		int retryCnt = 1;
		try {
			while(!writeFlag && retryCnt <= writeRetry){
				try {
					// lock blocks while another process holds the file. An
					// OverlappingFileLockException means this JVM already holds a lock on it, so
					// the loop sleeps 100 ms and retries up to 10 times, after which it returns
					// without writing.
					FileLock lock = this.fos.getChannel().lock();
					try {
						String str = prefixLog + "\n";
						this.fos.write(str.getBytes(this.encodeType));
						ex.printStackTrace(new PrintStream(this.fos, false, this.encodeType));
						writeFlag = true;
					} finally {
						lock.release();
					}
				}catch(OverlappingFileLockException ofle){
					try {
						Thread.sleep(sleepTime);
					}catch(InterruptedException ie) {
						throw new InterruptedException("[WARNNING]Interruped waiting for a file lock.");
					}
				}
				retryCnt++;
			}
		} catch(IOException e){
			// Lock or write IOExceptions are rethrown with a message naming the file, without the
			// original exception as cause.
			throw new IOException("[WARNNING]Fail to lock file. (" + this.logPath + this.filename + ")");
		}

	}

	private void write(String log, String logLevel) throws Exception {
		if(log==null || this.fos==null) return;
		String prefixLog = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + logLevel + "] ";
		boolean writeFlag = false;
		int retryCnt = 1;
		try {
			while(!writeFlag && retryCnt <= writeRetry){
				try {
					FileLock lock = this.fos.getChannel().lock();
					try {
						String str = prefixLog + log + "\n";
						this.fos.write(str.getBytes(this.encodeType));
						writeFlag = true;
					} finally {
						lock.release();
					}
				}catch(OverlappingFileLockException ofle){
					try {
						Thread.sleep(sleepTime);
					}catch(InterruptedException ie) {
						throw new InterruptedException("[WARNNING]Interruped waiting for a file lock.");
					}
				}
				retryCnt++;
			}
		} catch(IOException e){
			throw new IOException("[WARNNING]Fail to lock file. (" + this.logPath + this.filename + ")");
		}
	}

}
