/*
 * Builds JsonRemoteConfiguration from JSON text and checks the serial-name substitution, the
 * defaults it fills in, the ordering of services and the exceptions thrown for bad input.
 */
package net.garsator.agent.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.garsator.agent.StaticFields;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

class JsonRemoteConfigurationTest {

    @Test
    void readsDefaultsOrderAndEndpointsAndRejectsBadText() {
        // The services are listed out of order on purpose: ssh has order 20, posix has none, and
        // docker has 1.
        JsonRemoteConfiguration config = new JsonRemoteConfiguration("{'remote-config-endpoints':['h://a/<!serial-name!>'],"
                + "'services':[{'type':'ssh','execution-order':20},{'type':'POSIX'},{'type':'docker','execution-order':1,"
                + "'fault-behaviour':'kill','status-remote-property':{'report-properties-id':'s'}}]}");
        // The placeholder "<!serial-name!>" in each endpoint is replaced with the serial passed
        // in.
        assertEquals("[h://a/dev-1]", config.getConfigurationEndpointsWithReplaceFunction("dev-1").toString());
        // With no top-level fault-behaviour, the configuration falls back to RESTART.
        assertEquals(StaticFields.FaultBehaviour.RESTART, config.getFaultBehaviour());
        // Services come back sorted by execution-order, so posix, which has no order, lands
        // between docker (1) and ssh (20).
        assertEquals("[DOCKER, POSIX, SSH]",
                config.getConfigServices().stream().map(ConfigService::getServiceType).toList().toString());
        ConfigService docker = config.getConfigServices().iterator().next();
        assertEquals(StaticFields.FaultBehaviour.KILL, docker.getFaultBehaviour());
        // A status property with no historical limit keeps up to 10 messages, and both timeouts
        // default to 120 seconds.
        assertEquals(10, docker.getStatusReportedProperties().getMaxHistoricalMessages());
        assertNull(docker.getSetupReportedProperties());
        assertEquals(120, docker.getSetupTimeoutSeconds());
        assertEquals(120, docker.getStopTimeoutSeconds());
        // A configuration built from text, not from a file, has a last-modified time of 0.
        assertEquals(0, config.getLastModified());
        assertNotEquals(config.getAgentRemoteConfigCheckSum(),
                new JsonRemoteConfiguration("{}").getAgentRemoteConfigCheckSum());

        assertThrows(JSONException.class, () -> new JsonRemoteConfiguration("not json"));
        // A service without a type fails JSON parsing, while unknown enum values for
        // fault-behaviour or type throw IllegalArgumentException instead.
        assertThrows(JSONException.class, () -> new JsonRemoteConfiguration("{'services':[{}]}"));
        assertThrows(IllegalArgumentException.class, () -> new JsonRemoteConfiguration("{'fault-behaviour':'x'}"));
        assertThrows(IllegalArgumentException.class,
                () -> new JsonRemoteConfiguration("{'services':[{'type':'ftp'}]}"));
    }
}
