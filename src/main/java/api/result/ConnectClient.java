/*
 * Turns calls on annotated service interfaces into POST requests that carry a fixed set of client
 * values. getService returns a cached dynamic proxy whose handler records the invoked @Command
 * method and its arguments in a thread-local. newCall then reads that record to build a
 * RemoteCall, so the proxy method must be invoked on the same thread just before newCall.
 * RemoteCall either sends through the shared Volley queue or blocks on a future, and turns the
 * JSON body into an ApiResult through CommandClient. Its asynchronous results are posted to the
 * main handler, or to a static TaskQueue for flagged methods when logs and feature flags are on.
 */
package api.result;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;
import com.fenlerel.connect.common.io.ApiErrorCode;
import com.fenlerel.connect.common.io.ApiException;
import com.fenlerel.connect.common.io.Command;
import com.fenlerel.connect.common.io.CommandClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import com.fenlerel.android.BaseApplication;
import com.fenlerel.connect.client.utils.Logger;
import logging.FeatureFlags;
import account.TokenManager;
import app.utils.AssertHelper;
import network.QueueProvider;
import org.json.JSONException;
import org.json.JSONObject;
import tasks.BackgroundTask;
import tasks.TaskQueue;
import util.AppUtils;

public class ConnectClient {
    private final ThreadLocal<PendingInvocation> pending = new ThreadLocal<>();

    private String url;
    /**
     * Client values sent with every request. RemoteCall receives them as its headers, so they
     * travel as HTTP headers, not as form parameters.
     */
    private Map<String, String> commonParams;

    /**
     * Non-null only when FeatureFlags.enabled and logging were both on at class load. Tasks for
     * flagged methods are added here instead of being posted, and the "unblock" broadcast calls
     * unblock on it.
     */
    private @Nullable
    static TaskQueue blockGate = null;

    public ConnectClient(String url, String app, String pushTkn, @Nullable String lang, String account, String tkn) {
        this.url = url;

        // The app version code becomes the clv value, and a null lang falls back to
        // AppUtils.getLanguage().
        String clv = String.valueOf(AppUtils.getVersionCode());
        if (lang == null)
            lang = AppUtils.getLanguage();

        this.commonParams = new HashMap<>();
        this.commonParams.put("app", app);
        this.commonParams.put("lang", lang);
        this.commonParams.put("pushtkn", pushTkn);
        this.commonParams.put("account", account);
        this.commonParams.put("tkn", tkn);
        this.commonParams.put("clv", clv);
        this.commonParams.put("gdpr", "true");
        AssertHelper.checkReported(!TextUtils.isEmpty(pushTkn));
    }

    static {
        // Evaluated once, when the class loads, so changing the flags later neither creates nor
        // removes the gate.
        if (FeatureFlags.enabled && BaseApplication.isLogsEnabled()) {
            blockGate = new TaskQueue();
            BaseApplication.registerReceiverSafely(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    blockGate.unblock();
                }
            }, new IntentFilter("unblock"));

        } else {
            blockGate = null;
        }
    }

    private <T> ApiCall<T> buildCall(String url, T req, boolean addToFront) {
        // Needs a @Command method to have been invoked on a service proxy from this thread
        // beforehand; otherwise pending.get() returns null. addToFront becomes RemoteCall's
        // cancelExisting.
        return new RemoteCall<T>(url, this.commonParams, pending.get().getMethod(), pending.get().getArgs(), addToFront);
    }

    /**
     * One proxy per interface class, guarded by getService's lock.
     */
    private Map<Class, Object> proxies = new HashMap<>();

    /**
     * Creates the proxy on first request and returns the same instance for later requests for that
     * interface, each backed by its own CommandRecorder.
     */
    public synchronized <P> P getService(Class<P> service) {
        Object proxy = proxies.get(service);
        if (proxy == null) {
            proxy = Proxy.newProxyInstance(
                    service.getClassLoader(),
                    new Class[]{service},
                    new CommandRecorder());
            proxies.put(service, proxy);
        }
        return (P) proxy;
    }

    // Remembers the last invoked command method on this thread so that newCall can build a request for it.
    private class CommandRecorder implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            // Methods without @Command leave the previous recording untouched. The proxy's return
            // value is always null, and the real result comes from the ApiCall that newCall
            // builds.
            Command command = method.getAnnotation(Command.class);
            if (command != null)
                ConnectClient.this.pending.set(new PendingInvocation(method, args));
            return null;
        }
    }

    public <T> ApiCall<T> newCall(T proxy) {
        // Example: newCall(service.someCommand(x)) first runs someCommand on the proxy, which
        // records the method and x and returns null. It then builds a call for that recording
        // without cancelling earlier requests.
        return buildCall(url, proxy, false);
    }

    private class RemoteCall<T> extends BaseCall<T> {
        /**
         * When true, queued requests tagged with the same method name are cancelled before this
         * one is added.
         */
        private boolean cancelExisting;

        RemoteCall(String url, Map<String, String> headers, java.lang.reflect.Method method, Object[] args, boolean cancelExisting) {
            super(url, headers, method, args);
            this.cancelExisting = cancelExisting;
        }

        /**
         * The callbacks capture callHeaders, which VolleyRequest fills with the response headers
         * while parsing, so the listener later receives them as extras. A failure while building
         * the request reaches the listener at once as a clientError result and is not thrown.
         */
        private void startRequest(final ResultListener<T> listener) {
            try {
                final Map<String, String> callHeaders = new Hashtable<>();
                Logger.log("executing method", method);
                CommandClient.Request request = CommandClient.buildRequestEntity(method, args);
                VolleyRequest volleyRequest = new VolleyRequest(url, request,
                        response -> postResult(listener, callHeaders, response),
                        error -> postError(listener, error),
                        callHeaders);
                // The method name is the tag, so cancelExisting cancels only earlier requests for
                // the same command.
                volleyRequest.setTag(method.getName());
                addToQueue(volleyRequest);
            } catch (Throwable err) {
                AssertHelper.checkThrowableQuiet(err);
                Logger.log("error remote method", err);
                listener.onResult(new ApiResult<T>(null, new ApiException(ApiErrorCode.clientError, err)));
            }
        }

        private void addToQueue(VolleyRequest volleyRequest) {
            RequestQueue queue = QueueProvider.getInstance().getRequestQueue();
            if (cancelExisting)
                queue.cancelAll(volleyRequest.getTag());

            queue.add(volleyRequest);
        }


        /**
         * The cached flag matters only when an auth error is passed to TokenManager. Exceptions
         * other than ApiException become clientError results without the response headers.
         */
        private ApiResult<T> parseResponse(JSONObject response, Map<String, String> headers, boolean cached) {
            try {
                Logger.log("Volley response: ", response.toString());
                Object result = CommandClient.resolveBody(response, method);
                Logger.log("http execute done", result);
                ApiResult<T> callResult = new ApiResult<T>((T) result);
                callResult.setExtras(headers);

                return callResult;
            } catch (ApiException err) {
                Logger.log("http execute done", "failed", err, err.getApiErrorCode());
                // Auth failures notify TokenManager; the result is marked handled only when it
                // signed the user out, and the error is still returned.
                boolean handled = AuthErrors.isAuthError(err.getApiErrorCode())
                        && TokenManager.onAuthError(cached, err.getApiErrorCode());
                ApiResult<T> callResult = new ApiResult<T>(null, err, handled);
                callResult.setExtras(headers);
                return callResult;
            } catch (Throwable err) {
                Logger.log("error remote method", err);
                return new ApiResult<T>(null, new ApiException(ApiErrorCode.clientError, err));
            }
        }

        private void deliverResult(ResultListener<T> listener, JSONObject response, Map<String, String> headers) {
            // listener.isDone() is used as the cached flag, so with executeWithCallback's listener
            // it is always false.
            listener.onResult(parseResponse(response, headers, listener.isDone()));
        }

        private void postResult(ResultListener<T> listener, Map<String, String> headers, JSONObject response) {
            // Parsing runs inside the dispatched task, so a response for a blocked method is
            // neither parsed nor delivered until the gate runs the task.
            dispatch(() -> deliverResult(listener, response, headers));
        }

        private static <T> void deliverError(VolleyError error, ResultListener<T> listener) {
            // Only the VolleyError's cause is wrapped, so the VolleyError itself, including any
            // network response it holds, is not passed on.
            listener.onResult(new ApiResult<T>(null, new ApiException(ApiErrorCode.clientError, error.getCause())));
        }

        private void postError(ResultListener<T> listener, VolleyError error) {
            dispatch(() -> deliverError(error, listener));
        }

        private void dispatch(Runnable task) {
            // Example: for a method named getFeed the flag checked is "block-getFeed". If that
            // flag is on and the gate exists, the task is added to the gate; otherwise it is
            // posted to the main thread.
            if (blockGate != null && FeatureFlags.isEnabled("block-" + method.getName()))
                blockGate.add(task);
            else
                BaseApplication.mainHandler.post(task);
        }

        @Override
        public void enqueue(ResultListener<T> listener) {
            // With no onComplete hook, the request is built on the caller's thread. Otherwise the
            // hook runs first on a background task and the request starts after it returns. The
            // hook is checked again there because setOnComplete can clear it before the task runs.
            if (onComplete == null)
                startRequest(listener);
            else
                new BackgroundTask() {
                    @Override
                    protected void doInBackground() {
                        if (onComplete != null)
                            onComplete.run();
                        startRequest(listener);
                    }
                }.start();
        }

        @Override
        public ApiResult<T> executeSync(boolean cached) {
            try {
                Logger.log("executing method", method);

                Map<String, String> extras = new Hashtable<>();
                CommandClient.Request request = CommandClient.buildRequestEntity(method, args);
                // One command goes through OkHttp instead of Volley. Both paths fill extras with
                // the response headers and parse the body with parseResponse.
                if (method.getName().equalsIgnoreCase("searchWithNativesQuick")) {
                    JSONObject response = HttpExecutor.execute(url, request.getParameters(), headers, extras);
                    return parseResponse(response, extras, cached);
                } else {
                    RequestFuture<JSONObject> future = RequestFuture.newFuture();
                    VolleyRequest volleyRequest = new VolleyRequest(url, request, future, future, extras);
                    volleyRequest.setTag(method.getName());
                    addToQueue(volleyRequest);

                    // Waits with no limit of its own; the request's retry policy gives a 30-second
                    // timeout and no retries.
                    JSONObject result = future.get();
                    return parseResponse(result, extras, cached);
                }
            } catch (Throwable err) {
                Logger.log("error remote method", err);
                // ExecutionException wraps the VolleyError that failed the future. Only a
                // TimeoutError cause is converted; every other failure is wrapped as it is.
                if (err instanceof ExecutionException && err.getCause() instanceof TimeoutError) {
                    // a timeout is reported as an I/O error
                    err = new IOException(err.getCause());
                }

                return new ApiResult<T>(null, new ApiException(ApiErrorCode.clientError, err));
            }
        }

        /**
         * Sends the command parameters as a form POST with the call's common values as headers. It
         * parses the body as JSON and copies the response headers into the map the caller
         * supplied.
         */
        public class VolleyRequest extends Request<JSONObject> {
            private CommandClient.Request request;
            private Map<String, String> responseHeaders;

            private final Response.Listener<JSONObject> listener;

            public VolleyRequest(String url, CommandClient.Request request, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Map<String, String> responseHeaders) {
                super(Method.POST, url, errorListener);
                this.request = request;
                this.listener = listener;
                this.responseHeaders = responseHeaders;
                // 30000 ms timeout, zero retries, backoff multiplier 1, so each request is
                // attempted exactly once.
                setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                listener.onResponse(response);
            }

            @Override
            public void cancel() {
                super.cancel();
                Logger.log("Cancel request:", this);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Returns BaseCall's headers, which are the client's commonParams, so app, lang,
                // tokens, clv and gdpr go out as HTTP headers.
                return headers;
            }

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                return request.getParameters();
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The charset comes from Content-Type and defaults to UTF-8. Headers are
                    // copied before JSON parsing, so they are already in the map even when the
                    // body is not valid JSON.
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    responseHeaders.putAll(response.headers);
                    return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    // Decoding and JSON failures both become ParseError, which Volley hands to the
                    // error listener.
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    return Response.error(new ParseError(je));
                }
            }
        }
    }

    // Error codes that mean the stored credentials are no longer valid.
    static private class AuthErrors {
        static boolean isAuthError(ApiErrorCode errorCode) {
            // wrongValidationCode is treated like a missing or failed token, so it also goes to
            // TokenManager.
            if (errorCode.in(
                    ApiErrorCode.tokenNotFound,
                    ApiErrorCode.refreshTokenFailed,
                    ApiErrorCode.appAccountNotFound,
                    ApiErrorCode.refreshTokenNotFound,
                    ApiErrorCode.couldNotRefreshToken,
                    ApiErrorCode.accountNotFound,
                    ApiErrorCode.wrongValidationCode
            ))
                return true;
            return false;
        }


    }

    /**
     * Holds what every call needs: the target url, the common values used as headers, and the
     * recorded method and arguments.
     */
    private abstract class BaseCall<T> extends ApiCall<T> {
        String url;
        Map<String, String> headers;
        protected java.lang.reflect.Method method;
        Object[] args;

        public BaseCall(String url, Map<String, String> headers, java.lang.reflect.Method method, Object[] args) {
            this.url = url;
            this.headers = headers;
            this.method = method;
            this.args = args;
        }
    }

    /**
     * Stores one proxy invocation; the args array is kept as given, not copied.
     */
    private static class PendingInvocation {
        private java.lang.reflect.Method method;
        private Object[] args;

        private PendingInvocation(java.lang.reflect.Method method, Object[] args) {
            this.method = method;
            this.args = args;
        }

        public java.lang.reflect.Method getMethod() {
            return method;
        }

        public Object[] getArgs() {
            return args;
        }
    }
}
