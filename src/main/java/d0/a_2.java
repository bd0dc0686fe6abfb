/*
 * Three consecutive int constants declared as resource identifiers.
 */
package d0;

/** Resource identifiers. */
public final class a_2 {
    public static final int a = 2131165276;

    public static final int b = 2131165277;

    public static final int c = 2131165278;
}
