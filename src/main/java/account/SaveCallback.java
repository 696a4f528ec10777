package account;

/**
 * Told whether a profile save reached the server.
 */
public interface SaveCallback {
    void onSuccess();

    void onFailure(Throwable t);
}
