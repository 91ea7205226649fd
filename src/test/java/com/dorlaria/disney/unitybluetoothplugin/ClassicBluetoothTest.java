/*
 * Covers MainActivity's classic Bluetooth path and its test handlers. setup with CLASSIC registers
 * a broadcast receiver; bluetooth_scan(name) connects a bonded device through the A2DP profile, or
 * starts discovery, bonds the device with that name once found, and then connects. Results go to
 * Unity as flags without a slot number. Android's broadcasts are sent by broadcast(), which idles
 * the main looper so the receiver has run before each assertion.
 */
package com.dorlaria.disney.unitybluetoothplugin;

import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.accept;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.bluetoothOn;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.bonded;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.device;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.launch;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.messages;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.seen;
import static com.dorlaria.disney.unitybluetoothplugin.PluginHost.uartService;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//trabajos de bluetooth clasico y funciones de prueba de MainActivity
@RunWith( RobolectricTestRunner.class )
public class ClassicBluetoothTest
{

    /**
     * Name that every classic scan in these tests looks for.
     */
    private static final String X50 = "Logitech X50";


    //android avisa un cambio de bluetooth
    private static void broadcast( MainActivity activity, String action, BluetoothDevice device, String extra, int value, int previous )
    {
        // One helper for every action: it packs the device, one int extra and the previous bond
        // state, whichever the action needs.
        Intent intent = new Intent( action ).putExtra( BluetoothDevice.EXTRA_DEVICE, device ).putExtra( extra, value )
                .putExtra( BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous );
        activity.sendBroadcast( intent );
        // Delivers the broadcast now; without idling, the receiver would not have run yet.
        shadowOf( Looper.getMainLooper() ).idle();
    }


    @Test
    public void classicSetupRegistersReceiverOnce() throws Exception
    {
        bluetoothOn();
        MainActivity activity = launch().get();

        activity.setup( "CLASSIC", "", 0 );
        // A second CLASSIC setup must not register the receiver again.
        activity.setup( "CLASSIC", "", 0 );

        // Each setup still reports Init, while only one receiver is registered.
        assertEquals( asList( "Init", "Init" ), messages() );
        assertEquals( 1, shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().size() );
        // The receiver listens for A2DP connection changes, among other actions.
        assertTrue( shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().get( 0 ).getIntentFilter()
                .hasAction( BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED ) );
    }


    @Test
    public void bondedDeviceConnectsOverA2dp() throws Exception
    {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice x50 = device( X50, "00:11:22:33:44:60" );
        // The device is bonded and an A2DP proxy records connect requests, so the scan shouldn't
        // need discovery.
        List<BluetoothDevice> asked = bonded( x50 );
        MainActivity activity = launch().get();
        activity.setup( "CLASSIC", "", 0 );

        activity.bluetooth_scan( X50 );

        // Found among bonded devices: DeviceFound, then Connected as soon as the connect is asked.
        assertEquals( asList( "Init", "DeviceFound", "Connected" ), messages() );
        assertEquals( asList( x50 ), asked );
        // The bonded path never starts discovery.
        assertFalse( adapter.isDiscovering() );
    }


    @Test
    public void discoveryPairsThenConnectsOverA2dp() throws Exception
    {
        BluetoothAdapter adapter = bluetoothOn();
        BluetoothDevice x50 = device( X50, "00:11:22:33:44:60" );
        // createBond on this device succeeds, so when the activity bonds it after ACTION_FOUND,
        // its state becomes BONDED.
        shadowOf( x50 ).setCreatedBond( true );
        List<BluetoothDevice> asked = new ArrayList<>();
        // Nothing is bonded, so bluetooth_scan has to discover the device.
        BluetoothA2dp a2dp = PluginHost.a2dp( asked );
        MainActivity activity = launch().get();
        activity.setup( "CLASSIC", "", 0 );

        activity.bluetooth_scan( X50 );
        assertTrue( adapter.isDiscovering() );
        broadcast( activity, BluetoothAdapter.ACTION_DISCOVERY_STARTED, null, "", 0, 0 );
        broadcast( activity, BluetoothDevice.ACTION_FOUND, x50, "", 0, 0 );
        assertEquals( BluetoothDevice.BOND_BONDED, x50.getBondState() );
        // The BONDING to BONDED change is what triggers the A2DP connect and TryConnection.
        broadcast( activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, x50, BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING );
        assertEquals( asList( "Init", "ScanStart", "DeviceFound", "TryConnection" ), messages() );
        assertEquals( asList( x50 ), asked );

        // A2DP STATE_CONNECTED gives Connected, and the following STATE_DISCONNECTED gives
        // Rejected.
        broadcast( activity, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, x50, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED, 0 );
        broadcast( activity, BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, x50, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED, 0 );
        broadcast( activity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null, "", 0, 0 );
        // Closing the proxy gives the final Disconnected, after ScanEnd from discovery finishing.
        adapter.closeProfileProxy( BluetoothProfile.A2DP, a2dp );
        // Skips the four messages already checked above.
        assertEquals( asList( "Connected", "Rejected", "ScanEnd", "Disconnected" ), messages().subList( 4, messages().size() ) );
    }


    @Test
    public void otherDevicesAndOtherBondChangesGiveNothing() throws Exception
    {
        bluetoothOn();
        BluetoothDevice x50 = device( X50, "00:11:22:33:44:60" );
        BluetoothDevice other = device( "Parlante", "00:11:22:33:44:61" );
        // This device could bond, so only the name check keeps it unbonded.
        shadowOf( other ).setCreatedBond( true );
        List<BluetoothDevice> asked = new ArrayList<>();
        PluginHost.a2dp( asked );
        MainActivity activity = launch().get();
        activity.setup( "CLASSIC", "", 0 );
        activity.bluetooth_scan( X50 );

        broadcast( activity, BluetoothDevice.ACTION_FOUND, other, "", 0, 0 );
        broadcast( activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, other, BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING );
        // A move into BONDING is no finished bond.
        broadcast( activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, x50, BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE );
        // BONDED coming from NONE rather than BONDING is ignored as well.
        broadcast( activity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, x50, BluetoothDevice.EXTRA_BOND_STATE,
                BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE );

        // Nothing beyond Init: wrong device, wrong transitions, no connect.
        assertEquals( asList( "Init" ), messages() );
        assertEquals( BluetoothDevice.BOND_NONE, other.getBondState() );
        assertTrue( asked.isEmpty() );
    }


    /**
     * scan, enviar and enviar2 take a view that isn't used here, so null is passed.
     */
    @Test
    public void testHandlersScanAndSendToFirstAndThirdUart() throws Exception
    {
        bluetoothOn();
        BluetoothDevice x50 = device( X50, "00:11:22:33:44:60" );
        List<BluetoothDevice> asked = bonded( x50 );
        MainActivity activity = launch().get();
        activity.setup( "BLE", "Pad", 3 );
        List<BluetoothGatt> gatts = new ArrayList<>();
        for ( int i = 0 ; i < 3 ; i ++ )
        {
            // Pad0 to Pad2 each get their own address, one per slot.
            BluetoothDevice pad = device( "Pad" + i, "00:11:22:33:44:5" + i );
            activity.ble_scan( i );
            seen( pad );
            gatts.add( accept( pad, uartService() ) );
        }

        activity.scan( null );
        activity.enviar( null );
        activity.enviar2( null );

        // scan started a classic scan for the bonded device's name.
        assertEquals( asList( x50 ), asked );
        assertEquals( "HOLA1", new String( shadowOf( gatts.get( 0 ) ).getLatestWrittenBytes(), StandardCharsets.UTF_8 ) );
        // enviar writes HOLA1 to slot 0 and enviar2 writes HOLA2 to slot 2; slot 1 is not written.
        assertEquals( "HOLA2", new String( shadowOf( gatts.get( 2 ) ).getLatestWrittenBytes(), StandardCharsets.UTF_8 ) );
        // The classic scan's messages are the last two, after all the BLE ones.
        assertEquals( asList( "DeviceFound", "Connected" ), messages().subList( messages().size() - 2, messages().size() ) );
    }

} //end class ClassicBluetoothTest
