package app.log;

/**
 * Fixed integer id passed to ContextCompat.getColor in EulaDialog.
 */
public final class ColorRes {

    public static final int textColor = 2131099690;
}
