/*
 * Stand-in for the phone's Wi-Fi Direct service, for Robolectric. Robolectric's own shadow answers
 * connect, createGroup and removeGroup; this one adds the calls that the library makes and
 * Robolectric leaves to the real framework, which has no service here, and answers
 * requestConnectionInfo for every channel, as the phone does, not only for one that the caller
 * knows.
 */
package com.cylato.library.stubs;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class WifiP2pManagerStandIn extends ShadowWifiP2pManager {

    private WifiP2pDeviceList mPeers = new WifiP2pDeviceList();
    private WifiP2pInfo mConnectionInfo = new WifiP2pInfo();

    /* the peers that the next requestPeers hands over, as the system would find them */
    public void setPeers(WifiP2pDevice... peers) {
        mPeers = new WifiP2pDeviceList(new ArrayList<>(Arrays.asList(peers)));
    }

    /* the group that the next requestConnectionInfo reports, as the system would form it */
    public void setConnectionInfo(WifiP2pInfo info) {
        mConnectionInfo = info;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(channel, listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(channel, listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(channel, listener);
    }

    @Implementation
    protected void clearServiceRequests(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(channel, listener);
    }

    @Implementation
    protected void clearLocalServices(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        answer(channel, listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList(mPeers);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = new WifiP2pInfo(mConnectionInfo);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionInfoAvailable(info));
    }

    /* Robolectric's removeGroup does nothing but answer the listener: success, or the failure set
     * with setNextActionFailure. The other actions are answered the same way. */
    private void answer(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        super.removeGroup(channel, listener);
    }
}
