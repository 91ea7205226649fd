package com.dorlaria.disney.unitybluetoothplugin;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity implements BluetoothLeUart.Callback
{

    //asi se llama en el editor para hacer callback
    private static final String UNITY_OBJECT_NAME = "PLANBluetoothManager";

    //funcion de conexion de bluetooth
    private static final String UNITY_FUNC_CONNECTION = "OnBluetoothConnection";

    private static final String UNITY_FUNC_HEADER = "OnBluetooth";

    //mensajes que se mandan a unity
    private static final String NOT_SUPPORTED = "BleNotSupported";
    /**
     * Each flag is passed unchanged as the message argument of connection_send_to_unity.
     */
    private static final String BLUETOOTH_NULL = "BluetoothNull";
    private static final String BLUETOOTH_OFF = "BluetoothOff";
    private static final String BLUETOOTH_INIT = "Init";
    private static final String DEVICE_FOUND = "DeviceFound";
    private static final String CONNECTED = "Connected";
    private static final String DISCONNECTED = "Disconnected";
    private static final String TRYING_CONNECTED = "TryConnection";
    private static final String REJECTED = "Rejected";
    private static final String START_SCAN = "ScanStart";
    private static final String STOP_SCAN = "ScanEnd";

    //Mensajes del Uart
    private static final String BLE_START_SCAN = "StartScan";

    //tag para el log
    private static final String TAG = "PLAN BLUETOOTH";

    //adaptador de bluetooth
    private BluetoothAdapter bluetooth_adapter;

    //referencia al dispositivo actual
    private BluetoothDevice bluetooth_device;

    //nombre del dispositivo buscado
    private String current_device_name;

    //usa bluetooth le
    private boolean is_uart;

    //me dice si encontro una conexion
    boolean is_here;

    //filtros del broadcast
    private IntentFilter bluetooth_filter;

    //perfiles a2dp pedidos, se cierran al destruir
    private final Set<BluetoothProfile> a2dp_proxies = new HashSet<BluetoothProfile>();

    //configuracion de cada uarts
    BluetoothLeUart[] uarts = null;
    /**
     * Entry i is uart_name followed by i, so a name of "Pad" with _total 3 gives "Pad0", "Pad1"
     * and "Pad2".
     */
    String[] uart_names = null;
    /**
     * Index of the uart targeted by the last ble_scan. onDeviceFound connects only that entry.
     */
    int current_index;
    String uart_name;

    //identificadores de descriptores de UUID BLE
    public static UUID CLIENT_UUID = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );
    public static UUID UART_UUID = UUID.fromString( "6E400001-B5A3-F393-E0A9-E50E24DCCA9E" );
    public static UUID TX_UUID = UUID.fromString( "6E400002-B5A3-F393-E0A9-E50E24DCCA9E" );
    public static UUID RX_UUID = UUID.fromString( "6E400003-B5A3-F393-E0A9-E50E24DCCA9E" );




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------



    //funcion que inicializa la conexion
    public void setup ( String _mode, String _name, int _total  )
    {

        //averigua que configuracion quiere
        is_uart = _mode.equals( "BLE" );

        //si usa bluetooth le
        if ( is_uart )
        {
            //genera las instancias necesarias
            uart_name = _name;
            // The arrays are sized here, but their entries stay null until the adapter check below
            // succeeds and the loop fills them. ble_scan, ble_send and ble_disconnect need setup
            // to have reached that loop, and they need an _id from 0 to _total - 1.
            uarts = new BluetoothLeUart[ _total ];
            uart_names = new String[ _total ];

            //comprueba si tiene bluetooth le esta unidad
            PackageManager pm = getBaseContext().getPackageManager();
            // The BLE feature check runs only in BLE mode. Classic mode goes straight to the
            // adapter checks.
            boolean ble_compatible =  pm.hasSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE );

            //si no
            if ( ! ble_compatible )
            {
                //no hace nada, dice que no es soportada la unidad
                connection_send_to_unity( NOT_SUPPORTED );
                // Returns before any adapter lookup. NOT_SUPPORTED is then the only message sent,
                // and no uart instances are created.
                return;
            }
        }


        //se asegura de todos los adatadores, etc
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService( Context.BLUETOOTH_SERVICE );
        // The adapter is cached across setup calls and looked up only while it is still null.
        // getAdapter returns null on hardware without Bluetooth.
        if ( bluetooth_adapter == null )
        {
            bluetooth_adapter = bluetoothManager.getAdapter();
        }

        //error de null
        if ( bluetooth_adapter == null )
        {
            // After BLUETOOTH_NULL or BLUETOOTH_OFF, setup creates neither uarts nor the receiver.
            // Calling setup again later retries the whole sequence.
            connection_send_to_unity( BLUETOOTH_NULL );
        }

        //si esta apagado
        else if ( ! bluetooth_adapter.isEnabled() )
        {
            connection_send_to_unity( BLUETOOTH_OFF );
        }

        //si todo funciona bien
        else if ( bluetooth_adapter != null && bluetooth_adapter.isEnabled() )
        {
            //tira el init
            connection_send_to_unity( BLUETOOTH_INIT );


            //si esta en modo uart
            if ( is_uart )
            {
                //carga todos los uarts
                for( int i = 0 ; i < uarts.length ; i ++ )
                {
                    //generar nombre
                    uart_names[ i ] = uart_name + Integer.toString( i );

                    //genera la referencia ble
                    uarts[ i ] = new BluetoothLeUart( getApplicationContext(), i );

                    //el registro
                    uarts[ i ].registerCallback( this );
                }

            }

            //si es bluetooth normal
            else
            {
                //avisa que no se conecto
                is_here = false;

                //si no se registro los filtros
                if ( bluetooth_filter == null )
                {
                    //genera los filtros y los registra
                    bluetooth_filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
                    bluetooth_filter.addAction( BluetoothDevice.ACTION_FOUND );
                    bluetooth_filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_STARTED );
                    bluetooth_filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
                    bluetooth_filter.addAction( BluetoothDevice.ACTION_BOND_STATE_CHANGED );
                    bluetooth_filter.addAction( BluetoothDevice.ACTION_ACL_CONNECTED );
                    // A non-null bluetooth_filter marks the receiver as registered, so repeated
                    // classic-mode setup calls register mReceiver only once. Every action added
                    // here has a branch in mReceiver.
                    bluetooth_filter.addAction( BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED );

                    //genera el broadcast receiver
                    registerReceiver( mReceiver, bluetooth_filter );
                }
            }
        }

    } //end setup


    //pide un scan para cada dispositivo que necesite el scan
    public void ble_scan( int _id )
    {
        //genera el nombre necesario
        current_device_name = uart_names[ _id ];
        // current_device_name and current_index hold a single target. A second ble_scan before the
        // first device is found moves onDeviceFound to the new index, and the earlier scan's
        // target is never connected.
        current_index = _id;

        //pide el scan
        if ( ! uarts[ _id ].isConnected() )
        {
            // A scan starts only for a uart that is not connected. The flag sent is "StartScan",
            // which differs from the classic-mode "ScanStart" sent by mReceiver.
            uarts[ _id ].startScan();
            connection_send_to_unity( BLE_START_SCAN );
        }

    } //end ble_scan


    //sirve para la desconexion de un dispositivo
    public void ble_disconnect( int _id )
    {
        //desconecta
        uarts[ _id ].disconnect();

    } //end ble_disconnect


    //para enviar al bluetooth
    public void ble_send( int _id, String _data )
    {
        // _id must be within 0 to _total - 1, and setup must have created the entry.
        uarts[ _id ].send( _data );

    } //end ble_send




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    //onresume
    @Override
    protected void onResume()
    {
        super.onResume();

    } //end onresume


    //onstop
    @Override
    protected void onStop()
    {
        super.onStop();


    } //end onstop


    //ondestroy
    @Override
    protected void onDestroy()
    {
        //suelta el receptor del modo clasico
        if ( bluetooth_filter != null )
        {
            unregisterReceiver( mReceiver );
        }

        //cierra los perfiles a2dp
        for ( BluetoothProfile proxy : a2dp_proxies )
        {
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy( BluetoothProfile.A2DP, proxy );
        }

        super.onDestroy();

    } //end ondestroy




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    //si esta conectado
    @Override
    public void onConnected( BluetoothLeUart uart )
    {
        //manda el mensaje
        connection_send_to_unity( CONNECTED + ";" + Integer.toString( uart.index ) );

    } //end onConnected


    //error al conectar
    @Override
    public void onConnectFailed( BluetoothLeUart uart )
    {
        //manda el mensaje
        connection_send_to_unity( "ConnectionError" + ";" + Integer.toString( uart.index ) );

    } //end onConnectFailed


    //se desconecto
    @Override
    public void onDisconnected( BluetoothLeUart uart )
    {
        //manda el mensaje
        connection_send_to_unity( DISCONNECTED + ";" + Integer.toString( uart.index ) );

    } //end onDisconnected


    //se recibe un valor
    @Override
    public void onReceive( BluetoothLeUart uart, BluetoothGattCharacteristic rx )
    {
        //manda el mensaje
        connection_send_to_unity( "Received;" + Integer.toString( uart.index ) + "," + rx.getStringValue( 0 ) );

    } //end onReceive




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* gets called when a device is found, connect to it */
    @Override
    public void onDeviceFound( BluetoothDevice device )
    {
        //manda los mensajes
        connection_send_to_unity( "Device;" + device.getName() + " " + current_device_name );


        //si encontro el dispositivo, conectarlo
        if ( current_device_name.equals( device.getName() ) && ! uarts[ current_index ].isConnected() )
        {
            //generar mensajes
            connection_send_to_unity( DEVICE_FOUND + ";" + Integer.toString( current_index ) );

            //se conecta
            uarts[ current_index ].connect( device );
        }

    } //end onDeviceFound




    //no me importa
    @Override
    public void onDeviceInfoAvailable()
    {

    } //end




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* en caso de que sea version clásica de bluetooth */
    public void bluetooth_scan( String _name )
    {
        //pide busqueda del scan
        current_device_name = _name;

        //si no lo encontro, hacer el scan
        bluetooth_device = findBondedDeviceByName( bluetooth_adapter, current_device_name );
        // A device that is already bonded skips discovery and goes straight to A2DP with is_here
        // set to true. Otherwise the chain runs through mReceiver: ACTION_FOUND, then pairDevice,
        // then BOND_STATE_CHANGED from BONDING to BONDED, then connectUsingBluetoothA2dp. On that
        // path is_here stays false.
        if ( bluetooth_device == null )
        {
            // bluetooth_do_scan clears bluetooth_device and starts discovery. Results arrive only
            // through mReceiver.
            bluetooth_do_scan();
        }

        //si lo encontro, conectarlo
        else
        {
            //mensajes para unity
            connection_send_to_unity( DEVICE_FOUND );

            //lo registra como conectado
            is_here = true;

            //se conecta
            connectUsingBluetoothA2dp( getBaseContext(), bluetooth_device );
        }

    } //end bluetooth_scan




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------





    /* funcion para llamado al editor de unity */
    private void connection_send_to_unity( String _flag )
    {
        // Every status goes to the same Unity object and method, with the flag as the only
        // argument. BLE events append ";" and the uart index, for example "Connected;2" or
        // "Received;2,text". Classic events carry no index, for example "Connected".
        UnityPlayer.UnitySendMessage( UNITY_OBJECT_NAME, UNITY_FUNC_CONNECTION, _flag );

    } //end connection_send_to_unity




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* funcion scaneadora */
    private void bluetooth_do_scan()
    {
        //limpia el device y la conexion anterior
        bluetooth_device = null;
        is_here = false;

        //lo incia
        bluetooth_adapter.startDiscovery();

    } //end bluetooth_do_scan




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* mi receptor */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        // Dispatches on the intent action. It runs on the main thread because the receiver is
        // registered without a handler.
        @Override
        public void onReceive( Context context, Intent intent )
        {
            //recoge la accion del casteo
            String action = intent.getAction();

            //si empezo a scanear
            if ( BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals( action ) )
            {
                //manda el mensaje
                connection_send_to_unity( START_SCAN );
            }

            //si termino de scanear
            else if ( BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals( action ) )
            {
                //manda el mensaje
                connection_send_to_unity( STOP_SCAN );
            }

            //si encontro un hipotetico bluetooth disponible
            else if ( BluetoothDevice.ACTION_FOUND.equals( action ) )
            {
                //recoge el bluetooth
                BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                //si lo encontro, hacer el pairing
                if ( device != null && device.getName() != null && device.getName().equals( current_device_name ) )
                {
                    //manda el mensaje
                    connection_send_to_unity( DEVICE_FOUND );

                    //hace el pairing
                    pairDevice( device );
                }
            }

            //si se completo la conexion
            else if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals( action ) )
            {

            }

            //cuando cambie de estado el bluetooth
            else if ( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals( action ) )
            {
                //recoge los datos enviados
                final int state = intent.getIntExtra( BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR );
                // A missing extra defaults to ERROR, which matches neither bond state. Only a
                // BONDING to BONDED transition continues, so a device that was already bonded
                // before discovery is not connected from this branch.
                final int prevState = intent.getIntExtra( BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR );

                //si se esta conectando
                if ( state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING )
                {
                    // Matches by name, not address, so any nearby device with the same name passes
                    // this check.
                    BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );

                    //solo si es el dispositivo buscado
                    if ( device != null && device.getName() != null && device.getName().equals( current_device_name ) )
                    {
                        //manda el mensaje
                        connection_send_to_unity( TRYING_CONNECTED );

                        //se conecta
                        connectUsingBluetoothA2dp( getBaseContext(), device );
                    }
                }

            }


            //cuando cambie el bluetooth estado
            else if ( BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals( intent.getAction() ) )
            {
                //recoge el estado
                int state = intent.getIntExtra( BluetoothA2dp.EXTRA_STATE, -1 );

                //si llego a conectar
                if ( state == BluetoothA2dp.STATE_CONNECTED )
                {
                    //manda el mensaje
                    connection_send_to_unity( CONNECTED );
                }

                //si se rechazo la conexion
                else if ( state == BluetoothA2dp.STATE_DISCONNECTED )
                {
                    //manda el mensaje
                    connection_send_to_unity( REJECTED );
                }

            }

    }
    };




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* hace un pairing previo */
    private void pairDevice( BluetoothDevice device )
    {
        // createBond is looked up and invoked by reflection. A failure is only printed, so Unity
        // may see DEVICE_FOUND with nothing after it.
        try
        {
            //recoge el metodo que necesito usar
            Method method = device.getClass().getMethod( "createBond", ( Class[] ) null );

            //lo invoca
            method.invoke( device, ( Object[] ) null );

        }

        //en caso de que capote
        catch ( Exception e )
        {
            e.printStackTrace();
        }

    } //end pairDevice




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* connects using a2dp */
    public void connectUsingBluetoothA2dp( Context context, final BluetoothDevice deviceToConnect )
    {
        try
        {
            // Uses the default adapter rather than the cached one. The proxy arrives
            // asynchronously, so the connect attempt runs later in onServiceConnected, not before
            // this method returns.
            BluetoothAdapter.getDefaultAdapter().getProfileProxy( context, new BluetoothProfile.ServiceListener()
            {
                //si se cae la conexion
                @Override
                public void onServiceDisconnected( int profile )
                {
                    //manda el mensaje
                    connection_send_to_unity( DISCONNECTED );

                }

                //si se conecta el profile
                @Override
                public void onServiceConnected( int profile, BluetoothProfile proxy )
                {
                    //casteo por las dudas
                    BluetoothA2dp a2dp = ( BluetoothA2dp ) proxy;
                    a2dp_proxies.add( proxy );

                    //hace la conexion
                    try
                    {
                        //recoge el metodo
                        Method method = a2dp.getClass().getMethod( "connect", BluetoothDevice.class );
                        // BluetoothA2dp.connect is reached by reflection. If the method is missing,
                        // the call throws or it returns false, Unity gets REJECTED. CONNECTED is
                        // sent from here only when is_here is true, which is only the bonded-device
                        // path of bluetooth_scan. The discovery path instead relies on the A2DP
                        // state broadcast in mReceiver.
                        if ( ! ( Boolean ) method.invoke( a2dp, deviceToConnect ) )
                        {
                            //manda el mensaje
                            connection_send_to_unity( REJECTED );
                        }

                        //si esta aqui, exito
                        else if ( is_here )
                        {
                            //manda el mensaje
                            connection_send_to_unity( CONNECTED );
                        }

                    }

                    //si tiro error, error.
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        //manda el mensaje
                        connection_send_to_unity( REJECTED );
                    }

                }

            }, BluetoothProfile.A2DP );

        }

        //si tiro error, error.
        catch (Exception e)
        {
            // A failure to request the profile proxy is only logged, and Unity is not notified.
            e.printStackTrace();
        }

    } //end connectUsingBluetoothA2dp




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* find a bonded device by name */
    private static BluetoothDevice findBondedDeviceByName( BluetoothAdapter adapter, String name)
    {
        //recorre todos los devices disponibles
        for ( BluetoothDevice device : getBondedDevices( adapter ) )
        {
            //si encuentra
            if ( name.equals( device.getName() ) )
            {
                //lo retorna
                return device;
            }
        }

        //si no lo encontro, retorna null
        return null;

    } //end findBondedDeviceByName




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------




    /* retorna todos los devices */
    private static Set<BluetoothDevice> getBondedDevices( BluetoothAdapter adapter )
    {
        //recoge todos los devices paired
        Set<BluetoothDevice> results = adapter.getBondedDevices();

        //si fue null
        if ( results == null )
        {
            //lo inicializas
            results = new HashSet<BluetoothDevice>();
        }

        //retornas la incializacion
        return results;

    } //end getBondedDevices




    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------
    //---------------------------------------------------------





    //funciones de prueba

    public void scan( View view )
    {
        // Test handler bound to a View, which runs the classic scan for a fixed device name.
        bluetooth_scan( "Logitech X50" );

    } //end


    public void enviar( View view )
    {
        // Needs setup in BLE mode with _total of at least 1.
        uarts[ 0 ].send( "HOLA1" );

    } //end


    public void enviar2( View view )
    {
        // Needs setup in BLE mode with _total of at least 3.
        uarts[ 2 ].send( "HOLA2" );

    } //end

} //end class MainActivity
