/*
 * Rebuilds a Java object graph from a JSON schema. In that schema each node names its type in
 * "langType" and carries a "value", "items" or "properties", or instead holds a "ref" to a node
 * already built. generateObjectFromJsonSchema parses the text with Gson and hands the root to
 * generateObjectFromSchema with the empty path. That method dispatches on langType and recurses
 * into children with longer paths such as "a.b" or "a[0]". Containers and plain objects are stored
 * in referencePaths under their path before their children are built, so a later "ref" to that
 * path returns the same instance and cycles can close. A ref resolves only if its target was built
 * earlier in the traversal. Plain classes are created by constructor or by allocation, then their
 * fields are filled by reflection.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.com.google.gson.Gson;
import tornetia.com.google.gson.JsonArray;
import tornetia.com.google.gson.JsonElement;
import tornetia.com.google.gson.JsonObject;
import tornetia.com.google.gson.internal.LinkedTreeMap;
import tornetia.javaagent.bootstrap.AgentClassLoader;
import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums;

import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JsonSchemaParser {

    /**
     * Maps each path string to the instance built at that path; generateObjectFromSchema fills it
     * as nodes are created and reads it for "ref" nodes. The root path is "", a field of the root
     * is "name", a deeper field is "parent.name" and an element is "parent[i]". Nothing in this
     * class clears it, so one parser instance used for several schemas keeps the paths of earlier
     * calls.
     */
    private final Map<String, Object> referencePaths = new HashMap<>();

    /**
     * Builds an instance by running a real constructor with placeholder arguments. It takes the
     * first public constructor, or the first declared one when there are no public ones, and
     * passes zero, false, '\0', an empty String, an empty ArrayList, HashMap or HashSet, or null,
     * depending on the parameter type. The constructor body really runs, so it may reject these
     * placeholders. generateObjectFromSchema catches any exception from here and falls back to
     * createObjectUsingUnsafe.
     */
    private static Object createObjectUsingTraditionalWay(Class<?> targetClass) throws InvocationTargetException,
            InstantiationException, IllegalAccessException {
        Object obj = null;
        Constructor<?>[] constructors = targetClass.getConstructors();
        if (constructors.length == 0) {
            constructors = targetClass.getDeclaredConstructors();
        }
        // The reflection API returns constructors in no particular order, so with several
        // constructors the one chosen is not fixed. A class with no constructors at all, such as
        // an interface, gives an empty array, and this index throws
        // ArrayIndexOutOfBoundsException, which the caller's catch turns into the allocation
        // fallback.
        Constructor<?> constructor = constructors[0];

        if (constructor.getParameterCount() > 0) {
            // create constructor-args objects
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] parameterTypes = constructor.getParameterTypes();

            for (int i = 0; i < constructor.getParameterCount(); i++) {
                Class<?> type = parameterTypes[i];

                // The literal 0 is a boxed Integer. Constructor.newInstance unboxes it and widens
                // it to the parameter type where Java allows a widening conversion. Where no such
                // conversion exists, newInstance throws IllegalArgumentException and the caller
                // switches to allocation.
                if (type == int.class || type == double.class || type == float.class || type == long.class ||
                        type == short.class || type == byte.class) {
                    args[i] = 0;
                } else if (type == boolean.class) {
                    args[i] = false;
                } else if (type == char.class) {
                    args[i] = '\0';
                } else if (type == List.class) {
                    args[i] = new ArrayList<>();
                } else if (type == Map.class) {
                    args[i] = new HashMap<>();
                } else if (type == Set.class) {
                    args[i] = new HashSet<>();
                } else if (type == String.class) {
                    args[i] = "";
                } else if (type.toString().equals("interface org.springframework.data.domain.Pageable")) {
                    // Special handling for Spring Data Pageable interface
                    try {
                        // Use AgentClassLoader to load PageRequest which implements Pageable
                        Class<?> pageRequestClass = AgentClassLoader.loadApplicationClass("org.springframework.data.domain.PageRequest");
                        // PageRequest is looked up through the application loader because the
                        // Pageable type came from the application.
                        Method ofMethod = pageRequestClass.getDeclaredMethod("of", int.class, int.class);
                        ofMethod.setAccessible(true);
                        // Create a simple PageRequest with unpaged configuration (page 0, size max)
                        args[i] = ofMethod.invoke(null, 0, Integer.MAX_VALUE);
                    } catch (Exception e) {
                        // Fallback to null if we can't create a Pageable
                        args[i] = null;
                    }
                } else {
                    args[i] = null;
                }
            }

            // setAccessible is needed because the constructor may come from
            // getDeclaredConstructors and be private or package-private.
            constructor.setAccessible(true);
            obj = constructor.newInstance(args);
        } else {
            constructor.setAccessible(true);
            obj = constructor.newInstance();
        }
        return obj;
    }

    /**
     * Creates an instance without running any constructor or field initializer, so every field
     * starts at its JVM default (null, 0 or false) until generateObjectFromSchema sets the
     * properties. Three strategies are tried in turn. Exceptions from the first two are swallowed,
     * and only a failure of the last one reaches the caller.
     */
    private static Object createObjectUsingUnsafe(Class<?> c)
            throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        try {
            // First try using Unsafe if available
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            Field f = unsafeClass.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object unsafe = f.get(null);
            Method allocateInstance = unsafeClass.getMethod("allocateInstance", Class.class);
            return allocateInstance.invoke(unsafe, c);
        } catch (Exception e) {
            try {
                // Fallback to ObjectStreamClass method
                Method getConstructorId = ObjectStreamClass.class.getDeclaredMethod("getConstructorId", Class.class);
                getConstructorId.setAccessible(true);
                int constructorId = (Integer) getConstructorId.invoke(null, Object.class);

                Method newInstance = ObjectStreamClass.class.getDeclaredMethod("newInstance", Class.class, int.class);
                newInstance.setAccessible(true);
                return newInstance.invoke(null, c, constructorId);
            } catch (Exception e1) {
                // Last resort: use ObjectInputStream's newInstance method
                Method newInstance = ObjectInputStream.class.getDeclaredMethod("newInstance", Class.class, Class.class);
                newInstance.setAccessible(true);
                return newInstance.invoke(null, c, Object.class);
            }
        }
    }

    /**
     * Entry point for a whole schema string. The literal "null" and the empty string both yield
     * null. A null argument throws NullPointerException from isEmpty, because Objects.equals(null,
     * "null") is false. JSON that is not an object fails inside Gson before any building starts.
     */
    public Object generateObjectFromJsonSchema(String jsonSchema) throws Exception {
        Gson gson = new Gson();

        if (Objects.equals(jsonSchema, "null") || jsonSchema.isEmpty()) {
            return null;
        }

        JsonObject schemaObject = gson.fromJson(jsonSchema, JsonObject.class);
        // Start with an empty path
        return generateObjectFromSchema(schemaObject, "");
    }

    // "path" is the current location in the object graph, used to resolve "ref" entries.
    public Object generateObjectFromSchema(JsonObject schema, String path) throws Exception {
        // A ref needs an exact match with a path recorded earlier. For example, a root object
        // whose field "next" has the schema {"ref": ""} receives the root itself, because the root
        // was stored under "" before its properties were built. A ref to a path not yet built
        // throws IllegalArgumentException.
        if (schema.has("ref")) {
            String refPath = schema.get("ref").getAsString();
            if (referencePaths.containsKey(refPath)) {
                return referencePaths.get(refPath);
            } else {
                throw new IllegalArgumentException("Reference path not found: " + refPath);
            }
        }

        // langType is required; without it schema.get returns null and getAsString throws
        // NullPointerException. keyLangSubType is optional and defaults to the empty string, which
        // only isExceptionSchema reads.
        String langType = schema.get("langType").getAsString();
        String keyLangSubType = schema.get("keyLangSubType") != null ? schema.get("keyLangSubType").getAsString() : "";

        if (langType.equals("null")) {
            return null;
        }

        Class<?> targetClass;
        // Dotted names are tried in the agent jar's loader first and, on any exception, in the
        // application loader.
        if (langType.contains(".")) {
            try {
                targetClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), langType);
            } catch (Exception e) {
                targetClass = AgentClassLoader.loadApplicationClass(langType);
            }
        } else {
            // Names without a dot go to Class.forName. An array descriptor such as "[I" resolves
            // to int[] here, while names like "int" or "Optional" end up as null.
            try {
                targetClass = Class.forName(langType);
            } catch (ClassNotFoundException e) {
                // "int", "Optional" and the like are read by their own branches below.
                targetClass = null;
            }
        }
        // Only the final generic branch assigns obj; every other branch returns directly.
        Object obj = null;

        // Byte[] is built from "items" and stored under the path before its elements are filled.
        // An item whose langType is "null" stays null. An item whose class is not Byte is left
        // null without being built. For example, items [{langType java.lang.Byte, value "7"},
        // {langType "null"}] give {7, null}.
        if (langType.equals("java.lang.Byte[]")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            Byte[] byteObjectArray = new Byte[items.size()];
            referencePaths.put(path, byteObjectArray);
            if (items.isEmpty()) {
                return byteObjectArray;
            }
            for (int i = 0; i < items.size(); i++) {
                JsonElement item = items.get(i);
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass != null) {
                    if (itemClass.equals(Byte.class)) {
                        // Element paths use the array index, so the first element of an array at
                        // "data" is "data[0]".
                        Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + i + "]");
                        if (object instanceof Byte) {
                            byteObjectArray[i] = (Byte) object;
                        } else if (object == null) {
                            byteObjectArray[i] = null;
                        } else {
                            // Reject unexpected types
                            throw new IllegalArgumentException("Expected a Byte object but got " + object.getClass().getName());
                        }
                    }
                }
            }
            return byteObjectArray;
        } else if (langType.equals("org.springframework.messaging.MessageHeaders")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            // Use a Map to store header values
            Map<String, Object> headerMap = new LinkedHashMap<>();
            referencePaths.put(path, headerMap);
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            // Sorting by key fixes the order in which children are built. That order decides which
            // paths already exist when a later sibling holds a ref.
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                String key = entry.getKey();
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + key);
                headerMap.put(key, value);
            }
            //Constructing an object of MessageHeaders class
            try {
                Class<?> headersClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "org.springframework.messaging.MessageHeaders");
                Constructor<?> ctor = headersClass.getConstructor(Map.class);
                Object messageHeaders = ctor.newInstance(headerMap);
                referencePaths.put(path, messageHeaders);
                return messageHeaders;
            } catch (Exception e) {
                // Fallback or error handling if MessageHeaders cannot be instantiated
                SdkLogger.err("Could not instantiate MessageHeaders: " + e.getMessage());
                return headerMap;
            }
        } else if (langType.startsWith("[")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            Object array = Array.newInstance(targetClass.getComponentType(), items.size());
            // The array is stored before its elements are built, so an element may ref the array
            // that contains it.
            referencePaths.put(path, array);
            for (int i = 0; i < items.size(); i++) {
                JsonElement item = items.get(i);
                Object arrayItem = generateObjectFromSchema((JsonObject) item, path + "[" + i + "]");
                Array.set(array, i, arrayItem);
            }
            return array;
        } else if (langType.equals("java.util.ArrayList") || langType.equals("java.util.Arrays$ArrayList")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            List<Object> list = new ArrayList<>();
            referencePaths.put(path, list);
            if (items.isEmpty()) {
                // The empty Arrays$ArrayList case returns a fresh fixed-size empty list, not the
                // ArrayList stored in referencePaths.
                return langType.equals("java.util.Arrays$ArrayList") ? Arrays.asList() : list;
            }
            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                list.add(itemClass.cast(object));
                index++;
            }
            // For Arrays$ArrayList the result is a fixed-size copy. referencePaths keeps the
            // ArrayList, so refs to this path share the elements but not the identity of the
            // returned list.
            return langType.equals("java.util.Arrays$ArrayList") ? Arrays.asList(list.toArray()) : list;
        } else if (langType.equals("java.util.HashMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            Map<Object, Object> map = new HashMap<>();
            referencePaths.put(path, map);
            if (properties.isEmpty()) {
                return map;
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                map.put(key, value);
            }
            return map;
        } else if (langType.equals("java.util.concurrent.ConcurrentHashMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            Map<Object, Object> map = new ConcurrentHashMap<>();
            referencePaths.put(path, map);
            if (properties.isEmpty()) {
                return map;
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                map.put(key, value);
            }
            return map;
        } else if (langType.equals("java.lang.Class")) {
            String className = schema.get("value").getAsString();
            return AgentClassLoader.loadApplicationClass(className);
        } else if (langType.equals("java.util.LinkedList")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            LinkedList<Object> list = new LinkedList<>();
            referencePaths.put(path, list);
            if (items.isEmpty()) {
                return list;
            }
            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                list.add(itemClass.cast(object));
                index++;
            }
            return list;
        } else if (langType.equals("java.util.TreeSet")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            TreeSet<Object> set = new TreeSet<>();
            referencePaths.put(path, set);
            if (items.isEmpty()) {
                return set;
            }
            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }
            return set;
        } else if (langType.equals("java.util.TreeMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            TreeMap<Object, Object> map = new TreeMap<>();
            referencePaths.put(path, map);
            if (properties.isEmpty()) {
                return map;
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                map.put(key, value);
            }
            return map;
        } else if (langType.equals("java.util.LinkedHashMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            referencePaths.put(path, map);
            if (properties.isEmpty()) {
                return map;
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                map.put(key, value);
            }
            return map;
        } else if (langType.equals("java.util.LinkedHashSet")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            LinkedHashSet<Object> set = new LinkedHashSet<>();
            referencePaths.put(path, set);
            if (items.isEmpty()) {
                return set;
            }
            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }
            return set;
        } else if (langType.equals("java.util.Collections$UnmodifiableMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
            referencePaths.put(path, map);
            if (properties.isEmpty()) {
                return Collections.unmodifiableMap(map);
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                map.put(key, value);
            }
            return Collections.unmodifiableMap(map);
        } else if (targetClass != null && targetClass.isEnum()) {
            String enumValue = schema.get("value").getAsString();
            return Enum.valueOf((Class<Enum>) targetClass, enumValue);
        } else if (langType.startsWith("[L")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            Object array = Array.newInstance(targetClass.getComponentType(), items.size());
            referencePaths.put(path, array);
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, generateObjectFromSchema(items.get(i).getAsJsonObject(), path + "[" + i + "]"));
            }
            return array;
        } else if (langType.endsWith("[]")) {
            JsonArray listValue = schema.getAsJsonObject().getAsJsonArray("items");
            if (listValue.isEmpty()) {
                return Array.newInstance(targetClass.getComponentType(), 0);
            } else {
                Class<?> componentType = targetClass.getComponentType();
                Object array = Array.newInstance(componentType, listValue.size());
                referencePaths.put(path, array);
                for (int i = 0; i < listValue.size(); i++) {
                    Object value = generateObjectFromSchema((JsonObject) listValue.get(i), path + "[" + i + "]");
                    Array.set(array, i, value);
                }
                return array;
            }
        } else if (langType.equals("Optional") || langType.equals(Optional.class.getName())) {
            JsonObject properties = schema.getAsJsonObject("properties");
            String valuePath = path.isEmpty() ? "value" : path + ".value";
            Object optionalValue = generateObjectFromSchema((JsonObject) properties.get("value"), valuePath);
            return Optional.ofNullable(optionalValue);
        } else if (langType.equals("java.lang.String")) {
            return schema.get("value").getAsString();
        } else if (langType.equals("java.util.UUID")) {
            return UUID.fromString(schema.get("value").getAsString());
        } else if ("java.time.OffsetDateTime".equals(langType)) {
            return OffsetDateTime.parse(schema.get("value").getAsString());
        } else if ("java.time.LocalDateTime".equals(langType)) {
            // The text must carry an offset. The local date-time is taken as written and the
            // offset is dropped, with no zone conversion.
            return OffsetDateTime.parse(schema.get("value").getAsString()).toLocalDateTime();
        } else if ("java.time.Instant".equals(langType)) {
            String value = schema.get("value").getAsString();
            Class<?> instantClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.Instant");
            Method parseMethod = instantClass.getMethod("parse", CharSequence.class);
            return parseMethod.invoke(null, value);
        } else if ("java.sql.Timestamp".equals(langType)) {
            String valueStr = schema.get("value").getAsString();

            // Create a java.time.Instant via reflection
            Class<?> instantClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.Instant");
            Method parseMethod = instantClass.getMethod("parse", CharSequence.class);
            Object instantObj = parseMethod.invoke(null, valueStr);

            // Convert Instant to LocalDateTime using reflection
            Class<?> zoneIdClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.ZoneId");
            Method systemDefaultMethod = zoneIdClass.getMethod("systemDefault");
            Object systemZone = systemDefaultMethod.invoke(null);

            Class<?> zonedDateTimeClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.ZonedDateTime");
            Method ofInstantMethod = zonedDateTimeClass.getMethod("ofInstant", instantClass, zoneIdClass);
            Object zonedDateTime = ofInstantMethod.invoke(null, instantObj, systemZone);

            // Get LocalDateTime from ZonedDateTime
            Class<?> localDateTimeClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.LocalDateTime");
            Method toLocalDateTimeMethod = zonedDateTimeClass.getMethod("toLocalDateTime");
            Object localDateTime = toLocalDateTimeMethod.invoke(zonedDateTime);

            // Create a java.sql.Timestamp from LocalDateTime
            Class<?> timestampClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Timestamp");
            Method valueOfMethod = timestampClass.getMethod("valueOf", localDateTimeClass);

            return valueOfMethod.invoke(null, localDateTime);
        } else if (langType.equals("java.sql.Date")) {
            try {
                Class<?> dateClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Date");
                Method valueOfMethod = dateClass.getMethod("valueOf", String.class);
                return valueOfMethod.invoke(null, schema.get("value").getAsString());
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse date using reflection: " +
                        schema.get("value").getAsString(), e);
            }
        } else if (langType.equals("java.util.Date")) {
            // Parse with Java 8 Date/Time API
            try {
                // First, parse the string into an Instant
                Class<?> instantClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.Instant");
                Method parse = instantClass.getMethod("parse", CharSequence.class);
                Object instant = parse.invoke(null, schema.get("value").getAsString());
                // Convert the Instant to a java.util.Date
                Class<?> dateClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.util.Date");
                Method from = dateClass.getMethod("from", instantClass);
                return from.invoke(null, instant);
            } catch (Exception e) {
                throw new RuntimeException("Failed to parse date using reflection: " +
                        schema.get("value").getAsString(), e);
            }
        } else if ("java.sql.Time".equals(langType)) {
            Class<?> timeClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Time");
            Method valueOfMethod = timeClass.getMethod("valueOf", String.class);
            return valueOfMethod.invoke(null, schema.get("value").getAsString());
        } else if (JsonSchemaStringConstants.JODA_CLASSES_WITH_PARSE_METHOD.contains(langType)) {
            Class<?> jodaClass = AgentClassLoader.loadApplicationClass(langType);
            Method parseMethod = jodaClass.getMethod("parse", String.class);
            return parseMethod.invoke(null, schema.get("value").getAsString());
        } else if (JsonSchemaStringConstants.JODA_CLASSES_WITHOUT_PARSE_METHOD.contains(langType)) {
            try {
                int intValue = Integer.parseInt(schema.get("value").getAsString());
                Class<?> jodaClass = AgentClassLoader.loadApplicationClass(langType);
                // Get the factory method corresponding to the class name.
                // For example, for "org.joda.time.Minutes", the method will be minutes(int)
                Method factoryMethod = jodaClass.getMethod(
                        langType.substring(langType.lastIndexOf('.') + 1).toLowerCase(),
                        int.class
                );
                return factoryMethod.invoke(null, intValue);
            } catch (Exception e) {
                throw new RuntimeException("Could not deserialize Joda-Time class: " + langType, e);
            }
        } else if (langType.equals("org.joda.time.DateTimeZone") || langType.equals("org.joda.time.tz.CachedDateTimeZone")) {
            try {
                Class<?> jodaClass = AgentClassLoader.loadApplicationClass(langType);
                // For DateTimeZone, deserialization is done via the static forID() method
                Method forIdMethod = jodaClass.getMethod("forID", String.class);
                return forIdMethod.invoke(null, schema.get("value").getAsString());
            } catch (Exception e) {
                throw new RuntimeException("Could not deserialize DateTimeZone for langType: " + langType, e);
            }
        } else if (langType.equals("org.joda.time.Partial")) {
            try {
                Class<?> jodaClass = AgentClassLoader.loadApplicationClass(langType);
                Method withMethod = jodaClass.getMethod(
                        "with",
                        AgentClassLoader.loadApplicationClass("org.joda.time.DateTimeFieldType"),
                        int.class
                );
                JsonObject properties = schema.getAsJsonObject("properties");
                Object partialInstance = jodaClass.getDeclaredConstructor().newInstance();
                referencePaths.put(path, partialInstance);

                for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                    String fieldName = entry.getKey();
                    Object fieldValue = generateObjectFromSchema((JsonObject) entry.getValue(), path + "." + entry.getKey());
                    Method fieldTypeMethod = AgentClassLoader.loadApplicationClass("org.joda.time.DateTimeFieldType")
                            .getMethod(fieldName);
                    Object fieldType = fieldTypeMethod.invoke(null);
                    partialInstance = withMethod.invoke(partialInstance, fieldType, fieldValue);
                }
                return partialInstance;
            } catch (Exception e) {
                throw new RuntimeException("Could not deserialize Partial for langType: " + langType, e);
            }
        } else if ("java.lang.Number".equals(langType)) {
            return Double.parseDouble(schema.get("value").getAsString());
        } else if ("java.lang.Character".equals(langType) || "char".equals(langType)) {
            return schema.get("value").getAsString().charAt(0);
        } else if (langType.equals("java.lang.Integer") || langType.equals("int")) {
            return Integer.parseInt(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Float") || langType.equals("float")) {
            return Float.parseFloat(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Double") || langType.equals("double")) {
            return Double.parseDouble(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Long") || langType.equals("long")) {
            return Long.parseLong(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Short") || langType.equals("short")) {
            return Short.parseShort(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Byte") || langType.equals("byte")) {
            return Byte.parseByte(schema.get("value").getAsString());
        } else if (langType.equals("java.lang.Boolean") || langType.equals("boolean")) {
            return Boolean.parseBoolean(schema.get("value").getAsString());
        } else if (langType.equals("java.math.BigDecimal") || langType.equals("bigDecimal")) {
            return schema.get("value").getAsBigDecimal();
        } else if (langType.equals("java.math.BigInteger") || langType.equals("bigInteger")) {
            return schema.get("value").getAsBigInteger();
        } else if (langType.equals("tornetia.com.google.gson.internal.LinkedTreeMap")) {
            JsonObject properties = schema.getAsJsonObject("properties");
            LinkedTreeMap<Object, Object> linkedTreeMap = new LinkedTreeMap<>();
            referencePaths.put(path, linkedTreeMap);
            if (properties.isEmpty()) {
                return linkedTreeMap;
            }
            List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
            sortedEntries.sort(Map.Entry.comparingByKey());
            for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                Class<?> keyClass = entry.getKey().getClass();
                Class<?> valueClass = getClassFromJsonElement(entry.getValue());
                if (valueClass == null) {
                    continue;
                }
                Object key = keyClass.cast(entry.getKey());
                Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + entry.getKey());
                linkedTreeMap.put(key, value);
            }
            return linkedTreeMap;
        } else if (langType.equals("java.util.ImmutableCollections$List12")) {
            List<Object> list = new ArrayList<>();
            referencePaths.put(path, list);
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            if (items.isEmpty()) {
                return list;
            }
            int index = 0;
            for (JsonElement item : items) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    list.add(null);
                    index++;
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                list.add(itemClass.cast(object));
                index++;
            }
            return List.copyOf(list);
        } else if (langType.equals("java.util.Collections$SingletonList")) {
            JsonArray items = schema.getAsJsonObject().getAsJsonArray("items");
            if (items.isEmpty()) {
                return Collections.singletonList(null);
            }
            JsonElement item = items.get(0);
            Class<?> itemClass = getClassFromJsonElement(item);
            if (itemClass == null) {
                return Collections.singletonList(null);
            }
            Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[0]");
            return Collections.singletonList(itemClass.cast(object));
        } else if ("java.util.HashSet".equals(langType)) {
            JsonArray listValue = schema.getAsJsonObject().getAsJsonArray("items");
            Set<Object> set = new HashSet<>();
            referencePaths.put(path, set);
            if (listValue.isEmpty()) {
                return set;
            }
            int index = 0;
            for (JsonElement item : listValue) {
                Class<?> itemClass = getClassFromJsonElement(item);
                if (itemClass == null) {
                    continue;
                }
                Object object = generateObjectFromSchema(item.getAsJsonObject(), path + "[" + index + "]");
                set.add(itemClass.cast(object));
                index++;
            }
            return set;
        } else if (isExceptionSchema(langType, keyLangSubType)) {
            JsonObject properties = schema.getAsJsonObject("properties");
            // Deserialize base fields
            String message = null;
            if (properties.has("message") && !properties.get("message").isJsonNull()) {
                JsonElement messageElement = properties.get("message");
                Object o = generateObjectFromSchema(messageElement.getAsJsonObject(), path + ".message");
                // The built message may be any type and is reduced to its toString text.
                message = o == null ? null : o.toString();
            }
            // The cause must build to a Throwable, or the cast throws ClassCastException.
            Throwable cause = (properties.has("cause") && !properties.get("cause").isJsonNull())
                    ? (Throwable) generateObjectFromSchema(properties.getAsJsonObject("cause"), path + ".cause") : null;

            // Instantiate the exception
            Throwable exception = instantiateException(langType, message, cause);
            // The stack trace must build to an array whose elements are HashMaps with the keys
            // declaringClass, methodName, fileName and lineNumber. A lineNumber that is not a
            // Number becomes 0. Elements that are not maps are logged and left null in the array.
            if (properties.has("stackTrace") && !properties.get("stackTrace").isJsonNull()) {
                JsonElement stackTraceElement = properties.get("stackTrace");
                Object stackTraceObject = generateObjectFromSchema(stackTraceElement.getAsJsonObject(), path + ".stackTrace");
                if (stackTraceObject != null && stackTraceObject.getClass().isArray()) {
                    int length = Array.getLength(stackTraceObject);
                    StackTraceElement[] stackTraceElements = new StackTraceElement[length];
                    for (int i = 0; i < length; i++) {
                        Object element = Array.get(stackTraceObject, i);
                        if (element instanceof HashMap) {
                            HashMap<String, Object> stackTraceMap = (HashMap<String, Object>) element;
                            String declaringClass = (String) stackTraceMap.get("declaringClass");
                            String methodName = (String) stackTraceMap.get("methodName");
                            String fileName = (String) stackTraceMap.get("fileName");
                            Object lineNumberObj = stackTraceMap.get("lineNumber");
                            int lineNumber = (lineNumberObj instanceof Number) ? ((Number) lineNumberObj).intValue() : 0;
                            stackTraceElements[i] = new StackTraceElement(declaringClass, methodName, fileName, lineNumber);
                        } else {
                            SdkLogger.err("Invalid stack trace element type at index " + i);
                        }
                    }
                    exception.setStackTrace(stackTraceElements);
                }
            }

            // Set suppressed exceptions if present
            if (properties.has("suppressed") && !properties.get("suppressed").isJsonNull()) {
                JsonElement suppressedElement = properties.get("suppressed");
                Object suppressedObject = generateObjectFromSchema(suppressedElement.getAsJsonObject(), path + ".suppressed");
                if (suppressedObject != null && suppressedObject.getClass().isArray()) {
                    int length = Array.getLength(suppressedObject);
                    for (int i = 0; i < length; i++) {
                        Object element = Array.get(suppressedObject, i);
                        if (element instanceof Throwable) {
                            exception.addSuppressed((Throwable) element);
                        } else {
                            SdkLogger.err("Non-Throwable suppressed exception at index " + i);
                        }
                    }
                }
            }

            // Set other fields dynamically
            for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
                String fieldName = entry.getKey();
                if (fieldName.equals("message") || fieldName.equals("cause") || fieldName.equals("stackTrace") || fieldName.equals("suppressed")) {
                    continue;
                }
                try {
                    Field field = exception.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object value = generateObjectFromSchema(entry.getValue().getAsJsonObject(), path + "." + fieldName);
                    field.set(exception, value);
                } catch (NoSuchFieldException | IllegalAccessException e) {
                    SdkLogger.err("Could not set field '" + fieldName + "': " + e.getMessage());
                }
            }

            return exception;
        } else {
            // Any object not matched above is built here. The constructor route is tried first,
            // and any exception switches to allocation without a constructor.
            try {
                obj = createObjectUsingTraditionalWay(targetClass);
            } catch (Exception e) {
                obj = createObjectUsingUnsafe(targetClass);
            }
            // Storing the object before filling its fields lets a field ref its owner, for example
            // a node whose "parent" holds {"ref": ""} at the root.
            referencePaths.put(path, obj);
            JsonObject properties = schema.getAsJsonObject("properties");
            if (properties != null) {
                List<Map.Entry<String, JsonElement>> sortedEntries = new ArrayList<>(properties.entrySet());
                // Properties are built in name order, so a ref can only reach siblings whose names
                // sort earlier, or ancestors.
                sortedEntries.sort(Map.Entry.comparingByKey());
                for (Map.Entry<String, JsonElement> entry : sortedEntries) {
                    String propertyName = entry.getKey();
                    JsonObject propertySchema = entry.getValue().getAsJsonObject();
                    // A property with no matching field anywhere in the hierarchy throws
                    // NoSuchFieldException and aborts the whole build.
                    Field field = findFieldInHierarchy(targetClass, propertyName);
                    try {
                        field.setAccessible(true);
                    } catch (Exception e) {
                        SdkLogger.err("Could not set field accessible in json parser: " + field.getName() + " in class: " + targetClass.getName());
                        continue;
                    }
                    // At the root a field path has no leading dot, for example "name"; below it
                    // the path is "parent.name".
                    String fieldPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
                    Object value = generateObjectFromSchema(propertySchema, fieldPath);
                    field.set(obj, value);
                }
            }
            return obj;
        }
    }

    /**
     * Chooses the exception branch when keyLangSubType equals the EXCEPTION marker, or when
     * Class.forName, using this class's own loader, finds a Throwable subclass. Application
     * exception classes that this loader cannot see need the marker to be treated as exceptions.
     */
    private boolean isExceptionSchema(String langType, String keyLangSubType) {
        if(keyLangSubType.equals(JsonEnums.JsonSchemaNonPrimitiveObjectTypes.EXCEPTION.toString())){
            return true;
        }
        try {
            Class<?> clazz = Class.forName(langType);
            return Throwable.class.isAssignableFrom(clazz);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Tries constructors in this order: (String, Throwable), (String), (Throwable), then no-arg,
     * and finally allocation without a constructor. When the chosen constructor takes no message,
     * the message is written into Throwable's private detailMessage field, and the cause is
     * attached with initCause. The class comes from the application loader. Any failure falls back
     * to a plain java.lang.Exception carrying the same message and cause, so the original type is
     * lost.
     */
    private Throwable instantiateException(String langType, String message, Throwable cause) {
        try {
            Class<?> clazz = AgentClassLoader.loadApplicationClass(langType);
            if (!Throwable.class.isAssignableFrom(clazz)) {
                throw new IllegalArgumentException("Not a Throwable class: " + langType);
            }
            Class<? extends Throwable> throwableClazz = clazz.asSubclass(Throwable.class);
            try {
                Constructor<? extends Throwable> ctor = throwableClazz.getConstructor(String.class, Throwable.class);
                return ctor.newInstance(message, cause);
            } catch (NoSuchMethodException e1) {
                try {
                    Constructor<? extends Throwable> ctor = throwableClazz.getConstructor(String.class);
                    Throwable ex = ctor.newInstance(message);
                    if (cause != null) ex.initCause(cause);
                    return ex;
                } catch (NoSuchMethodException e2) {
                    try {
                        Constructor<? extends Throwable> ctor = throwableClazz.getConstructor(Throwable.class);
                        // This constructor receives only the cause, so the message built earlier
                        // is not passed on.
                        return ctor.newInstance(cause);
                    } catch (NoSuchMethodException e3) {
                        try {
                            Constructor<? extends Throwable> ctor = throwableClazz.getConstructor();
                            Throwable ex = ctor.newInstance();
                            if (message != null) {
                                Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
                                detailMessage.setAccessible(true);
                                detailMessage.set(ex, message);
                            }
                            if (cause != null) ex.initCause(cause);
                            return ex;
                        } catch (NoSuchMethodException e4) {
                            try {
                                // Allocation runs no constructor, so the message and cause are set
                                // by reflection and initCause afterwards.
                                Throwable ex = (Throwable) createObjectUsingUnsafe(throwableClazz);
                                if (message != null) {
                                    Field detailMessage = Throwable.class.getDeclaredField("detailMessage");
                                    detailMessage.setAccessible(true);
                                    detailMessage.set(ex, message);
                                }
                                if (cause != null) ex.initCause(cause);
                                return ex;
                            } catch (Exception unsafeEx) {
                                // If Unsafe instantiation fails, fall back to default Exception
                                SdkLogger.err("Failed to instantiate exception using Unsafe: " + unsafeEx.getMessage());
                            }
                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            SdkLogger.err("Reflection failed to set message: " + e.getMessage());
                        }
                        // Reached when the no-arg route fails to set the message, or when the
                        // allocation route throws.
                        return new Exception(message, cause);
                    }
                }
            }
        } catch (Exception e) {
            SdkLogger.err("Exception instantiation failed: " + e.getMessage());
            return new Exception(message, cause);
        }
    }

    /**
     * Walks from clazz up through its superclasses, stopping before Object, and returns the first
     * declared field with that name. A subclass field therefore hides a superclass field of the
     * same name. A null class, or a name found nowhere, throws NoSuchFieldException.
     */
    Field findFieldInHierarchy(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        while (clazz != null && !clazz.equals(Object.class)) {
            try {
                return clazz.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field '" + fieldName + "' not found in class hierarchy.");
    }

    /**
     * Each element passed here must be a JSON object that carries a langType; an element given
     * only as a ref has none, and the lookup throws NullPointerException. The result is null for
     * langType "null", which the collection branches use to skip the item or to insert null.
     * Otherwise the class is loaded from the agent jar first, then from the application loader,
     * and is used only for the cast check.
     */
    private Class<?> getClassFromJsonElement(JsonElement element) throws ClassNotFoundException, URISyntaxException {
        String className = element.getAsJsonObject().get("langType").getAsString();
        if(className.equals("null"))
            return null;
        try {
            return AgentClassLoaderWrapper.loadClass(AgentJar.get(), className);
        } catch (ClassNotFoundException e) {
            return AgentClassLoader.loadApplicationClass(className);
        }
    }
}
