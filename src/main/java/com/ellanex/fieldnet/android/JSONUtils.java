/*
 * Reads a value from a JSONObject by following a path of keys: every key but the last names a
 * nested object, and the last names the value to read. Each getter runs the same loop. It descends
 * while each intermediate key is present and not JSON null, and stops early otherwise. It reads
 * the final key only if that key is present and non-null. A missing or null step gives the
 * getter's default (false, 0, 0.0 or null) instead of an exception, but a present value of the
 * wrong type still throws JSONException.
 */
package com.ellanex.fieldnet.android;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {
    
    /**
     * Example: with {"a":{"b":true}}, getBoolean(json, "a", "b") descends into "a" at i=0, then
     * reads "b" at i=1 and returns true. With {"a":null} it breaks at i=0 and returns false.
     * Passing no keys skips the loop and returns false.
     */
    public static boolean getBoolean(JSONObject json, String... key) throws JSONException {
    	boolean result = false;
    	for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			// Only the local parameter is reassigned, so the caller's reference still
        			// points at the root object.
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {
            		result = json.getBoolean(k);
            	}
            	break;
        	}
        }
    	return result;
    }
    
    public static double getDouble(JSONObject json, String... key) throws JSONException {
        double result = 0.000d;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getDouble(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
    /**
     * Unlike getDouble, this returns null for a missing path or value, so a caller can tell an
     * absent value from a stored 0.
     */
    public static Double getDoubleObject(JSONObject json, String... key) throws JSONException {
    	Double result = null;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getDouble(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
    public static String getString(JSONObject json, String... key) throws JSONException {
        String result = null;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getString(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
    public static long getLong(JSONObject json, String... key)  throws JSONException {
        long result = 0L;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getLong(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
    public static int getInt(JSONObject json, String... key) throws JSONException {
        int result = 0;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getInt(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
    /**
     * Returns null when the path is missing. A final value that is present but is not an object
     * throws JSONException.
     */
    public static JSONObject getJSONObject(JSONObject json, String... key) throws JSONException {
        JSONObject result = null;
        for(int i=0; i < key.length; i++) {
        	String k = key[i];
        	if(i < key.length-1) {
        		if(json.has(k) && !json.isNull(k)) {
        			json = json.getJSONObject(k);    		
            	} else {
            		break;
            	}
        	} else {
            	if(json.has(k) && !json.isNull(k)) {    		
            		result = json.getJSONObject(k);
            	}
            	break;
        	}
        }
        return result;
    }
    
}
