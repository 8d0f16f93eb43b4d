/*
 * Singleton holding one immutable Session stamped with TimeSource time. start swaps in a new
 * instance, and getCurrentSession returns whichever instance is current. Both run under the same
 * instance lock, so a reader never sees a half-replaced session.
 */
package com.dralatec.traceback.attribution;

// The app's current session: a new one starts at initialize and each time the app returns to the
// foreground (ServiceInitializer).
final class SessionInitializer {
    private static SessionInitializer instance;
    /**
     * A session exists from construction, so getCurrentSession never returns null, even if start
     * is never called.
     */
    private Session currentSession = new Session(TimeSource.currentTimeMillis());

    private SessionInitializer() {
    }

    static synchronized SessionInitializer getInstance() {
        if (instance == null) {
            instance = new SessionInitializer();
        }
        return instance;
    }

    final synchronized void start() {
        this.currentSession = new Session(TimeSource.currentTimeMillis());
    }

    final synchronized Session getCurrentSession() {
        return this.currentSession;
    }

    static final class Session {
        private final long timestamp;

        Session(long timestamp) {
            this.timestamp = timestamp;
        }

        // When the session started
        final long getTimestamp() {
            return this.timestamp;
        }
    }
}
