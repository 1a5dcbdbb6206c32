/*
 * Connects to a host over TCP on a background thread and hands the connected socket to a
 * WifiP2pConnectionThread, along with the MessageCallback built in the constructor. Hello messages
 * set or check this device's address before the host is reported connected, and ordinary messages
 * are answered with a confirmation to their sender. cancel stops the connection thread and closes
 * the socket. It also runs when connecting fails, when a send finds no connection and when a hello
 * names another address. The send methods and cancel synchronize on this thread object.
 */
package com.cylato.library.wifip2p;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

public class WifiP2pClientThread extends Thread {

	private Socket mSocket;
	private String mHostAddress;
	private int mHostPort;
	private WifiP2pConnectionThread mConnectionThread;
	private WifiP2p mWifiP2p;
	private WifiP2p.Callback mCallback;
	private WifiP2p.MessageCallback mMessageCallback;

	/**
	 * The socket is created unconnected here; the message callback just forwards to this class's
	 * private handlers.
	 */
	public WifiP2pClientThread(WifiP2p wifiP2p, String hostAddress, int port, WifiP2p.Callback callback) {
		mWifiP2p = wifiP2p;
		mCallback = callback;
		mHostAddress = hostAddress;
		mHostPort = port;
		mSocket = new Socket();
		mMessageCallback = new WifiP2p.MessageCallback() {
			@Override
			public void onMessageReceived(final String fromParticipantId, final String message) {
				handleMessageReceived(fromParticipantId, message);
			}

			@Override
			public void onHelloMessageReceived(final String fromParticipantId, final String fromParticipantName, final String toParticipantAddress) {
				handleHelloMessageReceived(fromParticipantId, fromParticipantName, toParticipantAddress);
			}
		};
	}

	public void run() {
		try {
			mSocket.setReuseAddress(true);
			// Binding to null picks a local ephemeral port and address; the connect attempt gives
			// up after 3000 ms.
			mSocket.bind(null);
			mSocket.connect(new InetSocketAddress(mHostAddress, mHostPort), 3000);
		} catch (IOException e) {
			String err = e.getMessage();
			if (err == null) err = "Client connect error";
			mCallback.onError("WifiP2pClientThread-java", "run", err);
			mCallback.onConnectToHostFailed(mHostAddress);
			cancel();
			return;
		}

		mConnectionThread = new WifiP2pConnectionThread(mWifiP2p, mSocket, mCallback, mMessageCallback);
		InetAddress host = mSocket.getInetAddress();
		mConnectionThread.start();
		// Only the attempt is reported here; onConnectedToHost comes later, from the hello
		// handler.
		mCallback.onConnectingToHost(host.getHostAddress(), host.getHostName());
	}

	/**
	 * Can run more than once: the fields are nulled after use, so a second call skips them but
	 * still sends onInfo and onClientCancelled.
	 */
	public synchronized void cancel() {
		mCallback.onInfo("WifiP2pClientThread-java - thread is ending");

		if (mConnectionThread != null) {
			mConnectionThread.cancel();
			mConnectionThread = null;
		}

		try {
			if (mSocket != null) {
				mSocket.close();
				mSocket = null;
			}
		} catch (IOException e) {
			String err = e.getMessage();
			if (err == null) err = "Client socket close error";
			mCallback.onError("WifiP2pClientThread-java", "cancel", err);
		}

		mCallback.onClientCancelled();
	}

	/**
	 * Without a connection, the host is reported disconnected and the thread cancelled, and false
	 * is returned.
	 */
	public synchronized boolean sendMessageToAll(String message) {
		if (mConnectionThread != null) {
			mConnectionThread.write(message);
			return true;
		} else {
			mCallback.onError("WifiP2pClientThread-java", "sendMessageToAll", "Connection is null");
			mCallback.onHostDisconnected(mHostAddress);
			cancel();
		}
		return false;
	}

	/**
	 * A client has a single connection, so the to argument is not used and the message goes to the
	 * host.
	 */
	public synchronized boolean sendMessage(String to, String message) {
		if (mConnectionThread != null) {
			mConnectionThread.write(message);
			return true;
		} else {
			mCallback.onError("WifiP2pClientThread-java", "sendMessage", "Connection is null");
			mCallback.onHostDisconnected(mHostAddress);
			cancel();
		}
		return false;
	}

	/**
	 * Sends a JSON object with message_confirmation set to the id and to set to the original
	 * sender.
	 */
	private void sendMessageConfirmation(String to, int messageId) {
		mCallback.onInfo("WifiP2pClientThread-java - sending message confirmation to: " + to + ", messageId: " + messageId);
		if (mConnectionThread != null) {
			try {
				JSONObject json = new JSONObject();
				json.put("message_confirmation", messageId);
				json.put("to", to);
				mConnectionThread.write(json.toString());

			} catch (Exception e) {
				String err = e.getMessage();
				if (err == null) err = "null";
				mCallback.onError("WifiP2pClientThread-java", "sendMessageConfirmation", "Hello message error | e: " + err);
			}
		} else {
			mCallback.onError("WifiP2pClientThread-java", "sendMessageConfirmation", "Connection is null");
			mCallback.onHostDisconnected(mHostAddress);
			cancel();
		}
	}

	private void handleHelloMessageReceived(String fromParticipantId, String fromParticipantName, String toParticipantAddress) {
		mCallback.onInfo("WifiP2pClientThread-java - hello message received from: " + fromParticipantId + " - " + fromParticipantName);
		// While this device has the default address, a non-empty target address from the host is
		// adopted; otherwise it must equal the device's own address. If the address is still the
		// default and the target is empty, the comparison fails and the thread is cancelled
		// without onConnectedToHost.
		if (mWifiP2p.getAddress().equals("02:00:00:00:00:00") && !toParticipantAddress.isEmpty()) {
			mWifiP2p.setAddress(toParticipantAddress);
		} else if (!mWifiP2p.getAddress().equals(toParticipantAddress)) {
			mCallback.onError("WifiP2pClientThread-java", "handleHelloMessageReceived", "Hello message wrong address | myAddress is: " + mWifiP2p.getAddress() + " but received: " + toParticipantAddress);
			cancel();
			return;
		}
		mCallback.onConnectedToHost(fromParticipantId, fromParticipantName);
	}

	private void handleMessageReceived(String fromParticipantId, String message) {
		mCallback.onInfo("WifiP2pClientThread-java - message received");
		int id = -1;
		// The sender is taken from the message body only; it stays null if parsing fails, and then
		// the message is not confirmed
		String senderId = null;
		try {
			JSONObject json = new JSONObject(message);
			// Confirmations carry their sender under "from" and end here, with no confirmation of
			// their own and no onMessageReceived.
			if (json.has("message_confirmation")) {
				id = json.getInt("message_confirmation");
				senderId = json.getString("from");
				mCallback.onMessageConfirmationReceived(id, senderId);
				return;
			}

			// With no id field, id stays -1 and that value is still sent back in the confirmation.
			if (json.has("id")) {
				id = json.getInt("id");
			}

			senderId = json.getString("fromParticipantId");

		} catch (Exception e) {
			String err = e.getMessage();
			if (err == null) err = "null";
			mCallback.onError("WifiP2pClientThread-java", "handleMessageReceived", "Json parse error | e: " + err);
		}

		if (senderId != null) {
			sendMessageConfirmation(senderId, id);
		}

		// The raw message is always forwarded, with a null sender when parsing failed.
		mCallback.onMessageReceived(senderId, message);
	}
}
