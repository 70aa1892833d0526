package na;

/** Told with the face service's answer: its HTTP code and body, or -1 and the error when it cannot be reached. */
public interface ResponseListener {
    /**
     * Check code for -1 before reading body as a response.
     */
    void onResponse(int code, String body);
}
