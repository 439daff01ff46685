package com.fendetor.android.plugin.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.fendetor.android.plugin.controller.FendetorSdk;
import com.fendetor.android.plugin.controller.GetAppDialogActivity;
import com.fendetor.server.FendetorServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {

    /**
     * The reply after an untouched getBalance: 12.5 EUR, matching the account that startHost adds.
     */
    private static final String BALANCE = "FendetorManager.onGetBalanceSuccess {\"balance\":12.5,\"currencyCode\":\"EUR\"}";

    private final Application application = RuntimeEnvironment.getApplication();
    private FendetorServer server;
    private UnityBridge bridge;

    // Unity's part, and the server stand-in with one account
    static FendetorServer startHost() throws IOException {
        FendetorServer server = new FendetorServer();
        server.addAccount("key-id", "key", 12.5, "EUR");
        // This must happen before initialize, because FendetorSdk reads the property only while
        // initialize runs.
        System.setProperty(FendetorSdk.SERVER_URL_PROPERTY, server.getUrl());
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        return server;
    }

    @Before
    public void setUp() throws Exception {
        server = startHost();
        // messages is static, so replies left over from earlier tests would otherwise shift every
        // count.
        UnityPlayer.messages.clear();
        bridge = UnityBridge.getInstance();
        bridge.initialize("key-id", "key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // runs the main looper until Unity has count messages
    static String awaitMessage(int count) throws InterruptedException {
        // Allows up to 1000 rounds of 10 ms, about ten seconds. Each round runs the tasks posted
        // to Robolectric's main looper, where the SDK delivers its callbacks.
        for (int i = 0; i < 1000 && UnityPlayer.messages.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Requires exactly count messages, so an extra, unexpected message also fails the test.
        assertEquals(count, UnityPlayer.messages.size());
        return UnityPlayer.messages.get(count - 1);
    }

    @Test
    public void getBalanceUsesInitializedKeyPairNotRefusedOnes() throws Exception {
        // Sandbox still reaches the local server, because the URL property overrides the
        // environment.
        assertEquals(0, bridge.initialize("key-id", "key", FendetorSdk.ENVIRONMENT_SANDBOX));
        // Each refused call returns its code before storing anything, so the first key pair stays
        // in use. The empty key id is caught before the environment check is reached.
        assertEquals(FendetorSdk.ERROR_NO_KEY, bridge.initialize("", "other"));
        assertEquals(FendetorSdk.ERROR_UNKNOWN_ENVIRONMENT, bridge.initialize("other", "other", 7));
        assertEquals(FendetorSdk.ERROR_NO_CONTEXT, UnityBridge.getInstance(null).initialize("other", "other"));
        // The bridge returns 0 for a call it sent, and -4 when offline, as tested below.
        assertEquals(0, UnityBridge.getInstance().getBalance());
        assertEquals(BALANCE, awaitMessage(1));
    }

    @Test
    public void cancelledDebitKeepsBalanceAndCompletedOneLowersIt() throws Exception {
        // Starting 2.5 EUR against 12.5 EUR is enabled; cancelling clears the debit, so the
        // balance read next is still 12.5.
        bridge.startDebit(2.5, "EUR");
        assertEquals("FendetorManager.onStartDebitSuccess {\"enabled\":true}", awaitMessage(1));
        bridge.cancelDebit();
        assertEquals("FendetorManager.onCancelDebitSuccess {\"enabled\":true}", awaitMessage(2));
        bridge.getBalance();
        assertEquals(BALANCE, awaitMessage(3));
        // Not awaited: the single sender thread sends the start before the completion, so the
        // completion finds the started debit and lowers 12.5 by 2.5 to 10.
        bridge.startDebit(2.5, "EUR");
        bridge.completeDebit();
        assertEquals("FendetorManager.onCompleteDebitSuccess {\"enabled\":true}", awaitMessage(5));
        bridge.getBalance();
        assertEquals("FendetorManager.onGetBalanceSuccess {\"balance\":10,\"currencyCode\":\"EUR\"}", awaitMessage(6));
    }

    @Test
    public void offlineCallsReturnMinusFourAndSendNothing() {
        // With no active network, the bridge returns -4 and sends no request. After idling, Unity
        // still has no message, not even from checkForParent.
        shadowOf(application.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(-4, bridge.getBalance());
        bridge.checkForParent(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void errorsReachErrorCallbacksAsJson() throws Exception {
        // A wrong key makes the server answer 401 with a code and message, and the bridge forwards
        // these as JSON to the error callback.
        bridge.initialize("key-id", "wrong");
        bridge.getBalance();
        assertEquals("FendetorManager.onGetBalanceError {\"code\":401,\"message\":\"unknown key pair\"}", awaitMessage(1));
        // A plain exception with no server answer comes through with code -1 and the exception's
        // message.
        bridge.handleOnError(null, new IllegalStateException("bad"), UnityBridge.UNITY_ERROR_ON_CANCEL_DEBIT);
        assertEquals("FendetorManager.onCancelDebitError {\"code\":-1,\"message\":\"bad\"}", awaitMessage(2));
    }

    @Test
    public void checkForParentOpensStoreDialogOnlyWhenAskedAndAppMissing() {
        // checkForParent reports to Unity without awaitMessage; its first report sits at index 0,
        // so the second one is at index 1.
        bridge.checkForParent(false);
        assertNull(shadowOf(application).getNextStartedActivity());
        bridge.checkForParent(true);
        assertEquals("FendetorManager.onCheckForParentSuccess {\"hasParentApp\":false}", UnityPlayer.messages.get(1));
        // The SDK started the dialog activity; building the activity from that intent shows the
        // dialog so its button can be clicked.
        Intent dialog = shadowOf(application).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(GetAppDialogActivity.class, dialog).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + FendetorSdk.PARENT_APP_PACKAGE, store.getDataString());

        // Once the package is installed, the same call reports true and starts no activity.
        PackageInfo parentApp = new PackageInfo();
        parentApp.packageName = FendetorSdk.PARENT_APP_PACKAGE;
        shadowOf(application.getPackageManager()).installPackage(parentApp);
        bridge.checkForParent(true);
        assertEquals("FendetorManager.onCheckForParentSuccess {\"hasParentApp\":true}", UnityPlayer.messages.get(2));
        assertNull(shadowOf(application).getNextStartedActivity());
    }
}
