/*
 * Performs HTTP GET and POST requests for native code, returning the response body as bytes or
 * null and passing the status back through a one-element int array. The blocking methods do the
 * network work on the calling thread. The async variants post to the main looper, where an
 * AsyncTask is created and run. Its background step calls the same blocking method, and
 * onPostExecute hands the bytes, request id and status to asyncLoadingFinished, which queues the
 * native callback on the GL view's rendering thread.
 */
package com.zf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zf.utils.Base64Encoder;
import com.zf.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class ZURLLoader
{
	static final String TAG = "ZURLLoader";

	Activity mActivity;
	GLSurfaceView mView;


	public ZURLLoader(Activity activity, GLSurfaceView view)
	{
		mView = view;
		mActivity = activity;
		if ( "release".contains("debug") ) {
			acceptAllCertificates();
		}
	}


	/**
	 * Only a 200 response is read directly; 301, 302 and 303 are followed once, and any other
	 * status returns null after it has been stored. outStatusCode must hold at least one slot. Any
	 * exception is printed and leaves the result null.
	 */
	protected byte[] _loadURL(String url, int[] outStatusCode) {
		byte[] ret = null;
		try {
			URL urlObj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
			connection.connect();

			final int responseCode = connection.getResponseCode();
			outStatusCode[0] = responseCode;
			Logger.log(TAG, "_loadURL url: " + url + ", responseCode: " + responseCode);
			boolean doRedirect = false;
			if ( HttpURLConnection.HTTP_OK == responseCode ) {
				doRedirect = false;
			} else if ( responseCode == HttpURLConnection.HTTP_MOVED_TEMP
			            || responseCode == HttpURLConnection.HTTP_MOVED_PERM
			            || responseCode == HttpURLConnection.HTTP_SEE_OTHER ) {
				doRedirect = true;
			} else {
				return null;
			}
			
			if ( doRedirect ) {
				// On 301, 302 or 303 a second connection is opened to the Location header's URL,
				// resolved against the connection's. Its status overwrites the first one in
				// outStatusCode[0].
				String newUrl = new URL(connection.getURL(), connection.getHeaderField("Location")).toString();
				urlObj = new URL( newUrl );
				connection = (HttpURLConnection) urlObj.openConnection();
				outStatusCode[0] = connection.getResponseCode();

				Logger.log(TAG, "Original url \"" + url + "\" was redirected to \"" + newUrl + "\"");
			}
			
			// A redirect target's body is read whatever its status; a status of 400 or above makes
			// getInputStream throw an IOException, which the outer catch turns into null.
			InputStream inputStream = connection.getInputStream();
			final DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				// Reads one byte per call, with the BufferedInputStream keeping each call off the
				// socket; -1 marks the end of the stream.
				while (true) {
					final int data = in.read();
					if (-1 == data) break;
					bos.write(data);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				// The stream is closed and the connection dropped whether reading succeeds or
				// fails.
				inputStream.close();
				connection.disconnect();
			}
			// After a redirect, connection.getURL() is the target URL, so the log shows where the
			// bytes came from.
			Logger.log(TAG, "_loadURL url: " + connection.getURL() + ", bytes read: " + bos.size());
			ret = bos.toByteArray();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public byte[] loadURLWithStatusCode(String url, int[] outStatusCode)
	{
		return _loadURL(url, outStatusCode);
	}

	public byte[] postUrlWithDataAndStatusCode(String url, byte[] data, int[] outStatusCode)
	{
		return _postURL(url, null, data, outStatusCode);
	}

	public byte[] postUrlWithParamsAndStatusCode(String url, Map<String, String> params, int[] outStatusCode)
	{
		return _postURL(url, params, null, outStatusCode);
	}

	/**
	 * POSTs params and/or data, then accepts only a 200 response; redirects and every other status
	 * return null after the status is stored. The body is written before connect(), because
	 * getOutputStream already opens the connection. MalformedURL and IO exceptions are printed and
	 * give null; other exceptions reach the caller.
	 */
	protected byte[] _postURL(String url, Map<String, String> params, byte[] data, int[] outStatusCode){
		byte[] ret = null;
		try {
			Logger.log(TAG, "_postURL url: " + url);
			URL urlObj = new URL(url);
			HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);

			OutputStream os = connection.getOutputStream();
			try {
				if ( params != null && !params.isEmpty()) {
					BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					// Uri.Builder percent-encodes each key and value and joins them as key=value
					// pairs with '&', in the map's iteration order, so {a=1, b=2} becomes a=1&b=2.
					Uri.Builder b = new Uri.Builder();
					for (Map.Entry<String, String> value : params.entrySet()) {
						b.appendQueryParameter(value.getKey(), value.getValue());
					}
					String query = b.build().getEncodedQuery();
					writer.write(query);
					writer.flush();
					writer.close();
				}
				if ( data != null ) os.write(data);
			}
			catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				os.close();
			}

			connection.connect();
			
			final int responseCode = connection.getResponseCode();
			outStatusCode[0] = responseCode;
			Logger.log(TAG, "_postURL url: " + url + ", responseCode: " + responseCode);
			if ( HttpURLConnection.HTTP_OK != responseCode ) return null;

			InputStream inputStream = connection.getInputStream();
			final DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				while (true) {
					final int data_ = in.read();
					if (-1 == data_) break;
					bos.write(data_);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				inputStream.close();
			}
			Logger.log(TAG, "_postURL url: " + url + ", bytes read: " + bos.size());
			ret = bos.toByteArray();		
			return ret;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return ret;
	}

	@SuppressLint("TrulyRandom")
	public void acceptAllCertificates()
	{
		TrustManager[] allCerts = new TrustManager[] { new X509TrustManager(){
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}
		}	};

		SSLContext sslContext = null;
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, allCerts, new SecureRandom());
		} catch (NoSuchAlgorithmException e1) {
			Logger.error(TAG, "Could not get SSLContext for TLS");
			e1.printStackTrace();
		} catch (KeyManagementException e1) {
			Logger.error(TAG, "Could init SSLContex");
			e1.printStackTrace();
		}
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

	}

	/**
	 * Returns at once; the result arrives later through nativeAsyncLoadFinished with this
	 * requestId, which is how the caller tells concurrent requests apart.
	 */
	public void loadURLAsync(final String url, final int requestId){
		// AsyncTask must be created and executed on the UI thread, so both happen inside a
		// Runnable posted to the main looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				LoadUrlTask task = new LoadUrlTask();
				task.requestId = requestId;
				task.execute(url);
			}
		});
	}


	/**
	 * Each task owns its statusCode slot: doInBackground writes it on a worker thread, and
	 * onPostExecute reads it on the main thread after that step ends. It stays 0 when the request
	 * fails before any response, for example on a malformed URL.
	 */
	private class LoadUrlTask extends AsyncTask<String, Void, byte []> {

		public int requestId;
		private int[] statusCode = new int[1];

		protected byte[] loadInBackground(String... arg0) {
			String url = arg0[0];
			return _loadURL(url, statusCode);
		}
		
		@Override
		protected byte[] doInBackground(String... arg0) {
			return loadInBackground(arg0);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			deliverResult(result);
		}

		protected void deliverResult(byte[] result)
		{
			asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	};

	public void postUrlWithDataAsync(String url, byte[] data, int requestId){
		_asyncPostURL(url, null, data, requestId);
	}

	public void postUrlWithParamsAsync(String url, Map<String, String> params, int requestId){
		_asyncPostURL(url, params, null, requestId);
	}

	/**
	 * Mirrors loadURLAsync by copying params, body and requestId into a new PostUrlTask on the
	 * main looper. When called through the two public wrappers, exactly one of params and data is
	 * non-null.
	 */
	private void _asyncPostURL(final String url, final Map<String, String> params, final byte[] data, final int requestId){
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				PostUrlTask task = new PostUrlTask();
				task.params = params;
				task.body = data;
				task.requestId = requestId;
				task.execute(url);
			}
		});
	}

	/**
	 * Works like LoadUrlTask but calls _postURL. Its params and body fields are set before
	 * execute() and are read only in the background step.
	 */
	private class PostUrlTask extends AsyncTask<String, Void, byte []> {

		public Map<String, String> params;
		public byte[] body;
		public int requestId;
		private int[] statusCode = new int[1];

		protected byte[] postInBackground(String... arg0) {
			Logger.log(TAG, "postURLTask::doInBackground");
			String url = arg0[0];
			return _postURL(url, params, body, statusCode);
		}
		
		@Override
		protected byte[] doInBackground(String... arg0) {
			return postInBackground(arg0);
		}

		@Override
		protected void onPostExecute(byte[] result) {
			deliverResult(result);
		}

		protected void deliverResult(byte[] result)
		{
			asyncLoadingFinished(result, requestId, statusCode[0]);
		}
	};

	/**
	 * Called on the main thread from onPostExecute, it forwards through queueEvent so that native
	 * code receives the result on the GL render thread. data is null on any failure, and
	 * statusCode is the last stored status or 0.
	 */
	void asyncLoadingFinished(final byte[] data, final int requestId, final int statusCode ){
		mView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeAsyncLoadFinished(data, requestId, statusCode);
			}
		});
	}
	private native void nativeAsyncLoadFinished(byte[] data, int requestId, int statusCode);

	/**
	 * The Basic auth header is "Basic " plus Base64 of user:password, so user "a" with password
	 * "b" encodes "a:b". The URL must be https, because the connection is cast to
	 * HttpsURLConnection; otherwise the cast fails and null is returned. outStatusCode may be
	 * null. The body is read whatever the status, and an error status makes getInputStream throw,
	 * which also gives null.
	 */
	public byte[] loadAuthURLWithStatusCode(String url_string, String user_name, String user_passwd, int[] outStatusCode){
		byte[] ret = null;
		try {
			Logger.log(TAG, "loadAuthURLWithStatusCode url: " + url_string);
			URL url = new URL(url_string);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setRequestProperty("Authorization", "Basic " + Base64Encoder.encode( user_name + ":" + user_passwd ));
				// StrictHostnameVerifier checks the host against the certificate's names, with a
				// wildcard matching only one subdomain level.
				urlConnection.setHostnameVerifier(new StrictHostnameVerifier());
				urlConnection.connect();

				int responseCode = urlConnection.getResponseCode();
				Logger.log(TAG, "loadAuthURLWithStatusCode url: " + url_string + " responseCode: " + responseCode);
				if ( outStatusCode != null ) outStatusCode[0] = responseCode;

				InputStream inputStream = urlConnection.getInputStream();
				final DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				while (true) {
					final int data = in.read();
					if (-1 == data) break;
					bos.write(data);
				}
				Logger.log(TAG, "loadAuthURLWithStatusCode url: " + url_string + " bytesRead: " + Integer.toString( bos.size() ) );
				ret = bos.toByteArray();		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				urlConnection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

}
