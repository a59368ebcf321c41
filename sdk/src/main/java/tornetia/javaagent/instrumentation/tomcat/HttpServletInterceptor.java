/*
 * Intercepts each HttpServlet.service call. It wraps the request and the response so their bodies
 * are kept, runs the servlet under a context that carries a request id, then turns the captured
 * data into readable input and output, passes both through the user's hooks, and posts the result.
 * In RECORD mode the id is a fresh UUID, and the recording goes to the exporter together with the
 * tags and mocks gathered in MemoryStore under that id. In REPLAY mode the id comes from a header,
 * the recorded mocks are loaded into MemoryStore before the servlet runs, and the output goes to
 * the CLI server. The root-trace flag is on while agent code runs and off while the servlet runs.
 */
package tornetia.javaagent.instrumentation.tomcat;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import tornetia.com.google.gson.Gson;
import tornetia.com.google.gson.reflect.TypeToken;
import tornetia.io.opentelemetry.context.Context;
import tornetia.io.opentelemetry.context.Scope;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.OriginalFunction;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.blockrequests.SamplingHelper;
import tornetia.javaagent.bootstrap.config.AppConfig;
import tornetia.javaagent.bootstrap.hooks.HookHttpRequestData;
import tornetia.javaagent.bootstrap.hooks.HookHttpResponseData;
import tornetia.javaagent.bootstrap.hooks.HooksManager;
import tornetia.javaagent.bootstrap.hooks.HttpRequestHooks;
import tornetia.javaagent.bootstrap.hooks.HttpResponseHooks;
import tornetia.javaagent.bootstrap.hooks.httpDto.HttpMeta;
import tornetia.javaagent.bootstrap.hooks.httpDto.ReadableInput;
import tornetia.javaagent.bootstrap.hooks.httpDto.ReadableOutput;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.instrumentation.unmock.SkipInstrumentationHelper;
import tornetia.javaagent.mock.helper.HtSpanUtils;
import tornetia.javaagent.mock.helper.MemoryStore;
import tornetia.javaagent.mock.helper.MockConstantsHelper;
import tornetia.javaagent.tooling.ServerClient;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Records (RECORD) or answers from a recording (REPLAY) each incoming request that reaches
 * HttpServlet#service(ServletRequest, ServletResponse).
 */
public class HttpServletInterceptor {
    /**
     * Shared by body parsing and mock loading. A Gson instance can be used from many threads.
     */
    private static final Gson gson = new Gson();

    public static Object service(Callable<?> superCall, Object[] args, Object servlet, OriginalFunction originalFunction) throws Exception {
        // Set on every intercepted call, including the calls that are passed straight through
        // below.
        System.setProperty("APP_STATUS", EnumManager.AppHealthStatus.UP.name());
        Context current = Context.current();
        // an outer capture on this thread (a forward or include) already handles this request
        if (current.get(MockConstantsHelper.HT_REQUEST_ID) != null || "yes".equals(current.get(StringConstantsUtils.HT_DO_NOT_MOCK))
                || SkipInstrumentationHelper.isSkipped(EnumManager.InstrumentationName.TOMCAT)
                || !(args[0] instanceof HttpServletRequest) || !(args[1] instanceof HttpServletResponse)) {
            // Calls the original service unchanged, with the original arguments.
            return superCall.call();
        }
        HttpServletRequest request = (HttpServletRequest) args[0];
        // The flag stays on while agent code works on this thread. The finally block clears it
        // even when recording or the servlet throws.
        HtSpanUtils.setRootTraceFn(true);
        try {
            // Any mode other than REPLAY records.
            if ("REPLAY".equals(StringConstantsUtils.MODE)) {
                return replay(superCall, request, (HttpServletResponse) args[1], originalFunction);
            }
            return record(superCall, request, (HttpServletResponse) args[1], originalFunction);
        } finally {
            HtSpanUtils.setRootTraceFn(false);
        }
    }

    private static Object record(Callable<?> superCall, HttpServletRequest request, HttpServletResponse response,
                                 OriginalFunction originalFunction) throws Exception {
        String path = request.getRequestURI();
        // The sampling decision sees lowercased header names. A BLOCK_LOCAL answer skips capture
        // entirely.
        SamplingHelper.SamplingMode samplingMode = SamplingHelper.getHttpRequestSamplingMode(headers(request), request.getMethod(), path);
        if (samplingMode == SamplingHelper.SamplingMode.BLOCK_LOCAL) {
            // Marks the context as do-not-mock, so nested service calls on this thread (forwards
            // or includes) pass straight through because of the check in service.
            try (Scope ignored = Context.current().with(StringConstantsUtils.HT_DO_NOT_MOCK, "yes").makeCurrent()) {
                return runServlet(superCall);
            }
        }
        String requestId = UUID.randomUUID().toString();
        // The body is read here, before the servlet runs, so the servlet consumes the in-memory
        // copy.
        CapturedRequest capturedRequest = new CapturedRequest(request);
        CapturedResponse capturedResponse = new CapturedResponse(response);
        long start = System.currentTimeMillis();
        try (Scope ignored = Context.current().with(MockConstantsHelper.HT_REQUEST_ID, requestId).makeCurrent()) {
            // The wrappers, not the container's objects, reach the servlet, because the original
            // method is invoked with them rather than through superCall.
            return runServlet(() -> originalFunction.fn(capturedRequest, capturedResponse));
        } finally {
            // The finally block runs even when the servlet throws, so failing requests are
            // recorded too. finish must come before readableOutput or writer text is missing.
            capturedResponse.finish();
            // The key joins the method and the path, for example GET_::_/orders, and is passed
            // with the elapsed milliseconds.
            SamplingHelper.considerHttpRequestForSampling(request.getMethod() + "_::_" + path, System.currentTimeMillis() - start);
            // Removing the entry both collects what the servlet's outgoing calls stored and frees
            // it. remove returns empty data when nothing was stored.
            MemoryStore.RequestData gathered = MemoryStore.getInstance().remove(requestId);
            ReadableInput input = hookInput(readableInput(capturedRequest), false);
            ReadableOutput output = hookOutput(readableOutput(capturedResponse), false);
            Map<String, Object> recording = new LinkedHashMap<>();
            recording.put("requestId", requestId);
            recording.put("serviceId", AppConfig.getServiceId());
            recording.put("serviceName", AppConfig.getServiceName());
            recording.put("commitHash", System.getProperty("commit_hash"));
            recording.put("branch", System.getProperty("branch"));
            recording.put("input", input);
            recording.put("output", output);
            recording.put("tags", gathered.tags);
            recording.put("mocks", gathered.mocks);
            // Posted asynchronously, so the export does not hold up the response.
            ServerClient.postAsync(AppConfig.getExporterUrl() + "/v1/requests", recording);
        }
    }

    private static Object replay(Callable<?> superCall, HttpServletRequest request, HttpServletResponse response,
                                 OriginalFunction originalFunction) throws Exception {
        // Without this header the request was not started by a replay, so it runs live with
        // nothing captured or sent.
        String requestId = request.getHeader(MockConstantsHelper.REQUEST_ID_HEADER);
        if (requestId == null || requestId.isEmpty()) {
            return runServlet(superCall);
        }
        try {
            // Mocks are fetched by the URL-encoded id from the header. Any failure here is only
            // logged, and the servlet then runs without recorded mocks.
            String mocks = ServerClient.get(ServerClient.cliServerUrl() + "/v1/mocks?requestId=" + URLEncoder.encode(requestId, StandardCharsets.UTF_8));
            List<Map<String, Object>> recordedMocks = gson.fromJson(mocks, new TypeToken<List<Map<String, Object>>>() {}.getType());
            if (recordedMocks != null) {
                // Stored before the servlet runs, so intercepted calls inside it can find their
                // recorded answers under the same id.
                MemoryStore.getInstance().get(requestId).replayMocks.addAll(recordedMocks);
            }
        } catch (Exception e) {
            SdkLogger.err("No mocks for replayed request " + requestId + ", its calls run live: " + e.getMessage());
        }
        CapturedRequest capturedRequest = new CapturedRequest(request);
        CapturedResponse capturedResponse = new CapturedResponse(response);
        try (Scope ignored = Context.current().with(MockConstantsHelper.HT_REQUEST_ID, requestId).makeCurrent()) {
            return runServlet(() -> originalFunction.fn(capturedRequest, capturedResponse));
        } finally {
            capturedResponse.finish();
            MemoryStore.RequestData gathered = MemoryStore.getInstance().remove(requestId);
            // The hook runs here for its own effects; its result is not sent.
            hookInput(readableInput(capturedRequest), true);
            Map<String, Object> replayed = new LinkedHashMap<>();
            replayed.put("requestId", requestId);
            replayed.put("output", hookOutput(readableOutput(capturedResponse), true));
            replayed.put("tags", gathered.tags);
            ServerClient.postAsync(ServerClient.cliServerUrl() + "/v1/replays", replayed);
        }
    }

    /**
     * The application's code runs outside the agent's root trace.
     */
    private static Object runServlet(Callable<?> servlet) throws Exception {
        // Turns the flag off while application code runs and back on afterwards, even if the
        // servlet throws, because agent work resumes after it in the caller's finally block.
        HtSpanUtils.setRootTraceFn(false);
        try {
            return servlet.call();
        } finally {
            HtSpanUtils.setRootTraceFn(true);
        }
    }

    /**
     * Returns the unchanged input when no hook is registered, when the hook returns null, or when
     * it throws a RuntimeException. The hook receives an empty HttpMeta and an empty map alongside
     * the input.
     */
    private static ReadableInput hookInput(ReadableInput input, boolean replay) {
        HttpRequestHooks hook = HooksManager.getHttpReqHook();
        if (hook == null) {
            return input;
        }
        try {
            HookHttpRequestData data = new HookHttpRequestData(new HttpMeta(), input, new HashMap<>());
            data = replay ? hook.beforeReplay(data) : hook.beforeRecord(data);
            return data == null ? input : data.getReadableInput();
        } catch (RuntimeException e) {
            SdkLogger.err("Request hook failed: " + e);
            return input;
        }
    }

    /**
     * Follows the same rules as hookInput, for the response side.
     */
    private static ReadableOutput hookOutput(ReadableOutput output, boolean replay) {
        HttpResponseHooks hook = HooksManager.getHttpRespHook();
        if (hook == null) {
            return output;
        }
        try {
            HookHttpResponseData data = new HookHttpResponseData(new HttpMeta(), output, new HashMap<>());
            data = replay ? hook.beforeReplay(data) : hook.beforeRecord(data);
            return data == null ? output : data.getReadableOutput();
        } catch (RuntimeException e) {
            SdkLogger.err("Response hook failed: " + e);
            return output;
        }
    }

    private static Map<String, String> headers(HttpServletRequest request) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : Collections.list(request.getHeaderNames())) {
            // Header names are lowercased. getHeader gives a single value per name, and names that
            // differ only in case collapse, with the later put winning.
            headers.put(name.toLowerCase(), request.getHeader(name));
        }
        return headers;
    }

    private static ReadableInput readableInput(CapturedRequest request) {
        Map<String, Object> query = new LinkedHashMap<>();
        if (request.getQueryString() != null) {
            // Splits the raw query on & and each pair at the first =, decoding both sides as
            // UTF-8. For example, a=1&b=x%3Dy&c gives a→1, b→x=y and c→"". A repeated key keeps
            // its last value.
            for (String pair : request.getQueryString().split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        // Decodes the body with the request's charset, which is UTF-8 when none is declared.
        Object[] body = parseBody(request.getContentType(), new String(request.body, request.charset()));
        EnumManager.HttpMethodEnum method;
        try {
            // A method outside the enum yields null instead of failing the capture.
            method = EnumManager.HttpMethodEnum.valueOf(request.getMethod());
        } catch (IllegalArgumentException e) {
            method = null;
        }
        return new ReadableInput(headers(request), request.getRequestURI(), request.getRequestURI(), request.getServerName(),
                method, query, (EnumManager.HtHttpBodyType) body[0], body[1], (Boolean) body[2]);
    }

    private static ReadableOutput readableOutput(CapturedResponse response) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (String name : response.getHeaderNames()) {
            headers.put(name.toLowerCase(), response.getHeader(name));
        }
        // content-type is put after the copied headers, so the response's content type replaces
        // any value copied under that name.
        if (response.getContentType() != null) {
            headers.put("content-type", response.getContentType());
        }
        // The encoding comes from the response; the servlet API reports ISO-8859-1 when none was
        // set.
        String text = new String(response.body.toByteArray(), Charset.forName(response.getCharacterEncoding()));
        Object[] body = parseBody(response.getContentType(), text);
        return new ReadableOutput(headers, response.getStatus(), (EnumManager.HtHttpBodyType) body[0], body[1], (Boolean) body[2]);
    }

    /**
     * {bodyType, body, hasBodyParsingError}: a JSON body is parsed with gson, any other is kept as
     * text.
     */
    private static Object[] parseBody(String contentType, String text) {
        // Empty text gives type NONE and a null body.
        if (text.isEmpty()) {
            return new Object[]{EnumManager.HtHttpBodyType.NONE, null, false};
        }
        // Matches any content type that contains json, ignoring case, for example
        // application/problem+json. Malformed JSON is kept as text with the error flag set.
        if (contentType != null && contentType.toLowerCase().contains("json")) {
            try {
                return new Object[]{EnumManager.HtHttpBodyType.JSON, gson.fromJson(text, Object.class), false};
            } catch (RuntimeException e) {
                return new Object[]{EnumManager.HtHttpBodyType.JSON, text, true};
            }
        }
        // Every other type, including forms and XML, is kept as plain text.
        return new Object[]{EnumManager.HtHttpBodyType.TEXT, text, false};
    }
}
