package platform;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/** Whether the app's notifications are on. */
public final class NotificationStatus {

    private final Context context;

    public NotificationStatus(Context context) {
        this.context = context;
    }

    public boolean enabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
