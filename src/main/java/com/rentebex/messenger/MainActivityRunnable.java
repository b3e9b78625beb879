package com.rentebex.messenger;

public final class MainActivityRunnable implements Runnable {
  public final MainActivity activity;
  public final int id;

  public MainActivityRunnable(MainActivity a, int id) {
    this.id = id; this.activity = a;
  }

  @Override
  public void run() {
    // id 0 clears the call window flags; any other id runs permission setup.
    switch (id) {
      case 0:
        MainActivity.clearCallWindowFlags(activity);
        break;
      default:
        MainActivity.runPermissionSetup(activity);
        break;
    }
  }
}
