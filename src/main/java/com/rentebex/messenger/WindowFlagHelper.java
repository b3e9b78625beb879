package com.rentebex.messenger;

/**
 * setShowWhenLocked and setTurnScreenOn need API level 27; callers must check the SDK level first.
 */
public abstract class WindowFlagHelper {
  /**
   * Incoming-call helpers only ever enable; MainActivity has both on and off variants.
   */
  public static void showIncomingOverLockScreen(IncomingCallActivity paramIncomingCallActivity) {
    paramIncomingCallActivity.setShowWhenLocked(true);
  }

  public static void hideMainFromLockScreen(MainActivity paramMainActivity) {
    paramMainActivity.setShowWhenLocked(false);
  }

  public static void turnOnIncomingScreen(IncomingCallActivity paramIncomingCallActivity) {
    paramIncomingCallActivity.setTurnScreenOn(true);
  }

  public static void turnOffMainScreen(MainActivity paramMainActivity) {
    paramMainActivity.setTurnScreenOn(false);
  }

  public static void showMainOverLockScreen(MainActivity paramMainActivity) {
    paramMainActivity.setShowWhenLocked(true);
  }

  public static void turnOnMainScreen(MainActivity paramMainActivity) {
    paramMainActivity.setTurnScreenOn(true);
  }
}
