// Stand-in for a CCTV recorder (DVR, the app's model 0) as lib/NxCore speaks to it: 16 channels,
// each a moving RGB565 test picture with its number, a recorded range (the last three days up to
// now) to search and play back, a tone per channel as audio. Every command it gets is logged on
// stdout with its channel and values. Loopback only; several clients at once.
//
//   java stubs/devices/NxRecorder.java <port> [user] [password] [fps]     (admin 1234 10)
//
// Prints "NxRecorder listening on <port>" once it accepts connections.
//
// Wire: every message is a 16-byte header of four little-endian ints (cmd, ch, arg, size), then
// size bytes. Times are seconds of the recorder's wall clock since 1970 (no time zone).
//   1   DEVINFO        to client: 552 bytes (model, channels, versions, web code, 16 titles)
//   100 LOGIN          from client: user[32], password[32]
//   101 LOGIN_RESULT   to client: result (0 ok, 21 password wrong, 22 user wrong), rights,
//                      recording mask, covert mask
//   102 LOGOUT         from client
//   110 FRAME          to client, ch: width, height, resolution, time, event bits (1 motion,
//                      2 sensor, 4 recording, 8 video loss, 16 mute, 32 user), type (0 live,
//                      1 search), speed, then width*height RGB565 pixels
//   111 AUDIO          to client, ch: PCM 16-bit 8 kHz mono
//   120 LIVE           from client, arg: mask of channels to stream live
//   121 KEYFRAME       from client, arg: 1 key frames only (2 a second), 0 all frames
//   122 STREAM         from client, arg: 1 resume, 0 pause
//   130 PTZ            from client, ch, arg: PTZ command; speed, direction key
//   131 PRESET         from client, ch, arg: 17 save, 18 move; preset number
//   132 RELAY          from client, ch: relay number, arg: on/off; seconds until auto off, type
//   133 ARM            from client, arg: 1 arm, 0 disarm
//   140 SEARCH_INFO_REQ from client
//   141 SEARCH_INFO    to client: first and last recorded second
//   142 SEARCH_START   from client, arg: second to play from; mask of channels
//   143 SEARCH_RESULT  to client: 0 playing, 45 nothing recorded there, 47 end of the record
//   144 SEARCH_SPEED   from client, arg: speed (negative backwards, 0 pause)
//   150 AUDIO_CH       from client, arg: channel to hear, -1 none
//   151 TALK_START     from client, ch
//   152 TALK_AUDIO     from client: PCM 16-bit 8 kHz mono (counted, not logged one by one)
//   153 TALK_END       from client

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

public class NxRecorder {
	static final int W = 360, H = 240, CHANNELS = 16;
	static String user = "admin", password = "1234";
	static int fps = 10;
	static long recStart;

	static final String[] DIGITS = {	// 3x5 font, rows top to bottom
		"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
		"111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111" };

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("usage: java NxRecorder.java <port> [user] [password] [fps]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		if (args.length > 2) { user = args[1]; password = args[2]; }
		if (args.length > 3) fps = Integer.parseInt(args[3]);
		recStart = now() - 3 * 86400;
		ServerSocket ss = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
		System.out.println("NxRecorder listening on " + ss.getLocalPort());
		System.out.flush();
		while (true) {
			Socket s = ss.accept();
			new Thread(new Client(s)).start();
		}
	}

	static long now() { return LocalDateTime.now().toEpochSecond(ZoneOffset.UTC); }

	static synchronized void log(String s) {
		System.out.println(s);
		System.out.flush();
	}

	static class Client implements Runnable {
		final Socket sock;
		OutputStream out;
		volatile boolean logined, keyframe, paused, closed;
		volatile int liveMask, searchMask, mode, speed = 1, audioCh = -1;
		double searchTime;
		int talkBytes;
		long frameNo;

		Client(Socket s) { sock = s; }

		void send(int cmd, int ch, int arg, byte[] b) throws IOException {
			ByteBuffer h = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			h.putInt(cmd).putInt(ch).putInt(arg).putInt(b == null ? 0 : b.length);
			synchronized (this) {
				out.write(h.array());
				if (b != null) out.write(b);
				out.flush();
			}
		}

		void sendInts(int cmd, int ch, int arg, int... v) throws IOException {
			ByteBuffer b = ByteBuffer.allocate(v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
			for (int x : v) b.putInt(x);
			send(cmd, ch, arg, b.array());
		}

		public void run() {
			try {
				sock.setTcpNoDelay(true);
				out = sock.getOutputStream();
				DataInputStream in = new DataInputStream(sock.getInputStream());
				log("CONNECT " + sock.getRemoteSocketAddress());
				Thread sender = new Thread(this::stream);
				sender.start();
				byte[] hb = new byte[16];
				ByteBuffer h = ByteBuffer.wrap(hb).order(ByteOrder.LITTLE_ENDIAN);
				while (true) {
					in.readFully(hb);
					int cmd = h.getInt(0), ch = h.getInt(4), arg = h.getInt(8), size = h.getInt(12);
					if (size < 0 || size > (1 << 20)) break;
					byte[] p = new byte[size];
					in.readFully(p);
					command(cmd, ch, arg, p);
				}
			} catch (IOException e) {
			} finally {
				closed = true;
				try { sock.close(); } catch (IOException e) { }
				log("DISCONNECT");
			}
		}

		static String field(byte[] p, int off) {
			int n = 0;
			while (n < 32 && off + n < p.length && p[off + n] != 0) n++;
			return new String(p, off, n, StandardCharsets.UTF_8);
		}

		void command(int cmd, int ch, int arg, byte[] p) throws IOException {
			ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
			int v0 = p.length >= 4 ? b.getInt(0) : 0, v1 = p.length >= 8 ? b.getInt(4) : 0;
			if (cmd == 100) {
				String u = field(p, 0), pw = field(p, 32);
				int result = !u.equals(user) ? 22 : (!pw.equals(password) ? 21 : 0);
				log("LOGIN user=" + u + " result=" + result);
				sendInts(101, 0, 0, result, result == 0 ? 0xffff : 0, 0xffff, 0);
				if (result != 0) { sock.close(); return; }
				send(1, 0, 0, devInfo());
				logined = true;
				return;
			}
			if (!logined) { log("IGNORED cmd=" + cmd + " before login"); return; }
			switch (cmd) {
			case 102: log("LOGOUT"); logined = false; sock.close(); break;
			case 120: log(String.format("LIVE mask=0x%04x", arg)); liveMask = arg; mode = 0; speed = 1; break;
			case 121: log("KEYFRAME on=" + arg); keyframe = arg != 0; break;
			case 122: log("STREAM run=" + arg); paused = arg == 0; break;
			// PTZ, preset, relay and arm commands are only logged here. This stub sends no reply
			// and keeps no preset, relay or arm state, whereas a recorder with PTZ cameras and
			// relays acts on these commands.
			case 130: log("PTZ ch=" + ch + " cmd=" + arg + " speed=" + v0 + " dir=" + v1); break;
			case 131: log("PRESET ch=" + ch + " op=" + (arg == 18 ? "move" : arg == 17 ? "save" : "" + arg) + " preset=" + v0); break;
			case 132: log("RELAY relay=" + ch + " on=" + arg + " autooff=" + v0 + "s type=" + v1); break;
			case 133: log("ARM mode=" + (arg == 1 ? "arm" : "disarm")); break;
			case 140: {
				int end = (int) now();
				log("SEARCH_INFO_REQ -> " + recStart + ".." + end);
				sendInts(141, 0, 0, (int) recStart, end);
				break;
			}
			case 142: {
				boolean ok = arg >= recStart && arg <= now();
				log("SEARCH_START time=" + arg + String.format(" mask=0x%04x", v0) + (ok ? "" : " (no record)"));
				if (ok) {
					synchronized (this) { searchTime = arg; }
					searchMask = v0;
					speed = 1;
					mode = 1;
				}
				sendInts(143, 0, 0, ok ? 0 : 45);
				break;
			}
			case 144: log("SEARCH_SPEED speed=" + arg); speed = arg; break;
			case 150: log("AUDIO_CH ch=" + arg); audioCh = arg; break;
			case 151: log("TALK_START ch=" + ch); talkBytes = 0; break;
			case 152: talkBytes += p.length; break;
			case 153: log("TALK_END bytes=" + talkBytes); break;
			default: log("UNKNOWN cmd=" + cmd + " ch=" + ch + " arg=" + arg + " size=" + p.length);
			}
		}

		byte[] devInfo() {
			ByteBuffer b = ByteBuffer.allocate(552).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(0x10000 | (3 << 8) | 16);	// caps, group 3, model 16
			b.putShort((short) CHANNELS).putShort((short) 4);	// channels, audio channels
			b.put((byte) 0).put((byte) 1).put((byte) 4).put((byte) 0);	// NTSC, bandwidth, vendor, reserved
			b.putShort((short) 8).putShort((short) 1).putInt(10203);	// nw 8, hw 1, fw 1.02.3
			b.put(field16("STANDIN0001"));
			b.putInt(1);
			for (int i = 0; i < 16; i++) {
				byte[] t = ("Camera " + (i + 1)).getBytes(StandardCharsets.UTF_16LE);
				byte[] f = new byte[32];
				System.arraycopy(t, 0, f, 0, Math.min(30, t.length));
				b.put(f);
			}
			return b.array();
		}

		static byte[] field16(String s) {
			byte[] f = new byte[16];
			byte[] t = s.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(t, 0, f, 0, Math.min(15, t.length));
			return f;
		}

		/** Sends the requested channels' frames and the chosen audio at the frame rate. */
		void stream() {
			long last = System.currentTimeMillis();
			try {
				while (!closed) {
					int rate = keyframe ? 2 : fps;
					Thread.sleep(1000 / rate);
					long t = System.currentTimeMillis();
					double dt = (t - last) / 1000.0;
					last = t;
					if (!logined || paused) continue;
					frameNo++;
					int m = mode, time;
					int mask = m == 0 ? liveMask : searchMask;
					if (m == 1) {
						synchronized (this) {
							searchTime += speed * dt;
							if (searchTime < recStart || searchTime > now()) {
								searchTime = Math.max(recStart, Math.min(now(), searchTime));
								speed = 0;
								log("SEARCH end of record");
								sendInts(143, 0, 0, 47);
							}
							time = (int) searchTime;
						}
					} else time = (int) now();
					for (int ch = 0; ch < CHANNELS; ch++) {
						if ((mask & (1 << ch)) == 0) continue;
						long phase = m == 1 ? (long) (searchTime * fps) : frameNo;
						int evt = 4 | (ch == 0 && (time / 5) % 2 == 0 ? 1 : 0);
						send(110, ch, 0, frame(ch, phase, time, evt, m, m == 1 ? speed : 1));
					}
					if (audioCh >= 0 && m == 0) send(111, audioCh, 0, tone(audioCh, (int) (8000 * dt)));
				}
			} catch (Exception e) {
			}
		}

		byte[] frame(int ch, long phase, int time, int evt, int type, int spd) {
			ByteBuffer b = ByteBuffer.allocate(28 + W * H * 2).order(ByteOrder.LITTLE_ENDIAN);
			b.putInt(W).putInt(H).putInt(0).putInt(time).putInt(evt).putInt(type).putInt(spd);
			int hue = ch * 360 / CHANNELS;
			int bar = (int) (phase * 6 % W);
			int bx = (int) (phase * 3 % (W - 40)), by = (int) (Math.abs((phase * 2) % (2 * (H - 40)) - (H - 40)));
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					int rgb;
					if (x >= bar && x < bar + 8) rgb = 0xffffff;
					else if (x >= bx && x < bx + 40 && y >= by && y < by + 40) rgb = type == 0 ? 0xffff00 : 0xff0000;
					else rgb = shade(hue, 0.35 + 0.5 * y / H);
					b.putShort(rgb565(rgb));
				}
			}
			drawNumber(b, ch + 1, 12, 12, 8);
			return b.array();
		}

		static void drawNumber(ByteBuffer b, int n, int x0, int y0, int s) {
			String txt = Integer.toString(n);
			for (int k = 0; k < txt.length(); k++) {
				String g = DIGITS[txt.charAt(k) - '0'];
				for (int r = 0; r < 5; r++) for (int c = 0; c < 3; c++) {
					if (g.charAt(r * 3 + c) != '1') continue;
					for (int dy = 0; dy < s; dy++) for (int dx = 0; dx < s; dx++) {
						int x = x0 + k * 4 * s + c * s + dx, y = y0 + r * s + dy;
						b.putShort(28 + (y * W + x) * 2, (short) 0xffff);
					}
				}
			}
		}

		static int shade(int hue, double v) {
			double h = hue / 60.0, f = h - Math.floor(h);
			int i = (int) Math.floor(h) % 6;
			double p = 0, q = v * (1 - f), t = v * f;
			double r, g, bl;
			switch (i) {
			case 0: r = v; g = t; bl = p; break;
			case 1: r = q; g = v; bl = p; break;
			case 2: r = p; g = v; bl = t; break;
			case 3: r = p; g = q; bl = v; break;
			case 4: r = t; g = p; bl = v; break;
			default: r = v; g = p; bl = q;
			}
			return ((int) (r * 255) << 16) | ((int) (g * 255) << 8) | (int) (bl * 255);
		}

		static short rgb565(int rgb) {
			return (short) (((rgb >> 8) & 0xf800) | ((rgb >> 5) & 0x07e0) | ((rgb >> 3) & 0x1f));
		}

		double tonePhase;

		byte[] tone(int ch, int samples) {
			ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
			double f = 300 + 100 * ch;
			for (int i = 0; i < samples; i++) {
				b.putShort((short) (6000 * Math.sin(tonePhase)));
				tonePhase += 2 * Math.PI * f / 8000;
			}
			return b.array();
		}
	}
}
