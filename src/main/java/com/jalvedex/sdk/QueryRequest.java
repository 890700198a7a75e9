/*
 * Builds the request URL from the query's name and parameters, marks the request dispatchable so
 * WebCache handles any "payloads" in the reply first, and makes the request its own delegate so
 * the reply is then decoded here. A null query delegate means the reply is dropped without being
 * parsed.
 */
package com.jalvedex.sdk;

import com.jalvedex.social.PPYSocialQuery;

/**
 * Sends a PPYSocialQuery as "name?key=value..." and tells its QueryDelegate the reply's "result"
 * object, or its "error".
 */
public final class QueryRequest extends WebRequest implements WebConnection.Delegate {
    private final PPYSocialQuery query;

    public QueryRequest(PPYSocialQuery query) {
        super(HttpJsonUtils.createURL(HttpJsonUtils.compositeUrl(query.getName(), query.getParams())), false);
        this.query = query;
        setDispatchable(true);
        setDelegate(this);
    }

    @Override
    public void connectionFinished(WebConnection connection) {
        PPYSocialQuery.QueryDelegate delegate = query.getDelegate();
        if (delegate != null) {
            JsonObject reply = HttpJsonUtils.parseJsonObject(connection.getText());
            String error = HttpJsonUtils.getJsonString(reply, "error");
            // "error" is checked first, so a reply carrying both "error" and "result" is reported
            // as a failure.
            if (error != null) {
                delegate.onQueryFailed(query, error);
            } else {
                delegate.onQueryResponse(query, HttpJsonUtils.convertJSON(HttpJsonUtils.getJsonObject(reply, "result")));
            }
        }
    }

    @Override
    public void connectionFailed(WebConnection connection, int errorCode) {
        PPYSocialQuery.QueryDelegate delegate = query.getDelegate();
        if (delegate != null) {
            // errorCode is the HTTP status from WebCache, 0 when no response arrived, for example
            // "HTTP 0" after a network exception.
            delegate.onQueryFailed(query, "HTTP " + errorCode);
        }
    }
}
