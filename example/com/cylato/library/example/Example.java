/*
 * Runs two complete sessions: one over Wi-Fi Direct on TCP loopback, then one over Bluetooth on
 * Robolectric's RFCOMM sockets. Each session has a host instance and a client instance of the
 * library. Every callback is a dynamic proxy that prints the call and records it in mCalls. The
 * test thread blocks in await until a recorded call starts with the expected text. In the
 * Bluetooth session, two link threads copy bytes between the shadow sockets' streams to act as the
 * radio. Each session has to go in order: initialize, start, wait for both sides to connect, send
 * a message each way while waiting for delivery and confirmation, then clear.
 */
package com.cylato.library.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.cylato.library.bluetooth.Bluetooth;
import com.cylato.library.stubs.BluetoothAdapterStandIn;
import com.cylato.library.wifip2p.WifiP2p;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * Two sessions between two phones, as an app runs them: Wi-Fi Direct over 127.0.0.1 and Bluetooth
 * over Robolectric's sockets. Every callback is printed.
 * Run with: mvn -B test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Both Bluetooth instances and the test's own socket lookups use this UUID. It has to match,
     * or the host's server socket and the client's socket would not be found under the same key.
     */
    private static final String SERVICE_UUID = "fa87c0d0-afac-11de-8a39-0800200c9a66";
    /**
     * The client dials this address, and the test creates the client-side socket for it.
     */
    private static final String HOST_ADDRESS = "00:11:22:33:44:01";
    /**
     * The host socket reports a connection from this device, and host.sendMessage targets it.
     */
    private static final String CLIENT_ADDRESS = "00:11:22:33:44:02";

    /**
     * Every recorded callback line, locked on the list itself. Callback threads append to it and
     * the test thread waits on it. Entries are never removed, so await also sees calls that
     * happened before it started waiting.
     */
    private final List<String> mCalls = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // One Robolectric activity that both sessions share as their context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        wifiP2pSession(activity);
        bluetoothSession(activity);
    }

    private void wifiP2pSession(Activity activity) throws Exception {
        WifiP2p host = new WifiP2p();
        WifiP2p client = new WifiP2p();
        // The proxy tags each line with "wifi host" or "wifi client", so await prefixes can tell
        // the two sides apart.
        host.initialize(activity, printing(WifiP2p.Callback.class, "wifi host"));
        client.initialize(activity, printing(WifiP2p.Callback.class, "wifi client"));

        // the system's sticky broadcast that names this device
        WifiP2pDevice thisDevice = new WifiP2pDevice();
        thisDevice.deviceName = "Robolectric phone";
        activity.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice));
        // Idling the main looper delivers the broadcast to the receivers before either side
        // starts.
        shadowOf(activity.getMainLooper()).idle();

        int port;
        // Binding to port 0 lets the system pick a free port. The socket is closed right away so
        // the host can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        host.startHost(port);
        client.startClient("127.0.0.1", port);
        // A prefix match: it succeeds whatever arguments the call carried.
        await("wifi host onPeerConnected");
        await("wifi client onConnectedToHost");

        // The JSON carries an id and the sender's address as fromParticipantId. The host confirms
        // that id back to the client.
        client.sendMessageToAll("{\"id\":1,\"fromParticipantId\":\"" + client.getAddress() + "\",\"text\":\"hello host\"}");
        await("wifi host onMessageReceived");
        await("wifi client onMessageConfirmationReceived");

        host.sendMessage("127.0.0.1", "{\"id\":2,\"fromParticipantId\":\"" + host.getAddress() + "\",\"text\":\"hello client\"}");
        await("wifi client onMessageReceived");
        await("wifi host onMessageConfirmationReceived");

        // Clearing both sides ends the Wi-Fi session before the Bluetooth one starts.
        client.clear();
        host.clear();
    }

    private void bluetoothSession(Activity activity) throws Exception {
        Bluetooth host = new Bluetooth();
        Bluetooth client = new Bluetooth();
        host.initialize(activity, printing(Bluetooth.Callback.class, "bluetooth host"), "session", SERVICE_UUID);
        client.initialize(activity, printing(Bluetooth.Callback.class, "bluetooth client"), "session", SERVICE_UUID);

        // Both sides start before the radio is simulated, so the host's server socket already
        // exists when it is looked up below.
        host.startHost();
        client.startClient(HOST_ADDRESS);

        // the radio: the client's socket reaches the host's server socket, and bytes cross both ways
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        UUID uuid = UUID.fromString(SERVICE_UUID);
        BluetoothSocket clientSocket = adapter.getRemoteDevice(HOST_ADDRESS).createRfcommSocketToServiceRecord(uuid);
        BluetoothAdapterStandIn stack = Shadow.extract(adapter);
        // deviceConnected gives the host's server socket an incoming connection from
        // CLIENT_ADDRESS and returns the host-side socket.
        BluetoothSocket hostSocket = shadowOf(stack.getServerSocket(uuid)).deviceConnected(adapter.getRemoteDevice(CLIENT_ADDRESS));
        // A socket's output sink holds what its owner wrote, and its input feeder supplies what
        // its owner will read. "up" therefore carries client writes into host reads, and "down"
        // does the reverse.
        Thread up = link(shadowOf(clientSocket).getOutputStreamSink(), shadowOf(hostSocket).getInputStreamFeeder());
        Thread down = link(shadowOf(hostSocket).getOutputStreamSink(), shadowOf(clientSocket).getInputStreamFeeder());
        await("bluetooth host onDeviceConnected");
        await("bluetooth client onConnectedToHost");

        client.sendMessageToAll("{\"id\":1,\"fromParticipantId\":\"" + client.getAddress() + "\",\"text\":\"hello host\"}");
        await("bluetooth host onMessageReceived");
        await("bluetooth client onMessageConfirmationReceived");

        host.sendMessage(CLIENT_ADDRESS, "{\"id\":2,\"fromParticipantId\":\"" + host.getAddress() + "\",\"text\":\"hello client\"}");
        await("bluetooth client onMessageReceived");
        await("bluetooth host onMessageConfirmationReceived");

        client.clear();
        host.clear();
        // The link loop checks the interrupt flag, and an interrupt during its sleep throws.
        // Either way the thread ends.
        up.interrupt();
        down.interrupt();
    }

    /* a callback that prints every call it gets */
    private <T> T printing(Class<T> callback, String who) {
        // The handler returns null for every method, so it suits only callback methods that return
        // void or a reference type.
        return callback.cast(Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (proxy, method, args) -> {
            // A line looks like the tag, the method name, then the arguments in Arrays.toString
            // form, for example "bluetooth host onDeviceConnected[...]". A call with no arguments
            // ends in "()".
            String call = who + " " + method.getName() + (args == null ? "()" : Arrays.toString(args));
            System.out.println(call);
            synchronized (mCalls) {
                mCalls.add(call);
                // Wakes any await blocked on mCalls so it rechecks the list.
                mCalls.notifyAll();
            }
            return null;
        }));
    }

    private void await(String call) throws InterruptedException {
        // Each await allows five seconds from when it is called.
        long end = System.currentTimeMillis() + 5000;
        synchronized (mCalls) {
            // Searches every call so far by prefix. A repeated call name therefore also matches
            // its earlier occurrence.
            while (mCalls.stream().noneMatch(c -> c.startsWith(call))) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new AssertionError("no " + call);
                // wait releases the lock so callbacks can append. The loop rechecks after each
                // wake-up and recomputes the time left.
                mCalls.wait(left);
            }
        }
    }

    /* copies the bytes that one phone sends to the other */
    private static Thread link(InputStream from, OutputStream to) {
        Thread thread = new Thread(() -> {
            // Each pass copies at most 1024 bytes.
            byte[] buffer = new byte[1024];
            try {
                while (!Thread.interrupted()) {
                    // a piped stream's read fails once the thread that last wrote to it has ended,
                    // so only what is there is read
                    int count = Math.min(from.available(), buffer.length);
                    if (count == 0) {
                        // Nothing has arrived yet, so it polls again after 5 ms instead of
                        // blocking.
                        Thread.sleep(5);
                        continue;
                    }
                    // The count is capped at available() and is at least 1 here, so this read
                    // returns without waiting.
                    count = from.read(buffer, 0, count);
                    to.write(buffer, 0, count);
                    // Flushing passes the bytes on straight away, so the far end's reader sees
                    // them.
                    to.flush();
                }
            } catch (Exception e) {
                // the link ends with its sockets
            }
        });
        // A daemon thread, so a link that is still copying does not keep the JVM running after the
        // test.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
