/*
 * Gives a real object for an interface class known only at run time and routes its calls to the
 * subclass's invoke. The constructor builds a java.lang.reflect.Proxy whose inner handler answers
 * equals, hashCode and toString by identity, so the object can sit in hash collections without
 * reaching the subclass. Every other call goes on to the outer invoke. getArgOfType lets that
 * invoke read typed values from the untyped argument array.
 */
package com.meldelix.sdk.zap.reflection;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements an interface that is only known at run time: every call on the implementation,
 * except those of Object, reaches invoke.
 */
public abstract class ReflectionInterfaceProxy implements InvocationHandler {
    /**
     * Null only when the constructor got no interface class; it is set once and never changes.
     */
    private final Object mImplementation;

    public ReflectionInterfaceProxy(final Class<?> interfaceClass) {
        if (interfaceClass == null) {
            // A missing interface yields no implementation
            mImplementation = null;
        }
        else {
            // The proxy is defined in the interface's own class loader, so the interface type
            // resolves there.
            mImplementation = Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] { interfaceClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                            // equals, hashCode and toString answer for the implementation itself
                            if (method.getDeclaringClass() == Object.class) {
                                if (method.getName().equals("equals")) {
                                    // The proxy's equals always gets exactly one argument, and
                                    // equality is identity.
                                    return proxy == args[0];
                                }
                                if (method.getName().equals("hashCode")) {
                                    // This uses the identity hash so that equal proxies, which are
                                    // the same object, always share a hash.
                                    return System.identityHashCode(proxy);
                                }
                                return "implementation of " + interfaceClass.getName();
                            }
                            // The outer instance is the handler here, so subclasses implement
                            // invoke and receive the proxy itself as its first argument.
                            return ReflectionInterfaceProxy.this.invoke(proxy, method, args);
                        }
                    });
        }
    }

    /**
     * The object implementing the interface, or null when the interface is missing.
     */
    public Object getInterfaceImplementation() {
        return mImplementation;
    }

    /**
     * Returns args[index] when it is there and of the given type, else defaultValue. A missing
     * type (null) always gives defaultValue.
     */
    protected static <Type> Type getArgOfType(final Object[] args, final int index, final Class<Type> cls, final Type defaultValue) {
        // A null element fails isInstance, so it also gives the default. For example, with args
        // {"a", 3}, index 1 and Integer.class the result is 3, while String.class gives
        // defaultValue.
        if (args == null || index >= args.length || cls == null || !cls.isInstance(args[index])) {
            return defaultValue;
        }
        return cls.cast(args[index]);
    }
}
