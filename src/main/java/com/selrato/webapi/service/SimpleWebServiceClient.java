/*
 * A WebServiceClient that keeps the account name, token and scope given to init and sends API
 * calls as HTTP GET requests. The URL is baseUrl plus the operation name, with the token and the
 * Bundle entries as query parameters. request runs the call on an AsyncTask and gives the parsed
 * JSON to a listener on the main thread, while getOperationJob wraps the same call as a ThreadPool
 * job that returns the JSON directly. Both read baseUrl and token when the request runs, so
 * setBaseUrl and init must come first; a failed call yields null instead of JSON.
 */
package com.selrato.webapi.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selrato.common.task.ThreadPool;
import com.selrato.common.util.LogUtil;

import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SimpleWebServiceClient implements WebServiceClient {
	/**
	 * OAuth2Client
	 */
	WeakReference<OAuth2Client> clientRef;
	/**
	 * Null until init supplies a token; isAuthorized and every request URL read it.
	 */
	String token;
	String scope;
	/**
	 * アカウント名
	 */
	String accountName;
	/**
	 * APIのベースURL
	 */
	String baseUrl;

	/**
	 * OAuth2Client.addService calls this through reflection, so a public constructor taking
	 * exactly an OAuth2Client is required.
	 */
	public SimpleWebServiceClient(OAuth2Client client) {
		super();
		// Held weakly, so this service does not keep the owning fragment reachable.
		this.clientRef = new WeakReference<OAuth2Client>(client);
	}

	/**
	 * The operation name is appended straight after this prefix with no separator, and a request
	 * with no base set fails while building its URL; returns this for chaining.
	 */
	public SimpleWebServiceClient setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
		return this;
	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#init(java.lang.String, java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void init(String accountName, String authToken, String scope) {
		// OAuth2Client calls this each time a token arrives, so a new token replaces the old one.
		this.accountName = accountName;
		this.token = authToken;
		this.scope = scope;

	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#getToken()
	 */
	@Override
	public String getToken() {
		return this.token;
	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#getCurrentScope()
	 */
	@Override
	public String getCurrentScope() {
		return this.scope;
	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#request(java.lang.String, android.os.Bundle,
	 *      com.selrato.webapi.service.OAuth2Client.OnResultEventListener)
	 */
	@Override
	public void request(String operation, Bundle params, OAuth2Client.OnResultEventListener listener) {
		// A null operation is ignored and the listener is never called.
		if (operation != null) {
			try {
				// The caller's Bundle is not copied: the operation key is added to it here and
				// removed again on the background thread.
				if (params == null) {
					params = new Bundle();
				}
				// AsyncTask takes only Bundles, so the operation name travels inside the Bundle
				// under a reserved key.
				params.putString(AsyncOperationRequest.OPERATION_KEY, operation);
				// A new task is built per request, since each AsyncTask runs only once; execute()
				// must be called on the main thread.
				new AsyncOperationRequest(listener).execute(params);
			} catch (Exception e) {
				LogUtil.e("SimpleWebServiceClient", "request:", e);
			}
		}
	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#isAuthorized()
	 */
	@Override
	public boolean isAuthorized() {
		// Checks only that a token was supplied, not that the server still accepts it.
		return this.token != null;
	}

	/**
	 * 実行処理 非同期実行の準備
	 */
	public class AsyncOperationRequest extends AsyncTask<Bundle, Void, JSONObject> {
		/**
		 * Reserved key: a caller entry with this name is taken as the operation and left out of
		 * the query.
		 */
		public static final String OPERATION_KEY = "__operation";
		/** HttpClient */
		protected DefaultHttpClient client;
		/**
		 * リスナー 処理時間がかかることが想定されるので指定されている場合は設定必須
		 */
		protected OAuth2Client.OnResultEventListener mListener;

		/**
		 * コンストラクタ
		 */
		public AsyncOperationRequest(OAuth2Client.OnResultEventListener listener) {
			super();
			this.mListener = listener;
		}

		/**
		 * 実行前処理 必ず実行
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
		}

		/**
		 * 実行処理 必ず実行
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@SuppressWarnings("resource")
		@Override
		protected JSONObject doInBackground(Bundle... params) {
			client = new DefaultHttpClient();
			HttpGet request;
			// Read and removed before the loop so the operation name does not also appear as a
			// query parameter.
			String operation = params[0].getString(OPERATION_KEY);
			params[0].remove(OPERATION_KEY);
			// Keys and values are URL encoded and appended in Bundle order. For example,
			// baseUrl "base/", operation "me", token "T" and params {a=1 2} give
			// "base/me?access_token=T&a=1%202".
			StringBuilder requestURL = new StringBuilder(baseUrl).append(operation)
					.append("?access_token=" + token);
			// Values of any type become text through String.valueOf, so an int 5 gives "5" and a
			// null value gives "null".
			for (String key : params[0].keySet()) {
				requestURL.append("&").append(Uri.encode(key)).append("=")
						.append(Uri.encode(String.valueOf(params[0].get(key))));
			}
			try {
				request = new HttpGet(requestURL.toString());
				// The HTTP status is not checked; an error body that parses as JSON is returned
				// like a success.
				final HttpResponse response = client.execute(request);
				final HttpEntity entity = response.getEntity();
				final String responseBody = EntityUtils.toString(entity);
				final JSONObject json = new JSONObject(responseBody);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes this one-shot client whatever the outcome.
				client.getConnectionManager().shutdown();
			}
			return null;
		}

		/**
		 * 実行後処理 必ず実行
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(JSONObject result) {
			if (result == null) {
				LogUtil.w("onPostExecute", "JSON取得失敗 JSONがNULL");
			}
			// Called on the main thread with the JSON, or null after any failure.
			if (mListener != null) {
				mListener.onResult(result);
			}
		}

		/**
		 * 中止時処理
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// Null when the task is cancelled before doInBackground created the client.
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
			super.onCancelled();
		}

		/**
		 * 実行後処理リスナーの設定
		 * 
		 * @param listener セットするリスナー
		 */
		public void setListener(final OAuth2Client.OnResultEventListener listener) {
			this.mListener = listener;
		}

	}

	/** JSON取得操作 */
	public class OperationJob implements ThreadPool.Job<JSONObject> {
		/** HttpClient */
		protected DefaultHttpClient client;
		private final String operation;
		private final Bundle params;

		/**
		 * The Bundle is used as given, without the reserved operation key, since the operation
		 * comes in separately.
		 */
		public OperationJob(String operation, Bundle params) {
			super();
			this.params = params;
			this.operation = operation;
		}

		/*
		 * バックグラウンド処理
		 */
		@Override
		public JSONObject run(ThreadPool.JobContext jc) {
			// Runs synchronously on the pool's thread; the JobContext is not consulted, so a
			// cancelled job still completes its request.
			client = new DefaultHttpClient();
			HttpGet request;
			// Same layout as AsyncOperationRequest: baseUrl + operation + "?access_token=" +
			// token, then "&key=value" for each Bundle entry.
			StringBuilder requestURL = new StringBuilder(baseUrl).append(operation)
					.append("?access_token=" + token);
			for (String key : params.keySet()) {
				requestURL.append("&").append(Uri.encode(key)).append("=")
						.append(Uri.encode(String.valueOf(params.get(key))));
			}
			try {
				request = new HttpGet(requestURL.toString());
				final HttpResponse response = client.execute(request);
				final HttpEntity entity = response.getEntity();
				final String responseBody = EntityUtils.toString(entity);
				final JSONObject json = new JSONObject(responseBody);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				client.getConnectionManager().shutdown();
			}
			// Null stands for any network, HTTP or JSON failure.
			return null;
		}
	}

	/**
	 * @see com.selrato.webapi.service.WebServiceClient#getOperationJob(java.lang.String,
	 *      android.os.Bundle)
	 */
	@Override
	public ThreadPool.Job getOperationJob(String operation, Bundle params) {
		// Returns a new job on each call; the caller submits it to a ThreadPool to get the JSON.
		return new OperationJob(operation, params);
	}

}
