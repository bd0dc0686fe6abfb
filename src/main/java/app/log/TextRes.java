package app.log;

/**
 * Holds two fixed integer ids as public static constants.
 */
public final class TextRes {

    public static final int titleRes = 2131820767;
    public static final int messageRes = 2131820770;
}
