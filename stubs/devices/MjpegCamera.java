// Stand-in for an IP camera (the app's "IP CAMERA", model 1): an HTTP server on 127.0.0.1 that
// serves a moving test picture as an MJPEG stream (multipart/x-mixed-replace, one JPEG a part with
// its Content-Length) at any path containing "mjpg", behind HTTP basic authentication.
// Wrong or missing credentials get 401, other paths 404. Each request is logged on stdout.
//
//   java stubs/devices/MjpegCamera.java <port> <user> <password> [fps]
//
// Prints "MjpegCamera listening on <port>" once it accepts connections.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class MjpegCamera {
	static final int W = 320, H = 240;
	static final String BOUNDARY = "mjpgframe";

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: java MjpegCamera.java <port> <user> <password> [fps]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		String expected = "Basic " + Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes(StandardCharsets.US_ASCII));
		int fps = args.length > 3 ? Integer.parseInt(args[3]) : 10;

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			System.out.println("request " + ex.getRequestMethod() + " " + path + " from " + ex.getRemoteAddress());
			try {
				if (!path.contains("mjpg")) {
					reply(ex, 404, "not found");
				} else if (!expected.equals(auth)) {
					System.out.println("  login refused");
					ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
					reply(ex, 401, "unauthorized");
				} else {
					stream(ex, fps);
				}
			} catch (IOException e) {
				System.out.println("  client gone: " + e.getMessage());
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("MjpegCamera listening on " + port);
	}

	static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = (text + "\n").getBytes(StandardCharsets.US_ASCII);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	static void stream(HttpExchange ex, int fps) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=" + BOUNDARY);
		ex.sendResponseHeaders(200, 0);
		OutputStream out = ex.getResponseBody();
		for (int n = 0; ; n++) {
			byte[] jpeg = picture(n);
			String head = "--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(jpeg);
			out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			try {
				Thread.sleep(1000 / Math.max(1, fps));
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Picture n: colour bars, with a white block that moves across and a frame counter in binary. */
	static byte[] picture(int n) throws IOException {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color[] bars = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY, Color.BLACK};
		for (int i = 0; i < bars.length; i++) {
			g.setColor(bars[i]);
			g.fillRect(i * W / bars.length, 0, W / bars.length + 1, H);
		}
		g.setColor(Color.WHITE);
		g.fillRect((n * 8) % W, H / 2 - 20, 40, 40);
		for (int bit = 0; bit < 16; bit++) {
			g.setColor((n >> bit & 1) != 0 ? Color.WHITE : Color.BLACK);
			g.fillRect(W - 10 - bit * 10, H - 14, 8, 8);
		}
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
