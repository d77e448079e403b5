/*
 * Records per-call HTTP timing diagnostics for OkHttp clients and appends a one-line summary to a
 * dated log file. Each call gets its own listener from a shared factory; OkHttp's event callbacks
 * fill in phase timestamps, addresses and failed attempts, and callEnd or callFailed funnels into
 * finish. finish decides whether the call is worth logging, formats the line with a snapshot of
 * the device's network state, and hands the write to a single background thread. prepare must run
 * before applyTo for the listener to be installed; install does both in that order and registers
 * applyTo with React Native's networking module.
 */
package com.calvotor.app.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.facebook.react.modules.network.NetworkingModule;
import com.calvotor.app.rn.MQTTModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;

/**
 * OkHttp event listener that records the DNS, connect and TLS phase timings of a call
 * and appends one line to the daily log file when the call failed, was slow (>= SLOW_MS)
 * or had failed connect attempts.
 */
public final class HttpCallPhaseLogger extends EventListener {
    /** Connect timeout in seconds. */
    private static final int CONNECT_TIMEOUT_SEC = 5;
    /** Calls taking at least this long are logged as slow. */
    private static final long SLOW_MS = 3000L;

    /**
     * One daemon thread serializes all appends, so lines from concurrent calls never interleave in
     * the file and call threads never wait on disk I/O.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "http-phase-log");
        t.setDaemon(true);
        return t;
    });

    /**
     * Stays null until prepare runs; applyTo reads it once into a local so a concurrent prepare
     * cannot change it between the null check and its use.
     */
    private static volatile Factory factory;

    /**
     * Set when the factory builds the listener for a call, so totalMs measures from listener
     * creation to finish.
     */
    private final long startNs = System.nanoTime();
    private final Context appContext;

    /**
     * Each phase keeps a start and end time plus started/ended flags; start times keep the first
     * event, so zero means not yet recorded, while end times are overwritten by the latest event.
     */
    private long dnsStartNs;
    private long dnsEndNs;
    private boolean dnsStarted;
    private boolean dnsEnded;

    private long connectStartNs;
    private long connectEndNs;
    private boolean connectStarted;
    private boolean connectEnded;

    private long tlsStartNs;
    private long tlsEndNs;
    private boolean tlsStarted;
    private boolean tlsEnded;

    /** The IP that reached TCP connection/attempt (re-recorded for each address) */
    private String ip = "-";
    /** "IPv4" / "IPv6" / "-" */
    private String family = "-";

    /**
     * Stays -1 until response headers arrive, which lets phase tell "connected but no response
     * yet" apart from a finished exchange.
     */
    private int httpCode = -1;
    /**
     * acquired with no connectStart means a pooled connection was reused; sawProxy marks any
     * non-direct proxy seen in connectStart; logged makes finish run at most once.
     */
    private boolean acquired;
    private boolean userCanceled;
    private boolean sawProxy;
    private boolean logged;

    /**
     * Both lists are capped at four entries so a call with many addresses or retries still yields
     * a short line.
     */
    private final List<String> resolved = new ArrayList<>();
    private final List<String> attempts = new ArrayList<>();

    /**
     * Instances come only from the factory set in prepare.
     */
    private HttpCallPhaseLogger(Context ctx) {
        this.appContext = ctx;
    }

    /**
     * Every listener holds the application context taken here, not the context passed in.
     */
    public static void prepare(Context context) {
        Context app = context.getApplicationContext();
        factory = call -> new HttpCallPhaseLogger(app);
    }

    /** Sets the connect timeout and installs the listener factory, if one was prepared. */
    public static void applyTo(OkHttpClient.Builder b) {
        // The timeout is applied even when no factory was prepared; only the listener install
        // depends on prepare.
        b.connectTimeout(CONNECT_TIMEOUT_SEC, TimeUnit.SECONDS);
        Factory f = factory;
        if (f != null) {
            b.eventListenerFactory(f);
        }
    }

    /** Prepares the factory and registers applyTo with React Native's networking module. */
    public static void install(Context context) {
        // prepare has to come first so the factory is non-null when the networking module later
        // calls applyTo.
        prepare(context);
        NetworkingModule.setCustomClientBuilder(HttpCallPhaseLogger::applyTo);
    }

    // --- Events ---

    @Override
    public void dnsStart(Call call, String domainName) {
        dnsStarted = true;
        // If OkHttp resolves more than once, the DNS span runs from the first start to the last
        // end.
        if (dnsStartNs == 0L) dnsStartNs = System.nanoTime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        // Up to four addresses accumulate across all lookups, and the first address of this lookup
        // becomes the current ip until a connect event replaces it.
        dnsEnded = true;
        dnsEndNs = System.nanoTime();
        if (inetAddressList == null) return;
        for (InetAddress addr : inetAddressList) {
            if (resolved.size() >= 4) break;
            String s = formatAddress(addr);
            if (s != null) resolved.add(s);
        }
        if (!inetAddressList.isEmpty()) rememberAddress(inetAddressList.get(0));
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        // Like DNS, the connect span starts at the first attempt, so connectMs includes time spent
        // on addresses that later failed.
        connectStarted = true;
        if (connectStartNs == 0L) connectStartNs = System.nanoTime();
        if (proxy != null && proxy.type() != Proxy.Type.DIRECT) sawProxy = true;
        if (inetSocketAddress != null) rememberAddress(inetSocketAddress.getAddress());
    }

    @Override
    public void secureConnectStart(Call call) {
        // TLS timing follows the same rule: first start, latest end.
        tlsStarted = true;
        if (tlsStartNs == 0L) tlsStartNs = System.nanoTime();
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        tlsEnded = true;
        tlsEndNs = System.nanoTime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        // A successful connect overwrites ip and family with the address actually used.
        connectEnded = true;
        connectEndNs = System.nanoTime();
        if (inetSocketAddress != null) rememberAddress(inetSocketAddress.getAddress());
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // If you cannot get a connection to a certain IP, the reason for failure will be recorded.
        if (inetSocketAddress != null) rememberAddress(inetSocketAddress.getAddress());
        if (userCanceled || isCanceled(ioe)) return;
        if (attempts.size() < 4) {
            attempts.add(ip + "/" + family + "/" + reason(ioe));
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // Only flags that a connection was obtained; together with connectStarted it yields the
        // reuse flag in finish.
        acquired = true;
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        // A null response leaves httpCode at -1.
        if (response != null) httpCode = response.code();
    }

    @Override
    public void canceled(Call call) {
        // Set before callFailed normally arrives, so finish and reasonText can treat the failure
        // as a cancellation.
        userCanceled = true;
    }

    @Override
    public void callEnd(Call call) {
        // Success and failure both end in finish, which the logged flag limits to a single pass.
        finish(call, null);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        // A failure always has an IOException, which selects failure handling in finish.
        finish(call, ioe);
    }

    // --- Output ---

    private void rememberAddress(InetAddress a) {
        // A null or empty host address keeps the previous ip, but family is still updated from the
        // address type.
        if (a == null) return;
        String s = a.getHostAddress();
        if (s != null && !s.isEmpty()) ip = s;
        family = (a instanceof Inet6Address) ? "IPv6" : "IPv4";
    }

    private void finish(Call call, IOException failure) {
        // Any exception inside is swallowed so a logging problem can never propagate into the
        // OkHttp call.
        if (logged) return;
        logged = true;
        try {
            long now = System.nanoTime();
            long totalMs = (now - startNs) / 1_000_000L;
            boolean cancelled = userCanceled || isCanceled(failure);
            boolean hasAttempts = !attempts.isEmpty();

            // Fast successful calls and fast canceled calls without failed attempts are not logged.
            if (failure == null && totalMs < SLOW_MS && !hasAttempts) return;
            // Cancellations are dropped by the same rule, so only slow cancellations or ones with
            // failed attempts are written; other failures are always logged.
            if (cancelled && totalMs < SLOW_MS && !hasAttempts) return;

            boolean reuse = acquired && !connectStarted;
            final String line = formatLine(call, failure, totalMs, now, reuse);
            // The line is built on the call's thread while the phase fields are current; only the
            // file write is deferred.
            WRITER.execute(() -> append(appContext, line));
        } catch (Exception ignored) {
        }
    }

    /**
     * Request fields default to "-" and any exception while reading them keeps those defaults, so
     * the line is always produced.
     */
    private String formatLine(Call call, IOException failure, long totalMs, long now, boolean reuse) {
        String method = "-";
        String host = "-";
        String path = "-";
        String id = "-";
        try {
            if (call != null && call.request() != null) {
                method = call.request().method();
                if (call.request().url() != null) {
                    host = call.request().url().host();
                    path = call.request().url().encodedPath();
                }
                String h = call.request().header("Request-Id");
                if (h != null && !h.isEmpty()) id = h;
            }
        } catch (Exception ignored) {
        }

        // The timestamp is taken at formatting time, not at call start.
        String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
        String phase = phase(failure);
        String why = reasonText(failure);
        String net = networkSnapshot(appContext, sawProxy);

        // The line is space-separated key=value pairs, with lists joined by commas and long fields
        // clipped to keep it bounded.
        return timestampLine(ts)
                + " id=" + id
                + " method=" + method
                + " host=" + host
                + " path=" + clip(path, 120)
                + " ip=" + ip
                + " family=" + family
                + " resolved=" + clip(join(resolved), 160)
                + " attempts=" + clip(join(attempts), 180)
                + " dnsMs=" + phaseMs(dnsStarted, dnsEnded, dnsStartNs, dnsEndNs, now, reuse)
                + " connectMs=" + phaseMs(connectStarted, connectEnded, connectStartNs, connectEndNs, now, reuse)
                + " tlsMs=" + phaseMs(tlsStarted, tlsEnded, tlsStartNs, tlsEndNs, now, reuse)
                + " totalMs=" + totalMs
                + " http=" + (httpCode >= 0 ? Integer.toString(httpCode) : "-")
                + " " + net
                + " phase=" + phase
                + " reason=" + why;
    }

    /**
     * A logged success was slow or had failed attempts, and each case gets its own label; for
     * failures, user cancellation wins over the exception's own reason.
     */
    private String reasonText(IOException failure) {
        if (failure == null) return attempts.isEmpty() ? "慢" : "改连成功";
        if (userCanceled) return "已取消";
        return reason(failure);
    }

    /**
     * Checks run in pipeline order, so the earliest phase that started but never ended is reported
     * even if later phases also failed; TLS runs inside connect, so it is checked before connect. A
     * failure after a connection was established or acquired, with no response headers, counts as
     * waiting for the response.
     */
    private String phase(IOException failure) {
        if (dnsStarted && !dnsEnded) return "解析未完成";
        if (tlsStarted && !tlsEnded) return "TLS未完成";
        if (connectStarted && !connectEnded) return "连接未完成";
        if (failure != null && httpCode < 0 && (connectEnded || acquired)) return "等待响应";
        if (failure == null) return "完成";
        return "失败";
    }

    /**
     * Example: DNS started at t and ended 50 ms later gives "50"; a phase that started but never
     * ended reports the time elapsed until now; a phase that never started reports the reuse label
     * when a pooled connection was used, otherwise the not-started label.
     */
    private static String phaseMs(boolean started, boolean ended, long s, long e, long now, boolean reuse) {
        if (ended && s > 0L) return Long.toString((e - s) / 1_000_000L);
        if (started && s > 0L) return Long.toString((now - s) / 1_000_000L);
        if (reuse) return "复用";
        return "未开始";
    }

    /**
     * Exception types are checked before message text, so a specific type always beats a keyword
     * match in the message.
     */
    private static String reason(IOException ioe) {
        if (ioe instanceof UnknownHostException) return "解析失败";
        if (ioe instanceof SSLException) return "TLS失败";
        // A socket timeout whose message mentions "read" is reported as a read timeout; any other
        // socket timeout counts as a connect timeout.
        if (ioe instanceof SocketTimeoutException) {
            String m = ioe.getMessage() != null ? ioe.getMessage().toLowerCase(Locale.US) : "";
            if (m.contains("read")) return "读取超时";
            return "连接超时";
        }
        if (ioe instanceof ConnectException) return "连接失败";
        if (isCanceled(ioe)) return "已取消";
        String m = ioe.getMessage() != null ? ioe.getMessage() : "";
        String lower = m.toLowerCase(Locale.US);
        if (lower.contains("reset") || lower.contains("econnreset")) return "连接重置";
        if (lower.contains("timeout")) return "连接超时";
        // With no message, the exception's class name is used; otherwise the message is flattened
        // to one line and clipped to 80 characters so it cannot break the log line.
        if (m.isEmpty()) return ioe.getClass().getSimpleName();
        return clip(m.replace('\n', ' '), 80);
    }

    /**
     * Cancellation is recognised only by the exception message, not by its type.
     */
    private static boolean isCanceled(IOException ioe) {
        if (ioe == null) return false;
        String m = ioe.getMessage();
        return m != null && ("Canceled".equals(m) || "canceled".equalsIgnoreCase(m));
    }

    /**
     * Each probe is isolated: an exception in either try block leaves that block's fields at their
     * defaults instead of losing the whole snapshot.
     */
    private static String networkSnapshot(Context context, boolean httpProxy) {
        String transport = "unknown";
        boolean vpn = false;
        boolean proxy = httpProxy;
        String dns = "-";
        String privateDns = privateDns(context);
        String iface = "-";
        String validated = "-";
        String signal = "-";
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                Network active = cm.getActiveNetwork();
                NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
                if (caps != null) {
                    // Transport is chosen by priority, so a Wi-Fi network that also carries VPN
                    // transport is reported as wifi, while the vpn flag still records the VPN.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) transport = "wifi";
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) transport = "cellular";
                    else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) transport = "vpn";
                    else transport = "other";
                    vpn = caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
                // A VPN on any network, not only the active one, sets the vpn flag.
                Network[] all = cm.getAllNetworks();
                for (Network n : all) {
                    NetworkCapabilities c = cm.getNetworkCapabilities(n);
                    if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                        vpn = true;
                    }
                }
                ProxyInfo defaultProxy = cm.getDefaultProxy();
                if (defaultProxy != null && defaultProxy.getHost() != null && !defaultProxy.getHost().isEmpty()) {
                    proxy = true;
                }
            }
        } catch (Exception ignored) {
        }
        // A proxy counts if OkHttp used one, the system default proxy has a host, or the
        // http.proxyHost system property is set.
        String proxyHost = System.getProperty("http.proxyHost");
        if (proxyHost != null && !proxyHost.isEmpty()) {
            proxy = true;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Link properties and capabilities are read again for the active network; a missing
            // manager or network leaves dns, iface, validated and signal at "-".
            LinkProperties lp = cm == null || cm.getActiveNetwork() == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
            dns = dnsServers(lp);
            iface = lp == null || lp.getInterfaceName() == null || lp.getInterfaceName().isEmpty()
                    ? "-" : lp.getInterfaceName();
            NetworkCapabilities activeCaps = cm == null || cm.getActiveNetwork() == null
                    ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (activeCaps != null) {
                validated = activeCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        ? "1" : "0";
                signal = signalText(context, transport, activeCaps);
            }
        } catch (Exception ignored) {
        }
        // mqtt reports MQTTModule.mqttConnected() at formatting time.
        return "net=" + transport
                + " vpn=" + (vpn ? "1" : "0")
                + " proxy=" + (proxy ? "1" : "0")
                + " dns=" + dns
                + " privateDns=" + privateDns
                + " iface=" + iface
                + " validated=" + validated
                + " signal=" + signal
                + " mqtt=" + (MQTTModule.mqttConnected() ? "1" : "0");
    }

    /**
     * Example: a cellular LTE network with strength -95 gives "lte/-95"; Wi-Fi gives only the
     * strength, and "-" when neither is known.
     */
    private static String signalText(Context context, String transport, NetworkCapabilities caps) {
        String rssi = "-";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int strength = caps.getSignalStrength();
            // Integer.MIN_VALUE is the platform's value for an unspecified strength.
            if (strength != Integer.MIN_VALUE) rssi = Integer.toString(strength);
        }
        if (!"cellular".equals(transport)) return rssi;
        String tech = cellularTech(context);
        if ("-".equals(tech)) return rssi;
        if ("-".equals(rssi)) return tech;
        return tech + "/" + rssi;
    }

    private static String cellularTech(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return "-";
            int type = tm.getDataNetworkType();
            // The data network type is folded into a few families; an unknown type yields "-" and
            // any other type yields the generic "cell".
            if (type == TelephonyManager.NETWORK_TYPE_UMTS
                    || type == TelephonyManager.NETWORK_TYPE_HSPA
                    || type == TelephonyManager.NETWORK_TYPE_HSPAP) return "wcdma";
            if (type == TelephonyManager.NETWORK_TYPE_LTE) return "lte";
            if (type == TelephonyManager.NETWORK_TYPE_NR) return "nr";
            if (type == TelephonyManager.NETWORK_TYPE_GPRS
                    || type == TelephonyManager.NETWORK_TYPE_EDGE) return "gsm";
            return type == TelephonyManager.NETWORK_TYPE_UNKNOWN ? "-" : "cell";
        } catch (SecurityException ignored) {
            return "-";
        }
    }

    private static String privateDns(Context context) {
        // The private DNS mode setting is only read on Android P and later; older versions, a
        // missing value or an error give "-".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return "-";
        try {
            String v = Settings.Global.getString(context.getContentResolver(), "private_dns_mode");
            return v == null || v.isEmpty() ? "-" : v;
        } catch (Exception ignored) {
            return "-";
        }
    }

    private static String dnsServers(LinkProperties lp) {
        // At most two servers are listed, skipping entries with no address text.
        if (lp == null || lp.getDnsServers() == null || lp.getDnsServers().isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (InetAddress a : lp.getDnsServers()) {
            if (n >= 2) break;
            String s = a.getHostAddress();
            if (s == null || s.isEmpty()) continue;
            int pct = s.indexOf('%');
            // An IPv6 scope suffix is dropped, so "fe80::1%wlan0" becomes "fe80::1"; pct > 0
            // leaves strings that begin with '%' unchanged.
            if (pct > 0) s = s.substring(0, pct);
            if (n > 0) sb.append(',');
            sb.append(s);
            n++;
        }
        return n == 0 ? "-" : sb.toString();
    }

    private static String formatAddress(InetAddress a) {
        // Returns null when there is no address text, which makes dnsEnd skip the entry; otherwise
        // it gives e.g. "fe80::1/IPv6".
        if (a == null || a.getHostAddress() == null) return null;
        String ip = a.getHostAddress();
        int pct = ip.indexOf('%');
        if (pct > 0) ip = ip.substring(0, pct);
        return ip + (a instanceof Inet6Address ? "/IPv6" : "/IPv4");
    }

    private static String join(List<String> items) {
        // An empty list prints "-" so every key always has a value.
        if (items.isEmpty()) return "-";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    private static String timestampLine(String ts) {
        // Prefixes each line with the timestamp, a WARN level and a fixed tag.
        return "[" + ts + "] [WARN] [HTTP阶段]";
    }

    private static String clip(String s, int max) {
        // Null or empty input prints "-"; longer text is cut to max characters, so a 200-character
        // path keeps its first 120.
        if (s == null || s.isEmpty()) return "-";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Runs on the writer thread; each line is appended in UTF-8 to logs/app_<date>.log under the
     * app's external files directory, with the date taken at write time.
     */
    private static void append(Context context, String line) {
        try {
            File root = context.getExternalFilesDir(null);
            // If external storage is unavailable or the logs directory cannot be created, the line
            // is silently dropped.
            if (root == null) return;
            File dir = new File(root, "logs");
            if (!dir.exists() && !dir.mkdirs()) return;
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
            File f = new File(dir, "app_" + date + ".log");
            try (FileOutputStream out = new FileOutputStream(f, true)) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }
}
