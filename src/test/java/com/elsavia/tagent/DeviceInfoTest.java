/*
 * Shapes Robolectric's shadow services for connectivity, telephony, Wi-Fi, secure settings, system
 * properties and web settings, and checks what the DeviceInfo helpers derive from them. DeviceInfo
 * caches the network type and APN, so setUp and connect() call resetNetworkInfo after the active
 * network changes; without that, a test would read the previous network's answer. Some checks read
 * the host machine itself, /proc/meminfo and its network interfaces, so they need Linux and an
 * interface with a six-byte hardware address.
 */
package com.elsavia.tagent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears DeviceInfo's cached network answer so a value from an earlier test does not carry
        // into this one.
        DeviceInfo.resetNetworkInfo();
    }

    /**
     * Makes a connected network of this type and subtype the active one, with extraInfo as the
     * text the APN name is taken from, then clears the cache so the next lookup reads this
     * network.
     */
    private void connect(int type, int subtype, String extraInfo) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        shadowOf(info).setExtraInfo(extraInfo);
        shadowOf(cm).setActiveNetworkInfo(info);
        DeviceInfo.resetNetworkInfo();
    }

    @Test
    public void uuidIsKeptAcrossCallsAndEmptyWithoutContext() {
        String uuid = DeviceInfo.getUuid(app);
        // A UUID in its usual 8-4-4-4-12 hex form is 36 characters; the second call must give the
        // same one, and a null context gives an empty string.
        assertEquals(36, uuid.length());
        assertEquals(uuid, DeviceInfo.getUuid(app));
        assertEquals("", DeviceInfo.getUuid(null));
    }

    @Test
    public void md5HexOfKnownVector() {
        // The MD5 of "abc" is a standard test vector, expected here as 32 lowercase hex digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.md5Hex("abc"));
    }

    @Test
    public void timeAsText() {
        // The zone is pinned to UTC so that 10^12 ms, which is 10^9 s after the epoch, formats as
        // 2001-09-09 01:46:40 on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("2001-09-09 01:46:40", DeviceInfo.formatTime(1000000000000L));
        assertTrue(DeviceInfo.currentTimestamp().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void cacheDirIsTagentUnderDataDir() {
        String dir = DeviceInfo.getCacheDir(app);
        assertEquals(app.getApplicationInfo().dataDir + "/tagent/", dir);
        assertTrue(new File(dir).isDirectory());
    }

    @Test
    public void cpuAbiFallsBackToOsArch() {
        // In this environment the helper is expected to fall back to the JVM's os.arch,
        // lowercased.
        assertEquals(System.getProperty("os.arch").toLowerCase(), DeviceInfo.getCpuAbi());
    }

    @Test
    public void totalMemoryIsFirstLineOfMeminfo() throws Exception {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/meminfo"))) {
            // The first line of /proc/meminfo reads like "MemTotal: 16318088 kB"; splitting on
            // whitespace makes element 1 the number of kB, which getTotalMemory must return.
            assertEquals(Long.parseLong(r.readLine().split("\\s+")[1]), DeviceInfo.getTotalMemory());
        }
    }

    @Test
    public void networkTypeAndApnAreCachedUntilReset() {
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "cmnet");
        assertEquals("6", DeviceInfo.getNetworkType(app));
        assertEquals("cmnet", DeviceInfo.getApnName(app));
        // Switching to Wi-Fi without a reset must leave the cached LTE answer 6; only after the
        // reset does Wi-Fi give 5 and the APN "wifi".
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("6", DeviceInfo.getNetworkType(app));
        DeviceInfo.resetNetworkInfo();
        assertEquals("5", DeviceInfo.getNetworkType(app));
        assertEquals("wifi", DeviceInfo.getApnName(app));
    }

    @Test
    public void networkTypeTable() {
        // The expected codes: GPRS gives 2, UMTS gives 4 and NR gives 0.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_GPRS, null);
        assertEquals("2", DeviceInfo.getNetworkType(app));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, null);
        assertEquals("4", DeviceInfo.getNetworkType(app));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, null);
        assertEquals("0", DeviceInfo.getNetworkType(app));
    }

    @Test
    public void withoutActiveNetworkTheFirstConnectedOneIsUsedElseMinusOne() {
        // With no active network and none registered, the type is -1 and the APN "unknown". A
        // connected Wi-Fi that is registered but not made active is then found after a reset and
        // gives 5.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("-1", DeviceInfo.getNetworkType(app));
        assertEquals("unknown", DeviceInfo.getApnName(app));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DeviceInfo.resetNetworkInfo();
        assertEquals("5", DeviceInfo.getNetworkType(app));
    }

    @Test
    public void apnPicksKnownNameInsideExtraInfoElseRawText() {
        // An extraInfo holding a known name is cut down to that name in lowercase, so
        // CTNET.mnc011.mcc460 gives ctnet. An unknown one is only lowercased. Ethernet is expected
        // as "wifi" whatever its extraInfo says.
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "CTNET.mnc011.mcc460");
        assertEquals("ctnet", DeviceInfo.getApnName(app));
        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "Internet.Provider");
        assertEquals("internet.provider", DeviceInfo.getApnName(app));
        connect(ConnectivityManager.TYPE_ETHERNET, 0, "cmwap");
        assertEquals("wifi", DeviceInfo.getApnName(app));
    }

    @Test
    public void deviceIds() throws Exception {
        // The permission is granted so the telephony device id can be read; both ids must come
        // back unchanged.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("358240051111110", DeviceInfo.getDeviceId2(app));
        assertEquals("9774d56d682e549c", DeviceInfo.getAndroidId(app));

        NetworkInterface nif = null;
        // Takes the host's first interface with a six-byte hardware address and sets its name,
        // upper-cased, as the wifi.interface property.
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] hw = n.getHardwareAddress();
            if (nif == null && hw != null && hw.length == 6) {
                nif = n;
            }
        }
        assertNotNull("this machine needs an interface with a hardware address", nif);
        ShadowSystemProperties.override("wifi.interface", nif.getName().toUpperCase());
        byte[] hw = nif.getHardwareAddress();
        // %02X formats a negative byte as its unsigned value, so (byte) -1 gives FF and the
        // expected text looks like 02:42:AC:11:00:02.
        String expected = String.format("%02X:%02X:%02X:%02X:%02X:%02X", hw[0], hw[1], hw[2], hw[3], hw[4], hw[5]);
        assertEquals(expected, DeviceInfo.getMacAddress());
    }

    @Test
    public void ipAddressOfWifiAndMobile() throws Exception {
        // On Wi-Fi the address comes from WifiManager's connection info; on mobile it must be a
        // non-loopback address of one of the host's interfaces; with no active network it is
        // empty.
        connect(ConnectivityManager.TYPE_WIFI, 0, null);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.0.17"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        assertEquals("192.168.0.17", DeviceInfo.getIpAddress2(app));

        connect(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, null);
        InetAddress mobile = InetAddress.getByName(DeviceInfo.getIpAddress2(app));
        assertFalse(mobile.isLoopbackAddress());
        assertNotNull(NetworkInterface.getByInetAddress(mobile));

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", DeviceInfo.getIpAddress2(app));
    }

    @Test
    public void userAgentIsTheDefaultOne() {
        // The default WebSettings user agent must be passed through unchanged.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15) tagent-test");
        assertEquals("Mozilla/5.0 (Linux; Android 15) tagent-test", DeviceInfo.getUserAgent(app));
    }

    @Test
    public void gzipRoundTripAndEmptyInput() throws Exception {
        // The gzip output must inflate back to exactly the input bytes, while empty input gives
        // null rather than a gzip of nothing.
        byte[] data = "line one\nline two\n".getBytes("UTF-8");
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(DeviceInfo.gzip(data)))) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertNull(DeviceInfo.gzip(new byte[0]));
    }

    @Test
    public void lastTimeIsMinusTwoBeforeSaveThenSavedSeconds() {
        // Nothing is saved yet, so -2 is expected. saveLastTime then stores the time in whole
        // seconds, which must lie between the seconds read before and after.
        assertEquals(-2, DeviceInfo.getLastTime(app));
        long before = System.currentTimeMillis() / 1000;
        DeviceInfo.saveLastTime(app);
        long saved = DeviceInfo.getLastTime(app);
        assertTrue(saved >= before && saved <= System.currentTimeMillis() / 1000);
    }
}
