/*
 * Unit tests for the indicator, cross, log and download helpers that need no network. Indicators
 * come from the ten-day HISTORY fixture, crosses from short hand-built series made by crossing,
 * and downloads from a local server that always fails. The cross checks and WriteLogToFile share
 * the log file and the static DEBUG flag, so removeLog resets both after every test.
 */
package com.fenvanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class AutomaticStockUtilsTest {
	// Newest day first, as the history API serves it; high and low are close + 1 and close - 1.
	private static final String HISTORY = "{\"c\":[19,10,11,12,13,14,15,16,17,18],"
			+ "\"h\":[20,11,12,13,14,15,16,17,18,19],\"l\":[18,9,10,11,12,13,14,15,16,17]}";

	@After
	public void removeLog() {
		// DEBUG is static and writeLogToFileAppendsOneLineUnlessDebug sets it, so without this
		// reset the tests that follow would find no log written.
		AutomaticStock.DEBUG = false;
		// Deleting the log keeps lines from one test out of the line counts and existence checks
		// of the next.
		new File(AutomaticStock.FILENAME).delete();
	}

	@Test
	public void indicatorsAreStoredOldestFirstWithTheNewestDayLast() {
		AutomaticStock.TechniqueValue tv = new AutomaticStock.TechniqueValue();
		JSONObject data = new JSONObject(HISTORY);

		// Each calculate call returns the newest day's value and also fills the matching series in
		// tv; MA5 here is (19+10+11+12+13)/5 = 13.
		assertEquals(13.0, AutomaticStockUtils.calculateMA(tv, data, 0, 5), 0);
		assertEquals(54.748, AutomaticStockUtils.calculateDayK(tv, data, 0, 9), 0);
		assertEquals(48.62, AutomaticStockUtils.calculateDayD(tv, data, 0, 9), 0);
		// MA5 of (19,10,11,12,13) last, of (10..14) before it; the last index and short windows store 0.
		assertEquals("[0,0,0,0,16,15,14,13,12,13]", tv.dayMA5.toString());
		// K(1): RSV (10-9)/(19-9) = 10, 2/3*50 + 10/3; K(0): RSV (19-9)/(20-9) = 90.909, 2/3*36.667 + 90.909/3.
		assertEquals("[0,50,50,50,50,50,50,50,36.667,54.748]", tv.dayK.toString());
		// D(1) = 2/3*50 + 36.667/3; D(0) = 2/3*45.556 + 54.748/3.
		assertEquals("[0,50,50,50,50,50,50,50,45.556,48.62]", tv.dayD.toString());
	}

	@Test
	public void getWebWorksOutTheNewestDay() {
		JSONObject data = new JSONObject(HISTORY);

		assertEquals(13.0, GetWeb.calculateMA(data, 5), 0);
		// A 10-day average asked of a history of exactly 10 days gives -1, not an average.
		assertEquals(-1.0, GetWeb.calculateMA(data, 10), 0);
		assertEquals(54.748, GetWeb.calculateDayK(data, 0, 9), 0);
		assertEquals(48.62, GetWeb.calculateDayD(data, 0, 9), 0);
	}

	// Four or five positions, oldest first; dayTime in seconds.
	private static AutomaticStock.TechniqueValue crossing(double volume, double[] k, double d, double[] ma20, double[] ma60,
			double ma240, double close) {
		AutomaticStock.TechniqueValue tv = new AutomaticStock.TechniqueValue();
		tv.stockId = "0050";
		tv.volume = volume;
		for (int i = 0; i < k.length; i++) {
			tv.dayK.put(k[i]);
			tv.dayD.put(d);
			tv.dayMA20.put(ma20[i]);
			tv.dayMA60.put(ma60[i]);
			tv.dayMA120.put(0);
			tv.dayMA240.put(ma240);
			tv.dayClose.put(close);
			// Positions are one 86400-second day apart, and the log line shows the crossing day as
			// a date.
			tv.dayTime.put(1765756800L + 86400L * i);
		}
		return tv;
	}

	@Test
	public void goldenCrossOnTheNewestDayIsWrittenOnce() throws Exception {
		ArrayList<Integer> trigger = new ArrayList<Integer>();
		// K steps over the fixed D of 25 at positions 1 and 3, but only at 3 is MA20 (12) above
		// MA60 (11), so 3 alone is reported; as the last, newest position it is also logged.
		AutomaticStockUtils.checkGoldenCross(crossing(500, new double[] {20, 30, 20, 30}, 25,
				new double[] {0, 10, 0, 12}, new double[] {0, 11, 0, 11}, 5, 20), trigger);
		assertEquals(Arrays.asList(3), trigger);
		List<String> lines = Files.readAllLines(new File(AutomaticStock.FILENAME).toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith("checkGoldenCross: stockID = 0050, date = 2025/12/18"));

		// an earlier crossing only adds to triggerETF
		trigger.clear();
		// Removing the file first lets the check below show that this call writes nothing.
		new File(AutomaticStock.FILENAME).delete();
		// With a fifth position the crossing at 3 is no longer the newest day, and K going from 30
		// to 40 stays above D, so no crossing is found at 4.
		AutomaticStockUtils.checkGoldenCross(crossing(500, new double[] {20, 30, 20, 30, 40}, 25,
				new double[] {0, 10, 0, 12, 12}, new double[] {0, 11, 0, 11, 11}, 5, 20), trigger);
		assertEquals(Arrays.asList(3), trigger);
		assertFalse(new File(AutomaticStock.FILENAME).exists());

		// MA20 still under MA60 at the second crossing: no cross
		trigger.clear();
		AutomaticStockUtils.checkGoldenCross(crossing(500, new double[] {20, 30, 20, 30}, 25,
				new double[] {0, 10, 0, 10}, new double[] {0, 11, 0, 11}, 5, 20), trigger);
		assertEquals(0, trigger.size());

		// under 500 the same crossing is not looked at
		AutomaticStockUtils.checkGoldenCross(crossing(499, new double[] {20, 30, 20, 30}, 25,
				new double[] {0, 10, 0, 12}, new double[] {0, 11, 0, 11}, 5, 20), trigger);
		// A volume of 499 gives nothing where 500 gave a crossing, so 500 is the lowest volume
		// that is checked.
		assertEquals(0, trigger.size());
		assertFalse(new File(AutomaticStock.FILENAME).exists());
	}

	@Test
	public void deathCrossOnTheNewestDayIsWritten() throws Exception {
		ArrayList<Integer> trigger = new ArrayList<Integer>();
		// K falls under the fixed D of 75 at positions 1 and 3; only at 3 is MA20 (10) below MA60
		// (11), so 3 alone is reported and, as the newest position, logged.
		AutomaticStockUtils.checkDeathCross(crossing(500, new double[] {80, 70, 80, 70}, 75,
				new double[] {0, 12, 0, 10}, new double[] {0, 11, 0, 11}, 30, 20), trigger);
		assertEquals(Arrays.asList(3), trigger);
		List<String> lines = Files.readAllLines(new File(AutomaticStock.FILENAME).toPath());
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).endsWith("checkDeathCross: stockID = 0050, date = 2025/12/18"));

		// under 500 nothing is added
		trigger.clear();
		AutomaticStockUtils.checkDeathCross(crossing(499, new double[] {80, 70, 80, 70}, 75,
				new double[] {0, 12, 0, 10}, new double[] {0, 11, 0, 11}, 30, 20), trigger);
		assertEquals(0, trigger.size());
	}

	@Test
	public void writeLogToFileAppendsOneLineUnlessDebug() throws Exception {
		// The newline inside the message is written as a comma and a space, keeping each call to
		// one line.
		AutomaticStockUtils.WriteLogToFile(AutomaticStock.FILENAME, "T ", "first\nline");
		AutomaticStockUtils.WriteLogToFile(AutomaticStock.FILENAME, "T ", "second");
		AutomaticStock.DEBUG = true;
		AutomaticStockUtils.WriteLogToFile(AutomaticStock.FILENAME, "T ", "third");

		List<String> lines = Files.readAllLines(new File(AutomaticStock.FILENAME).toPath());
		assertEquals(2, lines.size());
		assertTrue(lines.get(0).endsWith(" T --- first, line"));
		assertTrue(lines.get(1).endsWith(" T --- second"));
	}

	@Test
	public void downloadURLTriesTenTimesThenGivesEmpty() throws Exception {
		AtomicInteger tries = new AtomicInteger();
		// Port 0 lets the system pick a free port; the handler answers every request with status
		// 500 and no body, so every try fails.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			tries.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("", AutomaticStockUtils.downloadURL(url, "0050", false));
			assertEquals(10, tries.get());
			// GetWeb.downloadURL makes ten more tries against the same server, bringing the count
			// to 20.
			assertEquals("", GetWeb.downloadURL(url, "0050", false));
			assertEquals(20, tries.get());
		} finally {
			// Stopping with no delay inside finally frees the port even when an assert fails.
			server.stop(0);
		}
	}
}
