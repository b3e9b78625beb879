/*
 * Capacitor plugin that opens the Android chooser for a plain-text ACTION_SEND intent built from
 * the call's text and optional title. It rejects when the text is empty or when no activity can
 * handle the chooser.
 */
package com.rentebex.messenger;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Системный «share-sheet» (ACTION_SEND): пользователь выбирает, в какое приложение
 * отправить текст.
 */
@CapacitorPlugin(name = "SystemShare")
public class SystemSharePlugin extends Plugin {

    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        String title = call.getString("title", "");
        // Null or empty text is rejected before any intent is built.
        if (text == null || text.isEmpty()) { call.reject("Нечего отправить"); return; }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        if (title != null && !title.isEmpty()) send.putExtra(Intent.EXTRA_SUBJECT, title);

        // An empty title passes null, so the chooser shows its default heading and no subject
        // extra is added.
        Intent chooser = Intent.createChooser(send, (title == null || title.isEmpty()) ? null : title);
        try {
            getActivity().startActivity(chooser);
            // Resolves as soon as the chooser starts, not after the user picks a target.
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("Нет приложений, через которые можно поделиться");
        }
    }
}
