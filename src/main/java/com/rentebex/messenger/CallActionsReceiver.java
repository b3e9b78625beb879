package com.rentebex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * «Отклонить» в уведомлении о входящем: решение записывается в pending (его читает peek),
 * звонок, уведомление и экран звонка убираются — без открытия приложения.
 */
public class CallActionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IncomingCall.ACTION_DECLINE.equals(intent.getAction())) return;
        IncomingCall.setPending(context, "decline", intent.getStringExtra(IncomingCall.EXTRA_CHAT));
        IncomingCall.dismiss(context);
    }
}
