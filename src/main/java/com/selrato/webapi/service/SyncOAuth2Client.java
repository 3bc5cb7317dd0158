/*
 * Runs the OAuth2 token flow in blocking form for callers off the main thread:
 * OAuth2ServiceAuthorizer waits on each AccountManager future for up to 120 seconds instead of
 * using callbacks. addService registers services per scope and tags each with its scope, and
 * authorize() walks them, choosing an account or reusing the remembered one and passing the token
 * into each service's init. Account names are stored per scope under "authAccount-" + scope. When
 * a consent screen is needed, the Activity must forward onActivityResult here, and serviceScope
 * names the service to retry on a pool thread.
 */
package com.selrato.webapi.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.selrato.common.ApiHelper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SyncOAuth2Client {
	/**
	 * Account type used for choosing accounts, invalidating tokens and building the stored
	 * Account.
	 */
	public static final String ACCOUNT_TYPE = "com.google";

	/** Request code for the Authenticate UI flow */
	protected static final int REQUEST_CODE_AUTH = 4;
	/***
	 * 同期アクセスヘルパー クラス
	 */
	public class OAuth2ServiceAuthorizer {

		/** アカウント選択状態保持フラグ ONなら SharedPreferenceより前回選択アカウント取得し、次回用に保存 */
		protected boolean mUsePreference = true;
		/**
		 * Taken from the Activity given to the constructor and used for every blocking token call.
		 */
		private AccountManager accountManager;
		/**
		 * AccountManager needs it to show choosers and consent screens; it also opens the
		 * preferences.
		 */
		private final Activity activity;
		/** 現在のスコープ Preference用 */
		protected String mScope;

		/** アカウント名 */
		protected String mAccountName;

		public OAuth2ServiceAuthorizer(Activity activity) {
			super();
			this.activity = activity;
			accountManager = AccountManager.get(this.activity);
		}

		/**
		 * 認証を行う
		 * 
		 * @param client
		 */
		public WebServiceClient authorizeClient(WebServiceClient client) {
			// The service must already carry its scope, which addService sets through init(null,
			// null, scope).
			mScope = client.getCurrentScope();

			// mAccountName is shared by all scopes, and the per-scope stored name is read only
			// while no name is known. Example: for scopes A then B, only "authAccount-A" is read,
			// and B uses the same account.
			if (mUsePreference && null == mAccountName) {
				mAccountName =
						MultiPreferences.getSharedPreference(activity).getString(getAccountPrefKey(client
								.getCurrentScope()), null);
			}
			if (null == mAccountName) {
				// Blocks while the user picks an account; null after cancel, failure or timeout
				// leaves the client without a token.
				Bundle result = chooseAccount();
				if (result != null) {
					saveAuthToken(client, result);
				}
			} else {
				// 既にあるアカウントでのgetauthToken
				authorizeWithAccount(client);
			}
			// The same instance comes back, updated in place by init when a token was obtained.
			return client;
		}

		public boolean hasAccountName() {
			return mAccountName != null;
		}

		public String getAccountName() {
			return mAccountName;
		}

		/**
		 * アクセストークンを無効にできるように。リトライがtrueなら無効になった時点で再請求。 覚えているアカウントは削除されないのでauthorizeWithAccountへ
		 * 
		 * @param client
		 * @param retry
		 */
		public void invalidateAuthToken(WebServiceClient client, boolean retry) {
			// mScope is overwritten with this client's scope; a client with no scope is not
			// invalidated.
			mScope = client.getCurrentScope();
			if (null != mScope) {
				String authToken = client.getToken();
				if (authToken != null) {
					accountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
				}
			}
			// Retry reuses the remembered account name, so the same account gets a new token.
			if (retry) {
				authorizeWithAccount(client);
			}
		}

		/**
		 * @return AccountManager
		 */
		public AccountManager getAccountManager() {
			return accountManager;
		}

		/**
		 * アカウント選択
		 */
		private Bundle chooseAccount() {
			// Shows the chooser on the Activity (add-account when none exist) and waits for the
			// chosen account's token; with no callback, the result arrives only through the
			// future.
			return getFutureBundle(accountManager.getAuthTokenByFeatures(ACCOUNT_TYPE, mScope, null, activity, null,
					null, null, null));
		}

		/**
		 * 事前に認証を受けて管理しているアクセストークン情報、リフレッシュの処理 UI展開する場合アカウントの有効化確認をする場合向け
		 */
		@SuppressLint("NewApi")
		final void authorizeWithAccount(WebServiceClient client) {
			mScope = client.getCurrentScope();

			Account account = null;
			// 同名のアカウントから選択
			for (Account acc : accountManager.getAccounts()) {
				// A null mAccountName matches no account and leads to the chooser below.
				if (acc.name.equals(mAccountName)) {
					account = acc;
					break;
				}
			}
			Bundle result = null;
			if (null == account) {
				// すでにアカウントが削除されている場合
				LogUtil.w("SyncOAuth2Client", "initClientAuth: the account has already been deleted!!:"
						+ mAccountName);
				// Called with retry false so it does not re-enter authorizeWithAccount.
				invalidateAuthToken(client, false);
				// choose again アカウント選択しなおしからOnGetAuthToken
				result = chooseAccount();
			} else {
				if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
					// From API 14 the overload with an options Bundle is used, and before that the
					// older one; notifyAuthFailure true lets a consent intent come back in the
					// bundle.
					result = getFutureBundle(accountManager.getAuthToken(account, mScope, null, true, null, null));
				} else {
					result = getFutureBundle(accountManager.getAuthToken(account, mScope, true, null, null));
				}
			}
			if (result != null) {
				// KEY_INTENT means the user must approve access; no token is saved now, and the
				// retry happens through onActivityResult.
				if (result.containsKey(AccountManager.KEY_INTENT)) {
					Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
					int flags = intent.getFlags();
					flags ^= Intent.FLAG_ACTIVITY_NEW_TASK;
					intent.setFlags(flags);
					// 認証画面から戻ってきた時はONACTIVITYRESULT
					serviceScope = client.getCurrentScope();
					// The result goes to the Activity, which must pass it on to
					// SyncOAuth2Client.onActivityResult.
					activity.startActivityForResult(intent, REQUEST_CODE_AUTH);
				} else if (result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
					saveAuthToken(client, result);
				}
			}
		}

		/**
		 * Blocks for up to 120 seconds and must not run on the main thread; cancellation or any
		 * failure gives null, so callers test only for null.
		 */
		private Bundle getFutureBundle(AccountManagerFuture<Bundle> future) {
			Bundle result = null;
			try {
				// get Bundle
				result = future.getResult(120, TimeUnit.SECONDS);
			} catch (OperationCanceledException e) {
			} catch (Exception e) {
				LogUtil.e("SyncOAuth2Client", "getFutureBundle:failed to get AuthToken", e);
				return null;
			}
			return result;
		}

		/**
		 * 認証情報保存処理
		 * 
		 * @param client
		 * 
		 * @param result
		 */
		private void saveAuthToken(WebServiceClient client, Bundle result) {
			MyDebugUtils.checkNotNull(activity);

			// This name replaces the remembered one for every later scope.
			mAccountName = result.getString(AccountManager.KEY_ACCOUNT_NAME);
			String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

			// A null token does not stop the flow: the name is still saved and init receives a
			// null token.
			if (null == authToken) {
				// 処理継続してみるが...
				LogUtil.e("SyncOAuth2Client", "authTokenがNULL accountName=" + mAccountName);
			}
			// Written under the per-scope key of the client's scope.
			if (mUsePreference) {
				// AccountNameをpreferenceに保存
				MultiPreferences.getSharedPreference(activity).edit()
						.putString(getAccountPrefKey(client.getCurrentScope()), mAccountName).commit();
			}
			// 初期化処理
			client.init(mAccountName, authToken, mScope);
		}
	}

	/**
	 * 実行処理
	 */
	public static class AsyncTaskGetJson extends AsyncTask<String, Void, JSONObject> {
		/** HttpClient */
		protected DefaultHttpClient client;
		/**
		 * リスナー 処理時間がかかることが想定されるので指定されている場合は設定必須
		 */
		protected OAuth2Client.OnResultEventListener listener;

		/**
		 * 実行前処理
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
		protected JSONObject doInBackground(String... params) {
			// Only params[0] is read, as the complete URL; no token is added.
			final String url = params[0];
			client = new DefaultHttpClient();
			HttpGet request;
			try {
				request = new HttpGet(url);
				// The HTTP status is not checked; any body that parses as JSON is returned.
				final HttpResponse response = client.execute(request);
				final HttpEntity entity = response.getEntity();
				// JSON解析
				final String responseBody = EntityUtils.toString(entity);
				final JSONObject json = new JSONObject(responseBody);
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the one-shot client on success and failure alike.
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
			} else {
				Log.d("onPostExecute", "JSON取得成功");
			}
			// Called on the main thread with the JSON, or null after any failure.
			if (listener != null) {
				listener.onResult(result);
			}
		}

		/**
		 * 中止時処理
		 * 
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// Null when cancelled before doInBackground created the client.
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
			this.listener = listener;
		}

	}

	/**
	 * Builds the per-scope preference key, e.g. scope "S" gives "authAccount-S", so each scope can
	 * remember its own account name.
	 */
	private static String getAccountPrefKey(String scope) {
		return "authAccount-" + scope;
	}

	/**
	 * Created once from the Activity and keeps one remembered account name across all scopes.
	 */
	private OAuth2ServiceAuthorizer authorizer;

	/**
	 * Scope of the service whose consent screen is open; the authorizer sets it just before
	 * launching and onActivityResult reads it.
	 */
	private String serviceScope;

	private OAuth2Client.OnAuthorizedCallback authCallback;

	/** スコープとServiceClientリスト */
	private Map<String, WebServiceClient> services = new HashMap<String, WebServiceClient>();

	/**
	 * The Activity provides choosers, consent screens and preferences, and must forward its
	 * onActivityResult to this object.
	 */
	public SyncOAuth2Client(Activity activity) {
		// Activityが指定されている場合は自動セット
		if (activity instanceof OAuth2Client.OnAuthorizedCallback) {
			authCallback = (OAuth2Client.OnAuthorizedCallback) activity;
		}
		authorizer = new OAuth2ServiceAuthorizer(activity);
	}

	public void setOnGetAuthTokenCallback(OAuth2Client.OnAuthorizedCallback onGetAuthTokenCallback) {
		this.authCallback = onGetAuthTokenCallback;
	}

	/**
	 * Needs a public constructor taking a SyncOAuth2Client. A null class or an already added scope
	 * returns null and keeps the existing entry; a missing or throwing constructor is logged and
	 * also gives null.
	 */
	public WebServiceClient addService(Class<? extends WebServiceClient> serviceClass, String scope) {
		WebServiceClient service = null;
		try {
			if (null == serviceClass || this.services.containsKey(scope)) {
				service = null;
			} else {
				Constructor<? extends WebServiceClient> constructor = serviceClass
						.getConstructor(SyncOAuth2Client.class);
				service = constructor.newInstance(this);
				// the authorizer reads the scope from the service
				service.init(null, null, scope);
				services.put(scope, service);
			}
		} catch (Exception e) {
			LogUtil.e("SyncOAuth2Client", "Error on addService:", e);
		}
		return service;
	}

	public WebServiceClient getService(String scope) {
		return services.get(scope);
	}

	/**
	 * 登録済みのスコープに対する認証を行う
	 */
	public void authorize() {
		// Services are handled one after another, each call blocking until its token or failure,
		// so this must run off the main thread; HashMap order sets the sequence.
		for (String scope : services.keySet()) {
			authorizer.authorizeClient(services.get(scope));
		}
	}

	/**
	 * Handles only REQUEST_CODE_AUTH.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_AUTH:
			if (resultCode == Activity.RESULT_OK) {
				// Finds the service by the scope recorded before the consent screen opened.
				final WebServiceClient service = services.get(serviceScope);
				// this runs on the main thread, where the blocking token request can not wait
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
					@Override
					public void run() {
						authorizer.authorizeWithAccount(service);
					}
				});
			} else {
				LogUtil.w("onActivityResult", "not allowed for api access in user dialog");
			}
			break;
		}
	}

	/**
	 * Also true when no services are registered.
	 */
	public boolean hasAuthToken() {
		for (WebServiceClient service : services.values()) {
			if (service != null && !service.isAuthorized()) {
				return false;
			}
		}
		return true;
	}

	// アカウント選択インテントの生成
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Intent getChooseAccountIntent(Context context, String authTokenType, String description) {
		String accountTypes[] = new String[] { ACCOUNT_TYPE };
		// authTokenType is also used as the scope for the stored-name lookup, so the picker
		// preselects an account only when it matches a scope that has a stored name.
		return AccountManager.newChooseAccountIntent(getCurrentAccount(context, authTokenType), null, accountTypes,
				true, description, authTokenType, null, null);
	}

	public static Account getCurrentAccount(Context context, String scope) {
		final String accountName =
				MultiPreferences.getSharedPreference(context).getString(getAccountPrefKey(scope), null);
		// Null when no non-empty name is stored for that scope.
		return StringUtils.isNotEmpty(accountName) ? new Account(accountName, ACCOUNT_TYPE) : null;
	}

	/**
	 * 使用可能か判定
	 * 
	 * @param scope
	 */
	public boolean canUse(String scope) {
		// True only for an added scope whose service holds a token; unknown scopes give false.
		return services.containsKey(scope) && services.get(scope).isAuthorized();
	}

	/**
	 * アクセストークンを無効にできるように。リトライがtrueなら無効になった時点で再請求
	 * 
	 * @param scope
	 * @param retry
	 */
	public void invalidateAuthToken(String scope, boolean retry) {
		// The scope must be registered: for an unknown scope the lookup is null, and the
		// authorizer calls getCurrentScope on it.
		WebServiceClient service = services.get(scope);
		authorizer.invalidateAuthToken(service, retry);
	}
}
