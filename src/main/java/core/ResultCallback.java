package core;

import fa.SessionInfo;

/**
 * Receives prepare's SessionInfo on the main thread, including refused sessions.
 */
public interface ResultCallback {
    void onResult(SessionInfo session);
}
