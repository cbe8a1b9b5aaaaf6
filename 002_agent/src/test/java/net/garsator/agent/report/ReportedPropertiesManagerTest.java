/*
 * Tests ReportedPropertiesManager against a stub master. Values queue while the endpoint is down,
 * are trimmed by each property's history, expiry and size limits, and are posted once the endpoint
 * comes up; the second test checks the minimum and maximum delay settings. An idle agent is
 * started once for the class, because posted messages carry its serial name.
 */
package net.garsator.agent.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import net.garsator.agent.TestAgent;
import net.garsator.agent.configuration.JsonReportedPropertyConfiguration;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.stubs.MasterServer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportedPropertiesManagerTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void startAgent() throws Exception {
        TestAgent.idle(dir);
    }

    @AfterAll
    static void stopAgent() throws Exception {
        AgentControllerApp.resetSingleTon();
    }

    /**
     * The arguments are the property id, history limit, expiry in milliseconds and message size
     * limit.
     */
    private static ReportedPropertyConfiguration property(String id, int history, long expireMs, int size) {
        return new JsonReportedPropertyConfiguration(new JSONObject().put("report-properties-id", id)
                .put("historical-number-limit", history).put("message-expire-limit", expireMs)
                .put("report-properties-message-size", size));
    }

    /**
     * The port is free when chosen and nothing listens on it yet, so posts fail until the master
     * starts there.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    void valuesWaitForTheEndpointWithinHistoryAndExpiryThenArriveInBoundedMessages() throws Exception {
        int port = freePort();
        // The assertions below tie these arguments together: at most 2 properties per message,
        // starting-date 1234, and progressive numbers starting at 7.
        ReportedPropertiesManager manager = new ReportedPropertiesManager(
                List.of("http://localhost:" + port + "/properties"), 0, 0, 2, 1234L, 7);
        ReportedPropertyConfiguration kept = property("kept", 3, 60000, 4);
        // A history limit of 3 keeps only the last three of five values, and a size of 4 cuts
        // "three" to "thre".
        for (String value : new String[] { "one", "two", "three", "four", "five" }) {
            manager.report(kept, value);
        }
        // This value expires after 300 ms, well before the endpoint comes up.
        manager.report(property("expiring", 10, 300, 0), "soon gone");
        Thread.sleep(200);
        // At 200 ms the queue holds 3 kept values plus 1 expiring one; by 500 ms the expiring one
        // has been dropped.
        assertEquals(4, manager.getSize());
        Thread.sleep(300);
        assertEquals(3, manager.getSize());

        MasterServer master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("none.json").toFile(), "s", null);
        master.startHttp(port);
        try {
            TestAgent.await(() -> manager.getSize() == 0, 5);
            List<JSONObject> messages = master.getReportedProperties();
            // Three values at 2 per message make 2 messages, numbered 7 and 8.
            assertEquals(2, messages.size());
            assertEquals("[7, 8]", messages.stream().map(m -> m.getLong("progressive")).toList().toString());
            assertEquals(1234L, messages.get(0).getLong("starting-date"));
            assertEquals("idle", messages.get(0).getString("agent-serial-number"));
            assertEquals("[thre, four, five]", messages.stream()
                    .flatMap(m -> m.getJSONArray("properties").toList().stream())
                    .map(p -> ((java.util.Map<?, ?>) p).get("value")).toList().toString());
        } finally {
            manager.close();
            master.stop();
        }
    }

    @Test
    void minimumDelaySpacesPostsAndMaximumDelayHoldsValues() throws Exception {
        MasterServer master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("none.json").toFile(), "s", null);
        String endpoint = "http://localhost:" + master.startHttp(0) + "/properties";
        ReportedPropertyConfiguration property = property("p", 10, 60000, 0);
        // spaced has a 1500 ms minimum delay between posts; held has a 1000 ms maximum delay and
        // up to 10 properties per message.
        ReportedPropertiesManager spaced = new ReportedPropertiesManager(List.of(endpoint), 1500, 0, 0, 0, 0);
        ReportedPropertiesManager held = new ReportedPropertiesManager(List.of(endpoint), 0, 1000, 10, 0, 0);
        try {
            spaced.report(property, "first");
            TestAgent.await(() -> spaced.getSize() == 0, 2);
            spaced.report(property, "second");
            held.report(property, "held");
            Thread.sleep(600);
            // At 600 ms spaced is still holding "second", because 1500 ms have not passed since
            // "first" was posted, and held has not yet reached its 1 s delay.
            assertEquals(1, spaced.getSize());
            assertEquals(1, held.getSize());
            TestAgent.await(() -> spaced.getSize() == 0 && held.getSize() == 0, 3);
            // Each manager posts on its own, so "first", "second" and "held" arrive as three
            // separate messages.
            assertEquals(3, master.getReportedProperties().size());
        } finally {
            spaced.close();
            held.close();
            master.stop();
        }
    }
}
