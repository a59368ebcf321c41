/*
 * Walks a Java object graph and returns a tree of JsonSchema nodes that records each value's Java
 * class name (langType), a mapped schema type (htType) and, when includeValue is true, the value
 * as a string. generateSchema is the entry point; generateSchemaInternal recurses through one long
 * if/else chain in which the first matching branch wins, so branch order decides how overlapping
 * types are handled (for example java.sql.Timestamp before java.util.Date, MessageHeaders before
 * Map). Containers and plain objects are recorded in a per-thread identity map with the path where
 * they were first seen, and any later sighting becomes a circular-reference node that points to
 * that path. Each child's path is its parent's path plus "[i]", ".key" or ".field", and the map is
 * cleared when the top-level call ends.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.javaagent.bootstrap.AgentClassLoaderWrapper;
import tornetia.javaagent.bootstrap.AgentJar;
import tornetia.javaagent.bootstrap.SdkLogger;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchema;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaCircularRef;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaNonPrimitiveCollection;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaNonPrimitiveObject;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaPrimitive;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class JsonSchemaGenerator {
    /**
     * Identity-keyed, so two equal but distinct collections are both expanded, while the same
     * instance met twice becomes a reference. Each value is the path of the first sighting. It is
     * per thread, so concurrent calls on different threads never see each other's entries.
     */
    private static ThreadLocal<Map<Object, String>> visited = ThreadLocal.withInitial(IdentityHashMap::new);

    /**
     * Gen Json schema of a java object
     *
     * @param obj so as Integer, String, ArrayList, HashMap, etc.
     * @return JsonSchema
     * @throws IllegalAccessException - when a field value cannot be read
     */
    public static JsonSchema generateSchema(final Object obj, final boolean includeValue) throws IllegalAccessException {
        // includeValue only controls whether leaf values are filled in. The node kinds and the
        // property and item structure are produced either way, except for Optional, whose
        // properties are dropped when it is false.
        try {
            // The root's path has no prefix, so its fields get paths like "a", "a.b" or "a[0]", and
            // its map keys ".a", as JsonSchemaParser names them.
            return generateSchemaInternal(obj, includeValue, "");
        } finally {
            // Entries are never removed during one traversal, so without this clear the next call
            // on the same thread would turn its first objects into references to paths from an
            // earlier, unrelated graph.
            visited.get().clear();
        }
    }

    /**
     * Returns one node for obj and recurses for its children, passing includeValue and an extended
     * path down. The visited map is shared by the whole recursion, so a container must be
     * registered before its children are walked for self-references to be caught. The result is
     * null only when a java.sql.Clob cannot be read reflectively.
     */
    private static JsonSchema generateSchemaInternal(final Object obj, final boolean includeValue, final String path) throws IllegalAccessException {
        // Only containers, Optional and plain objects are ever registered, so strings, numbers and
        // other leaf values are always expanded in full. A null obj never matches here because
        // null is never put into the map.
        if (visited.get().containsKey(obj)) {
            JsonSchemaCircularRef jsonSchemaCircularRef = new JsonSchemaCircularRef();
            String langType = obj.getClass().getName();
            Object htType = JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            jsonSchemaCircularRef.setLangType(langType);
            jsonSchemaCircularRef.setHtType(htType);
            // The reference is the first-seen path. For example, if a root object has a field
            // named self that points back at the root, the walk registers the root's path, the
            // self field's path "self" then hits this check, and the resulting node's ref is the
            // root's path.
            jsonSchemaCircularRef.setRef(visited.get().get(obj));
            // A reference node carries no children of its own, so it always terminates the
            // recursion at this point.
            jsonSchemaCircularRef.setProperties(new HashMap<>());
            return jsonSchemaCircularRef;
        }
        JsonSchema schema = null;
        // A null value, whether a field, an element or the root, is described with the langType
        // "null" rather than a class name, and its htType comes from the mapping for that key.
        if (obj == null) {
            schema = new JsonSchemaPrimitive();
            String langType = "null";
            JsonEnums.JsonSchemaPrimitiveTypes htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            String value = "null";
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
            || obj instanceof Character) {
            // Handles boxed scalars and strings. None of them is registered in visited, because
            // they cannot contain references back into the graph.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            // For booleans the value is carried in the type itself, as BOOLEAN_T or BOOLEAN_F, so
            // it is still visible even when includeValue is false.
            if (langType.equals("java.lang.Boolean") && obj instanceof Boolean) {
                if ((Boolean) obj) {
                    htType = JsonEnums.JsonSchemaPrimitiveTypes.BOOLEAN_T;
                } else {
                    htType = JsonEnums.JsonSchemaPrimitiveTypes.BOOLEAN_F;
                }
            } else if (obj instanceof String) {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType(String.class.getName());
            } else if (obj instanceof Number) {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType(Number.class.getName());
            } else {
                // Only Character reaches this branch, and it is typed as STRING without a mapping
                // lookup.
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
            }
            // String.valueOf gives, for example, "42" for Integer 42, "3.5" for Double 3.5 and "x"
            // for the Character 'x'.
            String value = String.valueOf(obj);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Enum) {
            // Every enum constant shares the mapping entry for "Enum". If the lookup throws, the
            // constant falls back to STRING and the failure is logged.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType("Enum");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // String.valueOf calls the constant's toString, which is its declared name unless the
            // enum overrides toString.
            String value = String.valueOf(obj);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof byte[] || obj instanceof Byte[]) {
            // Byte arrays get their own branch ahead of the generic array branch so that the
            // htType is looked up by the array's own class name rather than the shared "Array"
            // key.
            visited.get().put(obj, path);
            List<JsonSchema> arraySchema = new ArrayList<>();
            String langType;
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                // Array.get returns each element boxed as a Byte, so every item is produced by the
                // Number branch. A Byte[] slot holding null yields a null node.
                Object item = Array.get(obj, i);
                arraySchema.add(generateSchemaInternal(item, includeValue, path + "[" + i + "]"));
            }
            langType = obj.getClass().getName();
            schema = new JsonSchemaNonPrimitiveCollection();
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                // The class name is the JVM array name, such as "[B" for byte[] or
                // "[Ljava.lang.Byte;" for Byte[]. If no mapping exists, ORDERED_LIST is used
                // instead.
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(arraySchema);
        } else if (obj instanceof List && !obj.getClass().getName().contains("PersistentBag")) {
            // Lists whose class name contains "PersistentBag" skip this branch and are handled by
            // a later one, which ends up being the reflective field walk unless an intermediate
            // check matches. Items keep the list's own order, so index i maps to path "[i]".
            visited.get().put(obj, path);
            List<JsonSchema> listSchema = new ArrayList<>();
            int index = 0;
            for (Object item : (List<?>) obj) {
                listSchema.add(generateSchemaInternal(item, includeValue, path + "[" + index + "]"));
                index++;
            }
            schema = new JsonSchemaNonPrimitiveCollection();
            String langType = obj.getClass().getName();
            // List implementation classes whose names end in "ListN" are reported under the
            // ArrayList name for both langType and the mapping lookup.
            if(langType.endsWith("ListN")) {
                langType = "java.util.ArrayList";
            }
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(listSchema);
        } else if (obj.getClass().getName().equals("org.springframework.messaging.MessageHeaders")) {
            // Must precede the generic Map branch, because MessageHeaders is itself a Map. The
            // htType lookup uses its own class name, and the MapN renaming below is not applied.
            visited.get().put(obj, path);
            Map<Object, JsonSchema> mapSchema = new LinkedHashMap<>();
            List<Map.Entry<?, ?>> sortedEntries = new ArrayList<>(((Map<?, ?>) obj).entrySet());
            // Keys are ordered by their toString text, so the output order does not depend on the
            // map's iteration order.
            sortedEntries.sort(Comparator.comparing(entry -> entry.getKey().toString()));
            for (Map.Entry<?, ?> entry : sortedEntries) {
                // Map keys always add a dot, even at the root. For example, key "id" under the
                // root gets ".id", and under field "meta" it gets "meta.id".
                String keyPath = path + "." + entry.getKey();
                mapSchema.put(entry.getKey(), generateSchemaInternal(entry.getValue(), includeValue, keyPath));
            }
            schema = new JsonSchemaNonPrimitiveObject();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveObject) schema).setProperties(mapSchema);
        } else if (obj instanceof Map) {
            // Handles every other Map. Keys are kept as the original key objects in the property
            // map, while the ordering and the path use their string form.
            visited.get().put(obj, path);
            Map<Object, JsonSchema> mapSchema = new LinkedHashMap<>();
            List<Map.Entry<?, ?>> sortedEntries = new ArrayList<>(((Map<?, ?>) obj).entrySet());
            // String.valueOf tolerates a null key, which sorts as "null". The ordering is
            // text-based, so keys 10, 9 and "a" come out as 10, 9, a, because "1" sorts before
            // "9".
            sortedEntries.sort(Comparator.comparing(entry -> String.valueOf(entry.getKey())));
            for (Map.Entry<?, ?> entry : sortedEntries) {
                String keyPath = path + "." + entry.getKey();
                mapSchema.put(entry.getKey(), generateSchemaInternal(entry.getValue(), includeValue, keyPath));
            }
            schema = new JsonSchemaNonPrimitiveObject();
            String langType = obj.getClass().getName();
            // Map implementation classes whose names end in "MapN" are reported under the HashMap
            // name.
            if(langType.endsWith("MapN")) {
                langType = "java.util.HashMap";
            }
            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveObject) schema).setProperties(mapSchema);
        } else if (obj instanceof Set) {
            // Unlike map keys, set elements are not sorted. Their indices follow whatever order
            // the set's iterator yields.
            visited.get().put(obj, path);
            List<JsonSchema> setSchema = new ArrayList<>();
            int index = 0;
            for (Object item : (Set<?>) obj) {
                setSchema.add(generateSchemaInternal(item, includeValue, path + "[" + index + "]"));
                index++;
            }

            String langType;
            langType = obj.getClass().getName();
            if(langType.endsWith("SetN")) {
                langType = "java.util.HashSet";
            }

            schema = new JsonSchemaNonPrimitiveCollection();
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                // The fallback for sets is UNORDERED_LIST, whereas lists and arrays fall back to
                // ORDERED_LIST.
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(setSchema);
        } else if (obj.getClass().isArray()) {
            // Covers every array except byte[] and Byte[], including primitive and
            // multi-dimensional arrays. An inner array is registered and walked as its own node.
            visited.get().put(obj, path);
            List<JsonSchema> arraySchema = new ArrayList<>();
            int length = Array.getLength(obj);
            for (int i = 0; i < length; i++) {
                // Primitive elements come back boxed. For example, int[]{1, 2} yields two Integer
                // items, each handled by the Number branch at paths "[0]" and "[1]".
                Object item = Array.get(obj, i);
                arraySchema.add(generateSchemaInternal(item, includeValue, path + "[" + i + "]"));
            }
            String langType = obj.getClass().getName();
            if(langType.endsWith("ListN")) {
                langType = "java.util.ArrayList";
            }
            schema = new JsonSchemaNonPrimitiveCollection();
            JsonEnums.JsonSchemaNonPrimitiveCollectionTypes htType;
            try {
                // All arrays share the "Array" mapping key, so the htType does not depend on the
                // component type.
                htType = (JsonEnums.JsonSchemaNonPrimitiveCollectionTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType("Array");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaNonPrimitiveCollection) schema).setItems(arraySchema);
        } else if (obj instanceof OffsetDateTime) {
            // The value keeps the object's own offset, formatted as ISO_OFFSET_DATE_TIME, and is
            // not converted to UTC.
            OffsetDateTime dateTime = (OffsetDateTime) obj;
            schema = new JsonSchemaPrimitive();
            String langType = dateTime.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType("java.time.OffsetDateTime");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = dateTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof LocalDateTime) {
            LocalDateTime dateTime = (LocalDateTime) obj;
            schema = new JsonSchemaPrimitive();
            String langType = dateTime.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType("LocalDateTime");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // A LocalDateTime has no zone, so it is read as UTC. The formatted string therefore
            // ends in "Z", the same form the Instant and Date branches produce.
            String value = dateTime.atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj.getClass().getName().equals("java.sql.Date")) {
            // Matched by exact class name before the java.util.Date branch, because java.sql.Date
            // extends Date. Its toString gives a date-only text rather than an offset timestamp.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = obj.toString();
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj.getClass().getName().equals("java.sql.Time")) {
            // Also matched by exact name ahead of the Date branch. Its toString gives a time-only
            // text, and it is typed like a String.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = obj.toString();
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Instant) {
            // Converted to UTC and formatted with an offset, so the result matches the
            // LocalDateTime and Date branches in form.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = ((Instant) obj).atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if ("java.sql.Timestamp".equals(obj.getClass().getName())) {
            // Matched by exact name before the Date branch, which Timestamp would otherwise
            // satisfy. Its htType uses the OffsetDateTime mapping rather than the String one used
            // for java.sql.Date and Time.
            schema = new JsonSchemaPrimitive();

            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType("java.time.OffsetDateTime");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            // extracting value for the class java.sql.Timestamp using reflection
            try {
                // The Timestamp's own public toInstant is used, so the resulting instant keeps its
                // sub-millisecond precision.
                Method toInstantMethod = obj.getClass().getMethod("toInstant");
                Object instantObj = toInstantMethod.invoke(obj);

                // The java.time classes are resolved through the agent's class loader wrapper, and
                // each step is then called reflectively on the loaded classes.
                Class<?> instantClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.Instant");
                Class<?> zoneOffsetClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.ZoneOffset");

                Field utcField = zoneOffsetClass.getField("UTC");
                Object utcOffset = utcField.get(null);
                Method atOffsetMethod = instantClass.getMethod("atOffset", zoneOffsetClass);
                // Equivalent to instant.atOffset(ZoneOffset.UTC), so the text produced below has
                // the same UTC "Z" form as the Instant branch.
                Object offsetDateTime = atOffsetMethod.invoke(instantObj, utcOffset);

                Class<?> offsetDateTimeClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.OffsetDateTime");
                Class<?> formatterClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.time.format.DateTimeFormatter");
                Field isoOffsetField = formatterClass.getField("ISO_OFFSET_DATE_TIME");
                Object isoOffsetFormatter = isoOffsetField.get(null);
                Method formatMethod = offsetDateTimeClass.getMethod("format", formatterClass);
                String value = (String) formatMethod.invoke(offsetDateTime, isoOffsetFormatter);

                schema.setLangType(langType);
                schema.setHtType(htType);
                ((JsonSchemaPrimitive) schema).setValue(includeValue ? value : null);
            } catch (Exception e) {
                // Any failure in this chain aborts the entire generateSchema call, unlike the
                // mapping-lookup failures elsewhere, which are only logged. The outer finally
                // still clears the visited map.
                throw new RuntimeException("Failed to generate schema for java.sql.Timestamp", e);
            }
        } else if (obj instanceof Date) {
            // Catches java.util.Date and any subclass not matched by name above. The instant is
            // formatted in UTC, regardless of the JVM's default time zone.
            Date date = (Date) obj;
            schema = new JsonSchemaPrimitive();
            String langType = date.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = date.toInstant().atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Optional) {
            // An Optional becomes an object with a single "value" property. Optional is registered
            // in visited even though its content cannot point back to it.
            visited.get().put(obj, path);
            Optional<?> optional = (Optional<?>) obj;
            schema = new JsonSchemaNonPrimitiveObject();
            String langType = Optional.class.getName();
            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes) JavaToJsonSchemaTypeMapping
                    .getJsonSchemaType("Optional");
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            Object optionalValue;
            // An empty Optional produces a null node under "value".
            if (optional.isEmpty()) {
                optionalValue = null;
            } else {
                optionalValue = optional.get();
            }
            Map<Object, JsonSchema> mapSchema = new LinkedHashMap<>();
            // The Optional uses the same path convention as object fields: "value" at the root and
            // "parent.value" below it.
            String valuePath = path.isEmpty() ? "value" : path + ".value";
            mapSchema.put("value", generateSchemaInternal(optionalValue, includeValue, valuePath));
            schema.setLangType(langType);
            schema.setHtType(htType);
            // Without values, the Optional keeps no properties at all, so the structure of its
            // content is lost too. This is unlike lists and maps, whose child structure is kept
            // either way.
            if (includeValue) {
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(mapSchema);
            } else {
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(null);
            }
        } else if (JsonSchemaStringConstants.JODA_CLASSES_WITH_PARSE_METHOD.contains(obj.getClass().getName())) {
            // Joda types listed in JsonSchemaStringConstants as having a parse method are stored
            // as their toString text and typed as STRING, with no mapping lookup.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
            String value = obj.toString();
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaPrimitive) schema).setValue(includeValue ? value : null);
        } else if (JsonSchemaStringConstants.JODA_CLASSES_WITHOUT_PARSE_METHOD.contains(obj.getClass().getName())) {
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            // These Joda types are typed as NUMBER. Their value is the amount returned by the
            // getter named after the class.
            JsonEnums.JsonSchemaPrimitiveTypes htType = JsonEnums.JsonSchemaPrimitiveTypes.NUMBER;

            try {
                // the value getter is named after the simple class name, e.g. getDays()
                String methodName = "get" + langType.substring(langType.lastIndexOf('.') + 1);
                // For example, org.joda.time.Days gives the simple name "Days", so the getter
                // looked up is getDays.
                Method getValueMethod = obj.getClass().getMethod(methodName);
                Object valueObj = getValueMethod.invoke(obj);
                String value = valueObj.toString();
                schema.setLangType(langType);
                schema.setHtType(htType);
                ((JsonSchemaPrimitive) schema).setValue(includeValue ? value : null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                // A missing or failing getter aborts the whole schema generation rather than being
                // logged and skipped.
                throw new RuntimeException("Could not fetch value for langType: " + langType, e);
            }
        } else if (obj.getClass().getName().equals("org.joda.time.DateTimeZone") || obj.getClass().getName().equals("org.joda.time.tz.CachedDateTimeZone")) {
            // Both zone classes are described by their zone ID string, obtained by calling getID
            // reflectively.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;

            try {
                Method getIdMethod = obj.getClass().getMethod("getID");
                Object valueObj = getIdMethod.invoke(obj);
                String value = valueObj.toString();
                schema.setLangType(langType);
                schema.setHtType(htType);
                ((JsonSchemaPrimitive) schema).setValue(includeValue ? value : null);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not fetch DateTimeZone ID for langType: " + langType, e);
            }
        } else if (obj.getClass().getName().equals("org.joda.time.Partial")) {
            // A Partial becomes an object with one property per field type it holds, in the
            // Partial's own field order. The Partial itself is not registered in visited.
            schema = new JsonSchemaNonPrimitiveObject();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType = JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT;

            try {
                Method getFieldTypesMethod = obj.getClass().getMethod("getFieldTypes");
                Method getValueMethod = obj.getClass().getMethod("getValue", int.class);
                Object[] fieldTypes = (Object[]) getFieldTypesMethod.invoke(obj);
                Map<Object, JsonSchema> partialValues = new LinkedHashMap<>();

                for (int i = 0; i < fieldTypes.length; i++) {
                    String fieldName = fieldTypes[i].toString();
                    // getValue(i) returns an int, which is auto-boxed when passed to the recursive
                    // call below and so becomes a Number node.
                    int fieldValue = (int) getValueMethod.invoke(obj, i);
                    // Properties are keyed by the field type's toString, and the same name extends
                    // the path, for example "p.year" if that is what toString returns.
                    partialValues.put(fieldName, generateSchemaInternal(fieldValue, includeValue, path + "." + fieldName));
                }

                schema.setLangType(langType);
                schema.setHtType(htType);
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(partialValues);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                throw new RuntimeException("Could not serialize Partial for langType: " + langType, e);
            }
        } else if (obj instanceof UUID) {
            // The langType is always "java.util.UUID", and the value is the standard string form
            // of the UUID.
            schema = new JsonSchemaPrimitive();
            String langType = UUID.class.getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + langType);
            }
            String value = String.valueOf(obj);
            schema.setLangType(langType);
            schema.setHtType(htType);
            if (includeValue) {
                ((JsonSchemaPrimitive) schema).setValue(value);
            } else {
                ((JsonSchemaPrimitive) schema).setValue(null);
            }
        } else if (obj instanceof Class) {
            // The langType is "java.lang.Class" and the htType is UNDEFINED. The value is always
            // the represented class's name, even when includeValue is false.
            schema = new JsonSchemaPrimitive();
            String langType = obj.getClass().getName();
            JsonEnums.JsonSchemaPrimitiveTypes htType = JsonEnums.JsonSchemaPrimitiveTypes.UNDEFINED;
            schema.setLangType(langType);
            schema.setHtType(htType);
            ((JsonSchemaPrimitive) schema).setValue(((Class<?>) obj).getName());
        } else if (obj instanceof StringReader) {
            // The reader's remaining content is reported as if it were a plain String, including a
            // String langType.
            StringReader reader = (StringReader) obj;
            StringBuilder content = new StringBuilder();
            int charValue;
            try {
                // The content is captured from the reader's current position, which is marked first
                // (StringReader ignores the limit), so the reset leaves the caller's reader where it
                // was. On IOException, for example a closed reader, the content read so far is
                // kept, possibly none.
                reader.mark(Integer.MAX_VALUE);
                while ((charValue = reader.read()) != -1) {
                    content.append((char) charValue);
                }
                reader.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
            schema = new JsonSchemaPrimitive();
            JsonEnums.JsonSchemaPrimitiveTypes htType;
            try {
                htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
            } catch (Exception e) {
                htType = JsonEnums.JsonSchemaPrimitiveTypes.STRING;
                SdkLogger.err("Could not fetch htType for langType: " + StringReader.class.getName());
            }
            // The langType is java.lang.String rather than StringReader, so consumers see this
            // node exactly as they would see a string value.
            schema.setLangType(String.class.getName());
            schema.setHtType(htType);
            ((JsonSchemaPrimitive) schema).setValue(includeValue ? content.toString() : null);
        } else if (obj instanceof Throwable) {
            // Builds an EXCEPTION object. Throwables are not registered in visited, so a throwable
            // met again is expanded afresh each time rather than turned into a reference.
            Throwable throwable = (Throwable) obj;
            JsonSchemaNonPrimitiveObject exceptionSchema = new JsonSchemaNonPrimitiveObject();
            // The sub-type marks the node as an exception while its htType stays OBJECT, which is
            // how consumers can tell an exception apart from an ordinary object.
            exceptionSchema.setKeyLangSubType(JsonEnums.JsonSchemaNonPrimitiveObjectTypes.EXCEPTION.toString());
            String langType = obj.getClass().getName();
            Map<Object, JsonSchema> exceptionData = new LinkedHashMap<>();
            exceptionData.put("message",
                    generateSchemaInternal(throwable.getMessage(), includeValue, path + ".message"));
            exceptionData.put("localizedMessage",
                    generateSchemaInternal(throwable.getLocalizedMessage(), includeValue, path + ".localizedMessage"));
            // Each stack frame becomes a small map. Map values produce their own nodes, so a null
            // file name becomes a null node and the line number becomes a Number node.
            List<Map<String, Object>> stackTraceList = new ArrayList<>();
            for (StackTraceElement ste : throwable.getStackTrace()) {
                Map<String, Object> steData = new LinkedHashMap<>();
                steData.put("declaringClass", ste.getClassName());
                steData.put("methodName", ste.getMethodName());
                steData.put("fileName", ste.getFileName());
                steData.put("lineNumber", ste.getLineNumber());
                stackTraceList.add(steData);
            }
            // The frames travel as an Object[] through the array branch, and each frame then goes
            // through the Map branch. That branch re-sorts the keys, so the order becomes
            // declaringClass, fileName, lineNumber, methodName.
            exceptionData.put("stackTrace",
                    generateSchemaInternal(stackTraceList.toArray(), includeValue, path + ".stackTrace"));
            // The cause is walked recursively with the path ".cause" added, so a chain of causes
            // nests as ".cause.cause" and so on.
            if (throwable.getCause() != null) {
                exceptionData.put("cause", generateSchemaInternal(throwable.getCause(), includeValue,
                        path + ".cause"));
            }
            // The property is added only when there is at least one suppressed throwable. It
            // passes through the array branch, giving paths like ".suppressed[0]".
            Throwable[] suppressed = throwable.getSuppressed();
            if (suppressed != null && suppressed.length > 0) {
                exceptionData.put("suppressed", generateSchemaInternal(suppressed, includeValue,
                        path + ".suppressed"));
            }
            // Only the fields declared by the runtime class itself are read. Inherited fields,
            // including Throwable's own, are not walked here.
            Field[] declaredFields = throwable.getClass().getDeclaredFields();
            for (Field field : declaredFields) {
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    try {
                        field.setAccessible(true);
                    } catch (Exception e) {
                        // Fields the module system will not open are skipped, as for plain objects.
                        SdkLogger.err("Could not set field accessible: " + field.getName() + " in class: " + langType);
                        continue;
                    }
                    String fieldName = field.getName();
                    // A declared field with the same name as a property already added, such as
                    // "message" or "cause", is skipped, so the values taken from the accessor
                    // methods are kept.
                    if (!exceptionData.containsKey(fieldName)) {
                        try {
                            Object fieldValue = field.get(throwable);
                            exceptionData.put(fieldName, generateSchemaInternal(fieldValue, includeValue, path + "." + fieldName));
                        } catch (IllegalAccessException e) {
                            SdkLogger.err("Could not access field: " + fieldName);
                        }
                    }
                }
            }
            exceptionSchema.setLangType(langType);
            exceptionSchema.setHtType(JsonEnums.JsonSchemaNonPrimitiveObjectTypes.OBJECT);
            exceptionSchema.setProperties(exceptionData);
            schema = exceptionSchema;
        } else {
            // java.sql.Clob is resolved through the agent class loader wrapper. If loading fails,
            // clobClass stays null and every remaining object goes to the field walk.
            Class<?> clobClass = null;
            try {
                clobClass = AgentClassLoaderWrapper.loadClass(AgentJar.get(), "java.sql.Clob");
            } catch (ClassNotFoundException | URISyntaxException e) {
                e.printStackTrace();
            }

            if (clobClass != null && clobClass.isInstance(obj)) {
                try {
                    // The length is narrowed to int for getSubString, so only Clobs whose length
                    // fits in an int are read in full.
                    long length = (long) clobClass.getMethod("length").invoke(obj);
                    // getSubString positions start at 1, so (1, length) reads the whole content.
                    String content = (String) clobClass.getMethod("getSubString", long.class, int.class)
                        .invoke(obj, 1, (int) length);
                    schema = new JsonSchemaPrimitive();
                    JsonEnums.JsonSchemaPrimitiveTypes htType = (JsonEnums.JsonSchemaPrimitiveTypes)
                        JavaToJsonSchemaTypeMapping.getJsonSchemaType(String.class.getName());
                    schema.setLangType(String.class.getName());
                    schema.setHtType(htType);
                    ((JsonSchemaPrimitive) schema).setValue(includeValue ? content : null);
                } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    // On a reflection failure the schema is left null, so this method returns null
                    // for that Clob.
                    e.printStackTrace();
                }
            } else {
                // This is the generic case. Fields are collected from the runtime class up through
                // each superclass, stopping before Object, and the object is registered first so
                // that cycles through its fields become references.
                visited.get().put(obj, path);
                Map<Object, JsonSchema> properties = new LinkedHashMap<>();
                Class<?> clazz = obj.getClass();
                while (!clazz.equals(Object.class) && clazz != null) {
                    Field[] fields = clazz.getDeclaredFields();
                    // Within each class, fields are sorted by name so the property order is
                    // stable. Subclass fields come before superclass fields because the loop
                    // climbs upward.
                    Field[] sortedFields = Arrays.stream(fields)
                        .sorted(Comparator.comparing(Field::getName))
                        .toArray(Field[]::new);
                    for (Field field : sortedFields) {
                        if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                            try {
                                field.setAccessible(true);
                            } catch (Exception e) {
                                SdkLogger.err("Could not set field accessible: " +
                                    field.getName() + " in class: " +
                                    clazz.getName());
                                continue;
                            }
                            // An IllegalAccessException here is not caught and propagates out of
                            // generateSchema, which declares it.
                            Object value = field.get(obj);
                            // Root fields get bare names. For example, field "b" of field "a" gets
                            // "a.b", and field "a" of the root gets just "a".
                            String fieldPath = path.isEmpty() ? field.getName() : path + "." + field.getName();
                            // When a subclass and a superclass declare fields with the same name,
                            // the subclass's field is visited first and kept. For example, if B
                            // extends A and both declare id, only B's id is recorded.
                            if (!properties.containsKey(field.getName())) {
                                properties.put(field.getName(), generateSchemaInternal(value, includeValue, fieldPath));
                            }
                        }
                    }
                    clazz = clazz.getSuperclass();
                }
                schema = new JsonSchemaNonPrimitiveObject();
                String langType = obj.getClass().getName();
                // Unlike most branches, this lookup has no fallback, so the htType is whatever the
                // mapping returns for the class name.
                JsonEnums.JsonSchemaNonPrimitiveObjectTypes htType = (JsonEnums.JsonSchemaNonPrimitiveObjectTypes)
                    JavaToJsonSchemaTypeMapping.getJsonSchemaType(langType);
                schema.setLangType(langType);
                schema.setHtType(htType);
                ((JsonSchemaNonPrimitiveObject) schema).setProperties(properties);
            }
        }
        // Reached once the chain has matched exactly one branch. The final else guarantees that
        // some branch always runs for a non-null obj.
        return schema;
    }

}
