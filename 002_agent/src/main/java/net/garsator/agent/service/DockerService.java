/*
 * Runs a configured container through the docker command line. doStart logs in to a registry when
 * a username is set, then builds one docker run argument list from the JSON: ports, devices,
 * environment, volumes, the privileged flag and the image. It then starts docker wait on the
 * container, so the exit of that wait process becomes the service's end. The waiter field is
 * shared between doStart's exit callback and doStop; doStop clears it before removing the
 * container. Every other docker call goes through the docker helper, which bounds it by a timeout
 * and turns a non-zero exit into an IOException.
 */
package net.garsator.agent.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.naming.ConfigurationException;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.ConfigService;
import net.garsator.agent.storage.StorageManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Docker service run through the docker command: login when registry credentials are given,
 * then a detached container named after the checksum, followed by docker wait; stopping removes
 * the container.
 */
public class DockerService extends Service {

    private final String image;
    private final String containerName;
    /**
     * The docker wait process of the current run. It is volatile because the exit callback thread
     * reads it while doStop clears it.
     */
    private volatile Process waiter = null;

    DockerService(ConfigService config, StorageManager storageManager) throws ConfigurationException {
        super(config, storageManager);
        image = required(StaticFields.CONFIGURATION_DOCKER_IMAGES_JSON_FIELD);
        // Built from the first 16 characters of the configuration checksum, so doStop and a
        // restart address the same container. substring throws when the checksum is shorter than
        // 16 characters.
        containerName = "garsator-" + config.getConfigCheckSum().substring(0, 16);
    }

    /**
     * Runs docker with args, giving input on its standard input; returns its output, or throws
     * when it fails.
     */
    private String docker(List<String> args, String input, int timeoutSeconds) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("docker");
        command.addAll(args);
        // Merging stderr into stdout puts docker's diagnostics into both the returned output and
        // the failure message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Standard input is closed even when there is no input, so a command reading stdin sees
        // end of file instead of blocking.
        try (OutputStream in = process.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A timeout of zero or less means waiting up to Integer.MAX_VALUE seconds, in effect
        // without limit.
        if (!process.waitFor(timeoutSeconds > 0 ? timeoutSeconds : Integer.MAX_VALUE, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("docker " + args.get(0) + " timed out");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (process.exitValue() != 0) {
            throw new IOException("docker " + args.get(0) + " exit code " + process.exitValue() + ": " + output);
        }
        return output;
    }

    /**
     * Appends the flag and left:right for each object of the JSON array at arrayKey; a missing
     * array adds nothing. Example: flag -p with host port 8080 and container port 80 adds -p
     * 8080:80.
     */
    private void pairs(List<String> args, String flag, String arrayKey, String leftKey, String rightKey) {
        JSONArray array = json.optJSONArray(arrayKey);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject pair = array.getJSONObject(i);
            args.add(flag);
            args.add(pair.get(leftKey) + ":" + pair.get(rightKey));
        }
    }

    @Override
    protected void doStart() throws Exception {
        String registry = json.optString(StaticFields.CONFIGURATION_DOCKER_REGISTRY_JSON_FIELD, "");
        String username = json.optString(StaticFields.CONFIGURATION_DOCKER_REGISTRY_USERNAME_JSON_FIELD, "");
        if (!username.isEmpty()) {
            // With --password-stdin the password reaches docker through the helper's input, not
            // the argument list. Without a registry, docker logs in to its default registry.
            List<String> login = new ArrayList<>(List.of("login", "--username", username, "--password-stdin"));
            if (!registry.isEmpty()) {
                login.add(registry);
            }
            docker(login,
                    json.optString(StaticFields.CONFIGURATION_DOCKER_REGISTRY_PASSWORD_JSON_FIELD), config.getStartTimeoutSeconds());
        }
        // -d makes docker run return at once and print the new container's id, which is then
        // reported as the setup value.
        List<String> args = new ArrayList<>(List.of("run", "-d", "--name", containerName));
        pairs(args, "-p", StaticFields.CONFIGURATION_PORT_MAP_JSON_FIELD,
                StaticFields.CONFIGURATION_PORT_MAP_HOST_PORT_JSON_FIELD,
                StaticFields.CONFIGURATION_PORT_MAP_CONTAINER_PORT_JSON_FIELD);
        pairs(args, "--device", StaticFields.CONFIGURATION_DEVICE_MAP_JSON_FIELD,
                StaticFields.CONFIGURATION_DEVICE_MAP_HOST_DEVICE_JSON_FIELD,
                StaticFields.CONFIGURATION_DEVICE_MAP_CONTAINER_DEVICE_JSON_FIELD);
        for (Map.Entry<String, String> variable : enviroments().entrySet()) {
            args.add("-e");
            args.add(variable.getKey() + "=" + variable.getValue());
        }
        JSONArray volumes = json.optJSONArray(StaticFields.CONFIGURATION_VOLUMES_JSON_FIELD);
        for (int i = 0; volumes != null && i < volumes.length(); i++) {
            JSONObject volume = volumes.getJSONObject(i);
            args.add("-v");
            // Each volume is mounted from its folder under the data directory; getVolumeDirectory
            // creates that folder when it is absent.
            args.add(storageManager.getVolumeDirectory(volume.getString(StaticFields.CONFIGURATION_VOLUME_NAME_JSON_FIELD))
                    .getAbsolutePath() + ":" + volume.getString(StaticFields.CONFIGURATION_VOLUME_MOUNT_PATH_FIELD));
        }
        if (json.optBoolean(StaticFields.CONFIGURATION_RUN_PRIVILEGED_JSON_FIELD)) {
            args.add("--privileged");
        }
        // The image must come last, because docker run treats anything after it as the container's
        // command.
        args.add(image);
        String containerId = docker(args, null, config.getStartTimeoutSeconds());
        report(config.getSetupReportedProperties(), "container " + containerId);
        // docker wait blocks until the container stops and then prints its exit code, so this
        // process's exit marks the container's end.
        Process started = new ProcessBuilder("docker", "wait", containerName).redirectErrorStream(true).start();
        waiter = started;
        started.onExit().thenAccept(ended -> {
            // Acts only while waiter still holds this very process. doStop clears it, so a wait
            // that ends because of a stop is ignored.
            if (waiter == ended) {
                ended(exitCode(ended));
            }
        });
    }

    /**
     * The container's exit code that docker wait printed, or -1 when it printed none.
     */
    private static int exitCode(Process wait) {
        try {
            // Example: a printed 137 gives 137, while empty or non-numeric output fails parsing
            // and gives -1.
            return Integer.parseInt(new String(wait.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }

    @Override
    protected void doStop() {
        Process running = waiter;
        // Clearing waiter before rm -f keeps the wait process, which the removal makes return,
        // from calling ended.
        waiter = null;
        try {
            // rm -f stops and removes the container in one call; a failure is only logged, so stop
            // goes on.
            docker(List.of("rm", "-f", containerName), null, config.getStopTimeoutSeconds());
        } catch (IOException | InterruptedException e) {
            logger.warning("removing container " + containerName + " failed: " + e);
        }
        if (running != null) {
            // Ends the docker wait process in case the removal did not already make it return.
            running.destroy();
        }
    }
}
