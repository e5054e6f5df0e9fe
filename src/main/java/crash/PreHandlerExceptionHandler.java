/*
 * Coroutine exception handler that, only on Android API 26 and 27, passes each coroutine exception
 * to the thread's uncaught-exception pre-handler, and does nothing on other API levels.
 * findPreHandler looks up the public static Thread method getUncaughtExceptionPreHandler by
 * reflection once and caches the result, or null, in _preHandler. handleException invokes that
 * method to get the handler and calls it with the current thread. Reflection errors from the
 * invocation propagate unwrapped through rethrow.
 */
package crash;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class PreHandlerExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    public PreHandlerExceptionHandler() {
        // Registering under CoroutineExceptionHandler.Key lets a coroutine context find this
        // element as its exception handler.
        super(CoroutineExceptionHandler.Key);
    }

    // holds `this` until the lookup has been done, then the found method or null
    private volatile Object _preHandler = this;
    private Method findPreHandler() {
        Object handler = _preHandler;
        // Any value other than the sentinel, null included, means the lookup already ran, so it is
        // not retried.
        if (handler != this) {
            return (Method) handler;
        }
        try {
            Method t = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
            // invoke(null) needs a static method, so a non-public or non-static match is treated
            // as absent.
            if (Modifier.isPublic(t.getModifiers()) && Modifier.isStatic(t.getModifiers()))
                handler = t;
            else
                handler = null;
        } catch (Throwable t) {
            handler = null;
        }
        _preHandler = handler;
        return (Method) handler;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // on API 26 and 27 the exception is passed to the thread's pre-handler
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Method preHandler = findPreHandler();
            final Object handler;
            try {
                handler = preHandler != null ? preHandler.invoke(null) : null;
            } catch (IllegalAccessException | InvocationTargetException e) {
                // propagate the reflection exception unchanged
                throw PreHandlerExceptionHandler.<RuntimeException>rethrow(e);
            }
            // A null or non-handler result drops the exception silently.
            Thread.UncaughtExceptionHandler h = handler instanceof Thread.UncaughtExceptionHandler
                    ? (Thread.UncaughtExceptionHandler) handler : null;
            if (h != null)
                h.uncaughtException(Thread.currentThread(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable t) throws T {
        // The cast is erased, so a checked exception leaves unwrapped; the caller's throw only
        // satisfies the compiler.
        throw (T) t;
    }
}
