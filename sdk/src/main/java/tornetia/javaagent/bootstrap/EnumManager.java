/*
 * Holds the agent's fixed vocabularies as nested enums, covering modes, mock and request kinds,
 * encodings, HTTP methods and body types, tag kinds and similar sets. Two of them,
 * InstrumentationName and TagType, pair each constant with a string returned by a getter. The rest
 * are bare constant sets, so their name() is their only text form.
 */
package tornetia.javaagent.bootstrap;

public class EnumManager {

    @SuppressWarnings("unused")
    public enum InterceptorSignatureType {
        TYPE1, TYPE2
    }

    /**
     * Each constant carries its own key string, which is not derived from the constant name. KAFKA
     * maps to "ht_kafka_clients_instrumentation", and MANUAL_MOCK maps to "ht_manual_mock-v2", the
     * only key that does not end in "_instrumentation". Use getKey rather than name() when the
     * string form is needed.
     */
    @SuppressWarnings("unused")
    public enum InstrumentationName {
        EXECUTORS("ht_executors_instrumentation"),
        HTTP_URL_CONNECTION("ht_http_url_connection_instrumentation"),
        APACHE_HTTP_CLIENT("ht_apache_http_client_instrumentation"),
        JAVA_HTTP_CLIENT("ht_java_http_client_instrumentation"),
        JDBC("ht_jdbc_instrumentation"),
        TOMCAT("ht_tomcat_instrumentation"),
        LAMBDA("ht_lambda_instrumentation"),
        AMQP("ht_amqp_client_instrumentation"),
        JEDIS("ht_jedis_instrumentation"),
        OKHTTP("ht_okhttp_instrumentation"),
        LINKED_BLOCKING_QUEUE("ht_linked_blocking_queue_instrumentation"),
        KAFKA("ht_kafka_clients_instrumentation"),
        REDISSON("ht_redisson_instrumentation"),
        JPA("ht_jpa_instrumentation"),
        MONGO("ht_mongo_instrumentation"),
        MANUAL_MOCK("ht_manual_mock-v2"),
        SKIP_INSTRUMENTATION("ht_skip_instrumentation"),
        SPRING_KAFKA("ht_spring_kafka_instrumentation"),
        LETTUCE("ht_lettuce_instrumentation"),
        NIMBUS("ht_nimbus_instrumentation"),
        SPRING_JWT("ht_spring_jwt_instrumentation"),
        SPRING_CACHE("ht_spring_cache_instrumentation"),
        REACTOR_NETTY_HTTP("ht_reactor_netty_http_instrumentation"),
        AEROSPIKE("ht_aerospike_instrumentation");

        private final String key;

        InstrumentationName(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    @SuppressWarnings("unused")
    public enum CreationSource {SDK, DASHBOARD}

    @SuppressWarnings("unused")
    public enum AppHealthStatus {UP, DOWN}

    @SuppressWarnings("unused")
    public enum OutputStatus {OKAY, ERROR}

    @SuppressWarnings("unused")
    public enum RequestType {UNKNOWN, ROOT_MOCK, HTTP, HTTP_2, GRAPHQL, GRPC, KAFKA, RABBITMQ}

    /**
     * The constant names are mixed case, so valueOf needs the exact text, such as "Java"; "JAVA"
     * throws IllegalArgumentException.
     */
    @SuppressWarnings("unused")
    public enum SdkType {Node, Python, Java}

    @SuppressWarnings("unused")
    public enum MockType {
        INSTRUMENTATION,
        MANUAL_MOCK,
        HT_CASE,
        HTTP,
        HTTP_2,
        GRAPHQL,
        GRPC,
        KAFKA,
        AMQP,
        HT_TAG,
        LIVE_COVERAGE
    }

    @SuppressWarnings("unused")
    public enum HT_MODES {RECORD, REPLAY, DENOISE, DISABLED}

    public enum HtFileEncoding {
        UTF8, BASE64
    }

    /**
     * Holds the same values as HtFileEncoding, plus NONE.
     */
    @SuppressWarnings("unused")
    public enum HtRawEncoding {NONE, UTF8, BASE64}

    /**
     * The constants are lowercase, so only "y" and "n" parse; valueOf("Y") throws
     * IllegalArgumentException.
     */
    @SuppressWarnings("unused")
    public enum YesNoEnum {y, n}

    @SuppressWarnings("unused")
    public enum HttpMethodEnum {GET, HEAD, POST, PUT, DELETE, CONNECT, OPTIONS, TRACE, PATCH}

    @SuppressWarnings("unused")
    public enum HtHttpBodyType {JSON, TEXT, MULTIPART, RAW, HTML, YAML, XML, X_WWW_URL_FORM_URLENCODED, UNSPECIFIED, NONE, OCTET_STREAM}

    @SuppressWarnings("unused")
    public enum HtAmqpMessageType {JSON, TEXT, RAW, UNKNOWN}

    /**
     * Each value string is the constant name in lowercase; for example, CASE gives "case".
     */
    @SuppressWarnings("unused")
    public enum TagType {
        LABEL("label"),CASE("case"),ANNOTATION("annotation");

        private final String value;

        TagType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @SuppressWarnings("unused")
    public enum FunctionTypeEnum {SYNC, ASYNC, CALLBACK, NA}
}
