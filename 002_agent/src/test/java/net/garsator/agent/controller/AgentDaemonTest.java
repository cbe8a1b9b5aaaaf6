package net.garsator.agent.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.garsator.agent.AgentControl;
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
    private static int version = 0;
    private AgentControl agent;

    @BeforeAll
    static void startMaster() throws Exception {
        master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("config.json").toFile(), null);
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
        Thread.sleep(1500);
    }

    /**
     * A new configuration on the master, served from base, with a volume named after its version.
     */
    private static void writeConfig(String base, String faultBehaviour) throws Exception {
        version++;
        JSONObject service = new JSONObject().put("type", "posix").put("run-command", "sleep 60")
                .put("prepare-command", "true")
                .put("setup-remote-property", new JSONObject().put("report-properties-id", "setup"))
                .put("status-remote-property", new JSONObject().put("report-properties-id", "status"));
        JSONObject config = new JSONObject().put("version", version).put("update-delay-seconds", 1)
                .put("fault-behaviour", faultBehaviour)
                .put("remote-config-endpoints", new JSONArray().put(base + "/config/<!serial-name!>"))
                .put("remote-reported-properties-endpoints", new JSONArray().put(base + "/properties"))
                .put("volumes", new JSONArray().put(new JSONObject().put("volume-name", "v" + version)))
                .put("services", new JSONArray().put(new JSONObject().put("type", "docker"))
                        .put(service.put("execution-order", version)));
        File file = dir.resolve("config.json").toFile();
        Files.writeString(file.toPath(), config.toString());
        file.setLastModified(System.currentTimeMillis() + version * 1000L);
    }

    private static boolean volume(int number) {
        return dir.resolve("data/volumes/v" + number).toFile().isDirectory();
    }

    private boolean reported(String id, String value) {
        return master.getReportedProperties().stream().flatMap(m -> m.getJSONArray("properties").toList().stream())
                .anyMatch(p -> p.toString().contains("report-properties-id=" + id + ",")
                        && p.toString().contains("value=" + value + ","));
    }

    @Test
    void registersOverHttpsFollowsChangesWipesAndRestarts() throws Exception {
        writeConfig(https, "restart");
        JSONObject local = new JSONObject().put("serial-name", "dev-1").put("registration-provider",
                "none://x," + http + "/missing,http://localhost:1/register," + http + "/register");
        agent = TestAgent.start(dir, local);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
        KeystoreFile keystore = agent.getKeystoreFile();
        assertEquals(List.of("agent-alias", "agent-crt-alias", "ca"),
                keystore.listCertificate().stream().sorted().toList());
        assertTrue(volume(version));
        TestAgent.await(() -> reported("setup", "exit code 0") && reported("status", "running"), 10);

        writeConfig(https, "restart");
        TestAgent.await(() -> volume(version), 10);

        File marker = dir.resolve("data/marker").toFile();
        assertTrue(marker.createNewFile());
        agent.setState(AgentState.WIPE);
        TestAgent.await(() -> !marker.exists(), 10);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING && volume(version), 30);
        assertTrue(agent.getKeystoreFile().check("agent-alias"));

        killAgent();
        agent = TestAgent.start(dir, local);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
    }

    @Test
    void faultBehavioursRestartStopServicesOrKill() throws Exception {
        writeConfig(http, "restart");
        agent = TestAgent.start(dir,
                new JSONObject().put("serial-name", "dev-2").put("registration-provider", http + "/register"));
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 30);
        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> agent.getState() != AgentState.FAULT, 5);
        TestAgent.await(() -> agent.getState() == AgentState.RUNNING, 10);

        writeConfig(http, "fault");
        TestAgent.await(() -> volume(version), 10);
        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> reported("status", "stopped"), 10);
        writeConfig(http, "kill");
        long modified = dir.resolve("config.json").toFile().lastModified();
        ConfigurationManager configuration = (ConfigurationManager) agent.getConfigurationManager();
        TestAgent.await(() -> configuration.getLastModified() == modified, 10);
        assertEquals(AgentState.FAULT, agent.getState());

        agent.setState(AgentState.FAULT);
        TestAgent.await(() -> agent.getState() == AgentState.KILLED, 5);
    }

    @Test
    void failingRegistrationEndpointsKeepTheAgentInInit() throws Exception {
        agent = TestAgent.start(dir.resolve("init"), new JSONObject().put("serial-name", "dev-3").put("registration-provider",
                "none://x," + http + "/missing,http://localhost:1/register"));
        Thread.sleep(3500);
        assertEquals(AgentState.INIT, agent.getState());
        assertTrue(agent.getKeystoreFile().check("agent-crt-alias"));
    }
}
