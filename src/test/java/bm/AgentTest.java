/*
 * Runs bm.Agent as a child JVM, each time in a fresh temp folder holding its own
 * prop/BmAgent.properties. Each test seeds BM_REQUEST rows in a local MySQL database named test,
 * starts the agent and then waits on two things: BM_REQUEST_RESULT rows and the lines printed by
 * one StandIn server shared by the class. Before each test the tables are rebuilt from
 * sql/schema.sql, and after each test the agent is stopped, so no test sees another's rows.
 */
package bm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** bm.Agent run as users run it: main in a child process, in a folder with its own prop/. */
public class AgentTest {

	/**
	 * Its lines pile up across tests, so assertions filter on a tradeId that only one test uses.
	 */
	static StandIn server;
	static Connection db;
	/**
	 * The agent started by the current test; null until start runs.
	 */
	Process agent;

	@BeforeClass
	public static void up() throws Exception {
		server = new StandIn(StandIn.freePort());
		db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?characterEncoding=UTF-8", "root", "");
	}

	@AfterClass
	public static void down() throws Exception {
		update("DROP TABLE IF EXISTS BM_REQUEST, BM_REQUEST_RESULT");
		db.close();
		server.close();
	}

	@Before
	public void createTables() throws Exception {
		update("DROP TABLE IF EXISTS BM_REQUEST, BM_REQUEST_RESULT");
		// Whole-line -- comments are removed before splitting on semicolons, so a semicolon inside
		// a comment can't cut a statement in two.
		String schema = new String(Files.readAllBytes(Paths.get("sql/schema.sql")), UTF_8).replaceAll("(?m)^--.*$", "");
		for(String sql : schema.split(";")) if(!sql.trim().isEmpty()) update(sql);
	}

	@After
	public void stopAgent() throws Exception {
		// A test that never started the agent, or that killed it itself, needs no shutdown.
		if(agent == null || !agent.isAlive()) return;
		Agent.agentControl("SHUTDOWN");
		// If the agent is still running after 20 seconds it is killed, so it can't touch the
		// tables rebuilt for the next test.
		if(!agent.waitFor(20, TimeUnit.SECONDS)) agent.destroyForcibly().waitFor();
	}

	@Test
	public void pollingSendsDueRowsAndLeavesFutureOnes() throws Exception {
		request("P1", "MESSGE", "안녕하세요 P1", "BUTTON_TYPE", "WL,AL", "BUTTON_ORDER", "1,2", "BUTTON_NAME", "웹,앱",
				"BUTTON_OPT1", "https://m.test,app://a", "BUTTON_OPT2", "https://p.test,app://b", "BUTTON_OPT3", ",ios://c", "BUTTON_OPT4", ",and://d");
		// A reserve time far in the future is not due, so P2 stays in BM_REQUEST.
		request("P2", "RESERVE_DT", "29991231235959");
		// An unknown kind is refused before sending and gets result 9106 with ACK_YN N.
		request("P3", "SEND_MSG_KIND", "ZZ");
		request("P4", "PHONE_NO", "12", "SWITCH_SEND_DIV", "S");	// too short a key: sent plain, flagged so
		start();
		// P1, P3 and P4 get results; P2 never does.
		StandIn.await(() -> count("BM_REQUEST_RESULT", "1") == 3);

		Map<String, String> p1 = result("P1");
		assertEquals("0000", p1.get("RESULT_CODE"));
		assertEquals("Y", p1.get("ACK_YN"));
		assertEquals("WL,AL", p1.get("BUTTON_TYPE"));
		assertEquals(",and://d", p1.get("BUTTON_OPT4"));
		assertTrue(p1.get("SEND_TIME").matches("\\d{14}") && p1.get("RECV_TIME").matches("\\d{14}"));
		// The trailing space after the id keeps tradeId=P1 from also matching a longer id such as
		// P10.
		String seen = server.await("tradeId=P1 ", "message=안녕하세요 P1");
		assertTrue(seen, seen.contains("ver=XJ05") && seen.contains("result=0000"));
		assertTrue(p1.get("RESULT_MSG_SEQ_NO").matches("\\d+"));

		Map<String, String> p3 = result("P3");
		assertEquals("9106", p3.get("RESULT_CODE"));
		assertEquals("N", p3.get("ACK_YN"));
		assertEquals("0000", result("P4").get("RESULT_CODE"));
		assertTrue(server.await("tradeId=P4 ").contains("message=message P4"));
		// Rows that were sent and rows that were refused both leave BM_REQUEST; only the future
		// row stays.
		assertEquals(1, count("BM_REQUEST", "1"));
		assertEquals(1, count("BM_REQUEST", "MSG_ID = 'P2'"));
	}

	@Test
	public void statusAndStopAnswerFromAnotherProcess() throws Exception {
		start();
		String[] status = new String[1];
		// Calls status again until the agent answers; status[0] keeps the last output for the
		// failure message.
		StandIn.await(() -> (status[0] = run("status")).contains("AGENT STATUS"));
		assertTrue(status[0], status[0].contains("isPolling = true"));
		assertTrue(run("stop").contains("Agent stopping ..."));
		assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
		// Once the agent has exited, a stop from another process reports a refused connection.
		assertTrue(run("stop").contains("java.net.ConnectException"));
	}

	@Test
	public void runOnceSendsDueRowsInThatPass() throws Exception {
		request("R1");
		request("R2");
		// With polling off the agent makes one pass; it must still be alive afterwards.
		start("request.polling.use", "false", "serverVer", "XJ00");
		StandIn.await(() -> count("BM_REQUEST_RESULT", "RESULT_CODE = '0000'") == 2);
		assertEquals(0, count("BM_REQUEST", "1"));
		assertTrue(server.await("tradeId=R2 ").contains("ver=XJ00"));
		assertTrue(agent.isAlive());
	}

	@Test
	public void requestWhoseMsgIdHasAResultIsNotSent() throws Exception {
		// An earlier result for D1 blocks the send even with request.result.duplication.check
		// false; the agent adds a second row with 9122.
		insert("BM_REQUEST_RESULT", row("MSG_ID", "D1", "RESULT_CODE", "0000", "ACK_YN", "Y"));
		request("D1");
		start("request.polling.use", "false", "request.result.duplication.check", "false");
		StandIn.await(() -> count("BM_REQUEST_RESULT", "MSG_ID = 'D1'") == 2);
		assertEquals(1, count("BM_REQUEST_RESULT", "MSG_ID = 'D1' AND RESULT_CODE = '9122' AND ACK_YN = 'N'"));
		assertTrue(server.find("tradeId=D1 ").isEmpty());
	}

	@Test
	public void purgeDeletesResultsOlderThanSavedays() throws Exception {
		// 61 and 59 days fall on either side of savedays 60.
		insert("BM_REQUEST_RESULT", row("MSG_ID", "OLD", "RESULT_REG_DTM", daysAgo(61)));
		insert("BM_REQUEST_RESULT", row("MSG_ID", "KEEP", "RESULT_REG_DTM", daysAgo(59)));
		start("request.polling.use", "false", "request.result.delete.use", "true", "request.result.delete.savedays", "60");
		StandIn.await(() -> count("BM_REQUEST_RESULT", "MSG_ID = 'OLD'") == 0);
		assertEquals(1, count("BM_REQUEST_RESULT", "MSG_ID = 'KEEP'"));
	}

	@Test
	public void databaseFailureAlertsAdminsBySms() throws Exception {
		// Without the result table every result write throws SQLException; the loop runs this case
		// with autocommit off and then on.
		update("DROP TABLE BM_REQUEST_RESULT");
		for(String autocommit : new String[] {"false", "true"}) {
			update("DELETE FROM BM_REQUEST");
			request("A" + autocommit);
			// SMS lines from the earlier pass are still there, so the new alert is the one at
			// index before.
			int before = server.find("sendMsgKind=SS").size();
			start("adminNotiUse", "Y", "adminSvcId", "ADMINSVC01", "adminYellowId", "admin", "adminSms", "01011112222,0101234",
					"request.result.duplication.check", "true", "request.result.autocommit.check", autocommit);
			StandIn.await(() -> server.find("sendMsgKind=SS").size() > before);
			String sms = server.find("sendMsgKind=SS").get(before);
			// The admin number 01011112222 reaches the server as 821011112222.
			assertTrue(sms, sms.contains("phoneNo=821011112222") && sms.contains("SQLException") && sms.contains("(1/10)"));
			// One more polling interval of 1000 ms must pass without a second alert.
			Thread.sleep(1000);
			assertEquals(before + 1, server.find("sendMsgKind=SS").size());
			// the failed batch waits for its replay: the request is not sent again
			assertEquals(1, server.find("tradeId=A" + autocommit + " ").size());
			// Killed rather than shut down, so the next pass starts clean and @After skips this
			// process.
			agent.destroyForcibly().waitFor();
		}
	}

	/** Starts the agent with the shipped settings, pointed at the stand-in, and the overrides given. */
	void start(String... overrides) throws Exception {
		Properties p = new Properties();
		p.load(Files.newInputStream(Paths.get("prop/BmAgent.properties")));
		p.setProperty("serverPort", String.valueOf(server.port));
		p.setProperty("logUse", "N");
		p.setProperty("request.polling.interval-millis", "1000");
		// Overrides come as key, value pairs applied over the shipped settings.
		for(int i = 0; i < overrides.length; i += 2) p.setProperty(overrides[i], overrides[i + 1]);
		Path dir = Files.createTempDirectory("agent");
		Files.createDirectories(dir.resolve("prop"));
		try(OutputStream out = Files.newOutputStream(dir.resolve("prop/BmAgent.properties"))) { p.store(out, null); }
		// The agent reads prop/ relative to its working folder, so it sees only the settings
		// written here; its output goes to out.txt.
		agent = agent(dir, "start").redirectOutput(dir.resolve("out.txt").toFile()).start();
	}

	static ProcessBuilder agent(Path dir, String command) {
		// The test classpath lets the child find bm.Agent and its JDBC driver.
		return new ProcessBuilder(StandIn.java(), "-cp", System.getProperty("java.class.path"), "bm.Agent", command)
				.directory(dir.toFile()).redirectErrorStream(true);
	}

	static String run(String command) throws Exception {
		// Runs in an empty folder with no prop/ and returns all output, stderr included, once the
		// process closes it.
		Process p = agent(Files.createTempDirectory("ctl"), command).start();
		String out = new String(p.getInputStream().readAllBytes(), UTF_8);
		p.waitFor();
		return out;
	}

	static String daysAgo(int days) {
		// The long literal keeps the product from overflowing int: 61 × 86400000 = 5270400000.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	static Map<String, String> row(String... pairs) {
		// Insertion order keeps the column names and bound values in step in insert.
		Map<String, String> row = new LinkedHashMap<String, String>();
		for(int i = 0; i < pairs.length; i += 2) row.put(pairs[i], pairs[i + 1]);
		return row;
	}

	static void request(String msgId, String... pairs) throws Exception {
		Map<String, String> row = row("MSG_ID", msgId, "SVC_ID", "SVC00001", "YELLOW_ID", "yellow", "SEND_MSG_KIND", "AT",
				"PHONE_NO", "821012345678", "TEMP_ID", "T1", "MESSGE", "message " + msgId, "RESERVE_DT", "20200101000000", "SWITCH_SEND_DIV", "N");
		// Later pairs replace the defaults that have the same key.
		row.putAll(row(pairs));
		insert("BM_REQUEST", row);
	}

	static void insert(String table, Map<String, String> row) throws Exception {
		// One placeholder per column, bound in the map's key order.
		String marks = String.join(",", Collections.nCopies(row.size(), "?"));
		update("INSERT INTO " + table + " (" + String.join(",", row.keySet()) + ") VALUES (" + marks + ")", row.values().toArray(new String[0]));
	}

	static void update(String sql, String... values) throws Exception {
		try(PreparedStatement ps = db.prepareStatement(sql)) {
			for(int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
			ps.executeUpdate();
		}
	}

	static int count(String table, String where) throws Exception {
		// where is raw SQL; "1" counts every row.
		try(ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where)) {
			rs.next();
			return rs.getInt(1);
		}
	}

	static Map<String, String> result(String msgId) throws Exception {
		try(PreparedStatement ps = db.prepareStatement("SELECT * FROM BM_REQUEST_RESULT WHERE MSG_ID = ?")) {
			ps.setString(1, msgId);
			ResultSet rs = ps.executeQuery();
			rs.next();
			Map<String, String> row = new HashMap<String, String>();
			for(int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnName(i), rs.getString(i));
			return row;
		}
	}
}
