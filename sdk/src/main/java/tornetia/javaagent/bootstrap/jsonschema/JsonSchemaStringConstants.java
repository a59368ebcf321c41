/*
 * Holds the fully qualified type-name strings used as keys when classifying Java types for JSON
 * Schema, plus two lists of Joda-Time class names. The String fields are compile-time constants
 * that JavaToJsonSchemaTypeMapping imports statically, and only some of them appear as keys there.
 * Because constants are inlined at their use sites, changing a value needs every user recompiled.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import java.util.ArrayList;

/**
 * Values follow Class.getName() style, with '$' for nested classes. The exceptions are BYTE_LIST,
 * which uses the "Type[]" form, and PRIMITIVE_BYTE_ARRAY, which uses the JVM "[B" form.
 */
public class JsonSchemaStringConstants {
    public static final String STRING = "java.lang.String";
    public static final String BYTE = "java.lang.Byte";
    public static final String SHORT = "java.lang.Short";
    public static final String BIG_DECIMAL = "java.math.BigDecimal";
    public static final String BIG_INTEGER = "java.math.BigInteger";
    public static final String INTEGER = "java.lang.Integer";
    public static final String LONG = "java.lang.Long";
    public static final String FLOAT = "java.lang.Float";
    public static final String DOUBLE = "java.lang.Double";
    public static final String BOOLEAN = "java.lang.Boolean";
    public static final String CHARACTER = "java.lang.Character";
    public static final String DATE = "java.util.Date";
    public static final String OFFSET_DATE_TIME = "java.time.OffsetDateTime";
    public static final String TIMESTAMP = "java.sql.Timestamp";
    public static final String TIME = "java.sql.Time";
    public static final String LIST = "java.util.List";
    public static final String ARRAY_LIST = "java.util.ArrayList";
    /**
     * Nested classes use '$', as Class.getName() reports them; the dotted form from
     * getCanonicalName(), "java.util.Arrays.ArrayList", would not match.
     */
    public static final String ARRAYS_ARRAY_LIST = "java.util.Arrays$ArrayList";
    public static final String LINKED_LIST = "java.util.LinkedList";
    public static final String SET = "java.util.Set";
    public static final String HASH_SET = "java.util.HashSet";
    public static final String LINKED_HASH_SET = "java.util.LinkedHashSet";
    public static final String TREE_SET = "java.util.TreeSet";
    public static final String MESSAGE_HEADERS = "org.springframework.messaging.MessageHeaders";
    public static final String MAP = "java.util.Map";
    public static final String HASH_MAP = "java.util.HashMap";
    public static final String CONCURRENT_HASH_MAP = "java.util.concurrent.ConcurrentHashMap";
    public static final String CLASS = "java.lang.Class";
    public static final String LINKED_HASH_MAP = "java.util.LinkedHashMap";
    public static final String TREE_MAP = "java.util.TreeMap";
    /**
     * Gson's LinkedTreeMap under the tornetia package prefix. Lookups against the plain Gson
     * class name do not match it.
     */
    public static final String LINKED_TREE_MAP = "tornetia.com.google.gson.internal.LinkedTreeMap";
    public static final String IMMUTABLE_COLLECTION_LIST12 = "java.util.ImmutableCollections$List12";


    /**
     * Full class name, whereas the mapping's "LocalDateTime" entry uses a short tag, so the two
     * strings are not interchangeable as keys.
     */
    public static final String LOCAL_DATE_TIME = "java.time.LocalDateTime";
    public static final String SINGLETON_LIST = "java.util.Collections$SingletonList";
    /**
     * Class.getName() of byte[] is exactly "[B", so an array instance's own class name matches
     * this key without conversion.
     */
    public static final String PRIMITIVE_BYTE_ARRAY = "[B";
    /**
     * Class.getName() of Byte[] is "[Ljava.lang.Byte;", which does not equal this value;
     * "java.lang.Byte[]" is what Class.getTypeName() returns, so callers must build names in that
     * form to match.
     */
    public final static String BYTE_LIST = "java.lang.Byte[]";

    public final static String AMQP_PROPERTIES = "com.rabbitmq.client.AMQP$BasicProperties";
    public static final String UNMODIFIABLE_MAP = "java.util.Collections$UnmodifiableMap";

    public static final String UUID = "java.util.UUID";
    public static final String NUMBER = "java.lang.Number";

    /**
     * Double-brace initialisation: an anonymous ArrayList subclass whose instance initializer adds
     * the ten names. final fixes only the reference, so the list's contents can still be changed
     * through it.
     */
    public static final ArrayList<String> JODA_CLASSES_WITH_PARSE_METHOD = new ArrayList<String>() {
        {
            add("org.joda.time.DateTime");
            add("org.joda.time.LocalDateTime");
            add("org.joda.time.LocalTime");
            add("org.joda.time.LocalDate");
            add("org.joda.time.Duration");
            add("org.joda.time.Interval");
            add("org.joda.time.Period");
            add("org.joda.time.YearMonth");
            add("org.joda.time.MonthDay");
            add("org.joda.time.Instant");
        }
    };

    /**
     * Seven period-unit class names; no name appears in both Joda lists, so a class falls into at
     * most one of them.
     */
    public static final ArrayList<String> JODA_CLASSES_WITHOUT_PARSE_METHOD = new ArrayList<String>() {
        {
            add("org.joda.time.Years");
            add("org.joda.time.Months");
            add("org.joda.time.Weeks");
            add("org.joda.time.Days");
            add("org.joda.time.Hours");
            add("org.joda.time.Minutes");
            add("org.joda.time.Seconds");
        }
    };
}
