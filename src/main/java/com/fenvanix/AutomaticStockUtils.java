/*
 * Fetches web pages with retries, scrapes an ETF list page into id/volume records, then fills each
 * record's series from a JSON object holding parallel "t", "c", "h" and "l" arrays. The series are
 * times, closes, moving averages, K and D. The series methods recurse to index+1 before appending,
 * so each series is stored in reverse JSON order: position 0 holds the last JSON element.
 * calculateDayK must run on a record before calculateDayD, which reads its K series. The cross
 * checks then scan those series, append hit positions to a caller's list and log hits at the final
 * position to a file.
 */
package com.fenvanix;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AutomaticStockUtils {
	private static final String TAG = AutomaticStockUtils.class.getSimpleName() + " ";
	
	/**
	 * One fetch attempt; returns the whole body with every line ended by "\n", or null on any
	 * exception so the caller can retry; count is used only in log messages.
	 */
	private static String isTryDownloadURL(String theURL, String stockId, int count ) {
		URL url = null;
		HttpURLConnection urlConnection = null;
		BufferedReader buffer = null;
		String line = null;
		StringBuffer sb = null;
		
		try {
			url = new URL(theURL);
			urlConnection = (HttpURLConnection) url.openConnection();
			// Only the read timeout is set here; the 30000 ms wait applies to reads on this first
			// connection.
			urlConnection.setReadTimeout(30000);
			urlConnection.setRequestMethod("GET");
			boolean redirect = false;

			// normally, 3xx is redirect
			int status = urlConnection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				System.out.println(TAG + "isTryDownloadURL: getResponseCode(), status = " + status);
				if (status == HttpURLConnection.HTTP_MOVED_TEMP
						|| status == HttpURLConnection.HTTP_MOVED_PERM
						|| status == HttpURLConnection.HTTP_SEE_OTHER)
					redirect = true;
			}

			// Only a single hop is followed, and only for 301, 302 and 303; any other non-200
			// status falls through and the body is still read.
			if (redirect) {
				// get redirect url from "location" header field
				String newUrl = urlConnection.getHeaderField("Location");

				// get the cookie
				String cookies = urlConnection.getHeaderField("Set-Cookie");

				// open the new connnection against new url
				urlConnection.disconnect();
				urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();

				System.out.println(TAG + "isTryDownloadURL: Redirect to URL: newUrl = " + newUrl);

				status = urlConnection.getResponseCode();
				if (status != HttpURLConnection.HTTP_OK) {
					System.out.println(TAG + "isTryDownloadURL: getResponseCode(), status = " + status);
				}
			}

			// For a status of 400 or above, HttpURLConnection.getInputStream throws, which lands
			// in the generic catch and yields null.
			buffer = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(),"UTF-8"));
			sb = new StringBuffer();

			while ((line = buffer.readLine())!=null) {
				sb.append(line + "\n");
			}
		} catch (SocketTimeoutException ste) {
			System.out.println(TAG + "isTryDownloadURL: Oops - stockId = " + stockId + ", " + count + " time SocketTimeoutException happened");
			return null;
		} catch (Exception e) {
			System.out.println(TAG + "isTryDownloadURL: stockId = " + stockId + ", " + count + " time exception, e = " + e.toString());
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (buffer!=null)
					buffer.close();
				if (urlConnection!=null)
					urlConnection.disconnect();
			} catch (Exception e) {
				System.out.println(TAG + "isTryDownloadURL: stockId = " + stockId + ", " + count + " time finally exception, e = " + e.toString());
				e.printStackTrace();
			}
		}

		// sb is non-null here because every exception path has already returned.
		return sb.toString();
	}

	/**
	 * Calls isTryDownloadURL up to ten times until it gives non-null; count runs 1..10 and is
	 * passed along for logging. isDBRecover is not read.
	 */
	public static String downloadURL(String theURL, String stockId, boolean isDBRecover) {
		int count = 1;
		String sb = null;
		
		do {
			sb = isTryDownloadURL(theURL, stockId, count);
			count = count + 1;
		} while (sb == null && count <= 10);

		// Callers get "" rather than null after ten failed attempts, so content checks such as
		// contains() still work on a failed fetch.
		if (sb == null) {
			System.out.println(TAG + "downloadURL: url abnormal");
			return "";
		} else {
			return sb.toString();
		}
	}

	/**
	 * Appends one TechniqueValue per parsed row to allETF; nothing is cleared first, so earlier
	 * entries stay.
	 */
	public static void getETFList(ArrayList<AutomaticStock.TechniqueValue> allETF) {
		String stocklist_website = "https://www.stockq.org/etf/";
		String stocklist_webContent = AutomaticStockUtils.downloadURL(stocklist_website, "", false);
		String key = "<td align='left'><a href=\"/etf/";
		String nextParseContents = stocklist_webContent;
		String nextParseKey = key;
		String endKeyword = ".php";
		String[] SplitArray = {""};
		String[] SplitVolumeArray = {""};
		String volumeKey = "<td";
		String endVolumeKeyword = "</td>";
	
		try {
			// A failed download returns "", which fails this test and only prints a message.
			if (stocklist_webContent.contains(nextParseKey)) {
				// first add STOCKID
				int nextParseIndex = nextParseContents.indexOf(nextParseKey);
				// Text before the first key is dropped, so each piece after the split starts
				// directly with an ETF id.
				String nextParseIDContents = nextParseContents.substring(nextParseIndex + nextParseKey.length());
	
				// split takes a regex, but the key contains no regex metacharacters, so it matches
				// literally. For a piece like "ABC.php...", the id is "ABC".
				SplitArray = nextParseIDContents.split(key);
				for (int i = 0; i < SplitArray.length; i++) {
					if (SplitArray[i].contains(endKeyword)) {
						int endParseIndex = SplitArray[i].indexOf(endKeyword);
						String id = SplitArray[i].substring(0, endParseIndex);
						String volume = "";
						if (SplitArray[i].contains(volumeKey)) {
							// The volume is the seventh "<td"-separated part of the row, and
							// substring(1) drops its first character. A row with fewer than seven
							// parts throws out of the loop into the outer catch, which ends the
							// whole scan; rows added so far stay in allETF.
							SplitVolumeArray = SplitArray[i].split(volumeKey);
							int endParseVolumeIndex = SplitVolumeArray[6].indexOf(endVolumeKeyword);
							volume = SplitVolumeArray[6].substring(1, endParseVolumeIndex);
						}
	
						AutomaticStock.TechniqueValue tv = new AutomaticStock.TechniqueValue();
						tv.stockId = id;
						// An empty or non-numeric volume skips this ETF; the loop goes on.
						try {
							tv.volume = Double.valueOf(volume);
						} catch (NumberFormatException e) {
							System.out.println(TAG + "getETFList: stockId = " + id + ", volume = " + volume + ", e = " + e.toString());
							continue;
						}
						allETF.add(tv);
					}
				}
			} else 
				System.out.println(TAG + "getETFList: can't find ETF's data");
		} catch (Exception e) {
			System.out.println(TAG + "getETFList failed = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Recursion reaches the end of "t" first, so tv.dayTime receives elements in order n-1 down to
	 * 0. For "t" = [a,b,c], dayTime becomes [c,b,a]. Returns the element at index, or 0 when index
	 * is past the end.
	 */
	public static long calculateDate(AutomaticStock.TechniqueValue tv, JSONObject jsonObject, int index) {
		long dayTime = 0;

		try {
			JSONArray timeArray = jsonObject.getJSONArray("t");
			if (timeArray.length() > index) {
				dayTime = calculateDate(tv, jsonObject, index + 1);
				dayTime = Long.valueOf(timeArray.get(index).toString());
				tv.dayTime.put(dayTime);
			}
		} catch (Exception e) {
			System.out.println(TAG + "calculateDate: e.toString() = " + e.toString());
			e.printStackTrace();
		}

		return dayTime;
	}
	
	/**
	 * Same reverse fill as calculateDate, on "c" into tv.dayClose.
	 */
	public static double calculateClose(AutomaticStock.TechniqueValue tv, JSONObject jsonObject, int index) {
		double dayClose = 0;

		try {
			JSONArray closeArray = jsonObject.getJSONArray("c");
			if (closeArray.length() > index) {
				dayClose = calculateClose(tv, jsonObject, index + 1);
				dayClose = Double.valueOf(closeArray.get(index).toString());
				tv.dayClose.put(dayClose);
			}
		} catch (Exception e) {
			System.out.println(TAG + "calculateClose: e.toString() = " + e.toString());
			e.printStackTrace();
		}

		return dayClose;
	}


	/**
	 * Appends one value for every index 0..n-1 of "c", again from n-1 down to 0, into the series
	 * selected by days. Any other days value computes but stores nothing.
	 */
	public static double calculateMA(AutomaticStock.TechniqueValue tv, JSONObject jsonObject, int index, int days) {
		double sum = 0;
		double sumRound = 0;

		try {
			JSONArray closeArray = jsonObject.getJSONArray("c");
			// The base call at index n-1 skips this block and stores 0, so the last JSON element
			// never gets a real average.
			if (closeArray.length()-1 > index) {
				if (closeArray.length() >= days+index) {
					sumRound = calculateMA(tv, jsonObject, index + 1, days);
					for (int i = index; i < days+index; i++) {
						Object obj = closeArray.get(i);
						sum = sum + Double.valueOf(obj.toString());
					}
					sum = sum / days;
					// A window that runs past the end gets 0. For n=10 and days=5, indexes 0..5
					// average elements index..index+4, and 6..9 store 0. Averages are rounded to 4
					// decimals, e.g. 12.345678 becomes 12.3457.
					sumRound = Math.round(sum*10000d ) / 10000d;
				} else {
					// The else branch still recurses so the deeper indexes are appended before
					// this one.
					calculateMA(tv, jsonObject, index + 1, days);
					sumRound = 0;
				}
			}

			switch (days) {
				case 5:	tv.dayMA5.put(sumRound); break; 
				case 20: tv.dayMA20.put(sumRound); break;  
				case 60: tv.dayMA60.put(sumRound); break; 
				case 120: tv.dayMA120.put(sumRound); break; 
				case 240: tv.dayMA240.put(sumRound); break; 
			}

		} catch (Exception e) {
			System.out.println(TAG + "calculateMA: e.toString() = " + e.toString());
			e.printStackTrace();
		}
		return sumRound;
	}

	/**
	 * Builds the K line over "h", "l" and "c". Each index takes the highest high and lowest low of
	 * the window index..index+days-1. RSV is (close-lowest)/(highest-lowest)*100, rounded to 3
	 * decimals. The "previous" K is the value for index+1, the next JSON element.
	 */
	public static double calculateDayK(AutomaticStock.TechniqueValue tv, JSONObject jsonObject, int index, int days) {
		double highest = 0;
		double lowest = 100000000;
		double rsv = 0;
		double k = 0;
		double dayKround = 0;

		try {
			JSONArray highArray = jsonObject.getJSONArray("h");
			JSONArray lowArray = jsonObject.getJSONArray("l");
			JSONArray closeArray = jsonObject.getJSONArray("c");
			if (closeArray.length()-1 > index) {
				// For a high of 12, a low of 10 and a close of 11, RSV is 50. With a deeper K of
				// 50, this gives K = 2/3*50 + 1/3*50 = 50. A flat window whose close equals both
				// extremes gives 0/0, NaN, which Math.round turns into 0.
				if (highArray.length() >= days+index) {
					for (int i = index; i < days+index; i++) {
						Object obj = highArray.get(i);
						double high = Double.valueOf(obj.toString());
						if (high > highest)
							highest = high;
	
						obj = lowArray.get(i);
						double low = Double.valueOf(obj.toString());
						if (low < lowest)
							lowest = low;
					}
					Object obj = closeArray.get(index);
					double close = Double.valueOf(obj.toString());
					rsv = Math.round((close-lowest)/(highest-lowest)*100*1000d ) / 1000d;

					// K = 2/3 * previous K + 1/3 * RSV
					if (jsonObject.length() > 0)
						k = Math.round((2.0 / 3 * calculateDayK(tv, jsonObject, index + 1, days) + 1.0 / 3 * rsv)*1000d ) / 1000d;
				} else {
					// Short windows still recurse for ordering but then store a fixed K of 50. The
					// base index n-1 stores 0.
					k = Math.round((2.0 / 3 * calculateDayK(tv, jsonObject, index + 1, days) + 1.0 / 3 * rsv)*1000d ) / 1000d;
					k = 50.000;
				}
			}
			dayKround = k;
			tv.dayK.put(dayKround);
		} catch (Exception e) {
			System.out.println(TAG + "calculateDayK: e.toString() = " + e.toString());
			e.printStackTrace();
		}
		return dayKround;
	}

	/**
	 * Builds the D line from K with the same reverse order and the same windows as calculateDayK;
	 * short windows store 50 and index n-1 stores 0.
	 */
	public static double calculateDayD(AutomaticStock.TechniqueValue tv, JSONObject jsonObject, int index, int days) {
		double highest = 0;
		double lowest = 100000000;
		double rsv = 0;
		double k = 0;
		double d = 0;
		double dayDround = 0;

		try {
			JSONArray closeArray = jsonObject.getJSONArray("c");
			if (closeArray.length()-1 > index) {
				if (closeArray.length() >= days+index) {
					// D = 2/3 * previous D + 1/3 * K
					if (closeArray.length() > 0) {
						// dayK was appended from JSON index n-1 down to 0, so position
						// length-1-index is this index's K. This holds only while the last n
						// entries of dayK come from the same JSON.
						k = tv.dayK.getDouble(tv.dayK.length()-1-index);
						d = Math.round((2.0 / 3 * calculateDayD(tv, jsonObject, index + 1, days) + 1.0 / 3 * k)*1000d ) / 1000d;
					}

				} else {
					d = Math.round((2.0 / 3 * calculateDayD(tv, jsonObject, index + 1, days) + 1.0 / 3 * k)*1000d ) / 1000d;
					d = 50.000;
				}
			}
			dayDround = d;
			tv.dayD.put(dayDround);
		} catch (Exception e) {
			System.out.println(TAG + "calculateDayD: e.toString() = " + e.toString());
			e.printStackTrace();
		}
		return dayDround;
	}

    
	/**
	 * Skips records with volume under 500. Otherwise it first collects every position p where K at
	 * p-1 is below 25 and below D, and K at p is above D. Positions are in dayK order.
	 */
	public static void checkGoldenCross(AutomaticStock.TechniqueValue etfTv, ArrayList<Integer> triggerETF) {
		double k = 0;
		double d = 0;
		double pre_k = 0;
		double pre_d = 0;
		double pre_MA20 = 0;
		double pre_MA60 = 0;
		double pre_MA120 = 0;
		double pre_MA240 = 0;
		double MA20 = 0;
		double MA60 = 0;
		double MA120 = 0;
		double MA240 = 0;
		double close = 0;
		ArrayList<Integer> kIndex = new ArrayList<Integer>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
		
		try {
			if (etfTv.volume < 500) {
				return;
			}

			kIndex.clear();
			for (int index = 0; index < etfTv.dayK.length()-1; index++) {
				pre_k = etfTv.dayK.getDouble(index);
				pre_d = etfTv.dayD.getDouble(index);
				k = etfTv.dayK.getDouble(index+1);
				d = etfTv.dayD.getDouble(index+1);
				if (pre_k < 25.0 && pre_k < pre_d && k > d) {
					kIndex.add(index+1);
				}
			}


			// Compares each pair of consecutive K/D crosses; with fewer than two crosses the loop
			// does not run, and the first cross can only serve as the earlier one. MA20 must go
			// from below MA60 at the earlier cross to above it at the later one, with the later
			// close above MA240.
			for (int index = 0; index < kIndex.size()-1; index++) {
				pre_MA20 = etfTv.dayMA20.getDouble(kIndex.get(index));
				pre_MA60 = etfTv.dayMA60.getDouble(kIndex.get(index));
				pre_MA120 = etfTv.dayMA120.getDouble(kIndex.get(index));
				pre_MA240 = etfTv.dayMA240.getDouble(kIndex.get(index));
				MA20 = etfTv.dayMA20.getDouble(kIndex.get(index+1));
				MA60 = etfTv.dayMA60.getDouble(kIndex.get(index+1));
				MA120 = etfTv.dayMA120.getDouble(kIndex.get(index+1));
				MA240 = etfTv.dayMA240.getDouble(kIndex.get(index+1));
				close = etfTv.dayClose.getDouble(kIndex.get(index+1));

				if ((pre_MA20 < pre_MA60) && (MA20 > MA60) && (close > MA240) ) {
					// dayTime holds seconds, and Date wants milliseconds, hence the *1000.
					long dateTimeInSeconds = etfTv.dayTime.getLong(kIndex.get(index+1));
					Date date = new Date(dateTimeInSeconds*1000);

					triggerETF.add(kIndex.get(index+1));
					// Every hit goes to triggerETF, but only a hit at the final series position,
					// which is JSON index 0, is written to the log file.
					if (kIndex.get(index+1) == etfTv.dayTime.length() -1) {
						WriteLogToFile(AutomaticStock.FILENAME, TAG, "checkGoldenCross: stockID = " + etfTv.stockId + ", date = " + sdf.format(date));
					}
				}
			}

		} catch (Exception e) {
			System.out.println(TAG + "checkGoldenCross: stockID = " + etfTv.stockId + ", e.toString() = " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Mirror of checkGoldenCross: volume under 500 is skipped, and K must cross from above 75 and
	 * above D to below D.
	 */
	public static void checkDeathCross(AutomaticStock.TechniqueValue etfTv, ArrayList<Integer> triggerETF) {
		double k = 0;
		double d = 0;
		double pre_k = 0;
		double pre_d = 0;
		double pre_MA20 = 0;
		double pre_MA60 = 0;
		double pre_MA120 = 0;
		double pre_MA240 = 0;
		double MA20 = 0;
		double MA60 = 0;
		double MA120 = 0;
		double MA240 = 0;
		double close = 0;
		ArrayList<Integer> kIndex = new ArrayList<Integer>();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

		try {

			if (etfTv.volume < 500) {
				return;
			}
			
			kIndex.clear();
			for (int index = 0; index < etfTv.dayK.length()-1; index++) {
				pre_k = etfTv.dayK.getDouble(index);
				pre_d = etfTv.dayD.getDouble(index);
				k = etfTv.dayK.getDouble(index+1);
				d = etfTv.dayD.getDouble(index+1);
				if (pre_k > 75.0 && pre_k > pre_d && k < d) {
					kIndex.add(index+1);
				}
			}

			for (int index = 0; index < kIndex.size()-1; index++) {
				pre_MA20 = etfTv.dayMA20.getDouble(kIndex.get(index));
				pre_MA60 = etfTv.dayMA60.getDouble(kIndex.get(index));
				pre_MA120 = etfTv.dayMA120.getDouble(kIndex.get(index));
				pre_MA240 = etfTv.dayMA240.getDouble(kIndex.get(index));
				MA20 = etfTv.dayMA20.getDouble(kIndex.get(index+1));
				MA60 = etfTv.dayMA60.getDouble(kIndex.get(index+1));
				MA120 = etfTv.dayMA120.getDouble(kIndex.get(index+1));
				MA240 = etfTv.dayMA240.getDouble(kIndex.get(index+1));
				close = etfTv.dayClose.getDouble(kIndex.get(index+1));

				// MA20 must drop from above MA60 to below it between consecutive crosses, with the
				// later close under MA240.
				if ((pre_MA20 > pre_MA60) && (MA20 < MA60) && (close < MA240) ) {
					long dateTimeInSeconds = etfTv.dayTime.getLong(kIndex.get(index+1));
					Date date = new Date(dateTimeInSeconds*1000);
					
					triggerETF.add(kIndex.get(index+1));
					if (kIndex.get(index+1) == etfTv.dayTime.length() -1) {
						WriteLogToFile(AutomaticStock.FILENAME, TAG, "checkDeathCross: stockID = " + etfTv.stockId + ", date = " + sdf.format(date));
					}
				}
			}

		} catch (Exception e) {
			System.out.println(TAG + "checkDeathCross: stockID = " + etfTv.stockId + ", e.toString() = " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Appends one timestamped line per call, with embedded newlines turned into ", ". Failures are
	 * only printed to stdout.
	 */
	public static void WriteLogToFile(String filename, String tag, String logString) {
		try {
			// When AutomaticStock.DEBUG is true nothing is written at all.
			if (AutomaticStock.DEBUG)
				return;

			Date d = new Date();
			// "kk" gives the hour as 1..24, so midnight prints as 24.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd kk:mm:ss");
			String currentTime = sdf.format(d);
			logString = logString.replaceAll("\n", ", ");

			String stringFormat = String.format("%s %s--- %s\n", currentTime, tag, logString);

			File file = new File(filename);
			FileOutputStream outStream = null;
			// A missing file is created and opened fresh; an existing one is opened in append
			// mode. getBytes() uses the platform default charset.
			if (!file.exists()) {
				file.createNewFile();
				outStream = new FileOutputStream(file);
			} else {
				outStream = new FileOutputStream(file, true);
			}

			try {
				outStream.write(stringFormat.getBytes());
			} finally {
				outStream.close();
			}

		} catch (Exception e) {
			System.out.println("WriteLogToFile: e = " + e.toString());
		}
	}
}
