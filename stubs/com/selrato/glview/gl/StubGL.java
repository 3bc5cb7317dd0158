package com.selrato.glview.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

/**
 * Stand-in for OpenGL ES 1.1 (the device's GL driver, javax.microedition.khronos.opengles.GL11),
 * which is a renderer the host JVM does not have. Every call is accepted and answers the default
 * of its return type (0, false, null); nothing is drawn. Tests and starts hand it to
 * GLRootView.onSurfaceCreated/onSurfaceChanged/onDrawFrame as the GL thread would.
 */
public final class StubGL {

    private StubGL() {
    }

    public static GL11 create() {
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getDeclaringClass() == Object.class) {
                    switch (method.getName()) {
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return "StubGL";
                    }
                }
                Class<?> type = method.getReturnType();
                if (type == boolean.class) return false;
                if (type == int.class) return 0;
                if (type == long.class) return 0L;
                if (type == float.class) return 0f;
                if (type == double.class) return 0d;
                if (type == short.class) return (short) 0;
                if (type == byte.class) return (byte) 0;
                if (type == char.class) return (char) 0;
                return null;
            }
        };
        return (GL11) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
                new Class<?>[]{GL11.class, GL11ExtensionPack.class}, handler);
    }
}
