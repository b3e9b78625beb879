package com.rentebex.messenger;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Сохраняет файл, присланный частями в base64, в общие папки телефона.
 */
@CapacitorPlugin(
    name = "MediaSave",
    permissions = {
        @Permission(alias = "storage", strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE })
    }
)
public class MediaSavePlugin extends Plugin {

    @PluginMethod
    public void begin(PluginCall call) {
        String id = UUID.randomUUID().toString();
        try {
            // Creates an empty part file in cache/save, so append and save can require it to
            // exist.
            new FileOutputStream(new File(dir(), id)).close();
            JSObject out = new JSObject();
            out.put("id", id);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Не удалось начать сохранение");
        }
    }

    @PluginMethod
    public void append(PluginCall call) {
        File f = part(call.getString("id"));
        String data = call.getString("data", "");
        if (f == null || !f.exists()) { call.reject("Сохранение прервано"); return; }
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            // Each chunk is decoded on its own, so every chunk must be complete base64. Invalid
            // data throws, the call is rejected, and the partial file stays. Empty data appends
            // nothing.
            out.write(Base64.decode(data, Base64.DEFAULT));
            call.resolve();
        } catch (Exception e) {
            call.reject("Не удалось сохранить файл");
        }
    }

    @PluginMethod
    public void finish(PluginCall call) {
        // На 29+ через MediaStore и разрешение не нужно; ниже — старым путём,
        // под runtime-разрешением.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && getPermissionState("storage") != PermissionState.GRANTED) {
            // The call is kept for the callback, which reads the same "id", "name" and "mime".
            requestPermissionForAlias("storage", call, "storageAnswered");
            return;
        }
        save(call);
    }

    @PermissionCallback
    private void storageAnswered(PluginCall call) {
        if (getPermissionState("storage") == PermissionState.GRANTED) {
            save(call);
        } else {
            // On denial the part file is removed so it does not stay in the cache.
            File f = part(call.getString("id"));
            if (f != null) f.delete();
            call.reject("Нет разрешения на память телефона");
        }
    }

    private void save(PluginCall call) {
        File f = part(call.getString("id"));
        String name = clean(call.getString("name", "file"));
        String mime = call.getString("mime", "application/octet-stream");
        if (f == null || !f.exists()) { call.reject("Сохранение прервано"); return; }

        // Папка выбирается по MIME-типу.
        boolean image = mime.startsWith("image/");
        boolean video = mime.startsWith("video/");
        boolean audio = mime.startsWith("audio/");
        String folderDir = image ? Environment.DIRECTORY_PICTURES
                : video ? Environment.DIRECTORY_MOVIES
                : audio ? Environment.DIRECTORY_MUSIC
                : Environment.DIRECTORY_DOWNLOADS;
        // Подпапка с именем приложения.
        String sub = clean(String.valueOf(
                getContext().getApplicationInfo().loadLabel(getContext().getPackageManager())));

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver cr = getContext().getContentResolver();
                Uri collection = image ? MediaStore.Images.Media.getContentUri("external_primary")
                        : video ? MediaStore.Video.Media.getContentUri("external_primary")
                        : audio ? MediaStore.Audio.Media.getContentUri("external_primary")
                        : MediaStore.Downloads.getContentUri("external_primary");
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                cv.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                cv.put(MediaStore.MediaColumns.RELATIVE_PATH, folderDir + "/" + sub);
                // IS_PENDING 1 keeps the item hidden from other apps until it is set back to 0
                // after the copy.
                cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri item = cr.insert(collection, cv);
                // A null from insert becomes an exception so it reaches the common reject path.
                if (item == null) throw new Exception("insert");
                try (InputStream in = new FileInputStream(f);
                        OutputStream out = cr.openOutputStream(item)) {
                    copy(in, out);
                } catch (Exception e) {
                    // The pending entry would stay hidden and orphaned: it is removed.
                    cr.delete(item, null, null);
                    throw e;
                }
                cv.clear();
                cv.put(MediaStore.MediaColumns.IS_PENDING, 0);
                cr.update(item, cv, null, null);
            } else {
                File dir = new File(Environment.getExternalStoragePublicDirectory(folderDir), sub);
                // The mkdirs result is not checked; a failure surfaces as an exception when the
                // target is opened.
                if (!dir.exists()) dir.mkdirs();
                File target = unique(dir, name);
                try (InputStream in = new FileInputStream(f);
                        OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
                // Сообщаем медиасканеру о новом файле.
                MediaScannerConnection.scanFile(getContext(),
                        new String[] { target.getAbsolutePath() },
                        new String[] { mime }, null);
            }
            JSObject out = new JSObject();
            // Example: an image with sub "Chat" reports "Галерея · Chat"; video also reports the
            // gallery.
            out.put("place", (image || video ? "Галерея" : audio ? "Музыка" : "Загрузки") + " · " + sub);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("Не удалось сохранить в телефон");
        } finally {
            // The part file is deleted on both success and failure; a second finish with the same
            // id is rejected.
            f.delete();
        }
    }

    private File dir() {
        File d = new File(getContext().getCacheDir(), "save");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    private File part(String id) {
        // Only UUID-shaped ids (36 chars of lowercase hex and hyphens) map to a file, so an id
        // cannot carry path separators or "..". A malformed id yields null and the caller rejects.
        if (id == null || !id.matches("[a-f0-9-]{36}")) return null;
        return new File(dir(), id);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB blocks until read reports end of stream.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static File unique(File dir, String name) {
        File f = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // dot > 0 means a leading dot is not an extension: ".env" gives base ".env" and no
        // extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        int i = 1;
        // Example: with "photo.jpg" taken, it tries "photo (1).jpg" up to "photo (999).jpg". If
        // all of these exist, the last name tried is returned.
        while (f.exists() && i < 1000) {
            f = new File(dir, base + " (" + i + ")" + ext);
            i++;
        }
        return f;
    }

    private static String clean(String raw) {
        // Example: " a/b:c?.txt " becomes "a_b_c_.txt". An empty or all-blank result becomes
        // "file".
        String s = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (s.isEmpty()) s = "file";
        // The cut to 120 characters can drop the extension of a long name.
        if (s.length() > 120) s = s.substring(0, 120);
        return s;
    }

}
