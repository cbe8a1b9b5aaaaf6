/*
 * Creates services from JSON through ServiceUtils.createFromConfig and checks their side effects.
 * These include files in per-service folders, calls logged by a docker stub, traffic through an
 * SSH tunnel, fault handling, cron reruns, stateless folders, file-backed properties and
 * configuration errors. The class shares one idle agent, whose data directory holds a folder per
 * service named by its configuration checksum, and a stub master that receives reported values
 * through a manager installed once in ServiceUtils. Services start when created, so tests poll for
 * results and then stop them.
 */
package net.garsator.agent.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.naming.ConfigurationException;

import net.garsator.agent.AgentControl;
import net.garsator.agent.AgentControl.AgentState;
import net.garsator.agent.TestAgent;
import net.garsator.agent.configuration.JsonConfigService;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.agent.report.ReportedPropertiesManager;
import net.garsator.agent.storage.StorageManager;
import net.garsator.stubs.MasterServer;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServiceUtilsTest {

    @TempDir
    static Path dir;
    private static AgentControl agent;
    private static MasterServer master;
    private final StorageManager storage = new StorageManager();

    @BeforeAll
    static void startAgent() throws Exception {
        agent = TestAgent.idle(dir);
        master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("none.json").toFile(), "s", null);
        // All delays and limits are zero, so reported values are not held back before posting.
        ServiceUtils.setReportedPropertiesManager(new ReportedPropertiesManager(
                List.of("http://localhost:" + master.startHttp(0) + "/properties"), 0, 0, 0, 0, 0));
    }

    @AfterAll
    static void stopAgent() throws Exception {
        AgentControllerApp.resetSingleTon();
        master.stop();
    }

    private Service create(String json) throws ConfigurationException {
        return ServiceUtils.createFromConfig(new JsonConfigService(new JSONObject(json)), storage);
    }

    private static File folder(Service service) {
        // A service folder is named by the full checksum of its configuration.
        return dir.resolve("data/services/" + service.getConfig().getConfigCheckSum()).toFile();
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file reads as "", so await conditions can poll before the
            // file exists.
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    void posixPreparesRunsInItsFolderThenStopsAndDestroys() throws Exception {
        Service service = create("{'type':'posix','prepare-command':'echo prepared > p.txt',"
                + "'run-command':'echo $GREETING > run.txt; exec sleep 60','destroy-command':'echo gone > d.txt',"
                + "'stop-timeout-seconds':5,'enviroments':[{'variable':'GREETING','value':'hello'}]}");
        File folder = folder(service);
        TestAgent.await(() -> read(new File(folder, "run.txt")).equals("hello\n"), 10);
        // prepare-command has finished by the time the run output exists.
        assertEquals("prepared\n", read(new File(folder, "p.txt")));
        service.stop();
        // d.txt is read right after stop, so stop returns only once destroy-command has run.
        assertEquals("gone\n", read(new File(folder, "d.txt")));
        assertTrue(service.isStopped());
    }

    @Test
    void dockerRunsNamedContainerWithItsMapsAndStopRemovesIt() throws Exception {
        // The docker stub logs each invocation to calls.log; deleting the log first leaves only
        // this test's calls.
        String stubDir = System.getenv().getOrDefault("DOCKER_STUB_DIR", "/tmp/docker-stub");
        new File(stubDir, "calls.log").delete();
        Service service = create("{'type':'docker','docker-image':'busybox','run-privileged':true,"
                + "'docker-registry':'registry.local','docker-registry-username':'u','docker-registry-password':'p',"
                + "'port-map':[{'host-port':8081,'container-port':80}],"
                + "'device-map':[{'host-device':'/dev/null','container-device':'/dev/x'}],"
                + "'enviroments':[{'variable':'A','value':'1'}],"
                + "'volumes':[{'volume-name':'data','volume-mount-path':'/data'}]}");
        // The container name is "garsator-" followed by the first 16 characters of the checksum.
        String name = "garsator-" + service.getConfig().getConfigCheckSum().substring(0, 16);
        String calls = read(new File(stubDir, "calls.log"));
        assertTrue(calls.contains("login --username u --password-stdin registry.local\n"));
        // The flags must appear in this order: name, ports, devices, environment, volume under
        // data/volumes, privileged, then the image.
        assertTrue(calls.contains("run -d --name " + name + " -p 8081:80 --device /dev/null:/dev/x -e A=1 -v "
                + dir.resolve("data/volumes/data") + ":/data --privileged busybox\n"), calls);
        service.stop();
        assertTrue(read(new File(stubDir, "calls.log")).contains("rm -f " + name + "\n"));
        // The stub keeps a file per live container, which rm -f removes.
        assertTrue(!new File(stubDir, "containers/" + name).exists());
    }

    @Test
    void sshConnectsWithPasswordAndCarriesLeftTunnel() throws Exception {
        // An embedded SSH server on loopback that accepts only user op with password pw and allows
        // forwarding.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, password, session) -> "op".equals(user) && "pw".equals(password));
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
        try (ServerSocket echo = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
                ServerSocket free = new ServerSocket(0)) {
            int localPort = free.getLocalPort();
            free.close();
            new Thread(() -> {
                try (Socket s = echo.accept()) {
                    // The echo thread returns exactly the four bytes the client sends.
                    s.getOutputStream().write(s.getInputStream().readNBytes(4));
                } catch (Exception e) {
                    // the test fails on its side
                }
            }).start();
            // The left tunnel forwards localPort through the SSH session to the echo server.
            Service service = create("{'type':'ssh','remote-endpoint':'127.0.0.1','remote-port':" + sshd.getPort()
                    + ",'remote-username':'op','remote-password':'pw','left-tunnels':[{'local-host':'127.0.0.1',"
                    + "'local-port':" + localPort + ",'remote-host':'127.0.0.1','remote-port':" + echo.getLocalPort()
                    + "}]}");
            try (Socket client = new Socket("127.0.0.1", localPort)) {
                client.getOutputStream().write("ping".getBytes(StandardCharsets.UTF_8));
                InputStream in = client.getInputStream();
                // Getting "ping" back proves the bytes crossed the tunnel.
                assertEquals("ping", new String(in.readNBytes(4), StandardCharsets.UTF_8));
            }
            // One session while the service runs; stop must close it.
            assertEquals(1, sshd.getActiveSessions().size());
            service.stop();
            TestAgent.await(() -> sshd.getActiveSessions().isEmpty(), 5);
        } finally {
            sshd.stop();
        }
    }

    @Test
    void failingRunCommandAppliesEachFaultBehaviour() throws Exception {
        // prepare-command appends one "x" line per attempt and run-command always exits 3, so
        // every attempt fails.
        String failing = "{'type':'posix','prepare-command':'echo x >> count.txt','run-command':'exit 3',"
                + "'status-remote-property':{'report-properties-id':'s'},'fault-behaviour':";
        Service restart = create(failing + "'restart'}");
        Service kill = create(failing + "'kill'}");
        // Six or more characters means at least three "x\n" lines, so "restart" reran prepare at
        // least three times.
        TestAgent.await(() -> read(new File(folder(restart), "count.txt")).length() >= 6, 10);
        assertTrue(kill.isStopped());
        // "kill" stops the service after one attempt.
        assertEquals("x\n", read(new File(folder(kill), "count.txt")));
        restart.stop();

        Service fault = create(failing + "'fault'}");
        // "fault" sets the agent to FAULT but leaves the service not stopped; the state is set
        // back to INIT so later tests are unaffected.
        TestAgent.await(() -> agent.getState() == AgentState.FAULT, 5);
        assertTrue(!fault.isStopped());
        agent.setState(AgentState.INIT);
    }

    @Test
    void scheduledPosixRunsAgainAfterItsFirstRunEnds() throws Exception {
        Service service = create("{'type':'posix','cronjob-definition':'* * * * *','run-command':'echo x >> runs.txt',"
                + "'status-remote-property':{'report-properties-id':'cron'}}");
        // With the every-minute schedule, 130 s covers two minute boundaries, enough for a second
        // run after the first ends.
        TestAgent.await(() -> read(new File(folder(service), "runs.txt")).equals("x\nx\n"), 130);
        assertTrue(TestAgent.values(master, "cron").contains("exit code 0"));
        service.stop();
    }

    @Test
    void statelessServiceFindsItsFolderEmptyOnANewStart() throws Exception {
        // The service is stateless, and its run lists the folder contents into "list".
        String json = "{'type':'posix','stateless':true,'run-command':'ls -A > list; exec sleep 60'}";
        File folder = storage.getServiceDirectory(new JsonConfigService(new JSONObject(json)).getConfigCheckSum());
        // A file left by an earlier run is planted before the service is created.
        Files.writeString(new File(folder, "left").toPath(), "by the last run");
        Service service = create(json);
        File list = new File(folder, "list");
        TestAgent.await(() -> list.length() > 0, 5);
        // The shell creates "list" before ls runs, so "list" alone means the planted file was
        // removed.
        assertEquals("list\n", read(list));
        service.stop();
    }

    @Test
    void fileOfTheServiceArrivesAsItsPropertyWhenItChanges() throws Exception {
        // f changes after 1 s and again after 3 s.
        Service service = create("{'type':'posix','run-command':'sleep 1; echo v1 > f; sleep 2; echo v2 > f; exec sleep 60',"
                + "'remoted_properties_on_file':[{'report-properties-id':'file','service-relative-path':'f'}]}");
        // Exactly these two values in order, so each change is reported once.
        TestAgent.await(() -> TestAgent.values(master, "file").equals(List.of("v1\n", "v2\n")), 10);
        service.stop();
    }

    @Test
    void missingKeysOfEachKindAndABadCronDefinitionThrow() {
        for (String kind : new String[] { "posix", "docker", "ssh" }) {
            // Only remote-username is given, so every kind is missing required keys, and the
            // message names the kind in upper case.
            ConfigurationException e = assertThrows(ConfigurationException.class,
                    () -> create("{'type':'" + kind + "','remote-username':'u'}"));
            assertTrue(e.getMessage().contains(kind.toUpperCase() + " service without"), e.getMessage());
        }
        assertThrows(ConfigurationException.class,
                () -> create("{'type':'posix','run-command':'true','cronjob-definition':'61 * * * *'}"));
    }
}
