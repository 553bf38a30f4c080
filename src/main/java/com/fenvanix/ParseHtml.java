/*
 * Scrapes the ETF listing page with the same split-on-key parsing as GetWeb.getETFList and
 * downloads through GetWeb.downloadURL, but fills this class's own static mAllETF. main runs the
 * scrape once and prints each collected id with its position.
 */
package com.fenvanix;

import java.util.ArrayList;

public class ParseHtml {
	
	// 所有ETF集合物件
	public static ArrayList<String> mAllETF = new ArrayList<String>();
	
	// 獲取ETF列表
	public static void getETFList() {
		String stocklist_website = "https://www.stockq.org/etf/";
		String stocklist_webContent = GetWeb.downloadURL(stocklist_website, "", false);
		String key = "<td align='left'><a href=\"/etf/";
		String nextParseContents = stocklist_webContent;
		String nextParseKey = key;
		String endKeyword = ".php";
		String[] SplitArray = {""};
		

        try {
			// When every download attempt failed, the content is "", so this check fails, the
			// failure is logged and the list stays empty.
			if ( stocklist_webContent.contains(nextParseKey))
			{
				int nextParseIndex = nextParseContents.indexOf(nextParseKey);		
				String nextParseIDContens = nextParseContents.substring(nextParseIndex + nextParseKey.length());
				SplitArray = nextParseIDContens.split(key);
			
				for (int i=0; i < SplitArray.length; i++) {
					if ( SplitArray[i].contains(endKeyword) )
					{				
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
	
	public static void main (String args[]) {
		
		// 獲取股票列表
		getETFList();
		for (int i=0; i < mAllETF.size(); i++) 
		System.out.println("mAllETF.get(" + i + ") = " +  mAllETF.get(i));
	}
}
