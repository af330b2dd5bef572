/*
 * Turns batches of report lines into an encoded gzip body and posts it over HTTPS to a configured
 * host, retrying failures and notifying listeners of the outcome. buildBody prefixes every line
 * with a run of ParamKeys values, gzips the text through DeviceInfo.gzip and passes it to the
 * ReportEnvironment encoder. send then builds a query string with a request id and an MD5 check
 * value and calls postRequest up to three times. A success is recorded through
 * DeviceInfo.saveLastTime.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class Uploader {
    /**
     * Host and path without the scheme; send returns false while this is empty.
     */
    String host;
    private ReportEnvironment encoder;
    /**
     * Reason for the last failed attempt, which is the HTTP code, the server body or the exception
     * name; it is reset at the start of each attempt.
     */
    private String lastError;
    private List<UploadListener> listeners;
    volatile boolean enabled = false;
    Context context;
    UploadHook hook;

    public interface UploadHook {
    }

    /**
     * Each registered listener is notified once per send, after all retries, on the thread that
     * called send.
     */
    public interface UploadListener {
        void onFailure();

        void onSuccess(int bytes);
    }

    public Uploader(ReportEnvironment encoder) {
        this.encoder = encoder;
        this.listeners = new ArrayList<>();
    }

    public final void addListener(UploadListener l) {
        this.listeners.add(l);
    }

    /**
     * Each input element may hold several lines, and every line becomes one output line prefixed
     * by the same 21 ParamKeys values in a fixed order. For example the list ["a\nb"] yields two
     * newline-terminated lines. The text is gzipped and returned in the form the encoder produces.
     */
    final byte[] buildBody(List<String> list) {
        StringBuilder log = new StringBuilder();
        for (String elem : list) {
            for (String p : elem.split("\\n")) {
                StringBuilder sb = new StringBuilder();
                sb.append(ParamKeys.get("app_id"));
                sb.append(ParamKeys.get("app_name"));
                sb.append(ParamKeys.get("app_ch"));
                sb.append(ParamKeys.get("imei"));
                sb.append(ParamKeys.get("android_id"));
                sb.append(ParamKeys.get("ip_ua"));
                sb.append(ParamKeys.get("mac"));
                sb.append(ParamKeys.get("user_id"));
                sb.append(ParamKeys.get("prd_pkg"));
                sb.append(ParamKeys.get("prd_ver"));
                sb.append(ParamKeys.get("sdk_ver"));
                sb.append(ParamKeys.get("rom"));
                sb.append(ParamKeys.get("asdk"));
                sb.append(ParamKeys.get("ml"));
                sb.append(ParamKeys.get("bd"));
                sb.append(ParamKeys.get("fr"));
                sb.append(ParamKeys.get("tsdk"));
                sb.append(ParamKeys.get("cpu"));
                sb.append(ParamKeys.get("apn"));
                sb.append(ParamKeys.get("ap"));
                sb.append(ParamKeys.get("tmem"));
                sb.append(p);
                log.append(sb.toString());
                log.append("\n");
            }
        }
        if (AgentInitializer.DEBUG) {
            Log.d("TagentUploader", log.toString());
        }
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        byte[] bytes = DeviceInfo.gzip(log.toString().getBytes());
        return this.encoder.encode(bytes);
    }

    /**
     * Returns false at once for a null body or an empty host. The lock serializes URL building and
     * retries across threads, while saving the last time and notifying listeners happen outside
     * it.
     */
    final boolean send(byte[] body) {
        boolean success = false;
        if (body == null) {
            return false;
        }
        if (TextUtils.isEmpty(this.host)) {
            return false;
        }
        synchronized (this) {
            String uuid = DeviceInfo.getUuid(this.context);
            // qid is the millisecond timestamp followed by the install UUID; rid is the timestamp
            // mod 10000, so it ranges from 0 to 9999.
            String qid = String.valueOf(System.currentTimeMillis()) + uuid;
            StringBuilder sb = new StringBuilder();
            sb.append("https://").append(this.host).append("?");
            sb.append("qid=").append(qid).append("&");
            sb.append("rid=").append(System.currentTimeMillis() % 10000).append("&");
            sb.append("chk=");
            // The check value is the MD5 of the salted qid rotated left by three characters; for
            // "abcdef" the hashed text would be "defabc".
            String chk = qid + "YOUR_APP_CHECK_SALT";
            sb.append(DeviceInfo.md5Hex(chk.substring(3) + chk.substring(0, 3)));
            // zip=1 marks the body as gzip; enc is added only when the encoder reports a non-empty
            // name.
            sb.append("&zip=1");
            if (!TextUtils.isEmpty(this.encoder.getEnc())) {
                sb.append("&enc=").append(this.encoder.getEnc());
            }
            String url = sb.toString();
            if (AgentInitializer.DEBUG) {
                Log.d("TagentUploader", "request url:" + url);
            }
            // Up to three attempts with no delay between them; the loop stops at the first
            // success.
            int retryTimes = 3;
            while (retryTimes > 0) {
                retryTimes--;
                success = postRequest(url, body);
                if (success) {
                    break;
                }
            }
        }
        if (success) {
            DeviceInfo.saveLastTime(this.context);
        }
        if (!(this.listeners == null || this.listeners.isEmpty())) {
            for (UploadListener l : this.listeners) {
                if (l != null) {
                    if (success) {
                        l.onSuccess(body.length);
                    } else {
                        l.onFailure();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Posts the body and returns true only for HTTP 200 with a JSON response whose status is 0. A
     * non-200 code, another status, unparsable JSON or any throwable returns false and sets
     * lastError.
     */
    private boolean postRequest(String url, byte[] body) {
        ByteArrayOutputStream response = null;
        OutputStream out = null;
        InputStream in = null;
        this.lastError = "";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(10000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setRequestProperty("Content-Length", String.valueOf(body.length));
            out = connection.getOutputStream();
            out.write(body);
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                if (AgentInitializer.DEBUG) {
                    Log.e("TagentUploader", "error response: " + responseCode);
                }
                this.lastError = String.valueOf(responseCode);
                // The error stream is closed in finally and the connection let go before a retry.
                in = connection.getErrorStream();
                connection.disconnect();
                return false;
            }
            in = connection.getInputStream();
            byte[] buffer = new byte[1024];
            // available() only sizes the initial buffer; the loop reads until the end of the
            // stream.
            response = new ByteArrayOutputStream(in.available());
            int read;
            while ((read = in.read(buffer)) != -1) {
                response.write(buffer, 0, read);
            }
            String result = new String(response.toByteArray());
            if (AgentInitializer.DEBUG) {
                Log.i("TagentUploader", "response: " + result);
            }
            // The server reports success with status 0
            if (new JSONObject(result).getInt("status") == 0) {
                return true;
            }
            this.lastError = result;
            return false;
        } catch (Throwable t) {
            // Keeps the text before the first colon of toString, usually the exception class name;
            // for example "java.net.SocketTimeoutException: timeout" becomes
            // "java.net.SocketTimeoutException".
            String[] parts = t.toString().split(":");
            if (parts != null && parts.length > 0) {
                this.lastError = parts[0];
            } else {
                this.lastError = t.toString();
            }
            t.printStackTrace();
            return false;
        } finally {
            try {
                out.close();
                in.close();
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
