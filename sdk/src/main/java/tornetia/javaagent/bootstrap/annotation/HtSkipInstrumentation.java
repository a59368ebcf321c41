/*
 * Runtime-retained method annotation listing EnumManager.InstrumentationName constants; because
 * the element is named value, it can be written without naming the element.
 */
package tornetia.javaagent.bootstrap.annotation;

import tornetia.javaagent.bootstrap.EnumManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface HtSkipInstrumentation {
  EnumManager.InstrumentationName[] value();
}
