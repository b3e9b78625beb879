package com.rentebex.messenger;

import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Биометрическая проверка по запросу страницы: успех — resolve, ошибка или отмена — reject.
 */
@CapacitorPlugin(name = "BiometricUnlock")
public class BiometricUnlockPlugin extends Plugin {

    public static void runAuthenticationPrompt(final BiometricUnlockPlugin plugin, final FragmentActivity activity, final PluginCall call, final String title, final String subtitle, final String cancel) {
        plugin.showPrompt(activity, call, title, subtitle, cancel);
    }

    @PluginMethod
    public void authenticate(final PluginCall call) {
        final String title = call.getString("title", "Rentebex");
        final String subtitle = call.getString("subtitle", "");
        final String cancel = call.getString("cancel", "Отмена");
        // The prompt is a fragment of the activity, so it is shown on the UI thread.
        getActivity().runOnUiThread(new DispatchRunnable(this, getActivity(), call, title, subtitle, cancel, 0));
    }

    private void showPrompt(final FragmentActivity activity, final PluginCall call, final String title, final String subtitle, final String cancel) {
        final BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText(cancel)
            .build();
        new BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), new BiometricPrompt.AuthenticationCallback() {
            @Override public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                call.resolve();
            }
            // A failed attempt keeps the prompt open; only an error or a cancel ends the call.
            @Override public void onAuthenticationError(final int code, final CharSequence message) {
                call.reject(String.valueOf(message), String.valueOf(code));
            }
        }).authenticate(info);
    }
}
