/*
 * Marker annotation for methods with no elements, kept at runtime so its presence can be checked
 * reflectively.
 */
package tornetia.javaagent.bootstrap.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HtUnmock {
}
