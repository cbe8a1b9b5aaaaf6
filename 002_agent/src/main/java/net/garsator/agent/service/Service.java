package net.garsator.agent.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.naming.ConfigurationException;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import net.garsator.agent.AgentControl;
import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.configuration.JsonConfigService;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.agent.storage.StorageManager;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A running service of the configuration. When it fails, or ends while it is not stopped, its own
 * fault-behaviour applies: restart starts it again, kill leaves it stopped, fault puts the agent
 * in FAULT. With a cronjob-definition, the run step runs at each of its times instead of once.
 */
public abstract class Service {

    protected static final Logger logger = Logger.getLogger(Service.class.getName());
    private static final long FILE_CHECK_MS = 1000;

    protected final ConfigService config;
    protected final JSONObject json;
    protected final StorageManager storageManager;
    private final ExecutionTime schedule;
    private volatile boolean stopped = false;
    private Thread fileWatcher = null;

    protected Service(ConfigService config, StorageManager storageManager) throws ConfigurationException {
        if (!(config instanceof JsonConfigService)) {
            throw new ConfigurationException("service configuration without its JSON: " + config);
        }
        this.config = config;
        this.json = ((JsonConfigService) config).getJson();
        this.storageManager = storageManager;
        try {
            schedule = config.getScheduler() == null ? null : ExecutionTime.forCron(
                    new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX)).parse(config.getScheduler()));
        } catch (IllegalArgumentException e) {
            throw new ConfigurationException("bad " + StaticFields.CONFIGURATION_SCHEDULER_JSON_FIELD + " ["
                    + config.getScheduler() + "]: " + e.getMessage());
        }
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
        watchFiles();
        if (schedule == null) {
            run();
        } else {
            scheduleNextRun();
        }
    }

    /**
     * The run step; a stateless service starts from an empty working folder.
     */
    private void run() {
        try {
            if (config.isStateless()) {
                FileUtils.cleanDirectory(storageManager.getServiceDirectory(config.getConfigCheckSum()));
            }
            doStart();
            report(config.getStatusReportedProperties(), "running");
        } catch (Exception e) {
            failed(e.getMessage());
        }
    }

    private void scheduleNextRun() {
        schedule.timeToNextExecution(ZonedDateTime.now()).ifPresentOrElse(
                wait -> later(wait.toMillis(), "schedule", this::run),
                () -> logger.severe("no next time in " + config.getScheduler() + " for service " + config));
    }

    /**
     * Runs step on a thread of its own after delayMs, unless the service is stopped by then.
     */
    private void later(long delayMs, String name, Runnable step) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            if (!stopped) {
                step.run();
            }
        }, name + "-" + config.getConfigCheckSum());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Until the service stops, reports the content of each remoted_properties_on_file file of its
     * working folder whenever it changes; a missing file reports nothing.
     */
    private synchronized void watchFiles() {
        if (fileWatcher != null || config.getReportedPropertiesOnFile().isEmpty()) {
            return;
        }
        fileWatcher = new Thread(() -> {
            Map<String, String> reported = new HashMap<>();
            while (!stopped) {
                for (Map.Entry<String, ? extends ReportedPropertyConfiguration> file : config.getReportedPropertiesOnFile()
                        .entrySet()) {
                    try {
                        Path path = storageManager.getServiceDirectory(config.getConfigCheckSum()).toPath()
                                .resolve(file.getKey());
                        String content = Files.isRegularFile(path) ? Files.readString(path) : null;
                        if (content != null && !content.equals(reported.put(file.getKey(), content))) {
                            report(file.getValue(), content);
                        }
                    } catch (IOException e) {
                        logger.warning("reading " + file.getKey() + " of service " + config + " failed: " + e);
                    }
                }
                try {
                    Thread.sleep(FILE_CHECK_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "files-" + config.getConfigCheckSum());
        fileWatcher.setDaemon(true);
        fileWatcher.start();
    }

    /**
     * The run step ended by itself with exitCode. A scheduled run that ended with 0 reports it and
     * waits for its next time; any other end applies the fault-behaviour.
     */
    protected synchronized void ended(int exitCode) {
        if (schedule == null || exitCode != 0) {
            failed("exit code " + exitCode);
        } else if (!stopped) {
            doStop();
            report(config.getStatusReportedProperties(), "exit code 0");
            scheduleNextRun();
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
            later(StaticFields.DELAY_BEFORE_STARTING_SECONDS * 1000L, "restart", () -> {
                logger.info("restarting service " + config);
                start();
            });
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
