package com.jalvedex.social;

import android.util.Base64;

import org.json.JSONObject;

import java.util.LinkedHashMap;

/**
 * A named query to the social server with its parameters; PapayaSocialSdk.submitQuery sends it.
 */
public final class PPYSocialQuery {
    private final String name;
    private final QueryDelegate delegate;
    private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

    public interface QueryDelegate {
        void onQueryResponse(PPYSocialQuery query, JSONObject response);

        void onQueryFailed(PPYSocialQuery query, String msg);
    }

    public PPYSocialQuery(String name, QueryDelegate delegate) {
        this.name = name;
        this.delegate = delegate;
    }

    public PPYSocialQuery put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /**
     * A binary value travels as Base64 text.
     */
    public PPYSocialQuery put(String key, byte[] value) {
        return put(key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    public String getName() {
        return name;
    }

    public LinkedHashMap<String, Object> getParams() {
        return params;
    }

    public QueryDelegate getDelegate() {
        return delegate;
    }
}
