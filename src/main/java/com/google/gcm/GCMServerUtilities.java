/*
 * Sends device registration and unregistration requests to the push server as form-encoded HTTP
 * POSTs. register and unregister build the same parameters: the push token, a device identifier
 * from getAndroidUDID, a fixed platform id, and the guide id when both a token and a guide id are
 * stored. Both hand these to post, which throws IOException for any status other than 200.
 * register retries with randomized, doubling backoff and records success through GCMRegistrar,
 * while unregister tries once. The device identifier is cached in the "GID" preferences so later
 * calls reuse it.
 */
package com.google.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.lordavo.guide.Preferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

/**
 * Helper class used to communicate with the demo server.
 */
public final class GCMServerUtilities {

	/**
	 * Total number of tries, counting the first one, so register sleeps at most four times.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base retry delay; the first real delay adds 0 to 999 ms of random jitter on top of this.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	// 取得裝置識別碼，優先使用已儲存的值
	public static String getAndroidUDID(Context context) {
		Log.d("GCM", "getAndroidUDID");
		String m_szAndroidID = "";
		String m_szWLANMAC = "";

		SharedPreferences preferences = context.getSharedPreferences("GID",
				Context.MODE_PRIVATE);
		String storedUdid = preferences.getString("AndroidUDID", null);

		// The identifier is only computed when nothing, or an empty string, was stored before.
		if (storedUdid == null || storedUdid.equals("")) {
			try {
				m_szAndroidID = android.provider.Settings.Secure.getString(
						context.getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

				WifiManager wm = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				m_szWLANMAC = wm.getConnectionInfo().getMacAddress();
				m_szWLANMAC = m_szWLANMAC.replaceAll(":", "");
				Log.d("GCM", "m_szAndroidID: " + m_szAndroidID);
				Log.d("GCM", "m_szWLANMAC: " + m_szWLANMAC);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Settings.Secure.getString can return null, so it is turned into "" before trim and
			// toUpperCase.
			if (m_szAndroidID == null)
				m_szAndroidID = "";
			storedUdid = m_szAndroidID.trim().toUpperCase();

			// An empty result is returned but not saved, so the next call tries again to compute
			// an identifier.
			if (storedUdid != null && !storedUdid.equals("")) {
				preferences.edit().putString("AndroidUDID", storedUdid)
						.commit();
				Log.d("GCM", "save udid: " + storedUdid);
			}
		} else {
			Log.d("GCM", "storedUdid: " + storedUdid);
		}

		return storedUdid;
	}

	/**
	 * Register this account/device pair within the server.
	 */
	public static boolean register(final Context context, final String regId) {
		Log.i(GCMUtil.TAG, "registering device (regId = " + regId + ")");
		String serverUrl = GCMUtil.SERVER_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("push_token", regId);
		params.put("device_id", getAndroidUDID(context));
		params.put("platform_id", "1");
		if (Preferences.getToken(context) != null
				&& Preferences.getGuideID(context) != null) {
			params.put("guide_id", Preferences.getGuideID(context));
		}
		// The first delay lies between 2000 and 2999 ms; with 2500, the sleeps run 2500, 5000,
		// 10000 and 20000 ms across five attempts.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(GCMUtil.TAG, "Attempt #" + i + " to register");
			try {
				post(serverUrl, params);
				// The device is flagged as registered only after post returns without throwing.
				GCMRegistrar.setRegisteredOnServer(context, true);
				Log.d(GCMUtil.TAG, "From GCM: device successfully registered!");
				return true;
			} catch (IOException e) {
				Log.e(GCMUtil.TAG, "Failed to register on attempt " + i, e);
				// No sleep follows the last failed attempt; the loop ends and false is returned.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(GCMUtil.TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					Log.d(GCMUtil.TAG,"Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag that catching InterruptedException cleared, so
					// callers can still see the interruption.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		Log.d(GCMUtil.TAG, "Could not register device on Demo Server.");
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		Log.i(GCMUtil.TAG, "unregistering device (regId = " + regId + ")");
		String serverUrl = GCMUtil.SERVER_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("push_token", regId);
		params.put("device_id", getAndroidUDID(context));
		params.put("platform_id", "1");
		if (Preferences.getToken(context) != null
				&& Preferences.getGuideID(context) != null) {
			params.put("guide_id", Preferences.getGuideID(context));
		}
		// A single attempt with no retry; on failure the registered flag is left unchanged.
		try {
			post(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			Log.d(GCMUtil.TAG, "From Demo Server: successfully removed device!");
		} catch (IOException e) {
			Log.d(GCMUtil.TAG, "Could not unregister device on Demo Server");
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// A bad endpoint becomes an unchecked IllegalArgumentException, so register's
			// IOException retry loop does not catch it.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			// Pairs come out in HashMap iteration order, which is not fixed, e.g.
			// "platform_id=1&push_token=abc&device_id=X".
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			// '&' is written only between pairs, never after the last one.
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		Log.v(GCMUtil.TAG, "Posting '" + body + "' to " + url);
		// The byte count here is the length declared for fixed-length streaming, so exactly these
		// bytes must be written.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			Log.d("GCMServerUtilities","status: " + status);
			// Any status other than 200, including other 2xx codes, becomes an IOException, which
			// makes register retry.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// The connection is closed whether or not the status check threw.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
