/*
 * Collects device and environment details for reports: a per-install random id kept in shared
 * preferences, the CPU ABI, total memory, the network type and APN, hardware and IP addresses, the
 * telephony and Android ids, and the WebView user agent. It also provides MD5 hex and gzip helpers
 * and keeps a stored last-report time. Several values are cached in static fields after the first
 * successful lookup, so later calls return the cached value without asking the system again. The
 * cached active network is shared by getNetworkType and getApnName, and resetNetworkInfo clears it
 * so the next of those calls queries the ConnectivityManager again.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

public final class DeviceInfo {
    /**
     * Lowercase hex alphabet indexed by a nibble value from 0 to 15, used by md5Hex.
     */
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * Static caches for the process lifetime: each stays null until its getter succeeds once.
     */
    private static String cacheDir = null;
    /**
     * Shared by getNetworkType and getApnName and refreshed only when null, so a network change is
     * seen only after resetNetworkInfo.
     */
    private static NetworkInfo activeNetwork = null;
    private static String macAddress = null;
    private static String deviceId = null;
    private static String androidId = null;

    /**
     * Returns a random UUID created on the first call and persisted, so the same value comes back
     * across launches until the preferences are cleared. Returns an empty string when the context
     * or the preferences are null.
     */
    public static String getUuid(Context context) {
        if (context == null) {
            return "";
        }
        SharedPreferences sp = Prefs.getPreferences(context);
        if (sp == null) {
            return "";
        }
        String uuid = sp.getString("1fa3929f5014", "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("1fa3929f5014", uuid);
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // value, so an immediate second call reads the same UUID.
            editor.apply();
        }
        return uuid;
    }

    /**
     * Hashes the UTF-8 bytes of the string with MD5 and renders the 16-byte digest as 32 lowercase
     * hex characters. Returns an empty string if MD5 or UTF-8 is unavailable.
     */
    public static String md5Hex(String srcStr) {
        String result = "";
        try {
            byte[] buffer = srcStr.getBytes("utf-8");
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(buffer);
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // Masking with 240 (0xF0) before the shift keeps a negative byte's high nibble in
                // 0 to 15 instead of a sign-extended index; for example byte -1 yields indexes 15
                // and 15, giving "ff".
                sb.append(HEX_DIGITS[(b & 240) >> 4]);
                sb.append(HEX_DIGITS[b & 15]);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static String currentTimestamp() {
        return formatTime(System.currentTimeMillis());
    }

    public static String formatTime(long current) {
        // Builds a new SimpleDateFormat on each call because the class is not thread-safe; the
        // output uses the device's default locale and time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(current));
    }

    /**
     * Returns the app data dir plus "tagent" with a trailing separator, creating the directory if
     * needed. The path is cached only once the directory exists, so a failed mkdir is retried on
     * the next call and null is returned meanwhile.
     */
    public static String getCacheDir(Context context) {
        if (TextUtils.isEmpty(cacheDir)) {
            String tmp;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                tmp = info.applicationInfo.dataDir + File.separator + "tagent" + File.separator;
                File dir = new File(tmp);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                if (dir.exists()) {
                    cacheDir = tmp;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", ex.toString());
                }
            }
        }
        return cacheDir;
    }

    public static String getCpuAbi() {
        String abi = "";
        BufferedReader bufferedReader = null;
        // getprop is skipped on API 14 to 16 (ICE_CREAM_SANDWICH through JELLY_BEAN); on those
        // releases only the os.arch fallback below is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(Runtime.getRuntime().exec("getprop ro.product.cpu.abi").getInputStream()));
                String tmp;
                // Only the first output line is read. An x86 match wins, then armeabi-v7a maps to
                // armv7, and anything else leaves abi empty for the fallback; for example
                // "arm64-v8a" falls through to os.arch.
                if ((tmp = bufferedReader.readLine()) == null || !tmp.contains("x86")) {
                    if (tmp == null || !tmp.contains("armeabi-v7a")) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        abi = "armv7";
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    abi = "x86";
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", t.toString());
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (TextUtils.isEmpty(abi)) {
            try {
                // Fallback to the lowercased JVM architecture, with i686 normalised to x86; other
                // values such as aarch64 are returned unchanged.
                abi = System.getProperty("os.arch").toLowerCase();
                if (abi != null && abi.contains("i686")) {
                    abi = "x86";
                }
            } catch (Throwable t) {
                t.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", "", t);
                }
            }
        }
        return abi;
    }

    /**
     * Parses the first line of /proc/meminfo, normally MemTotal, and takes its second
     * whitespace-separated field, which the kernel gives in kB. For example "MemTotal:  3882012
     * kB" yields 3882012. Returns 0 if the file is empty, the field is missing or parsing fails.
     */
    public static long getTotalMemory() {
        long lSize = 0;
        FileReader mFileReader = null;
        BufferedReader mBufferedReader = null;
        try {
            mFileReader = new FileReader("/proc/meminfo");
            mBufferedReader = new BufferedReader(mFileReader);
            String line;
            if ((line = mBufferedReader.readLine()) != null) {
                String[] parts = line.split("\\s+");
                if (!(parts == null || parts.length <= 1 || parts[1] == null)) {
                    lSize = Long.parseLong(parts[1].trim());
                }
            }
            try {
                mBufferedReader.close();
                mFileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", "", e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            if (AgentInitializer.DEBUG) {
                Log.e("TagentTool", "", ex);
            }
            try {
                if (mBufferedReader != null) {
                    mBufferedReader.close();
                }
                if (mFileReader != null) {
                    mFileReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", "", e);
                }
            }
        } catch (Throwable t) {
            try {
                mBufferedReader.close();
                mFileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentTool", "", e);
                }
            }
            throw t;
        }
        return lSize;
    }

    /**
     * Prefers the system's active network; if there is none, falls back to the first connected
     * entry from getAllNetworkInfo. Leaves activeNetwork null when nothing is connected.
     */
    private static void refreshNetworkInfo(Context context) {
        ConnectivityManager mConnMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr != null) {
            activeNetwork = mConnMgr.getActiveNetworkInfo();
            if (activeNetwork == null) {
                NetworkInfo[] infos = mConnMgr.getAllNetworkInfo();
                if (infos != null) {
                    int count = infos.length;
                    int index = 0;
                    while (index < count) {
                        NetworkInfo info = infos[index];
                        if (info == null || !info.isConnected()) {
                            index++;
                        } else {
                            activeNetwork = info;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps the cached network to a code: "-1" for no network, "5" for Wi-Fi, and otherwise a code
     * chosen by subtype. For example GPRS gives "2", HSPA gives "4" and LTE gives "6".
     */
    public static String getNetworkType(Context context) {
        String nType = "-1";
        if (activeNetwork == null) {
            refreshNetworkInfo(context);
        }
        if (activeNetwork != null) {
            // Every type other than wifi is classified by its telephony subtype.
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                nType = "5";
            } else {
                // 19 is the hidden NETWORK_TYPE_LTE_CA. Unlisted subtypes map to "0".
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        nType = "2";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        nType = "3";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        nType = "4";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        nType = "1";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case 19:
                        nType = "6";
                        break;
                    default:
                        nType = "0";
                        break;
                }
            }
        }
        return nType;
    }

    /**
     * Returns "wifi" for Wi-Fi or any non-mobile connection and "unknown" without a network.
     * Otherwise it takes the lowercased extra info, which carries the APN name, and reduces it to
     * the first matching known token. For example "CMNET.GPRS" becomes "cmnet", while an unmatched
     * name is returned whole.
     */
    public static String getApnName(Context context) {
        if (activeNetwork == null) {
            refreshNetworkInfo(context);
        }
        String _apn = "unknown";
        if (activeNetwork != null) {
            int nType = activeNetwork.getType();
            if (nType == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            }
            if (activeNetwork.getExtraInfo() != null) {
                _apn = activeNetwork.getExtraInfo().toLowerCase();
            }
            // Any connection that is neither mobile nor wifi is reported as wifi
            if (nType != ConnectivityManager.TYPE_MOBILE) {
                return "wifi";
            }
            // Checks run in order and the first substring match wins, so each wap token is tested
            // before its net counterpart.
            if (_apn.contains("cmwap")) {
                return "cmwap";
            }
            if (_apn.contains("cmnet")) {
                return "cmnet";
            }
            if (_apn.contains("uniwap")) {
                return "uniwap";
            }
            if (_apn.contains("uninet")) {
                return "uninet";
            }
            if (_apn.contains("3gwap")) {
                return "3gwap";
            }
            if (_apn.contains("3gnet")) {
                return "3gnet";
            }
            if (_apn.contains("ctwap")) {
                return "ctwap";
            }
            if (_apn.contains("ctnet")) {
                return "ctnet";
            }
            return _apn;
        }
        return _apn;
    }

    /**
     * Clears the cached network so the next getNetworkType or getApnName call queries the system
     * again; without this, those calls keep reporting the network seen first.
     */
    public static void resetNetworkInfo() {
        activeNetwork = null;
    }

    /**
     * Caches the telephony device id after the first non-empty read. Any exception, such as a
     * SecurityException for a missing permission, is swallowed, and the cached value is returned,
     * which may be null.
     */
    public static String getDeviceId2(Context context) {
        try {
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) {
        }
        return deviceId;
    }

    /**
     * Caches the Settings.Secure ANDROID_ID after the first non-empty read. Exceptions are
     * swallowed, so the result may be null.
     */
    public static String getAndroidId(Context context) {
        try {
            if (TextUtils.isEmpty(androidId)) {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            }
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Stores the current time in whole seconds; Uploader.send calls this after a successful
     * upload.
     */
    public static void saveLastTime(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = Prefs.getPreferences(context).edit();
        editor.putLong("eeb27eb51b21", System.currentTimeMillis() / 1000);
        editor.apply();
    }

    /**
     * With a context, returns the stored seconds, or -2 when nothing was saved; with a null
     * context, returns the current time in seconds.
     */
    public static long getLastTime(Context context) {
        long lastTime = System.currentTimeMillis() / 1000;
        if (context == null) {
            return lastTime;
        }
        return Prefs.getPreferences(context).getLong("eeb27eb51b21", -2);
    }

    /**
     * Returns the colon-separated uppercase hex hardware address of the interface whose name
     * matches the wifi.interface system property (default wlan0), which is read through
     * reflection. The address is cached once found. Returns an empty string when there are no
     * interfaces and null when no interface matches.
     */
    public static String getMacAddress() {
        if (!TextUtils.isEmpty(macAddress)) {
            return macAddress;
        }
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            if (nifs == null) {
                return "";
            }
            String preferInterfaceName = null;
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            if (systemProperties != null) {
                preferInterfaceName = (String) systemProperties.getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{"wifi.interface", "wlan0"});
            }
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                byte[] macBytes = nif.getHardwareAddress();
                if (!(macBytes == null || macBytes.length == 0 || !preferInterfaceName.equalsIgnoreCase(nif.getName()))) {
                    StringBuilder macBuilder = new StringBuilder();
                    int count = macBytes.length;
                    for (int index = 0; index < count; index++) {
                        // %02X prints a byte as its unsigned value in two hex digits, so 0x0a
                        // gives "0A:" and -1 gives "FF:"; the trailing colon is removed below.
                        macBuilder.append(String.format("%02X:", macBytes[index]));
                    }
                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    String mac = macBuilder.toString();
                    if (AgentInitializer.DEBUG) {
                        Log.d("TagentTool", "interfaceName ---> " + nif.getName() + " mac --->" + mac);
                    }
                    if (!TextUtils.isEmpty(mac)) {
                        macAddress = mac;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (AgentInitializer.DEBUG) {
                Log.e("TagentTool", "", e);
            }
        }
        return macAddress;
    }

    /**
     * Gzips the bytes in memory and returns null for null or empty input. Closing the gzip stream
     * before toByteArray writes the gzip trailer; without it the output would be incomplete.
     */
    public static byte[] gzip(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            try {
                gzip.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            try {
                gzip.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Throwable t) {
            try {
                gzip.close();
                bos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            throw t;
        }
        return bos.toByteArray();
    }

    /**
     * Uses WebSettings.getDefaultUserAgent from API 17 on. Older releases create a throwaway
     * WebView on the application context, read its user agent and destroy it, returning an empty
     * string if that fails.
     */
    public static String getUserAgent(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return WebSettings.getDefaultUserAgent(applicationContext);
        }
        String userAgent = "";
        try {
            WebView myWebView = new WebView(applicationContext);
            myWebView.getSettings().setSavePassword(false);
            userAgent = myWebView.getSettings().getUserAgentString();
            myWebView.destroy();
        } catch (Exception e) {
            userAgent = "";
        }
        return userAgent;
    }

    /**
     * Returns the device IPv4 address as dotted text, or an empty string when not connected. On
     * mobile it takes the first non-loopback IPv4 address of any interface; on Wi-Fi it decodes
     * WifiManager's int, which holds the first octet in the low byte.
     */
    public static String getIpAddress2(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "";
        }
        int ipAddress;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                while (en.hasMoreElements()) {
                    Enumeration<InetAddress> enumIpAddr = en.nextElement().getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException e) {
            }
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            ipAddress = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            // Low byte first: 0x0101A8C0 gives 192.168.1.1.
            return (ipAddress & 255) + "." + ((ipAddress >> 8) & 255) + "." + ((ipAddress >> 16) & 255) + "." + ((ipAddress >> 24) & 255);
        }
        return "";
    }
}
