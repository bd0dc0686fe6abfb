/*
 * Passes an exception to the platform's uncaught-exception pre-handler, only on Android 8.0 and
 * 8.1. The pre-handler getter is found by reflection once and cached, and l calls it statically
 * with the current thread.
 */
package app.errors;

import a5.i0_2;

import android.os.Build;

import i4.g_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerExceptionHandler
        extends i4.a_2
        implements i0_2 {

    // Holds "this" until the lookup has run, then the found method or null
    private volatile Object _preHandler = this;

    public PreHandlerExceptionHandler() {
        super(i0_2.a);
    }

    private Method getPreHandler() {
        Object current = _preHandler;
        // Any value other than the sentinel means the lookup already ran, so a cached null stays
        // null and a failed lookup is never retried.
        if (current != this) return (Method) current;

        Method method;
        try {
            boolean isPublicStatic = false;
            Method declared = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            if (Modifier.isPublic(declared.getModifiers()) &&
                    Modifier.isStatic(declared.getModifiers())) {
                isPublicStatic = true;
            }
            // Only a public static getter is kept, because it is invoked with a null receiver.
            method = isPublicStatic ? declared : null;
        } catch (final Throwable e) {
            // An absent method or a blocked reflective lookup is treated the same as having no
            // pre-handler.
            method = null;
        }

        _preHandler = method;
        return method;
    }

    @Override
    public void l(g_2 context, Throwable exception) throws IllegalAccessException, InvocationTargetException {
        // True only for API 26 and 27; SDK_INT 28 fails the upper bound, so nothing is forwarded.
        boolean isAffectedVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

        if (isAffectedVersion) {
            Method preHandler = getPreHandler();
            Object handlerObject = preHandler != null ? preHandler.invoke(null) : null;
            // A null result, or an object that is not a handler, is dropped instead of cast.
            final Thread.UncaughtExceptionHandler handler = handlerObject instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) handlerObject : null;

            if (handler != null) handler.uncaughtException(Thread.currentThread(), exception);
        }
    }
}
