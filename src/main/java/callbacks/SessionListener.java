package callbacks;

import notification.ResultWrapper;

public interface SessionListener {
    void onStatusChanged(ResultWrapper status);
}
