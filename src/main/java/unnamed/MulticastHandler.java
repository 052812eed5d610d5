/*
 * Invocation handler that forwards each call on the proxy to every listener in array order,
 * discards their return values and returns null.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class MulticastHandler implements InvocationHandler {
    final Object[] listeners;

    MulticastHandler(Object[] listeners) {
        this.listeners = listeners;
    }

    @Override public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        for (Object listener : listeners) {
            try {
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                final Throwable cause = e.getCause();
                // A listener throwing Session2.StopException silently skips the remaining
                // listeners; any other cause is rethrown still wrapped in
                // InvocationTargetException.
                if (cause instanceof Session2.StopException) break;
                throw e;
            }
        }
        return null;
    }
}
