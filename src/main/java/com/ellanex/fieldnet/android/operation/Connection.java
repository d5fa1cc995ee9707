/*
 * Sends signed HTTP requests to the portal host and turns the replies into Response objects. The
 * public get, post, postJson and postSchedule methods sign a URI with the stored credentials,
 * attach a body where needed and hand off to sendRequest. sendRequest checks connectivity, lazily
 * runs validateUser to fill the shared ApiStatus singleton, and then executes the call. Each
 * request builds its own HttpClient and connection manager, whose https scheme uses a keystore
 * bundled as an asset, and shuts the manager down afterwards. IO, JSON, URI and signing errors
 * reach callers as MessagingException.
 */
package com.ellanex.fieldnet.android.operation;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelsarix.android.security.SecurityException;
import com.pelsarix.android.security.SecurityUtils;
import com.ellanex.fieldnet.android.Utils;
import com.ellanex.fieldnet.android.model.ApiStatus;
import com.ellanex.fieldnet.android.model.Credentials;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class Connection {

    /**
     * Paths are appended directly after the host, so they must begin with "/".
     * The system property fn3.host points the app at another server (the stand-in).
     */
    public static final String FN3_HOST = System.getProperty("fn3.host", "https://portal.irrigation.example");

    /**
     * Placed before every signed path, giving "/api/<path>" in both signing methods.
     */
    private static final String FN3_API_PATH_PREFIX = "api";
    /**
     * Sent in the Accept-version header of every request that goes through sendRequest.
     */
    private static final String FN3_API_VERSION = "1.3";
    // In milliseconds
    private static final int HTTP_TIMEOUT = 120 * 1000;
    // In milliseconds
    private static final int SOCKET_TIMEOUT = 120 * 1000;

    /**
     * Service paths passed to the get and post methods; the signing methods add "/api/" in front
     * of each.
     */
    public static final String FN3_API_GROUP_LIST = "equipment-group";
    public static final String FN3_API_EQUIPMENT_LIST = "equipment";
    public static final String FN3_API_EQUIPMENT_ENDGUNS = "equipment/endguns";
    public static final String FN3_API_EQUIPMENT_DETAIL = "equipment/get";
    public static final String FN3_API_EQUIPMENT_OPTIONS = "equipment/options";
    public static final String FN3_API_EQUIPMENT_POLL = "equipment/poll";
    public static final String FN3_API_EQUIPMENT_HISTORY = "equipment/history";
    public static final String FN3_API_EQUIPMENT_FEEDBACK = "equipment/feedback";
    public static final String FN3_API_EQUIPMENT_DRIP_FLUSH = "equipment/drip-flush";
    public static final String FN3_API_EQUIPMENT_DRIP_SCHEDULE = "equipment/drip-schedule";
    public static final String FN3_API_EQUIPMENT_DRIP_TPP = "equipment/drip-tpp";
    public static final String FN3_API_EQUIPMENT_M_ALIGNMENT = "equipment/manual-alignment";
    public static final String FN3_API_CONFIGURATION = "equipment/configurations";
    public static final String FN3_API_ALERTS = "alert";
    public static final String FN3_API_SETTINGS = "user/profile";
    public static final String FN3_API_STATUS = FN3_API_PATH_PREFIX + "/status";
    public static final String FN3_API_PUSH_TOKEN = "user/push";
    public static final String FN3_API_TRANSLATION = "translate";
    public static final String FN3_API_CHANGE_PASSWORD = "user/password";

    // Keystore that will be used to check SSL certificates in the app
    protected static SSLSocketFactory createAdditionalCertsSSLSocketFactory(Context context) {
        try {
            // The keystore is read from the app's assets in BKS format. Any failure, including a
            // missing asset, becomes an unchecked RuntimeException, so the IOException handlers in
            // get and sendRequest let it propagate; only postSchedule's catch of Exception wraps
            // it in MessagingException.
            KeyStore ks = KeyStore.getInstance("BKS");
            InputStream in = context.getAssets().open("fn3store.bks");
            try {
                ks.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closed in finally so the asset stream is released even when load throws.
                in.close();
            }
            return new AdditionalKeyStoresSSLSocketFactory(ks);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean canSendMessages(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // True whenever the system reports an active network at all; whether that network is
        // actually connected is not checked.
        return activeNetInfo != null;
    }

    /**
     * Fetches a raw resource by appending absolutePath straight to the host, with no signature,
     * API-status check or extra headers. Any status other than 200, or a reply with no body,
     * yields an empty array rather than an exception, so callers must treat zero length as
     * failure.
     */
    public static byte[] get(String absolutePath, Context context) throws MessagingException {
        URI uri;
        ThreadSafeClientConnManager cm = null;

        try {
            uri = URI.create(String.format("%s%s", FN3_HOST, absolutePath));
            HttpGet request = new HttpGet(uri);

            // Set both timeout parameters
            HttpConnectionParams.setConnectionTimeout(request.getParams(), HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(request.getParams(), SOCKET_TIMEOUT);

            // Setup additional SSL certificates
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https",
                    createAdditionalCertsSSLSocketFactory(context), 443));

            HttpParams params = new BasicHttpParams();
            // A fresh connection manager is created for each call and shut down in the finally
            // block; the null check there covers failures that happen before it exists.
            cm = new ThreadSafeClientConnManager(params, schemeRegistry);
            HttpClient client = new DefaultHttpClient(cm, params);

            HttpResponse res = client.execute(request);

            if (res.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK ||
                    res.getEntity() == null) {
                return new byte[0];
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Buffering copies the body into memory so it can be written out in full; the content
            // stream is still closed in finally.
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(res.getEntity());
            InputStream in = bufHttpEntity.getContent();
            try {
                bufHttpEntity.writeTo(baos);
            } finally {
                in.close();
            }

            return baos.toByteArray();

        } catch (UnsupportedEncodingException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);
        } finally {
            if (cm != null) {
                cm.shutdown();
            }
        }
    }

    /**
     * Checks credentials against the status service and, on success, caches the reply in
     * ApiStatus, which sendRequest reads to decide whether the API is active. It passes false for
     * both checks, so it cannot re-enter itself through sendRequest and is not blocked by
     * credentials already marked invalid.
     */
    public static Response validateUser(String login, String password, Context context) throws MessagingException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("deviceType", "android");
            // If the package lookup fails, the version is sent as an empty string.
            String version = "";
            try {
                version = context.getApplicationContext()
                        .getPackageManager().getPackageInfo(context.getApplicationContext()
                                .getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("Connection.java", "unable to find version in manifest file.");
            }

            params.put("version", version);

            Response response = sendRequest(new HttpGet(signedURI(login, password, FN3_API_STATUS, params, null)),
                    false, false, context);

            // A null response, meaning no active network, or an unsuccessful one leaves ApiStatus
            // unchanged.
            if (response != null && response.isSuccess()) {
                ApiStatus.getInstance().setResponse((JSONObject) response.getData());
            }

            return response;
        } catch (SecurityException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (URISyntaxException ex) {
            throw new MessagingException(ex);

        } catch (JSONException ex) {
            throw new MessagingException(ex);
        }
    }

    /**
     * Signed GET of a service with the stored username and password; parameters go both into the
     * signature and into the query string.
     */
    public static Response get(String service, Map<String, Object> parameters, Context context) throws MessagingException {
        try {
            Credentials credentials = Credentials.getInstance(context);
            return sendRequest(new HttpGet(signedURI(credentials.getUsername(), credentials.getPassword(), service, parameters, null)),
                    true, true, context);

        } catch (SecurityException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (URISyntaxException ex) {
            throw new MessagingException(ex);
        }
    }

    /**
     * postData is signed and also added to the URL query, and the same map is form-encoded into
     * the body; with null postData, only username, timestamp and signature are sent.
     */
    public static Response post(String service, Map<String, Object> postData, Context context) throws MessagingException {
        try {
            Credentials credentials = Credentials.getInstance(context);
            HttpPost request = new HttpPost(signedURI(credentials.getUsername(), credentials.getPassword(), service, null, postData));

            if (postData != null) {
                String body = NetUtils.urlEncodeParameters(postData);
                request.setEntity(new StringEntity(body));
            }
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");


            return sendRequest(request, true, true, context);

        } catch (SecurityException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (URISyntaxException ex) {
            throw new MessagingException(ex);
        }
    }

    /**
     * Sends dataArray as a UTF-8 JSON body, while postData feeds the signature and the query
     * string.
     */
    public static Response postJson(String service, Map<String, Object> postData, JSONObject dataArray, Context context) throws MessagingException {

        try {
            Credentials credentials = Credentials.getInstance(context);
            HttpPost request = new HttpPost(signedURI(credentials.getUsername(), credentials.getPassword(), service, null, postData));

            if (postData != null) {
                String body = dataArray.toString();
                request.setEntity(new StringEntity("" + body, "UTF-8"));
            }

            request.setHeader("Content-Type", "application/json");
            return sendRequest(request, true, true, context);

        } catch (SecurityException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (URISyntaxException ex) {
            throw new MessagingException(ex);
        }


    }

    /**
     * Uses the schedule variant of signing, in which postData is signed but sent only in the body,
     * not in the query. The extra catch of Exception also turns unchecked failures, such as the
     * keystore RuntimeException, into MessagingException.
     */
    public static Response postSchedule(String service, Map<String, Object> postData, Context context) throws MessagingException {
        try {
            Credentials credentials = Credentials.getInstance(context);
            HttpPost request = new HttpPost(signedURISchedule(credentials.getUsername(), credentials.getPassword(), service, null, postData));

            if (postData != null) {
                String body = NetUtils.urlEncodeParametersSchedule(false, postData);
                request.setEntity(new StringEntity(body));
            }
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            return sendRequest(request, true, true, context);

        } catch (SecurityException ex) {
            throw new MessagingException(ex);

        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (URISyntaxException ex) {
            throw new MessagingException(ex);
        } catch (Exception ex) {
            throw new MessagingException(ex);
        }
    }


    /**
     * Returns null when there is no active network or when ApiStatus reports the API inactive.
     * With checkApiStatus set, validateUser runs first if no status reply has been cached and both
     * credentials are present. The credentials check is an else branch, so it runs only when
     * checkApiStatus is false.
     */
    private static Response sendRequest(HttpRequestBase request,
                                        boolean checkApiStatus, boolean checkCredentials, Context context) throws MessagingException, IOException {

        if (!canSendMessages(context)) {
            return null;

        } else if (checkApiStatus) {
            if (!ApiStatus.getInstance().hasGottenResponse()) {
                Credentials credentials = Credentials.getInstance(context);
                if (credentials.getUsername() != null &&
                        credentials.getPassword() != null) {
                    validateUser(credentials.getUsername(),
                            credentials.getPassword(), context);
                }
            }

            if (!ApiStatus.getInstance().isActive()) {
                return null;
            }

        } else if (checkCredentials) {
            Credentials credentials = Credentials.getInstance(context);
            if (!credentials.isValid()) {
                // Answers with a 401 Response without touching the network.
                return new Response("Not authorized", HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }

        // Set both timeout parameters
        HttpConnectionParams.setConnectionTimeout(request.getParams(), HTTP_TIMEOUT);
        HttpConnectionParams.setSoTimeout(request.getParams(), SOCKET_TIMEOUT);

        // Language and API version headers are added to every request sent through here.
        request.setHeader("Accept-Language", Utils.getLanguageIdentifier());
        request.setHeader("Accept-version", FN3_API_VERSION);

        // Setup additional SSL certificates
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https",
                createAdditionalCertsSSLSocketFactory(context), 443));

        HttpParams params = new BasicHttpParams();
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        HttpClient client = new DefaultHttpClient(cm, params);

        try {
            HttpResponse response = client.execute(request);
            JSONObject data;

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                data = null;

            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                entity.writeTo(baos);

                // Parameters after the first ";" are dropped, so "application/json; charset=UTF-8"
                // is matched as "application/json".
                String[] elements = entity.getContentType().getValue().split(";", 2);
                String contentType;
                if (elements.length > 0) {
                    contentType = elements[0];
                } else {
                    contentType = "";
                }

                // Only JSON bodies are parsed; text is logged and, like any other type, replaced
                // by an empty JSONObject, so data is null only when there was no body at all.
                if ("application/json".equals(contentType)) {
                    String json = new String(baos.toByteArray(), "UTF-8");
                    Log.i(Connection.class.getName(), "got json " + json);
                    data = new JSONObject(json);

                } else if (contentType.startsWith("text/")) {
                    String text = new String(baos.toByteArray(), "UTF-8");
                    Log.i(Connection.class.getName(), "got text " + text);
                    data = new JSONObject();

                } else {
                    data = new JSONObject();
                }
            }

            Response res = new Response(response.getStatusLine().getStatusCode(), data);
            // An authentication error marks the stored credentials invalid before the response is
            // returned.
            if (res.isAuthenticationError()) {
                Credentials.getInstance(context).setValid(false);
            }

            return res;
        } catch (IOException ex) {
            throw new MessagingException(ex);

        } catch (JSONException ex) {
            throw new MessagingException(ex);
        } finally {
            // Shuts down the per-call connection manager whether or not execute succeeded.
            cm.shutdown();
        }
    }

    /**
     * The signed string is "/api/<path>" followed by "&name=value" for every query parameter, with
     * names sorted and values URL-decoded. For example, path "equipment", username "u1" and
     * timestamp 1700000000 give "/api/equipment&timestamp=1700000000&username=u1".
     */
    private static URI signedURI(String login, String password,
                                 String path, Map<String, Object> parameters,
                                 Map<String, Object> postData)
            throws SecurityException, MalformedURLException,
            UnsupportedEncodingException, URISyntaxException {
        // Username and the timestamp in seconds are added first, so an entry named username or
        // timestamp in parameters or postData replaces them.
        Map<String, Object> queryParams = new HashMap<String, Object>();

        queryParams.put("username", login);
        queryParams.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        if (parameters != null) {
            queryParams.putAll(parameters);
        }
        if (postData != null) {
            queryParams.putAll(postData);
        }

        StringBuilder sb = new StringBuilder("/").append(FN3_API_PATH_PREFIX).append("/").append(path);
        StringBuilder stringToSign = new StringBuilder(sb.toString());

        // The encoded query is split back into name=value pairs and grouped by encoded name, so a
        // repeated name keeps each of its values.
        List<String> params = Arrays.asList(NetUtils.urlEncodeParameters(queryParams).split("&"));
        Map<String, List<String>> groupedParams = new HashMap<String, List<String>>();
        for (String p : params) {
            String key = p.split("=")[0];
            List<String> values = groupedParams.get(key);
            if (values == null) {
                values = new LinkedList<String>();
                groupedParams.put(key, values);
            }

            values.add(p);
        }

        // Names are sorted in their encoded form and then appended decoded; values are decoded
        // from the text after the first "=", so a value containing "=" stays whole.
        String[] paramNames = groupedParams.keySet().toArray(new String[groupedParams.size()]);
        Arrays.sort(paramNames);

        for (String param : paramNames) {
            for (String value : groupedParams.get(param)) {
                stringToSign.append("&")
                        .append(URLDecoder.decode(param, "UTF-8"))
                        .append("=")
                        .append(URLDecoder.decode(value.split("=", 2)[1], "UTF-8"));
            }
        }
        // The signature is added only after signing, so it is never part of the signed string, and
        // the final URL carries every signed parameter plus the signature.
        String signature = SecurityUtils.sign(stringToSign.toString(), password);
        queryParams.put("signature", signature);

        sb.insert(0, FN3_HOST).append("?").append(NetUtils.urlEncodeParameters(queryParams));

        return new URI(sb.toString());
    }

    /**
     * In this schedule variant, the signed string comes from postParams (username, the same
     * timestamp and postData), while the URL query carries username, timestamp, parameters and
     * signature. As a result, parameters are sent but not signed, and postData is signed but left
     * to the body. LinkedHashMaps keep insertion order for the encoder.
     */
    private static URI signedURISchedule(String login, String password, String path, Map<String, Object> parameters, Map<String, Object> postData) throws SecurityException, MalformedURLException, UnsupportedEncodingException, URISyntaxException {
        Map<String, Object> queryParams = new LinkedHashMap<String, Object>();
        Map<String, Object> postParams = new LinkedHashMap<String, Object>();

        // One timestamp is shared, so the signed value and the query value match.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        queryParams.put("username", login);
        queryParams.put("timestamp", timestamp);

        // Only this copy of the username is URL-encoded up front, so "a b" enters the signed
        // parameters as "a+b"; the query copy stays raw.
        postParams.put("username", URLEncoder.encode(login, "UTF-8"));
        postParams.put("timestamp", timestamp);
        if (parameters != null) {
            queryParams.putAll(parameters);
        }
        if (postData != null) {
            postParams.putAll(postData);
        }

        StringBuilder sb = new StringBuilder("/").append(FN3_API_PATH_PREFIX).append("/").append(path);
        StringBuilder stringToSign = new StringBuilder(sb.toString());

        List<String> params = Arrays.asList(NetUtils.urlEncodeParametersSchedule(true, postParams).split("&"));
        Map<String, List<String>> groupedParams = new LinkedHashMap<String, List<String>>();
        for (String p : params) {
            String key = p.split("=")[0];
            List<String> values = groupedParams.get(key);
            if (values == null) {
                values = new LinkedList<String>();
                groupedParams.put(key, values);
            }

            values.add(p);
        }

        String[] paramNames = groupedParams.keySet().toArray(new String[groupedParams.size()]);
        Arrays.sort(paramNames);

        for (String param : paramNames) {
            for (String value : groupedParams.get(param)) {
                stringToSign.append("&")
                        .append(URLDecoder.decode(param, "UTF-8"))
                        .append("=")
                        .append(URLDecoder.decode(value.split("=", 2)[1], "UTF-8"));
            }
        }

        String signature = SecurityUtils.sign(stringToSign.toString(), password);
        queryParams.put("signature", signature);

        sb.insert(0, FN3_HOST).append("?").append(NetUtils.urlEncodeParametersSchedule(true, queryParams));

        return new URI(sb.toString());

    }

}
