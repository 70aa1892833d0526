/*
 * Collects the base URL and two optional listeners, and build makes an ApiClient from them; a
 * listener set after build does not reach that client, since ApiClient keeps its own final copies.
 */
package fa;

import na.ResponseListener;
import na.ServiceListener;

/** Builds the face service's video uploader. */
public final class ServiceClient {
    private final String url;
    private ServiceListener serviceListener;
    private ResponseListener responseListener;

    public ServiceClient(String url) {
        this.url = url;
    }

    public void setServiceListener(ServiceListener listener) {
        serviceListener = listener;
    }

    public void setResponseListener(ResponseListener listener) {
        responseListener = listener;
    }

    public ApiClient build() {
        return new ApiClient(url, serviceListener, responseListener);
    }
}
