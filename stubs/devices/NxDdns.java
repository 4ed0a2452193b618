// Stand-in for the DDNS service that turns a recorder's web code into its address, as lib/NxCore
// asks it. Loopback only. Each lookup is logged on stdout.
//
//   java stubs/devices/NxDdns.java <port> <webcode>=<address>:<port> ...
//
// Prints "NxDdns listening on <port>" once it accepts connections.
//
// Wire (NxCore's): a 16-byte header of four little-endian ints (cmd, ch, arg, size), then size
// bytes. The client sends cmd 97 with the web code (ASCII); the answer is cmd 98 with three ints:
// the address (first octet in the low byte), the port and port2 (both the recorder's port here).
// An unknown web code gets address 0.

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NxDdns {
	static final Map<String, int[]> table = new HashMap<>();

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java NxDdns.java <port> <webcode>=<address>:<port> ...");
			System.exit(2);
		}
		for (int i = 1; i < args.length; i++) {
			String[] kv = args[i].split("=", 2);
			String[] hp = kv[1].split(":");
			byte[] a = InetAddress.getByName(hp[0]).getAddress();
			int ip = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
			table.put(kv[0], new int[] { ip, Integer.parseInt(hp[1]) });
		}
		ServerSocket ss = new ServerSocket(Integer.parseInt(args[0]), 8, InetAddress.getLoopbackAddress());
		System.out.println("NxDdns listening on " + ss.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = ss.accept();
			new Thread(() -> serve(s)).start();
		}
	}

	static void serve(Socket s) {
		try (Socket sock = s) {
			DataInputStream in = new DataInputStream(sock.getInputStream());
			OutputStream out = sock.getOutputStream();
			byte[] hb = new byte[16];
			ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
			while (true) {
				in.readFully(hb);
				int cmd = h.getInt(0), size = h.getInt(12);
				if (size < 0 || size > 4096) return;
				byte[] p = new byte[size];
				in.readFully(p);
				if (cmd != 97) { System.out.println("UNKNOWN cmd=" + cmd); continue; }
				String code = new String(p, StandardCharsets.US_ASCII).trim();
				int[] e = table.getOrDefault(code, new int[] { 0, 0 });
				System.out.println("LOOKUP " + code + " -> " + ((e[0] & 0xff) + "." + (e[0] >> 8 & 0xff) + "." + (e[0] >> 16 & 0xff) + "." + (e[0] >>> 24)) + ":" + e[1]);
				System.out.flush();
				ByteBuffer r = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
				r.putInt(98).putInt(0).putInt(0).putInt(12).putInt(e[0]).putInt(e[1]).putInt(e[1]);
				out.write(r.array());
				out.flush();
			}
		} catch (IOException e) {
		}
	}
}
