package com.fenvanix;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The daily scan: for each listed ETF it downloads the daily history, works out the indicators with
 * AutomaticStockUtils and writes each KD cross on the newest day to FILENAME.
 */
public class AutomaticStock {
	private static final String TAG = AutomaticStock.class.getSimpleName() + " ";
	// The file that AutomaticStockUtils.WriteLogToFile appends the cross lines to.
	public static final String FILENAME = "AutomaticStock.log";
	// When set, WriteLogToFile writes nothing.
	public static boolean DEBUG = false;

	public static class TechniqueValue {
		public String stockId;
		public double volume;
		public JSONArray dayTime = new JSONArray();
		public JSONArray dayClose = new JSONArray();
		public JSONArray dayMA5 = new JSONArray();
		public JSONArray dayMA20 = new JSONArray();
		public JSONArray dayMA60 = new JSONArray();
		public JSONArray dayMA120 = new JSONArray();
		public JSONArray dayMA240 = new JSONArray();
		public JSONArray dayK = new JSONArray();
		public JSONArray dayD = new JSONArray();
	}

	public static void main(String args[]) {
		ArrayList<TechniqueValue> allETF = new ArrayList<TechniqueValue>();

		AutomaticStockUtils.getETFList(allETF);
		for (TechniqueValue tv : allETF) {
			try {
				// The history's t values are seconds, so from is the current time in seconds.
				long now = System.currentTimeMillis() / 1000;
				String website = GetWeb.CNYES_URL + "D&symbol=TWS:" + tv.stockId + ":STOCK&from=" + now + "&to=45273600";
				String webContent = AutomaticStockUtils.downloadURL(website, tv.stockId, false);
				JSONObject dataObj = new JSONObject(webContent).getJSONObject("data");

				AutomaticStockUtils.calculateDate(tv, dataObj, 0);
				AutomaticStockUtils.calculateClose(tv, dataObj, 0);
				AutomaticStockUtils.calculateMA(tv, dataObj, 0, 5);
				AutomaticStockUtils.calculateMA(tv, dataObj, 0, 20);
				AutomaticStockUtils.calculateMA(tv, dataObj, 0, 60);
				AutomaticStockUtils.calculateMA(tv, dataObj, 0, 120);
				AutomaticStockUtils.calculateMA(tv, dataObj, 0, 240);
				AutomaticStockUtils.calculateDayK(tv, dataObj, 0, 9);
				AutomaticStockUtils.calculateDayD(tv, dataObj, 0, 9);
				AutomaticStockUtils.checkGoldenCross(tv, new ArrayList<Integer>());
				AutomaticStockUtils.checkDeathCross(tv, new ArrayList<Integer>());
			} catch (Exception e) {
				System.out.println(TAG + "main: stockID = " + tv.stockId + ", e.toString() = " + e.toString());
				e.printStackTrace();
			}
		}
	}
}
