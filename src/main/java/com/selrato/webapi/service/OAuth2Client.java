/*
 * Runs as a headless support Fragment that gets OAuth2 access tokens from the Android
 * AccountManager and gives each token to the WebServiceClient registered for its scope. addService
 * builds services by reflection into a map keyed by scope. startAuthorize then either has the user
 * pick an account or reuses the remembered name, and requests one token per scope through
 * asynchronous AccountManager callbacks. When consent is needed, the returned intent is launched
 * and onActivityResult repeats the request. The shared mCurrentScope field ties each callback or
 * activity result back to its service, and onActivityCreated must run first because it sets
 * mContext and mAccountManager.
 */
package com.selrato.webapi.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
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
import android.support.v4.app.Fragment;
import android.util.Log;

import com.selrato.common.ApiHelper;
import com.selrato.common.preference.MultiPreferences;
import com.selrato.common.util.LogUtil;
import com.selrato.common.util.MyDebugUtils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Must be attached to an Activity: token requests pass getActivity() to AccountManager, and
 * consent screens start through this fragment's startActivityForResult so their results return to
 * onActivityResult here.
 */
public class OAuth2Client extends Fragment {
	/**
	 * Account type used for the account chooser, token invalidation and the Account built from the
	 * stored name.
	 */
	public static final String ACCOUNT_TYPE = "com.google";
	public static final String KEY_AUTH_ERROR = "\"code\":401";
	/** Request code for the Authenticate UI flow */
	protected static final int REQUEST_CODE_AUTH = 4;

	/** アカウント選択状態保持フラグ ONなら SharedPreferenceより前回選択アカウント取得し、次回用に保存 */
	protected boolean mUsePreference = true;

	/** 現在のスコープ Preference用 */
	protected String mCurrentScope;

	/** アカウント名 */
	protected String mAccountName;

	/** コンテキスト */
	protected Context mContext;

	/**
	 * Null until onActivityCreated, so every token call must come after the fragment's activity is
	 * created.
	 */
	protected AccountManager mAccountManager;

	/**
	 * Gets the account name and token after each successful fetch; onAttach or
	 * setOnGetAuthTokenCallback sets it, and whichever runs last wins.
	 */
	private OnAuthorizedCallback onAuthorizedCallback;

	/** スコープとServiceClientリスト */
	private Map<String, WebServiceClient> services = new HashMap<String, WebServiceClient>();
	private OnFragmentStartedListener onFragmentStartedListener;

	public interface OnAuthorizedCallback {
		/**
		 * Called on the main thread once for each scope whose token arrives, so three registered
		 * scopes can trigger it three times.
		 */
		public void onAuthorized(String accountName, String authToken);
	}

	public interface OnFragmentStartedListener {
		public void onStarted();
	}

	/**
	 * Fetches any URL with a GET and parses the body as a JSON object; it adds no token, so the
	 * URL must already carry whatever the server needs.
	 */
	public static class AsyncTaskGetJson extends AsyncTask<String, Void, JSONObject> {
		/** HttpClient */
		protected DefaultHttpClient client;
		/**
		 * リスナー 処理時間がかかることが想定されるので指定されている場合は設定必須
		 */
		protected OnResultEventListener listener;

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
		protected JSONObject doInBackground(String... params) {
			// At least one URL must be passed to execute(); only the first is read, and with none
			// this line throws outside the try block.
			final String url = params[0];
			// Kept in a field so onCancelled can shut down the same connection manager.
			client = new DefaultHttpClient();
			HttpGet request;
			try {
				request = new HttpGet(url);
				// The HTTP status is not checked, so an error body that is valid JSON comes back
				// like a success.
				final HttpResponse response = client.execute(request);
				final HttpEntity entity = response.getEntity();
				final String responseBody = EntityUtils.toString(entity);
				final JSONObject json = new JSONObject(responseBody);
				return json;
			} catch (Exception e) {
				// Network, HTTP and JSON errors all end here and fall through to return null.
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike and releases this one-shot client's
				// connections.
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
			// Runs on the main thread; the listener gets the parsed object or null, and without a
			// listener the result is dropped.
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
			// Null when the task is cancelled before doInBackground has created the client.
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
		public void setListener(final OnResultEventListener listener) {
			this.listener = listener;
		}

	}

	public interface OnResultEventListener {
		/**
		 * The type parameter comes from the call site; the callers shown pass a JSONObject or
		 * null, so implementations cast the argument.
		 */
		public <T> void onResult(T resultData);
	}

	public void setOnFragmentStartedListener(OnFragmentStartedListener onFragmentStartedListener) {
		this.onFragmentStartedListener = onFragmentStartedListener;
	}

	public void setOnGetAuthTokenCallback(OnAuthorizedCallback onGetAuthTokenCallback) {
		this.onAuthorizedCallback = onGetAuthTokenCallback;
	}

	/**
	 * Creates one service per scope through the class's public constructor that takes an
	 * OAuth2Client. A null class or an already registered scope returns null and keeps the
	 * existing entry; a missing or throwing constructor is logged and also gives null.
	 */
	public WebServiceClient addService(Class<? extends WebServiceClient> serviceClass, String scope) {
		WebServiceClient service = null;
		try {
			if (null == serviceClass || this.services.containsKey(scope)) {
				service = null;
			} else {
				Constructor<? extends WebServiceClient> constructor = serviceClass
						.getConstructor(OAuth2Client.class);
				service = constructor.newInstance(this);
				// startAuthorize and hasAuthToken iterate this map, so services must be added
				// before authorization starts.
				services.put(scope, service);
			}
		} catch (Exception e) {
			LogUtil.e("OAuth2Client", "Error on addService:", e);
		}
		return service;
	}

	public WebServiceClient getService(String scope) {
		// Null for a scope that was never added.
		return services.get(scope);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Activityが指定されている場合は自動セット
		if (activity instanceof OnAuthorizedCallback) {
			// A callback set later with setOnGetAuthTokenCallback replaces this one.
			onAuthorizedCallback = (OnAuthorizedCallback) activity;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application context outlives the Activity, so holding it here does not keep a
		// destroyed Activity reachable.
		mContext = getActivity().getApplicationContext();
		mAccountManager = AccountManager.get(mContext);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (onFragmentStartedListener != null) {
			// onStart follows onActivityCreated, so when this listener runs, mContext and
			// mAccountManager are set and startAuthorize can be called.
			onFragmentStartedListener.onStarted();
		}
	}

	// アカウント選択インテントの生成
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public static Intent getChooseAccountIntent(Context context, String authTokenType, String description) {
		String accountTypes[] = new String[] { ACCOUNT_TYPE };
		// Builds the system picker limited to ACCOUNT_TYPE, with the remembered account
		// preselected (or none) and the picker shown even when only one account exists;
		// authTokenType is passed on for an account added from the picker.
		return AccountManager.newChooseAccountIntent(getCurrentAccount(context), null, accountTypes, true, description,
				authTokenType, null, null);
	}

	/**
	 * 指定のAccountを取得
	 * 
	 * @param context コンテキスト
	 * @return 取得できれば帰ってくる。なければNULL
	 */
	public static Account getCurrentAccount(Context context) {
		// Reads the key that onGetAuthToken writes when mUsePreference is on, so this is the last
		// account that received a token.
		final String accountName =
				MultiPreferences.getSharedPreference(context).getString("authAccount", null);
		// A missing or empty name both give null.
		return StringUtils.isNotEmpty(accountName) ? new Account(accountName, ACCOUNT_TYPE) : null;
	}

	/**
	 * @return アカウントを取得しているか
	 */
	public boolean hasAccountName() {
		return mAccountName != null;
	}

	/**
	 * Needs onActivityCreated to have run, since it reads mContext and mAccountManager; with no
	 * services registered, no token is requested.
	 */
	public void startAuthorize() {
		// Takes a snapshot so the callback below walks the same list; HashMap order decides which
		// scope goes first.
		final String serviceScopes[] = services.keySet().toArray(new String[0]);
		// A name already held in memory wins over the stored one; with mUsePreference off, a new
		// fragment always goes to the chooser.
		if (mUsePreference && null == mAccountName) {
			mAccountName =
					MultiPreferences.getSharedPreference(mContext).getString("authAccount", null);
		}
		if (null == mAccountName) {
			if (serviceScopes.length > 0) {
				// With no known account, only the first scope goes through the chooser, and
				// onGetAuthToken records the chosen name before the other scopes are requested
				// with it. Example: scopes {A, B, C} give one chooser for A, then plain token
				// requests for B and C.
				chooseAccount(serviceScopes[0], new AccountManagerCallback<Bundle>() {

					@Override
					public void run(AccountManagerFuture<Bundle> future) {
						onGetAuthToken(future);
						// Starts at 1 because index 0 was served by the chooser request.
						for (int i = 1; i < serviceScopes.length; i++) {
							getAuthToken(serviceScopes[i]); // すでにアカウントが取得済みなのでAuthTokenだけ取得
						}
					}
				});
			}
		} else {
			// 既にあるアカウントでのgetauthToken
			for (String scope : services.keySet()) {
				// Each scope's callback runs on its own and may finish in any order.
				getAuthToken(scope);
			}
		}
	}

	/**
	 * アクセストークンを無効にできるように。リトライがtrueなら無効になった時点で再請求
	 * 
	 * @param scope
	 * @param retry
	 */
	public void invalidateAuthToken(String scope, boolean retry) {
		// Only a registered scope whose service holds a token is invalidated in AccountManager's
		// cache, so the next request fetches a new token instead of the cached one.
		if (services.containsKey(scope) && services.get(scope) != null) {
			String authToken = services.get(scope).getToken();
			if (authToken != null) {
				mAccountManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
			}
		}
		// With retry, a new token is requested for the current account and reaches the service
		// through onGetAuthToken.
		if (retry) {
			getAuthToken(scope);
		}
	}

	/**
	 * @return AccountManager
	 */
	public AccountManager getAccountManager() {
		return mAccountManager;
	}

	/**
	 * スコープ指定アカウント選択
	 * 
	 * @param scope スコープ -> 後々アプリでcurrentScopeみたくフィールドに保持
	 */
	protected void chooseAccount(String scope, AccountManagerCallback<Bundle> callback) {
		// There is one slot shared by all requests. onGetAuthToken and onActivityResult read it
		// later to pick the service, so each callback sets it back to its own scope first.
		mCurrentScope = scope;
		// AccountManager shows a chooser for this type (or an add-account flow when there is
		// none), then gives the callback a token for the scope on the main thread; getActivity()
		// must be non-null here.
		mAccountManager.getAuthTokenByFeatures(OAuth2Client.ACCOUNT_TYPE, mCurrentScope, null, getActivity(), null,
				null, callback, null);
	}

	/**
	 * True when every registered service holds a token, and also when none are registered.
	 */
	public boolean hasAuthToken() {

		for (WebServiceClient service : services.values()) {
			if (service != null && !service.isAuthorized()) {
				return false;
			}
		}
		return true;
	}

	public String getAccountName() {
		return mAccountName;
	}

	/**
	 * 事前に認証を受けて管理しているアクセストークン情報、リフレッシュの処理
	 */
	@SuppressLint("NewApi")
	protected void getAuthToken(String scope) {
		// A null or unknown mAccountName matches no device account and leads to the chooser
		// branch.
		Account account = null;
		// 同名のアカウントから選択
		for (Account acc : mAccountManager.getAccounts()) {
			if (acc.name.equals(mAccountName)) {
				account = acc;
				break;
			}
		}

		if (null == account) {
			LogUtil.w("OAuth2Client", "getAuthToken: the account has already been deleted!!:" + mAccountName);
			// アカウントTokenを無効にする。
			invalidateAuthToken(scope, false);
			// choose again アカウント選択しなおしからOnGetAuthToken
			chooseAccount(scope, new AccountManagerCallback<Bundle>() {
				public void run(AccountManagerFuture<Bundle> future) {
					// the token is this scope's, whichever scope was asked for last
					mCurrentScope = scope;
					onGetAuthToken(future);
				}
			});
		} else {
			// Set before the request so a consent screen launched from the callback can be matched
			// back to this scope in onActivityResult.
			mCurrentScope = scope;
			AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
				public void run(AccountManagerFuture<Bundle> future) {
					Bundle bundle;
					// the token (or the consent screen's result) is this scope's, whichever scope was
					// asked for last
					mCurrentScope = scope;
					try {
						bundle = future.getResult();
						// KEY_INTENT means the user must grant access first; no token is delivered
						// until that screen returns RESULT_OK and the token is requested again.
						if (bundle.containsKey(AccountManager.KEY_INTENT)) {
							Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
							int flags = intent.getFlags();
							flags ^= Intent.FLAG_ACTIVITY_NEW_TASK;
							intent.setFlags(flags);
							// 認証画面から戻ってきた時はONACTIVITYRESULT
							startActivityForResult(intent, REQUEST_CODE_AUTH);
						} else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
							// onGetAuthToken calls getResult on the same finished future and
							// receives the same bundle.
							onGetAuthToken(future);
						}

					} catch (Exception e) {
						// Cancellation, authenticator and I/O errors are only logged, and the
						// service stays without a token.
						LogUtil.e("getAuthToken", "Failed to get authToken:", e);
					}
				}
			};
			// From API 14 the overload with an options Bundle is used; older levels use the one
			// without it.
			if (ApiHelper.hasEqualOrOverAPILevel(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
				mAccountManager.getAuthToken(account, scope, null, true, callback, null);
			} else {
				mAccountManager.getAuthToken(account, scope, true, callback, null);
			}
		}

	}

	/*
	 * アカウント選択
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_CODE_AUTH:
			if (resultCode == Activity.RESULT_OK) {
				// The callback that launched the consent screen set mCurrentScope to that screen's
				// scope, so the token is requested again for it.
				getAuthToken(mCurrentScope);
			} else {
				LogUtil.w("onActivityResult", "not allowed for api access in user dialog");
			}
			break;
		}
	}

	/**
	 * Final step of every token request: reads the bundle, records and stores the account name,
	 * initialises the service for mCurrentScope and notifies the callback. mCurrentScope must name
	 * a registered service; otherwise the null lookup fails, the failure is logged and the
	 * callback is not reached.
	 */
	protected void onGetAuthToken(AccountManagerFuture<Bundle> future) {
		// The inner handler ignores cancellation, such as the user closing the chooser; every
		// other failure, a null token included, reaches the outer log.
		try {
			try {
				MyDebugUtils.checkNotNull(mContext);
				// get Bundle
				Bundle bundle = future.getResult();

				// The account name is updated even when the token checked below turns out to be
				// null.
				mAccountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
				String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				if (null == authToken) {
					// Thrown to skip saving and service setup; the outer handler logs it.
					throw new Exception("authTokenがNULL accountName=" + mAccountName);
				}
				if (mUsePreference) {
					// AccountNameをpreferenceに保存
					MultiPreferences.getSharedPreference(mContext).edit()
							.putString("authAccount", mAccountName).commit();
				}
				// 初期化処理
				services.get(mCurrentScope).init(mAccountName, authToken, mCurrentScope);
				if (onAuthorizedCallback != null) {
					onAuthorizedCallback.onAuthorized(mAccountName, authToken);
				}
			} catch (OperationCanceledException e) {
				// the request was canceled for some reason
			}
		} catch (Exception e) {
			LogUtil.e("OAuth2Client", "onGetAuthToken:failed to get AuthToken", e);
		}
	}

}
