package services;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.content.ContextCompat;

/** The platform's system services. */
public final class SystemServices {

    private SystemServices() {}

    public static NotificationManager notificationService(Context context) {
        return ContextCompat.getSystemService(context, NotificationManager.class);
    }
}
