/*
 * Gathers device, network and app values into ParamKeys under fixed keys, then builds the one
 * static Uploader that report() posts log lines through. init() must run before report(), since
 * report() reads the static uploader, which stays null until init() sets it. Every record field
 * also comes from ParamKeys as init() left it. A later init() replaces the uploader and overwrites
 * each value it puts, and any key it skips keeps the value of an earlier call.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public final class AgentInitializer {
    /**
     * Read here only to decide whether a failed package lookup is also written to the Android log
     * under the tag TagentInit.
     */
    public static boolean DEBUG = false;
    static final String SDK_VERSION = "1.0.0";
    private static Uploader uploader = null;

    /**
     * Fills the record values from the device and the app, and keeps the Uploader that report()
     * sends through. The caller may add listeners to the returned Uploader.
     */
    public static Uploader init(Context context, String host, String appId, String channel) {
        Context app = context.getApplicationContext();
        ParamKeys.put("app_id", appId);
        ParamKeys.put("app_ch", channel);
        ParamKeys.put("imei", DeviceInfo.getDeviceId2(app));
        ParamKeys.put("android_id", DeviceInfo.getAndroidId(app));
        // The IP address and the user agent share one field, joined by a single space.
        ParamKeys.put("ip_ua", DeviceInfo.getIpAddress2(app) + " " + DeviceInfo.getUserAgent(app));
        ParamKeys.put("mac", DeviceInfo.getMacAddress());
        ParamKeys.put("user_id", DeviceInfo.getUuid(app));
        ParamKeys.put("prd_pkg", app.getPackageName());
        ParamKeys.put("sdk_ver", SDK_VERSION);
        ParamKeys.put("rom", Build.DISPLAY);
        ParamKeys.put("asdk", String.valueOf(Build.VERSION.SDK_INT));
        ParamKeys.put("ml", Build.MODEL);
        ParamKeys.put("bd", Build.BRAND);
        ParamKeys.put("fr", Build.VERSION.RELEASE);
        ParamKeys.put("cpu", DeviceInfo.getCpuAbi());
        ParamKeys.put("apn", DeviceInfo.getApnName(app));
        ParamKeys.put("ap", DeviceInfo.getNetworkType(app));
        ParamKeys.put("tmem", String.valueOf(DeviceInfo.getTotalMemory()));
        try {
            // Whichever of app_name, prd_ver and tsdk the exception skips stays unset, or keeps an
            // earlier init's value, and ParamKeys gives an unset key as an empty field; init still
            // goes on to build the uploader.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            ParamKeys.put("app_name", String.valueOf(info.applicationInfo.loadLabel(app.getPackageManager())));
            ParamKeys.put("prd_ver", info.versionName);
            ParamKeys.put("tsdk", String.valueOf(info.applicationInfo.targetSdkVersion));
        } catch (Exception ex) {
            ex.printStackTrace();
            if (DEBUG) {
                Log.e("TagentInit", ex.toString());
            }
        }
        // Storing the application context keeps the static uploader from holding an Activity or
        // another shorter-lived context that the caller passed in.
        uploader = new Uploader(new ReportEnvironment());
        uploader.context = app;
        uploader.host = host;
        return uploader;
    }

    /**
     * Sends the lines synchronously through the Uploader that init() made, so call it off the
     * main thread.
     */
    public static boolean report(List<String> logs) {
        // Builds the body from the lines and returns what send returns; UploadTest expects false
        // for an empty list, an empty host or a failed post.
        return uploader.send(uploader.buildBody(logs));
    }
}
