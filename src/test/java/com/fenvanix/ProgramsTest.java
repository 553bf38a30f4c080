package com.fenvanix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each program run as its main against stubs/StockStub.java, which serves stubs/data for both sites
 * (the surefire settings point their host names at this machine). The list's first ETF, 00888, has
 * no volume and no history, and must not stop the ETFs after it.
 */
public class ProgramsTest {
	private static Process stub;

	@BeforeClass
	public static void startStub() throws Exception {
		stub = new ProcessBuilder("java", "stubs/StockStub.java", "stubs/data").inheritIO().start();
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", 443)) {
				return;
			} catch (Exception e) {
				if (i == 120 || !stub.isAlive())
					throw new IllegalStateException("the stand-in did not start", e);
				Thread.sleep(500);
			}
		}
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
		new File(AutomaticStock.FILENAME).delete();
	}

	private static String output(Runnable program) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			program.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void parseHtmlListsTheETFsInPageOrder() {
		String printed = output(() -> ParseHtml.main(new String[0]));
		assertTrue(printed, printed.contains("mAllETF.get(0) = 00888\nmAllETF.get(1) = 0050\nmAllETF.get(2) = 0056\nmAllETF.get(3) = 00929\n"));
	}

	@Test
	public void getWebPrintsTheIndicatorsOfEachETF() {
		String printed = output(() -> GetWeb.main(new String[0]));
		// MA5 of the five newest closes 117.4, 112.0, 112.4, 113.0, 113.8
		assertTrue(printed, printed.contains("calculateMA5 = 113.72\n"));
		assertTrue(printed, printed.contains("calculateDayK = 39.321\ncalculateDayD = 38.09\nmAllETF.get(1) = 0050\n"));
		assertTrue(printed, printed.contains("mAllETF.get(3) = 00929\n"));
	}

	@Test
	public void automaticStockWritesTheGoldenCrossOfTheNewestDay() throws Exception {
		new File(AutomaticStock.FILENAME).delete();
		AutomaticStock.main(new String[0]);
		String log = Files.readString(new File(AutomaticStock.FILENAME).toPath());
		assertTrue(log, log.contains("checkGoldenCross: stockID = 0050, date = 2026/12/15\n"));
		assertFalse(log, log.contains("00929"));
	}
}
