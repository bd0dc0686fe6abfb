package app.errors;

import a5.d2_2;
import a5.t0_2;

import r4.g_2;

/**
 * It can only be built through the public constructor, whose argument is unused.
 */
public abstract class HandlerBase extends d2_2 implements t0_2 {
    private HandlerBase() {
        super();
    }

    // Marker-parameter constructor that delegates to the private one
    public HandlerBase(g_2 context) {
        this();
    }
}
