/*
 * Mutable holder that is passed to and returned from the beforeRecord and beforeReplay methods of
 * HttpResponseHooks. It groups an HttpMeta, the readable response view and a free-form user map.
 * The constructor and setters keep the given references with no copying or null checks, so a hook
 * may edit a part in place or replace it.
 */
package tornetia.javaagent.bootstrap.hooks;

import tornetia.javaagent.bootstrap.hooks.httpDto.HttpMeta;
import tornetia.javaagent.bootstrap.hooks.httpDto.ReadableOutput;

import java.util.Map;

public class HookHttpResponseData {
    private HttpMeta outputMeta;
    private ReadableOutput readableOutput;
    private Map<String,Object> userMeta;

    public HookHttpResponseData(HttpMeta outputMeta, ReadableOutput readableOutput, Map<String,Object> userMeta) {
        this.outputMeta = outputMeta;
        this.readableOutput = readableOutput;
        this.userMeta = userMeta;
    }

    public HttpMeta getOutputMeta() {
        return outputMeta;
    }

    public void setOutputMeta(HttpMeta outputMeta) {
        this.outputMeta = outputMeta;
    }

    public ReadableOutput getReadableOutput() {
        return readableOutput;
    }

    public void setReadableOutput(ReadableOutput readableOutput) {
        this.readableOutput = readableOutput;
    }

    public Map<String,Object> getUserMeta() {
        return userMeta;
    }

    public void setUserMeta(Map<String,Object> userMeta) {
        this.userMeta = userMeta;
    }
}
