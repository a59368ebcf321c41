/*
 * Marker for method parameters; InterceptorClassNameBinder fills each such parameter with its
 * configured interceptor class name.
 */
package tornetia.javaagent.bootstrap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface InterceptorClassName {
}
