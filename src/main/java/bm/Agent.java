/*
 * Moves due message requests from BM_REQUEST to BM_REQUEST_RESULT. agentStart calls init to read
 * ./prop/BmAgent.properties, open one shared connection and prepare a select, an insert and a
 * delete statement. It then starts the optional DeleteTask purge thread and this thread's
 * localhost control listener, and loops polling rows whose RESERVE_DT has passed. Each row goes as
 * a Properties object to an AgentTask on a fixed pool, with the running count kept through
 * startTask and endTask. addBatch queues one insert plus one matching delete per row under the
 * executorService monitor. Failed flushes are rolled back, replayed from listBatchData and
 * reported by SMS, and repeated failures end in a SHUTDOWN sent to the agent's own listener.
 */
package bm;

import com.elmerio.McashManager;
import com.elmerio.service.BMPacket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.CommUtil;

public class Agent extends Thread {
	
	/**
	 * Built in init from the logUse, logFilePath, logLevel and logDate properties, so it stays
	 * null until the properties file has loaded.
	 */
	public Logger log = null;
	
	/**
	 * Monitor the polling thread waits on between passes for pollingInterval ms; agentStopNotify
	 * notifies it so a SHUTDOWN ends that wait early.
	 */
	private Object lock = new Object();
	
	private ExecutorService executorService;
	/**
	 * Count of AgentTasks between startTask and endTask, guarded by the executorService monitor;
	 * the polling loop compares it with threadCnt and STATUS reports working when it is above
	 * zero.
	 */
	private int workingThreadCnt = 0;
	/**
	 * Pool size and also the cap on workingThreadCnt; init puts any value outside 1..30 back to
	 * 10.
	 */
	private int threadCnt = 10;
	
	// 폴링 관련
	private boolean isPolling = true;
	/**
	 * Milliseconds between polling passes; init replaces this field default with the property,
	 * whose own default is 60000.
	 */
	private int pollingInterval = 6000;
	/**
	 * Rows per flush; init resets values outside 30..500 to 100, so with 250 due rows addBatch
	 * flushes at 100 and 200 and the polling loop flushes the last 50.
	 */
	private int pollingBatchSize = 100;
	/**
	 * Rows added to the pending batches since the last successful flush; only clear with a flag
	 * other than "P" sets it back to zero.
	 */
	private int batchSize = 0;
	/**
	 * JDBC fetch-size hint given to the select statement.
	 */
	private int fetchSize = 1000;
	
	/**
	 * Loaded from a path relative to the working directory, so the agent must be started from the
	 * folder that holds prop.
	 */
	private Properties prop = new Properties();
	/**
	 * Both the polling loop and the control listener run while this is true; SHUTDOWN or a
	 * finished single pass with polling off sets it false.
	 */
	private boolean isAgentRun = true;

	// 프로퍼티 파일 설정 변수
	private String dbUrl = null;
	private String dbId = null;
	private String dbPw = null;
	/**
	 * Driver class name read only when jdbc.type is "others".
	 */
	private String classForName = null;

	// 데이터베이스 관련 변수
	private Connection conn = null;
	/**
	 * All three statements belong to conn and are prepared again each time init runs.
	 */
	private PreparedStatement selectPstmt = null;
	private PreparedStatement insertPstmt = null;
	private PreparedStatement deletePstmt = null;
	
	// 기결과 DB 데이터 삭제 관련
	private boolean isDelete = false;
	/**
	 * Retention in days; result rows whose RESULT_REG_DTM is older than now minus this many days
	 * are purged.
	 */
	private int deleteSavedays = 0;
	/**
	 * Milliseconds between purge passes, converted from hours in init; 24 hours gives 24 * 1000 *
	 * 60 * 60 = 86,400,000.
	 */
	private long deleteInterval = 0;
	private DeleteTask deleteTask = null;
	
	/**
	 * "XJ04" adds BUTTON_OPT3/4 and "XJ05" adds those plus the LMS and time columns; any other
	 * value uses only the 30 base insert columns.
	 */
	public String serverVer = null;
	public String serverIp = null;
	public int serverPort;
	public String switchIp = null;
	public String logFilePath = null;
	public String logLevel = null;
	public String logUse = null;
	public String logDate = null;
	/**
	 * Passed to the manager and packet built in exceptionNoti.
	 */
	public String userEncode = "EUC-KR";
	
	/**
	 * When true the select returns a constant 'N' as DUP_YN; when false a subquery marks rows
	 * whose MSG_ID is already in BM_REQUEST_RESULT as 'Y'.
	 */
	private boolean isDuplication = true;
	/**
	 * When false, every flush, rollback and purge commits or rolls back explicitly, and the last
	 * work is committed at shutdown.
	 */
	private boolean isAutocommit = false;
	
	/**
	 * Copied into every polled row as the METHOD property.
	 */
	private String method = "PS";
	/**
	 * Consecutive replay attempts by retryBatch; a successful flush through clear("A") resets it
	 * to zero.
	 */
	private int retryCnt = 0;
	private String adminNotiUse = null;
	private String adminSvcId = null;
	private String adminYellowId = null;
	private String adminEmail = null;
	private String adminSms = null;
	private String[] adminEmailAry = null;
	private String[] adminSmsAry = null;
	
	/**
	 * In the polling loop the first SQLException only sets reconnChk; each later one before a
	 * clean pass adds to reconnCnt, and a count of 10 ends the agent.
	 */
	private int reconnCnt = 0;
	private boolean reconnChk = false;
	/**
	 * Non-SQL errors in the polling loop since the last clean pass; 10 of them end the agent.
	 */
	private int errCnt = 0;
	
	// SQLException 재처리 시 사용할 Batch 데이터 리스트
	private List<Map<String, String>> listBatchData = null;
	
	/**
	 * Returns false if the file cannot be read, a required key is missing, jdbc.type is
	 * unsupported or the connection or a statement fails. The polling loop calls it again after
	 * every SQLException, so it rereads all settings and first closes any open connection.
	 */
	public boolean init() {
		try {
			InputStream is = new FileInputStream("./prop/BmAgent.properties");
			prop.load(is);
			is.close();
			
			// A missing logUse makes toUpperCase throw, which lands in the catch below, so this
			// key is required for init to succeed.
			logUse = prop.getProperty("logUse").toUpperCase();
			logFilePath = prop.getProperty("logFilePath");
			logLevel = prop.getProperty("logLevel");
			logDate = prop.getProperty("logDate", "DAY");
			log = new Logger(logUse, logFilePath, logLevel, "AGENT", logDate);
			
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("설정파일(BmAgent.properties) 로딩 실패");
			return false;
		}
		
		try {
			// 프로퍼티 파일 설정 가능한 변수
			String jdbcType = prop.getProperty("jdbc.type");
			dbUrl = prop.getProperty("datasource.url");
			dbId = prop.getProperty("datasource.username");
			dbPw = prop.getProperty("datasource.password");
			
			if("others".equals(jdbcType))	classForName = prop.getProperty("class.forname", "");

			// 수신정보 풀링 관련
			threadCnt = Integer.parseInt(prop.getProperty("request.polling.thread-cnt", "10"));
			isPolling = Boolean.parseBoolean(prop.getProperty("request.polling.use"));
			pollingInterval = Integer.parseInt(prop.getProperty("request.polling.interval-millis", "60000"));
			pollingBatchSize = Integer.parseInt(prop.getProperty("request.polling.batch-size", "100"));
			
			// 기결과 DB 데이터 삭제 관련
			isDelete = Boolean.parseBoolean(prop.getProperty("request.result.delete.use"));
			deleteSavedays = Integer.parseInt(prop.getProperty("request.result.delete.savedays", "60"));
			// The 1000L factor forces long arithmetic; the default of 10000 hours becomes
			// 36,000,000,000 ms, which would overflow an int.
			deleteInterval = Integer.parseInt(prop.getProperty("request.result.delete.interval-hour", "10000")) * 1000L * 60 * 60;
			
			serverVer = prop.getProperty("serverVer", "XJ05");
			serverIp = prop.getProperty("serverIp");
			serverPort = Integer.parseInt(prop.getProperty("serverPort", "10310"));
			switchIp = prop.getProperty("switchIp");
			userEncode = prop.getProperty("userEncode", "EUC-KR").toUpperCase();
			
			// Both duplication and autocommit keys must be present, because toLowerCase on a
			// missing value throws and fails init.
			isDuplication = Boolean.parseBoolean(prop.getProperty("request.result.duplication.check").toLowerCase());
			isAutocommit = Boolean.parseBoolean(prop.getProperty("request.result.autocommit.check").toLowerCase());
			
			method = prop.getProperty("request.method", "PS");
			adminNotiUse = prop.getProperty("adminNotiUse", "N");
			adminSvcId = prop.getProperty("adminSvcId");
			// Properties.load reads the stream as ISO-8859-1, so taking those bytes back and
			// decoding them as EUC-KR recovers text that was written in EUC-KR in the file.
			adminYellowId = new String(prop.getProperty("adminYellowId").getBytes("ISO-8859-1"), "EUC-KR");
			adminEmail = prop.getProperty("adminEmail");
			adminSms = prop.getProperty("adminSms");

			System.out.println("threadCnt : " + threadCnt);
			System.out.println("isPolling : " + isPolling);
			System.out.println("pollingInterval : " + pollingInterval);
			System.out.println("pollingBatchSize : " + pollingBatchSize);
			System.out.println("isDelete : " + isDelete);
			System.out.println("deleteSavedays : " + deleteSavedays);
			System.out.println("deleteInterval : " + deleteInterval);
			System.out.println("serverVer : " + serverVer);
			System.out.println("serverIp : " + serverIp);
			System.out.println("serverPort : " + serverPort);
			System.out.println("switchIp : " + switchIp);
			System.out.println("userEncode : " + userEncode);
			System.out.println("isDuplication : " + isDuplication);
			System.out.println("isAutocommit : " + isAutocommit);
			System.out.println("request.method : " + method);
			System.out.println("adminNotiUse : " + adminNotiUse);
			System.out.println("adminSvcId : " + adminSvcId);
			System.out.println("adminYellowId : " + adminYellowId);
			System.out.println("adminEmail : " + adminEmail);
			System.out.println("adminSms : " + adminSms);
			System.out.println("logDate : " + logDate);
			
			// adminEmail and adminSms must exist, or split throws and init fails; a single number
			// without commas becomes a one-element array.
			setAdminEmailAry(adminEmail.split(","));
			adminSmsAry = adminSms.split(",");

			// Invalid counts are logged and replaced rather than rejected, so init still succeeds.
			if(threadCnt < 1 || threadCnt > 30) {
				log.info("쓰레드 설정개수 초과! (1 ~ 30 이하로 제한됨, 기본값 10 설정)");
				threadCnt = 10;
			}
			
			if(pollingBatchSize < 30 || pollingBatchSize > 500) {
				log.info("배치 사이즈 설정 초과! (30 ~ 500 이하로 제한됨, 기본값 100 설정)");
				pollingBatchSize = 100;
			}
			
			//-------------------------------------------------------
			// JDBC 드라이버 설정
			if("oracle".equals(jdbcType)) {
				Class.forName("oracle.jdbc.driver.OracleDriver");
				log.debug("### ORACLE 드라이버 로딩 성공 ###");
			} else if("mssql".equals(jdbcType)) {
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				log.debug("### MSSQL 드라이버 로딩 성공 ###");
			} else if("mysql".equals(jdbcType)) {
				Class.forName("com.mysql.jdbc.Driver");
				log.debug("### MYSQL 드라이버 로딩 성공 ###");
			} else if("others".equals(jdbcType)) {
				Class.forName(classForName);
				log.debug("### 사용자정의 JDBC 드라이버 로딩 성공 ###");
			} else {
				log.error("### 지원하지 않는 JDBC 드라이버입니다 ###");
				return false;
			}
			
			//-------------------------------------------------------
			
			if(conn != null) {
				try {
					conn.close();
				} catch (SQLException se) {}
			}
			conn = DriverManager.getConnection(dbUrl, dbId, dbPw);
			conn.setAutoCommit(isAutocommit);
			
			//-------------------------------------------------------
			// 전송대기 DB 데이터 폴링 및 트랜잭션 쿼리
			StringBuilder sb = new StringBuilder();
			sb.append("\n SELECT MSG_ID,SVC_ID,YELLOW_ID,SEND_MSG_KIND,PHONE_NO,");
			sb.append("\n    TEMP_ID,MESSGE,RESERVE_DT,IMAGE_URL,IMAGE_LINK,");
			sb.append("\n    SWITCH_SEND_DIV,SEND_PHONE_NO,RECV_PHONE_NO,SMS_MESSAGE,ADVERTISEMENT_YN,LMS_TITLE,");
			sb.append("\n    BUTTON_TYPE,BUTTON_ORDER,BUTTON_NAME,BUTTON_OPT1,BUTTON_OPT2,");
			// The optional column groups here must stay in step with the INSERT below and with the
			// setString indexes in addBatch and retryBatch. XJ04 adds BUTTON_OPT3/4, and
			// XJ05 adds those plus the LMS/time columns.
			if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
				sb.append("\n    BUTTON_OPT3,BUTTON_OPT4, ");
			}
			if("XJ05".equals(serverVer)) {
				sb.append("\n    LMS_MESSAGE, REQ_TIME,");
			}
			if(isDuplication) {
				sb.append("\n  'N' AS DUP_YN ");
			} else {
				sb.append("\n  ( SELECT CASE WHEN MAX(MSG_ID) IS NULL THEN 'N' ELSE 'Y' END FROM BM_REQUEST_RESULT T WHERE T.MSG_ID = S.MSG_ID ) AS DUP_YN ");
			}
			sb.append("\n FROM BM_REQUEST S ");
			// The only parameter is the current time from CommUtil.getTimeInfo, so only rows whose
			// RESERVE_DT is at or before it are due.
			sb.append("\n WHERE RESERVE_DT <= ? ");

			selectPstmt = conn.prepareStatement(sb.toString());
			selectPstmt.setFetchSize(fetchSize);

			// Placeholders are 10 + 10 + 7 + 3 = 30 base values, 32 with the XJ04 pair and 36 for
			// XJ05 (2 + 1 + 3 more); the count must match the column list and the setString
			// indexes.
			sb = new StringBuilder();
			sb.append("INSERT INTO BM_REQUEST_RESULT (");
			sb.append(" MSG_ID, SVC_ID, YELLOW_ID, SEND_MSG_KIND, PHONE_NO, ");
			sb.append(" TEMP_ID, MESSGE, ADVERTISEMENT_YN, RESERVE_DT, IMAGE_URL, ");
			sb.append(" IMAGE_LINK, SWITCH_SEND_DIV, SEND_PHONE_NO, RECV_PHONE_NO, SMS_MESSAGE, ");
			sb.append(" LMS_TITLE, BUTTON_TYPE, BUTTON_ORDER, BUTTON_NAME, BUTTON_OPT1, ");
			sb.append(" BUTTON_OPT2, ACK_YN, RESULT_CODE, RESULT_MSG, RESULT_REG_DTM, RESULT_MSG_KIND, RESULT_MSG_SEQ_NO, ");
			sb.append(" SWITCH_RESULT_MSG_KIND, SWITCH_RESULT_CODE, SWITCH_RESULT_MSG ");

			if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
				sb.append(" ,BUTTON_OPT3, BUTTON_OPT4 ");
			}

			if("XJ05".equals(serverVer)){
				sb.append(" ,LMS_MESSAGE ");
				sb.append(" ,REQ_TIME, SEND_TIME, RECV_TIME");
			}
			sb.append(") VALUES ( ");
			sb.append(" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,");
			sb.append(" ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,");
			sb.append(" ?, ?, ?, ?, ?, ?, ?, ");
			sb.append(" ?, ?, ? ");
			if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
				sb.append(" , ?, ? ");
			}
			if("XJ05".equals(serverVer)) {
				sb.append(" , ? ");
				sb.append(", ?, ?, ?");
			}
			sb.append(")");
			
			insertPstmt = conn.prepareStatement(sb.toString());
			
			// 결과 DB 쌓인 데이터 삭제 쿼리
			deletePstmt = conn.prepareStatement("DELETE FROM BM_REQUEST WHERE MSG_ID = ?");
			
			// SQLException 재처리 시 사용할 Batch 데이터 Pool
			listBatchData = new ArrayList<Map<String, String>>();

			//-------------------------------------------------------
		} catch (Exception e) {
			log.error(e);
			return false;
		}
		
		return true;
		
	}
	
	/**
	 * Agent 중지하기 위한 쓰레드
	 */
	public void run() {
		// Control listener run by this thread after agentStart calls start; it binds port 41111 on
		// localhost only with a backlog of 50 and reads one line per connection.
		ServerSocket ss = null; 
		Socket s = null;
		try {
			ss = new ServerSocket(41111, 50, InetAddress.getByName("localhost"));
			while(isAgentRun) {
				try {
  				s = ss.accept(); 
  				System.out.println("accept!");
  				InputStream in = s.getInputStream(); 
  				OutputStream out = s.getOutputStream(); 
  				BufferedReader br = new BufferedReader(new InputStreamReader(in));
  				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
  				String read = br.readLine(); 
  				// A null line, from a client that closes without sending anything, throws here.
  				// The error is logged, the socket closed, and the listener keeps accepting.
  				if( read.startsWith("SHUTDOWN") ) { 
  					isAgentRun = false; 
  					bw.write("Agent stopping ...\n");
  					bw.flush();
  					
  					agentStopNotify();
  					
  				} else if( read.startsWith("STATUS") ){
  					bw.write("==================================================\n");
  					bw.write("==============     AGENT STATUS     ==============\n");
  					bw.write("==================================================\n");
  					bw.write("isPolling = " + isPolling + "\n");
  					bw.write("pollingInterval = " + pollingInterval + "ms \n");
  					bw.write("threadCnt = " + threadCnt + "\n");
  					// Derived from workingThreadCnt at the moment of the request, so it reports
  					// wait between passes.
  					bw.write("status = " + (workingThreadCnt > 0 ? "working" : "wait") + "\n");
  					bw.flush();
  				} 

  				s.close(); 
					} catch (Exception e) {
						log.error(e);
						try {
							s.close();
						} catch (Exception ce) {}
					}
			} 
			ss.close(); 
			
			log.info("Control thread stop");
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	/**
	 * Wakes the polling thread from its lock.wait and stops the purge thread; the stop flag is set
	 * under the DeleteTask monitor before notify so its run loop sees it when it wakes.
	 */
	public void agentStopNotify() {
		// 메인쓰레드 wakeup
		synchronized (lock) {
			lock.notify();
		}
		
		// 쓰레기파일 삭제 쓰레드 wakeup
		if(deleteTask != null) {
			synchronized (deleteTask) {
				deleteTask.setStop();
				deleteTask.notify();
			}
		}
	}
	
	/**
	 * Agent 초기 시작 및 폴링 메서드
	 */
	public synchronized void agentStart() {
		if(!init()) {
			System.out.println("초기 환경 로딩 실패");
			return;
		}
	
		// 주기적으로 기결과 쓰레기파일 삭제하는 쓰레드 시작
		if(isDelete) {
			deleteTask = new DeleteTask(this, deleteInterval);
			deleteTask.start();
		}

		// Agent 프로세스 컨트롤 쓰레드 시작
		this.start();
		
		// 전송대기 DB Request 데이터 폴링 루프
		executorService = Executors.newFixedThreadPool(threadCnt);
				    
		// 폴링 loop 시작
		while(isAgentRun){
			try {
				System.out.println("polling start !!");
				
				// The select is reused every pass, so old parameters are cleared before the new
				// time is bound.
				selectPstmt.clearParameters();
				
				 // 현재시간 
				String curTime = CommUtil.getTimeInfo();
				selectPstmt.setString(1, curTime);
				log.debug("current Time = " + curTime);
				
				log.debug("========SEND START TIME======== :: " + System.currentTimeMillis());
				
				ResultSet rs = selectPstmt.executeQuery();
				ResultSetMetaData rsmd = rs.getMetaData();
				
				// Checking isAgentRun here lets a SHUTDOWN stop handing out rows partway through a
				// result set.
				while(rs.next() && isAgentRun) {
					Properties p = new Properties();
					
					p.setProperty("METHOD", method);

					String key = "";
					String val = "";
					
					// 받은 DB정보를 Properties에 담음
					for(int i = 1; i <= rsmd.getColumnCount(); i++) {
						key = rsmd.getColumnName(i).toUpperCase();
						val = CommUtil.getString(rs.getString(key));
						p.setProperty(key, val);
					}
					
					// 쓰레드 풀 개수 제한 초과시 wait
					while(threadCnt <= workingThreadCnt) wait();
					
					// 폴링시 데이터 읽은 후, Thread pool에 요청(BM 전송요청)전송
					executorService.execute(new AgentTask(this, p));
				}
				
				// 쓰레드 풀 작업 종료 대기
				while(workingThreadCnt > 0){
					System.out.println("workingThreadCnt = " + workingThreadCnt);
					wait();
				}
				
				//  남아있는 배치가 있을경우 배치쿼리 수행
				if(batchSize > 0) {
					executeBatch();
				}
				
				// Exception 카운트 초기화 구간
				errCnt = 0;
				reconnCnt = 0;
				reconnChk = false;
				
				rs.close();
				listBatchData.clear();

				log.debug("========SEND END TIME======== :: " + System.currentTimeMillis());
				
				if(!isPolling) {
					isAgentRun = false;
				} else {
					// 폴링 대기시간
					synchronized (lock) {
						System.out.println("polling wait....");
						lock.wait(pollingInterval);
						
					}
				}
			} catch(SQLException se) {
				log.error(se);
				
				if(reconnChk) {
					reconnCnt++;
					exceptionNoti(reconnCnt);
					
					if(reconnCnt >= 10) {
						executorService.shutdownNow();
						Agent.agentControl("SHUTDOWN");
					}
					
					try {
						Thread.sleep(600000);
					} catch (InterruptedException ie) {
						log.error(ie);
					}
				} else {
					reconnChk = true;
				}
				
				// SQLExceprion 발생이지만, 커넥션 정상여부를 보장하지 못함
				// 초기 셋팅 재수행
				init();
				
			} catch(Exception e) {
				// Any other error counts toward errCnt and pauses the loop 10 minutes before the
				// next pass.
				log.error(e);
				errCnt++;
				
				if(errCnt >= 10) {
					executorService.shutdownNow();
					Agent.agentControl("SHUTDOWN");
				}
				
				try {
					Thread.sleep(600000);
				} catch (InterruptedException ie) {
					log.error(ie);
				}
			}
				
		}
		
		// Agent 정지요청 후 쓰레드 풀 정지 및 커넥션 반환 구간
		executorService.shutdown();
    while (!executorService.isTerminated()) {}
    
		try {
			if(!isAutocommit)	conn.commit();
			conn.close();
		} catch (Exception e) {
			log.error(e);
		}
		
		log.info("Agent shutdown");
	}
	
	// 쓰레드 풀에서 작업 시작시 수행됨 (workingThreadCnt 증가)
	// executorService 동기화
	public void startTask() {
		synchronized (executorService) {
			workingThreadCnt++;
		}
	}
	
	// 쓰레드 풀에서 작업 종료시 수행됨 (workingThreadCnt 감소)
	// executorService 동기화
	public void endTask() {
		synchronized (executorService) {
			workingThreadCnt--;
		}
	
		// 메인쓰레드 wakeup
		// 폴링 쓰레드는 AgentTask 스레드중 아무스레드가 작업을 종료하면 notify를 받는다.
		synchronized (this) {
			notifyAll();
		}
	}
	
	/**
	 * 배치쿼리 수행시 쿼리 파라미터 설정 메서드
	 * @param rp
	 */
	public void addBatch(Properties rp) throws Exception {
		synchronized (executorService) {
			// The snapshot must hold exactly the columns bound below, so that retryBatch can
			// rebind the same values.
			Map<String, String> mapBatchData = new HashMap<String, String>();
			mapBatchData.put("MSG_ID", rp.getProperty("MSG_ID", ""));
			mapBatchData.put("SVC_ID", rp.getProperty("SVC_ID", ""));
			mapBatchData.put("YELLOW_ID", rp.getProperty("YELLOW_ID", ""));
			mapBatchData.put("SEND_MSG_KIND", rp.getProperty("SEND_MSG_KIND", ""));
			mapBatchData.put("PHONE_NO", rp.getProperty("PHONE_NO", ""));
			mapBatchData.put("TEMP_ID", rp.getProperty("TEMP_ID", ""));
			mapBatchData.put("MESSGE", rp.getProperty("MESSGE", ""));
			mapBatchData.put("ADVERTISEMENT_YN", rp.getProperty("ADVERTISEMENT_YN", ""));
			mapBatchData.put("RESERVE_DT", rp.getProperty("RESERVE_DT", ""));
			mapBatchData.put("IMAGE_URL", rp.getProperty("IMAGE_URL", ""));
			mapBatchData.put("IMAGE_LINK", rp.getProperty("IMAGE_LINK", ""));
			mapBatchData.put("SWITCH_SEND_DIV", rp.getProperty("SWITCH_SEND_DIV", ""));
			mapBatchData.put("SEND_PHONE_NO", rp.getProperty("SEND_PHONE_NO", ""));
			mapBatchData.put("RECV_PHONE_NO", rp.getProperty("RECV_PHONE_NO", ""));
			mapBatchData.put("SMS_MESSAGE", rp.getProperty("SMS_MESSAGE", ""));
			mapBatchData.put("LMS_TITLE", rp.getProperty("LMS_TITLE", ""));
			mapBatchData.put("BUTTON_TYPE", rp.getProperty("BUTTON_TYPE", ""));
			mapBatchData.put("BUTTON_ORDER", rp.getProperty("BUTTON_ORDER", ""));
			mapBatchData.put("BUTTON_NAME", rp.getProperty("BUTTON_NAME", ""));
			mapBatchData.put("BUTTON_OPT1", rp.getProperty("BUTTON_OPT1", ""));
			mapBatchData.put("BUTTON_OPT2", rp.getProperty("BUTTON_OPT2", ""));
			mapBatchData.put("ACK_YN", rp.getProperty("ACK_YN", ""));
			mapBatchData.put("RESULT_CODE", rp.getProperty("RESULT_CODE", ""));
			mapBatchData.put("RESULT_MSG", rp.getProperty("RESULT_MSG", ""));
			mapBatchData.put("RESULT_REG_DTM", rp.getProperty("RESULT_REG_DTM", ""));
			mapBatchData.put("RESULT_MSG_KIND", rp.getProperty("RESULT_MSG_KIND", ""));
			mapBatchData.put("RESULT_MSG_SEQ_NO", rp.getProperty("RESULT_MSG_SEQ_NO", ""));
			mapBatchData.put("SWITCH_RESULT_MSG_KIND", rp.getProperty("SWITCH_RESULT_MSG_KIND", ""));
			mapBatchData.put("SWITCH_RESULT_CODE", rp.getProperty("SWITCH_RESULT_CODE", ""));
			mapBatchData.put("SWITCH_RESULT_MSG", rp.getProperty("SWITCH_RESULT_MSG", ""));
			if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
				mapBatchData.put("BUTTON_OPT3", rp.getProperty("BUTTON_OPT3", ""));
				mapBatchData.put("BUTTON_OPT4", rp.getProperty("BUTTON_OPT4", ""));
			}
			if("XJ05".equals(serverVer)) {
				mapBatchData.put("LMS_MESSAGE", rp.getProperty("LMS_MESSAGE", ""));
				mapBatchData.put("REQ_TIME", rp.getProperty("REQ_TIME", ""));
				mapBatchData.put("SEND_TIME", rp.getProperty("SEND_TIME", ""));
				mapBatchData.put("RECV_TIME", rp.getProperty("RECV_TIME", ""));
			}
			// The snapshot is stored before binding, so a failure in this flush can still replay
			// this row.
			listBatchData.add(mapBatchData);
			
			insertPstmt.setString(1, rp.getProperty("MSG_ID", ""));	
			insertPstmt.setString(2, rp.getProperty("SVC_ID", ""));
			insertPstmt.setString(3, rp.getProperty("YELLOW_ID", ""));
			insertPstmt.setString(4, rp.getProperty("SEND_MSG_KIND", ""));
			insertPstmt.setString(5, rp.getProperty("PHONE_NO", ""));
			insertPstmt.setString(6, rp.getProperty("TEMP_ID", ""));
			insertPstmt.setString(7, rp.getProperty("MESSGE", ""));
			insertPstmt.setString(8, rp.getProperty("ADVERTISEMENT_YN", ""));
			insertPstmt.setString(9, rp.getProperty("RESERVE_DT", ""));
			insertPstmt.setString(10, rp.getProperty("IMAGE_URL", ""));
			insertPstmt.setString(11, rp.getProperty("IMAGE_LINK", ""));
			insertPstmt.setString(12, rp.getProperty("SWITCH_SEND_DIV", ""));
			insertPstmt.setString(13, rp.getProperty("SEND_PHONE_NO", ""));
			insertPstmt.setString(14, rp.getProperty("RECV_PHONE_NO", ""));
			insertPstmt.setString(15, rp.getProperty("SMS_MESSAGE", ""));
			insertPstmt.setString(16, rp.getProperty("LMS_TITLE", ""));
			insertPstmt.setString(17, rp.getProperty("BUTTON_TYPE", ""));
			insertPstmt.setString(18, rp.getProperty("BUTTON_ORDER", ""));
			insertPstmt.setString(19, rp.getProperty("BUTTON_NAME", ""));
			insertPstmt.setString(20, rp.getProperty("BUTTON_OPT1", ""));
			insertPstmt.setString(21, rp.getProperty("BUTTON_OPT2", ""));
			insertPstmt.setString(22, rp.getProperty("ACK_YN", ""));
			insertPstmt.setString(23, rp.getProperty("RESULT_CODE", ""));
			insertPstmt.setString(24, rp.getProperty("RESULT_MSG", ""));
			insertPstmt.setString(25, rp.getProperty("RESULT_REG_DTM", ""));
			insertPstmt.setString(26, rp.getProperty("RESULT_MSG_KIND", ""));
			insertPstmt.setString(27, rp.getProperty("RESULT_MSG_SEQ_NO", ""));
			insertPstmt.setString(28, rp.getProperty("SWITCH_RESULT_MSG_KIND", ""));
			insertPstmt.setString(29, rp.getProperty("SWITCH_RESULT_CODE", ""));
			insertPstmt.setString(30, rp.getProperty("SWITCH_RESULT_MSG", ""));
			if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
				insertPstmt.setString(31, rp.getProperty("BUTTON_OPT3", ""));
				insertPstmt.setString(32, rp.getProperty("BUTTON_OPT4", ""));
			}
			if("XJ05".equals(serverVer)) {
				insertPstmt.setString(33, rp.getProperty("LMS_MESSAGE", ""));
				insertPstmt.setString(34, rp.getProperty("REQ_TIME", ""));
				insertPstmt.setString(35, rp.getProperty("SEND_TIME", ""));
				insertPstmt.setString(36, rp.getProperty("RECV_TIME", ""));
			}
			
			// Same MSG_ID as the insert, pairing the removal of the request with its result row.
			deletePstmt.setString(1, rp.getProperty("MSG_ID", ""));	
			
			insertPstmt.addBatch();
			deletePstmt.addBatch();

			// Parameters are cleared so nothing from this row carries over into the next addBatch.
			insertPstmt.clearParameters();
			deletePstmt.clearParameters();
			
			batchSize++;
			
			// 배치사이즈에 도달하면 배치쿼리 수행
			if(batchSize >= pollingBatchSize) {
				executeBatch();
			}
		}
	}
	
	/**
	 * Batch 쿼리 수행하는 메서드
	 * @throws SQLException
	 */
	public void executeBatch() throws SQLException {
		try {
			System.out.println("executeBatch call !");
			insertPstmt.executeBatch();
			deletePstmt.executeBatch();
			if(!isAutocommit) {
				conn.commit();
			}
			
			this.clear("A");

		} catch (SQLException se) {
			log.error(se);
			
			// On failure the batch is rolled back (with autocommit on there is nothing to roll back)
			// and the pending statements are dropped, but listBatchData and batchSize are kept ("P")
			// so the rows can be replayed.
			if(!isAutocommit) {
				conn.rollback();
			}
			// Clearing with "P" drops the statement batches but keeps listBatchData, batchSize and
			// retryCnt for the replay.
			this.clear("P");
			
			retryBatch();
		} 
		
	}
	
	/**
	 * listBatchData에 담겨있는 행들로 executeBatch 재수행하는 메서드
	 */
	private void retryBatch() {
		try {
			// 10번횟수까지만 처리하는 loop (10번 이후, BMAgent 종료)
			retryCnt++;
			if(retryCnt <= 10) {
				exceptionNoti(retryCnt);
				sleep(300000);
			} else {
				executorService.shutdownNow();
				Agent.agentControl("SHUTDOWN");
				return;
			}
			
			// Rebuilds both batches from the snapshots in the order they were added, using the
			// same indexes as addBatch.
			for(int i = 0; i < listBatchData.size(); i++) {
				insertPstmt.setString(1, listBatchData.get(i).get("MSG_ID"));	
				insertPstmt.setString(2, listBatchData.get(i).get("SVC_ID"));
				insertPstmt.setString(3, listBatchData.get(i).get("YELLOW_ID"));
				insertPstmt.setString(4, listBatchData.get(i).get("SEND_MSG_KIND"));
				insertPstmt.setString(5, listBatchData.get(i).get("PHONE_NO"));
				insertPstmt.setString(6, listBatchData.get(i).get("TEMP_ID"));
				insertPstmt.setString(7, listBatchData.get(i).get("MESSGE"));
				insertPstmt.setString(8, listBatchData.get(i).get("ADVERTISEMENT_YN"));
				insertPstmt.setString(9, listBatchData.get(i).get("RESERVE_DT"));
				insertPstmt.setString(10, listBatchData.get(i).get("IMAGE_URL"));
				insertPstmt.setString(11, listBatchData.get(i).get("IMAGE_LINK"));
				insertPstmt.setString(12, listBatchData.get(i).get("SWITCH_SEND_DIV"));
				insertPstmt.setString(13, listBatchData.get(i).get("SEND_PHONE_NO"));
				insertPstmt.setString(14, listBatchData.get(i).get("RECV_PHONE_NO"));
				insertPstmt.setString(15, listBatchData.get(i).get("SMS_MESSAGE"));
				insertPstmt.setString(16, listBatchData.get(i).get("LMS_TITLE"));
				insertPstmt.setString(17, listBatchData.get(i).get("BUTTON_TYPE"));
				insertPstmt.setString(18, listBatchData.get(i).get("BUTTON_ORDER"));
				insertPstmt.setString(19, listBatchData.get(i).get("BUTTON_NAME"));
				insertPstmt.setString(20, listBatchData.get(i).get("BUTTON_OPT1"));
				insertPstmt.setString(21, listBatchData.get(i).get("BUTTON_OPT2"));
				insertPstmt.setString(22, listBatchData.get(i).get("ACK_YN"));
				insertPstmt.setString(23, listBatchData.get(i).get("RESULT_CODE"));
				insertPstmt.setString(24, listBatchData.get(i).get("RESULT_MSG"));
				insertPstmt.setString(25, listBatchData.get(i).get("RESULT_REG_DTM"));
				insertPstmt.setString(26, listBatchData.get(i).get("RESULT_MSG_KIND"));
				insertPstmt.setString(27, listBatchData.get(i).get("RESULT_MSG_SEQ_NO"));
				insertPstmt.setString(28, listBatchData.get(i).get("SWITCH_RESULT_MSG_KIND"));
				insertPstmt.setString(29, listBatchData.get(i).get("SWITCH_RESULT_CODE"));
				insertPstmt.setString(30, listBatchData.get(i).get("SWITCH_RESULT_MSG"));
				if("XJ04".equals(serverVer) || "XJ05".equals(serverVer)) {
					insertPstmt.setString(31, listBatchData.get(i).get("BUTTON_OPT3"));
					insertPstmt.setString(32, listBatchData.get(i).get("BUTTON_OPT4"));
				}
				if("XJ05".equals(serverVer)) {
					insertPstmt.setString(33, listBatchData.get(i).get("LMS_MESSAGE"));
					insertPstmt.setString(34, listBatchData.get(i).get("REQ_TIME"));
					insertPstmt.setString(35, listBatchData.get(i).get("SEND_TIME"));
					insertPstmt.setString(36, listBatchData.get(i).get("RECV_TIME"));
				}
				
				deletePstmt.setString(1, listBatchData.get(i).get("MSG_ID"));	
				
				insertPstmt.addBatch();
				deletePstmt.addBatch();

				insertPstmt.clearParameters();
				deletePstmt.clearParameters();
			}

			// Success resets the list, batchSize and retryCnt through clear("A").
			insertPstmt.executeBatch();
			deletePstmt.executeBatch();
			if(!isAutocommit) {
				conn.commit();
			}

			this.clear("A");

		} catch (InterruptedException ie) {
			log.error(ie);
		} catch (SQLException se) {
			log.error(se);
			try {
				if(!isAutocommit) {
					conn.rollback();
				}
				this.clear("P");
				retryBatch();
				
			} catch(Exception e) {
				log.error(e);
			}
		} 
	}
	
	/**
	 * SQLException 발생시 발생되는 count 및 현재발생 exception 관리자에게 알림 메서드
	 * @param reCnt
	 */
	public void exceptionNoti(int reCnt) {
		if("Y".equals(adminNotiUse) && adminSvcId != null && adminYellowId != null) {
			Date time = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			String strTime = sdf.format(time);
			
			// Built from the time to the second, so every number in one call gets the same message
			// id.
			String msgId = "Agent_" + strTime;
			
			// 장애SMS 세팅
			String msg = "[장애알림] 예시회사 비즈메시지 가맹점 내부 DB SQLException 발생("+ reCnt +"/10)";
			String resultCode = "";
			String resultMsg = "";
			String msgKind = "";
			
			// Each number gets its own manager and packet, and the switch result fields read after
			// service are logged per number.
			for(int i = 0; i < adminSmsAry.length; i++) {
				// Numbers of 9 characters or fewer are skipped without being logged.
				if(adminSmsAry[i].length() > 9) {
					try {
						McashManager mm = new McashManager(serverIp, switchIp, serverPort, logUse, 
								logFilePath, "0", "", "", logLevel, userEncode, serverVer, logDate);
						
						// The leading 0 of the number is replaced with "82". For example,
						// "01012345678" becomes "821012345678".
						BMPacket packet = new BMPacket(serverVer, userEncode, adminSvcId, adminYellowId, "SS", msgId, "82" + adminSmsAry[i].substring(1), null, null, 
								null, null, "S", "0200000000", adminSmsAry[i], msg, null, msg, null, null, msg, "0", null, null, 
								null, null, null, null, null, null);

						mm.service(packet);
						msgKind = packet.getSwitchResultMsgKind();
						resultCode = packet.getSwitchResultCode();
						resultMsg = packet.getSwitchResultMsg();

					} catch (Exception e) {
						// A thrown exception is recorded as code "9990" with its message, and the
						// loop goes on to the next number.
						resultCode = "9990";
						resultMsg = e.getMessage();
					}
					
					log.debug("[SQLException] SMS 알림 resultCode="+resultCode+", resultMsg="+resultMsg+", msgKind="+msgKind);
				}
			}
		
		}
	}
	
	/**
	 * Batch 쿼리 수행시 파라미터를 넣은 쿼리 PrepareStatement 초기화 및 listBatchData 초기화
	 * @param flag
	 */
	public void clear(String flag) {
		try {
			insertPstmt.clearBatch();
			deletePstmt.clearBatch();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if(flag != "P") {
			listBatchData.clear();
			batchSize = 0;
			retryCnt = 0;
		}
		
	}
	
	/**
	 * Returns the current shared connection; init closes and replaces it after each polling
	 * SQLException.
	 */
	public Connection getConnection() {
		return conn;
	}
	
	/**
	 * Client for the control port: sends one command line, then prints each reply line until the
	 * server closes the socket. If nothing listens on port 41111 the connection error is printed
	 * to stderr.
	 */
	public static void agentControl(String msg) {
		try{ 
			Socket s = new Socket("localhost", 41111); 
			OutputStreamWriter to_server = new OutputStreamWriter(s.getOutputStream()); 
			to_server.write(msg+"\n"); 
			to_server.flush(); 
			BufferedReader br = new BufferedReader(new InputStreamReader(s.getInputStream()));
			String line = null;
			while((line = br.readLine()) != null) System.out.println(line);
			s.close();
		} catch(Exception e){
			System.err.println(e);
		}
	}
	
	/**
	 * Accepts only start, stop and status; stop and status never start an agent, they just send a
	 * command to a running one on the same host.
	 */
	public static void main(String[] args) {
		if(args.length < 1) {
			System.out.println("usage : java Agent [start|stop|status]");
			return;
		}
		if(!"start".equals(args[0]) && !"stop".equals(args[0]) && !"status".equals(args[0])) {
			System.out.println("usage : java Agent [start|stop|status]");
			return;
		}
		
		Agent agent = new Agent();
		
		if("start".equals(args[0]))
			agent.agentStart();
		else if("stop".equals(args[0]))
			Agent.agentControl("SHUTDOWN");
		else if("status".equals(args[0]))
			Agent.agentControl("STATUS");
	}
	
	// 설정해둔 결과 데이터 저장 DB 보관기간인 deleteSavedays 이전의 불필요한 기결과 DB 데이터 삭제 수행하는 메서드 (주기적으로 수행)
	public void deleteMobilRequestResult() {
		Connection deleteConn = null;
		PreparedStatement deleteStmt = null;

		try {
			// deleteSavedays 일 전 날짜
			Calendar cal = Calendar.getInstance();
			// Subtracting deleteSavedays from today gives a cutoff that is formatted as a 14-digit
			// yyyyMMddHHmmss string and compared with RESULT_REG_DTM.
			cal.add(Calendar.DAY_OF_MONTH, deleteSavedays * -1);

			SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMddHHmmss"); // DATETIME(YYYYMMDDHHMISS)
			String agoDay = transFormat.format(cal.getTime());

			// 기결과 쓰레기데이터 삭제 쿼리
			String deleteMobilRequestResultQuery = "DELETE FROM BM_REQUEST_RESULT WHERE RESULT_REG_DTM < ? ";

			deleteConn = DriverManager.getConnection(dbUrl, dbId, dbPw);
			deleteConn.setAutoCommit(isAutocommit);

			deleteStmt = deleteConn.prepareStatement(deleteMobilRequestResultQuery);
			deleteStmt.setString(1, agoDay);
			deleteStmt.executeUpdate();
			
			if(!isAutocommit)	deleteConn.commit();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (deleteStmt != null) {
				try {
					deleteStmt.close();
				} catch (SQLException se) {}
			}

			if (deleteConn != null) {
				try {
					deleteConn.close();
				} catch (SQLException se) {}
			}
		}
	}
	
	/**
	 * 기결과 데이터행 삭제 쓰레드 시작 및 중단 설정 담당 클래스
	 *
	 */
	class DeleteTask extends Thread {
		private boolean isRun = true;
		private Agent agent = null;
		private long sleepTime = 0;

		/**
		 * deleteInterval arrives already in milliseconds and is used as the wait timeout.
		 */
		public DeleteTask(Agent owner, long deleteInterval) {
			agent = owner;
			sleepTime = deleteInterval;
		}

		public void setStop() {
			isRun = false;
		}

		public void run() {
			// The first purge runs as soon as the thread starts, before any wait.
			while (isRun) {
				agent.deleteMobilRequestResult();
				try {
					synchronized (this) {
						// A notify from agentStopNotify ends the wait early, and the loop then
						// sees isRun is false; a stop that came during the delete skips the wait.
						if(isRun) wait(sleepTime);
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * Holds the comma-split adminEmail values set during init.
	 */
	public String[] getAdminEmailAry() {
		return adminEmailAry;
	}

	public void setAdminEmailAry(String[] adminEmailAry) {
		this.adminEmailAry = adminEmailAry;
	}

}
