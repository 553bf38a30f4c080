/*
 * Stand-in for the two sites the programs read, which can't be reached here: the ETF list page
 * https://www.stockq.org/etf/ and the daily history API https://ws.api.cnyes.com/ws/api/v1/charting/history.
 * One HTTPS server on port 443 serves both from the files in DATA_DIR (default stubs/data):
 *   etf.csv  one ETF a line: id and six more fields, the last the volume
 *   ID.csv   one day a line: yyyy-MM-dd,high,low,close
 * Start it from the project's root, as root: java stubs/StockStub.java [DATA_DIR]
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class StockStub {
	private static final String TAG = "StockStub ";
	private static final String KEYSTORE = "stubs/stub.p12";
	private static final char[] PASSWORD = "changeit".toCharArray();

	public static void main(String args[]) throws Exception {
		Path dataDir = Path.of(args.length > 0 ? args[0] : "stubs/data");
		if (!new File(KEYSTORE).exists()) {
			Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
					"-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.stockq.org", "-ext", "SAN=dns:www.stockq.org,dns:ws.api.cnyes.com",
					"-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", "changeit", "-keypass", "changeit")
					.inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/etf/", exchange -> {
			StringBuilder page = new StringBuilder("<html><body><table>\n");
			for (String line : Files.readAllLines(dataDir.resolve("etf.csv"))) {
				String[] fields = line.split(",");
				page.append("<tr><td align='left'><a href=\"/etf/").append(fields[0]).append(".php\">")
						.append(fields[0]).append("</a></td>");
				for (int i = 1; i < fields.length; i++)
					page.append("<td>").append(fields[i]).append("</td>");
				page.append("</tr>\n");
			}
			reply(exchange, 200, "text/html", page.append("</table></body></html>\n").toString());
		});
		server.createContext("/ws/api/v1/charting/history", exchange -> {
			Map<String, String> query = new HashMap<String, String>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
			}
			String[] symbol = query.getOrDefault("symbol", "").split(":");
			Path file = dataDir.resolve((symbol.length > 1 ? symbol[1] : "") + ".csv");
			if (symbol.length < 2 || !Files.isRegularFile(file)) {
				reply(exchange, 404, "application/json", "{\"message\":\"no such symbol\"}");
				return;
			}
			long from = Long.parseLong(query.get("from"));
			long to = Long.parseLong(query.get("to"));
			List<String[]> days = new ArrayList<String[]>();
			for (String line : Files.readAllLines(file)) {
				String[] fields = line.split(",");
				long t = LocalDate.parse(fields[0]).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
				if (to <= t && t <= from) {
					fields[0] = String.valueOf(t);
					days.add(fields);
				}
			}
			// newest first: the programs take index 0 as the newest day
			days.sort((a, b) -> Long.compare(Long.parseLong(b[0]), Long.parseLong(a[0])));
			String[] names = {"t", "h", "l", "c"};
			StringBuilder json = new StringBuilder("{\"data\":{");
			for (int n = 0; n < names.length; n++) {
				json.append(n > 0 ? "," : "").append('"').append(names[n]).append("\":[");
				for (int i = 0; i < days.size(); i++)
					json.append(i > 0 ? "," : "").append(days.get(i)[n]);
				json.append(']');
			}
			reply(exchange, 200, "application/json", json.append("}}").toString());
		});
		server.start();
		System.out.println(TAG + "listening on port 443, data from " + dataDir);
	}

	private static void reply(HttpExchange exchange, int status, String type, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
