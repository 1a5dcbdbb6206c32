package com.cylato.library.wifip2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.cylato.library.Calls;
import com.cylato.library.stubs.WifiP2pManagerStandIn;

import java.net.InetAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/* The system side of Wi-Fi Direct: broadcasts, Wi-Fi control, discovery and groups. */
@RunWith(RobolectricTestRunner.class)
public class WifiP2pTest {

    private final Calls calls = new Calls();
    private final WifiP2p mWifiP2p = new WifiP2p();
    private Activity mActivity;
    private WifiP2pManagerStandIn mSystem;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWifiP2p.initialize(mActivity, calls.of(WifiP2p.Callback.class));
        mSystem = Shadow.extract(mActivity.getSystemService(Context.WIFI_P2P_SERVICE));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idling right after sending makes the library's receiver run before the next step.
     */
    private void send(Intent intent) {
        mActivity.sendBroadcast(intent);
        idle();
    }

    private static WifiP2pDevice device(String address, String name) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = address;
        device.deviceName = name;
        return device;
    }

    /**
     * The detailed state is looked up by the coarse state's name, so CONNECTED maps to CONNECTED
     * and DISCONNECTED to DISCONNECTED; the network is Wi-Fi, subtype 0 and available.
     */
    private static Intent connection(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info);
    }

    /**
     * Every change is reported as coming from ENABLED, which is why the expected call reads
     * onWifiStateChanged(3, 0) for ENABLED to DISABLING.
     */
    private static Intent wifiState(int state) {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    @Test
    public void followsWifiAndP2pWhileResumed() throws Exception {
        mWifiP2p.onResume();
        send(wifiState(WifiManager.WIFI_STATE_DISABLING));
        send(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        send(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device("02:00:00:00:00:01", "phone")));
        assertEquals("phone", mWifiP2p.getName());
        send(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        assertTrue(mWifiP2p.isDiscovering());

        WifiP2pInfo group = new WifiP2pInfo();
        group.groupFormed = true;
        group.isGroupOwner = true;
        group.groupOwnerAddress = InetAddress.getLoopbackAddress();
        mSystem.setConnectionInfo(group);
        send(connection(NetworkInfo.State.CONNECTED));
        assertTrue(mWifiP2p.isConnected());
        mWifiP2p.disconnect();
        idle();
        assertFalse(mWifiP2p.isConnected());

        // While paused, the peers broadcast adds no onPeersChanged to the expected list, and after
        // clear the same broadcast adds none either; only the DISCONNECTED change in between is
        // reported.
        mWifiP2p.onPause();
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        mWifiP2p.onResume();
        send(connection(NetworkInfo.State.DISCONNECTED));
        mWifiP2p.clear();
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));

        assertEquals(List.of("onWifiStateChanged(3, 0)", "onWifiP2pStateChanged(2)", "onThisDeviceChanged(4, phone, 02:00:00:00:00:01, false)",
                "onDiscoveryChanged(2)", "onConnectionChanged(true, true)", "onGroupFormed(true, 127.0.0.1)",
                "onInfo(WifiP2p - removing current group)", "onConnectionChanged(true, false)"), calls.all());
    }

    @Test
    public void controlsWifi() {
        assertFalse(mWifiP2p.isP2pSupported()); // Robolectric's Wi-Fi service reports no features
        mWifiP2p.enableWifi();
        assertEquals(WifiManager.WIFI_STATE_ENABLED, mWifiP2p.getWifiState());

        // a restart turns Wi-Fi on again once the system says it is off, and only then
        mWifiP2p.restartWifi();
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifiP2p.getWifiState());
        send(wifiState(WifiManager.WIFI_STATE_DISABLING));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifiP2p.getWifiState());
        send(wifiState(WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiManager.WIFI_STATE_ENABLED, mWifiP2p.getWifiState());

        // With the restart already finished, this DISABLED broadcast must leave Wi-Fi off, so a
        // restart re-enables only once.
        mWifiP2p.disableWifi();
        send(wifiState(WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiManager.WIFI_STATE_DISABLED, mWifiP2p.getWifiState());
    }

    @Test
    public void discoversPeers() {
        mSystem.setPeers(device("02:00:00:00:00:02", "two"));
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        mWifiP2p.discoverPeers();
        idle();
        // Discovery counts as started only on the DISCOVERY_STARTED broadcast, not when the
        // discoverPeers action succeeds.
        assertFalse(mWifiP2p.isDiscovering());
        send(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED));
        send(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The failure applies to the next action only: the first stopDiscovery reports
        // onFailure(stopPeerDiscovery, 2), BUSY being 2, and the second succeeds with its onInfo.
        mSystem.setNextActionFailure(WifiP2pManager.BUSY);
        mWifiP2p.stopDiscovery();
        idle();
        mWifiP2p.stopDiscovery();
        idle();

        assertEquals(List.of("onPeersChanged()", "onInfo(WifiP2p - peers discovery started)", "onDiscoveryChanged(2)",
                "onPeersChanged()", "onDeviceFound(02:00:00:00:00:02, two)",
                "onFailure(stopPeerDiscovery, 2)", "onInfo(WifiP2p - peers discovery stopped)"), calls.all());
    }

    @Test
    public void formsGroup() {
        mWifiP2p.connect("02:00:00:00:00:02");
        // isConnecting is true right after connect, before the looper runs the action's answer,
        // and cancelConnect clears it at once.
        assertTrue(mWifiP2p.isConnecting());
        idle();
        mWifiP2p.cancelConnect();
        assertFalse(mWifiP2p.isConnecting());
        idle();
        // With ERROR, which is 0, connect reports onFailure(connect, 0) and no starting-connection
        // onInfo; the later createGroup succeeds.
        mSystem.setNextActionFailure(WifiP2pManager.ERROR);
        mWifiP2p.connect("02:00:00:00:00:02");
        idle();
        mWifiP2p.createGroup();
        idle();

        assertEquals(List.of("onInfo(WifiP2p - starting connection to device 02:00:00:00:00:02)",
                "onInfo(WifiP2p - canceling connection to the device)", "onFailure(connect, 0)",
                "onInfo(WifiP2p - creating group started)"), calls.all());
    }
}
