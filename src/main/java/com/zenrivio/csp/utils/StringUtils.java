/*
 * String and map helpers: one merges maps with case-insensitive key matching, and the others join
 * a list with a delimiter.
 */
package com.zenrivio.csp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringUtils {
	
	/**
	 * Changes and returns userMap itself. Default entries win: any user key equal to a default key
	 * when case is ignored is removed, then the default pair is put. For example, default
	 * {"Lang":"en"} and user {"lang":"fr","x":"1"} give {"Lang":"en","x":"1"}.
	 */
	public static HashMap<String, String> mergeAndCopyMaps(HashMap<String, String> defaultMap, HashMap<String, String> userMap) {

		for(Map.Entry<String, String> a: defaultMap.entrySet() ) {
			
			Iterator<Map.Entry<String, String>> iterator = userMap.entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<String, String> temp = iterator.next();
				if(a.getKey().compareToIgnoreCase(temp.getKey()) == 0){
					iterator.remove();
				}
			}
			userMap.put(a.getKey(), a.getValue());
		}
		
		return userMap;
	}
	
	/**
	 * Appends the delimiter after every item, then drops the last character: ["a","b"] with ","
	 * gives "a,b", and an empty list gives "".
	 */
	public static String ListToString(List<String> list, String delim) {
		StringBuffer sb = new StringBuffer();
		
		for (String s: list) {
			sb.append(s + delim);
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}
	
	public static String ArrayListToString(ArrayList<String> list, String delim) {
		return ListToString(list, delim);
	}
	
}
