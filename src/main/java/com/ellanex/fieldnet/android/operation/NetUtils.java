/*
 * Static HTTP and query-string helpers. get and post each read the whole response body into a byte
 * array in 256-byte chunks and wrap any IOException in MessagingException, so callers handle one
 * checked type. The other methods flatten a parameter map into an '&'-joined query string by
 * recursing into collections, arrays and maps. urlEncodeParameters always URL-encodes through
 * addParameters. urlEncodeParametersSchedule passes its escape flag down through
 * addParametersSave, addParametersMap and addParametersPair. Every step of the recursion appends
 * to one shared StringBuilder, and a '&' is added only when it already holds text.
 */
package com.ellanex.fieldnet.android.operation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

public class NetUtils {

    /**
     * Reads the full response of a plain GET; doOutput is false, so no request body is sent, and
     * the bytes are returned with no charset decoding.
     */
    public static byte[] get(URL url) throws MessagingException {
        try {
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            // Get content
            InputStream in = null;
            ByteArrayOutputStream byteOut;
            try {
                in = urlConnection.getInputStream();
                byte[] buf = new byte[256];
                byteOut = new ByteArrayOutputStream();
                // read returns -1 at end of stream, which ends the loop. Each pass copies only the
                // len bytes actually read, so a short last read adds no stale buffer contents.
                for (int len; (len = in.read(buf)) > 0; ) {
                    byteOut.write(buf, 0, len);
                }
            } finally {
                // in stays null if getInputStream throws, and the guard stops a
                // NullPointerException from hiding that IOException.
                if (in != null)
                    in.close();
            }
            return byteOut.toByteArray();

        } catch (UnsupportedEncodingException e) {
            throw new MessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(e);
        }
    }//end get method

    /**
     * Sends postMessage as the request body with the given Content-Type and returns the response
     * body. getBytes() uses the platform default charset, so contentType should name a matching
     * charset. A null postMessage throws a NullPointerException that is not wrapped.
     */
    public static byte[] post(URL url, String postMessage, String contentType) throws MessagingException {

        try {
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            if ("https".equals(url.getProtocol())) {
            }

            urlConnection.addRequestProperty("Content-Type", contentType);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // write post data
            OutputStream out = null;
            // The body is written and its stream closed before getInputStream is called, which
            // then waits for the server's reply.
            try {
                out = urlConnection.getOutputStream();
                out.write(postMessage.getBytes());
            } finally {
                if (out != null)
                    out.close();
            }

            // Get content
            InputStream in = null;
            ByteArrayOutputStream byteOut;

            // For error statuses such as 401 or 500, HttpURLConnection throws an IOException from
            // getInputStream, so the caller gets a MessagingException and no body.
            try {
                in = urlConnection.getInputStream();
                byte[] buf = new byte[256];
                byteOut = new ByteArrayOutputStream();
                for (int len; (len = in.read(buf)) > 0; ) {
                    byteOut.write(buf, 0, len);
                }
            } finally {
                if (in != null)
                    in.close();
            }
            return byteOut.toByteArray();

        } catch (UnsupportedEncodingException e) {
            throw new MessagingException(e);
        } catch (IOException e) {
            throw new MessagingException(e);
        }
    }//end post method

    /**
     * Keys and values are URL-encoded as UTF-8. Entries are joined with '&' and there is no
     * leading '?' or '&'.
     */
    public static String urlEncodeParameters(Map<String, Object> params) throws UnsupportedEncodingException {
        StringBuilder urlWithQuerystring = new StringBuilder();

        for (Map.Entry<String, Object> e : params.entrySet()) {
            addParameters(urlWithQuerystring, e.getKey(), e.getValue());
        }

        return urlWithQuerystring.toString();
    }

    /**
     * Like urlEncodeParameters, but URL-encodes plain values only when escape is true. A null
     * escape throws NullPointerException when it is unboxed.
     */
    public static String urlEncodeParametersSchedule(Boolean escape, Map<String, Object> params)
            throws UnsupportedEncodingException {
        StringBuilder urlWithQuerystring = new StringBuilder();

        for (Map.Entry<String, Object> e : params.entrySet()) {
            addParametersSave(escape, urlWithQuerystring, e.getKey(), e.getValue());
        }

        return urlWithQuerystring.toString();
    }


    /**
     * Unlike addParameters, array elements get indexed keys. With escape false, key "days" and
     * int[]{1, 2} give "days[0]=1&days[1]=2"; with escape true they give
     * "days%5B0%5D=1&days%5B1%5D=2". Collections still repeat "key[]".
     */
    private static void addParametersSave(Boolean escape, StringBuilder queryString, String headerKey, Object value) throws UnsupportedEncodingException {
        String key = headerKey;
        if (value instanceof Collection) {
            key += "[]";

            for (Object o : (Collection<?>) value) {
                addParametersSave(escape, queryString, key, o);
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                key = headerKey + "[" + i + "]";
                Object o = Array.get(value, i);
                // A map inside an array goes to addParametersMap and yields keys such as
                // "key[0][mapKey]".
                if (o instanceof Map<?, ?>)
                    addParametersMap(escape, queryString, key, o);
                else
                    addParametersSave(escape, queryString, key, o);
            }
        } else if (value instanceof Map<?, ?>) {
            // Maps are flattened only one level here: addParametersPair writes value.toString()
            // even when the map value is itself a collection or map.
            addParametersMap(escape, queryString, key, value);
        } else {
            if (queryString.length() > 0)
                queryString.append("&");
            // escape is unboxed only at leaves, so a null escape with an empty params map returns
            // an empty string instead of throwing.
            if (escape) {
                queryString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
            } else {
                queryString.append(key).append("=").
                        append(value.toString());
            }
        }
    }

    /**
     * Writes one pair per entry, with each key built as "headerKey[mapKey]" from the map key's
     * toString(). With escape false, "filter" and {type=3} give "filter[type]=3".
     */
    private static void addParametersMap(Boolean escape, StringBuilder queryString, String headerKey, Object value) throws UnsupportedEncodingException {
        String key = headerKey;


        Map<?, ?> m = (Map<?, ?>) value;

        for (Object keyInMap : m.keySet()) {
            addParametersPair(escape, queryString, String.format("%s[%s]", key, keyInMap.toString()), m.get(keyInMap));
        }
    }

    /**
     * A null map value throws NullPointerException at value.toString().
     */
    private static void addParametersPair(Boolean escape, StringBuilder queryString, String headerKey, Object value) throws UnsupportedEncodingException {
        if (queryString.length() > 0)
            queryString.append("&");
        String key = headerKey;

        if (escape) {
            queryString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value.toString(), "UTF-8"));
        } else {
            queryString.append(key).append("=").
                    append(value.toString());
        }
    }

    /**
     * Recursively flattens a value. Collections and arrays repeat the key with "[]", and maps
     * append "[mapKey]", and each key and value is URL-encoded. For example, key "id" with
     * long[]{3, 7} gives "id%5B%5D=3&id%5B%5D=7". A null value throws NullPointerException at
     * getClass().
     */
    private static void addParameters(StringBuilder queryString, String headerKey, Object value) throws UnsupportedEncodingException {
        String key = headerKey;
        if (value instanceof Collection) {
            key += "[]";

            for (Object o : (Collection<?>) value) {
                addParameters(queryString, key, o);
            }
        } else if (value.getClass().isArray()) {
            key += "[]";

            for (int i = 0; i < Array.getLength(value); i++) {
                Object o = Array.get(value, i);
                addParameters(queryString, key, o);
            }
        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> m = (Map<?, ?>) value;

            // Map values go back through addParameters, so nested collections and maps keep
            // flattening to any depth, giving keys such as f[a][] before encoding.
            for (Object keyInMap : m.keySet()) {
                addParameters(queryString, String.format("%s[%s]", key, keyInMap.toString()), m.get(keyInMap));
            }
        } else {
            if (queryString.length() > 0)
                queryString.append("&");

            queryString.append(URLEncoder.encode(key, "UTF-8")).
                    append("=").
                    append(URLEncoder.encode(value.toString(), "UTF-8"));
        }
    }


}
