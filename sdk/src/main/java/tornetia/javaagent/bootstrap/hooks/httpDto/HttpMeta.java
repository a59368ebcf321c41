/*
 * Empty type with no members, used only as the meta slot of the hook data holders.
 */
package tornetia.javaagent.bootstrap.hooks.httpDto;

public class HttpMeta {
}
