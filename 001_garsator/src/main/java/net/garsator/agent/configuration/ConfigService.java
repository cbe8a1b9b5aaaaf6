/*
 * Declares the per-service settings an agent reads and changes: an execution order, a stateless
 * flag, start, stop and setup timeouts in seconds, a configuration checksum, the kind of service,
 * the fault behaviour and a scheduler string. Reported-property settings come in four fixed slots
 * (setup, status, fault and destroy), plus a map of further ones keyed by string. Only the
 * checksum and the service type have no setter here.
 */
package net.garsator.agent.configuration;

import java.util.Map;

import net.garsator.agent.StaticFields;

public interface ConfigService {
    public int getExecutionOrder();

    public void setExecutionOrder(int executionOrder);

    public boolean isStateless();

    public void setStateLess(boolean stateless);

    public int getStartTimeoutSeconds();

    public void setStartTimeoutSeconds(int startTimeoutSeconds);

    public int getStopTimeoutSeconds();

    public void setStopTimeoutSeconds(int stopTimeoutSeconds);

    public int getSetupTimeoutSeconds();

    public void setSetupTimeoutSeconds(int setupTimeoutSeconds);

    public String getConfigCheckSum();

    public ServiceType getServiceType();

    public ReportedPropertyConfiguration getSetupReportedProperties();

    public void setSetupReportedProperties(ReportedPropertyConfiguration setupReportedProperties);

    public ReportedPropertyConfiguration getStatusReportedProperties();

    public void setStatusReportedProperties(ReportedPropertyConfiguration statusReportedProperties);

    public ReportedPropertyConfiguration getFaultReportedProperties();

    public void setFaultReportedProperties(ReportedPropertyConfiguration faultReportedProperties);

    public ReportedPropertyConfiguration getDestroyReportedProperties();

    public void setDestroyReportedProperties(ReportedPropertyConfiguration destroyReportedProperties);

    /**
     * The getter's wildcard type lets callers read entries but not put new ones into the returned
     * map without a cast, while the setter takes a plain map.
     */
    public Map<String, ? extends ReportedPropertyConfiguration> getReportedPropertiesOnFile();

    public void setReportedPropertiesOnFile(Map<String, ReportedPropertyConfiguration> reportedPropertiesOnFile);

    public void setFaultBehaviour(StaticFields.FaultBehaviour faultBehaviour);

    public StaticFields.FaultBehaviour getFaultBehaviour();

    public String getScheduler();

    public void setScheduler(String scheduler);

    public static enum ServiceType {
        DOCKER,
        POSIX,
        SSH;

    }

}
