/*
 * Downloads a list of ETF ids from an HTML page, then fetches each id's daily price history as
 * JSON and prints moving averages and KD values. main drives the flow. getETFList fills the static
 * mAllETF. downloadURL retries single attempts made by isTryDownloadURL. The calculate methods
 * read the "c", "h" and "l" arrays of the response's data object. calculateDayK and calculateDayD
 * recurse from index 0 toward higher indices, treating index+1 as the previous bar, and share
 * results through the static dayKjsonArray, so K must be computed on a freshly cleared array
 * before D.
 */
package com.fenvanix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetWeb {
    private static final String TAG = "GetWeb";
    public static final String CNYES_URL ="https://ws.api.cnyes.com/ws/api/v1/charting/history?resolution=";
    private static final String DAY = "D";

    private static final String WEEK = "W";
    private static final String MONTH = "M";

    /**
     * Filled by getETFList in page order and read by main; repeated ids are kept, and each call
     * appends to what is already there.
     */
    public static ArrayList<String> mAllETF = new ArrayList<String>();
 

    /**
     * Each call to calculateDayK or calculateDayD overwrites these; because every level stores its
     * value on the way back out of the recursion, after a top-level call they hold the value for
     * index 0.
     */
    public static double dayKround = 0;
    public static double dayDround = 0;
    /**
     * calculateDayK appends one K per recursion level; main clears it before each ETF. The newest
     * call's values sit at the tail, where calculateDayD reads them.
     */
    public static JSONArray dayKjsonArray = new JSONArray();
    /**
     * Filled by calculateDayD in the same order as the K array: the deepest index first and index
     * 0 last.
     */
    public static JSONArray dayDjsonArray = new JSONArray();
    public static void main (String args[]) {
        try {
            String website = "https://ws.api.cnyes.com/ws/api/v1/charting/history?resolution=D&symbol=TWS:00929:STOCK&from=1725465600&to=45273600";

            // 獲取股票列表
            getETFList();

            for (int i=0; i < mAllETF.size(); i++) {

                long atTimeInMillis = System.currentTimeMillis();
                // The from parameter carries the current time in seconds. The to value is
                // fixed.
                website = "https://ws.api.cnyes.com/ws/api/v1/charting/history?resolution=D" + "&symbol=TWS:" + mAllETF.get(i) + ":STOCK&from=" + String.valueOf(atTimeInMillis / 1000) + "&to=45273600";

                // After ten failed attempts this is "", so new JSONObject throws. This ETF is then
                // skipped and the loop goes on with the next.
                String webContent = downloadURL(website, "", false);

                JSONObject dataObj;
                try {
                    JSONObject obj = new JSONObject(webContent);

                    // 获取 data 对象
                    dataObj = obj.getJSONObject("data");
                } catch (Exception e) {
                    // Both a body that is not valid JSON and a response without a data object end
                    // up here.
                    System.out.println("mAllETF.get(" +  i + ") = " + mAllETF.get(i) + ", e.toString() = " + e.toString());
                    continue;
                }

                // 輸出5MA
                System.out.println("calculateMA5 = " + calculateMA(dataObj,5));
                // 輸出20MA
                System.out.println("calculateMA20 = " + calculateMA(dataObj,20));
                // 輸出60MA
                System.out.println("calculateMA60 = " + calculateMA(dataObj,60));
                // 輸出120MA
                System.out.println("calculateMA120 = " + calculateMA(dataObj,120));
                // 輸出240MA
                System.out.println("calculateMA240 = " + calculateMA(dataObj,240));
                // calculateDayD reads each K by its offset from this array's tail, so
                // calculateDayK must run between this reset and that call, with the same data and
                // days.
                dayKjsonArray = new JSONArray();
                // 輸出KD-K
                System.out.println("calculateDayK = " + calculateDayK(dataObj,0,9));
                // 輸出KD-D
                System.out.println("calculateDayD = " + calculateDayD(dataObj,0,9));
                //輸出股票號碼
                System.out.println("mAllETF.get(" +  i + ") = " + mAllETF.get(i));
            }
        } catch (Exception e) {
            System.out.println("e.toString() = " + e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Makes one GET attempt and returns the body with every line ending in "\n", or null on a
     * timeout or any other exception so that downloadURL can retry; for 4xx and 5xx responses
     * HttpURLConnection's getInputStream throws, which also yields null. stockId and count only
     * appear in log messages.
     */
    private static  String isTryDownloadURL(String theURL, String stockId, int count) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        BufferedReader buffer = null;
        String line = null;
        StringBuffer sb = null;

        try {
            url = new URL(theURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            // This read limit is set on the first connection only; the redirected connection
            // opened below keeps its default settings.
            urlConnection.setReadTimeout(30000); // 30 seconds
            urlConnection.setRequestMethod("GET");
            // Check if the request was successful
            boolean redirect = false;

            int status = urlConnection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                System.out.println("isTryDownloadURL: getResponseCode(), status = " + status);
                // Only 301, 302 and 303 lead to a single manual hop to the Location header; other
                // non-200 codes fall through to reading the stream.
                if (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER)
                    redirect = true;
            }

            // Redirect handling
            if (redirect) {
                // Get redirect location and cookie
                String newUrl = urlConnection.getHeaderField("Location");
                urlConnection.getHeaderField("Set-Cookie");

                // open the new Connection
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                System.out.println("isTryDownloadURL: Redirect to URL: newUrl = " + newUrl);

                // Check if the request was successful
                status = urlConnection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    System.out.println("isTryDownloadURL: getResponseCode(), status = " + status);
                }

            }

            buffer = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));

            sb = new StringBuffer();

            while ((line = buffer.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (SocketTimeoutException ste) {
            System.out.println("isTryDownloadURL: Oops - stockId = " + stockId + ", " + count + " time SocketTimeoutException happened");
            return null;
        } catch (Exception e) {
            System.out.println("isTryDownloadURL: stockId = " + stockId + ", " + count + " time exception, e = " + e.toString());
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (buffer != null) {
                    buffer.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                System.out.println("isTryDownloadURL: stockId = " + stockId + ", " + count + " time finally exception, e = " + e.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Calls isTryDownloadURL until it returns non-null, at most ten times with count running 1 to
     * 10, and turns total failure into "" rather than null, so main's JSON parse fails on it and
     * getETFList finds no key.
     */
    public static String downloadURL(String theURL, String stockId, boolean isDBRecover) {
        int count = 1;
        String sb = null;
        do {
            sb = isTryDownloadURL(theURL, stockId, count);
            count++;
        } while (sb == null && count <= 10);

        if (sb == null) {
            System.out.println("downloadURL: url abnormal");
            return ""; // 只要收不到回應就結束
        }
        return sb.toString();
    }
    /**
     * Text after the first occurrence of key is split on key, and each piece containing ".php"
     * yields the text before its first ".php". For a page holding the key followed by A.php">,
     * then the key again followed by B.php">, the pieces are A.php"> and B.php">, giving A and B.
     * key has no regex metacharacters, so split matches it literally.
     */
    public static void getETFList() {
        String stocklist_website = "https://www.stockq.org/etf/";
        String stocklist_webContent = downloadURL(stocklist_website, "", false);

        String key = "<td align='left'><a href=\"/etf/";
        String nextParseContents = stocklist_webContent;
        String nextParseKey = key;
        String endKeyword = ".php";
        String[] SplitArray = {""};


        try {
            // An empty download fails this check, which leaves mAllETF unchanged.
            if (stocklist_webContent.contains(nextParseKey))
            {
                int nextParseIndex = nextParseContents.indexOf(nextParseKey);
                String nextParseIDContents = nextParseContents.substring(nextParseIndex + nextParseKey.length());
                SplitArray = nextParseIDContents.split(key);

                for (int i=0; i < SplitArray.length; i++) {
                    if ( SplitArray[i].contains(endKeyword)) {
                        int endParseIndex = SplitArray[i].indexOf(endKeyword);
                        String id = SplitArray[i].substring(0, endParseIndex);
                        mAllETF.add(id);
                    }
                }
            } else {
                System.out.println("getETFList: can't find ETF's data");
            }
        } catch (Exception e) {
            System.out.println("getETFList failed : " + e.getMessage());
        }
    }
    // 计算 N 日均线
    public static double calculateMA(JSONObject jsonObject, int days) {
        // Averages the first days entries of "c" (indices 0 to days-1) and rounds to four
        // decimals. For example, days 5 with closes 10, 11, 12, 13, 14, 15 gives 60 / 5 = 12.0.
        // The result -1 means the array was too short or reading failed.
        double sum = 0.0;

        try {
            JSONArray closeArray = jsonObject.getJSONArray("c");
    
            // 确保 JSON 数组长度大于 N
            if (days >= closeArray.length()) {
                // Strictly more entries than days are required: with exactly 5 closes,
                // calculateMA(obj, 5) returns -1.
                return -1;
            }
    
            // 计算前 N 个元素的和
            for (int i = 0; i < days; i++) {
                Object obj = closeArray.get(i);
    
                sum += Double.valueOf(obj.toString());
            }
            // 计算平均值
            sum /= days;
        } catch (Exception e) {
            System.out.println("calculateMA: e = " + e.toString());
            return -1;
        }
        // 四捨五入到小數點後四位
        double sumRound = Math.round(sum * 10000.0) / 10000.0;

        return sumRound;
    }

    /**
     * Gets K at index by recursing to index+1 until fewer than days bars remain from index, where
     * K is set to 50. Each level then blends 2/3 of the previous K with 1/3 of its own RSV,
     * rounded to three decimals. Every level, the base included, appends its K after its deeper
     * call returns, so with 11 bars and days 9 the array ends as [50, K2, K1, K0].
     */
    public static double calculateDayK(JSONObject jsonObject, int index, int days) {
        double highest = 0.0;
        double lowest = 100000000.0;
        double rsv = 0.0;
        double k = 0.0;
       
        try {
            JSONArray highArray = jsonObject.getJSONArray("h");
            JSONArray lowArray = jsonObject.getJSONArray("l");
            JSONArray closeArray = jsonObject.getJSONArray("c");
            // 確認 JSON 數組長度至少為 N
            if (highArray.length() >= days+index) {
                for (int i = index; i < days + index; i++) {
                    Object obj = highArray.get(i);
                    double high = Double.valueOf(obj.toString());
                    if (high > highest) {
                        highest = high;
                    }

                    obj = lowArray.get(i);
                    double low = Double.valueOf(obj.toString());
                    if (low < lowest) {
                        lowest = low;
                    }
                }
                // 计算
                Object obj = closeArray.get(index);
                // RSV is (close - lowest) / (highest - lowest) × 100 to three decimals; for
                // example, close 12, low 10 and high 15 give 40.0. If highest, lowest and close
                // are all equal, 0/0 is NaN, which Math.round turns into 0.
                double close = Double.valueOf(obj.toString());
                //rsv百分比之1000位 四舍五入
                rsv = Math.round(((close - lowest) / (highest - lowest)) * 100 * 1000.0) / 1000.0;
                
                // K9=2/3(C8）+1/3(B9)
                if (jsonObject.length() > 0) {
                    //k的千分位 四舍五入
                    k = Math.round((2.0 / 3 * calculateDayK(jsonObject, index+1, days) + 1.0/3 * rsv) * 1000.0) / 1000.0 ;
                }
            }
            else
            {
                // 資料不足 N 筆時以 50 為初始值
                k = 50;
            }

            dayKround = k;

            //临时覆盖新的数字，并写入array
            dayKjsonArray.put(dayKround);
            
        }
        catch (Exception e) {
            System.out.println("calculateDayK: e = " + e.toString());
            e.printStackTrace();
        }

       // After an exception this returns this call's own k (0 if it failed before k was worked out), not
       // the value stored by an earlier call.
       return k;
    }

    /**
     * Uses the same recursion on the length of c: D at index is 2/3 of D at index+1 plus 1/3 of K
     * at index, rounded to three decimals, and is 50 where the window runs out. K is taken at
     * position length-1-index of dayKjsonArray. Continuing [50, K2, K1, K0]: D(3) is 50, and D(2)
     * is 2/3·50 + 1/3·K2, with K2 read at position 1.
     */
    public static double calculateDayD(JSONObject jsonObject, int index, int days) {
        double highest = 0.0;
        double lowest = 100000000.0;
        double rsv = 0.0;
        double k = 0.0;
        double d = 0.0;
       
        try {
            JSONArray closeArray = jsonObject.getJSONArray("c");
            // 確認 JSON 數組長度至少為 N
            if (closeArray.length() >= days+index) {
                // 计算
                if (closeArray.length() > 0) {

                    // 對應 index 的 K 值，位於 dayKjsonArray 尾端
                    k = dayKjsonArray.getDouble(dayKjsonArray.length()-1-index);

                    // D=2/3(前一日D)+1/3(K)
                    d = Math.round((2.0 / 3 * calculateDayD(jsonObject, index+1, days) + 1.0/3 * k) * 1000.0) / 1000.0;
                }
                
                
            }
            else
            {
                // 資料不足 N 筆時以 50 為初始值
                d = 50;
            }
            dayDround = d;
            dayDjsonArray.put(dayDround);
       }
        catch (Exception e) {
            System.out.println("calculateDayD: e = " + e.toString());
            e.printStackTrace();
        }
       // If this level throws, for example on an offset before the start of the K array, d stays
       // 0, and the caller blends that 0 into its own D.
       return d;
    }

}
