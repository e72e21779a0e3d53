package com.calnonix.calnonix;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

/**
 * Callback hooks for calnonixApiManager.query. All are no-ops, so subclasses override only what
 * they need. Success may receive a cached reply when offline.
 */
public abstract class zamQueryCallback extends JsonHttpResponseHandler {
    public void Success( JSONObject data ) {
      //virtual func
    }
    public void PostQuery() {
        //virtual func
    }
    public void Offline() {
        //virtual func
    }
    public void Online() {
        //virtual func
    }
}
