/*
 * Request hook interface; both defaults return the input unchanged, so an implementer overrides
 * only the phase it needs.
 */
package tornetia.javaagent.bootstrap.hooks;

public interface HttpRequestHooks {

    public default HookHttpRequestData beforeRecord(HookHttpRequestData req) {
        return req;
    }
    public default HookHttpRequestData beforeReplay(HookHttpRequestData req){
        return req;
    }
}
