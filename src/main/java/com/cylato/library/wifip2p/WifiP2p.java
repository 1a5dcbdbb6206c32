/*
 * Wraps Android's Wi-Fi Direct manager for one Activity. initialize gets the manager and channel
 * and registers a broadcast receiver, which keeps discovery, connection and group flags up to date
 * and passes each system event to one Callback. When the system reports a connection,
 * mConnectionInfoListener marks the group as formed and reports the group owner's address. The app
 * then starts either a server thread or a client thread, and sends go to whichever one mIsHost
 * selects. initialize must run before any call that uses the manager, channel or activity, and
 * clear tears it all down and nulls them.
 */
package com.cylato.library.wifip2p;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

import java.util.Collection;

public class WifiP2p {
	private WifiP2pManager mManager = null;
	private WifiP2pManager.Channel mChannel = null;
	private Callback mCallback = null;
	private Activity mActivity = null;

	private WifiP2pServerThread mServerThread = null;
	private WifiP2pClientThread mClientThread = null;

	/**
	 * Chooses which thread sendMessage and sendMessageToAll use; startHost sets it true and
	 * startClient sets it false.
	 */
	private boolean mIsHost = false;
	private boolean mIsDiscovering = false;
	private boolean mIsConnecting = false;
	private boolean mIsConnected = false;
	/**
	 * Set by restartWifi and consumed by the receiver once Wi-Fi reports the disabled state, which
	 * then turns Wi-Fi back on.
	 */
	private boolean mRestartingWifi = false;
	/**
	 * Set only when the connection info listener sees a formed group; removeGroup checks and
	 * clears it so the system is asked to remove a group only once.
	 */
	private boolean mGroupFormed = false;
	/**
	 * Keeps register and unregister paired, so onResume right after initialize does not register
	 * twice and onPause does nothing when not registered.
	 */
	private boolean mReceiverRegistered = false;
	/**
	 * Stays null until setAddress is called; getAddress substitutes a fixed default until then.
	 */
	private String mMyAddress = null;
	private String mMyName = null;

	public interface MessageCallback {
		void onMessageReceived(String fromParticipantId, String message);

		void onHelloMessageReceived(String fromParticipantId, String fromParticipantName, String toParticipantAddress);
	}

	public interface Callback {
		void onWifiStateChanged(int previousState, int newState);

		void onWifiP2pStateChanged(int state);

		void onConnectionChanged(boolean isAvailable, boolean isConnected);

		void onThisDeviceChanged(int thisDeviceStatus, String thisDeviceName, String thisDeviceAddress, boolean isGroupOwner);

		void onPeersChanged();

		void onDeviceFound(String deviceAddress, String deviceName);

		void onDiscoveryChanged(int state);

		void onFailure(String where, int reason);

		void onGroupFormed(boolean isGroupOwner, String groupOwnerAddress);

		void onError(String source, String where, String error);

		void onInfo(String info);

		void onServerCancelled();

		void onClientCancelled();

		void onPeerConnected(String address, String name);

		void onPeerConnecting(String address, String name);

		void onConnectingToHost(String hostAddress, String hostName);

		void onConnectedToHost(String hostAddress, String hostName);

		void onConnectToHostFailed(String hostAddress);

		void onHostDisconnected(String hostAddress);

		void onPeerDisconnected(String address);

		void onMessageReceived(String fromParticipantId, String message);

		void onAddressUpdated(String address);

		void onMessageConfirmationReceived(int messageId, String fromParticipantId);
	}

	/**
	 * Runs on the activity's main thread; once clear has nulled the callback, every event is
	 * ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (mCallback == null)
				return;

			String action = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				int newState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
				mCallback.onWifiStateChanged(previousState, newState);
				// Only the fully disabled state ends the restart; an intermediate disabling state
				// leaves the flag set.
				if (mRestartingWifi && newState == WifiManager.WIFI_STATE_DISABLED) {
					mRestartingWifi = false;
					enableWifi();
				}
			} else if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED);
				mCallback.onWifiP2pStateChanged(state);
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				if (mManager == null)
					return;

				NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

				if (networkInfo.isConnected()) {
					mIsConnecting = false;
					mIsConnected = true;
					// Connection details arrive asynchronously, so group formation is reported
					// later by mConnectionInfoListener, not here.
					mManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
				} else {
					mIsConnecting = false;
					mIsConnected = false;
				}

				mCallback.onConnectionChanged(networkInfo.isAvailable(), networkInfo.isConnected());
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// Peer lists are fetched only while discovering and before any server or client
				// thread exists, so onDeviceFound stops once a session starts; onPeersChanged is
				// still sent either way.
				if (mManager != null && mIsDiscovering && mClientThread == null && mServerThread == null) {
					mManager.requestPeers(mChannel, mPeerListListener);
				}

				mCallback.onPeersChanged();
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
				WifiP2pDevice thisDevice = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
				mMyName = thisDevice.deviceName;
				// A null device name becomes an empty string, so getName and the callback get a
				// non-null name after the first event.
				if (mMyName == null)
					mMyName = "";

				mCallback.onThisDeviceChanged(thisDevice.status, mMyName, thisDevice.deviceAddress, thisDevice.isGroupOwner());
			} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
				// Any state other than started, including the default used when the extra is
				// missing, counts as stopped.
				if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
					mIsDiscovering = true;
				} else {
					mIsDiscovering = false;
				}

				mCallback.onDiscoveryChanged(state);
			}
		}
	};

	/**
	 * With a null callback the activity is stored but no manager, channel or receiver is set up,
	 * so calls that use mManager are not usable.
	 */
	public void initialize(Activity activity, Callback callback) {
		mActivity = activity;
		mCallback = callback;

		if (mCallback != null) {
			mManager = (WifiP2pManager) mActivity.getSystemService(Context.WIFI_P2P_SERVICE);
			// The channel delivers listener results on the main looper, the same thread as the
			// receiver.
			mChannel = mManager.initialize(mActivity, mActivity.getMainLooper(), null);
			registerReceiver();
		}
	}

	void registerReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		// This broadcast is only added from Jelly Bean on; below that the receiver never sets
		// mIsDiscovering to true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
		}
		// The filter is rebuilt on each call but registered only when not already registered.
		if (mActivity != null && !mReceiverRegistered) {
			mActivity.registerReceiver(mReceiver, intentFilter);
			mReceiverRegistered = true;
		}
	}

	public void onResume() {
		if (mActivity != null) {
			registerReceiver();
		}
	}

	public void onPause() {
		if (mActivity != null && mReceiverRegistered) {
			mActivity.unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
	}

	/**
	 * Unregisters first so no events arrive during teardown, then undoes discovery, a pending
	 * connection, the group and both threads.
	 */
	public void clear() {
		onPause();
		if (mIsDiscovering) {
			stopDiscovery();
		}
		if (mIsConnecting) {
			cancelConnect();
		}
		if (mIsConnected) {
			removeGroup();
		}
		cancelHost();
		cancelClient();
		if (mManager != null && mChannel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mManager.clearServiceRequests(mChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - clear service requests success");
					}
				}

				@Override
				public void onFailure(int reason) {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - clear service requests failed");
					}
				}
			});
			mManager.clearLocalServices(mChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - clear local services success");
					}
				}

				@Override
				public void onFailure(int reason) {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - clear local services failed");
					}
				}
			});
		}

		// With mCallback null from here on, the listeners of the requests above report nothing
		// when they complete later.
		mActivity = null;
		mManager = null;
		mChannel = null;
		mCallback = null;
	}

	public int getWifiState() {
		return ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getWifiState();
	}

	public boolean isP2pSupported() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return ((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isP2pSupported();
		} else {
			return mActivity.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE) != null;
		}
	}

	public boolean isDiscovering() {
		return mIsDiscovering;
	}

	public boolean isConnecting() {
		return mIsConnecting;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Returns the fixed default until setAddress supplies a real address; the client thread
	 * compares against this default to decide whether to adopt one.
	 */
	public String getAddress() {
		if (mMyAddress == null)
			mMyAddress = "02:00:00:00:00:00";
		return mMyAddress;
	}

	public void setAddress(String address) {
		mMyAddress = address;
		if (mCallback != null) {
			mCallback.onAddressUpdated(mMyAddress);
		}
	}

	public String getName() {
		return mMyName;
	}

	public boolean isHost() {
		return mIsHost;
	}

	public void enableWifi() {
		((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	public void disableWifi() {
		((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
	}

	/**
	 * The restart finishes in the receiver: Wi-Fi is disabled now and enabled again when the
	 * disabled-state broadcast arrives, so the receiver must be registered.
	 */
	public void restartWifi() {
		mRestartingWifi = true;
		disableWifi();
	}

	public void discoverPeers() {
		mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				if (mCallback != null) {
					mCallback.onInfo("WifiP2p - peers discovery started");
				}
			}

			@Override
			public void onFailure(int reason) {
				if (mCallback != null) {
					mCallback.onFailure("discoverPeers", reason);
				}
			}
		});
	}

	public void stopDiscovery() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - peers discovery stopped");
					}
				}

				@Override
				public void onFailure(int reason) {
					if (mCallback != null) {
						mCallback.onFailure("stopPeerDiscovery", reason);
					}
				}
			});
		}
	}

	/**
	 * Cancels any pending attempt first. A group owner intent of 0 asks the system to prefer the
	 * peer as group owner, so this device normally ends up as the client.
	 */
	public void connect(final String deviceAddress) {
		if (mIsConnecting) {
			cancelConnect();
		}
		mIsConnecting = true;
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		config.groupOwnerIntent = 0;

		mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				if (mCallback != null) {
					mCallback.onInfo("WifiP2p - starting connection to device " + deviceAddress);
				}
			}

			@Override
			public void onFailure(int reason) {
				if (mCallback != null) {
					mCallback.onFailure("connect", reason);
				}
			}
		});
	}

	/**
	 * Clears mIsConnected at once instead of waiting for the broadcast; removeGroup acts only if a
	 * formed group was reported.
	 */
	public void disconnect() {
		mIsConnected = false;
		removeGroup();
		cancelHost();
		cancelClient();
	}

	/**
	 * Only issues a system cancel while an attempt is flagged, and clears the flag before the
	 * asynchronous result.
	 */
	public void cancelConnect() {
		if (mIsConnecting) {
			mIsConnecting = false;
			mManager.cancelConnect(mChannel, new WifiP2pManager.ActionListener() {
				@Override
				public void onSuccess() {
					if (mCallback != null) {
						mCallback.onInfo("WifiP2p - canceling connection to the device");
					}
				}

				@Override
				public void onFailure(int reason) {
					if (mCallback != null) {
						mCallback.onFailure("cancelConnect", reason);
					}
				}
			});
		}
	}

	public void createGroup() {
		mManager.createGroup(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				if (mCallback != null) {
					mCallback.onInfo("WifiP2p - creating group started");
				}
			}

			@Override
			public void onFailure(int reason) {
				if (mCallback != null) {
					mCallback.onFailure("createGroup", reason);
				}
			}
		});
	}

	/**
	 * The flag is cleared before the asynchronous request, so the repeated calls from disconnect
	 * and cancelHost send only one removal; failures are reported only on the host side.
	 */
	void removeGroup() {
		if (!mGroupFormed)
			return;

		mGroupFormed = false;

		mManager.removeGroup(mChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				if (mCallback != null) {
					mCallback.onInfo("WifiP2p - removing current group");
				}
			}

			@Override
			public void onFailure(int reason) {
				if (mCallback != null && mIsHost) {
					mCallback.onFailure("removeGroup", reason);
				}
			}
		});
	}

	/**
	 * Does nothing without a callback, before initialize or after clear. An existing server is
	 * torn down first, and cancelHost also removes the current group.
	 */
	public void startHost(int port) {
		if (mCallback == null)
			return;

		if (mServerThread != null) {
			cancelHost();
		}

		mIsHost = true;
		mServerThread = new WifiP2pServerThread(this, port, mCallback);
		mServerThread.start();
	}

	/**
	 * Existing connections stay open; only the accept socket is closed, and discovery is stopped
	 * so no new peers are reported.
	 */
	public void stopAcceptingNewConnectionsOnHost() {
		if (mServerThread != null) {
			mServerThread.closeAcceptSocket();
		}
		if (mIsDiscovering) {
			stopDiscovery();
		}
	}

	public void hostCloseConnection(String address) {
		if (mServerThread != null) {
			mServerThread.closeConnection(address);
		}
	}

	/**
	 * The accept socket is closed before cancel only if the server is still accepting.
	 */
	void cancelHost() {
		removeGroup();
		if (mServerThread != null) {
			if (mServerThread.isAcceptingNewConnections()) {
				mServerThread.closeAcceptSocket();
			}
			mServerThread.cancel();
			mServerThread = null;
		}
	}

	/**
	 * Stops discovery first, and once mClientThread is set, the peers-changed branch no longer
	 * fetches peers.
	 */
	public void startClient(String host, int port) {
		if (mCallback == null)
			return;

		if (mIsDiscovering) {
			stopDiscovery();
		}
		if (mClientThread != null) {
			cancelClient();
		}

		mIsHost = false;
		mClientThread = new WifiP2pClientThread(this, host, port, mCallback);
		mClientThread.start();
	}

	void cancelClient() {
		if (mClientThread != null) {
			mClientThread.cancel();
			mClientThread = null;
		}
	}

	/**
	 * Returns the selected thread's result; if that thread is null, for example before starting or
	 * after cancelling, it reports an error and returns false.
	 */
	public boolean sendMessageToAll(String message) {
		if (mIsHost) {
			if (mServerThread != null)
				return mServerThread.sendMessageToAll(message);
			else if (mCallback != null)
				mCallback.onError("WifiP2p-java", "hostSendMessageToAll", "server thread is null");
		} else {
			if (mClientThread != null)
				return mClientThread.sendMessageToAll(message);
			else if (mCallback != null)
				mCallback.onError("WifiP2p-java", "clientSendMessageToAll", "client thread is null");
		}
		return false;
	}

	/**
	 * Routed like sendMessageToAll, with the target address passed on to the selected thread.
	 */
	public boolean sendMessage(String address, String message) {
		if (mIsHost) {
			if (mServerThread != null)
				return mServerThread.sendMessage(address, message);
			else if (mCallback != null)
				mCallback.onError("WifiP2p-java", "hostSendMessage", "server thread is null");
		} else {
			if (mClientThread != null)
				return mClientThread.sendMessage(address, message);
			else if (mCallback != null)
				mCallback.onError("WifiP2p-java", "clientSendMessage", "client thread is null");
		}
		return false;
	}

	private final WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {
		@Override
		public void onPeersAvailable(WifiP2pDeviceList deviceList) {
			if (mCallback == null)
				return;

			Collection<WifiP2pDevice> peers = deviceList.getDeviceList();
			// Each device in the list is reported on every fetch, so the same device can be found
			// many times.
			for (WifiP2pDevice peer : peers) {
				mCallback.onDeviceFound(peer.deviceAddress, peer.deviceName);
			}
		}
	};

	private final WifiP2pManager.ConnectionInfoListener mConnectionInfoListener = new WifiP2pManager.ConnectionInfoListener() {
		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info) {
			// Info without a formed group is ignored, leaving mGroupFormed as it was.
			if (info.groupFormed && mCallback != null) {
				mGroupFormed = true;
				mCallback.onGroupFormed(info.isGroupOwner, info.groupOwnerAddress.getHostAddress());
			}
		}
	};
}
