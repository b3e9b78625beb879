/*
 * Routes incoming FCM messages. A data message whose type is "call" shows an incoming-call screen
 * through IncomingCall, unless CallSessionPlugin already reports a call in progress. Every other
 * message goes to the Capacitor push plugin unchanged.
 */
package com.rentebex.messenger;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Приём FCM-сообщений: data-пуш с type=call показывает входящий звонок,
 * остальные сообщения уходят штатному обработчику Capacitor.
 */
public class CallMessagingService extends MessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String type = data != null ? data.get("type") : null;
        if (data != null && "call".equals(type)) {
            // Уже в активном звонке — входящий поверх текущего разговора не показываем.
            if (CallSessionPlugin.inCall) return;
            // Title and body each prefer the data payload, then the notification payload, then a
            // fixed default, so a data-only push still gets readable text.
            String title = first(data.get("title"),
                    remoteMessage.getNotification() != null ? remoteMessage.getNotification().getTitle() : null, "Входящий звонок");
            String body = first(data.get("body"),
                    remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null, "Ответить");
            IncomingCall.show(this, title, body, data.get("chat_id"), data.get("call_type"));
            return;
        }
        // Остальные пуши — штатная обработка Capacitor.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    /**
     * Returns the first argument that is neither null nor empty, for example "x" for (null, "",
     * "x"). With the non-empty defaults passed above, the empty-string result is never reached.
     */
    private static String first(String... candidates) {
        for (String c : candidates) {
            if (c != null && !c.isEmpty()) return c;
        }
        return "";
    }
}
