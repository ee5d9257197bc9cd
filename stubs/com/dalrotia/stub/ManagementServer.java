/*
 * Stand-in for the vendor's management server (http://<policy domain>/management/...), which
 * can't be had. It runs on 127.0.0.1 at the port it is given and keeps its data in the folder it
 * is given, answering the requests the app's client code makes:
 *   backup.do          upload1, download1 (resumable, multipart), getBackup1, delBackup1,
 *                      getEncryptionNew; backups are kept per owner (user name, else md5 imei)
 *   mobileUserInfo.do  the sign-in service's stand-in: register, login, checkPassword,
 *                      modifyUserInfo, lostPassword (accounts/<name>.properties); saveImei
 *   communication.do   submitFeedBack (feedback/<time>.txt)
 *   programManage.do   getBbSoftUpdate (newest apk/<package>/<version>.apk; a <version>.force file
 *                      beside it makes the update forced), getServerConfig (config.properties: ip, version)
 *   apk/<package>/<file>  the APK files themselves
 * Run on its own:  java -cp target/test-classes com.dalrotia.stub.ManagementServer <port> <folder>
 */
package com.dalrotia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ManagementServer {
	private final HttpServer server;
	private final File data;

	public ManagementServer(int port, File data) throws IOException {
		this.data = data;
		data.mkdirs();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/management/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ManagementServer s = new ManagementServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("management server on 127.0.0.1:" + s.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** A request's parameters: query string, url-encoded form, or multipart form (file part under "file"). */
	static final class Request {
		final Map<String, String> params = new HashMap<String, String>();
		byte[] file;

		String get(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}
	}

	/** One request at a time: the stored files stay whole. */
	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			Request req = parse(ex);
			String path = ex.getRequestURI().getPath();
			byte[] reply;
			if (path.endsWith("/backup.do"))
				reply = backup(req);
			else if (path.endsWith("/mobileUserInfo.do"))
				reply = userInfo(req);
			else if (path.endsWith("/communication.do"))
				reply = feedback(req);
			else if (path.endsWith("/programManage.do"))
				reply = program(req);
			else if (path.startsWith("/management/apk/"))
				reply = Files.readAllBytes(new File(data, "apk/" + path.split("/")[3] + "/" + path.split("/")[4]).toPath());
			else
				reply = null;
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			if (reply == null) {
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
				try (OutputStream os = ex.getResponseBody()) {
					os.write(reply);
				}
			}
		} catch (RuntimeException | java.nio.file.NoSuchFileException e) {
			ex.sendResponseHeaders(e instanceof RuntimeException ? 500 : 404, -1);
		} finally {
			ex.close();
		}
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request req = new Request();
		decode(ex.getRequestURI().getRawQuery(), req.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, boundary, 0);
			while (at >= 0) {
				int head = at + boundary.length + 2;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
				if (headEnd < 0)
					break;
				byte[] delim = ("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
				int end = indexOf(body, delim, headEnd + 4);
				if (end < 0)
					break;
				String headers = new String(body, head, headEnd - head, StandardCharsets.UTF_8);
				byte[] value = Arrays.copyOfRange(body, headEnd + 4, end);
				String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
				if (headers.contains("filename="))
					req.file = value;
				else
					req.params.put(name, new String(value, StandardCharsets.UTF_8));
				at = end + 2;
			}
		} else if (body.length > 0) {
			decode(new String(body, StandardCharsets.UTF_8), req.params);
		}
		return req;
	}

	private static void decode(String query, Map<String, String> into) {
		if (query == null)
			return;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static byte[] text(Object o) {
		return String.valueOf(o).getBytes(StandardCharsets.UTF_8);
	}

	// ---- backup.do --------------------------------------------------------------------------

	private File owner(String name) {
		return new File(data, "backups/" + name);
	}

	/** The backups of the request's owner: its user name when it sends one, else its md5 imei. */
	private File ownerDir(Request req) {
		return owner(req.get("username").isEmpty() ? req.get("imei") : req.get("username"));
	}

	private byte[] backup(Request req) throws IOException {
		String method = req.get("method");
		if (method.equals("getBackup1"))
			return backupList(req);
		File dir = new File(ownerDir(req), req.get("timename"));
		if (method.equals("upload1")) {
			File f = new File(dir, req.get("fileName"));
			if (req.get("isLength").equals("true"))
				return text(f.length());
			dir.mkdirs();
			long position = Long.parseLong(req.get("position"));
			try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
				if (req.get("isNewUpload").equals("true") && position == 0)
					raf.setLength(0);
				raf.setLength(Math.min(raf.length(), position));
				raf.seek(position);
				raf.write(req.file == null ? new byte[0] : req.file);
				return text(raf.length());
			}
		}
		if (method.equals("download1")) {
			File f = new File(dir, req.get("fileName"));
			if (req.get("isLength").equals("true"))
				return text(f.length());
			byte[] all = Files.readAllBytes(f.toPath());
			return Arrays.copyOfRange(all, (int) Long.parseLong(req.get("position")), all.length);
		}
		if (method.equals("delBackup1")) {
			if (!dir.isDirectory())
				return text("1");
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
			return text("0");
		}
		if (method.equals("getEncryptionNew")) {
			File[] files = dir.listFiles();
			if (files == null || files.length == 0 || files[0].length() < 32)
				return new byte[0];
			byte[] all = Files.readAllBytes(files[0].toPath());
			return Arrays.copyOfRange(all, all.length - 32, all.length);
		}
		return null;
	}

	private byte[] backupList(Request req) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><backups>");
		listOwner(xml, owner(req.get("imei")), "0");
		if (!req.get("username").isEmpty())
			listOwner(xml, owner(req.get("username")), "1");
		return text(xml.append("</backups>"));
	}

	private static void listOwner(StringBuilder xml, File owner, String isUser) {
		File[] times = owner.listFiles(File::isDirectory);
		if (times == null)
			return;
		for (File t : times) {
			xml.append("<Time t=\"").append(t.getName()).append("\" user=\"").append(isUser).append("\">");
			for (File f : t.listFiles())
				xml.append("<F name=\"").append(f.getName()).append("\" size=\"").append(f.length()).append("\"/>");
			xml.append("</Time>");
		}
	}

	// ---- mobileUserInfo.do, communication.do, programManage.do ---------------------------------

	private final Map<String, String> sessions = new HashMap<String, String>();

	/** An answer of data elements: the result code first, then name/value pairs. */
	private static byte[] xml(String code, String... pairs) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><code data=\"" + code + "\"/>");
		for (int i = 0; i < pairs.length; i += 2)
			xml.append('<').append(pairs[i]).append(" data=\"").append(pairs[i + 1].replace("&", "&amp;").replace("\"", "&quot;")
					.replace("<", "&lt;")).append("\"/>");
		return text(xml.append("</response>"));
	}

	private File account(String name) {
		return new File(data, "accounts/" + name + ".properties");
	}

	private java.util.Properties load(File f) throws IOException {
		java.util.Properties p = new java.util.Properties();
		if (f.isFile())
			try (InputStream in = Files.newInputStream(f.toPath())) {
				p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
		return p;
	}

	private void store(java.util.Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		try (java.io.Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
			p.store(w, null);
		}
	}

	private byte[] userInfo(Request req) throws IOException {
		String method = req.get("method");
		if (method.equals("saveImei")) {
			java.util.Properties p = new java.util.Properties();
			p.setProperty("channel", req.get("channel"));
			p.setProperty("version", req.get("version"));
			store(p, new File(data, "devices/" + req.get("imei") + ".properties"));
			return text("1002");
		}
		if (method.equals("lostPassword")) {
			File[] accounts = new File(data, "accounts").listFiles();
			for (File f : accounts == null ? new File[0] : accounts) {
				java.util.Properties p = load(f);
				if (f.getName().equals(req.get("account") + ".properties") || p.getProperty("email").equals(req.get("account")))
					return xml("1002", "email", p.getProperty("email"));
			}
			return xml("1001");
		}
		String name = req.get("username");
		File f = account(name);
		java.util.Properties p = load(f);
		if (method.equals("register")) {
			if (f.exists())
				return xml("1001");
			p.setProperty("password", req.get("password"));
			p.setProperty("email", req.get("email"));
			p.setProperty("phone", "");
			p.setProperty("integral", "0");
			store(p, f);
			return xml("1002");
		}
		if (method.equals("login")) {
			if (!f.exists() || !p.getProperty("password").equals(req.get("password")))
				return xml("1001");
			String session = java.util.UUID.randomUUID().toString();
			sessions.put(name, session);
			return xml("1002", "email", p.getProperty("email"), "sessionid", session, "integral",
					p.getProperty("integral"), "phone", p.getProperty("phone"));
		}
		// the rest is for the logged-in user of that session
		if (!f.exists() || !req.get("sessionid").equals(sessions.get(name)))
			return xml("1001");
		if (method.equals("checkPassword"))
			return xml(p.getProperty("password").equals(req.get("password")) ? "5002" : "5001");
		if (method.equals("modifyUserInfo") && Arrays.asList("password", "email", "phone").contains(req.get("field"))) {
			p.setProperty(req.get("field"), req.get("value"));
			store(p, f);
			return xml("1002");
		}
		return null;
	}

	private byte[] feedback(Request req) throws IOException {
		if (!req.get("method").equals("submitFeedBack") || req.get("content").isEmpty())
			return xml("1001");
		File f = new File(data, "feedback/" + System.nanoTime() + ".txt");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text("package=" + req.get("packagename") + "\nimei=" + req.get("imei") + "\nphone="
				+ req.get("phone") + "\n" + req.get("content")));
		return xml("2001");
	}

	private byte[] program(Request req) throws IOException {
		if (req.get("method").equals("getServerConfig")) {
			java.util.Properties p = load(new File(data, "config.properties"));
			String version = p.getProperty("version", "1");
			if (version.equals(req.get("configversion")))
				return text("2001");
			return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?><config><ip data=\"" + p.getProperty("ip", "127.0.0.1:" + port())
					+ "\"/><version data=\"" + version + "\"/></config>");
		}
		if (!req.get("method").equals("getBbSoftUpdate"))
			return null;
		String pkg = req.get("packagename");
		File[] apks = new File(data, "apk/" + pkg).listFiles((d, n) -> n.endsWith(".apk"));
		String newest = req.get("version");
		for (File apk : apks == null ? new File[0] : apks) {
			String v = apk.getName().substring(0, apk.getName().length() - 4);
			if (newer(v, newest))
				newest = v;
		}
		if (newest.equals(req.get("version")))
			return text("2001");
		String forced = new File(data, "apk/" + pkg + "/" + newest + ".force").exists() ? "1" : "2";
		return text("<?xml version=\"1.0\" encoding=\"UTF-8\"?><programs><program><packagename data=\"" + pkg
				+ "\"/><appnewversion data=\"" + newest + "\"/><optionalupdate data=\"" + forced
				+ "\"/><appupdateurl data=\"http://127.0.0.1:" + port() + "/management/apk/" + pkg + "/" + newest
				+ ".apk\"/></program></programs>");
	}

	/** Dotted version numbers compared part by part: 1.10 is newer than 1.9. */
	static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return p > q;
		}
		return false;
	}
}
