/*
 * Holds, for one connector, how far it got (Stage) and what stopped it (Outcome). The setters and
 * describe are synchronized, so different threads can update and read the same instance.
 */
package com.dralatec.traceback.attribution;

import com.dralatec.traceback.IConnector;

/**
 * The state one connector reached in the ConnectorManager: the stage it got to, or the
 * outcome that stopped it.
 */
final class ConnectorInfo {

    enum Stage {
        SKIPPED, INITIALIZED
    }

    enum Outcome {
        SDK_VERSION_UNSUPPORTED, AGENT_VERSION_UNSUPPORTED, INIT_FAILED, NOT_FOUND, LOAD_FAILED
    }

    private IConnector connector;
    private Stage stage;
    private Outcome outcome;

    ConnectorInfo(IConnector connector) {
        this.connector = connector;
    }

    /**
     * The name is not stored and the connector stays null; only the outcome is kept.
     */
    ConnectorInfo(String name, Outcome outcome) {
        this.outcome = outcome;
    }

    final synchronized void setStage(Stage stage) {
        this.stage = stage;
    }

    final synchronized void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    // The outcome that stopped the connector, else the stage it reached ("" before any).
    final synchronized String describe() {
        // The outcome takes priority over the stage: a connector set to INITIALIZED and then given
        // INIT_FAILED describes as INIT_FAILED.
        return outcome != null ? outcome.name() : stage != null ? stage.name() : "";
    }

    // Lets go of the connector; the stage and outcome stay.
    final synchronized void dispose() {
        connector = null;
    }
}
