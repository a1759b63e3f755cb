/*
 * Runs an external TCP/UDP tunnel engine on the VPN descriptor, reached through reflection on
 * TProxyService. start() writes a YAML config that points the tunnel at a local SOCKS5 proxy with
 * the given port and credentials, then starts the service with that file and the descriptor's fd.
 * close() stops the service and deletes the file. The synchronized methods share the started flag
 * and config file, so isRunning() reports true only after a successful start().
 */
package com.calravio.ussd;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

final class CalraVioFirewallHevV540 implements AutoCloseable {

    /**
     * Looks up the static method by name, so a missing method surfaces here as an exception.
     */
    private static Object invoke(String name, Class<?>[] types, Object... args)
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        return TProxyService.class.getMethod(name, types).invoke(null, args);
    }

    private final Context context;
    private File config;
    private boolean started;

    public CalraVioFirewallHevV540(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean available() {
        return unavailableReason() == null;
    }

    /**
     * Returns null when the class and its start, stop and running methods all resolve. Otherwise
     * it returns a user-facing message, with a missing class kept apart from any other load error.
     */
    public static String unavailableReason() {
        try {
            Class<?> service = Class.forName("hev.htproxy.TProxyService");
            service.getMethod("TProxyStartService", String.class, int.class);
            service.getMethod("TProxyStopService");
            service.getMethod("TProxyIsRunning");
            return null;
        } catch (ClassNotFoundException exception) {
            return "Falta el motor de transporte TCP/UDP en esta compilación.";
        } catch (Throwable exception) {
            Log.e("CalraVioFirewall", "HEV no disponible", exception);
            return "No se pudo cargar la biblioteca del motor TCP/UDP ("
                    + exception.getClass().getSimpleName() + ").";
        }
    }

    public synchronized boolean start(ParcelFileDescriptor descriptor, int port,
                               String username, String password) throws IOException {
        // Once started, further calls do nothing; the port must lie in the unprivileged range 1024
        // to 65535.
        if (started) return true;
        if (descriptor == null || port < 1024 || port > 65535 || !available()) return false;
        // Requiring 32 lowercase hex characters rules out quotes and newlines, so both values fit
        // safely inside single-quoted YAML.
        if (!username.matches("[a-f0-9]{32}") || !password.matches("[a-f0-9]{32}")) return false;
        String yaml = "tunnel:\n"
                + "  name: calravio-firewall\n"
                + "  mtu: 1500\n"
                + "  ipv4: 10.233.10.1\n"
                + "  ipv6: 'fd42:726f:636c::1'\n"
                + "  icmp: 'off'\n"
                + "socks5:\n"
                + "  address: 127.0.0.1\n"
                + "  port: " + port + "\n"
                + "  udp: 'udp'\n"
                + "  username: '" + username + "'\n"
                + "  password: '" + password + "'\n"
                + "misc:\n"
                + "  max-session-count: 500\n"
                + "  connect-timeout: 8000\n"
                + "  tcp-read-write-timeout: 180000\n"
                + "  udp-read-write-timeout: 45000\n"
                + "  log-file: null\n"
                + "  log-level: error\n";
        config = new File(context.getFilesDir(), "calravio-firewall-540-config.yml");
        try (FileOutputStream stream = new FileOutputStream(config, false)) {
            stream.write(yaml.getBytes(StandardCharsets.UTF_8));
        }
        try {
            Object result = invoke("TProxyStartService",
                    new Class[]{String.class, int.class}, config.getAbsolutePath(), descriptor.getFd());
            // Only a Boolean true counts as success; any other result deletes the config so no
            // stale file remains.
            started = Boolean.TRUE.equals(result);
            if (!started) {
                config.delete();
                config = null;
            }
            return started;
        } catch (Exception exception) {
            config.delete();
            config = null;
            return false;
        }
    }

    public synchronized boolean isRunning() {
        if (!started) return false;
        try {
            // Reports running only if this instance started the service and the service confirms
            // it.
            return Boolean.TRUE.equals(invoke("TProxyIsRunning", new Class[0]));
        } catch (Exception exception) {
            return false;
        }
    }

    @Override
    public synchronized void close() {
        if (started) {
            try { invoke("TProxyStopService", new Class[0]); }
            catch (Exception ignored) {}
        }
        // The flag is cleared even if stopping throws, so a later start() tries again.
        started = false;
        if (config != null) {
            config.delete();
            config = null;
        }
    }
}
