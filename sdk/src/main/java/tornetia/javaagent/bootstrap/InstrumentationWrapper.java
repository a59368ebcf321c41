/*
 * Acts as the Byte Buddy delegation target that hands intercepted calls to interceptor classes
 * loaded from the agent jar. Each intercept overload first checks for an unmocked context and,
 * inside one, runs the original directly. Methods carrying one of the listed annotations then go
 * down the annotation path, and all others go down the library path. The library path calls a
 * static method of the same name on the interceptor, in one of two signatures detected by
 * getSignatureType. The annotation path calls a static intercept that also receives the Method.
 * Setup failures are logged and the original runs, while exceptions thrown by an interceptor are
 * unwrapped and rethrown.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.bootstrap.EnumManager.InterceptorSignatureType;
import tornetia.javaagent.bootstrap.annotation.HtManualMock;
import tornetia.javaagent.bootstrap.annotation.HtSkipInstrumentation;
import tornetia.javaagent.bootstrap.annotation.HtUnmock;
import tornetia.javaagent.bootstrap.annotation.InterceptorClassName;
import tornetia.javaagent.bootstrap.util.UnmockedContext;
import tornetia.net.bytebuddy.implementation.bind.annotation.AllArguments;
import tornetia.net.bytebuddy.implementation.bind.annotation.Morph;
import tornetia.net.bytebuddy.implementation.bind.annotation.Origin;
import tornetia.net.bytebuddy.implementation.bind.annotation.RuntimeType;
import tornetia.net.bytebuddy.implementation.bind.annotation.SuperCall;
import tornetia.net.bytebuddy.implementation.bind.annotation.This;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;

public class InstrumentationWrapper {

    /**
     * Each construction overwrites this shared static. The intercept overloads read the class name
     * from their bound parameter, which shadows it.
     */
    private static String interceptorClassName = null;

    private static final List<Class> tornetiaAnnotations = List.of(
            HtUnmock.class,
            HtManualMock.class,
            HtSkipInstrumentation.class
    );

    /**
     * These are kept as names and loaded only when checked, so this class needs no Spring types in
     * order to load.
     */
    private static final String[] springAnnotations = {
            "org.springframework.kafka.annotation.KafkaListener",
    };

    public InstrumentationWrapper(String interceptorClassName) {
        InstrumentationWrapper.interceptorClassName = interceptorClassName;
    }

    @RuntimeType
    public static Object intercept(
            @SuperCall Callable<?> superMethod,
            @Origin Method method,
            @AllArguments Object[] args,
            @This(optional = true) Object object,
            @InterceptorClassName String interceptorClassName
    ) throws Throwable {
        // A debug line is logged and no interceptor class is loaded.
        if (UnmockedContext.isUnmockedContext()) {
            SdkLogger.debug("Unmocked context. Skipping instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return superMethod.call();
        }

        if (isAnnotated(method)) {
            return instrumentAnnotationMethod(superMethod, method, args, object, interceptorClassName);
        } else {
            return instrumentLibraryMethod(superMethod, method, args, object, interceptorClassName);
        }
    }

    @RuntimeType
    public static Object intercept(
            @SuperCall Callable<?> superMethod,
            @Origin Method method,
            @AllArguments Object[] args,
            @This(optional = true) Object object,
            @Morph OriginalFunction originalFunction,
            @InterceptorClassName String interceptorClassName
    ) throws Throwable {
        if (UnmockedContext.isUnmockedContext()) {
            SdkLogger.debug("Unmocked context. Skipping instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return superMethod.call();
        }

        if (isAnnotated(method)) {
            return instrumentAnnotationMethod(superMethod, method, args, object, interceptorClassName);
        } else {
            return instrumentLibraryMethod(superMethod, method, args, object, interceptorClassName, originalFunction);
        }
    }

    private static boolean isAnnotated(Method method) {
        for (Class annotation : tornetiaAnnotations) {
            if (method.isAnnotationPresent(annotation)) {
                return true;
            }
        }

        // A ClassNotFoundException ends the whole loop, so when Spring is absent the result is
        // false.
        try {
            for (String className : springAnnotations) {
                Class<?> clazz = ClassLoader.getSystemClassLoader().loadClass(className);
                if (method.isAnnotationPresent((Class<? extends Annotation>) clazz)) {
                    return true;
                }
            }
        } catch (ClassNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Probes the interceptor by the intercepted method's name. TYPE1 is the three-parameter form,
     * and TYPE2 is the form with an extra OriginalFunction.
     */
    static InterceptorSignatureType getSignatureType(Class<?> delegateClass, Method method) {
        try {
            delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class);
            return InterceptorSignatureType.TYPE1;
        } catch (NoSuchMethodException e1) {
            try {
                delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class, OriginalFunction.class);
            } catch (NoSuchMethodException e2) {
                System.err.println("Method " + method.getName() + " not found in class " + delegateClass.getName());
            }
            // TYPE2 is returned even when neither form exists. The caller's later lookup then
            // throws NoSuchMethodException, which ends in the fallback to the original call.
            return InterceptorSignatureType.TYPE2;
        }
    }


    private static Object instrumentLibraryMethod(
            Callable<?> superMethod,
            Method method,
            Object[] args,
            Object object,
            String interceptorClassName
    ) throws Throwable {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper.loadClass(javaagentFile, interceptorClassName);
            InterceptorSignatureType signatureType = getSignatureType(delegateClass, method);
            // Without an OriginalFunction, this overload can only serve TYPE1. The thrown
            // exception is caught below and logged, and the original runs instead.
            if (signatureType != InterceptorSignatureType.TYPE1) {
                throw new Exception("didnt get original function for class " + method.getDeclaringClass().getName());
            }
            Method delegateMethod = delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class);
            // The null receiver means the interceptor method must be static.
            return delegateMethod.invoke(null, superMethod, args, object);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } catch (Exception e) {
            SdkLogger.err("Error in InstrumentationWrapper: " + e.getMessage() + ". Instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return superMethod.call();
        }
    }

    private static Object instrumentLibraryMethod(
            Callable<?> superMethod,
            Method method,
            Object[] args,
            Object object,
            String interceptorClassName,
            OriginalFunction originalFunction
    ) throws Throwable {
        try {
            File javaagentFile = AgentJar.get();
            Class<?> delegateClass = AgentClassLoaderWrapper.loadClass(javaagentFile, interceptorClassName);
            InterceptorSignatureType signatureType = getSignatureType(delegateClass, method);
            // Both forms are accepted here and picked by signature, with the morph handle passed
            // only to TYPE2.
            if(signatureType == InterceptorSignatureType.TYPE1){
                Method delegateMethod = delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class);
                return delegateMethod.invoke(null, superMethod, args, object);
            }else{
                Method delegateMethod = delegateClass.getDeclaredMethod(method.getName(), Callable.class, Object[].class, Object.class, OriginalFunction.class);
                return delegateMethod.invoke(null, superMethod, args, object, originalFunction);
            }

        } catch (InvocationTargetException e) {
            throw e.getCause();
        } catch (Exception e) {
            SdkLogger.err("Error in InstrumentationWrapper: " + e.getMessage() + ". Instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return superMethod.call();
        }
    }

    private static Object instrumentAnnotationMethod(
            Callable<?> superMethod,
            Method method,
            Object[] args,
            Object object,
            String interceptorClassName
    ) throws Throwable {
        Method delegateMethod;
        // Lookup and invocation sit in separate try blocks, so only a failed lookup falls back to
        // the original. An interceptor's own failure still propagates.
        try {
            Class<?> delegateClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), interceptorClassName);
            // One fixed method name, with the Method as the last argument, lets a single
            // interceptor class serve every annotated method.
            delegateMethod = delegateClass.getDeclaredMethod("intercept", Callable.class, Object[].class, Object.class, Method.class);
        }catch (Exception e){
            SdkLogger.err("Error in InstrumentationWrapper: " + e.getMessage() + ". Instrumentation for class: " + method.getDeclaringClass().getName() + ". Method: " + method.getName());
            return superMethod.call();
        }

        try {
            return delegateMethod.invoke(null, superMethod, args, object, method);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }


}
