/*
 * Runs blocking HTTP requests for background tasks and returns the response bodies as strings or
 * streams. The two post methods share one routine that differs only in the Authorization header.
 * BaseAsyncTask carries the URL and form body that subclasses fill through setURL and
 * setHttpEntity, and shows an optional progress bar around the run.
 */
package com.lordavo.guide.base;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.lordavo.guide.Configure;
import com.lordavo.guide.Utility;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * HTTP helpers for the API tasks. They go through HttpURLConnection, so the JVM's proxy setting
 * applies, and return null on any failure.
 */
public class BaseNetworkManager {
	/**
	 * Applies to both connecting and reading, so a stalled call ends in an exception and a null
	 * result after about 20 seconds for each phase.
	 */
	private static final int TIMEOUT_MS = 20000;

	/**
	 * Posts the form to the member/guide host, with the app key in the Authorization header.
	 */
	protected static String httpsPostfromURLwithAuthorization(String url, HttpEntity entity) {
		return post(url, entity, true);
	}

	protected static String getStringFromHttpsPost(String url, HttpEntity entity) {
		return post(url, entity, false);
	}

	/**
	 * The caller reads and closes the stream.
	 */
	protected static InputStream getInputStreamFromHttpsGet(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			// The connection is left open here, because the caller still reads the stream. An
			// error status makes getInputStream throw, which also gives null.
			return conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			Utility.Error("GET failed: " + url);
			return null;
		}
	}

	/**
	 * A null entity posts an empty form.
	 */
	private static String post(String url, HttpEntity entity, boolean authorization) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod("POST");
			// Must be set before getOutputStream, or the connection will not accept a request
			// body.
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (authorization)
				conn.setRequestProperty("Authorization", Configure.KEY);
			OutputStream out = conn.getOutputStream();
			if (entity != null)
				entity.writeTo(out);
			// The request body must be complete before the response is read.
			out.close();

			// An HTTP error status throws here, so it also ends in the null result.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			// The body is decoded as UTF-8 whatever charset the server names.
			return body.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			Utility.Error("POST failed: " + url);
			return null;
		} finally {
			// Runs after both success and failure.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Fields are m-prefixed and private where possible: anonymous subclasses call their enclosing
	 * class's members (getContext, showAlert, pb, ...) unqualified.
	 */
	public static abstract class BaseAsyncTask<P, Q, R> extends AsyncTask<P, Q, R> {
		protected String mURL;
		protected HttpEntity mHttpEntity;
		private ProgressBar mProgressBar;

		public void setURL(String url) {
			mURL = url;
		}

		/**
		 * Builds a UTF-8 form body from the parameters.
		 */
		protected void setHttpEntity(List<NameValuePair> params) {
			try {
				// A failed encoding leaves the entity null, which post sends as an empty form.
				mHttpEntity = new UrlEncodedFormEntity(params, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				mHttpEntity = null;
			}
		}

		/**
		 * The bar is shown while the task runs and hidden when it finishes or is cancelled.
		 */
		public void setProgressBar(ProgressBar progressBar) {
			mProgressBar = progressBar;
		}

		@Override
		protected void onPreExecute() {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(R r) {
			// Subclasses that override onPostExecute call super so that the bar is hidden.
			hideProgressBar();
		}

		@Override
		protected void onCancelled() {
			hideProgressBar();
		}

		private void hideProgressBar() {
			if (mProgressBar != null)
				mProgressBar.setVisibility(View.GONE);
		}
	}
}
