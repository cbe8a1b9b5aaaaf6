package net.garsator.message;

import net.garsator.message.configuration.ConfigurationData;
import net.garsator.message.registration.RegistrationReply;

/**
 * The agent configuration together with the reply of the last registration.
 */
public interface ConfigurationHandler extends ConfigurationData {

	RegistrationReply getRegistrationReply();

}
