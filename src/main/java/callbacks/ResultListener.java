package callbacks;

import results.SessionResult;

public interface ResultListener {
    void onResult(SessionResult result);
}
