/*
 * Declares what any agent controller exposes: base directory, configuration handler, keystore file
 * (which may throw IOException), local configuration text, start date and uptime, loop timer and
 * an AgentState value. Extending AutoCloseable lets implementations be closed in
 * try-with-resources.
 */
package net.garsator.agent;

import java.io.IOException;
import java.util.Date;

import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.message.ConfigurationHandler;

public interface AgentControl extends AutoCloseable {

    public enum AgentState {
        FAULT, INIT, KILLED, REGISTERED, RUNNING, STOPPED, UPDATE, WIPE
    }

    String getBaseDirectory();

    ConfigurationHandler getConfigurationManager();

    KeystoreFile getKeystoreFile() throws IOException;

    String getLocalConfiguration();

    Date getStartingDate();

    AgentState getState();

    long getUptimeMs();

    void setState(final AgentState state);

    void updateLoopTimer(final long timer);

}
