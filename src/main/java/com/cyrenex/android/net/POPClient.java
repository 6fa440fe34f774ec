/*
 * getProxy returns a dynamic proxy whose handler sends every interface method to call. call builds
 * a POPMessage (policy, API name, protocol, parameters and, for @Cache methods, a cache key), runs
 * an HttpConnectRequestCallable on the current thread, and turns the callback's outcome into a
 * return value or an exception. Each message gets its own clone of the client's policy.
 */
package com.cyrenex.android.net;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.cyrenex.android.net.annotation.API;
import com.cyrenex.android.net.annotation.APIParameter;
import com.cyrenex.android.net.annotation.Cache;
import com.cyrenex.android.net.connector.HttpConnectRequestCallable;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Client of the cloud service. getProxy turns an interface of API methods into calls: each call
 * is one blocking HTTP round trip on the calling thread, and a failure is thrown as a
 * RuntimeException. The API name is the method's @API value, else the method name; arguments
 * are sent under their @APIParameter names, null arguments are left out.
 */
public class POPClient {

    public final Context context;
    public final POPClientPolicy policy;

    private final String userAgent;

    public POPClient(Context context, POPClientPolicy policy) {
        this.context = context;
        this.policy = policy;
        // Built once per client from the OS release and device model, and passed to every request.
        this.userAgent = "POPClient (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    @SuppressWarnings("unchecked")
    public <T> T getProxy(final Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Object methods such as toString, equals and hashCode run on the handler
                        // itself instead of becoming remote calls.
                        if (method.getDeclaringClass() == Object.class) {
                            return method.invoke(this, args);
                        }
                        return call(service, method, args);
                    }
                });
    }

    private Object call(Class<?> service, Method method, Object[] args) {
        POPMessage msg = new POPMessage();
        msg.client = this;
        msg.policy = policy.clone();
        // A policy with no server host takes the one from WzSdkSwitcher at call time, so each call
        // uses the host current at that moment.
        if (msg.policy.serverHost == null) {
            msg.policy.serverHost = WzSdkSwitcher.getInstance().getServerHost();
        }
        API api = method.getAnnotation(API.class);
        API serviceApi = service.getAnnotation(API.class);
        msg.name = (api != null && api.value().length() > 0) ? api.value() : method.getName();
        // The protocol is taken from the method's @API first, then the interface's @API, then the
        // policy. An empty string means unset at each level.
        if (api != null && api.protocol().length() > 0) {
            msg.protocol = api.protocol();
        } else if (serviceApi != null && serviceApi.protocol().length() > 0) {
            msg.protocol = serviceApi.protocol();
        } else {
            msg.protocol = msg.policy.protocol;
        }

        // With protocol "p", calling queryDevice(0, "abc") with both parameters in the key gives
        // "p/queryDevice?id=0&clientDeviceId=abc". Strings are appended raw and other values as
        // JSON.
        StringBuilder cacheKey = new StringBuilder(msg.protocol).append('/').append(msg.name);
        char separator = '?';
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; args != null && i < args.length; i++) {
            APIParameter parameter = null;
            for (Annotation a : paramAnnotations[i]) {
                if (a instanceof APIParameter) {
                    parameter = (APIParameter) a;
                }
            }
            // A parameter without @APIParameter is sent as arg0, arg1 and so on by position, and
            // always counts in the cache key.
            String key = (parameter != null && parameter.value().length() > 0)
                    ? parameter.value() : "arg" + i;
            if (args[i] != null) {
                msg.params.put(key, args[i]);
            }
            // Null arguments are left out of params but still appear in the cache key.
            if (parameter == null || parameter.cacheKey()) {
                cacheKey.append(separator).append(key).append('=')
                        .append(args[i] instanceof String ? args[i] : JSON.toJSONString(args[i]));
                separator = '&';
            }
        }
        Cache cache = method.getAnnotation(Cache.class);
        if (cache != null) {
            msg.cacheType = cache.value();
            msg.cacheKey = cacheKey.toString();
        }

        // One-element arrays let the anonymous callback hand values back, since captured locals
        // must be final. They are read as soon as call() returns.
        final Object[] outcome = new Object[1];
        final Exception[] failure = new Exception[1];
        @SuppressWarnings({"rawtypes", "unchecked"})
        HttpConnectRequestCallable<?> callable = new HttpConnectRequestCallable(msg,
                method.getReturnType(), new FeedbackCallback<Object>() {
                    @Override
                    public void feedbackBody(Object body) {
                        outcome[0] = body;
                    }

                    @Override
                    public void failed(Exception e) {
                        failure[0] = e;
                    }
                }, userAgent);
        try {
            callable.call();
        } catch (Exception e) {
            failure[0] = e;
        }
        // A checked exception is wrapped with its message and cause, because throwing it from the
        // proxy would surface as UndeclaredThrowableException for interfaces that declare none.
        if (failure[0] != null) {
            if (failure[0] instanceof RuntimeException) {
                throw (RuntimeException) failure[0];
            }
            throw new RuntimeException(failure[0].getMessage(), failure[0]);
        }
        // If neither callback ran, the result is null.
        return outcome[0];
    }
}
