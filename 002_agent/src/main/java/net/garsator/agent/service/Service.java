package net.garsator.agent.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;

import net.garsator.agent.AgentControl;
import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.JsonConfigService;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.agent.storage.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A running service of the configuration. When it fails, or ends while it is not stopped, its own
 * fault-behaviour applies: restart starts it again, kill leaves it stopped, fault puts the agent
 * in FAULT.
 */
public abstract class Service {

    protected static final Logger logger = Logger.getLogger(Service.class.getName());

    protected final ConfigService config;
    protected final JSONObject json;
    protected final StorageManager storageManager;
    private volatile boolean stopped = false;

    protected Service(ConfigService config, StorageManager storageManager) throws ConfigurationException {
        if (!(config instanceof JsonConfigService)) {
            throw new ConfigurationException("service configuration without its JSON: " + config);
        }
        this.config = config;
        this.json = ((JsonConfigService) config).getJson();
        this.storageManager = storageManager;
    }

    /**
     * The value of a key the kind needs; a ConfigurationException when it is missing.
     */
    protected String required(String key) throws ConfigurationException {
        String value = json.optString(key, "");
        if (value.isEmpty()) {
            throw new ConfigurationException(config.getServiceType() + " service without " + key);
        }
        return value;
    }

    /**
     * The enviroments of the configuration, in their order.
     */
    protected Map<String, String> enviroments() {
        Map<String, String> result = new LinkedHashMap<>();
        JSONArray array = json.optJSONArray(StaticFields.CONFIGURATION_ENVIROMENTS_JSON_FIELD);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject variable = array.getJSONObject(i);
            result.put(variable.getString(StaticFields.CONFIGURATION_ENVIROMENT_VARIABLE_NAME_JSON_FIELD),
                    variable.optString(StaticFields.CONFIGURATION_ENVIROMENT_VALUE_JSON_FIELD));
        }
        return result;
    }

    public ConfigService getConfig() {
        return config;
    }

    public boolean isStopped() {
        return stopped;
    }

    protected abstract void doStart() throws Exception;

    /**
     * Ends what doStart began.
     */
    protected abstract void doStop();

    /**
     * Runs the destroy step of the kind; returns its result, or null where the kind has none.
     */
    protected String destroy() {
        return null;
    }

    void start() {
        try {
            doStart();
            report(config.getStatusReportedProperties(), "running");
        } catch (Exception e) {
            failed(e.getMessage());
        }
    }

    /**
     * Applies the fault-behaviour of the service, unless it was stopped.
     */
    protected synchronized void failed(String reason) {
        if (stopped) {
            return;
        }
        logger.warning("service " + config + " failed: " + reason);
        report(config.getFaultReportedProperties(), reason);
        report(config.getStatusReportedProperties(), "fault " + reason);
        doStop();
        StaticFields.FaultBehaviour behaviour = config.getFaultBehaviour();
        if (behaviour == StaticFields.FaultBehaviour.RESTART) {
            new Thread(() -> {
                try {
                    Thread.sleep(StaticFields.DELAY_BEFORE_STARTING_SECONDS * 1000L);
                } catch (InterruptedException e) {
                    return;
                }
                if (!stopped) {
                    logger.info("restarting service " + config);
                    start();
                }
            }, "restart-" + config.getConfigCheckSum()).start();
        } else if (behaviour == StaticFields.FaultBehaviour.FAULT) {
            AgentControllerApp.getAgent().setState(AgentControl.AgentState.FAULT);
        } else {
            stopped = true;
        }
    }

    /**
     * Stops the service and runs its destroy step; a second call does nothing.
     */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        doStop();
        String destroyResult = destroy();
        if (destroyResult != null) {
            report(config.getDestroyReportedProperties(), destroyResult);
        }
        report(config.getStatusReportedProperties(), "stopped");
        logger.info("service " + config + " stopped");
    }

    protected void report(ReportedPropertyConfiguration property, String value) {
        ServiceUtils.report(property, value);
    }
}
