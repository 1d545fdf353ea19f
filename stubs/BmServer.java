/*
 * BmServer: a STAND-IN for the message server that McashManager reaches through CSocket. The real
 * server passes messages on to phones and can't be had here. This one takes one request per
 * connection, checks and parses it (decrypting the message when cryptGb is 2), prints one line
 * for it and answers with a response that BMPacket.setBytes reads. Nothing is passed on.
 *
 * JDK only. Start: java stubs/BmServer.java [port]   (listens on 127.0.0.1, default port 10310)
 */
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BmServer {

	private static final AtomicInteger msgSeq = new AtomicInteger();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 10310;
		System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println("BmServer (stand-in) listening on 127.0.0.1:" + port);
		while(true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	private static void serve(Socket s) {
		try(Socket sock = s) {
			sock.setSoTimeout(3000);
			InputStream in = sock.getInputStream();
			byte[] head = in.readNBytes(6);
			int declared = -1;
			try { declared = Integer.parseInt(new String(head, "ISO-8859-1").trim()); } catch(NumberFormatException e) {}
			byte[] body = new byte[Math.max(declared, 0)];
			int got = 0;
			try {
				while(got < body.length) {
					int n = in.read(body, got, body.length - got);
					if(n < 0) break;
					got += n;
				}
			} catch(SocketTimeoutException e) {}
			OutputStream out = sock.getOutputStream();
			out.write(answer(body, got, declared));
			out.flush();
		} catch(Exception e) {
			System.out.println("BmServer error: " + e);
		}
	}

	/** Reads fixed-width fields of a request; a field past the bytes received reads short. */
	private static class Fields {
		final byte[] b; final int end; String charSet = "EUC-KR"; int pos = 0; boolean overrun = false;
		Fields(byte[] b, int end) { this.b = b; this.end = end; }
		String next(int len) throws UnsupportedEncodingException {
			int n = Math.max(0, Math.min(len, end - pos));
			if(n < len) overrun = true;
			String v = new String(b, pos, n, charSet).trim();
			pos += n;
			return v;
		}
	}

	static byte[] answer(byte[] body, int got, int declared) throws Exception {
		Fields f = new Fields(body, got);
		String type = f.next(4), ver = f.next(4), sendCharSet = f.next(1);
		if("U".equals(sendCharSet)) f.charSet = "UTF-8";
		String cryptGb = f.next(1), keySeq = f.next(1), svcId = f.next(32);
		f.next(60);	// yellowId
		String kind = f.next(2), tradeId = f.next(40), phoneNo = f.next(16);
		f.next(30);	// tempId
		String code = "0000", msg = "OK", message = "";
		if(declared < 0 || got != declared) {
			code = "9002"; msg = "length " + declared + " disagrees with " + got + " bytes received";
		} else if(!"BMRQ".equals(type)) {
			code = "9001"; msg = "wrong type [" + type + "]";
		} else {
			if("XJ00".equals(ver)) {
				message = f.next(2000);
			} else {
				f.next(2 + 5 + 1 + 1 + 16 + 16 + ("XJ05".equals(ver) ? 90 : 80) + 40 + 200 + 200);
				String len = f.next(4);
				if(len.matches("\\d+")) message = f.next(Integer.parseInt(len)); else f.overrun = true;
			}
			if(f.overrun) {
				code = "9002"; msg = "fields run past the " + got + " bytes received";
			} else if("2".equals(cryptGb)) {
				try {
					message = decrypt(message, phoneNo, tradeId);
				} catch(Exception e) {
					code = "9003"; msg = "message does not decrypt: " + e;
				}
			}
		}
		System.out.println("ver=" + ver + " svcId=" + svcId + " sendMsgKind=" + kind + " tradeId=" + tradeId
				+ " phoneNo=" + phoneNo + " keySeq=" + keySeq + " result=" + code + " message=" + message);

		String cs = f.charSet;
		StringBuilder sb = new StringBuilder();
		sb.append(pad("BMRS", 4, cs)).append(pad(ver, 4, cs)).append(pad(sendCharSet, 1, cs)).append(pad(cryptGb, 1, cs));
		sb.append(pad(keySeq, 1, cs)).append(pad(svcId, 32, cs)).append(pad(kind, 2, cs)).append(pad(tradeId, 40, cs));
		sb.append(pad(String.valueOf(msgSeq.incrementAndGet()), 30, cs));
		sb.append(pad(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), 14, cs));
		sb.append(pad(kind, 2, cs)).append(pad(code, 4, cs)).append(pad(msg, 100, cs));
		if(ver.matches("XJ0[2-5]")) sb.append(pad("", 104, cs));	// switch result block: nothing is passed on
		String rest = sb.toString();
		return (pad(String.valueOf(rest.getBytes(cs).length), 6, cs) + rest).getBytes(cs);
	}

	/** The key as the client builds it: the last 4 characters of phoneNo, then tradeId repeated or cut to 12. */
	static String decrypt(String message, String phoneNo, String tradeId) throws Exception {
		if(tradeId.isEmpty()) throw new IllegalArgumentException("no tradeId for the key");
		StringBuilder app = new StringBuilder(tradeId);
		while(app.length() < 12) app.append(tradeId);
		String key = phoneNo.substring(phoneNo.length() - 4) + app.substring(0, 12);
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		return new String(c.doFinal(Base64.getDecoder().decode(message)), "EUC-KR");
	}

	/** The value cut at a character boundary or padded with spaces to exactly size bytes. */
	static String pad(String value, int size, String cs) throws UnsupportedEncodingException {
		String v = value;
		while(v.getBytes(cs).length > size) v = v.substring(0, v.length() - 1);
		StringBuilder sb = new StringBuilder(v);
		for(int i = v.getBytes(cs).length; i < size; i++) sb.append(' ');
		return sb.toString();
	}
}
