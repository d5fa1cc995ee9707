/*
 * Static helpers for parsing timestamps, converting angles and placing points on a circle,
 * building a language tag, converting string case, splitting long arrays into chunks and parsing
 * locale-formatted numbers. The only shared state is the date formatter, which parseDate uses
 * under its lock.
 */
package com.ellanex.fieldnet.android;

import android.graphics.PointF;
import android.util.Log;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
	
	/**
	 * SimpleDateFormat keeps mutable state while parsing, so every use must hold this object's
	 * lock, as parseDate does. The pattern expects input such as "2012-03-04 05:06:07+0200", which
	 * is 24 characters long.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
	
	public static Date parseDate(String dateString) {
		Date date = null;
		if(dateString != null) {
			try {
				// Pad a short time zone offset (e.g. "+02") with "00" minutes
				synchronized (DATE_FORMAT) {
					// The date-time part is 19 characters, so an offset written as "+02" makes 22
					// characters, and appending "00" yields the 24-character form "+0200".
					String dateString2 = (dateString.length() == 22) ? dateString + "00" : dateString;
					date = DATE_FORMAT.parse(dateString2);
				}
			} catch (ParseException e) {
				// An unparseable string returns null, the same result as a null input.
				e.printStackTrace();
			}
		}		
		return date;
	}	
	
	public static float radiansFromDegrees(float degrees) {
		return (float)(degrees * Math.PI / 180f);
	}
	
	public static float degreesFromRadians(double radians) {
		return (float)(radians / Math.PI * 180f);
	}
	
	public static PointF arcPoint(float xCenter, float yCenter, float radius, float degrees) {
		// Subtracting from 90 swaps sine and cosine, so x = center + r·cos(degrees) and y = center
		// + r·sin(degrees). Example: degrees 0 gives (xCenter+radius, yCenter), and degrees 90
		// gives (xCenter, yCenter+radius).
		float radians = Utils.radiansFromDegrees(90f - degrees);
		float xPosition = (float) (xCenter + radius * Math.sin(radians));
		float yPosition = (float) (yCenter + radius * Math.cos(radians));
		return new PointF(xPosition, yPosition);
	}
	
	public static PointF arcPoint(PointF center, float radius, float degrees) {
		return Utils.arcPoint(center.x, center.y, radius, degrees);
	}
	
	public static String getLanguageIdentifier() {
		String langIdent = Locale.getDefault().getLanguage();
		// The country is empty for language-only locales, so the result is "en" rather than
		// "en-US".
		if(Locale.getDefault().getCountry().length() > 0) {
			langIdent += "-" + Locale.getDefault().getCountry();
		}
		return langIdent;
	}
	
	public static String reverse(String string) {
        StringBuilder tmp = new StringBuilder(string.length());        
        for(int index=0; index < string.length(); index++) {
        	tmp.insert(0, string.charAt(index));
        }        
        return tmp.toString();
    }
    
    public static String humanize(String string) {    	
    	String result = null;  
		if(string == null) {
		  result = null; 
		} else {
		  // Example: "EQUIPMENT_GROUP" becomes "equipment group" and then "Equipment group". The
		  // length check keeps an empty string from failing on substring(0, 1).
		  StringBuilder tmp = new StringBuilder(string.toLowerCase().replaceAll("_", " ")); 
		  if(tmp.length() > 0) {
			  tmp.replace(0, 1, tmp.substring(0, 1).toUpperCase());
		  }
		  result = tmp.toString(); 
		}    	
		return result;    	  	
    }
    
    public static String titleize(String string) {
		String result = null;  
		if(string == null) {
		  result = null; 
		} else {		  
		  StringBuilder tmp = new StringBuilder(Utils.humanize(string));		  
		  // Matches a lowercase letter at a word boundary, optionally preceded by an apostrophe.
		  // Example: "equipment group" becomes "Equipment Group". Each replacement has the same
		  // length, so offsets found in the snapshot string stay valid in tmp.
		  Pattern p = Pattern.compile("\\b('?[a-z])");
		  Matcher m = p.matcher(tmp.toString());
		  while(m.find()) {																		// match each occurrence of a word starting with a lowercase letter
			  int start = m.start();
			  int end = m.end();
			  tmp.replace(start, end, tmp.substring(start, end).toUpperCase());						// replace with upper letter 
		  }
		  result = tmp.toString(); 
		}    	
		return result;    	  	
		
	}	
    
    public static String underscore(String string) {
		String result = null;  
		if(string == null) {
		  result = null; 
		} else {
		  StringBuilder tmp = new StringBuilder();     
		  
		  // match all the capital letters, followed by a capital letter (immediately followed by lowercase) and replacing with underscore
		  Pattern p = Pattern.compile("([A-Z]+)([A-Z][a-z])");
		  // Example: in "HTTPServer", greedy [A-Z]+ backtracks to "HTTP" so that "Se" can match,
		  // which gives "HTTP_Server".
		  Matcher m = p.matcher(string);
		  int prev_end = 0;
		  while(m.find()) {
			  int start = m.start();
			  int end = m.end();
			  tmp.append(string.substring(prev_end, start)).append(m.group(1)).append("_").append(m.group(2));
			  prev_end = end;
		  }
		  tmp.append(string.substring(prev_end, string.length()));
		  String tmp_string = tmp.toString();
		  		  		  
		  // match each lower case letter or digit, immediately followed by a capital letter and replacing with underscore
		  m = Pattern.compile("([a-z\\d])([A-Z])").matcher(tmp_string);
		  // Example: "equipmentGroupId" matches "tG" and "pI", which gives "equipment_Group_Id"
		  // and, after lowercasing, "equipment_group_id".
		  prev_end = 0;
		  tmp.setLength(0);
		  while(m.find()) {
			  int start = m.start();
			  int end = m.end();
			  tmp.append(tmp_string.substring(prev_end, start)).append(m.group(1)).append("_").append(m.group(2));
			  prev_end = end;
		  }
		  tmp.append(tmp_string.substring(prev_end, tmp_string.length()));
		  result = tmp.toString().toLowerCase();
		}    	
		return result;    	  	
	}	
    
	public static long[][] slice(long[] array, int maxSize) {
        // Example: 10 elements with maxSize 4 give n = ceil(2.5) = 3 partitions of sizes 4, 4 and
        // 2, the last one trimmed by the check below. An empty array gives zero partitions.
        int n = (int) Math.ceil(array.length / (float) maxSize);
        long[][] partitions = new long[n][];
        for (int i = 0; i < n; i++) {
                int lowerBound = i*maxSize;
                int size = maxSize;
                if ((lowerBound+size) > array.length) {
                        size = array.length - lowerBound;
                }
                partitions[i] = new long[size];
                System.arraycopy(array, lowerBound, partitions[i], 0, size);
        }
        
        return partitions;
	}
	
	public static double parseDouble(String data){
		// Uses the default locale's separators, so "1,5" reads as 1.5 where a comma is the decimal
		// mark. Parsing stops at the first character that cannot be read, so "12abc" gives 12. Any
		// exception leaves the result at 0.0.
		NumberFormat nf = NumberFormat.getInstance();
		double newData = 0.00;
		try {
			newData = nf.parse(data).doubleValue();
			
		} catch (Exception e) {
			Log.e("Parse double failure", "Parse double Failure");
		}
		return newData;
	}
	
	
}
