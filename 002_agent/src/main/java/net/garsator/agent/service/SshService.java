/*
 * Keeps an SSH session open with JSch as the service. It authenticates with a key, a password, or
 * both, optionally through an HTTP proxy, and sets up the configured local and remote port
 * forwards once connected. A daemon thread polls the connection every second; when the session
 * drops while it is still the current one, the service fails. The session field is shared between
 * that thread and doStop, which clears it before disconnecting so the poller ends without
 * reporting a failure.
 */
package net.garsator.agent.service;

import java.nio.charset.StandardCharsets;

import javax.naming.ConfigurationException;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.storage.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An SSH session to remote-endpoint:remote-port with the password or the private key, through an
 * HTTP proxy when one is given; left-tunnels are local forwards and right-tunnels remote forwards.
 * Stopping disconnects.
 */
public class SshService extends Service {

    private static final long CHECK_PERIOD_MS = 1000;

    private final String endpoint;
    private volatile Session session = null;

    SshService(ConfigService config, StorageManager storageManager) throws ConfigurationException {
        super(config, storageManager);
        endpoint = required(StaticFields.CONFIGURATION_SSH_REMOTE_ENDPOINT_JSON_FIELD);
        // Checked here so that a missing username fails construction; doStart reads it again.
        required(StaticFields.CONFIGURATION_SSH_REMOTE_USERNAME_JSON_FIELD);
    }

    @Override
    protected void doStart() throws Exception {
        JSch jsch = new JSch();
        String key = json.optString(StaticFields.CONFIGURATION_SSH_REMOTE_SSH_KEY_JSON_FIELD, "");
        if (!key.isEmpty()) {
            // The key text is loaded as an identity held in memory under the endpoint's name, with
            // no public key and no passphrase.
            jsch.addIdentity(endpoint, key.getBytes(StandardCharsets.UTF_8), null, null);
        }
        Session started = jsch.getSession(json.getString(StaticFields.CONFIGURATION_SSH_REMOTE_USERNAME_JSON_FIELD),
                endpoint, json.optInt(StaticFields.CONFIGURATION_SSH_REMOTE_PORT_JSON_FIELD, 22));
        String password = json.optString(StaticFields.CONFIGURATION_SSH_REMOTE_PASSWORD_JSON_FIELD, "");
        if (!password.isEmpty()) {
            started.setPassword(password);
        }
        // No known_hosts file is kept by the agent: the configuration names the peer.
        started.setConfig("StrictHostKeyChecking", "no");
        String proxyHost = json.optString(StaticFields.CONFIGURATION_SSH_PROXY_HOST_JSON_FIELD, "");
        if (!proxyHost.isEmpty()) {
            // The proxy port defaults to 3128.
            ProxyHTTP proxy = new ProxyHTTP(proxyHost, json.optInt(StaticFields.CONFIGURATION_SSH_PROXY_PORT_JSON_FIELD, 3128));
            // Proxy credentials are set only when the username key is present; a missing proxy
            // password then becomes the empty string.
            if (json.has(StaticFields.CONFIGURATION_SSH_PROXY_USERNAME_JSON_FIELD)) {
                proxy.setUserPasswd(json.getString(StaticFields.CONFIGURATION_SSH_PROXY_USERNAME_JSON_FIELD),
                        json.optString(StaticFields.CONFIGURATION_SSH_PROXY_PASSWORD_JSON_FIELD));
            }
            started.setProxy(proxy);
        }
        // connect takes milliseconds, so the start timeout in seconds is multiplied by 1000.
        started.connect(config.getStartTimeoutSeconds() * 1000);
        // Set only after connecting, so a failed connect leaves it null and doStop has nothing to
        // disconnect.
        session = started;
        JSONArray left = json.optJSONArray(StaticFields.CONFIGURATION_SSH_LEFT_TUNNELS_JSON_FIELD);
        for (int i = 0; left != null && i < left.length(); i++) {
            JSONObject tunnel = left.getJSONObject(i);
            started.setPortForwardingL(tunnel.optString(StaticFields.CONFIGURATION_SSH_TUNNEL_LOCAL_HOST_JSON_FIELD, "127.0.0.1"),
                    tunnel.getInt(StaticFields.CONFIGURATION_SSH_TUNNEL_LOCAL_PORT_JSON_FIELD),
                    tunnel.getString(StaticFields.CONFIGURATION_SSH_TUNNEL_REMOTE_HOST_JSON_FIELD),
                    tunnel.getInt(StaticFields.CONFIGURATION_SSH_TUNNEL_REMOTE_PORT_JSON_FIELD));
        }
        JSONArray right = json.optJSONArray(StaticFields.CONFIGURATION_SSH_RIGHT_TUNNELS_JSON_FIELD);
        for (int i = 0; right != null && i < right.length(); i++) {
            JSONObject tunnel = right.getJSONObject(i);
            // Remote forward: the server listens on the remote port, bound to the remote host or
            // to the server's default when it is null, and sends connections back to the local
            // host and port.
            started.setPortForwardingR(tunnel.optString(StaticFields.CONFIGURATION_SSH_TUNNEL_REMOTE_HOST_JSON_FIELD, null),
                    tunnel.getInt(StaticFields.CONFIGURATION_SSH_TUNNEL_REMOTE_PORT_JSON_FIELD),
                    tunnel.optString(StaticFields.CONFIGURATION_SSH_TUNNEL_LOCAL_HOST_JSON_FIELD, "127.0.0.1"),
                    tunnel.getInt(StaticFields.CONFIGURATION_SSH_TUNNEL_LOCAL_PORT_JSON_FIELD));
        }
        report(config.getSetupReportedProperties(), "connected to " + endpoint);
        Thread watcher = new Thread(() -> {
            // Polling stops when doStop clears session or when the connection drops.
            while (session == started && started.isConnected()) {
                try {
                    Thread.sleep(CHECK_PERIOD_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Only a drop of the still-current session is a failure; after doStop this check is
            // false.
            if (session == started) {
                failed("session ended");
            }
        }, "ssh-" + config.getConfigCheckSum());
        watcher.setDaemon(true);
        watcher.start();
    }

    @Override
    protected void doStop() {
        Session running = session;
        session = null;
        if (running != null) {
            running.disconnect();
        }
    }
}
