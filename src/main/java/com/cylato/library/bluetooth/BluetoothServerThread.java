/*
 * Runs a Bluetooth RFCOMM accept loop that hands each incoming socket to its own connection thread
 * and keeps those threads in a map keyed by address, so this device acts as a hub between its
 * peers. Every connection thread reports to one shared message callback, which is built in the
 * constructor. Hello messages are checked against the local address. Data messages are parsed as
 * JSON and then delivered locally with a confirmation, broadcast to the other peers, or forwarded
 * to one named peer, and confirmations are routed back the same way. The constructor opens the
 * listening socket, so start must follow construction. cancel or closeAcceptSocket ends the loop
 * by clearing the flag and closing the socket, which makes the blocking accept throw.
 */
package com.cylato.library.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class BluetoothServerThread extends Thread {

    /**
     * Set only when listening succeeds. Closing it from another thread unblocks accept in run, and
     * it is nulled afterwards so that cancel does not close it a second time.
     */
    private BluetoothServerSocket mSocket;
    /**
     * Polled by run while cancel and closeAcceptSocket clear it from other threads. It also lets
     * run tell a deliberate close apart from a real accept failure.
     */
    private volatile boolean mRun;
    /**
     * Keyed by the remote device address and used only while holding this thread's lock. A second
     * connection from the same address replaces and cancels the earlier entry here.
     */
    private HashMap<String, BluetoothConnectionThread> mConnections;
    private Bluetooth mBluetooth;
    private Bluetooth.Callback mCallback;
    private Bluetooth.MessageCallback mMessageCallback;

    /**
     * True from a successful constructor until either shutdown method runs; false at once if the
     * listening socket could not be opened.
     */
    public boolean isAcceptingNewConnections() {
        return mRun;
    }

    public BluetoothServerThread(Bluetooth bluetooth, BluetoothAdapter bluetoothAdapter, String serviceName, UUID myUUID, Bluetooth.Callback callback) {
        mBluetooth = bluetooth;
        mCallback = callback;
        mConnections = new HashMap<>();
        // One callback instance is shared by every connection thread, so all peers' messages
        // arrive at the routing methods below, each tagged with its sender's address.
        mMessageCallback = new Bluetooth.MessageCallback() {
            @Override
            public void onHelloMessageReceived(String fromAddress, String fromName, String toAddress) {
                handleHelloMessageReceived(fromAddress, fromName, toAddress);
            }

            @Override
            public void onMessageReceived(String fromAddress, String message) {
                handleMessageReceived(fromAddress, message);
            }
        };
        try {
            // On failure the error is reported and cancel runs at once. That leaves mRun false, so
            // a later start returns from run without accepting, and onServerCancelled fires during
            // construction.
            mSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(serviceName, myUUID);
            mRun = true;
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            mCallback.onError("BluetoothServerThread-java", "BluetoothServerThread", errorMsg == null ? "Server init error" : errorMsg);
            cancel();
        }
    }

    @Override
    public void run() {
        BluetoothSocket socket = null;
        // A local copy is needed because closeAcceptSocket may null the field while accept is
        // blocked, and the loop must not read the field again after that.
        BluetoothServerSocket serverSocket = mSocket;
        while (mRun) {
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                // An exception raised after mRun was cleared is the expected result of closing the
                // socket, so only unexpected failures are reported; either way the loop ends.
                if (mRun) {
                    String errorMsg = e.getMessage();
                    mCallback.onError("BluetoothServerThread-java", "run", errorMsg == null ? "Server accept error" : errorMsg);
                }
                break;
            }
            if (socket != null) {
                BluetoothConnectionThread connectionThread = new BluetoothConnectionThread(mBluetooth, socket, mCallback, mMessageCallback);
                // Later lookups for sending, forwarding and confirmations all use this address as
                // the key, so the entry is in place before the peer's hello is read.
                synchronized (this) {
                    BluetoothConnectionThread previous = mConnections.put(socket.getRemoteDevice().getAddress(), connectionThread);
                    if (previous != null) previous.cancel();
                }
                connectionThread.start();
                // This reports the peer before its hello is read. onDeviceConnected follows later,
                // from handleHelloMessageReceived, and only if the address check there passes.
                mCallback.onDeviceConnecting(socket.getRemoteDevice().getAddress(), socket.getRemoteDevice().getName());
            }
        }
    }

    /**
     * This method is not synchronized. Clearing mRun before the close makes the resulting accept
     * exception silent in run. Only new accepts stop; existing connection threads keep running.
     */
    public void closeAcceptSocket() {
        mCallback.onInfo("BluetoothServerThread-java - stopping accepting new socket connections");
        mRun = false;
        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String errorMsg = e.getMessage();
            mCallback.onError("BluetoothServerThread-java", "closeAcceptSocket", errorMsg == null ? "Server close accept socket error" : errorMsg);
        }
    }

    /* Shuts down all connections and the accept socket */
    public synchronized void cancel() {
        // The lock keeps run from registering a new socket mid-shutdown. Each connection thread is
        // cancelled, but its entry stays in the map. onServerCancelled is reported after the
        // accept socket closes, even when the failed constructor is the caller.
        mCallback.onInfo("BluetoothServerThread-java - thread is ending");
        mRun = false;
        if (!mConnections.isEmpty()) {
            for (HashMap.Entry<String, BluetoothConnectionThread> entry : mConnections.entrySet()) {
                BluetoothConnectionThread connectionThread = entry.getValue();
                if (connectionThread != null) {
                    connectionThread.cancel();
                }
            }
        }
        if (mSocket != null) {
            closeAcceptSocket();
        }
        mCallback.onServerCancelled();
    }

    /**
     * The map is scanned for a matching key. Removing the entry and then breaking out straight
     * away means iteration never continues over the changed map. An unknown address does nothing.
     */
    public synchronized void closeConnection(String address) {
        for (HashMap.Entry<String, BluetoothConnectionThread> entry : mConnections.entrySet()) {
            if (entry.getKey().equals(address)) {
                BluetoothConnectionThread connectionThread = entry.getValue();
                if (connectionThread != null) {
                    mCallback.onInfo("BluetoothServerThread-java - closing connection for " + address);
                    connectionThread.cancel();
                } else {
                    mCallback.onInfo("BluetoothServerThread-java - connection with " + address + " is already closed");
                }
                removeConnection(address);
                break;
            }
        }
    }

    private void removeConnection(String address) {
        if (mConnections.containsKey(address)) {
            mConnections.remove(address);
        }
    }

    /**
     * Every non-null connection gets the same string. The result is false when the map is empty or
     * holds only null values; with two live peers there are two writes and the result is true.
     */
    public boolean sendMessageToAll(String message) {
        synchronized (this) {
            boolean hasConnection = false;
            for (HashMap.Entry<String, BluetoothConnectionThread> entry : mConnections.entrySet()) {
                BluetoothConnectionThread connectionThread = entry.getValue();
                if (connectionThread != null) {
                    connectionThread.write(message);
                    hasConnection = true;
                } else {
                    mCallback.onError("BluetoothServerThread-java", "sendMessageToAll", "Connection is null");
                    mCallback.onDeviceDisconnected(entry.getKey());
                    removeConnection(entry.getKey());
                }
            }
            if (!hasConnection) {
                return false;
            }
        }
        return true;
    }

    /**
     * An address with no entry is reported both as an error and as a disconnect, even if it was
     * never connected, and the method returns false.
     */
    public synchronized boolean sendMessage(String toAddress, String message) {
        BluetoothConnectionThread connectionThread = mConnections.get(toAddress);
        if (connectionThread != null) {
            connectionThread.write(message);
            return true;
        } else {
            mCallback.onError("BluetoothServerThread-java", "sendMessage", "Connection is null");
            mCallback.onDeviceDisconnected(toAddress);
            removeConnection(toAddress);
        }
        return false;
    }

    /**
     * toAddress selects the peer that receives the object, built as {"message_confirmation":
     * messageId, "from": fromAddress}; fromAddress names whoever is confirming. A missing
     * connection is dropped just as in sendMessage.
     */
    private synchronized void sendMessageConfirmation(String toAddress, String fromAddress, int messageId) {
        mCallback.onInfo("BluetoothServerThread-java - sending message confirmation to: " + toAddress + ", from: " + fromAddress + ", messageId: " + messageId);
        BluetoothConnectionThread connectionThread = mConnections.get(toAddress);
        if (connectionThread != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message_confirmation", messageId);
                jsonObject.put("from", fromAddress);
                connectionThread.write(jsonObject.toString());
            } catch (Exception e) {
                String errorMsg = e.getMessage();
                mCallback.onError("BluetoothServerThread-java", "sendMessageConfirmation", "Hello message error | e: " + (errorMsg == null ? "null" : errorMsg));
            }
        } else {
            mCallback.onError("BluetoothServerThread-java", "sendMessageConfirmation", "Connection for address " + toAddress + " is null");
            mCallback.onDeviceDisconnected(toAddress);
            removeConnection(toAddress);
        }
    }

    private void forwardMessageToAll(String fromAddress, String message) {
        synchronized (this) {
            // A single entry can only be the sender itself, so there is nobody to forward to.
            if (mConnections.size() == 1) {
                return;
            }
            for (HashMap.Entry<String, BluetoothConnectionThread> entry : mConnections.entrySet()) {
                // The sender is skipped so that it does not get its own broadcast echoed back.
                if (entry.getKey().equals(fromAddress)) {
                    continue;
                }
                BluetoothConnectionThread connectionThread = entry.getValue();
                if (connectionThread != null) {
                    mCallback.onInfo("BluetoothServerThread-java - forwarding message from: " + fromAddress + " - to: " + entry.getKey());
                    connectionThread.write(message);
                } else {
                    mCallback.onError("BluetoothServerThread-java", "forwardMessageToAll", "Connection is null");
                    mCallback.onDeviceDisconnected(entry.getKey());
                    removeConnection(entry.getKey());
                }
            }
        }
    }

    private synchronized void forwardMessage(String fromAddress, String toAddress, String message) {
        // With one entry only the sender is connected, so no other peer can match; the method
        // returns without reporting anything. Otherwise the message is forwarded unchanged.
        if (mConnections.size() == 1) {
            return;
        }
        BluetoothConnectionThread connectionThread = mConnections.get(toAddress);
        if (connectionThread != null) {
            mCallback.onInfo("BluetoothServerThread-java - forwarding message from: " + fromAddress + " - to: " + toAddress);
            connectionThread.write(message);
        } else {
            mCallback.onError("BluetoothServerThread-java", "forwardMessage", "Connection is null");
            mCallback.onDeviceDisconnected(toAddress);
            removeConnection(toAddress);
        }
    }

    private void handleHelloMessageReceived(String fromAddress, String fromName, String toAddress) {
        mCallback.onInfo("BluetoothServerThread-java - hello message received from: " + fromAddress + " - " + fromName);
        // While the local address still equals this fixed value and the hello names a non-empty
        // target, that target is taken as the local address. Otherwise the target must match the
        // local address exactly, or the sender's connection is closed and no connected event is
        // raised.
        if (mBluetooth.getAddress().equals("02:00:00:00:00:00") && !toAddress.isEmpty()) {
            mBluetooth.setAddress(toAddress);
        } else if (!mBluetooth.getAddress().equals(toAddress)) {
            mCallback.onError("BluetoothServerThread-java", "handleHelloMessageReceived", "Hello message wrong address | myAddress is: " + mBluetooth.getAddress() + " but received: " + toAddress);
            closeConnection(fromAddress);
            return;
        }
        mCallback.onDeviceConnected(fromAddress, fromName);
    }

    private void handleMessageReceived(String fromAddress, String message) {
        mCallback.onInfo("BluetoothServerThread-java - message received from: " + fromAddress + ", message: " + message);
        // When the JSON has no id or fails to parse, the confirmation still goes out, carrying -1.
        int messageId = -1;
        String toParticipantId = null;
        try {
            JSONObject jsonObject = new JSONObject(message);
            if (jsonObject.has("message_confirmation")) {
                messageId = jsonObject.getInt("message_confirmation");
                toParticipantId = jsonObject.getString("to");
                handleMessageConfirmation(fromAddress, toParticipantId, messageId);
                return;
            }
            if (jsonObject.has("id")) {
                messageId = jsonObject.getInt("id");
            }
            if (jsonObject.has("toParticipantId")) {
                toParticipantId = jsonObject.getString("toParticipantId");
            }
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            mCallback.onError("BluetoothServerThread-java", "handleMessageReceived", "Json parse error | e: " + (errorMsg == null ? "null" : errorMsg));
        }
        // Example with peers A and B: A sends {"id":5,"toParticipantId":"B"}. That matches neither
        // of the first two branches, so it is forwarded to B with no confirmation to A here; B's
        // confirmation then reaches A through handleMessageConfirmation. With a single peer, every
        // message is delivered locally. A parse failure leaves the target null, so with two or
        // more peers the message is treated as a broadcast.
        if ((toParticipantId != null && toParticipantId.equals(mBluetooth.getAddress())) || mConnections.size() == 1) {
            sendMessageConfirmation(fromAddress, mBluetooth.getAddress(), messageId);
            // messages to me
            mCallback.onMessageReceived(fromAddress, message);
        }
        else if (toParticipantId == null || toParticipantId.isEmpty()) {
            // messages to all
            sendMessageConfirmation(fromAddress, mBluetooth.getAddress(), messageId);
            forwardMessageToAll(fromAddress, message);
            mCallback.onMessageReceived(fromAddress, message);
        } else {
            // message not for me
            forwardMessage(fromAddress, toParticipantId, message);
        }
    }

    private void handleMessageConfirmation(String fromAddress, String toAddress, int messageId) {
        mCallback.onInfo("BluetoothServerThread-java - message confirmation received from: " + fromAddress + ", to: " + toAddress + ", messageId: " + messageId);
        // A confirmation meant for another peer is relayed to toAddress, with the confirming peer
        // kept as its from value.
        if (toAddress.equals(mBluetooth.getAddress())) {
            // message confirmation to me
            mCallback.onMessageConfirmationReceived(messageId, fromAddress);
        } else {
            // message confirmation not for me
            sendMessageConfirmation(toAddress, fromAddress, messageId);
        }
    }
}
