/*
 * Static wrappers that forward a fixed boolean to setShowWhenLocked or setTurnScreenOn.
 * Incoming-call methods only turn these on, while main-activity methods can switch either one on
 * or off.
 */
package com.rentebex.messenger;

public abstract class WindowFlagHelper {
  public static void showIncomingOverLockScreen(IncomingCallActivity activity) {
    activity.setShowWhenLocked(true);
  }

  public static void hideMainFromLockScreen(MainActivity activity) {
    activity.setShowWhenLocked(false);
  }

  public static void turnOnIncomingScreen(IncomingCallActivity activity) {
    activity.setTurnScreenOn(true);
  }

  public static void turnOffMainScreen(MainActivity activity) {
    activity.setTurnScreenOn(false);
  }

  public static void showMainOverLockScreen(MainActivity activity) {
    activity.setShowWhenLocked(true);
  }

  public static void turnOnMainScreen(MainActivity activity) {
    activity.setTurnScreenOn(true);
  }
}
