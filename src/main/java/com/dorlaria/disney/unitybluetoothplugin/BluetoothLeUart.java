/*
 * Manages one BLE link to a device offering the UART service whose UUIDs MainActivity holds, and
 * reports each event through Callback. startScan hands every scan result to onDeviceFound. The
 * owner then calls connect, which stops the scan and opens a GATT link; gatt_callback discovers
 * services, enables RX notifications, sets connected and calls onConnected. After that,
 * notifications arrive as onReceive, send writes to tx, and disconnect ends in onDisconnected.
 * registerCallback must run before startScan or connect, because every path calls callback without
 * a null check.
 */
package com.dorlaria.disney.unitybluetoothplugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

public class BluetoothLeUart
{

    //eventos que recibe quien usa el uart
    public interface Callback
    {
        /**
         * Called once TX and RX's client descriptor were found and the notification write was
         * queued; isConnected is already true.
         */
        void onConnected( BluetoothLeUart uart );
        /**
         * Called when the link doesn't come up, when discovery can't start, or when the UART
         * service, TX or RX's descriptor is missing; the GATT is already closed.
         */
        void onConnectFailed( BluetoothLeUart uart );
        /**
         * Called only when a link that had reached onConnected drops, whether asked for or not;
         * the GATT is closed first.
         */
        void onDisconnected( BluetoothLeUart uart );
        void onReceive( BluetoothLeUart uart, BluetoothGattCharacteristic rx );
        /**
         * Fires on every scan result, so the same device can arrive many times.
         */
        void onDeviceFound( BluetoothDevice device );
        void onDeviceInfoAvailable();

    } //end Callback

    //indice del uart para unity
    public final int index;

    //contexto para el gatt
    private final Context context;

    //adaptador de bluetooth
    private final BluetoothAdapter adapter;

    //a quien avisa
    private Callback callback;

    //conexion con el dispositivo
    private BluetoothGatt gatt;

    //caracteristica donde se escribe
    private BluetoothGattCharacteristic tx;

    //si ya esta listo para enviar y recibir
    private boolean connected;


    //cada dispositivo visto se pasa al callback
    private final ScanCallback scan_callback = new ScanCallback()
    {
        // Nothing is filtered here; choosing the device is left to the owner, which answers with
        // connect.
        @Override
        public void onScanResult( int callbackType, ScanResult result )
        {
            callback.onDeviceFound( result.getDevice() );
        }
    };




    //eventos del enlace gatt
    private final BluetoothGattCallback gatt_callback = new BluetoothGattCallback()
    {
        //cambio de estado del enlace
        @Override
        public void onConnectionStateChange( BluetoothGatt _gatt, int status, int newState )
        {
            //enlace arriba, busca los servicios
            if ( newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS )
            {
                // A false return means discovery never started, so onServicesDiscovered won't
                // come; it is treated as a failed connect.
                if ( ! _gatt.discoverServices() )
                {
                    fail( _gatt );
                }
            }

            //se cayo un enlace que estaba listo
            else if ( newState == BluetoothProfile.STATE_DISCONNECTED && connected )
            {
                // Cleared first so send returns early from here on; connected is also what
                // separates this drop from a connect that never finished.
                connected = false;
                _gatt.close();
                callback.onDisconnected( BluetoothLeUart.this );
            }

            //no se llego a conectar
            else
            {
                // Covers a non-success status while linking, and a disconnect before the UART was
                // ready; both end in onConnectFailed.
                fail( _gatt );
            }

        } //end onConnectionStateChange


        //toma el servicio uart y activa las notificaciones de rx
        @Override
        public void onServicesDiscovered( BluetoothGatt _gatt, int status )
        {
            // Each lookup is null-guarded, so a device lacking the service, TX, RX or the
            // descriptor gives null instead of throwing, and the check below rejects it.
            BluetoothGattService uart = _gatt.getService( MainActivity.UART_UUID );
            tx = uart == null ? null : uart.getCharacteristic( MainActivity.TX_UUID );
            BluetoothGattCharacteristic rx = uart == null ? null : uart.getCharacteristic( MainActivity.RX_UUID );
            BluetoothGattDescriptor client = rx == null ? null : rx.getDescriptor( MainActivity.CLIENT_UUID );

            //sin servicio uart no sirve
            if ( status != BluetoothGatt.GATT_SUCCESS || tx == null || client == null )
            {
                fail( _gatt );
                return;
            }

            //pide las notificaciones de rx
            _gatt.setCharacteristicNotification( rx, true );
            // setCharacteristicNotification only enables delivery locally; the device starts
            // notifying once ENABLE_NOTIFICATION_VALUE is written to RX's client descriptor.
            client.setValue( BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE );
            _gatt.writeDescriptor( client );

            //listo
            connected = true;
            // connected is set and reported right after the descriptor write is queued, without
            // waiting for the write's result.
            callback.onConnected( BluetoothLeUart.this );

        } //end onServicesDiscovered


        //llego una notificacion de rx
        @Override
        public void onCharacteristicChanged( BluetoothGatt _gatt, BluetoothGattCharacteristic characteristic )
        {
            // Not filtered by UUID; RX is the only characteristic with notifications enabled.
            callback.onReceive( BluetoothLeUart.this, characteristic );

        } //end onCharacteristicChanged

    };




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    //constructor
    public BluetoothLeUart( Context _context, int _index )
    {
        context = _context;
        index = _index;
        // The adapter is fetched once; startScan and connect both use its LE scanner.
        adapter = ( (BluetoothManager) _context.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();

    } //end BluetoothLeUart


    //registra quien recibe los eventos
    public void registerCallback( Callback _callback )
    {
        // Replaces any earlier callback; the GATT and scan callbacks read this field on every
        // event.
        callback = _callback;

    } //end registerCallback


    //si esta conectado con el servicio uart
    public boolean isConnected()
    {
        return connected;

    } //end isConnected


    //empieza a buscar dispositivos ble
    public void startScan()
    {
        // Default settings and no filters, so every advertising device reaches scan_callback.
        adapter.getBluetoothLeScanner().startScan( scan_callback );

    } //end startScan


    //termina el scan y se conecta al dispositivo
    public void connect( BluetoothDevice device )
    {
        // Stops this object's scan first, so results stop reaching onDeviceFound; autoConnect
        // false asks for a direct connection attempt.
        adapter.getBluetoothLeScanner().stopScan( scan_callback );
        // The GATT is kept for send and disconnect; the callbacks use the instance they are
        // handed.
        gatt = device.connectGatt( context, false, gatt_callback );

    } //end connect


    //escribe el texto en tx
    public void send( String _data )
    {
        //sin conexion no hay tx
        if ( ! connected )
        {
            // Dropped without any callback; before a link, tx and gatt are still null.
            return;
        }

        // The string becomes the characteristic's bytes; the tests decode them as UTF-8, so "HOLA"
        // reads back unchanged.
        tx.setValue( _data );
        gatt.writeCharacteristic( tx );

    } //end send


    //corta la conexion, el aviso llega en onConnectionStateChange
    public void disconnect()
    {
        if ( gatt != null )
        {
            // Only a request: connected stays true until onConnectionStateChange sees
            // STATE_DISCONNECTED, then closes and reports.
            gatt.disconnect();
        }

    } //end disconnect




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    //cierra el enlace y avisa el error
    private void fail( BluetoothGatt _gatt )
    {
        // The link is closed before the owner hears of it, so onConnectFailed can start a new scan
        // right away.
        _gatt.close();
        callback.onConnectFailed( this );

    } //end fail

} //end class BluetoothLeUart
