/*
 * Appends timestamped, level-tagged lines and stack traces to a file named prefix + date + ".log",
 * moving to a new file when the daily or hourly date pattern changes. The constructor fixes path,
 * level and pattern and opens the first file. Each write calls initLogger to switch files if the
 * date moved on, then locks the stream, writes EUC-KR bytes and releases the lock. A message is
 * written when its level number is at most the configured one: DEBUG (3) passes all, ERROR (1)
 * only errors. If logUse is not "Y", nothing is opened and writes return at once.
 */
package bm;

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
    private final int logERROR = 1;
    private final String LOG_INFO = "INFO";
    private final int logINFO = 2;
    private final String LOG_DEBUG = "DEBUG";
    private final int logDEBUG = 3;
    /**
     * A write tries the lock at most 10 times, sleeping 100 ms after each overlap, so it gives up
     * after about one second.
     */
    private final int writeRetry = 10;
    private final int sleepTime = 100;
 
    /**
     * Stays INFO when logging is off, so level checks still pass and the call is stopped later by
     * isWriteLog.
     */
    private int logLevel = logINFO;
    private String logPath = "";
    private String logDate = "";
    private String filePrefix = "";
    private String encodeType = "EUC-KR";
 
    /**
     * Null until initLogger first runs, and never opened when logging is off.
     */
    private FileOutputStream fos = null;
      
    private String filename = "";
    /**
     * Starts empty so the first initLogger call never matches and opens a file.
     */
    private String logDay = ""; 
    private boolean isWriteLog = true;	//로그 기록 사용시 true, 로그사용 안할시 false
 
    public Logger(String logUse, String logPath, String logLevel, String filePrefix, String logDate) throws Exception {
        if(logUse != null && "Y".equals(logUse)){
        
	        // A null or empty path leaves logPath empty, so the file is created relative to the
	        // working directory.
	        if(logPath != null && !"".equals(logPath)){
	            this.logPath = logPath;
	        }
	 
	        if(filePrefix != null && !"".equals(filePrefix)){
	            this.filePrefix = filePrefix+"_";
	        }
	         
	        // Matching ignores case; any other value, blank or not, falls back to INFO.
	        if(logLevel != null && logLevel.trim().length() >= 1){
	            if(logLevel.equalsIgnoreCase(LOG_ERROR)) this.logLevel = logERROR;
	            else if(logLevel.equalsIgnoreCase(LOG_DEBUG)) this.logLevel = logDEBUG;
	            else this.logLevel = logINFO;
	        }else{
	            this.logLevel = logINFO;
	        }
        
	        //로그경로 없을 경우 폴더 생성
	        if(!"".equals(this.logPath)){
	            File f = new File(this.logPath);
	            if(!f.exists()){
	            // mkdir creates only the last directory, so a missing parent makes this fail with
	            // an IOException.
	            boolean res = f.mkdir();
	            if(!res){
	                throw new IOException("[ERROR]Fail to create directory. (" + this.logPath + ")");
	            }
	            }
	
	            // "logs" and "logs/" both end up as "logs/" before the file name.
	            String lastPath = this.logPath.substring(this.logPath.length() - 1);
	             
	            if(!"/".equals(lastPath) && !"\\".equals(lastPath)){
	                this.logPath = this.logPath + "/";
	            }
	        }
	         
	        // Only the exact string "HOUR" selects hourly files, e.g. agent_yyyyMMdd_HH.log with
	        // prefix "agent"; anything else gives one file per day.
	        if(logDate != null && "HOUR".equals(logDate)){
	            this.logDate = "yyyyMMdd_HH";
	        }else{
	            this.logDate = "yyyyMMdd";
	        }
	 
	        initLogger();
        }else{
        	
        	isWriteLog = false;
        }
    }
     
    /**
     * Filtered calls never touch the file; exceptions from write are printed to stderr, not passed
     * to the caller.
     */
    public void error(String log){
        if(logERROR <= this.logLevel){
            try{
                write(log, LOG_ERROR);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
 
    public void info(String log){
        if(logINFO <= this.logLevel){
            try{
                write(log, LOG_INFO);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public void debug(String log){
        if(logDEBUG <= this.logLevel){
            try{
                write(log, LOG_DEBUG);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
 
    public void error(Exception ex){
        if(logERROR <= this.logLevel){
            try{
                write(ex, LOG_ERROR);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
 
    public void info(Exception ex){
        if(logINFO <= this.logLevel){
            try{
                write(ex, LOG_INFO);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    
    public void debug(Exception ex){
        if(logDEBUG <= this.logLevel){
            try{
                write(ex, LOG_DEBUG);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
 
    /**
     * Synchronized, like the writers that call it, so that concurrent writers rotate only once and
     * none writes to a stream being replaced; the formatted date is compared with the open file's
     * date and returns early while it matches.
     */
    private synchronized void initLogger() throws Exception{
        String today = new SimpleDateFormat(this.logDate).format(new Date());
        
        if(today.equals(logDay)){
            return;
        }
        try {
        	// The first call has no stream yet, so the close failure is swallowed; later calls
        	// close the previous period's file.
        	fos.close();
        }catch(Exception e){
        }
        filename = filePrefix + today + ".log";
        // Append mode lets a restart within the same day or hour continue the existing file.
        fos = new FileOutputStream(logPath + filename, true);
        logDay = today;
    }
    
    /**
     * initLogger reopens only on a date change, so writes after close() in the same period fail at
     * locking and are printed to stderr.
     */
    public void close() {
    	try {
    		fos.close();
    	}catch(Exception e){
    		
    	}
    }
 
    private synchronized void write(Exception ex, String logLevel) throws Exception{
        if(ex == null || !isWriteLog) return;

        initLogger();
        String prefixLog = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + logLevel + "] ";
        boolean writeFlag = false;
         
        int retryCnt = 1;
        try{
            // Only OverlappingFileLockException, raised by an overlapping lock held or pending in
            // this JVM, is retried; if all ten attempts hit it, the entry is dropped without an
            // exception.
            while(!writeFlag && retryCnt <= writeRetry){
                try{
                    FileLock lock = fos.getChannel().lock();
                    try{
                        String str = prefixLog + "\n";
                        fos.write(str.getBytes(encodeType));
                        // The stack trace follows the header line inside the same lock, in the
                        // same charset.
                        ex.printStackTrace(new PrintStream(fos, false, encodeType));
                        writeFlag = true;
                    }finally{
                        lock.release();
                    }
                }catch (OverlappingFileLockException ofle){
                    try{
                        Thread.sleep(sleepTime);
                    }catch (InterruptedException ie){
                        throw new InterruptedException("[WARNNING]Interruped waiting for a file lock.");
                    }
                }
                retryCnt++;
            }
        }catch(IOException e){
            throw new IOException("[WARNNING]Fail to lock file. (" + this.logPath + this.filename + ")");
        }
    }
 
    private synchronized void write(String log, String logLevel) throws Exception{
        if(log == null || !isWriteLog) return;
 
        initLogger();
 
        String prefixLog = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "][" + logLevel + "] ";
        boolean writeFlag = false;
         
        int retryCnt = 1;
        try{
            while(!writeFlag && retryCnt <= writeRetry){
                try{
                    FileLock lock = fos.getChannel().lock();
                    try{
                    	// The message is written as is, so embedded newlines produce lines without
                    	// the timestamp prefix.
                    	String str = prefixLog + log + "\n";
                        fos.write(str.getBytes(encodeType));
                        writeFlag = true;
                    }finally{
                        lock.release();
                    }
                }catch (OverlappingFileLockException ofle){
                    try{
                        Thread.sleep(sleepTime);
                    }catch (InterruptedException ie){
                        throw new InterruptedException("[WARNNING]Interruped waiting for a file lock.");
                    }
                }
                retryCnt++;
            }
        }catch(IOException e){
            throw new IOException("[WARNNING]Fail to lock file. (" + this.logPath + this.filename + ")");
        }
    }
}
