package common;

/**
 * Receives the result of a background request: ActivarTask reports through onResult,
 * CambiarIdentificador through onResultNotified.
 */
public interface ResultListener {
    void onResult(boolean status, String response);

    void onResultNotified(boolean status, String response);
}
