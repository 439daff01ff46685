/*
 * Runs a full sequence against the local server and waits for five messages to Unity. The sequence
 * is: parent check, balance, a 2.5 debit started and then completed, and balance again. The calls
 * are not awaited one by one; the single sender thread keeps them in order.
 */
package com.fendetor.android.plugin.unity;

import static com.fendetor.android.plugin.unity.UnityBridgeTest.awaitMessage;

import com.fendetor.server.FendetorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does Unity's part; the UnityPlayer stand-in prints each message. Run by the README's example.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        FendetorServer server = UnityBridgeTest.startHost();
        UnityBridge bridge = UnityBridge.getInstance();
        bridge.initialize("key-id", "key");
        bridge.checkForParent(false);
        bridge.getBalance();
        bridge.startDebit(2.5, "EUR");
        bridge.completeDebit();
        bridge.getBalance();
        awaitMessage(5);
        server.stop();
    }
}
