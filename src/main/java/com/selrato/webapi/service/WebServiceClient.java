package com.selrato.webapi.service;

import android.os.Bundle;

import com.selrato.common.task.ThreadPool;

/**
 * A web service reached with an OAuth2 token. OAuth2Client and SyncOAuth2Client create clients by
 * reflection and call them through this interface.
 */
public interface WebServiceClient {

    /**
     * Takes the account, its token and the scope the token was granted for.
     */
    public void init(String accountName, String authToken, String scope);

    public String getToken();

    public String getCurrentScope();

    /**
     * True while the token can still be used for a request.
     */
    public boolean isAuthorized();

    /**
     * Runs the named operation in the background and reports to the listener.
     */
    public void request(String operation, Bundle params, OAuth2Client.OnResultEventListener listener);

    /**
     * The named operation as a job, for callers that run it on their own thread pool.
     */
    @SuppressWarnings("rawtypes")
    public ThreadPool.Job getOperationJob(String operation, Bundle params);
}
