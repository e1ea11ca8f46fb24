// Stand-in for the game's server, which takes the purchase reports: an HTTP server on 127.0.0.1
// at a free port. It decrypts each POST body with the session id that it handed out and answers
// "OK" to "<signature> <purchase JSON>" with a JSON that parses, else "NG"; it keeps each
// purchase JSON that it accepted.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class GameServer implements HttpHandler {
	public final String sessionId = UUID.randomUUID().toString();
	public final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer http;

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/purchase", this);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/purchase";
	}

	public void stop() {
		http.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String reply = "NG";
		try {
			String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionId.substring(0, 16).getBytes(), "AES"));
			String report = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(body)));
			int space = report.indexOf(' ');
			String json = report.substring(space + 1);
			new JSONObject(json);
			if (space > 0) {
				accepted.add(json);
				reply = "OK";
			}
		} catch (Exception e) {
		}
		byte[] answer = reply.getBytes();
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}
}
