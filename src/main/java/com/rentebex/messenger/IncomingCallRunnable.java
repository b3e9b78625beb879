package com.rentebex.messenger;

public final class IncomingCallRunnable implements Runnable {
  public final IncomingCallActivity activity;
  public final int id;

  public IncomingCallRunnable(IncomingCallActivity a, int id) {
    this.id = id; this.activity = a;
  }

  @Override
  public void run() {
    // id 0 finishes the activity, 1 runs the create timeout, and any other id runs the ring
    // timeout.
    switch (id) {
      case 0:
        activity.finish();
        break;
      case 1:
        IncomingCallActivity.onCreateTimeout(activity);
        break;
      default:
        IncomingCallActivity.ringTimeout(activity);
        break;
    }
  }
}
