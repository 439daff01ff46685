/*
 * Keeps one static configuration that initialize sets, and routes every wallet call through send.
 * send builds a JSON request from the stored key pair plus the call's own fields, and posts it
 * from a single background thread. It then turns the answer into either a result or an
 * SdkException, and hands that to the caller's SdkResponseHandler on the main thread. initialize
 * has to succeed first: until it does, send fails with ERROR_NOT_INITIALIZED, and checkForParent
 * returns false.
 */
package com.fendetor.android.plugin.controller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.model.SdkException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Each wallet call sends one request to the server off the UI thread and hands the answer to its
 * handler on the main thread.
 */
public class FendetorSdk {

    /**
     * Only these two values pass initialize; any other value returns ERROR_UNKNOWN_ENVIRONMENT.
     */
    public static final int ENVIRONMENT_PRODUCTION = 0;
    public static final int ENVIRONMENT_SANDBOX = 1;
    public static final String PRODUCTION_URL = "https://api.fendetor.com/v1";
    public static final String SANDBOX_URL = "https://sandbox.fendetor.com/v1";

    // replaces the environment's address
    public static final String SERVER_URL_PROPERTY = "fendetor.server.url";

    public static final String PARENT_APP_PACKAGE = "com.fendetor.android.app";

    /**
     * initialize returns these negative codes directly; the positive codes arrive later, inside an
     * SdkException passed to onError, next to whatever code the server's error body carries.
     */
    public static final int ERROR_NO_CONTEXT = -1;
    public static final int ERROR_NO_KEY = -2;
    public static final int ERROR_UNKNOWN_ENVIRONMENT = -3;

    public static final int ERROR_NOT_INITIALIZED = 1;
    public static final int ERROR_CONNECTION = 2;

    /**
     * A single thread runs the requests one at a time in call order, so a debit start always goes
     * out before a completion requested after it.
     */
    private static final Executor SENDER = Executors.newSingleThreadExecutor();

    /**
     * Only a successful initialize sets these; sServerUrl stays null until then, and send checks
     * it to detect an SDK that was never initialized.
     */
    private static Context sContext;
    private static String sSecretKeyId;
    private static String sSecretKey;
    private static String sServerUrl;

    public static int initialize(Context context, String secretKeyId, String secretKey) {
        return initialize(context, secretKeyId, secretKey, ENVIRONMENT_PRODUCTION);
    }

    /**
     * Checks the context, then the key pair, then the environment, and returns the first failing
     * code without storing anything. A refused call therefore keeps the earlier configuration.
     * Example: an empty key id with environment 7 returns ERROR_NO_KEY, because the keys are
     * checked before the environment.
     */
    public static int initialize(Context context, String secretKeyId, String secretKey, int environment) {
        if (context == null) {
            return ERROR_NO_CONTEXT;
        }
        if (TextUtils.isEmpty(secretKeyId) || TextUtils.isEmpty(secretKey)) {
            return ERROR_NO_KEY;
        }
        if (environment != ENVIRONMENT_PRODUCTION && environment != ENVIRONMENT_SANDBOX) {
            return ERROR_UNKNOWN_ENVIRONMENT;
        }
        sContext = context;
        sSecretKeyId = secretKeyId;
        sSecretKey = secretKey;
        // getProperty falls back to the environment's address only while the property is unset;
        // once it is set, both environments reach the same server.
        sServerUrl = System.getProperty(SERVER_URL_PROPERTY,
                environment == ENVIRONMENT_PRODUCTION ? PRODUCTION_URL : SANDBOX_URL);
        return 0;
    }

    /**
     * The result pairs the balance with its currency code, as send builds it for the balance path.
     */
    public static void getBalance(SdkResponseHandler<Tuple<Double, String>> handler) {
        send("balance", handler);
    }

    /**
     * The Boolean passed to onSuccess is the server's enabled flag, which says whether the debit
     * was accepted.
     */
    public static void startDebit(double amount, String currencyCode, SdkResponseHandler<Boolean> handler) {
        send("debit/start", handler, "amount", amount, "currencyCode", currencyCode);
    }

    public static void cancelDebit(SdkResponseHandler<Boolean> handler) {
        send("debit/cancel", handler);
    }

    public static void completeDebit(SdkResponseHandler<Boolean> handler) {
        send("debit/complete", handler);
    }

    /**
     * Returns true only when the parent package is installed. When the package is missing and
     * showGetAppDialog is true, it also starts GetAppDialogActivity. FLAG_ACTIVITY_NEW_TASK lets
     * that start work from a context that is not an activity.
     */
    public static boolean checkForParent(boolean showGetAppDialog) {
        if (sContext == null) {
            return false;
        }
        try {
            sContext.getPackageManager().getPackageInfo(PARENT_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            if (showGetAppDialog) {
                sContext.startActivity(new Intent(sContext, GetAppDialogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            return false;
        }
    }

    // POSTs the key pair and the name and value pairs to path; the server answers 200 with the
    // result, or an error status with {"code":…,"message":…}.
    private static void send(final String path, final SdkResponseHandler handler, final Object... fields) {
        // fields alternate between names and values: index 0 is a name, index 1 its value, and so
        // on, each pair becoming one request entry.
        SENDER.execute(new Runnable() {
            // The sender thread writes these and the posted Runnable reads them on the main
            // thread. answer stays null when no JSON body was parsed, and onError then receives
            // that null.
            JSONObject answer;
            Object result;

            public void run() {
                try {
                    if (sServerUrl == null) {
                        throw new SdkException(ERROR_NOT_INITIALIZED, "FendetorSdk is not initialized");
                    }
                    JSONObject request = new JSONObject();
                    request.put("secretKeyId", sSecretKeyId);
                    request.put("secretKey", sSecretKey);
                    for (int i = 0; i < fields.length; i += 2) {
                        request.put((String) fields[i], fields[i + 1]);
                    }
                    HttpURLConnection http = (HttpURLConnection) new URL(sServerUrl + "/" + path).openConnection();
                    http.setConnectTimeout(15000);
                    http.setReadTimeout(15000);
                    http.setDoOutput(true);
                    OutputStream out = http.getOutputStream();
                    out.write(request.toString().getBytes("UTF-8"));
                    out.close();
                    int status = http.getResponseCode();
                    // getErrorStream gives a stream only after an error status with a body, so a
                    // 200 reads the normal input stream. The \A delimiter makes next() return the
                    // whole body as one token.
                    InputStream in = http.getErrorStream();
                    answer = new JSONObject(new Scanner(in != null ? in : http.getInputStream(), "UTF-8")
                            .useDelimiter("\\A").next());
                    // A non-200 status becomes an SdkException carrying the server's own code and
                    // message; an error body without them raises JSONException, which is reported
                    // as ERROR_CONNECTION.
                    if (status != 200) {
                        throw new SdkException(answer.getInt("code"), answer.getString("message"));
                    }
                    // Every path except balance is read as an enabled flag. Example:
                    // {"balance":12.5,"currencyCode":"EUR"} gives Tuple(12.5, "EUR").
                    result = path.equals("balance")
                            ? new Tuple<Double, String>(answer.getDouble("balance"), answer.getString("currencyCode"))
                            : answer.getBoolean("enabled");
                } catch (SdkException e) {
                    // Storing the exception as the result lets the single posted Runnable tell
                    // failure from success by type.
                    result = e;
                } catch (IOException | JSONException e) {
                    result = new SdkException(ERROR_CONNECTION, "no answer from the Fendetor server: " + e);
                }
                // Errors are also delivered on the main thread. handler is raw-typed, so result
                // reaches onSuccess unchecked and must match the handler's type parameter.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (result instanceof SdkException) {
                            handler.onError(answer, (SdkException) result);
                        } else {
                            handler.onSuccess(result);
                        }
                    }
                });
            }
        });
    }
}
