/*
 * Loads an ad for one AdRequest over HTTP and reports the outcome to a single LoaderListener. load
 * builds a POST task that calls back into onResponse, which parses the body into an AdResponse and
 * calls notifySuccess or notifyFailure. Both notify methods pass the request's zone id and do
 * nothing when no listener is set.
 */
package com.veltanex;

import com.veltanex.Logger.AdLogger;
import com.veltanex.Logger.SugarDebugLogger;
import com.veltanex.Model.AdRequest;
import com.veltanex.Model.AdResponse;
import com.veltanex.exception.ResponseParseException;
import com.veltanex.network.HttpClient;
import com.veltanex.network.HttpRequestTask;
import com.veltanex.network.HttpResponse;

import org.json.JSONException;

public class AdRequestLoader implements HttpClient.ResponseListener {

    /**
     * Interface definition for a callback to be invoked after ad loading.
     */
    public interface LoaderListener {
        void onLoaded(String zoneId, AdResponse response);
        void onFailed(String zoneId, String message, boolean isLocalError);
    }

    /**
     * May be null. Set it before calling load, because a task that cannot execute reports its
     * failure synchronously inside load.
     */
    private LoaderListener listener;
    private AdRequest request;

    public AdRequestLoader(AdRequest request) {
        this.request = request;
    }

    public void load() {
        // Both numeric arguments are 60 * 1000 = 60000, and this object is passed as the task's
        // response listener.
        HttpRequestTask task = new HttpRequestTask(this,
                EnvironmentConfig.getLoadAdUrl(),
                HttpClient.HttpMethod.POST,
                request.getParams(),
                60 * 1000,
                60 * 1000);

        // A task that cannot execute is cancelled and reported as a failure with isLocalError
        // false.
        if (!task.canExecute()) {
            task.cancel();

            final String errorMessage = "loader failed  (reason = The number of threads exceeded the restriction value.)";
            notifyFailure(false, errorMessage);
        } else {
            AdLogger.log(AdLogger.LogEvent.loadAdRequestParams, request.getParams().toString());
        }
    }

    @Override
    public void onResponse(HttpResponse response) {
        AdResponse adResponse = null;
        String errorMessage = null;

        // Only a response with error false and success true counts; a body that fails to parse
        // still ends as a failure carrying the parser's message, with isLocalError false.
        if (!response.error && response.success) {
            try {
                adResponse = new AdResponse(response.body);
            } catch (ResponseParseException e) {
                errorMessage = e.getMessage();
            } catch (JSONException e) {
                errorMessage = e.getMessage();
            }

            if (null == adResponse) {
                notifyFailure(false, errorMessage);
            } else {
                notifySuccess(adResponse);
            }
        } else {
            // An error response keeps its own message; otherwise the body is parsed for the
            // server's message, falling back to the response's message when that is empty (message
            // "" gives response.getErrorMessage()).
            if (response.error) {
                errorMessage = response.getErrorMessage();
            } else {
                try {
                    adResponse = new AdResponse(response.body);
                    if (!adResponse.getMessage().equals("")) {
                        SugarDebugLogger.d(adResponse.getMessage());
                    }
                    errorMessage = SugarUtil.isEmptyValue(adResponse.getMessage()) ? response.getErrorMessage() : adResponse.getMessage();
                } catch (ResponseParseException e) {
                    errorMessage = e.getMessage();
                } catch (JSONException e) {
                    errorMessage = e.getMessage();
                }
            }

            // response.error is passed as isLocalError, so only responses with error set are
            // flagged local.
            notifyFailure(response.error, errorMessage);
        }
    }

    private void notifySuccess(AdResponse response) {
        if (null != listener) {
            listener.onLoaded(request.getZoneId(), response);
        }
    }

    private void notifyFailure(boolean isLocalError, String message) {
        if (null != listener) {
            listener.onFailed(request.getZoneId(), message, isLocalError);
        }
    }

    public void setListener(LoaderListener l) {
        listener = l;
    }
}
