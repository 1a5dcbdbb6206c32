/*
 * Stand-in for the phone's Bluetooth stack, for Robolectric. Robolectric's own shadow hands out a
 * new RFCOMM server socket and forgets it; a phone keeps the service listening under its UUID so
 * that a device can reach it. Here a device reaches it through ShadowBluetoothServerSocket's
 * deviceConnected on the socket that getServerSocket returns.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class BluetoothAdapterStandIn extends ShadowBluetoothAdapter {

    private final Map<UUID, BluetoothServerSocket> mServices = new ConcurrentHashMap<>();

    @Implementation
    protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
        BluetoothServerSocket socket = super.listenUsingRfcommWithServiceRecord(name, uuid);
        mServices.put(uuid, socket);
        return socket;
    }

    /* the server socket last listening for the service uuid */
    public BluetoothServerSocket getServerSocket(UUID uuid) {
        return mServices.get(uuid);
    }
}
