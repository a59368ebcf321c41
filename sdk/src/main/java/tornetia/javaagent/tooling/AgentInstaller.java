/*
 * Parses the comma-separated agent arguments into AppConfig, then builds one ByteBuddy agent. The
 * agent leaves the SDK's own classes alone, logs transformation errors, and routes each matched
 * method through InstrumentationWrapper together with the name of the interceptor to call. The
 * servlet rule targets HttpServlet's public two-argument service method, while the annotation
 * rules apply only to types under the configured application packages. Each rule except the
 * @HtUnmock one can be switched off through isEnabled. The builder is installed on the
 * Instrumentation only after every rule has been added.
 */
package tornetia.javaagent.tooling;

import tornetia.javaagent.bootstrap.EnumManager.InstrumentationName;
import tornetia.javaagent.bootstrap.InstrumentationWrapper;
import tornetia.javaagent.bootstrap.InterceptorClassNameBinder;
import tornetia.javaagent.bootstrap.OriginalFunction;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.net.bytebuddy.agent.builder.AgentBuilder;
import tornetia.net.bytebuddy.description.method.MethodDescription;
import tornetia.net.bytebuddy.description.type.TypeDescription;
import tornetia.net.bytebuddy.dynamic.DynamicType;
import tornetia.net.bytebuddy.implementation.MethodDelegation;
import tornetia.net.bytebuddy.implementation.bind.annotation.Morph;
import tornetia.net.bytebuddy.matcher.ElementMatcher;
import tornetia.net.bytebuddy.utility.JavaModule;

import java.lang.instrument.Instrumentation;

import static tornetia.net.bytebuddy.matcher.ElementMatchers.isAnnotatedWith;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.named;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.none;
import static tornetia.net.bytebuddy.matcher.ElementMatchers.takesArguments;

/**
 * Installs the SDK's transformations. Called by AgentInitializer with the arguments that
 * TornetiaAgent.start joined: serviceId,serviceName,apiKey,exporterUrl,applicationClass.
 */
public class AgentInstaller {

    public static void install(Instrumentation inst, String agentArgs) {
        // Split on commas, so no single argument can itself contain a comma.
        AppConfig.parseCommandLineArgs(agentArgs.split(","));
        if ("REPLAY".equals(StringConstantsUtils.MODE)) {
            AppConfig.getCliServerHostAndPort();
        }

        // Nothing under tornetia. is transformed, so the SDK and its relocated libraries are never
        // intercepted.
        AgentBuilder agentBuilder = new AgentBuilder.Default()
                .ignore(nameStartsWith("tornetia."))
                .with(new AgentBuilder.Listener.Adapter() {
                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                        // A failure for one type is only logged; installation continues for the
                        // other types.
                        SdkLogger.err("Could not instrument " + typeName + ": " + throwable);
                    }
                });

        if (isEnabled(InstrumentationName.TOMCAT)) {
            // Matches service(ServletRequest, ServletResponse) by name, argument count and public
            // access. The protected service(HttpServletRequest, HttpServletResponse) is not
            // matched.
            agentBuilder = agentBuilder.type(named("jakarta.servlet.http.HttpServlet"))
                    .transform(delegate(named("service").and(takesArguments(2))
                                    .and(MethodDescription::isPublic),
                            "tornetia.javaagent.instrumentation.tomcat.HttpServletInterceptor"));
        }
        // Starts from none(), so with no packages configured no application type matches and the
        // annotation rules do nothing. The trailing dot means com.acme matches com.acme.Foo but
        // not com.acmeX.Bar.
        ElementMatcher.Junction<TypeDescription> applicationTypes = none();
        for (String applicationPackage : AppConfig.getApplicationPackagesToScan()) {
            applicationTypes = applicationTypes.or(nameStartsWith(applicationPackage + "."));
        }
        // Not guarded by isEnabled, so @HtUnmock methods are intercepted whenever their type
        // matches.
        agentBuilder = agentBuilder.type(applicationTypes)
                .transform(delegate(isAnnotatedWith(named("tornetia.javaagent.bootstrap.annotation.HtUnmock")),
                        "tornetia.javaagent.instrumentation.unmock.UnmockInterceptor"));
        if (isEnabled(InstrumentationName.SKIP_INSTRUMENTATION)) {
            agentBuilder = agentBuilder.type(applicationTypes)
                    .transform(delegate(isAnnotatedWith(named("tornetia.javaagent.bootstrap.annotation.HtSkipInstrumentation")),
                            "tornetia.javaagent.instrumentation.unmock.SkipInstrumentationInterceptor"));
        }
        if (isEnabled(InstrumentationName.MANUAL_MOCK)) {
            agentBuilder = agentBuilder.type(applicationTypes)
                    .transform(delegate(isAnnotatedWith(named("tornetia.javaagent.bootstrap.annotation.HtManualMock")),
                            "tornetia.javaagent.instrumentation.manualmock.ManualMockInterceptor"));
        }
        agentBuilder.installOn(inst);
    }

    /**
     * An instrumentation is left out when its key is "false" as a system property or an
     * environment variable.
     */
    static boolean isEnabled(InstrumentationName name) {
        // The check ignores case, so FALSE also disables. Either source alone can disable a rule;
        // a missing key or any other value leaves it enabled.
        return !"false".equalsIgnoreCase(System.getProperty(name.getKey()))
                && !"false".equalsIgnoreCase(System.getenv(name.getKey()));
    }

    static AgentBuilder.Transformer delegate(ElementMatcher<? super MethodDescription> methods, String interceptorClassName) {
        // Each matched method delegates to InstrumentationWrapper. The wrapper receives the
        // interceptor's class name as a string and an OriginalFunction that can call the original
        // method with new arguments, which is how the servlet interceptor passes in its wrappers.
        return (DynamicType.Builder<?> builder, TypeDescription type, ClassLoader loader, JavaModule module, java.security.ProtectionDomain domain) ->
                builder.method(methods).intercept(MethodDelegation.withDefaultConfiguration()
                        .withBinders(new InterceptorClassNameBinder(interceptorClassName), Morph.Binder.install(OriginalFunction.class))
                        .to(InstrumentationWrapper.class));
    }
}
