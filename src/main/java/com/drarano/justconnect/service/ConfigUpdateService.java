/*
 * Keeps the local device-config file in step with a remote copy. A short version text is
 * downloaded and compared with the "config_version" preference. When the two differ, the JSON
 * config is saved in the files directory under a file named by that version and parsed back
 * through DeviceUtils.parseConfigs. The preference moves to the new version only if the parse
 * yields both camera and NVR entries. Afterwards, whichever file the preference no longer names is
 * deleted.
 */
package com.drarano.justconnect.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.drarano.justconnect.config.DeviceConfigs;

import common.prefs.AppPrefs;
import common.util.DeviceUtils;

import core.support.log.AppLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ConfigUpdateService extends IntentService {

    public ConfigUpdateService() {
        super(ConfigUpdateService.class.getName());
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // 检查服务器上配置版本
        String configVersion = null;
        try {
            Request request = new Request.Builder()
                    .url("http://cdn.example/justconnect/cfg_220/cfg_devices_justconnect.crc")
                    .get()
                    .build();
            // A failed request or read leaves configVersion null, which skips the whole update
            // below.
            Response response = createHttpClient().newCall(request).execute();
            if (response.body() != null)
                configVersion = response.body().string();
        } catch (Exception e) {
            AppLog.logError(e, e.getMessage());
        }

        // 检查当前配置版本
        String currentVersion = AppPrefs.getPreferences(this).getString("config_version", "");

        // 配置版本更新
        AppLog.logInfo("current config = " + currentVersion + ", remote config = " + configVersion);
        // The version names a file in getFilesDir(), so it must be a plain file name.
        if (!TextUtils.isEmpty(configVersion) && !currentVersion.equals(configVersion)
                && new File(configVersion).getName().equals(configVersion) && !configVersion.equals("..")) {
            // 更新配置
            String content = null;
            try {
                Request request = new Request.Builder()
                        .url("http://cdn.example/justconnect/cfg_220/cfg_devices_justconnect.json")
                        .get()
                        .build();
                Response response = createHttpClient().newCall(request).execute();
                if (response.body() != null)
                    content = response.body().string();
                // An empty body writes no file before the parse below runs.
                if (!TextUtils.isEmpty(content))
                    writeFile(configVersion, content);
            } catch (Exception e) {
                e.getMessage();
            }

            // 检查更新的配置
            boolean isValid = false;
            try {
                DeviceConfigs configs = DeviceUtils.parseConfigs(this, configVersion);
                // Both lists must be non-empty, and a parse exception leaves isValid false.
                if (configs.getCameraConfigs().size() > 0 && configs.getNvrConfigs().size() > 0)
                    isValid = true;
            } catch (Exception e) {
                e.getMessage();
            }

            // 配置有效，使用新的版本
            File file;
            if (isValid) {
                AppPrefs.getPreferences(this)
                        .edit()
                        .putString("config_version", configVersion)
                        .apply();
                // The preference now names the new file, so the previous version's file is
                // removed.
                file = new File(getFilesDir(), currentVersion);
            }
            // 配置无效，使用当前版本
            else {
                // The rejected download is removed and the preference keeps the old version, so
                // the next run sees a differing version and tries again.
                file = new File(getFilesDir(), configVersion);
            }

            file.delete();
        }
    }

    /**
     * A fresh client is built on each call, with 15-second connect, write and read timeouts.
     */
    public final OkHttpClient createHttpClient() {
        return new OkHttpClient().newBuilder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Creates or overwrites the named file in getFilesDir() as UTF-8 through a 1024-char buffer.
     * Returns true only when the write and flush succeed, and false after logging an IOException.
     */
    public final boolean writeFile(String name, String content) {
        boolean res = false;
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(new File(getFilesDir(), name)), StandardCharsets.UTF_8), 1024)) {
            writer.write(content);
            writer.flush();
            res = true;
        } catch (IOException e) {
            AppLog.logError(e, e.getMessage());
        }
        return res;
    }

}
