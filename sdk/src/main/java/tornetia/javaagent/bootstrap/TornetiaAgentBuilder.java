/*
 * Collects the service identity used to start the agent, and registers HTTP sampling and
 * request-blocking rules along the way. Each add method hands its rule at once to the static
 * SamplingHelper or BlockRequestsHelper and returns this for chaining. The rules therefore live in
 * those helpers, not in the builder. build then adds the default sampling rule after any
 * registered ones and starts the agent.
 */
package tornetia.javaagent.bootstrap;

import tornetia.javaagent.TornetiaAgent;
import tornetia.javaagent.bootstrap.blockrequests.BlockRequestsHelper;
import tornetia.javaagent.bootstrap.blockrequests.HttpBlockRequestsConfig;
import tornetia.javaagent.bootstrap.blockrequests.HttpRequestSampleConfig;
import tornetia.javaagent.bootstrap.blockrequests.SamplingHelper;
import tornetia.org.jetbrains.annotations.NotNull;

import java.util.regex.Pattern;

public class TornetiaAgentBuilder {
    private final String serviceId;
    private final String serviceName;
    private final String apiKey;
    private final String exporterUrl;
    private final Class<?> applicationClass;

    public TornetiaAgentBuilder(@NotNull String serviceId,@NotNull String serviceName,@NotNull String apiKey,@NotNull String exporterUrl,
                                 @NotNull Class<?> applicationClass){
        this.serviceId = serviceId;
        this.serviceName=serviceName;
        this.apiKey = apiKey;
        this.exporterUrl = exporterUrl;
        this.applicationClass = applicationClass;
    }

    /**
     * The boxed parameters accept null. The String and Pattern overloads differ only in how the
     * path is given.
     */
    public TornetiaAgentBuilder addHttpSamplingConfig(String path, String method , Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs){
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig(path,method, samplingRate, maxResponseTimeMs, coolOffPeriodMs));
        return this;
    }

    public TornetiaAgentBuilder addHttpSamplingConfig(Pattern path, String method , Double samplingRate, Integer maxResponseTimeMs, Integer coolOffPeriodMs){
        SamplingHelper.addHttpConfigs(new HttpRequestSampleConfig(path,method, samplingRate, maxResponseTimeMs, coolOffPeriodMs));
        return this;
    }

    public TornetiaAgentBuilder addHttpBlockRequestsConfig(String path, String method){
        BlockRequestsHelper.addHttpConfigs(new HttpBlockRequestsConfig(path,method));
        return this;
    }

    public TornetiaAgentBuilder addHttpBlockRequestsConfig(Pattern path, String method){
        BlockRequestsHelper.addHttpConfigs(new HttpBlockRequestsConfig(path,method));
        return this;
    }

    /**
     * Calling build again repeats both steps, adding the default rule and starting the agent a
     * second time.
     */
    public void build(){
        SamplingHelper.addDefaultHttpConfig();
        TornetiaAgent.start(this.serviceId, this.serviceName, this.apiKey, this.exporterUrl, this.applicationClass);
    }
}
