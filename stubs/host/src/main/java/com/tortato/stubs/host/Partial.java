package com.tortato.stubs.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Gives a host interface the few members a stand-in implements: each call goes to the public
 * method of the same name and parameters on the implementation; any other member is not part of
 * the stand-in and throws UnsupportedOperationException. Proxies are equal only to themselves, and
 * give their implementation back through {@link Unwrappable}.
 */
public final class Partial {

    public interface Unwrappable {
        Object unwrap();
    }

    private Partial() {
    }

    public static <T> T of(Class<T> type, Object implementation) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type, Unwrappable.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return implementation.toString();
                        case "unwrap":
                            return implementation;
                        default:
                    }
                    Method target;
                    try {
                        target = implementation.getClass().getMethod(method.getName(), method.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                                + " is not part of the stand-in");
                    }
                    try {
                        target.setAccessible(true);
                        return target.invoke(implementation, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause();
                    }
                }));
    }
}
