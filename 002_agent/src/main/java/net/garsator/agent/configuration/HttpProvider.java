/*
 * Serves both configuration and registration for http and https endpoints. Configuration reads go
 * through get, which opens with the keystore and throws IOException unless the answer is 200.
 * Registration opens without the keystore and turns every failure into a logged warning and a null
 * reply. A keystore connection rebuilds its SSLContext from the file on disk, so a store rewritten
 * after registration takes effect at the next request. open and post are public so other code can
 * post over the same connections.
 */
package net.garsator.agent.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.garsator.agent.AgentControl;
import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.annotation.RegistrationProvider;
import net.garsator.message.ConfigurationHandler;
import net.garsator.message.configuration.GenericConfigurationProvider;
import net.garsator.message.registration.GenericRegistrationProvider;
import net.garsator.message.registration.RegistrationReply;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration and remote configuration over http:// and https://. Over https the agent keystore
 * is key store (its registered agent-alias) and trust store (ca); registration uses the JVM's
 * default trust.
 */
@ConfigurationProvider({ StaticFields.PROTOCOL_HTTP_URL, StaticFields.PROTOCOL_HTTPS_URL })
@RegistrationProvider({ StaticFields.PROTOCOL_HTTP_URL, StaticFields.PROTOCOL_HTTPS_URL })
public class HttpProvider implements GenericConfigurationProvider, GenericRegistrationProvider {

	private static final Logger logger = Logger.getLogger(HttpProvider.class.getName());
	// Applied to both the connect and the read timeout: 10000 ms, so a stalled endpoint fails
	// after about ten seconds per phase.
	private static final int TIMEOUT_MS = 10000;

	/**
	 * Opens url; with withKeystore, an https connection presents agent-alias and trusts ca.
	 */
	public static HttpURLConnection open(AgentControl agent, String url, boolean withKeystore) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		// A plain http connection is not an HttpsURLConnection, so the keystore flag has no effect
		// on it.
		if (withKeystore && connection instanceof HttpsURLConnection) {
			((HttpsURLConnection) connection).setSSLSocketFactory(sslContext(agent.getKeystoreFile()).getSocketFactory());
		}
		return connection;
	}

	// Loads the whole PKCS12 file, then copies only the agent key entry into a fresh key store and
	// only the CA certificate into a fresh trust store. The handshake can therefore present just
	// that key and accept only servers that chain to that one certificate.
	private static SSLContext sslContext(KeystoreFile keystoreFile) throws IOException {
		try {
			// The same password opens the file, unlocks the key entry and initialises the key
			// manager, so all three must match.
			char[] password = keystoreFile.getKeystorePassword().toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystoreFile.getFilePath())) {
				store.load(in, password);
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			// Loading with null initialises an empty keystore; setKeyEntry on an uninitialised one
			// throws KeyStoreException.
			keys.load(null, null);
			keys.setKeyEntry(StaticFields.KEYSTORE_ALIAS, store.getKey(StaticFields.KEYSTORE_ALIAS, password), password,
					store.getCertificateChain(StaticFields.KEYSTORE_ALIAS));
			KeyStore trust = KeyStore.getInstance("PKCS12");
			trust.load(null, null);
			trust.setCertificateEntry(StaticFields.KEYSTORE_CA_ALIAS, store.getCertificate(StaticFields.KEYSTORE_CA_ALIAS));
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(trust);
			SSLContext context = SSLContext.getInstance("TLS");
			// A null SecureRandom makes the context use the platform default.
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return context;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new IOException("keystore not usable for https: " + e, e);
		}
	}

	/**
	 * POSTs body as JSON and returns the status code.
	 */
	public static int post(HttpURLConnection connection, String body) throws IOException {
		// Method and doOutput must be set before getOutputStream, which connects. A status outside
		// 2xx is returned to the caller, not thrown.
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return connection.getResponseCode();
	}

	private static String get(AgentControl agent, String url) throws IOException {
		HttpURLConnection connection = open(agent, url, true);
		// Only exactly 200 passes; even another 2xx status throws, with the URL and status in the
		// message.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(url + " answered " + connection.getResponseCode());
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}

	@Override
	public boolean isTheRemoteConfigurationNewest(AgentControl agent, String progressiveUrl, long lastModified)
			throws IOException {
		// The body is one number, trimmed of surrounding whitespace: "1700\n" against 1600 gives
		// true, and an equal value gives false. A non-numeric body throws NumberFormatException.
		return Long.parseLong(get(agent, progressiveUrl).trim()) > lastModified;
	}

	@Override
	public RemoteConfiguration tryGetConfiguration(AgentControl agent, String endpoint,
			ConfigurationHandler configuration) throws IOException {
		// The constructor parses the text at once, so a malformed configuration throws here.
		return new JsonRemoteConfiguration(get(agent, endpoint));
	}

	@Override
	public RegistrationReply tryRegistration(AgentControl agent, String endpoint, ConfigurationHandler configuration) {
		// The request carries serial name, registration group, registration secret and certificate
		// request.
		JSONObject request = new JSONObject();
		request.put(StaticFields.CONFIGURATION_AGENT_SERIAL_NAME_JSON_FIELD, configuration.getSerialName());
		request.put(StaticFields.CONFIGURATION_AGENT_GROUP_JSON_FIELD,
				configuration.getLocalConfiguration().getRegistrationGroup());
		request.put(StaticFields.CONFIGURATION_AGENT_PASSWORD_JSON_FIELD,
				configuration.getLocalConfiguration().getRegistrationSecret());
		request.put(StaticFields.CONFIGURATION_AGENT_CRT_JSON_FIELD, configuration.getCrtRequest());
		try {
			// Opened without the keystore, so no client certificate is presented during
			// registration.
			HttpURLConnection connection = open(agent, endpoint, false);
			int status = post(connection, request.toString());
			if (status != HttpURLConnection.HTTP_OK) {
				logger.warning("registration to " + endpoint + " answered " + status);
				return null;
			}
			RegistrationReply reply;
			try (InputStream in = connection.getInputStream()) {
				reply = new RegistrationReply(new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
			}
			// A reply missing required parts is treated like a failed call.
			if (!reply.isValid()) {
				logger.warning("registration reply of " + endpoint + " is not complete: " + reply);
				return null;
			}
			return reply;
		} catch (IOException | JSONException e) {
			logger.warning("registration to " + endpoint + " failed: " + e);
			return null;
		}
	}
}
