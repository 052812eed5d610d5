package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** Delivers a listener's callbacks, from whatever thread they come, on the presenter's main thread. */
final class ProxyHandler implements InvocationHandler {
    private final SessionPresenter presenter;
    private final Object target;

    ProxyHandler(SessionPresenter presenter, Object target) {
        this.presenter = presenter;
        this.target = target;
    }

    @Override
    public Object invoke(Object proxy, final Method method, final Object[] args) {
        presenter.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    method.invoke(target, args);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        return null;
    }
}
