package net.garsator.agent.service;

import javax.naming.ConfigurationException;

import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.report.ReportedPropertiesManager;
import net.garsator.agent.storage.StorageManager;

/**
 * Creates and starts the service of each kind, and hands their reported values to the current
 * ReportedPropertiesManager.
 */
public class ServiceUtils {

    private static volatile ReportedPropertiesManager reportedPropertiesManager = null;

    private ServiceUtils() {
    }

    public static void setReportedPropertiesManager(ReportedPropertiesManager manager) {
        reportedPropertiesManager = manager;
    }

    /**
     * A service without that property configured, or an agent without a manager, reports nothing.
     */
    static void report(ReportedPropertyConfiguration property, String value) {
        ReportedPropertiesManager manager = reportedPropertiesManager;
        if (property != null && manager != null) {
            manager.report(property, value);
        }
    }

    /**
     * Builds the service of the configuration's kind and starts it; a configuration without what
     * its kind needs throws ConfigurationException.
     */
    public static Service createFromConfig(ConfigService configService, StorageManager storageManager)
            throws ConfigurationException {
        Service service;
        switch (configService.getServiceType()) {
        case POSIX:
            service = new PosixService(configService, storageManager);
            break;
        case DOCKER:
            service = new DockerService(configService, storageManager);
            break;
        case SSH:
            service = new SshService(configService, storageManager);
            break;
        default:
            throw new ConfigurationException("unknown service type " + configService.getServiceType());
        }
        service.start();
        return service;
    }
}
