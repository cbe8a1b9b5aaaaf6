/*
 * Checks UpdateManager against a local HTTP master stub that serves a jar holding "second build".
 * The test expects an update to be reported only when the jar URL answers and its checksum differs
 * from the running one, and expects no download when the tests do not run from a jar.
 */
package net.garsator.agent.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.garsator.agent.TestAgent;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.stubs.MasterServer;
import net.garsator.utils.StaticUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManagerTest {

    @TempDir
    Path dir;

    @AfterAll
    static void stopAgent() throws Exception {
        // @AfterAll runs once per class, so this clears the AgentControllerApp singleton after all
        // tests here.
        AgentControllerApp.resetSingleTon();
    }

    @Test
    void updateIsNeededOnlyForAnotherJarAtAReachableUrl() throws Exception {
        TestAgent.idle(dir);
        Path jar = Files.writeString(dir.resolve("served.jar"), "second build");
        MasterServer master = new MasterServer(dir.resolve("master").toFile(), dir.resolve("none.json").toFile(), "s",
                jar.toFile());
        // With port 0 the system picks a free port, and startHttp returns the one it bound.
        String base = "http://localhost:" + master.startHttp(0);
        UpdateManager manager = new UpdateManager();
        try {
            String running = StaticUtils.checksum("first build".getBytes(StandardCharsets.UTF_8));
            String served = StaticUtils.checksum("second build".getBytes(StandardCharsets.UTF_8));
            // Only a running checksum that differs from the served jar's should ask for an update.
            assertTrue(manager.checkUpdateNeed(base + "/agent.jar", running));
            assertFalse(manager.checkUpdateNeed(base + "/agent.jar", served));
            assertFalse(manager.checkUpdateNeed(null, running));
            // No context answers /missing.jar, so the fetch fails and no update is reported.
            assertFalse(manager.checkUpdateNeed(base + "/missing.jar", running));
            assertFalse(manager.checkUpdateNeed(base + "/agent.jar", null));
            // Tests run from target/classes, not from a jar: nothing to replace.
            assertFalse(manager.downloadNewVersion(base + "/agent.jar", served));
        } finally {
            // Stops the stub's servers even when an assertion fails.
            master.stop();
        }
    }
}
