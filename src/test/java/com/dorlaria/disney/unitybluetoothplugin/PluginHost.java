/*
 * Plays Android and the devices for the tests and the example, using Robolectric shadows. launch
 * starts the manifest's launcher activity, bluetoothOn and bonded set up the adapter, and device,
 * seen, accept and notify stand in for a peripheral seen by a scan, a GATT link and RX
 * notifications. a2dp replaces the profile's service with a proxy that records connect requests.
 * messages reads what reached the Unity object back from the log, in order.
 */
package com.dorlaria.disney.unitybluetoothplugin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

//hace de Android y de los dispositivos para los tests y el ejemplo, con las sombras de Robolectric
final class PluginHost
{

    //lo que antecede a cada mensaje que llega al objeto de unity
    private static final String TO_UNITY = "PLANBluetoothManager.OnBluetoothConnection: ";


    //lanza la actividad que el manifiesto pone como launcher, como lo hace Android
    @SuppressWarnings( "unchecked" )
    static ActivityController<MainActivity> launch() throws ClassNotFoundException
    {
        // Goes through the package's launch intent, so the manifest must name a launcher activity
        // that is a MainActivity.
        Context app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage( app.getPackageName() );
        Class<MainActivity> activity = (Class<MainActivity>) Class.forName( start.getComponent().getClassName() );
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity( activity, start ).setup();

    } //end launch


    //bluetooth prendido y con ble
    static BluetoothAdapter bluetoothOn()
    {
        // Both are needed: BLE setup checks the feature and the adapter being enabled.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf( adapter ).setEnabled( true );
        return adapter;

    } //end bluetoothOn


    //los mensajes que llegaron al objeto de unity, en orden
    static List<String> messages()
    {
        // Runs posted main-thread work first, so messages sent from it are already logged.
        shadowOf( Looper.getMainLooper() ).idle();
        List<String> flags = new ArrayList<>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( UnityPlayer.TAG ) )
        {
            if ( item.msg.startsWith( TO_UNITY ) )
            {
                // Only lines with the prefix count, and it is cut off: a prefix followed by Init
                // becomes Init.
                flags.add( item.msg.substring( TO_UNITY.length() ) );
            }
        }
        return flags;

    } //end messages


    //un dispositivo con nombre
    static BluetoothDevice device( String name, String address )
    {
        // Devices come from the default adapter, so the activity and the tests share the same
        // shadows.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( address );
        shadowOf( device ).setName( name );
        return device;

    } //end device


    //el scan ble en curso ve al dispositivo
    static void seen( BluetoothDevice device )
    {
        // No scan record, an RSSI of -60 and timestamp 0; only the device matters to
        // scan_callback.
        ScanResult result = new ScanResult( device, null, -60, 0 );
        // Iterates over a copy because a result can lead to connect, which stops the scan and
        // removes a callback mid-loop.
        for ( ScanCallback callback : new ArrayList<>( shadowOf( BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner() ).getScanCallbacks() ) )
        {
            callback.onScanResult( ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result );
        }

    } //end seen


    //el dispositivo acepta el ultimo enlace gatt que se le pidio y ofrece el servicio
    static BluetoothGatt accept( BluetoothDevice device, BluetoothGattService service )
    {
        List<BluetoothGatt> gatts = shadowOf( device ).getBluetoothGatts();
        // The newest link belongs to the latest connect; earlier attempts leave older ones in the
        // list.
        BluetoothGatt gatt = gatts.get( gatts.size() - 1 );
        // The service must be discoverable before notifyConnection, which starts discovery through
        // the callback.
        shadowOf( gatt ).addDiscoverableService( service );
        shadowOf( gatt ).notifyConnection( device.getAddress() );
        return gatt;

    } //end accept


    //servicio uart con tx, rx y el descriptor de configuracion de rx
    static BluetoothGattService uartService()
    {
        BluetoothGattService uart = new BluetoothGattService( MainActivity.UART_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY );
        // RX notifies and carries the client descriptor, and TX is writable: exactly what
        // onServicesDiscovered requires.
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic( MainActivity.RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0 );
        rx.addDescriptor( new BluetoothGattDescriptor( MainActivity.CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE ) );
        uart.addCharacteristic( new BluetoothGattCharacteristic( MainActivity.TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE ) );
        uart.addCharacteristic( rx );
        return uart;

    } //end uartService


    //el dispositivo manda el texto como notificacion de rx
    static void notify( BluetoothGatt gatt, String text )
    {
        // The value is set first because the two-argument onCharacteristicChanged, reached by
        // default from this three-argument one, reads it from the characteristic.
        BluetoothGattCharacteristic rx = gatt.getService( MainActivity.UART_UUID ).getCharacteristic( MainActivity.RX_UUID );
        rx.setValue( text );
        shadowOf( gatt ).getGattCallback().onCharacteristicChanged( gatt, rx, rx.getValue() );

    } //end notify


    //el dispositivo ya emparejado; devuelve a quienes se le pide conectar por a2dp
    static List<BluetoothDevice> bonded( BluetoothDevice device )
    {
        // This device becomes the only bonded device.
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setBondedDevices( Collections.singleton( device ) );
        List<BluetoothDevice> asked = new ArrayList<>();
        a2dp( asked );
        return asked;

    } //end bonded


    //perfil a2dp que anota cada dispositivo que se le pide conectar
    static BluetoothA2dp a2dp( List<BluetoothDevice> asked )
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The constructor isn't public, so it is called by reflection.
        BluetoothA2dp a2dp = ReflectionHelpers.callConstructor( BluetoothA2dp.class,
                ClassParameter.from( Context.class, RuntimeEnvironment.getApplication() ),
                ClassParameter.from( BluetoothAdapter.class, adapter ) );
        // The handler returns true only for connect, after adding the device to asked.
        Object service = Proxy.newProxyInstance( IBluetoothA2dp.class.getClassLoader(), new Class<?>[] { IBluetoothA2dp.class },
                ( proxy, method, args ) -> method.getName().equals( "connect" ) && asked.add( (BluetoothDevice) args[ 0 ] ) );
        // With mService replaced, the profile's connect calls reach the proxy.
        ReflectionHelpers.setField( a2dp, "mService", service );
        // From now on a request for the A2DP proxy gets this instance.
        shadowOf( adapter ).setProfileProxy( BluetoothProfile.A2DP, a2dp );
        return a2dp;

    } //end a2dp

} //end class PluginHost
