/*
 * Runs the shared session rules over Bluetooth, with the test playing the far end of each RFCOMM
 * socket through Robolectric's shadow streams. A far-end Peer reads the socket's output sink,
 * which holds what the library wrote, and writes into its input feeder, which supplies what the
 * library reads. Host-side peers come from giving the host's server socket a device connection.
 * The client's far end uses the socket created for address(1) and the service UUID. Stop
 * operations map to the library's cancel methods.
 */
package com.cylato.library.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.cylato.library.Peer;
import com.cylato.library.SessionRules;
import com.cylato.library.stubs.BluetoothAdapterStandIn;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.shadow.api.Shadow;

/* Sessions over Robolectric's RFCOMM sockets; the test plays the far end of each socket. */
public class BluetoothSessionTest extends SessionRules {

    /**
     * The same UUID is passed to the library in initialize and used to find the server socket and
     * create client sockets, so all three agree.
     */
    private static final UUID SERVICE = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
    private final Bluetooth mBluetooth = new Bluetooth();
    private BluetoothAdapter mAdapter;

    @Override
    protected void initialize() {
        mBluetooth.initialize(activity, calls.of(Bluetooth.Callback.class), "session", SERVICE.toString());
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected String address(int n) {
        // Valid only for single-digit n: n=3 gives "00:00:00:00:00:03", but n=10 would give
        // "00:00:00:00:00:010".
        return "00:00:00:00:00:0" + n;
    }

    @Override
    protected String name() {
        return "Bluetooth";
    }

    @Override
    protected String peerWord() {
        return "Device";
    }

    @Override
    protected void startHost() {
        mBluetooth.startHost();
    }

    @Override
    protected Peer connect(String address) throws Exception {
        BluetoothAdapterStandIn stack = Shadow.extract(mAdapter);
        // The host's listening socket for SERVICE is taken from the adapter's shadow.
        // deviceConnected then hands it a connection from the given device and returns the
        // host-side socket, whose streams become the Peer.
        Peer peer = track(farEnd(shadowOf(stack.getServerSocket(SERVICE)).deviceConnected(mAdapter.getRemoteDevice(address))));
        // Waits for the host to report the connection, so the rules only read from the peer once
        // the host has taken it.
        calls.await("onDeviceConnecting(" + address);
        return peer;
    }

    /* the socket that the client makes for the host at address(1) */
    private BluetoothSocket clientSocket() throws IOException {
        return mAdapter.getRemoteDevice(address(1)).createRfcommSocketToServiceRecord(SERVICE);
    }

    @Override
    protected Peer startClient() throws Exception {
        mBluetooth.startClient(address(1));
        // The far end is built after startClient and reads what the library's client writes to
        // this socket.
        return track(farEnd(clientSocket()));
    }

    @Override
    protected void startRefusedClient() throws Exception {
        // Closing has to come before startClient so that the client's connection attempt fails.
        clientSocket().close(); // Robolectric's socket refuses to connect once closed
        mBluetooth.startClient(address(1));
    }

    private static Peer farEnd(BluetoothSocket socket) {
        return new Peer(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    @Override
    protected void stopHost() {
        // Stopping the host uses cancelHost, and stopping the client below uses cancelClient.
        mBluetooth.cancelHost();
    }

    @Override
    protected void stopClient() {
        mBluetooth.cancelClient();
    }

    @Override
    protected void stopAcceptingNewConnectionsOnHost() {
        mBluetooth.stopAcceptingNewConnectionsOnHost();
    }

    @Override
    protected void hostCloseConnection(String address) {
        mBluetooth.hostCloseConnection(address);
    }

    @Override
    protected void setAddress(String address) {
        mBluetooth.setAddress(address);
    }

    @Override
    protected boolean sendMessageToAll(String message) {
        return mBluetooth.sendMessageToAll(message);
    }

    @Override
    protected boolean sendMessage(String address, String message) {
        return mBluetooth.sendMessage(address, message);
    }

    @Override
    protected void clear() {
        mBluetooth.clear();
    }
}
