/*
 * Runs the whole agent against an in-process stub master that serves configuration, registration
 * and reported-property endpoints over both HTTP and HTTPS. The master and temporary directory are
 * shared by every test. Each test writes a new configuration with writeConfig, starts the agent
 * singleton through TestAgent, then polls for visible effects: agent state, volume directories,
 * values reaching the master, child processes and marker files. After each test the agent is set
 * to KILLED and given time to stop before the next one starts.
 */
package net.garsator.agent.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.garsator.agent.AgentControl;
import net.garsator.agent.GarsatorAgentApp;
import net.garsator.agent.AgentControl.AgentState;
import net.garsator.agent.TestAgent;
import net.garsator.agent.configuration.ConfigurationManager;
import net.garsator.agent.configuration.certificate.KeystoreFile;
import net.garsator.stubs.MasterServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentDaemonTest {

    @TempDir
    static Path dir;
    private static MasterServer master;
    private static String http;
    private static String https;
    /**
     * Grows with every writeConfig across all tests; its current value names the newest volume, so
     * a volume directory appearing shows the latest configuration was applied.
     */
    private static int version = 0;
    private AgentControl agent;

    @BeforeAll
    static void startMaster() throws Exception {
        // The third argument is the registration secret the agent must present; the first test
        // starts once with a different one on purpose.
        master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("config.json").toFile(), "s3cret", null);
        // Port 0 lets each listener pick a free port, which is then built into the base URLs.
        http = "http://localhost:" + master.startHttp(0);
        https = "https://localhost:" + master.startHttps(0);
    }

    @AfterAll
    static void stopMaster() throws Exception {
        AgentControllerApp.resetSingleTon();
        master.stop();
    }

    @AfterEach
    void killAgent() throws Exception {
        agent.setState(AgentState.KILLED);
        // The pause gives the killed agent time to wind down before the next test starts a new
        // singleton on the same directory.
        Thread.sleep(1500);
    }

    /**
     * A new configuration on the master, served from base, with a volume named after its version.
     */
    private static void writeConfig(String base, String faultBehaviour) throws Exception {
        version++;
        // The shell writes its own PID to "pid" and then execs sleep, so that PID belongs to the
        // long-running process; destroy-command leaves a "destroyed" file that the daemon test
        // looks for.
        JSONObject service = new JSONObject().put("type", "posix").put("run-command", "echo $$ > pid; exec sleep 60")
                .put("prepare-command", "true").put("destroy-command", "touch destroyed")
                .put("setup-remote-property", new JSONObject().put("report-properties-id", "setup"))
                .put("status-remote-property", new JSONObject().put("report-properties-id", "status"));
        // A one-second update delay makes the agent pick up each new configuration quickly.
        JSONObject config = new JSONObject().put("version", version).put("update-delay-seconds", 1)
                .put("fault-behaviour", faultBehaviour)
                .put("remote-config-endpoints", new JSONArray().put(base + "/config/<!serial-name!>"))
                .put("remote-reported-properties-endpoints", new JSONArray().put(base + "/properties"))
                .put("volumes", new JSONArray().put(new JSONObject().put("volume-name", "v" + version)))
                .put("services", new JSONArray().put(new JSONObject().put("type", "docker"))
                        .put(service.put("execution-order", version)));
        File file = dir.resolve("config.json").toFile();
        Files.writeString(file.toPath(), config.toString());
        // The timestamp is pushed version seconds ahead, so each write is newer than the last even
        // within one second; version 3 gives now + 3000 ms.
        file.setLastModified(System.currentTimeMillis() + version * 1000L);
    }

    private static boolean volume(int number) {
        // The agent makes data/volumes/<volume-name> for each configured volume.
        return dir.resolve("data/volumes/v" + number).toFile().isDirectory();
    }

    private static boolean reported(String id, String value) {
        return TestAgent.values(master, id).contains(value);
    }

    private static JSONObject local(String serial, String secret, String registration) {
        return new JSONObject().put("serial-name", serial).put("registration-secret", secret)
                .put("registration-provider", registration);
    }

    @Test
    void registersOverHttpsFollowsChangesWipesAndRestarts() throws Exception {
        writeConfig(https, "restart");
        // Providers are tried in order: an unsupported scheme, a path the master lacks, a closed
        // port 1, then the real endpoint; with the wrong secret even the last one refuses.
        JSONObject local = local("dev-1", "wrong",
                "none://x," + http + "/missing,http://localhost:1/register," + http + "/register");
        // A separate directory keeps this failed start away from the data directory used next.
        agent = TestAgent.start(dir.resolve("wrong"), local);
        Thread.sleep(2500);
        // After 2.5 s the agent is still in INIT, because no provider accepted it.
        assertEquals(AgentState.INIT, agent.getState());
        // Same provider list with the right secret, so the three failing providers are skipped
        // until the last one succeeds.
        agent = TestAgent.start(dir, local.put("registration-secret", "s3cret"));
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
        KeystoreFile keystore = agent.getKeystoreFile();
        assertEquals(List.of("agent-alias", "agent-crt-alias", "ca"),
                keystore.listCertificate().stream().sorted().toList());
        assertTrue(volume(version));
        // The setup command "true" is reported as "exit code 0", and the running service reports
        // "running".
        TestAgent.await(() -> reported("setup", "exit code 0") && reported("status", "running"), 10);

        // A second configuration is written; its new volume shows that the agent followed the
        // change.
        writeConfig(https, "restart");
        TestAgent.await(() -> volume(version), 10);

        // The marker sits inside the data directory, so its removal proves WIPE cleared it.
        File marker = dir.resolve("data/marker").toFile();
        assertTrue(marker.createNewFile());
        agent.setState(AgentState.WIPE);
        TestAgent.await(() -> !marker.exists(), 10);
        // After the wipe the agent registers again and reapplies the latest configuration, and a
        // fresh agent-alias certificate must exist.
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING && volume(version), 30);
        assertTrue(agent.getKeystoreFile().check("agent-alias"));

        killAgent();
        // Restarting on the existing data directory with the same local file must reach RUNNING
        // again.
        agent = TestAgent.start(dir, local);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
    }

    @Test
    void faultBehavioursRestartStopServicesOrKill() throws Exception {
        writeConfig(http, "restart");
        agent = TestAgent.start(dir, local("dev-2", "s3cret", http + "/register"));
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
        // Under "restart", a forced FAULT is left, the agent returns to RUNNING, and the posix
        // "sleep 60" process shows up among this JVM's descendants.
        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> agent.getState() != AgentState.FAULT, 5);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 10);
        TestAgent.await(() -> ProcessHandle.current().descendants()
                .anyMatch(p -> p.info().commandLine().orElse("").endsWith("sleep 60")), 10);

        // Under "fault", a forced FAULT stops the services, which report "stopped".
        writeConfig(http, "fault");
        TestAgent.await(() -> volume(version), 10);
        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> reported("status", "stopped"), 10);
        writeConfig(http, "kill");
        // The timestamp is read after the write; once the manager reports it as loaded, the agent
        // must still be in FAULT, so loading a configuration does not clear the fault.
        long modified = dir.resolve("config.json").toFile().lastModified();
        ConfigurationManager configuration = (ConfigurationManager) agent.getConfigurationManager();
        TestAgent.await(() -> configuration.getLastModified() == modified, 10);
        assertEquals(AgentState.FAULT, agent.getState());

        // Under "kill", FAULT leads to KILLED.
        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> agent.getState() == AgentState.KILLED, 5);
    }

    @Test
    void daemonEndsAfterItsServicesStop() throws Exception {
        writeConfig(http, "restart");
        agent = TestAgent.start(dir.resolve("daemon"), local("dev-3", "s3cret", http + "/register"));
        // Lets the "daemon" command return on its own thread instead of exiting the JVM.
        GarsatorAgentApp.disableSystemExit = true;
        Thread daemon = new Thread(() -> GarsatorAgentApp.runCommandAgent(new String[] { "daemon" }));
        daemon.start();
        File services = dir.resolve("daemon/data/services").toFile();
        // Waits until exactly one service folder exists and its pid file has content, meaning the
        // posix service has started.
        TestAgent.await(() -> services.list() != null && services.list().length == 1
                && new File(services.listFiles()[0], "pid").length() > 0, 30);
        File folder = services.listFiles()[0];
        long pid = Long.parseLong(Files.readString(new File(folder, "pid").toPath()).trim());
        // Interrupting the daemon thread ends it; once it joins, the service process must be gone
        // and its destroy-command must have run.
        daemon.interrupt();
        daemon.join();
        assertFalse(ProcessHandle.of(pid).isPresent());
        assertTrue(new File(folder, "destroyed").exists());
    }
}
