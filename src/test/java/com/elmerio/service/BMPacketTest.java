/*
 * Tests BMPacket with no network. It checks the codes verificate refuses with, the byte length
 * getBytes produces for each version, button option arrays of uneven length, and which reply
 * fields setBytes reads for each version. packet builds an instance from a version, kind, phone
 * number, switch flag, SMS text and button types, and fixes everything else.
 */
package com.elmerio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.elmerio.core.McashException;

public class BMPacketTest {

	static BMPacket packet(String ver, String kind, String phoneNo, String switchSendDiv, String sms, String[] types) {
		// Both buttons share these values for order and all four options.
		String[] two = {"1", "2"};
		return new BMPacket(ver, "EUC-KR", "SVC00001", "yellow", kind, "T1", phoneNo, "tmp", "PS", "30", "N",
				switchSendDiv, "", "", sms, "", "장문", "", "", "본문", types == null ? "0" : "2", types, two,
				new String[] {"웹", "앱"}, two, two, two, two, "N");
	}

	static String refusal(BMPacket p) {
		try {
			p.verificate();
			return "passed";
		} catch(McashException e) {
			// Gives the refusal code, or "passed" when verificate accepts.
			return e.getErrCode();
		}
	}

	@Test
	public void verificateRefusals() {
		assertEquals("passed", refusal(packet("XJ05", "AT", "821012345678", "N", "", null)));
		assertEquals("9106", refusal(packet("XJ05", "at", "821012345678", "N", "", null)));
		// A number without the 82 prefix is refused with switch flag N and accepted with S.
		assertEquals("9108", refusal(packet("XJ05", "AT", "01012345678", "N", "", null)));
		assertEquals("passed", refusal(packet("XJ05", "AT", "01012345678", "S", "", null)));
		// 42 Korean characters are 84 bytes in EUC-KR: over the 80 of XJ04, within the 90 of XJ05
		String sms = new String(new char[42]).replace('\0', '가');
		assertEquals("9120", refusal(packet("XJ04", "AT", "821012345678", "N", sms, null)));
		assertEquals("passed", refusal(packet("XJ05", "AT", "821012345678", "N", sms, null)));
	}

	@Test
	public void getBytesRecordSizes() throws Exception {
		String[] types = {"WL", "AL"};
		int common = 4 + 4 + 1 + 1 + 1 + 32 + 60 + 2 + 40 + 16 + 30;
		// 481 bytes of fields that lie between tempId and the SMS text.
		int head = 2 + 5 + 1 + 1 + 16 + 16 + 40 + 200 + 200;

		BMPacket xj05 = packet("XJ05", "AT", "821012345678", "N", "", types);
		xj05.setKeySeq("2");
		byte[] b = xj05.getBytes("EUC-KR");
		int message = xj05.getMessage().getBytes("EUC-KR").length;
		// WL: 2+1+60 and opt1, opt2; AL under XJ05 adds opt3, opt4; then lmsMessage "장문", 4 bytes
		int body = common + head + 90 + 4 + message + 1 + 463 + 863 + 4 + 4;
		assertEquals(6 + body, b.length);
		// The first 6 bytes hold the body length as decimal text.
		assertEquals(String.valueOf(body), new String(b, 0, 6).trim());
		// keySeq sits at offset 16: 6 header bytes, 4 type, 4 version, then 1 and 1.
		assertEquals('2', (char) b[6 + 10]);

		BMPacket xj03 = packet("XJ03", "AT", "821012345678", "N", "", types);
		// XJ03 uses an 80-byte SMS field, and AL there has no opt3 or opt4, so each button takes
		// 463 bytes.
		assertEquals(6 + common + head + 80 + 4 + message + 1 + 463 + 463, xj03.getBytes("EUC-KR").length);
	}

	@Test
	public void eachButtonTakesItsOwnEntryOfAnOptionArrayWhateverItsLength() throws Exception {
		BMPacket p = new BMPacket("XJ05", "EUC-KR", "SVC00001", "yellow", "AT", "T1", "821012345678", "tmp", "PS", "30", "N", "N",
				"", "", "", "", "", "", "", "본문", "2", new String[] {"AL", "WL"}, new String[] {"1", "2"}, new String[] {"앱", "웹"},
				new String[] {"app://one"}, null, new String[] {"ios://three", "", "extra"}, null, "N");
		String sent = new String(p.getBytes("EUC-KR"), "EUC-KR");
		assertTrue(sent, sent.contains("app://one") && sent.contains("ios://three"));
	}

	@Test
	public void setBytesReadsTheSwitchBlockOnlyForXJ02ToXJ05() throws Exception {
		// Declared 339 plus the 6-byte header gives 345, the XJ05 receive size; XJ01's 241 stops
		// before the last 104 bytes (2 + 2 + 100).
		String response = String.format("%-6s%-4s%-4s%s%s%s%-32s%s%-40s%-30s%s%s%s%-100s%s%s%-100s", "339", "BMRS", "XJ05",
				"E", "2", "0", "SVC00001", "AT", "T1", "77", "20261212000000", "AT", "0000", "OK", "SS", "00", "switched");
		BMPacket xj05 = packet("XJ05", "AT", "821012345678", "N", "", null);
		BMPacket xj01 = packet("XJ01", "AT", "821012345678", "N", "", null);
		assertEquals(345, xj05.getRecvSize());
		assertEquals(241, xj01.getRecvSize());
		xj05.setBytes(response.getBytes("EUC-KR"));
		xj01.setBytes(response.getBytes("EUC-KR"));
		assertEquals("77", xj05.getMsgSeqNo());
		assertEquals("0000", xj05.getResultCd());
		assertEquals("switched", xj05.getSwitchResultMsg());
		assertEquals("0000", xj01.getResultCd());
		// XJ01 never reads the switch block, so its message stays empty.
		assertEquals("", xj01.getSwitchResultMsg());
	}
}
