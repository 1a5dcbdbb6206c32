/*
 * Checks the adapter-facing side of Bluetooth against Robolectric's shadow adapter. Broadcasts
 * reach callbacks only while the instance is resumed. Reads mirror the adapter's state, and
 * address reads are cached. Enable and discoverable requests start system activities for result.
 * Paired and found devices are reported. The location permission is requested directly or after an
 * explanation dialog. Every test records callbacks through Calls and compares the exact list of
 * calls made.
 */
package com.cylato.library.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.cylato.library.Calls;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/* The adapter side of Bluetooth: broadcasts, reads, system requests, devices and permission. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * The permission string that the permission test sets a rationale for and grants.
     */
    private static final String LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    private final Calls calls = new Calls();
    private final Bluetooth mBluetooth = new Bluetooth();
    private Activity mActivity;
    private BluetoothAdapter mAdapter;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The final argument is the service UUID. These tests never open sockets, so it is not
        // used further here.
        mBluetooth.initialize(mActivity, calls.of(Bluetooth.Callback.class), "session", "fa87c0d0-afac-11de-8a39-0800200c9a66");
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void send(Intent intent) {
        mActivity.sendBroadcast(intent);
        // Robolectric delivers broadcasts on the main looper, so idling it makes the receivers run
        // before the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void followsAdapterWhileResumed() {
        // Only broadcasts sent between onResume and onPause are reported.
        mBluetooth.onResume();
        send(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, BluetoothAdapter.STATE_OFF)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        send(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE)
                .putExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE));
        send(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED));
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        mBluetooth.onPause();
        // Sent while paused, so expected not to appear in the recorded calls.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        mBluetooth.onResume();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        mBluetooth.onPause();
        mBluetooth.clear();
        // Sent after clear, and also expected not to appear.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));

        // The numbers are the Android constants for each state: STATE_OFF 10 and STATE_ON 12,
        // SCAN_MODE_CONNECTABLE 21 and CONNECTABLE_DISCOVERABLE 23, STATE_CONNECTING 1 and
        // STATE_CONNECTED 2. Of the three discovery broadcasts, only the first start and the
        // finish fall inside a resumed window.
        assertEquals(List.of("onStateChanged(10, 12)", "onScanModeChanged(21, 23)", "onConnectionStateChanged(1, 2)",
                "onDiscoveryStarted()", "onDiscoveryFinished()"), calls.all());
    }

    @Test
    public void readsAdapter() {
        shadowOf(mAdapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(mAdapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
        mAdapter.setName("phone");
        assertTrue(mBluetooth.isAvailable());
        assertEquals(BluetoothAdapter.STATE_ON, mBluetooth.getState());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE, mBluetooth.getScanMode());
        assertFalse(mBluetooth.isDiscovering());
        assertEquals("phone", mBluetooth.getName());
        assertFalse(mBluetooth.isHost());

        // the address the adapter hides is the dummy, and it is kept until cleared
        shadowOf(mAdapter).setAddress(null);
        // With the adapter giving a null address, getAddress returns this value.
        assertEquals("02:00:00:00:00:00", mBluetooth.getAddress());
        shadowOf(mAdapter).setAddress("00:11:22:33:44:55");
        // The first value read is cached, so changing the adapter's address does not change it.
        assertEquals("02:00:00:00:00:00", mBluetooth.getAddress());
        mBluetooth.setAddress(null);
        // setAddress(null) drops the cached value, and the next read takes the adapter's current
        // address.
        assertEquals("00:11:22:33:44:55", mBluetooth.getAddress());
        mBluetooth.setAddress("00:11:22:33:44:66");
        assertEquals("00:11:22:33:44:66", mBluetooth.getAddress());
        // Each setAddress call, including null, reports onAddressUpdated, while getAddress reports
        // nothing.
        assertEquals(List.of("onAddressUpdated(null)", "onAddressUpdated(00:11:22:33:44:66)"), calls.all());
    }

    @Test
    public void asksSystemToEnableAndMakeDiscoverable() {
        ShadowActivity activity = shadowOf(mActivity);
        mBluetooth.requestEnable();
        ShadowActivity.IntentForResult enable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The request code comes from the library's constant, so a result handler can tell the
        // enable request from the discoverable one.
        assertEquals(Bluetooth.REQUEST_ENABLE_BT, enable.requestCode);

        mBluetooth.requestDiscoverable(120);
        ShadowActivity.IntentForResult discoverable = activity.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, discoverable.intent.getAction());
        // The requested duration is passed through unchanged as the discoverable-duration extra.
        assertEquals(120, discoverable.intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
        assertEquals(Bluetooth.REQUEST_DISCOVERABLE_BT, discoverable.requestCode);
    }

    @Test
    public void listsPairedDevices() {
        shadowOf(mAdapter).setBondedDevices(Set.of(device("00:00:00:00:00:01", "one"), device("00:00:00:00:00:02", "two")));
        mBluetooth.queryPairedDevices();
        // Compared as sets because the bonded set's iteration order, and so the callback order, is
        // not fixed.
        assertEquals(Set.of("onQueryPairedDevice(00:00:00:00:00:01, one)", "onQueryPairedDevice(00:00:00:00:00:02, two)"),
                new HashSet<>(calls.all()));
    }

    @Test
    public void discoversDevices() {
        mBluetooth.discoverDevices();
        assertTrue(mBluetooth.isDiscovering());
        // A second discoverDevices while already discovering leaves discovery running.
        mBluetooth.discoverDevices();
        assertTrue(mBluetooth.isDiscovering());
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:00:00:00:00:03", "three")));
        mBluetooth.cancelDiscovery();
        assertFalse(mBluetooth.isDiscovering());
        // The found device is reported even though onResume was never called. The discovery start
        // itself produces no recorded callback.
        assertEquals(List.of("onDeviceFound(00:00:00:00:00:03, three)"), calls.all());
    }

    @Test
    public void requestsLocationPermissionAfterExplanationWhenDue() {
        // The coarse-location permission starts out not granted.
        assertTrue(mBluetooth.doNeedLocationPermission());
        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, true);
        mBluetooth.requestLocationPermission();
        // While a rationale is due, the request shows a dialog first and asks for nothing yet.
        assertNull(shadowOf(mActivity).getLastRequestedPermission());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the request that the positive button triggers.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest explained = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(LOCATION, explained.requestedPermissions[0]);
        assertEquals(10246, explained.requestCode);

        shadowOf(mActivity.getPackageManager()).setShouldShowRequestPermissionRationale(LOCATION, false);
        mBluetooth.requestLocationPermission();
        // With no rationale due, no new dialog appears and the latest one is still the first.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // The permission is requested directly, so a new request replaces the one recorded after
        // the dialog.
        assertNotSame(explained, shadowOf(mActivity).getLastRequestedPermission());

        shadowOf(mActivity.getApplication()).grantPermissions(LOCATION);
        assertFalse(mBluetooth.doNeedLocationPermission());
    }
}
