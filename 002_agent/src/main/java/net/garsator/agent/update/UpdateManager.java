package net.garsator.agent.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.HttpProvider;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.utils.LogUtils;
import net.garsator.utils.StaticUtils;

/**
 * Replaces the jar the agent runs from with the one named by update-java-jar-url, and starts the
 * agent again with the same arguments.
 */
public class UpdateManager {

    private static final Logger logger = Logger.getLogger(UpdateManager.class.getName());

    /**
     * The jar the agent runs from, or null when it does not run from a jar.
     */
    public static File runningJar() {
        try {
            File location = new File(
                    UpdateManager.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return location.isFile() && location.getName().endsWith(".jar") ? location : null;
        } catch (URISyntaxException | RuntimeException e) {
            return null;
        }
    }

    private static File newJar(File jar) {
        return new File(jar.getPath() + ".new");
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = HttpProvider.open(AgentControllerApp.getAgent(), url, true);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(url + " answered " + connection.getResponseCode());
        }
        return connection;
    }

    /**
     * True when url names a jar that differs from the running one, whose checksum is given.
     */
    public boolean checkUpdateNeed(String url, String runningChecksum) {
        if (url == null || url.isEmpty() || runningChecksum == null) {
            return false;
        }
        try (InputStream in = open(url).getInputStream()) {
            String remoteChecksum = StaticUtils.checksum(in.readAllBytes());
            logger.fine("jar at " + url + " has checksum " + remoteChecksum + ", running " + runningChecksum);
            return !runningChecksum.equals(remoteChecksum);
        } catch (IOException e) {
            logger.warning("update check at " + url + " failed: " + e);
            return false;
        }
    }

    /**
     * Downloads the jar next to the running one; true once it is whole.
     */
    public boolean downloadNewVersion(String url, String checksum) {
        File jar = runningJar();
        if (jar == null || url == null) {
            logger.severe("no running jar or no url to update from");
            return false;
        }
        File target = newJar(jar);
        try {
            HttpURLConnection connection = open(url);
            long expected = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (expected >= 0 && target.length() != expected) {
                throw new IOException("downloaded " + target.length() + " of " + expected + " bytes");
            }
            logger.info("new version downloaded in " + target);
            return true;
        } catch (IOException e) {
            logger.severe("download of " + url + " failed: "
                    + LogUtils.stackTraceToString(e, StaticFields.NUMBER_OF_LINE_STACKTRACE));
            target.delete();
            return false;
        }
    }

    /**
     * After delaySeconds, a process of its own moves the downloaded jar over the running one and
     * starts the agent again with the same arguments; it does not need this JVM to stay alive.
     */
    public void scheduleUpdate(int delaySeconds) throws IOException {
        File jar = runningJar();
        if (jar == null || !newJar(jar).isFile()) {
            throw new IOException("no downloaded version to install");
        }
        ProcessHandle.Info info = ProcessHandle.current().info();
        List<String> restart = new ArrayList<>();
        restart.add(info.command().orElse("java"));
        restart.addAll(List.of(info.arguments().orElse(new String[] { "-jar", jar.getPath() })));
        StringBuilder script = new StringBuilder("sleep " + delaySeconds + " && mv -f " + quote(newJar(jar).getPath())
                + " " + quote(jar.getPath()) + " && exec");
        for (String argument : restart) {
            script.append(' ').append(quote(argument));
        }
        File log = new File(new File(AgentControllerApp.getAgent().getBaseDirectory(), StaticFields.DIRECTORY_LOGS), "update.log");
        log.getParentFile().mkdirs();
        new ProcessBuilder("setsid", "sh", "-c", script.toString()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).redirectInput(new File("/dev/null")).start();
        logger.warning("agent update scheduled in " + delaySeconds + " s, output in " + log);
    }

    private static String quote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
