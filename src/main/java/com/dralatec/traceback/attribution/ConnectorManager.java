package com.dralatec.traceback.attribution;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IConnector;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecTraceback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connector Manager manages each connector's initialization, state, result, and caches this
 */
public final class ConnectorManager {
    // Encoded string data and keys
    private static char[] encodedChars = new char[248];
    static {
        for (int i = 0; i < encodedChars.length; i++) {
            encodedChars[i] = (char) i;
        }
    }
    private static long charKey = -7015341921753607717L;
    private static short[] expanderShorts;
    private static byte[] expanderBytes = new byte[106];
    static {
        for (int i = 0; i < expanderBytes.length; i++) {
            expanderBytes[i] = (byte) i;
        }
    }
    private static int expanderCharBase = -1960396432;
    private static int expanderLengthOffset = 106;
    private static int expanderIndexBase = 1145100497;
    private static char[] rescheduleChars = new char[98];
    static {
        for (int i = 0; i < rescheduleChars.length; i++) {
            rescheduleChars[i] = (char) i;
        }
    }
    private static long rescheduleKey = 9025698123611543111L;
    private static char launchGridKey = '\u0005';
    private static char[] launchTable = {};
    private static char[] setupChars = new char[475];
    static {
        for (int i = 0; i < setupChars.length; i++) {
            setupChars[i] = (char) i;
        }
    }
    private static long setupKey = 4497987691714760625L;
    private static short[] initShorts;
    private static byte[] initBytes = new byte[223];
    static {
        for (int i = 0; i < initBytes.length; i++) {
            initBytes[i] = (byte) i;
        }
    }
    private static int initCharBase = 1302921002;
    private static int initLengthOffset = 121;
    private static int initIndexBase = 1568945799;

    // Fields
    private boolean started = false;
    // Connectors - each connector in this list passed the checks (valid SDK version, minimum agent version)
    private List<IConnector> connectors = new ArrayList<>();
    // Connector infos are reported through the ad event expander
    private Map<String, JSONObject> connectorInfos = new HashMap<>();
    private Map<String, String> connectorErrors = new HashMap<>();
    private Map<String, ConnectorInfo> connectorStates = new LinkedHashMap<>(); // linked so we keep order!
    // Utilities
    IAgent agent;
    // Configuration
    TrackingSession config;
    // Are connectors' version errors shown in a dialog?
    boolean validateVersions = true;

    List<String> disabledNames = new ArrayList<>();

    // Maps each connector's name to the simple name it was loaded under
    Map<String, String> connectorClassNames = new HashMap<>();

    public ConnectorManager(Context context, TrackingSession config, ValueLoader valueLoader,
                            EventTracker eventTracker, boolean validateVersions) {
        this.config = config;
        this.agent = new AgentImpl(context, valueLoader, eventTracker, config);

        agent.getAdEventSender().addEventExpander(new ConnectorEventExpander() {
            @Override
            public final JSONObject getDataToExpand(String field, JSONObject existingValue) {
                if(field.equals(decodeExpanderString(-107, 1960396548, (short) 35, (byte) 0, -1145100497).intern())) {
                    return getConnectorInfoJson();
                } else {
                    return null;
                }
            }
        });

        this.validateVersions = validateVersions;
    }

    public final void updateConfig(final AdEvent adEvent) {
        // Pass on to all connectors
        agent.getConnectorHandler().post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                for(IConnector connector : new ArrayList<>(ConnectorManager.this.getConnectors())) {
                    connector.setConfig(adEvent);
                }
            }
        });
    }

    public final synchronized void start(final Context context, final Runnable runnable) {
        if(!started) {
            LogUtils.ExtLogInfo(decode('\0', 91, 16).intern(), decode('\u6a40', 107, 48).intern());
            BackgroundExecutor.runOnMainThread(new SafeRunnable(){
                @Override
                public final void safeRun() {
                    final TrackingSession config = ConnectorManager.this.config;
                    disabledNames = TrackingSession.newStringList();
                    launchConnectors(ConnectorManager.this, context, disabledNames, CheckRegistry.listKeys(), runnable);
                    config.runWhenReady(new PendingTask(){
                        @Override
                        public final void onReady(TrackingSession config) {
                            List<String> armed = mapNames(ConnectorManager.this, disabledNames);
                            disabledNames = TrackingSession.newStringList();
                            LogUtils.LogDebug(decodeRescheduleString('\uc2b7', 0, 23).intern(),
                                    decodeRescheduleString('\ua86d', 23, 32).intern());
                            // stop the connectors that are disabled now
                            removeConnectors(ConnectorManager.this, disabledNames);
                            LogUtils.LogDebug(decodeRescheduleString('\uc2b7', 0, 23).intern(),
                                    decodeRescheduleString('\uf8d4', 55, 43).intern());
                            // relaunch the connectors that were disabled before
                            launchConnectors(ConnectorManager.this, context, disabledNames, armed, new ReloadAllTask(ConnectorManager.this, config));
                        }
                    }, true);
                }
            });
            started = true;
        } else {
            BackgroundExecutor.runOnMainThread(new SafeRunnable(){
                @Override
                public final void safeRun() {
                    runnable.run();
                }
            });
        }
    }

    public final void addAdListener(AdListener callback) {
        agent.getAdEventSender().setAdListener(callback);
    }

    public final AdEventManager getAdEventSender() {
        return agent.getAdEventSender();
    }

    public final synchronized void stop() {
        agent.getConnectorHandler().post(new SafeRunnable(){
            @Override
            public final void safeRun() {
                for(IConnector connector : new ArrayList<>(ConnectorManager.this.getConnectors())) {
                    connector.shutdown();
                }
                ConnectorManager.this.getConnectors().clear();
                connectors = null;
            }
        });
        agent.shutdown();
    }

    public final JSONObject getConnectorInfoJson() {
        JSONObject json = new JSONObject();
        JSONObject cl = new JSONObject();
        try {
            for(Iterator<String> i = new HashSet<>(getConnectorInfos().keySet()).iterator(); i.hasNext();) {
                String name = i.next();
                cl.put(name, getConnectorInfos().get(name));
            }
            json.put(decode('\0', 0, 4).intern(), cl);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 4, 23).intern(), decode('\0', 27, 31).intern(), e);
        }
        return json;
    }

    public final JSONObject getConnectorErrorsJson() {
        JSONObject json = new JSONObject();
        JSONObject errs = new JSONObject();
        try {
            for(Iterator<String> i = new HashSet<>(getConnectorErrors().keySet()).iterator(); i.hasNext();) {
                String name = i.next();
                errs.put(name, getConnectorErrors().get(name));
            }
            json.put(decode('\u8e6b', 58, 4).intern(), errs);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 4, 23).intern(), decode('\ufc9c', 62, 29).intern(), e);
        }
        return json;
    }

    static JSONObject buildConnectorJson(final IConnector connector) {
        JSONObject value = new JSONObject();
        try {
            value.put(JsonKeys.CONNECTOR_VERSION, connector.getConnectorVersion());
            value.put(JsonKeys.SDK_VERSION, connector.getSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 4, 23).intern(), decode('\0', 179, 37).intern(), e);
        }
        return value;
    }

    public final void disposeStates() {
        for(ConnectorInfo connector : getConnectorStates().values()) {
            connector.dispose();
        }
    }

    // Private Utilities

    final synchronized List<IConnector> getConnectors() {
        return connectors;
    }

    final synchronized Map<String, JSONObject> getConnectorInfos() {
        return connectorInfos;
    }

    final synchronized Map<String, String> getConnectorErrors() {
        return connectorErrors;
    }

    final synchronized Map<String, ConnectorInfo> getConnectorStates() {
        return connectorStates;
    }

    private static List<String> mapNames(ConnectorManager manager, List<String> names) {
        List<String> simpleNames = new ArrayList<>();
        // map from connector name to the simple name it was loaded under
        for(Iterator<String> i = names.iterator(); i.hasNext();) {
            String name = i.next();
            String simpleName = manager.connectorClassNames.get(name);
            if(null == simpleName) {
                continue;
            }
            simpleNames.add(simpleName);
        }
        return simpleNames;
    }

    private static void removeConnectors(ConnectorManager manager, List<String> names) {
        // remove any started connectors whose names are listed
        List<IConnector> inactive = new ArrayList<>();
        // copy the list of connectors so any iterations are wholly safe
        for(Iterator<IConnector> j = new ArrayList<>(manager.getConnectors()).iterator(); j.hasNext();) {
            IConnector connector = j.next();
            if(!names.contains(connector.getConnectorName())) {
                continue;
            }
            inactive.add(connector);
        }
        for(Iterator<IConnector> p = inactive.iterator(); p.hasNext();) {
            IConnector connector = p.next();
            LogUtils.LogDebug(decode('\0', 4, 23).intern(), decode('\0', 228, 10).intern()
                    + connector.getConnectorDisplayName() + decode('\u6143', 238, 10).intern());
            manager.agent.getConnectorHandler().post(new RemoveConnectorTask(manager, connector));
            manager.getConnectors().remove(connector);
        }
    }

    private static boolean isSdkVersionValid(IConnector connector, final String sdkVersion) {
        if(decode('\u386d', 216, 7).intern().equals(sdkVersion)) {
            return true;
        }
        if(TextUtils.isEmpty(sdkVersion)) {
            return false;
        }
        return TimeSource.compareVersionStrings(sdkVersion, connector.getMinSdkVersion()) >= 0
                && TimeSource.compareVersionStrings(sdkVersion, connector.getMaxSdkVersion()) <= 0;
    }

    private static boolean isAgentVersionValid(IConnector connector) {
        return TimeSource.compareVersionStrings(decode('\0', 223, 5).intern(), connector.getMinAgentVersion()) >= 0;
    }

    private static void showConnectorError(ConnectorManager manager, Context context, final String message) {
        if(manager.validateVersions) {
            TimeSource.showAlertDialog(context, message);
        }
    }

    private static void launchConnectors(final ConnectorManager manager, final Context context,
                                         final List<String> disabledNames, final List<String> simpleNames, final Runnable onSuccess) {
        // copy set in case registry goes async
        for(Iterator<String> i = new ArrayList<>(simpleNames).iterator(); i.hasNext();) {
            final String simpleName = i.next();
            final String className = DralatecTraceback.class.getPackage().getName()
                    + decode('\0', 155, 14).intern() + simpleName.toLowerCase()
                    + decode('\0', 169, 10).intern() + simpleName;
            BackgroundExecutor.postToBackground(new
                            SafeRunnable(){@Override public final void safeRun(){
                        LogUtils.LogDebug(decodeLaunchString("", 23, (byte) 105).intern(),
                                decodeLaunchString("", 23, (byte) 52).intern() + className);
                        try {
                            IConnector connector = (IConnector) Class
                                    .forName(className)
                                    .getConstructor(Context.class, IAgent.class)
                                    .newInstance(context, manager.agent);

                            ConnectorInfo state = new ConnectorInfo(connector);
                            manager.getConnectorStates().put(simpleName, state);

                            BackgroundExecutor.runOnMainThread(new
                                    SafeRunnable(){@Override public final void safeRun()throws Exception{
                                        final String tag = decodeSetupString('\0', 10, 23).intern();

                                manager.connectorClassNames.put(connector.getConnectorName(), simpleName);
                                JSONObject value = buildConnectorJson(connector);
                                value.put(decodeSetupString('\0', 0, 2).intern(), true);
                                manager.getConnectorInfos().put(connector.getConnectorName(), value);
                                String sdkVersion = connector.getSdkVersion();

                                if(decodeSetupString('\0', 2, 8).intern().equals(sdkVersion)) {
                                    LogUtils.LogDebug(tag, connector.getConnectorDisplayName() + decodeSetupString('\0', 33, 22).intern());
                                    state.setStage(ConnectorInfo.Stage.SKIPPED);
                                } else if(disabledNames.contains(connector.getConnectorName())) {
                                    // don't start a disabled connector
                                    LogUtils.LogDebug(tag, connector.getConnectorDisplayName() + decodeSetupString('\0', 55, 39).intern());
                                    state.setStage(ConnectorInfo.Stage.SKIPPED);
                                    value.put(decodeSetupString('\0', 94, 3).intern(), true);
                                } else if(!isSdkVersionValid(connector, sdkVersion)) {
                                    value.put(decodeSetupString('\u0ee8', 321, 3).intern(), false); // error
                                    state.setOutcome(ConnectorInfo.Outcome.SDK_VERSION_UNSUPPORTED);
                                    showConnectorError(manager, context, decodeSetupString('\ua951', 324, 5).intern() + simpleName
                                            + decodeSetupString('\ucf09', 329, 36).intern() + simpleName
                                            + decodeSetupString('\0', 365, 40).intern());
                                    ErrorReporter.report(tag, simpleName + decodeSetupString('\0', 405, 13).intern()
                                            + connector.getSdkVersion() + decodeSetupString('\0', 418, 28).intern()
                                            + connector.getConnectorDisplayName() + decodeSetupString('\u3cb3', 186, 19).intern()
                                            + connector.getConnectorVersion(), null, true, true);
                                    LogUtils.ExtLogError(tag, decodeSetupString('\u7954', 274, 16).intern() + simpleName
                                            + decodeSetupString('\0', 290, 31).intern());
                                } else if(!isAgentVersionValid(connector)) {
                                    value.put(decodeSetupString('\u3fbb', 97, 3).intern(), false); // error
                                    state.setOutcome(ConnectorInfo.Outcome.AGENT_VERSION_UNSUPPORTED);
                                    showConnectorError(manager, context, decodeSetupString('\u3d1f', 100, 12).intern() + simpleName
                                            + decodeSetupString('\0', 112, 74).intern());
                                    ErrorReporter.report(tag, simpleName + decodeSetupString('\u3cb3', 186, 19).intern()
                                            + connector.getConnectorVersion() + decodeSetupString('\uad00', 205, 34).intern()
                                            + connector.getMinAgentVersion() + decodeSetupString('\0', 239, 29).intern()
                                            + decodeSetupString('\ua469', 268, 5).intern() + decodeSetupString('\0', 273, 1).intern(),
                                            null, true, true);
                                    LogUtils.ExtLogError(tag, decodeSetupString('\u7954', 274, 16).intern() + simpleName
                                            + decodeSetupString('\0', 290, 31).intern());
                                } else {
                                        // Start the connector immediately if the versions are good!
                                    manager.agent.getConnectorHandler().post(new SafeRunnable() {
                                        @Override
                                        public final void safeRun() {
                                            connector.initialize();
                                            state.setStage(ConnectorInfo.Stage.INITIALIZED);
                                            LogUtils.LogDebug(decodeInitString(-122, -1302920919, (short) 0, (byte) 0, -1568945799).intern(),
                                                    connector.getConnectorDisplayName()
                                                    + decodeInitString(-122, -1302920970, (short) 0, (byte) 0, -1568945776).intern());
                                        }

                                        @Override
                                        public final void onThrowableCaught(Throwable t) {
                                            try {
                                                manager.getConnectorInfos().get(connector.getConnectorName())
                                                        .put(decodeInitString(-122, -1302920897, (short) 0, (byte) 0, -1568945741).intern(), false); // error
                                            } catch (JSONException e) {
                                                LogUtils.LogError(decodeInitString(-122, -1302920919, (short) 0, (byte) 0, -1568945799).intern(),
                                                        decodeInitString(-122, -1302920933, (short) 0, (byte) 0, -1568945737).intern(), e);
                                            }
                                            state.setOutcome(ConnectorInfo.Outcome.INIT_FAILED);
                                            ErrorReporter.report(decodeInitString(-122, -1302920919, (short) 0, (byte) 0, -1568945799).intern(),
                                                    decodeInitString(-122, -1302920933, (short) 0, (byte) 0, -1568945693).intern()
                                                    + connector.getConnectorDisplayName()
                                                    + decodeInitString(-122, -1302920970, (short) 0, (byte) 0, -1568945674).intern(),
                                                    t, true, true);
                                            LogUtils.ExtLogError(decodeInitString(-122, -1302920919, (short) 0, (byte) 0, -1568945799).intern(),
                                                    decodeInitString(-122, -1302920937, (short) 0, (byte) 0, -1568945664).intern()
                                                    + connector.getConnectorDisplayName()
                                                    + decodeInitString(-122, -1302920970, (short) 0, (byte) 0, -1568945620).intern());
                                        }
                                    });
                                    // connector started
                                    manager.getConnectors().add(connector);
                                }
                                value.remove(decodeSetupString('\0', 0, 2).intern()); // Done
                                    }
                                    @Override
                                    public final void onThrowableCaught(Throwable t) {
                                        ErrorReporter.report(decodeSetupString('\0', 10, 23).intern(),
                                                decodeSetupString('\0', 446, 29).intern() + className,
                                                t, true, true);
                                    }
                                });
                        } catch (ClassNotFoundException e) {
                            if(CheckRegistry.isRegistered(simpleName)) {
                                manager.getConnectorStates().put(simpleName, new ConnectorInfo(simpleName, ConnectorInfo.Outcome.NOT_FOUND));
                            }
                            LogUtils.LogDebug(decodeLaunchString("", 23, (byte) 105).intern(),
                                    decodeLaunchString("", 10, (byte) 85).intern() + className
                                    + decodeLaunchString("", 10, (byte) 11).intern());
                        } catch (Throwable t) {
                            ConnectorInfo state = new ConnectorInfo(simpleName, ConnectorInfo.Outcome.LOAD_FAILED);
                            manager.getConnectorStates().put(simpleName, state);
                            manager.getConnectorErrors().put(simpleName, ErrorReporter.describe(t).toString());
                            ErrorReporter.report(decodeLaunchString("", 23, (byte) 105).intern(),
                                    decodeLaunchString("", 25, (byte) 8).intern() + className, t, true, true);
                        }
                    }});
        }
        BackgroundExecutor.postToBackground(new StartConnectorsTask(manager, onSuccess));
    }

    // Decodes a string stored XOR-masked in encodedChars
    private static String decode(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int k = 0; k < length; k++) {
            chars[k] = (char) (encodedChars[offset + k] ^ k * charKey ^ mask);
        }
        return new String(chars);
    }

    // Decodes a string stored XOR-masked in rescheduleChars
    private static String decodeRescheduleString(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int k = 0; k < length; k++) {
            chars[k] = (char) (rescheduleChars[offset + k] ^ k * rescheduleKey ^ mask);
        }
        return new String(chars);
    }

    // Decodes a string stored XOR-masked in setupChars
    private static String decodeSetupString(char mask, int offset, int length) {
        char[] chars = new char[length];
        for (int k = 0; k < length; k++) {
            chars[k] = (char) (setupChars[offset + k] ^ k * setupKey ^ mask);
        }
        return new String(chars);
    }

    // Decodes a string whose characters are stored as differences, read backwards from the tables
    private static String decodeExpanderString(int lengthSeed, int charSeed, short shift, byte mask, int indexSeed) {
        StringBuilder builder = new StringBuilder();
        int length = lengthSeed + expanderLengthOffset;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (expanderBytes != null) {
                length = (byte) (expanderBytes[expanderIndexBase + indexSeed] + expanderLengthOffset);
            } else {
                length = (short) (expanderShorts[expanderIndexBase + indexSeed] + expanderLengthOffset);
            }
        }
        if (length > 0) {
            int index = indexSeed + length - 2 + expanderIndexBase + (lengthFromTable ? 1 : 0);
            char c = (char) (expanderCharBase + charSeed);
            builder.append(c);
            for (int n = 1; n < length; n++) {
                if (expanderBytes != null) {
                    c = (char) (((byte) (expanderBytes[index] + shift) ^ mask) + c);
                } else {
                    c = (char) (((short) (expanderShorts[index] + shift) ^ mask) + c);
                }
                index--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    // Decodes a string whose characters are stored as differences, read backwards from the tables
    private static String decodeInitString(int lengthSeed, int charSeed, short shift, byte mask, int indexSeed) {
        StringBuilder builder = new StringBuilder();
        int length = lengthSeed + initLengthOffset;
        boolean lengthFromTable = length == -1;
        if (lengthFromTable) {
            if (initBytes != null) {
                length = (byte) (initBytes[initIndexBase + indexSeed] + initLengthOffset);
            } else {
                length = (short) (initShorts[initIndexBase + indexSeed] + initLengthOffset);
            }
        }
        if (length > 0) {
            int index = indexSeed + length - 2 + initIndexBase + (lengthFromTable ? 1 : 0);
            char c = (char) (initCharBase + charSeed);
            builder.append(c);
            for (int n = 1; n < length; n++) {
                if (initBytes != null) {
                    c = (char) (((byte) (initBytes[index] + shift) ^ mask) + c);
                } else {
                    c = (char) (((short) (initShorts[index] + shift) ^ mask) + c);
                }
                index--;
                builder.append(c);
            }
        }
        return builder.toString();
    }

    // Decodes a string enciphered pairwise on a character grid
    private static String decodeLaunchString(String encoded, int length, byte shift) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        if (source != null && source.length == 0) {
            source = new char[length];
        }
        char[] table = launchTable;
        char gridKey = launchGridKey;
        char[] chars = new char[length];
        if (length % 2 != 0) {
            length--;
            chars[length] = (char) (source[length] - shift);
        }
        if (length > 1) {
            for (int k = 0; k < length; k += 2) {
                char first = source[k];
                char second = source[k + 1];
                if (first == second) {
                    chars[k] = (char) (first - shift);
                    chars[k + 1] = (char) (second - shift);
                } else {
                    int firstRow = CipherUtils.rowOf(first, gridKey);
                    int firstColumn = CipherUtils.colOf(first, gridKey);
                    int secondRow = CipherUtils.rowOf(second, gridKey);
                    int secondColumn = CipherUtils.colOf(second, gridKey);
                    if (firstColumn == secondColumn) {
                        int firstNextRow = CipherUtils.shift(firstRow, gridKey);
                        int secondNextRow = CipherUtils.shift(secondRow, gridKey);
                        chars[k] = table[CipherUtils.cellIndex(firstNextRow, firstColumn, gridKey)];
                        chars[k + 1] = table[CipherUtils.cellIndex(secondNextRow, secondColumn, gridKey)];
                    } else if (firstRow == secondRow) {
                        int firstNextColumn = CipherUtils.shift(firstColumn, gridKey);
                        int secondNextColumn = CipherUtils.shift(secondColumn, gridKey);
                        chars[k] = table[CipherUtils.cellIndex(firstRow, firstNextColumn, gridKey)];
                        chars[k + 1] = table[CipherUtils.cellIndex(secondRow, secondNextColumn, gridKey)];
                    } else {
                        chars[k] = table[CipherUtils.cellIndex(firstRow, secondColumn, gridKey)];
                        chars[k + 1] = table[CipherUtils.cellIndex(secondRow, firstColumn, gridKey)];
                    }
                }
            }
        }
        return new String(chars);
    }

}
