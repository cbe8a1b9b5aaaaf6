package net.garsator.message.configuration;

import java.io.IOException;

import net.garsator.agent.AgentControl;
import net.garsator.agent.configuration.Provider;
import net.garsator.agent.configuration.RemoteConfiguration;
import net.garsator.message.ConfigurationHandler;

/**
 * Downloads the remote configuration for the protocols listed in its ConfigurationProvider
 * annotation.
 */
public interface GenericConfigurationProvider extends Provider {

	/**
	 * Asks progressiveUrl for the last-modify of the remote configuration; true when it is newer
	 * than lastModified.
	 */
	boolean isTheRemoteConfigurationNewest(AgentControl agent, String progressiveUrl, long lastModified)
			throws IOException;

	/**
	 * Returns the configuration found at endpoint, or null when there is none.
	 */
	RemoteConfiguration tryGetConfiguration(AgentControl agent, String endpoint, ConfigurationHandler configuration)
			throws IOException;
}
