/*
 * Defines a read-only view of agent configuration state: remote and local configuration objects,
 * checksum and serial values, reported-properties endpoints with delay and message-size settings,
 * an update jar URL, certificate and registration flags, volumes and config services. Every member
 * is a getter, so callers can read this state but cannot change it through this interface.
 */
package net.garsator.message.configuration;

import java.util.Collection;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.LocalConfigurationInterface;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.agent.storage.VolumeConfig;

public interface ConfigurationData {

	StaticFields.FaultBehaviour getFaultBehaviour();

	String getAgentRemoteConfigCheckSum();

	/**
	 * Typed as Collection, so callers can rely on neither an order nor uniqueness of endpoints.
	 */
	Collection<String> getRemoteReportedPropertiesEndpoints();

	long getReportedPropertiesMaxDelayMs();

	String getUpdateJavaJarUrl();

	String getLastConfigurationSerial();

	RemoteConfiguration getRemoteConfiguration();

	String getSerialName();

	String getCrtRequest();

	long getReportedPropertiesMinDelayMs();

	int getReportedPropertiesMessageSize();

	LocalConfigurationInterface getLocalConfiguration();

	Collection<VolumeConfig> getVolumes();

	boolean isCertificateRegistered();

	Collection<ConfigService> getConfigServices();

	boolean isRegisteredInThisRun();

	boolean isRefreshRegistrationEveryRun();
	
}
