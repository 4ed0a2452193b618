/*
 * Stand-in for the web server that hands out a customer's recorder list as XML (read by the app's
 * NxDevAsyncTask when importing a device list). Loopback only.
 *
 *   java stubs/devices/DevListServer.java <port> <id|-> <password> <list-file>
 *
 * Any path answers. The id and password come from the query string (?id=..&pw=..) or from a
 * form POST (id, pw); with "-" as id no login is asked. The list file is read at every request,
 * one device a line: name,ip,port,user,pw,ddnsip,ddnsid,ddnsport,ddnsuse,mcode (trailing fields may
 * be left out; lines starting with # are skipped). Answers:
 *   <devlist><dev><name>..</name>...</dev>...</devlist>   the devices
 *   <devlist><res>0</res></devlist>                        an empty list
 *   <devlist><res>-1</res></devlist>                       a wrong id or password
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class DevListServer {
	static final String[] FIELDS = { "name", "ip", "port", "user", "pw", "ddnsip", "ddnsid", "ddnsport", "ddnsuse", "mcode" };

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: DevListServer <port> <id|-> <password> <list-file>");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String id = args[1], pw = args[2];
		Path list = Path.of(args[3]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				answer(ex, id, pw, list);
			} catch (Exception e) {
				e.printStackTrace();
				ex.sendResponseHeaders(500, -1);
			} finally {
				ex.close();
			}
		});
		server.start();
		System.out.println("DevListServer listening on 127.0.0.1:" + port);
	}

	static void answer(HttpExchange ex, String id, String pw, Path list) throws Exception {
		Map<String, String> p = new HashMap<>();
		parse(ex.getRequestURI().getRawQuery(), p);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " id=" + p.get("id"));

		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<devlist>\n");
		if (!id.equals("-") && !(id.equals(p.get("id")) && pw.equals(p.get("pw")))) {
			xml.append("<res>-1</res>\n");
		} else {
			int n = 0;
			for (String line : Files.readAllLines(list, StandardCharsets.UTF_8)) {
				if (line.isBlank() || line.startsWith("#")) continue;
				String[] v = line.split(",", -1);
				xml.append("<dev>");
				for (int i = 0; i < v.length && i < FIELDS.length; i++)
					xml.append('<').append(FIELDS[i]).append('>').append(esc(v[i].trim())).append("</").append(FIELDS[i]).append('>');
				xml.append("</dev>\n");
				n++;
			}
			if (n == 0) xml.append("<res>0</res>\n");
		}
		xml.append("</devlist>\n");

		byte[] out = xml.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq < 0) continue;
			into.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
