/*
 * Stand-in for the phone's Bluetooth stack, for Robolectric. Robolectric's own shadow hands out one
 * shared RFCOMM socket that knows no remote device; on a phone the socket is bound to the device
 * it was made for, and the library reads that device's address from it.
 */
package com.cylato.library.stubs;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class BluetoothDeviceStandIn extends ShadowBluetoothDevice {

    @RealObject
    private BluetoothDevice mDevice;

    /* Robolectric's shared socket, bound to this device; a second call returns it again */
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        ReflectionHelpers.setField(socket, "mDevice", mDevice);
        return socket;
    }
}
