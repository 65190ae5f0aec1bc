// A stand-in for the game's ranking server: stores points per phone number and answers the
// game's two calls. Run: java stubs/RankServer.java [port]   (default 8765)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankServer {

	static final Map<String, Long> points = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// /updateMatchPoint.action?mobile=M&point=P stores P for M
		server.createContext("/updateMatchPoint.action", ex -> {
			Map<String, String> q = query(ex);
			synchronized (points) {
				points.put(q.get("mobile"), Long.parseLong(q.get("point")));
			}
			reply(ex, new byte[0]);
		});
		// /getMatchPointInfo.action?number=N&mobile=M answers, all writeUTF: the count, the top N
		// numbers with their points (best first), then M's own rank and points ("0", "0" if none)
		server.createContext("/getMatchPointInfo.action", ex -> {
			Map<String, String> q = query(ex);
			List<Map.Entry<String, Long>> list;
			synchronized (points) {
				list = new ArrayList<>(points.entrySet());
			}
			list.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
			int count = Math.min(Integer.parseInt(q.getOrDefault("number", "10")), list.size());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(String.valueOf(count));
			for (int i = 0; i < count; i++) {
				out.writeUTF(list.get(i).getKey());
				out.writeUTF(String.valueOf(list.get(i).getValue()));
			}
			String rank = "0", own = "0";
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getKey().equals(q.get("mobile"))) {
					rank = String.valueOf(i + 1);
					own = String.valueOf(list.get(i).getValue());
				}
			}
			out.writeUTF(rank);
			out.writeUTF(own);
			reply(ex, bytes.toByteArray());
		});
		server.start();
		System.out.println("Ranking stand-in listening on 127.0.0.1:" + port);
	}

	static Map<String, String> query(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return q;
	}

	static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
