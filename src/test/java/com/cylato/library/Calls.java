package com.cylato.library;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/* A callback that records each call as "name(arg, arg)", for the test thread to wait on. */
public final class Calls implements InvocationHandler {

    private final List<String> mCalls = new ArrayList<>();

    public <T> T of(Class<T> callback) {
        return callback.cast(Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, this));
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        mCalls.add(method.getName() + "(" + (args == null ? "" : Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", "))) + ")");
        notifyAll();
        return null;
    }

    /* the first call that starts with the given text, waited for up to five seconds */
    public synchronized String await(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            for (String call : mCalls) {
                if (call.startsWith(start)) return call;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("no call " + start + " in " + mCalls);
            wait(left);
        }
    }

    /* the calls so far that start with the given text */
    public synchronized List<String> named(String start) {
        return mCalls.stream().filter(call -> call.startsWith(start)).collect(Collectors.toList());
    }

    public synchronized List<String> all() {
        return new ArrayList<>(mCalls);
    }
}
