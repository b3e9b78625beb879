package access;

import android.content.Context;

import androidx.core.content.ContextCompat;

/** Permission checks for the runtime prompts. */
public final class PromptConfig {

    private PromptConfig() {}

    /** {@code PackageManager.PERMISSION_GRANTED} (0) when the permission is granted. */
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
