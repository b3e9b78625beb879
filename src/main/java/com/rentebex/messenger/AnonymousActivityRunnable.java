package com.rentebex.messenger;

public final class AnonymousActivityRunnable implements Runnable {
  public final Object target;
  public final int id;

  /**
   * target must match id: 0 needs IncomingCallActivity$1, 1 needs $2, others $3; otherwise run
   * throws ClassCastException.
   */
  public AnonymousActivityRunnable(int id, Object target) {
    this.id = id; this.target = target;
  }

  @Override
  public void run() {
    switch (id) {
      case 0:
        IncomingCallActivity$1.runFadeOutEnd((IncomingCallActivity$1) target);
        break;
      case 1:
        IncomingCallActivity$2.runErrorFallback((IncomingCallActivity$2) target);
        break;
      default:
        IncomingCallActivity$3.runConfigureFallback((IncomingCallActivity$3) target);
        break;
    }
  }
}
