package net.garsator.agent;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.garsator.agent.configuration.ConfigurationManager;
import net.garsator.agent.controller.AgentControllerApp;
import net.garsator.stubs.MasterServer;

import org.json.JSONObject;

/**
 * Starts the agent singleton as the program does, on a data directory under dir.
 */
public final class TestAgent {

    private TestAgent() {
    }

    public static AgentControl start(Path dir, JSONObject local) throws Exception {
        local.put("data-directory", dir.resolve("data").toString());
        Path file = Files.createDirectories(dir).resolve("local.json");
        Files.writeString(file, local.toString());
        ConfigurationManager.loadLocalConfiguration(file.toString());
        AgentControllerApp.resetSingleTon();
        AgentControl agent = AgentControllerApp.getAgent();
        agent.updateLoopTimer(1);
        return agent;
    }

    /**
     * An agent that registers nowhere, for the parts that only need its data directory.
     */
    public static AgentControl idle(Path dir) throws Exception {
        return start(dir, new JSONObject().put("serial-name", "idle").put("registration-provider", "none://x"));
    }

    /**
     * The values of the reported property id that reached master, in their order.
     */
    public static List<?> values(MasterServer master, String id) {
        return master.getReportedProperties().stream().flatMap(m -> m.getJSONArray("properties").toList().stream())
                .filter(p -> id.equals(((java.util.Map<?, ?>) p).get("report-properties-id")))
                .map(p -> ((java.util.Map<?, ?>) p).get("value")).toList();
    }

    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }
}
