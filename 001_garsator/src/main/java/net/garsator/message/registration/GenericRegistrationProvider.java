package net.garsator.message.registration;

import net.garsator.agent.AgentControl;
import net.garsator.agent.Provider;
import net.garsator.message.ConfigurationHandler;

/**
 * Registers the agent for the protocols listed in its RegistrationProvider annotation.
 */
public interface GenericRegistrationProvider extends Provider {

	/**
	 * Sends the registration request to endpoint; returns the reply, or null when the endpoint
	 * did not accept it or could not be reached.
	 */
	RegistrationReply tryRegistration(AgentControl agent, String endpoint, ConfigurationHandler configuration);
}
