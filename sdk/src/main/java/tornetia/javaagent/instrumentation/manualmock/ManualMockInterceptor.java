/*
 * Wraps each call to an @HtManualMock method. Outside a request, or while manual mocking is
 * skipped, it just runs the call. Otherwise it builds the config, derives an identifier from the
 * normalized arguments, and branches on MODE. Exactly "REPLAY" answers from MemoryStore and runs
 * live when no mock is left. Any other mode, including unset, runs the call inside a mock tag
 * scope and adds the output or the thrown value to the request's mocks. An async result is
 * recorded when its future completes.
 */
package tornetia.javaagent.instrumentation.manualmock;

import tornetia.com.google.gson.Gson;
import tornetia.javaagent.bootstrap.EnumManager;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.annotation.HtManualMock;
import tornetia.javaagent.bootstrap.htinterface.HtManualMockConfig;
import tornetia.javaagent.bootstrap.jsonschema.JsonSchemaGenerator;
import tornetia.javaagent.bootstrap.jsonschema.JsonSchemaParser;
import tornetia.javaagent.bootstrap.util.StringConstantsUtils;
import tornetia.javaagent.instrumentation.unmock.SkipInstrumentationHelper;
import tornetia.javaagent.mock.helper.MemoryStore;
import tornetia.javaagent.tooling.htTags.HtTags;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A method annotated @HtManualMock: inside a request, RECORD adds its value (or what it threw) as
 * a mock, and REPLAY answers from the recording's next unused mock with the same identifier.
 */
public class ManualMockInterceptor {
    private static final Gson gson = new Gson();

    /**
     * The shared gate for both modes is a current request id; a call outside any request, such as
     * one without the replay header, is never mocked.
     */
    public static Object intercept(Callable<?> superCall, Object[] args, Object target, Method method) throws Throwable {
        String requestId = HtTags.currentRequestId();
        if (requestId == null || SkipInstrumentationHelper.isSkipped(EnumManager.InstrumentationName.MANUAL_MOCK)) {
            return superCall.call();
        }
        // A new config instance is made on every call through its no-argument constructor, which
        // reflection requires.
        HtManualMockConfig config = (HtManualMockConfig) method.getAnnotation(HtManualMock.class).configClass()
                .getDeclaredConstructor().newInstance();
        Object[] arguments = config.normalizeArguments(args);
        // The identifier is built from the normalized arguments, so QuoteMockConfig turns ("ada")
        // into "quote:ada".
        String identifier = config.generateIdentifier(arguments);
        boolean async = config.getFunctionType() == EnumManager.FunctionTypeEnum.ASYNC;

        if ("REPLAY".equals(StringConstantsUtils.MODE)) {
            Map<String, Object> mock = MemoryStore.getInstance().takeReplayMock(requestId, identifier);
            // With no unused mock left for this identifier, the method runs live.
            if (mock == null) {
                return superCall.call();
            }
            // The recorded output is schema text, rebuilt here into an object or a Throwable.
            Object value = new JsonSchemaParser().generateObjectFromJsonSchema((String) mock.get("output"));
            if (Boolean.TRUE.equals(mock.get("thrown"))) {
                if (async) {
                    // An async method reports the recorded failure through a failed future instead
                    // of throwing.
                    return CompletableFuture.failedFuture((Throwable) value);
                }
                throw (Throwable) value;
            }
            return async ? CompletableFuture.completedFuture(value) : value;
        }

        // Fetched before the call, so an async completion still adds its mock to this request.
        MemoryStore.RequestData request = MemoryStore.getInstance().get(requestId);
        List<Map<String, Object>> mockTags = new CopyOnWriteArrayList<>();
        Map<String, Object> mock = new LinkedHashMap<>();
        mock.put("type", EnumManager.MockType.MANUAL_MOCK.name());
        mock.put("identifier", identifier);
        mock.put("functionType", config.getFunctionType());
        mock.put("input", schemaText(arguments));
        // The same list is passed to openMock, so tags added during the call land in this mock.
        mock.put("tags", mockTags);
        Object result;
        HtTags.openMock(mockTags);
        try {
            result = superCall.call();
        } catch (Throwable thrown) {
            // Recorded as thrown before rethrowing, so the caller still sees the original
            // exception.
            record(request, mock, thrown, true);
            throw thrown;
        } finally {
            // Closing in finally ends the tag scope even when the call throws.
            HtTags.closeMock();
        }
        if (async && result instanceof CompletableFuture) {
            ((CompletableFuture<?>) result).whenComplete((value, thrown) -> {
                // Unwraps a CompletionException to record the exception the method raised, keeping
                // the exception itself when it has no cause.
                Throwable cause = thrown instanceof CompletionException && thrown.getCause() != null ? thrown.getCause() : thrown;
                record(request, mock, cause == null ? value : cause, cause != null);
            });
        } else {
            record(request, mock, result, false);
        }
        return result;
    }

    /**
     * Fills output and thrown before adding the mock, so the list never holds one without them. A
     * schema failure is only logged, leaving the method's own result or exception untouched.
     */
    private static void record(MemoryStore.RequestData request, Map<String, Object> mock, Object output, boolean thrown) {
        try {
            mock.put("output", schemaText(output));
            mock.put("thrown", thrown);
            request.mocks.add(mock);
        } catch (Exception e) {
            SdkLogger.err("Manual mock " + mock.get("identifier") + " not recorded: " + e);
        }
    }

    private static String schemaText(Object value) throws IllegalAccessException {
        return gson.toJson(JsonSchemaGenerator.generateSchema(value, true));
    }
}
