// Sustituto de Unity: no es el motor. En un build real Unity trae esta clase; aqui solo es
// la actividad de Android que MainActivity extiende, para compilar y correr bajo Robolectric.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's activity, which creates and runs the player.
 */
public class UnityPlayerActivity extends Activity
{

} //end class UnityPlayerActivity
