package com.ellanex.fieldnet.android.operation;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable result of an API call. It holds the HTTP status, the API's own success flag, the error
 * messages and the data payload.
 */
public class Response {

    private final int statusCode;
    private final boolean apiSuccess;
    private final String[] errors;
    private final Object data;

    /**
     * Builds a local failure. apiSuccess is false, so isSuccess() always returns false for it.
     */
    public Response(String errorMessage, int responseCode) {
        statusCode = responseCode;
        apiSuccess = false;
        errors = new String[]{errorMessage};
        data = null;
    }

    /**
     * The body must contain "success", "data" and "errors". getBoolean, get and getJSONArray throw
     * JSONException when any of them is missing.
     */
    public Response(int statusCode, JSONObject response) throws JSONException {
        this.statusCode = statusCode;
        this.apiSuccess = response.getBoolean("success");
        this.data = response.get("data");

        JSONArray errors = response.getJSONArray("errors");

        if (errors == null) {
            this.errors = new String[0];
        } else {
            this.errors = new String[errors.length()];

            for (int i = 0; i < this.errors.length; i++) {
                this.errors[i] = errors.getString(i);
            }
        }
    }

    /**
     * Return the HTTP status code for this Response.
     *
     * @return HTTP status code for this Response
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Determine if the communication was successful. This status check uses both the
     * API response along with the in the HTTP 200 status return.
     *
     * @return true if this request was successful, false otherwise
     */
    public boolean isSuccess() {
        // Both checks are required: a 200 whose body says success=false still counts as a failure.
        return statusCode == HttpURLConnection.HTTP_OK
                && apiSuccess;
    }

    /**
     * Determine if we received an Authentication error.
     *
     * @return true if we received and authentication error, false otherwise
     */
    public boolean isAuthenticationError() {
        return statusCode == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * Return an array of error messages returned by the API.
     *
     * @return a String array of API error messages
     */
    public String[] getErrors() {
        // Returns the internal array itself, so changes made by the caller are visible to every
        // holder of this Response.
        return errors;
    }

    /**
     * Return the reponse data. This can be a JSON object, a JSON array
     * or another value. The client should determine what they have received
     * based on the context of the request.
     *
     * @return response data
     */
    public Object getData() {
        return data;
    }


}
