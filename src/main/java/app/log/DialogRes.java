package app.log;

/**
 * Holds one fixed integer id as a public static constant.
 */
public final class DialogRes {

    public static final int dialogLayoutId = 2131558408;
}
