// Sustituto de Unity: no es el motor. En un build real Unity trae esta clase; aqui
// UnitySendMessage deja cada mensaje en el log de Android, con su propio tag, para verlo.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{

    //tag de los mensajes que irian a unity
    public static final String TAG = "UnityPlayer";


    //manda el mensaje al objeto y funcion de unity
    public static void UnitySendMessage( String _object, String _function, String _message )
    {
        // Only logs object.function: message, unlike Unity, which calls the named object's method.
        Log.i( TAG, _object + "." + _function + ": " + _message );

    } //end UnitySendMessage

} //end class UnityPlayer
