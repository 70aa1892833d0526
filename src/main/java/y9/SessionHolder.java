package y9;

import java.util.HashMap;
import java.util.Map;

/** Per-session texts that replace the SDK's string resources, keyed by string id. */
public final class SessionHolder {
    private final Map<Integer, String> texts = new HashMap<>();

    /**
     * A second text for the same id replaces the first.
     */
    public SessionHolder setText(int id, String text) {
        texts.put(id, text);
        return this;
    }

    /**
     * null for an id that was never set.
     */
    public String getText(int id) {
        return texts.get(id);
    }
}
