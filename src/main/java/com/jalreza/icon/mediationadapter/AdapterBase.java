/*
 * Base for icon ad adapters built from a JSON config: the constructor reads the integer "id" and
 * keeps the whole object for subclasses, the public fetch stores a listener and then delegates to
 * the subclass fetch, and destoryImple drops the listener before delegating to destroy. Subclasses
 * report results through onFailed and onClicked, which forward to whatever listener is current.
 */
package com.jalreza.icon.mediationadapter;

import android.app.Activity;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdapterBase {

    private final int id;
    private JSONObject med;
    private AdapterListener listener;

    public int getId() {
        return id;
    }

    public abstract View getAdView();

    /**
     * getInt throws JSONException when "id" is missing or not a number, so no adapter is built
     * without an id.
     */
    public AdapterBase(JSONObject o) throws JSONException {
        id = o.getInt("id");
        setParameters(o);
    }

    private void setParameters(JSONObject params) {
        this.med = params;
    }

    protected JSONObject getParameters() {
        return med;
    }

    protected void onReceived() {

    }

    protected void onFailed() {
        // Reading the field once means the null check and the call use the same listener even if
        // destoryImple clears it in between.
        AdapterListener localListener = listener;
        if (localListener != null) {
            localListener.onFailed();
        }
    }

    protected void onClicked() {
        AdapterListener localListener = listener;
        if (localListener != null) {
            localListener.onClicked();
        }
    }

    protected abstract void fetch(Activity activity, int spotNo);

    public void fetch(Activity activity, int spotNo, AdapterListener listener) {
        // Checked before the listener is stored, so a null activity leaves the previous listener
        // in place.
        if (activity == null) {
            throw new NullPointerException("Activity is null");
        }
        this.listener = listener;
        fetch(activity, spotNo);
    }

    protected abstract void destroy();

    public void destoryImple() {
        // Cleared first so any callback raised while the subclass destroys itself reaches no
        // listener.
        this.listener = null;
        destroy();
    }

    public interface AdapterListener {

        public void onReceived();

        public void onFailed();

        public void onClicked();

    }

}
