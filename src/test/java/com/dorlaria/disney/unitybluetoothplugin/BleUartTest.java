/*
 * Drives MainActivity's BLE entry points the way Unity calls them, and checks the messages the
 * Unity object gets, through PluginHost, which plays adapter, devices and GATT links with
 * Robolectric shadows. Each test turns Bluetooth on, launches the activity, runs setup with mode,
 * name prefix and slot count, then scans, reports a device and accepts its link. messages()
 * returns every message since the test began, so expected lists start with Init.
 */
package com.dorlaria.disney.unitybluetoothplugin;

import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.accept;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.bluetoothOn;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.device;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.launch;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.messages;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.seen;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.uartService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

//trabajos ble de MainActivity, llamados como los llama unity
@RunWith( RobolectricTestRunner.class )
public class BleUartTest
{

    //conecta el uart _id al dispositivo name_id con servicio uart
    private static BluetoothGatt connect( MainActivity activity, int _id, String address )
    {
        // uart_names holds prefix plus slot, so slot 1 with prefix Pad waits for a device named
        // Pad1.
        BluetoothDevice device = device( activity.uart_names[ _id ], address );
        activity.ble_scan( _id );
        seen( device );
        // Returns the accepted GATT so tests can read what was written to it or notify through it.
        return accept( device, uartService() );
    }


    @Test
    public void androidLaunchesMainActivityAsUnityPlayer() throws Exception
    {
        ActivityController<MainActivity> controller = launch();
        assertTrue( controller.get() instanceof UnityPlayerActivity );
        // Runs a pause, stop and resume cycle; the test only requires that it doesn't throw.
        controller.pause().stop().resume();
    }


    @Test
    public void bleSetupSendsInitAndNamesOneUartPerDevice() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 3 );

        assertEquals( asList( "Init" ), messages() );
        // Names are prefix plus slot index: prefix Pad with count 3 gives Pad0, Pad1, Pad2.
        assertArrayEquals( new String[] { "Pad0", "Pad1", "Pad2" }, activity.uart_names );
        for ( int i = 0 ; i < 3 ; i ++ )
        {
            assertEquals( i, activity.uarts[ i ].index );
            // A slot only counts as connected after a link is accepted.
            assertFalse( activity.uarts[ i ].isConnected() );
        }
    }


    @Test
    public void bleScanConnectsOnlyTheNamedDevice() throws Exception
    {
        BluetoothAdapter adapter = bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 2 );
        BluetoothDevice other = device( "Pad0", "00:11:22:33:44:50" );
        // Pad0 belongs to slot 0, so a scan for slot 1 must report Pad0 but not connect to it.
        BluetoothDevice pad = device( "Pad1", "00:11:22:33:44:51" );

        activity.ble_scan( 1 );
        seen( other );
        seen( pad );
        BluetoothGatt gatt = accept( pad, uartService() );

        // Each seen device gives "Device;<seen> <wanted>"; Pad0 while wanting Pad1 stops there,
        // while Pad1 adds DeviceFound;1 and, after accept, Connected;1.
        assertEquals( asList( "Init", "StartScan", "Device;Pad0 Pad1", "Device;Pad1 Pad1", "DeviceFound;1", "Connected;1" ), messages() );
        // No GATT link was ever opened to the other device.
        assertTrue( shadowOf( other ).getBluetoothGatts().isEmpty() );
        assertTrue( activity.uarts[ 1 ].isConnected() );
        // The last write on the link is the RX notification enable from service discovery.
        assertArrayEquals( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf( gatt ).getLatestWrittenBytes() );
        // connect stopped the scan that ble_scan started.
        assertTrue( shadowOf( adapter.getBluetoothLeScanner() ).getActiveScans().isEmpty() );

        //conectado no vuelve a escanear
        activity.ble_scan( 1 );
        // Still six messages: a connected slot doesn't start a new scan.
        assertEquals( 6, messages().size() );
    }


    @Test
    public void bleSendWritesTextToTx() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 2 );
        BluetoothGatt gatt = connect( activity, 0, "00:11:22:33:44:50" );

        //sin conexion no se escribe nada
        activity.ble_send( 1, "NADIE" );
        // Slot 1 never linked, so its send returns early instead of touching a null tx.
        activity.ble_send( 0, "HOLA" );

        // HOLA is now the latest write, replacing the descriptor write from the link.
        assertEquals( "HOLA", new String( shadowOf( gatt ).getLatestWrittenBytes(), StandardCharsets.UTF_8 ) );
    }


    @Test
    public void rxNotificationIsReceived() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 2 );
        BluetoothGatt gatt = connect( activity, 1, "00:11:22:33:44:51" );

        // PluginHost sets RX's value and invokes the link's callback, as the device would.
        PluginHost.notify( gatt, "arriba" );

        // Received messages carry slot and text: slot 1 with "arriba" gives Received;1,arriba.
        assertEquals( "Received;1,arriba", messages().get( messages().size() - 1 ) );
    }


    @Test
    public void bleDisconnectAskedOrDroppedByDevice() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 2 );
        connect( activity, 0, "00:11:22:33:44:50" );
        BluetoothGatt dropped = connect( activity, 1, "00:11:22:33:44:51" );

        activity.ble_disconnect( 0 );
        // Slot 1 drops from the device side rather than being asked to disconnect.
        shadowOf( dropped ).notifyDisconnection( "00:11:22:33:44:51" );

        // Both an asked disconnect and a device drop end as Disconnected;<slot>.
        assertEquals( asList( "Disconnected;0", "Disconnected;1" ), messages().subList( messages().size() - 2, messages().size() ) );
        assertFalse( activity.uarts[ 0 ].isConnected() );
        assertFalse( activity.uarts[ 1 ].isConnected() );
        // The disconnect branch closes the GATT it was handed.
        assertTrue( shadowOf( dropped ).isClosed() );
    }


    @Test
    public void withoutBleFeatureOnlyNotSupportedIsSent() throws Exception
    {
        bluetoothOn();
        // Adapter on but without the BLE feature.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, false );
        MainActivity activity = launch().get();

        activity.setup( "BLE", "Pad", 1 );

        // Only BleNotSupported; no Init follows and no slot gets a BluetoothLeUart.
        assertEquals( asList( "BleNotSupported" ), messages() );
        assertNull( activity.uarts[ 0 ] );
    }


    @Test
    public void missingOrOffAdapterStopsSetupUntilItIsOn() throws Exception
    {
        bluetoothOn();
        // With no adapter the array exists, but slot 0 stays empty.
        ShadowBluetoothAdapter.setIsBluetoothSupported( false );
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 1 );
        assertNull( activity.uarts[ 0 ] );

        ShadowBluetoothAdapter.setIsBluetoothSupported( true );
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( false );
        // With the adapter off, even CLASSIC setup registers no receiver.
        activity.setup( "CLASSIC", "", 0 );
        assertTrue( shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().isEmpty() );

        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
        activity.setup( "BLE", "Pad", 1 );
        // Each failed setup reports once; the third, with the adapter on, gives Init and fills
        // slot 0.
        assertEquals( asList( "BluetoothNull", "BluetoothOff", "Init" ), messages() );
        assertEquals( 0, activity.uarts[ 0 ].index );
    }


    @Test
    public void failedLinkOrDeviceWithoutUartGivesConnectionError() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 2 );

        //un dispositivo con otro servicio
        BluetoothDevice other = device( "Pad0", "00:11:22:33:44:50" );
        activity.ble_scan( 0 );
        seen( other );
        // The device answers with a service under a random UUID, so discovery finds no UART.
        accept( other, new BluetoothGattService( UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY ) );

        //un enlace que no se establece
        BluetoothDevice failing = device( "Pad1", "00:11:22:33:44:51" );
        activity.ble_scan( 1 );
        seen( failing );
        // A non-success status with STATE_DISCONNECTED, before the link was ready.
        shadowOf( failing ).simulateGattConnectionChange( 133, BluetoothProfile.STATE_DISCONNECTED );

        // Each attempt runs StartScan, Device, DeviceFound, then ConnectionError for its slot.
        assertEquals( asList( "Init", "StartScan", "Device;Pad0 Pad0", "DeviceFound;0", "ConnectionError;0",
                "StartScan", "Device;Pad1 Pad1", "DeviceFound;1", "ConnectionError;1" ), messages() );
        assertFalse( activity.uarts[ 0 ].isConnected() );
        assertFalse( activity.uarts[ 1 ].isConnected() );
        // The link without a UART is closed, not left open.
        assertTrue( shadowOf( shadowOf( other ).getBluetoothGatts().get( 0 ) ).isClosed() );
    }

} //end class BleUartTest
