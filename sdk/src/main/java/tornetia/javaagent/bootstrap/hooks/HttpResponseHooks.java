/*
 * Response hook interface; both defaults return the input unchanged, so an implementer overrides
 * only the phase it needs.
 */
package tornetia.javaagent.bootstrap.hooks;

public interface HttpResponseHooks {
    public default HookHttpResponseData beforeRecord(HookHttpResponseData res) {
        return res;
    }
    public default HookHttpResponseData beforeReplay(HookHttpResponseData res){
        return res;
    }
}
