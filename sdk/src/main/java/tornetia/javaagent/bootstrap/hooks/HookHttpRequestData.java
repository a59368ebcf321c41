/*
 * Mutable holder that is passed to and returned from HttpRequestHooks. It groups an HttpMeta, the
 * readable request view and a free-form user map. The constructor and setters store the given
 * references directly, so a hook may edit a part in place or swap in a new one.
 */
package tornetia.javaagent.bootstrap.hooks;

import tornetia.javaagent.bootstrap.hooks.httpDto.HttpMeta;
import tornetia.javaagent.bootstrap.hooks.httpDto.ReadableInput;

import java.util.Map;

public class HookHttpRequestData {
    private HttpMeta inputMeta;
    private ReadableInput readableInput;
    private Map<String,Object> userMeta;

    /**
     * Any argument may be null, because none is checked.
     */
    public HookHttpRequestData(HttpMeta inputMeta, ReadableInput readableInput, Map<String,Object> userMeta) {
        this.inputMeta = inputMeta;
        this.readableInput = readableInput;
        this.userMeta = userMeta;
    }

    public HttpMeta getInputMeta() {
        return inputMeta;
    }

    public void setInputMeta(HttpMeta inputMeta) {
        this.inputMeta = inputMeta;
    }

    public ReadableInput getReadableInput() {
        return readableInput;
    }

    public void setReadableInput(ReadableInput readableInput) {
        this.readableInput = readableInput;
    }

    public Map<String,Object> getUserMeta() {
        return userMeta;
    }

    public void setUserMeta(Map<String,Object> userMeta) {
        this.userMeta = userMeta;
    }

}
