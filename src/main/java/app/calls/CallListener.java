package app.calls;

/**
 * Callback from the history list: dial a number.
 */
public interface CallListener {
    void onPhoneClicked(String number);
}
