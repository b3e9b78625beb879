/*
 * Carries a deferred plugin task as a Runnable, holding up to three untyped arguments plus the
 * call and a name. The code chosen by id interprets those fields, and they are cast only when run
 * executes.
 */
package com.rentebex.messenger;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;

/** Отложенная задача плагина; {@code id} выбирает, какую из них выполнить. */
public final class DispatchRunnable implements Runnable {
  public final Plugin plugin;
  public final Object arg1;
  public final PluginCall call;
  public final String name;
  public final Object arg2;
  public final Object arg3;
  public final int id;

  public DispatchRunnable(Plugin plugin, Object arg1, PluginCall call, String name, Object arg2, Object arg3, int id) {
    this.id = id; this.plugin = plugin; this.arg1 = arg1; this.call = call; this.name = name; this.arg2 = arg2; this.arg3 = arg3;
  }

  @Override
  public void run() {
    // Only id 0 selects the biometric prompt; every other id, negative ones included, goes to the
    // human-check branch. A field of the wrong type throws ClassCastException at run time.
    switch (id) {
      case 0:
        BiometricUnlockPlugin.runAuthenticationPrompt((BiometricUnlockPlugin) plugin, (FragmentActivity) arg1, call, name, (String) arg2, (String) arg3);
        break;
      default:
        HumanCheckPlugin.attestAndPost((HumanCheckPlugin) plugin, (byte[]) arg1, call, name, (SensorManager) arg2, (Sensor) arg3);
        break;
    }
  }
}
