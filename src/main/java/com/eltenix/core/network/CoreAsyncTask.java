/*
 * Runs one Request as an HTTP POST on a background thread and hands the Response to the listener
 * on the main thread. doInBackground optionally signs the body, appends the non-null parameters as
 * an encoded query, writes the body and reads the whole reply. Any exception becomes a Response
 * with code -1 and a null body. Only the first request passed in is used.
 */
package com.eltenix.core.network;

import android.os.AsyncTask;

import com.eltenix.core.utils.log.CoreLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map.Entry;

/**
 * Отправка запроса в фоне. Ответ передаётся слушателю в главном потоке.
 */
public class CoreAsyncTask extends AsyncTask<Request, Void, Response> {

	private static final String LOG_TAG = CoreAsyncTask.class.getSimpleName();

	/**
	 * In milliseconds, and applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 15000;

	private final OnRequestSend listener;

	public CoreAsyncTask(OnRequestSend listener) {
		this.listener = listener;
	}

	@Override
	protected Response doInBackground(Request... requests) {
		Request request = requests[0];
		HttpURLConnection connection = null;
		try {
			// A signed request carries the SHA-256 of its body as "sign".
			if (request.isNeedSigned()) {
				StringBuilder sign = new StringBuilder();
				// Each digest byte becomes two lowercase hex digits, so byte 0x0a gives "0a" and
				// the whole sign has 64 characters.
				for (byte b : MessageDigest.getInstance("SHA-256").digest(request.getPostData()))
					sign.append(String.format("%02x", b));
				// The sign is added before the query is built, so it comes last among the
				// parameters unless a sign was already there. A LinkedHashMap keeps a replaced key
				// in its first place.
				request.addParameter("sign", sign.toString());
			}
			StringBuilder url = new StringBuilder(request.getUrl());
			char separator = '?';
			for (Entry<String, String> entry : request.getParameters().entrySet()) {
				// A null value leaves no name in the URL at all.
				if (entry.getValue() == null)
					continue;
				url.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8"))
						.append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
				// The first kept pair follows '?' and all later ones follow '&', giving for
				// example ?uid=a&id=b.
				separator = '&';
			}

			connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(request.getPostData());
			out.close();

			int code = connection.getResponseCode();
			// Codes of 400 and up are read from the error stream, so a failing server's body still
			// reaches the listener together with its code.
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// When there is no stream, the body is the empty string.
			if (in != null) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					body.write(buffer, 0, n);
				in.close();
			}
			return new Response(code, body.toString("UTF-8"));
		} catch (Exception e) {
			CoreLog.e(LOG_TAG, "Request failed: " + request.getUrl(), e);
			// -1 marks a failure before any HTTP code was received, such as a timeout or a
			// malformed URL.
			return new Response(-1, null);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Response response) {
		// Without a listener the response is dropped.
		if (listener != null)
			listener.OnSend(response);
	}
}
