package tornetia.javaagent.bootstrap.blockrequests;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BlockRequestsHelper {
    private static final List<HttpBlockRequestsConfig> httpConfigs = new CopyOnWriteArrayList<>();

    public static void addHttpConfigs(HttpBlockRequestsConfig httpConfig) {
        httpConfigs.add(httpConfig);
    }

    /**
     * True when a config's path matches the whole path and its method is "*" or the same,
     * ignoring case.
     */
    public static boolean isIncomingHttpRequestBlocked(String path, String method) {
        for (HttpBlockRequestsConfig config : httpConfigs) {
            if (config.getPath().matcher(path).matches()
                    && ("*".equals(config.getMethod()) || config.getMethod().equalsIgnoreCase(method))) {
                return true;
            }
        }
        return false;
    }
}
