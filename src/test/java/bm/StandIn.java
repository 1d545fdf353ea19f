/*
 * Starts stubs/BmServer.java as a child JVM on the given port and copies each output line into
 * lines from a daemon thread. Tests then filter those lines or wait for them. The constructor
 * blocks until the first line arrives and fails unless that line says listening. await checks
 * every 100 ms and fails after 30 seconds.
 */
package bm;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the message server's stand-in, stubs/BmServer.java, in a child process and keeps its lines. */
public class StandIn implements AutoCloseable {

	public interface Check { boolean ok() throws Exception; }

	public final int port;
	/**
	 * The reader thread appends while tests iterate, which a copy-on-write list allows.
	 */
	public final List<String> lines = new CopyOnWriteArrayList<String>();
	private final Process process;

	public StandIn(int port) throws Exception {
		this.port = port;
		// The java launcher runs the source file directly; the relative path needs the project
		// root as working folder.
		process = new ProcessBuilder(java(), "stubs/BmServer.java", String.valueOf(port)).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try(BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8))) {
				for(String l; (l = r.readLine()) != null; ) lines.add(l);
			} catch(IOException e) {}
		});
		// A daemon thread does not keep the test JVM running after the tests finish.
		reader.setDaemon(true);
		reader.start();
		await(() -> !lines.isEmpty());
		if(!lines.get(0).contains("listening")) fail("stand-in did not start: " + lines);
	}

	/** The lines that hold every one of parts. */
	public List<String> find(String... parts) {
		List<String> found = new ArrayList<String>();
		for(String l : lines) if(Arrays.stream(parts).allMatch(l::contains)) found.add(l);
		return found;
	}

	public String await(String... parts) throws Exception {
		await(() -> !find(parts).isEmpty());
		// Gives the earliest matching line.
		return find(parts).get(0);
	}

	public static void await(Check check) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while(!check.ok()) {
			if(System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(100);
		}
	}

	public static int freePort() throws IOException {
		// Port 0 lets the system pick a port; the socket closes at once so the child can bind it.
		try(ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
	}

	public static String java() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
