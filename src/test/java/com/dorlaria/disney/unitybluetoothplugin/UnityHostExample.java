/*
 * Plays the Unity side end to end and prints every message the plug-in sends. BLE mode with one
 * slot connects Pad0, sends HOLA, has the device echo it back and disconnects. CLASSIC mode then
 * scans for an already bonded speaker, which connects over A2DP.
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
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

//ejemplo, no es un test: hace la parte de unity con el plug-in bajo Robolectric e imprime
//cada mensaje que llega al objeto de unity. Se corre con: mvn -B -q test -Dtest=UnityHostExample
@RunWith( RobolectricTestRunner.class )
public class UnityHostExample
{

    @Test
    public void play() throws Exception
    {
        //android: bluetooth prendido, un uart ble "Pad0" cerca y el parlante "Logitech X50" ya emparejado
        bluetoothOn();
        BluetoothDevice pad = device( "Pad0", "00:11:22:33:44:50" );
        BluetoothDevice x50 = device( "Logitech X50", "00:11:22:33:44:60" );
        // Bonded, so the classic scan connects without discovery.
        bonded( x50 );
        MainActivity activity = launch().get();

        //el juego en modo ble; el uart contesta lo que recibe
        activity.setup( "BLE", "Pad", 1 );
        activity.ble_scan( 0 );
        seen( pad );
        BluetoothGatt gatt = accept( pad, uartService() );
        activity.ble_send( 0, "HOLA" );
        // Echoes the latest written text, so this produces Received;0,eco HOLA.
        PluginHost.notify( gatt, "eco " + new String( shadowOf( gatt ).getLatestWrittenBytes(), StandardCharsets.UTF_8 ) );
        // Gives Disconnected;0 before the classic part begins.
        activity.ble_disconnect( 0 );

        //el juego en modo clasico
        activity.setup( "CLASSIC", "", 0 );
        activity.bluetooth_scan( "Logitech X50" );

        // messages idles the main looper first, so the list is complete.
        for ( String flag : messages() )
        {
            System.out.println( flag );
        }
    }

} //end class UnityHostExample
