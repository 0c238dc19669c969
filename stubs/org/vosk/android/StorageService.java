// Stand-in for vosk-android's org.vosk.android.StorageService (not served by any registry): written
// from CopilotService's call. Copies an assets folder into the app's files folder and opens it as an
// org.vosk.Model off the main thread; both answers come back on the main thread.
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Model;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private StorageService() {}

    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> onComplete, Callback<IOException> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        AssetManager assets = context.getAssets();
        // Copies into getFilesDir() on every call, unlike vosk-android, which unpacks into the
        // external files folder and skips the copy when the asset folder's uuid file matches the
        // one already unpacked.
        File target = new File(context.getFilesDir(), targetPath);
        new Thread(() -> {
            try {
                if (!copy(assets, sourcePath, target)) throw new IOException("no asset folder " + sourcePath);
                Model model = open(target.getAbsolutePath());
                main.post(() -> onComplete.onComplete(model));
            } catch (IOException e) {
                main.post(() -> onError.onComplete(e));
            }
        }, "vosk-unpack").start();
    }

    private static Model open(String path) throws IOException {
        try {
            return new Model(path);
        } catch (Error e) { // no native Vosk library for this machine
            throw new IOException("Vosk cannot load here", e);
        }
    }

    /** Copies an asset file or folder; false when the assets hold nothing under that path. */
    private static boolean copy(AssetManager assets, String from, File to) throws IOException {
        String[] children = assets.list(from);
        if (children != null && children.length > 0) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("cannot create " + to);
            for (String child : children) copy(assets, from + "/" + child, new File(to, child));
            return true;
        }
        try (InputStream in = assets.open(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return true;
        } catch (java.io.FileNotFoundException e) {
            return false;
        }
    }
}
