package na;

/** Told when the SDK sends a request to the face service. */
public interface ServiceListener {
    /**
     * Only the url is passed, not the request body or headers.
     */
    void onRequest(String url);
}
