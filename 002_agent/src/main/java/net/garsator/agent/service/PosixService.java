/*
 * Runs a shell command as the service. An optional prepare command first runs to its end, and a
 * non-zero exit fails the start; then the run command starts and its exit is passed to ended.
 * Every step runs via sh -c in the service's working folder with the configured environment, and
 * all output is appended to one log file per checksum. The process field links doStart's exit
 * callback and doStop, which clears it first so that a deliberate stop is not reported as an end.
 */
package net.garsator.agent.service;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.naming.ConfigurationException;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.storage.StorageManager;

/**
 * A POSIX service: prepare-command, then run-command as a process in its working
 * folder services/&lt;checksum&gt; with the enviroments set; stopping ends the process and runs
 * destroy-command. The output goes to logs/&lt;checksum&gt;.log.
 */
public class PosixService extends Service {

    private final String runCommand;
    /**
     * Volatile because the exit callback thread reads it while doStop clears it.
     */
    private volatile Process process = null;

    PosixService(ConfigService config, StorageManager storageManager) throws ConfigurationException {
        super(config, storageManager);
        runCommand = required(StaticFields.CONFIGURATION_POSIX_RUN_COMMAND_JSON_FIELD);
    }

    private ProcessBuilder builder(String command) throws IOException {
        // sh -c lets the configured command use shell syntax. appendTo keeps the output of earlier
        // steps and earlier runs in the same log file.
        ProcessBuilder builder = new ProcessBuilder("sh", "-c", command)
                .directory(storageManager.getServiceDirectory(config.getConfigCheckSum()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(
                        new File(storageManager.getLogDirectory(), config.getConfigCheckSum() + ".log")));
        // The configured variables are added on top of the environment inherited from the agent,
        // replacing any with the same name.
        builder.environment().putAll(enviroments());
        return builder;
    }

    /**
     * Runs a step to its end within timeoutSeconds; returns its exit code.
     */
    private int runStep(String command, int timeoutSeconds) throws IOException, InterruptedException {
        Process step = builder(command).start();
        if (!step.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            // A step that outlives its timeout is ended with no grace period, and the caller gets
            // an IOException.
            end(step, 0);
            throw new IOException("timeout after " + timeoutSeconds + " s running " + command);
        }
        return step.exitValue();
    }

    /**
     * Asks the descendants and then the process to end. If the process has not exited within
     * timeoutSeconds, all of them are killed forcibly. Descendants are collected while the parent
     * still lives, because they cannot be found through it once it has exited.
     */
    private static void end(Process target, int timeoutSeconds) {
        target.descendants().forEach(ProcessHandle::destroy);
        target.destroy();
        try {
            if (!target.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                target.descendants().forEach(ProcessHandle::destroyForcibly);
                target.destroyForcibly().waitFor();
            }
        } catch (InterruptedException e) {
            // When interrupted while waiting, the process is killed without waiting further.
            target.destroyForcibly();
        }
    }

    @Override
    protected void doStart() throws Exception {
        String prepare = json.optString(StaticFields.CONFIGURATION_POSIX_PREPARE_COMMAND_JSON_FIELD, "");
        if (!prepare.isEmpty()) {
            // The prepare step is bounded by the setup timeout, and its exit code is reported even
            // when it is non-zero.
            int exitCode = runStep(prepare, config.getSetupTimeoutSeconds());
            report(config.getSetupReportedProperties(), "exit code " + exitCode);
            if (exitCode != 0) {
                throw new IOException("prepare-command exit code " + exitCode);
            }
        }
        Process started = builder(runCommand).start();
        process = started;
        logger.info("service " + config + " running as process " + started.pid());
        started.onExit().thenAccept(ended -> {
            // Only the process still held in the field reports its end; after doStop the field is
            // null and the exit is ignored.
            if (process == ended) {
                ended(ended.exitValue());
            }
        });
    }

    @Override
    protected void doStop() {
        Process running = process;
        // Cleared before ending the process so that the exit callback sees a different value and
        // does not call ended.
        process = null;
        if (running != null) {
            end(running, config.getStopTimeoutSeconds());
        }
    }

    @Override
    protected String destroy() {
        String command = json.optString(StaticFields.CONFIGURATION_POSIX_DESTROY_COMMAND_JSON_FIELD, "");
        if (command.isEmpty()) {
            // Without a destroy-command, stop reports no destroy result.
            return null;
        }
        try {
            // A failure to run the step is logged and returned as text instead of being thrown.
            return "exit code " + runStep(command, config.getStopTimeoutSeconds());
        } catch (IOException | InterruptedException e) {
            logger.warning("destroy-command of " + config + " failed: " + e);
            return "failed " + e.getMessage();
        }
    }
}
