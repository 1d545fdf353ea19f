/*
 * Calls McashManager.service directly with BMPacket objects against three servers: a StandIn named
 * in a temporary settings file, whatever answers on the port in the bundled BM.prop, and a socket
 * that sends back a reply that is too short. It then checks the result code and message that
 * service set on the packet.
 */
package com.elmerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.Test;

import bm.StandIn;
import com.elmerio.service.BMPacket;

/** McashManager.service used as a library, as a direct caller uses it. */
public class McashManagerTest {

	/**
	 * XJ00 packet with a plain message and no buttons.
	 */
	static BMPacket plain(String tradeId) {
		return new BMPacket("XJ00", "EUC-KR", "SVC00001", "yellow", "AT", tradeId, "821012345678", "T1",
				"plain " + tradeId, "PS", "30", "", "", "", "", "N", "", "", "", "");
	}

	@Test
	public void serviceReachesTheServerWithSettingsFileAndWithBundledDefault() throws Exception {
		try(StandIn server = new StandIn(StandIn.freePort())) {
			Path conf = Files.createTempFile("bm", ".prop");
			// CURKEY=1 selects KEY1, and the StandIn line then reports keySeq=1.
			Files.write(conf, ("SERVER_IP=127.0.0.1\nSWITCH_IP=127.0.0.1\nSERVER_PORT=" + server.port
					+ "\nVER=XJ00\nCURKEY=1\nKEY1=KEY1KEY1\n").getBytes());
			BMPacket packet = plain("L1");
			new McashManager(conf.toString()).service(packet);
			assertEquals("0000", packet.getResultCd());
			String seen = server.await("tradeId=L1 ");
			assertTrue(seen, seen.contains("keySeq=1") && seen.contains("message=plain L1"));
		}

		Properties bundled = new Properties();
		try(InputStream in = McashManager.class.getResourceAsStream("/com/elmerio/resource/BM.prop")) { bundled.load(in); }
		int port = Integer.parseInt(bundled.getProperty("SERVER_PORT"));
		StandIn server = null;
		// Opening and closing a socket on the port is the probe: if it binds, nothing is listening
		// and a StandIn is started there.
		try(ServerSocket free = new ServerSocket(port)) {
		} catch(Exception inUse) {
			port = -1;	// a stand-in already runs there
		}
		if(port > 0) server = new StandIn(port);
		try {
			BMPacket packet = plain("L2");
			new McashManager().service(packet);
			assertEquals("0000", packet.getResultCd());
		} finally {
			if(server != null) server.close();
		}
	}

	@Test
	public void aReplyCutShortByTheServerIsAnError() throws Exception {
		try(ServerSocket ss = new ServerSocket(0)) {
			Thread server = new Thread(() -> {
				try(Socket s = ss.accept()) {
					InputStream in = s.getInputStream();
					// Reads the 6-byte length header and then that many bytes, so the whole
					// request is consumed before replying.
					in.readNBytes(Integer.parseInt(new String(in.readNBytes(6)).trim()));
					// an XJ05 answer without its switch block, 241 of the 345 bytes
					s.getOutputStream().write(String.format("%-6s%-4s%-4s%s%s%s%-32s%s%-40s%-30s%-14s%s%s%-100s", "235", "BMRS", "XJ05",
							"E", "2", "0", "SVC00001", "AT", "L3", "1", "20261212000000", "AT", "0000", "OK").getBytes());
				} catch(Exception e) {}
			});
			server.start();
			BMPacket packet = new BMPacket("XJ05", "EUC-KR", "SVC00001", "yellow", "AT", "L3", "821012345678", "T1", "PS", "30", "N",
					"N", "", "", "", "", "", "", "", "short", "0", null, null, null, null, null, null, null, "N");
			new McashManager("127.0.0.1", "127.0.0.1", ss.getLocalPort(), "N", "", "0", "", "", "INFO", "EUC-KR", "XJ05", "DAY").service(packet);
			server.join();
			// A short reply leaves the result code empty and sets the fixed receive-error message.
			assertEquals("", packet.getResultCd());
			assertEquals("전문수신 오류", packet.getResultMsg());
		}
	}
}
