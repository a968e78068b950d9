/*
 * Posts a JSONObject as a JSON string body through the one static asynchronous client, whose
 * handler receives the answer later, and turns one finished exchange into a single debug line,
 * plus an error entry when a Throwable is given.
 */
package com.dorsavia.android.driver.api;

import logging.AppLog;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Calls to the fleet API, all through one shared client.
 */
public class DriverApi {

	private static final AsyncHttpClient client = new AsyncHttpClient();

	public static void postJson(Context context, String url, JSONObject payload, AsyncHttpResponseHandler handler) {
		StringEntity entity = new StringEntity(payload.toString(), ContentType.APPLICATION_JSON);
		client.post(context, url, entity, "application/json", handler);
	}

	/** Logs one exchange; the query, which holds the access token, is left out. */
	public static void logResponse(String tag, String message, String url, JSONObject payload, byte[] body, Header[] headers, int statusCode, Throwable error) {
		// Splitting on '?' and taking index 0 keeps the part before the first '?', or the whole
		// url when it has none; a null body is logged as null.
		AppLog.debug(tag + " " + message + " url: " + url.split("\\?")[0] + " status: " + statusCode
				+ " headers: " + Arrays.toString(headers) + " payload: " + payload
				+ " response: " + (body != null ? new String(body) : null));
		if (error != null) {
			AppLog.error(tag + " " + message, error);
		}
	}
}
