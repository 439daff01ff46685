/*
 * Relays Unity script calls to FendetorSdk and reports each outcome back to Unity as a JSON
 * string. getInstance must run first, because it stores the Context that both isConnected and
 * initialize use. Each balance or debit call checks connectivity. When the device is offline the
 * call returns NOT_CONNECTED_RETVAL. Otherwise it schedules the SDK call on the UI thread and
 * returns 0 at once, and the result arrives later through a success or error callback. Every
 * failure path funnels through handleOnError, so the JSON error format is built in one place.
 */
package com.fendetor.android.plugin.unity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fendetor.android.plugin.Tuple;
import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.controller.SdkResponseHandler;
import com.fendetor.android.plugin.model.SdkException;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton bridge between Unity scripts and FendetorSdk. Each request is posted to the Unity
 * activity's UI thread, and its outcome is delivered to UNITY_CLASS through UnitySendMessage,
 * using the callback names below.
 */
public class UnityBridge {

    /**
     * The Unity class into which this instance should send messages
     *
     */
    public static final String UNITY_CLASS = "FendetorManager";
    
    /**
     * Each operation has a success and an error callback name. These strings are passed as the
     * method-name argument of UnitySendMessage, so renaming one here means renaming the receiving
     * method on the Unity side too.
     */
    public static final String UNITY_ON_GET_BALANCE = "onGetBalanceSuccess";
    public static final String UNITY_ERROR_ON_GET_BALANCE = "onGetBalanceError";

    public static final String UNITY_ON_START_DEBIT = "onStartDebitSuccess";
    public static final String UNITY_ERROR_ON_START_DEBIT = "onStartDebitError";

    public static final String UNITY_ON_CANCEL_DEBIT = "onCancelDebitSuccess";
    public static final String UNITY_ERROR_ON_CANCEL_DEBIT = "onCancelDebitError";

    public static final String UNITY_ON_COMPLETE_DEBIT = "onCompleteDebitSuccess";
    public static final String UNITY_ERROR_ON_COMPLETE_DEBIT = "onCompleteDebitError";

    public static final String UNITY_ON_CHECK_FOR_PARENT = "onCheckForParentSuccess";
    public static final String UNITY_ERROR_ON_CHECK_FOR_PARENT = "onCheckForParentError";
    
    /**
     * Return value from methods when a connection to the internet not available.
     */
    public static final int NOT_CONNECTED_RETVAL = -4;
    
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UnityBridge instance;

    /**
     * Static and replaced on every getInstance call. Until the first call it is null, and then
     * isConnected returns false, so every operation reports not connected.
     */
    private static Context sContext;

    /**
     * Uses the application context of the current Unity activity, so UnityPlayer.currentActivity
     * must already be set when this is called.
     */
    public static UnityBridge getInstance() {
        return getInstance(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static UnityBridge getInstance(Context context) {
        if (instance == null) {
            instance = new UnityBridge();
        }
        // Assigned outside the null check, so the most recent caller's context wins even when the
        // instance already exists.
        sContext = context;
        return instance;
    }


    /**
     * Returns true only when there is an active network that reports itself connected. A null
     * context yields false without logging anything.
     */
    private boolean isConnected() {
        boolean connected = false;
        if (sContext !=null) {
            ConnectivityManager cm = (ConnectivityManager) sContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no default network, which the null
            // check treats as offline.
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnected()) {
                connected = true;
            } else {
                Log.e("FendetorSdk", "UnityBridge.IsNotConnected");
            }
        }
        return connected;
    }

    /**
     * Passes the stored context straight through and returns whatever code the SDK returns. No
     * connectivity check is made here.
     */
    public int initialize(String secretKeyId, String secretKey) {
        return FendetorSdk.initialize( sContext, secretKeyId,  secretKey );
    }

    public int initialize( String secretKeyId, String secretKey, int environment  ) {
        return FendetorSdk.initialize( sContext, secretKeyId, secretKey, environment );
    }

    /**
     * A return of 0 only means the request was scheduled. The balance itself arrives later through
     * onGetBalanceSuccess or onGetBalanceError.
     */
    public int getBalance() {
        if ( isConnected() ) {
            UnityPlayer.currentActivity.runOnUiThread( new Runnable(){
                public void run() {
                    FendetorSdk.getBalance( new SdkResponseHandler<Tuple<Double,String>>() {
                        @Override
                        public void onSuccess(Tuple<Double, String> result) {
                            // For example, a result of 12.5 and "EUR" is sent as
                            // {"balance":12.5,"currencyCode":"EUR"}.
                            double balance = result.getLeft().doubleValue();
                            String currencyCode = result.getRight();
                            JSONObject balanceJSON = new JSONObject();
                            try {
                                balanceJSON.put("balance", balance);
                                balanceJSON.put("currencyCode", currencyCode);
                                UnityPlayer.UnitySendMessage( UNITY_CLASS, UNITY_ON_GET_BALANCE, balanceJSON.toString() );
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in getBalance", e);
                                // A failure to build the JSON is routed to the error callback, so
                                // Unity still receives one callback for this request.
                                handleOnError( result, e, UNITY_ERROR_ON_GET_BALANCE );
                            }
                        }

                        public void onError(Object result, Throwable e) {
                            Log.e("FendetorSdk", "error retrieving balance", e);
                            handleOnError( result, e, UNITY_ERROR_ON_GET_BALANCE );
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    /**
     * amount and currencyCode are captured by the Runnable and are only read when it runs on the
     * UI thread.
     */
    public int startDebit(  double amount, String currencyCode ) {
        if ( isConnected() ) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FendetorSdk.startDebit(amount, currencyCode, new SdkResponseHandler<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            JSONObject txnStatusJSON = new JSONObject();
                            try {
                                // The SDK's Boolean is sent under the key "enabled", for example
                                // {"enabled":true}. cancelDebit and completeDebit use the same
                                // shape.
                                txnStatusJSON.put("enabled", result);
                                UnityPlayer.UnitySendMessage( UNITY_CLASS, UNITY_ON_START_DEBIT, txnStatusJSON.toString() );
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in startDebit", e);
                                handleOnError( result, e, UNITY_ERROR_ON_START_DEBIT );
                            }
                        }

                        public void onError(Object result, Throwable e) {
                            Log.e("FendetorSdk", "error starting debit", e);
                            handleOnError( result, e, UNITY_ERROR_ON_START_DEBIT );
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    /**
     * Follows the same check, schedule and callback pattern as startDebit, with its own callback
     * names and no arguments.
     */
    public int cancelDebit() {
        if ( isConnected() ) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FendetorSdk.cancelDebit(new SdkResponseHandler<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            JSONObject txnStatusJSON = new JSONObject();
                            try {
                                txnStatusJSON.put("enabled", result );
                                UnityPlayer.UnitySendMessage( UNITY_CLASS, UNITY_ON_CANCEL_DEBIT, txnStatusJSON.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in cancelDebit", e);
                                handleOnError( result, e, UNITY_ERROR_ON_CANCEL_DEBIT );
                            }
                        }

                        public void onError(Object result, Throwable e) {
                            Log.e("FendetorSdk", "error cancelling debit", e);
                            handleOnError( result, e, UNITY_ERROR_ON_CANCEL_DEBIT );
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }

    /**
     * Same pattern as cancelDebit, reporting through the complete-debit callback names.
     */
    public int completeDebit() {
        if ( isConnected() ) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    FendetorSdk.completeDebit(new SdkResponseHandler<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                            JSONObject txnStatusJSON = new JSONObject();
                            try {
                                txnStatusJSON.put("enabled", result );
                                UnityPlayer.UnitySendMessage( UNITY_CLASS, UNITY_ON_COMPLETE_DEBIT, txnStatusJSON.toString());
                            } catch (JSONException e) {
                                Log.e("FendetorSdk", "error creating json in completeDebit", e);
                                handleOnError( result, e, UNITY_ERROR_ON_COMPLETE_DEBIT );
                            }
                        }

                        public void onError(Object result, Throwable e) {
                            Log.e("FendetorSdk", "error completing debit", e);
                            handleOnError( result, e, UNITY_ERROR_ON_COMPLETE_DEBIT );
                        }
                    });
                }
            });
            return 0;
        }
        return NOT_CONNECTED_RETVAL;
    }
    
    /**
     * Unlike the other operations, this returns nothing and sends no message at all when offline,
     * so Unity gets no callback in that case.
     */
    public void checkForParent( final boolean showGetAppDialog ) {
        if ( isConnected() ) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                    JSONObject hasParentJSON = new JSONObject();
                    try {
                        // The SDK call runs synchronously on the UI thread inside the Runnable,
                        // and its return value goes straight into the JSON. Only a JSON failure
                        // reaches the error callback, with a null result.
                        hasParentJSON.put("hasParentApp", FendetorSdk.checkForParent( showGetAppDialog));
                        UnityPlayer.UnitySendMessage( UNITY_CLASS, UNITY_ON_CHECK_FOR_PARENT, hasParentJSON.toString());
                    } catch (JSONException e) {
                        Log.e("FendetorSdk", "error creating json in checkForParent", e);
                        handleOnError( null, e, UNITY_ERROR_ON_CHECK_FOR_PARENT );
                    }
                }
            });
        }
    }

    // Sends the error details to Unity as JSON. If building that JSON fails, a minimal
    // error string is sent instead, so an SdkException that fails to convert to JSON
    // also ends up as a minimal error.
    public void handleOnError( Object result, Throwable e, final String methodName ) {
        // message is set on every path before it is sent: from the exception, from a generic
        // object, or from the fallback string.
        String message = null;
        try {
            if ( e instanceof SdkException ) {
                SdkException sdkException = (SdkException) e;
                // SdkException supplies its own JSON form, so its fields are sent as-is rather
                // than as the generic code and message pair.
                message = sdkException.toJSON().toString();
            } else {
                JSONObject errorJson = new JSONObject();
                // Code -1 marks any throwable that is not an SdkException. For example, an
                // exception whose message is "timeout" becomes {"code":-1,"message":"timeout"}.
                // Code -2 is kept for the fallback string below.
                errorJson.put( "code", -1 );
                errorJson.put( "message", e.getMessage());
                message = errorJson.toString();
            }
        } catch ( JSONException jsonException ) {
            // if we hit an error constructing the error we just send minimal error back
            message = "{\"code\":-2,\"message\":" + JSONObject.quote( String.valueOf( jsonException.getMessage() ) ) + "}";
        }
        // Exactly one message is sent to the given callback name, whichever branch produced it.
        UnityPlayer.UnitySendMessage( UNITY_CLASS, methodName, message );
    }

}
