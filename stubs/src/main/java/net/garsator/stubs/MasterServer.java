package net.garsator.stubs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.certificate.KeystoreFile;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the master server, which is an outside program; it is not the real server.
 * Registration checks the agent's secret against the one it was started with and signs the agent's
 * CSR with its own CA through KeystoreFile; the configuration is
 * served from a JSON file, its last-modify being the file's modification time; reported
 * properties are kept and printed; a jar file is served for the self-update. The same routes
 * answer over HTTP and over HTTPS, which asks for the client certificate.
 *
 * <pre>
 * POST /register                       registration
 * GET  /config/{serial}[/progressive]  configuration, or its last-modify as text
 * POST /properties                     reported properties
 * GET  /agent.jar                      the jar given, 404 without one
 * </pre>
 */
public class MasterServer {

    private static final String PASSWORD = "master-stand-in";
    private static final String SERVER_ALIAS = "server-tls";

    private final File configFile;
    private final File jarFile;
    private final KeystoreFile keystore;
    private final String secret;
    private final List<JSONObject> reportedProperties = new ArrayList<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private String configurationBase = null;

    /**
     * Keeps its CA and TLS key in stateDirectory/master.ks, made on first use; registers only agents
     * that send secret.
     */
    public MasterServer(File stateDirectory, File configFile, String secret, File jarFile) throws Exception {
        this.configFile = configFile;
        this.secret = secret;
        this.jarFile = jarFile;
        stateDirectory.mkdirs();
        keystore = new KeystoreFile(new File(stateDirectory, "master.ks").getPath());
        keystore.setKeystorePassword(PASSWORD);
        if (!keystore.check(StaticFields.KEYSTORE_CA_ALIAS)) {
            keystore.createSelfSignedCert("master stand-in CA", "stand-in", "master", null, null, null, null, null,
                    null, StaticFields.KEYSTORE_CA_ALIAS, true, null, 3650);
            keystore.createSelfSignedCert("localhost", "stand-in", "master", null, null, null, null, "localhost",
                    "127.0.0.1", "server-key", false, null, 3650);
            String csr = keystore.getPKCS10CertificationRequestBase64("server-key", "stand-in", "master");
            String crt = keystore.signCertificateBase64(csr, "server-crt", 3650, StaticFields.KEYSTORE_CA_ALIAS, false,
                    null);
            keystore.setClientKeyPair(keystore.getPrivateKeyBase64("server-key"), crt, SERVER_ALIAS);
        }
    }

    /**
     * Returns the port it listens on, chosen by the system when port is 0.
     */
    public int startHttp(int port) throws IOException {
        return start(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), "http://localhost:");
    }

    public int startHttps(int port) throws Exception {
        char[] password = PASSWORD.toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry(SERVER_ALIAS, keystore.getPrivateKey(SERVER_ALIAS), password,
                new java.security.cert.Certificate[] { keystore.getClientCertificate(SERVER_ALIAS) });
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", keystore.getClientCertificate(StaticFields.KEYSTORE_CA_ALIAS));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = context.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        return start(server, "https://localhost:");
    }

    private int start(HttpServer server, String scheme) {
        server.createContext("/register", this::register);
        server.createContext("/config/", this::config);
        server.createContext("/properties", this::properties);
        server.createContext("/agent.jar", this::jar);
        server.start();
        servers.add(server);
        String base = scheme + server.getAddress().getPort();
        // Registration replies point at the HTTPS server when there is one.
        if (configurationBase == null || base.startsWith("https")) {
            configurationBase = base;
        }
        System.out.println("master stand-in listening on " + base);
        return server.getAddress().getPort();
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        servers.clear();
    }

    public synchronized List<JSONObject> getReportedProperties() {
        return new ArrayList<>(reportedProperties);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = new JSONObject(body(exchange));
            String serial = request.getString(StaticFields.CONFIGURATION_AGENT_SERIAL_NAME_JSON_FIELD);
            if (!secret.equals(request.optString(StaticFields.CONFIGURATION_AGENT_PASSWORD_JSON_FIELD))) {
                System.out.println("registration of " + serial + " refused: wrong secret");
                answer(exchange, 403, "wrong secret".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String crt = keystore.signCertificateBase64(request.getString(StaticFields.CONFIGURATION_AGENT_CRT_JSON_FIELD),
                    "agent-" + serial, 365, StaticFields.KEYSTORE_CA_ALIAS, false, null);
            if (crt == null) {
                answer(exchange, 400, "request not signed".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = new JSONObject()
                    .put(StaticFields.CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_JSON_FIELD, crt)
                    .put(StaticFields.CONFIGURATION_AGENT_REGISTRATION_CERTIFICATE_AUTHORITY_JSON_FIELD,
                            keystore.getClientCertificateBase64(StaticFields.KEYSTORE_CA_ALIAS))
                    .put(StaticFields.CONFIGURATION_AGENT_REGISTRATION_ENDPOINTS_JSON_ARRAY,
                            new JSONArray().put(configurationBase + "/config/" + StaticFields.JOLLY_SERIAL_NAME));
            System.out.println("registered " + serial);
            answer(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            answer(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void config(HttpExchange exchange) throws IOException {
        if (!configFile.isFile()) {
            answer(exchange, 404, new byte[0]);
        } else if (exchange.getRequestURI().getPath().endsWith("/progressive")) {
            answer(exchange, 200, String.valueOf(configFile.lastModified()).getBytes(StandardCharsets.UTF_8));
        } else {
            JSONObject configuration = new JSONObject(Files.readString(configFile.toPath()));
            configuration.put(StaticFields.CONFIGURATION_LAST_MODIFY_FIELD, configFile.lastModified());
            answer(exchange, 200, configuration.toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void properties(HttpExchange exchange) throws IOException {
        JSONObject message = new JSONObject(body(exchange));
        synchronized (this) {
            reportedProperties.add(message);
        }
        System.out.println("reported properties " + message);
        answer(exchange, 200, new byte[0]);
    }

    private void jar(HttpExchange exchange) throws IOException {
        if (jarFile == null || !jarFile.isFile()) {
            answer(exchange, 404, new byte[0]);
        } else {
            answer(exchange, 200, Files.readAllBytes(jarFile.toPath()));
        }
    }

    /**
     * Arguments: state directory, configuration file, registration secret, HTTP port, then
     * optionally the HTTPS port (0 for none) and the jar to serve.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: MasterServer STATE_DIR CONFIG_JSON SECRET HTTP_PORT [HTTPS_PORT|0] [JAR]");
            System.exit(2);
        }
        MasterServer master = new MasterServer(new File(args[0]), new File(args[1]), args[2],
                args.length > 5 ? new File(args[5]) : null);
        master.startHttp(Integer.parseInt(args[3]));
        if (args.length > 4 && Integer.parseInt(args[4]) > 0) {
            master.startHttps(Integer.parseInt(args[4]));
        }
    }
}
