/*
 * Copies a bundled asset into the app cache directory for JS callers, keeping the asset's relative
 * path. The data goes to a temp file in the target folder first and is then renamed over the
 * target, so the final path never holds a partly written file. The promise resolves on both
 * outcomes: with success and the path, or with success false and the error message.
 */
package com.calvotor.app.rn;

import android.system.Os;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GLBModule extends ReactContextBaseJavaModule {
    public GLBModule(@Nullable ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void copyAssetToSandbox(String assetPath, Promise promise) {
        File tempFile = null;
        File targetFile;
        try {
            File baseDir = getReactApplicationContext().getCacheDir();
            // assetPath is used unchanged as the relative path, e.g. "models/car.glb" ends up at
            // <cache>/models/car.glb.
            targetFile = new File(baseDir, assetPath);
            File parent = targetFile.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("无法创建目标目录");
            }
            // Keeping the temp file in the target's own directory keeps the rename within one file
            // system.
            tempFile = File.createTempFile("glb-", ".tmp", parent != null ? parent : baseDir);

            try (InputStream inputStream = getReactApplicationContext().getAssets().open(assetPath);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            }
            // The rename replaces any existing target in one step. Clearing tempFile afterwards
            // stops the catch block from deleting the file that now sits at the target path.
            Os.rename(tempFile.getAbsolutePath(), targetFile.getAbsolutePath());
            tempFile = null;

            WritableMap resultMap = new WritableNativeMap();
            resultMap.putBoolean("success", true);
            resultMap.putString("path", targetFile.getAbsolutePath());
            promise.resolve(resultMap);
        } catch (Exception error) {
            // On failure only the temp file is removed; any earlier copy at the target path stays
            // in place.
            if (tempFile != null) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.delete();
            }
            WritableMap resultMap = new WritableNativeMap();
            resultMap.putBoolean("success", false);
            resultMap.putString("error", error.getMessage());
            promise.resolve(resultMap);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return "GLBModule";
    }
}
