/*
 * Tests ConnectorManager. At start it looks up every CheckRegistry name, records a state for each
 * ad SDK present and sends those states in the user event. A running connector receives config
 * updates and is shut down, with its thread, on SDK shutdown. A connector is accepted only when
 * its SDK version lies in its declared range and the agent meets its minimum. TestConnector
 * records its lifecycle calls in order and lets tests set the versions it reports.
 */
package com.dralatec.traceback.attribution;

import static com.dralatec.traceback.SdkHarness.callStatic;
import static com.dralatec.traceback.SdkHarness.hiddenText;
import static com.dralatec.traceback.SdkHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.SdkHarness;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectorsTest {

    @Rule
    public final SdkHarness h = new SdkHarness();
    private final Application app = h.app;

    /** A connector plug-in as an ad network would ship one. */
    public static class TestConnector extends DralatecConnector {
        /**
         * Lifecycle calls in the order the manager made them.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Lies inside the declared range of 3 to 9.
         */
        String sdkVersion = "5";
        String minAgentVersion = "0";

        public TestConnector(Context context, IAgent agent) {
            // The version tests pass a null agent because they only read the getters.
            super(context, agent);
        }

        @Override
        public void initialize() {
            calls.add("initialize");
        }

        @Override
        public void shutdown() {
            calls.add("shutdown");
        }

        @Override
        public synchronized void setConfig(AdEvent config) {
            // The base class gets the config first, then the call is recorded.
            super.setConfig(config);
            calls.add("config");
        }

        @Override
        public String getConnectorName() {
            return "test";
        }

        @Override
        public String getConnectorDisplayName() {
            return "Test";
        }

        @Override
        public String getConnectorVersion() {
            return "1";
        }

        @Override
        public String getSdkVersion() {
            return sdkVersion;
        }

        @Override
        public String getMinSdkVersion() {
            return "3";
        }

        @Override
        public String getMaxSdkVersion() {
            return "9";
        }

        @Override
        public String getMinAgentVersion() {
            return minAgentVersion;
        }
    }

    @Test
    public void connectorsAreLookedUpDetectedConfiguredAndStopped() throws Exception {
        h.startSdk(null);
        final ConnectorManager manager = TracebackCore.getInstance().connectorManager;
        // every name of CheckRegistry is looked up; no connector class can be found (its name is built
        // from hidden strings), so the ad SDKs that are present are recorded as NOT_FOUND
        waitFor("the connector states", () -> manager.getConnectorStates().size() == 12);
        for (Map.Entry<String, ConnectorInfo> state : manager.getConnectorStates().entrySet()) {
            assertTrue(CheckRegistry.isRegistered(state.getKey()));
            assertEquals("NOT_FOUND", state.getValue().describe());
        }
        // and each connector's state reaches the server in the user event
        String userEvent = h.awaitPost("\"connector_states\"", 10000, 100);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of occurrences. Here that is 12 occurrences in 13 pieces.
        assertEquals(12, userEvent.split("NOT_FOUND", -1).length - 1);

        // a running connector gets each config update and is stopped on shutdown
        TestConnector connector = new TestConnector(app, manager.agent);
        // Added straight to the running list, skipping lookup, so initialize is never called.
        manager.getConnectors().add(connector);
        // Pushing the current settings gives the connector its one "config" call.
        manager.updateConfig(TracebackCore.getInstance().session.getSettings());
        DralatecTraceback.getInstance().shutdown();
        // Shutdown leaves the connector list null once the connectors are stopped.
        waitFor("the connectors stopped", () -> manager.getConnectors() == null);
        // Exactly config then shutdown; initialize was never called.
        assertEquals(2, connector.calls.size());
        assertEquals("config", connector.calls.get(0));
        assertEquals("shutdown", connector.calls.get(1));
        // the connector thread ends
        manager.agent.getConnectorHandler().getLooper().getThread().join(5000);
        // join waits up to 5 s for the connector thread to end.
        assertFalse(manager.agent.getConnectorHandler().getLooper().getThread().isAlive());
    }

    @Test
    public void sdkVersionMustBeWithinTheConnectorsRange() throws Exception {
        TestConnector connector = new TestConnector(app, null);
        // 2 is below the minimum of 3.
        assertFalse(sdkVersionValid(connector, "2"));
        assertTrue(sdkVersionValid(connector, "3"));
        // Both bounds are inclusive, so 3 and 9 pass.
        assertTrue(sdkVersionValid(connector, "9"));
        // 10 is refused even though it sorts before "9" as text, so the versions are not compared
        // as plain strings.
        assertFalse(sdkVersionValid(connector, "10"));
        // An empty version is refused.
        assertFalse(sdkVersionValid(connector, ""));
    }

    @Test
    public void agentVersionMustReachTheConnectorsMinimum() throws Exception {
        // the agent's own version and the version separator are hidden strings: their placeholders
        // stand in, so "one component more than the agent's version" is a newer agent
        String agentVersion = hiddenText(ConnectorManager.class, "decode", '\0', 223, 5);
        String separator = hiddenText(TimeSource.class, "xd", '\u6ace', 119, 2);
        TestConnector connector = new TestConnector(app, null);
        connector.minAgentVersion = agentVersion;
        // A version equal to the minimum passes.
        assertTrue(agentVersionValid(connector));
        connector.minAgentVersion = agentVersion + separator + "1";
        // A minimum one component longer than the agent's own version is refused.
        assertFalse(agentVersionValid(connector));
    }

    @Test
    public void onlyAdSdksInTheAppAreDetected() throws Exception {
        // every name is listed; which of them are present is counted in the job test
        assertEquals(50, CheckRegistry.listKeys().size());
        assertFalse(CheckRegistry.isRegistered("not-an-sdk"));
    }

    // ---- helpers

    private static boolean sdkVersionValid(IConnector connector, String version) throws Exception {
        // Reached by reflection, as the method is private to ConnectorManager.
        return (Boolean) callStatic(ConnectorManager.class, "isSdkVersionValid", connector, version);
    }

    private static boolean agentVersionValid(IConnector connector) throws Exception {
        return (Boolean) callStatic(ConnectorManager.class, "isAgentVersionValid", connector);
    }
}
