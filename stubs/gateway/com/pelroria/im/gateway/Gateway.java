/*
 * Stand-in for the Pelroria IM gateway and the web servers the app names (not the real gateway; written from the
 * client's own network code). Runs and tests start it in-process with Gateway.start() and stop it with
 * Gateway.stop(). It answers HTTP on 127.0.0.1:80 (the names in stubs/hosts lead there): POST /c2 (Twofish body:
 * getDCParams, signon, license) and plain GETs of files under stubs/gateway/web/<host>/ ("/" is a 200 for pings);
 * the JT session socket listens on 127.0.0.1 at a port it picks and hands out in signon's socketUrl.
 * Accounts, passwords and starting buddy lists come from stubs/gateway/accounts.txt; the network is in Network.
 */
package com.pelroria.im.gateway;

import com.pelroria.im.CryptoUtils;
import com.pelroria.im.network.Packet;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

public class Gateway {
	static final File DIR = new File("stubs/gateway");
	private static Gateway instance;
	final HttpServer http;
	final ServerSocket socketServer;
	final Network network;

	/** Starts the gateway and web stand-in (once); returns it. */
	public static synchronized Gateway start() throws IOException {
		if (instance == null) {
			instance = new Gateway();
		}
		return instance;
	}

	/** Stops it and forgets every session. */
	public static synchronized void stop() {
		if (instance != null) {
			instance.http.stop(0);
			try {
				instance.socketServer.close();
			} catch (IOException e) {
			}
			instance.network.close();
			instance = null;
		}
	}

	private Gateway() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
		socketServer = new ServerSocket(0, 50, lo);
		network = new Network(new File(DIR, "accounts.txt"), "127.0.0.1:" + socketServer.getLocalPort());
		http.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "gateway-http")));
		http.createContext("/", this::web);
		http.start();
		daemon(this::acceptLoop, "gateway-accept").start();
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	private void web(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] out;
			if ("POST".equals(ex.getRequestMethod()) && "/c2".equals(path)) {
				Map<String, String> params = decodeForm(decrypt(ex.getRequestBody().readAllBytes()));
				Network.Reply reply = network.httpCall(params);
				out = encode(reply.xml, true, reply.zip);
				if (reply.zip) {
					ex.getResponseHeaders().add("cl", String.valueOf(out.length));
				}
			} else if (path.equals("/")) {
				out = "OK".getBytes(StandardCharsets.UTF_8);
			} else if ((out = network.file(path)) == null) {
				String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
				File f = new File(new File(new File(DIR, "web"), host), path);
				if (path.contains("..") || !f.isFile()) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				out = Files.readAllBytes(f.toPath());
			}
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private void acceptLoop() {
		while (!socketServer.isClosed()) {
			try {
				Socket s = socketServer.accept();
				Conn c = new Conn(s);
				daemon(c::readLoop, "gateway-conn").start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One JT socket: reads request frames, hands them to the network, writes reply frames and raw file bytes. */
	class Conn {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;

		Conn(Socket s) throws IOException {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = new DataOutputStream(s.getOutputStream());
		}

		void readLoop() {
			try {
				while (true) {
					byte[] jt = new byte[2];
					in.readFully(jt);
					if (jt[0] != 'J' || jt[1] != 'T') {
						throw new IOException("not a JT frame");
					}
					byte[] header = new byte[in.readUnsignedShort()];
					in.readFully(header);
					byte[] body = new byte[in.readInt()];
					in.readFully(body);
					Map<String, String> hdr = decodeForm(new String(header, StandardCharsets.UTF_8));
					boolean enc = "t".equals(hdr.get("mk"));
					Map<String, String> params = decodeForm(enc ? decrypt(body) : new String(body, StandardCharsets.UTF_8));
					network.socketCall(this, Integer.parseInt(hdr.get("reqid")), enc, params);
				}
			} catch (Exception e) {
				close();
			}
		}

		/** Reads the raw bytes that follow a sendfile frame. */
		byte[] readRaw(int length) throws IOException {
			byte[] b = new byte[length];
			in.readFully(b);
			return b;
		}

		synchronized void writeRaw(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/** Writes a reply frame: reqid, code, pl=t when plain, cl when gzipped, then any extra header. */
		synchronized void reply(int reqid, int code, String xml, boolean enc, boolean zip, String extraHeader) {
			try {
				byte[] body = encode(xml, enc, zip);
				String h = "reqid=" + reqid + "&code=" + code + (enc ? "" : "&pl=t") + (zip ? "&cl=" + body.length : "")
						+ (extraHeader == null ? "" : "&" + extraHeader);
				byte[] hb = h.getBytes(StandardCharsets.UTF_8);
				out.write('J');
				out.write('T');
				out.writeShort(hb.length);
				out.write(hb);
				out.writeInt(body.length);
				out.write(body);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static Map<String, String> decodeForm(String s) {
		Map<String, String> m = new HashMap<String, String>();
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		m.remove("_r_");
		return m;
	}

	/** Twofish as the client has it (Packet's key, CryptoUtils); strips the NUL tail the client's decrypt leaves. */
	static String decrypt(byte[] data) throws Exception {
		if (data.length == 0) {
			return "";
		}
		byte[] plain = CryptoUtils.decrypt(Packet.key(), data);
		int n = plain.length;
		while (n > 0 && plain[n - 1] == 0) {
			n--;
		}
		return new String(plain, 0, n, StandardCharsets.UTF_8);
	}

	/** A reply body: gzip first, then encrypt (the client decrypts, then gunzips). */
	static byte[] encode(String xml, boolean enc, boolean zip) throws IOException {
		byte[] b = xml.getBytes(StandardCharsets.UTF_8);
		if (zip) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try (OutputStream gz = new GZIPOutputStream(bos)) {
				gz.write(b);
			}
			b = bos.toByteArray();
		}
		try {
			return enc ? CryptoUtils.encrypt(Packet.key(), b) : b;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
