/*
 * Binds every method parameter marked with InterceptorClassName to one fixed string, the name
 * given at construction. ByteBuddy's annotation-driven delegation uses getHandledType to learn
 * which annotation this binder serves, then calls bind for each parameter carrying it.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.bootstrap.annotation.InterceptorClassName;
import tornetia.net.bytebuddy.description.annotation.AnnotationDescription;
import tornetia.net.bytebuddy.description.method.MethodDescription;
import tornetia.net.bytebuddy.description.method.ParameterDescription;
import tornetia.net.bytebuddy.implementation.Implementation;
import tornetia.net.bytebuddy.implementation.bind.MethodDelegationBinder;
import tornetia.net.bytebuddy.implementation.bind.annotation.TargetMethodAnnotationDrivenBinder;
import tornetia.net.bytebuddy.implementation.bytecode.StackManipulation;
import tornetia.net.bytebuddy.implementation.bytecode.assign.Assigner;
import tornetia.net.bytebuddy.implementation.bytecode.constant.TextConstant;

/**
 * A parameter binder for a {@link InterceptorClassName} annotation.
 */
public class InterceptorClassNameBinder implements TargetMethodAnnotationDrivenBinder.ParameterBinder<InterceptorClassName> {
    /**
     * The Fully Qualified interceptor name.
     */
    private final String interceptorClassName;

    /**
     * Creates a new interceptor class name annotation binder.
     *
     * @param interceptorClassName The Fully Qualified interceptor name.
     */
    public InterceptorClassNameBinder(String interceptorClassName) {
        this.interceptorClassName = interceptorClassName;
    }

    @Override
    public Class<InterceptorClassName> getHandledType() {
        // ByteBuddy matches this type against parameter annotations to pick this binder.
        return InterceptorClassName.class;
    }

    @Override
    public MethodDelegationBinder.ParameterBinding<?> bind(AnnotationDescription.Loadable<InterceptorClassName> annotation,
                                                           MethodDescription source,
                                                           ParameterDescription target,
                                                           Implementation.Target implementationTarget,
                                                           Assigner assigner,
                                                           Assigner.Typing typing) {
        // The annotation, source method, target parameter and assigner are all ignored, so each
        // bound parameter receives the same string constant, loaded without any assignment check.
        StackManipulation constant = new TextConstant(interceptorClassName);
        if (!constant.isValid()) {
            // Illegal marks the binding as impossible, so this delegation target is not chosen.
            return MethodDelegationBinder.ParameterBinding.Illegal.INSTANCE;
        }
        // Anonymous wraps the constant so it is pushed as the argument for this parameter.
        return new MethodDelegationBinder.ParameterBinding.Anonymous(constant);
    }

}
