/*
 * Holds the agent's configuration and registration state. A static JSON file loaded beforehand
 * becomes each instance's local configuration. Construction scans the base package for annotated
 * configuration and registration providers. checkConfig drives the lifecycle: while no usable
 * remote configuration is held, it registers the agent and then fetches configuration from the
 * endpoints in the registration reply. Once a configuration is held, it fetches from the
 * configuration's own endpoints. Registration creates a self-signed key and certification request
 * in the keystore, tries each registration endpoint until one replies, and stores the returned
 * certificate and CA. loadLocalConfiguration and setBaseSearchPackageForProvidersComponents must
 * be called before construction, because the constructor and a field initializer read those
 * statics.
 */
package net.garsator.agent.configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.agent.storage.VolumeConfig;
import net.garsator.annotation.ConfigurationProvider;
import net.garsator.annotation.RegistrationProvider;
import net.garsator.message.ConfigurationHandler;
import net.garsator.message.configuration.GenericConfigurationProvider;
import net.garsator.message.registration.GenericRegistrationProvider;
import net.garsator.message.registration.RegistrationReply;
import net.garsator.utils.LogUtils;
import net.garsator.utils.StaticUtils;

import org.json.JSONObject;

public class ConfigurationManager implements ConfigurationHandler {
	/**
	 * This is read only by registerProviders during construction, so changing it later has no
	 * effect on existing instances.
	 */
	private static String baseSearchPackageForProvidersComponents = "net.garsator";
	/**
	 * This stays null until loadLocalConfiguration succeeds. Each instance copies the value it
	 * sees when it is created, so a later reload does not reach existing instances.
	 */
	private static JSONObject localConfigurationJson = null;
	private static final Logger logger = Logger.getLogger(ConfigurationManager.class.getName());
	/**
	 * This is appended to a configuration endpoint for the freshness check, so an endpoint ending
	 * in "/conf" is queried at ".../conf/progressive".
	 */
	private static final String PROGRESSIVE_URL = "/progressive";

	public static String getBaseSearchPackageForProvidersComponents() {
		return baseSearchPackageForProvidersComponents;
	}

	/**
	 * The whole file is read as UTF-8 and its lines are joined with "\n" before parsing. A missing
	 * file throws IOException, and malformed JSON throws org.json's unchecked JSONException. In
	 * both cases the previous value stays in place.
	 */
	public static void loadLocalConfiguration(final String pathConfiguration) throws IOException {
		localConfigurationJson = new JSONObject(
				String.join("\n", Files.readAllLines(Paths.get(pathConfiguration), StandardCharsets.UTF_8)));
		logger.fine("local configuration:\n" + localConfigurationJson.toString(2));
	}

	public static void setBaseSearchPackageForProvidersComponents(final String baseSearchPackageForProvidersComponents) {
		ConfigurationManager.baseSearchPackageForProvidersComponents = baseSearchPackageForProvidersComponents;
	}

	private final Map<String, GenericConfigurationProvider> configurationProviders = new HashMap<>();
	/**
	 * Base64 certification request; it stays null until createSelfSignedCertIfNeed runs.
	 * Registration providers get it through getCrtRequest on the handler passed to them.
	 */
	private String crtRequest = null;
	private final LocalConfigurationInterface localConfiguration = new LocalConfiguration(
			ConfigurationManager.localConfigurationJson);
	private final Map<String, GenericRegistrationProvider> registrationProviders = new HashMap<>();
	private RegistrationReply registrationReply = null;
	private RemoteConfiguration remoteConfiguration = null;

	public ConfigurationManager() {
		registerProviders();
	}

	/**
	 * If registration fails, the reply stays null and no configuration is fetched, so the next
	 * call tries to register again.
	 */
	public void checkConfig() {
		if (remoteConfiguration != null && remoteConfiguration.isValidRemoteConfigEndpoint()) {
			doConfigUpdate(remoteConfiguration.getConfigurationEndpointsWithReplaceFunction(getSerialName()));
		} else {
			// A run that found its registration in the keystore holds no reply yet: it asks again.
			if (registrationReply == null) {
				tryRegistration();
			}
			if (registrationReply != null) {
				doConfigUpdate(registrationReply.getConfigurationEndpointsWithReplaceFunction(getSerialName()));
			}
		}
	}

	private void createSelfSignedCertIfNeed(final KeystoreFile keyStoreFile) {
		logger.fine("create new self-signed certificate");
		// The request is built once per keystore. An existing key under "agent-crt-alias" is
		// reused instead of generating a new one.
		if (crtRequest == null || !keyStoreFile.check("agent-crt-alias")) {
			if (!keyStoreFile.check("agent-crt-alias")) {
				keyStoreFile.createSelfSignedCert(getSerialName(), localConfiguration.getOrganizationInCertificate(),
						localConfiguration.getUnitInCertificate(), localConfiguration.getLocalityInCertificate(),
						localConfiguration.getStateInCertificate(), localConfiguration.getCountryInCertificate(),
						localConfiguration.getUriInCertificate(), localConfiguration.getDnsInCertificate(), "127.0.0.1",
						"agent-crt-alias", false, null, localConfiguration.getValidityDaysInCertificate());
			}
			crtRequest = keyStoreFile.getPKCS10CertificationRequestBase64("agent-crt-alias", "Garsator Network",
					"IIoT");
			logger.fine("base64 crt -> " + crtRequest);
		}
	}

	/**
	 * Endpoints are tried in order, and all of them are tried: a later endpoint is compared
	 * against whatever an earlier one just installed. An endpoint whose provider key has no match
	 * is skipped. An exception in one endpoint is logged and the loop moves on. A configuration
	 * with the same checksum as the held one is ignored, so the loop timer changes only when the
	 * configuration is actually replaced.
	 */
	private void doConfigUpdate(final Collection<String> configurationEndpoints) {
		for (final String endpoint : configurationEndpoints) {
			logger.fine("try to get configuration from " + endpoint);
			if (configurationProviders.containsKey(StaticUtils.getProtoInUrl(endpoint))) {
				try {
					final GenericConfigurationProvider configurationProvider = configurationProviders
							.get(StaticUtils.getProtoInUrl(endpoint));
					// The first download happens without a freshness check. After that, the
					// provider decides from the held lastModified whether the endpoint has
					// something newer.
					if (remoteConfiguration == null || configurationProvider.isTheRemoteConfigurationNewest(
							AgentControllerApp.getAgent(), endpoint + PROGRESSIVE_URL, remoteConfiguration.getLastModified())) {
						final RemoteConfiguration downloadedRemoteConfiguration = configurationProvider
								.tryGetConfiguration(AgentControllerApp.getAgent(), endpoint, this);
						if (downloadedRemoteConfiguration != null) {
							logger.fine("configuration checksum "
									+ downloadedRemoteConfiguration.getAgentRemoteConfigCheckSum());
							if (remoteConfiguration == null || !remoteConfiguration.getAgentRemoteConfigCheckSum()
									.equals(downloadedRemoteConfiguration.getAgentRemoteConfigCheckSum())) {
								logger.fine("new configuration " + downloadedRemoteConfiguration);
								remoteConfiguration = downloadedRemoteConfiguration;
								AgentControllerApp.getAgent().updateLoopTimer(remoteConfiguration.getUpdateDelay());
							} else {
								logger.info("the actual configuration checksum is equals to the remote one");
							}
						} else {
							logger.info("remote configuration is null");
						}
					} else {
						logger.fine("actual configuration is equals or newest than the remote one");
					}
				} catch (final Exception e) {
					logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
				}
			} else {
				logger.warning("configuration provider not found for " + endpoint);
			}
		}
	}

	/**
	 * This getter and the similar ones below delegate to the held remote configuration. They
	 * return null, or 0 for numbers, until the first download succeeds.
	 */
	@Override
	public String getAgentRemoteConfigCheckSum() {
		return remoteConfiguration != null ? remoteConfiguration.getAgentRemoteConfigCheckSum() : null;
	}

	@Override
	public Collection<ConfigService> getConfigServices() {
		return remoteConfiguration != null ? remoteConfiguration.getConfigServices() : null;
	}

	@Override
	public String getCrtRequest() {
		return crtRequest;
	}

	@Override
	public StaticFields.FaultBehaviour getFaultBehaviour() {
		return remoteConfiguration != null ? remoteConfiguration.getFaultBehaviour() : null;
	}

	@Override
	public String getLastConfigurationSerial() {
		return remoteConfiguration != null ? remoteConfiguration.getLastConfigurationSerial() : null;
	}

	/**
	 * Returns 0 when no configuration is held. doConfigUpdate never reaches the freshness check in
	 * that case, because it downloads unconditionally.
	 */
	public long getLastModified() {
		return remoteConfiguration != null ? remoteConfiguration.getLastModified() : 0;
	}

	@Override
	public LocalConfigurationInterface getLocalConfiguration() {
		return this.localConfiguration;
	}

	private GenericRegistrationProvider getRegistrationProvider(final String endpointUrl) {
		return registrationProviders.get(StaticUtils.getProtoInUrl(endpointUrl));
	}

	@Override
	public RegistrationReply getRegistrationReply() {
		return this.registrationReply;
	}

	@Override
	public RemoteConfiguration getRemoteConfiguration() {
		return remoteConfiguration;
	}

	@Override
	public Collection<String> getRemoteReportedPropertiesEndpoints() {
		return remoteConfiguration != null ? remoteConfiguration.getRemoteReportedPropertiesEndpoints() : null;
	}

	@Override
	public long getReportedPropertiesMaxDelayMs() {
		return remoteConfiguration != null ? remoteConfiguration.getReportedPropertiesMaxDelayMs() : 0;
	}

	@Override
	public int getReportedPropertiesMessageSize() {
		return remoteConfiguration != null ? remoteConfiguration.getReportedPropertiesMessageSize() : 0;
	}

	@Override
	public long getReportedPropertiesMinDelayMs() {
		return remoteConfiguration != null ? remoteConfiguration.getReportedPropertiesMinDelayMs() : 0;
	}

	@Override
	public String getSerialName() {
		return localConfiguration.getSerialName();
	}

	@Override
	public String getUpdateJavaJarUrl() {
		return remoteConfiguration != null ? remoteConfiguration.getUpdateJavaJarUrl() : null;
	}

	@Override
	public Collection<VolumeConfig> getVolumes() {
		return remoteConfiguration != null ? remoteConfiguration.getVolumes() : null;
	}

	/**
	 * Returns true only if the keystore can be opened and holds "agent-alias", the entry that
	 * registerCertificateInKeystore writes. It is therefore true across runs once registration has
	 * succeeded, unlike isRegisteredInThisRun.
	 */
	@Override
	public boolean isCertificateRegistered() {
		KeystoreFile keyStoreFile = null;
		try {
			keyStoreFile = AgentControllerApp.getAgent().getKeystoreFile();
		} catch (final IOException e) {
			return false;
		}
		if (keyStoreFile != null && keyStoreFile.check("agent-alias")) {
			logger.fine("registration already done");
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean isRefreshRegistrationEveryRun() {
		return localConfiguration.isRefreshRegistrationEveryRun();
	}

	/**
	 * A reply found in the keystore does not count here. The result is true only for a valid reply
	 * received by this instance.
	 */
	@Override
	public boolean isRegisteredInThisRun() {
		return registrationReply != null && registrationReply.isValid();
	}

	/**
	 * Pairs the private key generated under "agent-crt-alias" with the certificate the server
	 * returned, stores the pair as "agent-alias", and stores the CA as "ca". If
	 * NoSuchAlgorithmException occurs, it is only logged, and registrationReply is still set by
	 * the caller.
	 */
	private void registerCertificateInKeystore(final KeystoreFile keyStoreFile,
			final RegistrationReply registrationReply) {
		final String privateKey = keyStoreFile.getPrivateKeyBase64("agent-crt-alias");
		final String certificate = registrationReply.getCertificate();
		final String caCertificate = registrationReply.getCertificateAuthority();
		try {
			keyStoreFile.setCa(caCertificate, "ca");
			keyStoreFile.setClientKeyPair(privateKey, certificate, "agent-alias");
		} catch (final NoSuchAlgorithmException e) {
			logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
		}
	}

	/**
	 * The two scans are independent. If one scan fails, its map stays empty, and every endpoint of
	 * that kind is then reported as having no provider.
	 */
	private void registerProviders() {
		try {
			configurationProviders.putAll(StaticUtils.findAllProvider(ConfigurationProvider.class,
					GenericConfigurationProvider.class, baseSearchPackageForProvidersComponents));
		} catch (final IOException e) {
			logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
		}
		try {
			registrationProviders.putAll(StaticUtils.findAllProvider(RegistrationProvider.class,
					GenericRegistrationProvider.class, baseSearchPackageForProvidersComponents));
		} catch (final IOException e) {
			logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
		}
	}

	/**
	 * registrationReply is overwritten on each attempt, so it ends up null when every provider
	 * returns null. The loop stops at the first non-null reply. An IOException from a provider
	 * ends the loop early, leaving the remaining endpoints untried.
	 */
	private void submitRegistrationToAllEndpointsOneByOne(final KeystoreFile keyStoreFile) throws IOException {
		for (final String endpoint : localConfiguration.getRegistrationProviderCollection()) {
			logger.info("try registration to " + endpoint);
			if (getRegistrationProvider(endpoint) != null) {
				registrationReply = getRegistrationProvider(endpoint)
						.tryRegistration(AgentControllerApp.getAgent(), endpoint, this);
				if (registrationReply != null) {
					registerCertificateInKeystore(keyStoreFile, registrationReply);
					logger.fine("registration completed");
					break;
				}
			} else {
				logger.warning("registration provider not found for " + endpoint);
			}
		}
	}

	/**
	 * The certificate request is prepared before any endpoint is tried, so providers can read it
	 * through getCrtRequest. Without a keystore, the error is logged and nothing else happens.
	 */
	public void tryRegistration() {
		KeystoreFile keyStoreFile = null;
		try {
			keyStoreFile = AgentControllerApp.getAgent().getKeystoreFile();
		} catch (final IOException e) {
			logger.severe(LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
		}
		if (keyStoreFile != null) {
			createSelfSignedCertIfNeed(keyStoreFile);
			try {
				submitRegistrationToAllEndpointsOneByOne(keyStoreFile);
			} catch (final IOException e) {
				logger.warning(
						"during registration -> " + LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
			}
		} else {
			logger.severe("keystore file is null");
		}
	}
}
