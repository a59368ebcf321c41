/*
 * Varargs callback returning an Object that may throw any checked exception.
 */
package tornetia.javaagent.bootstrap;

public interface OriginalFunction {
    public Object fn(Object... obj) throws Exception;
}
