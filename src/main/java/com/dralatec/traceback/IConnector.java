/*
 * Lifecycle calls initialize, setConfig and shutdown, plus a name, a display name and five version
 * strings a connector reports; DralatecConnector supplies shutdown and setConfig.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.attribution.AdEvent;

// An ad-network connector plug-in, loaded by the ConnectorManager through a public
// (Context, IAgent) constructor.
public interface IConnector {
    void initialize();

    void shutdown();

    void setConfig(AdEvent config);

    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    String getSdkVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();

    String getMinAgentVersion();
}
