/*
 * Declares what the agent receives as remote configuration: the services to run, endpoints for
 * fetching configuration and for sending reported properties, volumes, a checksum and serial,
 * update timing, the fault behaviour and a jar URL for updates. updateModifiedValues is the one
 * method with no return value.
 */
package net.garsator.agent.configuration;

import java.io.InputStream;
import java.util.Collection;

import net.garsator.agent.StaticFields;
import net.garsator.agent.storage.VolumeConfig;

public interface RemoteConfiguration {
    public Collection<String> getConfigurationEndpointsWithReplaceFunction(String replacement);

    public Collection<ConfigService> getConfigServices();

    public Collection<String> getRemoteConfigEndpoints();

    public String getAgentRemoteConfigCheckSum();

    public String getLastConfigurationSerial();

    public void updateModifiedValues();

    public long getUpdateDelay();

    public InputStream getInputString();

    public long getLastModified();

    public StaticFields.FaultBehaviour getFaultBehaviour();

    public Collection<String> getRemoteReportedPropertiesEndpoints();

    public boolean isValidRemoteConfigEndpoint();

    public Collection<VolumeConfig> getVolumes();

    public int length();

    public int getReportedPropertiesMessageSize();

    public long getReportedPropertiesMinDelayMs();

    public long getReportedPropertiesMaxDelayMs();

    public String getUpdateJavaJarUrl();
}
