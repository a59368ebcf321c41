/*
 * Runtime-retained method annotation with one required element, configClass, which takes a Class.
 */
package tornetia.javaagent.bootstrap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HtManualMock {
  Class<?> configClass();
}
