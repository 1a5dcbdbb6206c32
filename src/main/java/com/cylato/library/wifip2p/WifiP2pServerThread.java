/*
 * Accepts TCP connections on a port for the host side and routes JSON messages between the
 * connected peers and this device. Each accepted socket gets a WifiP2pConnectionThread, stored in
 * a map keyed by the remote IP text. The server's own MessageCallback receives every hello and
 * message on those connection threads. A hello is checked against this device's address before
 * onPeerConnected is reported. Each message is then confirmed and delivered locally, broadcast to
 * the other peers, or forwarded to one peer, and confirmations are relayed back to senders. The
 * map is guarded by this object's monitor, and callers construct the server, call start(), then
 * either stop accepting with closeAcceptSocket() or tear everything down with cancel().
 */
package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WifiP2pServerThread extends Thread {

    private WifiP2p mWifiP2p;
    private WifiP2p.Callback mCallback;
    private WifiP2p.MessageCallback mMessageCallback;
    private ServerSocket mSocket;
    /**
     * Holds at most one connection per remote IP; a new socket from the same address replaces and
     * cancels the old entry.
     */
    private HashMap<String, WifiP2pConnectionThread> mConnections;
    /**
     * Set only after bind succeeds and cleared by closeAcceptSocket() or cancel(); it both ends
     * the accept loop and is reported by isAcceptingNewConnections().
     */
    private volatile boolean mRun;

    public boolean isAcceptingNewConnections() {
        return mRun;
    }

    public WifiP2pServerThread(WifiP2p wifiP2p, int port, WifiP2p.Callback callback) {
        mWifiP2p = wifiP2p;
        mCallback = callback;
        mConnections = new HashMap<>();
        // The connection threads call these methods, so hello and message handling run on the
        // sending peer's thread, not on the accept thread.
        mMessageCallback = new WifiP2p.MessageCallback() {
            @Override
            public void onHelloMessageReceived(String address, String name, String yourAddress) {
                handleHelloMessageReceived(address, name, yourAddress);
            }

            @Override
            public void onMessageReceived(String from, String message) {
                handleMessageReceived(from, message);
            }
        };

        try {
            mSocket = new ServerSocket();
            // Reuse must be set before bind() to take effect, which is why the socket is created
            // unbound.
            mSocket.setReuseAddress(true);
            mSocket.bind(new InetSocketAddress(port));
            mRun = true;
        } catch (IOException e) {
            String error = e.getMessage() == null ? "Server init error" : e.getMessage();
            mCallback.onError("WifiP2pServerThread-java", "WifiP2pServerThread", error);
            // On bind failure mRun stays false, so run() returns at once, and cancel() still
            // reports onServerCancelled.
            cancel();
        }
    }

    @Override
    public void run() {

        // Kept in a local because closeAcceptSocket() and cancel() null the field from other
        // threads while accept() is blocked.
        ServerSocket serverSocket = mSocket;

        while (mRun) {

            Socket socket = null;

            try {

                // Closing the server socket makes this blocked call throw; with mRun already false
                // the loop returns without reporting an error.
                socket = serverSocket.accept();

            } catch (IOException e) {

                if (mRun) {
                    String error = e.getMessage() == null ? "Server accept error" : e.getMessage();
                    mCallback.onError("WifiP2pServerThread-java", "run", error);
                }

                return;
            }

            if (socket != null) {

                // The constructor already sends this side's hello before the thread is stored or
                // started.
                WifiP2pConnectionThread connection = new WifiP2pConnectionThread(mWifiP2p, socket, mCallback, mMessageCallback);
                synchronized (this) {
                    WifiP2pConnectionThread previous = mConnections.put(socket.getInetAddress().getHostAddress(), connection);
                    if (previous != null) previous.cancel();
                }
                connection.start();

                // This only marks the socket as accepted; onPeerConnected follows once the peer's
                // hello passes the address check.
                mCallback.onPeerConnecting(socket.getInetAddress().getHostAddress(), socket.getInetAddress().getHostName());
            }
        }
    }

    /**
     * Stops taking new sockets but leaves the existing connections and the map untouched, unlike
     * cancel().
     */
    public void closeAcceptSocket() {
        mCallback.onInfo("WifiP2pServerThread-java - stopping accepting new socket connections");
        mRun = false;

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            String error = e.getMessage() == null ? "Server close accept socket error" : e.getMessage();
            mCallback.onError("WifiP2pServerThread-java", "closeAcceptSocket", error);
        }
    }

    public synchronized void cancel() {
        mCallback.onInfo("WifiP2pServerThread-java - thread is ending");
        mRun = false;

        if (!mConnections.isEmpty()) {

            for (Map.Entry<String, WifiP2pConnectionThread> entry : mConnections.entrySet()) {
                WifiP2pConnectionThread connectionThread = entry.getValue();
                if (connectionThread != null) {
                    connectionThread.cancel();
                }
            }
        }

        try {
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

        } catch (IOException e) {
            String error = e.getMessage() == null ? "Server close socket error" : e.getMessage();
            mCallback.onError("WifiP2pServerThread-java", "cancel", error);
        }

        // Reported on every cancel, including one triggered by a failed bind in the constructor.
        mCallback.onServerCancelled();
    }

    /**
     * The loop stops right after the removal, so iteration does not continue over the modified
     * map.
     */
    public synchronized void closeConnection(String address) {

        for (Map.Entry<String, WifiP2pConnectionThread> entry : mConnections.entrySet()) {
            if (entry.getKey().equals(address)) {

                WifiP2pConnectionThread connectionThread = entry.getValue();

                if (connectionThread != null) {
                    mCallback.onInfo("WifiP2pServerThread-java - closing connection for " + address);
                    connectionThread.cancel();
                } else {
                    mCallback.onInfo("WifiP2pServerThread-java - connection with " + address + " is already closed");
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
     * Returns true when at least one stored connection was handed the message and false for an
     * empty map; write failures inside a connection do not change the result.
     */
    public boolean sendMessageToAll(String message) {
        synchronized (this) {

            boolean success = false;
            for (Map.Entry<String, WifiP2pConnectionThread> entry : mConnections.entrySet()) {

                WifiP2pConnectionThread connectionThread = entry.getValue();

                if (connectionThread != null) {
                    connectionThread.write(message);
                    success = true;
                } else {
                    mCallback.onError("WifiP2pServerThread-java", "sendMessageToAll", "Connection is null");
                    mCallback.onPeerDisconnected(entry.getKey());
                    removeConnection(entry.getKey());
                }
            }
            return success;
        }
    }

    public synchronized boolean sendMessage(String toAddress, String message) {

        WifiP2pConnectionThread connectionThread = mConnections.get(toAddress);

        if (connectionThread != null) {
            connectionThread.write(message);
            return true;
        } else {
            mCallback.onError("WifiP2pServerThread-java", "sendMessage", "Connection is null");
            mCallback.onPeerDisconnected(toAddress);
            removeConnection(toAddress);

            return false;
        }
    }

    /**
     * Builds a JSON line with "message_confirmation" set to the id and "from" set to fromAddress,
     * and sends it to the toAddress connection.
     */
    private synchronized void sendMessageConfirmation(String toAddress, String fromAddress, int messageId) {
        mCallback.onInfo("WifiP2pServerThread-java - sending message confirmation to: " + toAddress + ", from: " + fromAddress + ", messageId: " + messageId);
        WifiP2pConnectionThread connectionThread = mConnections.get(toAddress);
        if (connectionThread != null) {

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("message_confirmation", messageId);
                jsonObject.put("from", fromAddress);
                connectionThread.write(jsonObject.toString());
            } catch (Exception e) {
                String errorMessage = e.getMessage();
                if (errorMessage == null) {
                    errorMessage = "null";
                }
                mCallback.onError("WifiP2pServerThread-java", "sendMessageConfirmation", "Hello message error | e: " + errorMessage);
            }

        } else {

            mCallback.onError("WifiP2pServerThread-java", "sendMessageConfirmation", "Connection for address " + toAddress + " is null");
            mCallback.onPeerDisconnected(toAddress);
            removeConnection(toAddress);
        }
    }

    private void forwardMessageToAll(String fromAddress, String message) {
        synchronized (this) {

            // With a single connection the only peer is the sender, so nothing is forwarded.
            if (mConnections.size() == 1) {
                return;
            }

            for (Map.Entry<String, WifiP2pConnectionThread> entry : mConnections.entrySet()) {

                if (entry.getKey().equals(fromAddress)) {
                    continue;
                }

                WifiP2pConnectionThread connectionThread = entry.getValue();

                if (connectionThread != null) {
                    mCallback.onInfo("WifiP2pServerThread-java - forwarding message from: " + fromAddress + ", to: " + entry.getKey());
                    connectionThread.write(message);
                } else {
                    mCallback.onError("WifiP2pServerThread-java", "forwardMessageToAll", "Connection is null");
                    mCallback.onPeerDisconnected(entry.getKey());
                    removeConnection(entry.getKey());
                }
            }
        }
    }

    private synchronized void forwardMessage(String fromAddress, String toAddress, String message) {

        if (mConnections.size() == 1) {
            return;
        }

        WifiP2pConnectionThread connectionThread = mConnections.get(toAddress);
        if (connectionThread != null) {
            mCallback.onInfo("WifiP2pServerThread-java - forwarding message from: " + fromAddress + ", to: " + toAddress);
            connectionThread.write(message);
        } else {
            mCallback.onError("WifiP2pServerThread-java", "forwardMessage", "Connection is null");
            mCallback.onPeerDisconnected(toAddress);
            removeConnection(toAddress);
        }
    }

    private void handleHelloMessageReceived(String fromAddress, String fromName, String yourAddress) {

        mCallback.onInfo("WifiP2pServerThread-java - hello message received from: " + fromAddress + " - " + fromName);

        // While this device still holds that fixed address, it adopts the address the peer reports
        // seeing; otherwise the two must match, or the connection is closed without
        // onPeerConnected.
        if (mWifiP2p.getAddress().equals("02:00:00:00:00:00") && !yourAddress.isEmpty()) {
            mWifiP2p.setAddress(yourAddress);
        } else {
            if (!mWifiP2p.getAddress().equals(yourAddress)) {

                mCallback.onError("WifiP2pServerThread-java", "handleHelloMessageReceived", "Hello message wrong address | myAddress is: " + mWifiP2p.getAddress() + " but received: " + yourAddress);
                closeConnection(fromAddress);
                return;
            }
        }

        mCallback.onPeerConnected(fromAddress, fromName);
    }

    private void handleMessageReceived(final String fromAddress, final String message) {
        mCallback.onInfo("WifiP2pServerThread-java - message received from: " + fromAddress + ", message: " + message);

        // These defaults survive when the keys are absent or the text is not JSON, so such a
        // message continues with id -1 and no recipient and is handled as a broadcast.
        String toAddress = null;
        int messageId = -1;
        try {
            JSONObject jsonObject = new JSONObject(message);

            // checks if it is a message confirmation
            if (jsonObject.has("message_confirmation")) {
                messageId = jsonObject.getInt("message_confirmation");
                toAddress = jsonObject.getString("to");

                handleMessageConfirmation(fromAddress, toAddress, messageId);
                return;
            }

            if (jsonObject.has("id")) {
                messageId = jsonObject.getInt("id");
            }
            if (jsonObject.has("toParticipantId")) {
                toAddress = jsonObject.getString("toParticipantId");
            }

        } catch (Exception e) {
            String errorMessage = e.getMessage();
            if (errorMessage == null) {
                errorMessage = "null";
            }
            mCallback.onError("WifiP2pServerThread-java", "handleMessageReceived", "Json parse error | e: " + errorMessage);
        }

        // Delivered locally when addressed to this device or when only one peer is connected; with
        // one peer, even a message naming another recipient is confirmed and delivered here.
        if ((toAddress != null && toAddress.equals(mWifiP2p.getAddress())) || mConnections.size() == 1) {
            sendMessageConfirmation(fromAddress, mWifiP2p.getAddress(), messageId);
            mCallback.onMessageReceived(fromAddress, message);
            return;
        }

        // With no recipient the host confirms, forwards to everyone but the sender, and delivers
        // locally. Otherwise the host only forwards, and the recipient's own confirmation later
        // returns through handleMessageConfirmation.
        if (toAddress == null || toAddress.isEmpty()) {
            sendMessageConfirmation(fromAddress, mWifiP2p.getAddress(), messageId);
            forwardMessageToAll(fromAddress, message);
            mCallback.onMessageReceived(fromAddress, message);
        } else {
            forwardMessage(fromAddress, toAddress, message);
        }
    }


    /**
     * For example, when peer B confirms id 7 with "to" set to A's key, the host relays
     * {"message_confirmation":7,"from":B} to A; if "to" is this device's address, the confirmation
     * is reported locally instead.
     */
    private void handleMessageConfirmation(final String fromAddress, final String toAddress, int messageId) {
        mCallback.onInfo("WifiP2pServerThread-java - message confirmation received from: " + fromAddress + ", to: " + toAddress + ", messageId: " + messageId);
        if (toAddress.equals(mWifiP2p.getAddress())) {

            mCallback.onMessageConfirmationReceived(messageId, fromAddress);
        } else {
            sendMessageConfirmation(toAddress, fromAddress, messageId);
        }
    }
}
