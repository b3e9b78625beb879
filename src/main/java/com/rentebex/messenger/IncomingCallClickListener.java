package com.rentebex.messenger;

import android.view.View;

public final class IncomingCallClickListener implements View.OnClickListener {
  public final IncomingCallActivity activity;
  public final int id;

  public IncomingCallClickListener(IncomingCallActivity a, int id) {
    this.id = id; this.activity = a;
  }

  @Override
  public void onClick(View v) {
    // id 0 answers; any other id declines, so one class serves both buttons.
    switch (id) {
      case 0:
        IncomingCallActivity.onAnswerClick(activity, v);
        break;
      default:
        IncomingCallActivity.onDeclineClick(activity, v);
        break;
    }
  }
}
