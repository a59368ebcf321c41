/*
 * Runtime-retained annotation for types that lists base package names, defaulting to an empty
 * array.
 */
package tornetia.javaagent.bootstrap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface HtComponentScan {
  String[] basePackages() default {};
}
