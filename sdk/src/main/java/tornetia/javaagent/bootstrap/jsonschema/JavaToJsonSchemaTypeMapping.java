/*
 * Maps Java type names, given as strings, to the JSON Schema type categories defined in JsonEnums.
 * A static initializer fills one shared HashMap once, when the class is first initialized, using
 * the class-name constants from JsonSchemaStringConstants plus a few literal short tags.
 * getJsonSchemaType is the only entry point: it reads the map and returns OBJECT for any name
 * without an entry, so callers always get a non-null category.
 */
package tornetia.javaagent.bootstrap.jsonschema;

import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums.JsonSchemaNonPrimitiveCollectionTypes;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums.JsonSchemaNonPrimitiveObjectTypes;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonEnums.JsonSchemaPrimitiveTypes;
import tornetia.javaagent.bootstrap.jsonschema.entity.JsonSchemaTypes;

import java.util.HashMap;
import java.util.Map;

import static tornetia.javaagent.bootstrap.jsonschema.JsonSchemaStringConstants.*;

public class JavaToJsonSchemaTypeMapping {
    /**
     * Keys are exact type-name strings, matched case-sensitively with no trimming or prefix
     * handling; values are constants from the three JsonEnums enums, held under their common
     * JsonSchemaTypes interface.
     */
    private static final Map<String, JsonSchemaTypes> javaToJsonSchemaTypeMapping;
    static {
        // Every put below uses a distinct key, and putting an existing key again would silently
        // replace its earlier category. Keys such as "Array", "Enum", "Optional" and
        // "LocalDateTime" are bare tags, not Class.getName() values, so only a caller passing
        // exactly that tag gets their entry.
        javaToJsonSchemaTypeMapping = new HashMap<>();
        javaToJsonSchemaTypeMapping.put(STRING, JsonSchemaPrimitiveTypes.STRING);
        javaToJsonSchemaTypeMapping.put(BYTE, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(SHORT, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(INTEGER, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(LONG, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(FLOAT, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(BIG_DECIMAL, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(BIG_INTEGER, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(DOUBLE, JsonSchemaPrimitiveTypes.NUMBER);
        javaToJsonSchemaTypeMapping.put(CHARACTER, JsonSchemaPrimitiveTypes.STRING);
        javaToJsonSchemaTypeMapping.put(DATE, JsonSchemaPrimitiveTypes.STRING);
        javaToJsonSchemaTypeMapping.put(OFFSET_DATE_TIME, JsonSchemaPrimitiveTypes.STRING);

        // ordered lists
        javaToJsonSchemaTypeMapping.put(LIST, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(ARRAY_LIST, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(LINKED_LIST, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(SINGLETON_LIST, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(BYTE_LIST, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);
        // PRIMITIVE_BYTE_ARRAY is "[B", the name byte[] reports, so a raw byte array gets the same
        // ordered-list category as the boxed Byte[] form.
        javaToJsonSchemaTypeMapping.put(PRIMITIVE_BYTE_ARRAY, JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);

        // unordered lists
        javaToJsonSchemaTypeMapping.put(SET, JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(HASH_SET, JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(LINKED_HASH_SET, JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        javaToJsonSchemaTypeMapping.put(TREE_SET, JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST);
        // MessageHeaders sits among the sets but maps to OBJECT, not UNORDERED_LIST; the category
        // comes from this value, not from the grouping comment.
        javaToJsonSchemaTypeMapping.put(MESSAGE_HEADERS, JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // Objects
        javaToJsonSchemaTypeMapping.put(MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(HASH_MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(LINKED_HASH_MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(TREE_MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(UNMODIFIABLE_MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(LINKED_TREE_MAP, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        javaToJsonSchemaTypeMapping.put(AMQP_PROPERTIES, JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // UUID
        javaToJsonSchemaTypeMapping.put(UUID, JsonSchemaPrimitiveTypes.STRING);

        // Number
        javaToJsonSchemaTypeMapping.put(NUMBER, JsonSchemaPrimitiveTypes.NUMBER);

        // array
        javaToJsonSchemaTypeMapping.put("Array", JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST);

        // Enum
        javaToJsonSchemaTypeMapping.put("Enum", JsonSchemaPrimitiveTypes.STRING);

        // Optional
        javaToJsonSchemaTypeMapping.put("Optional", JsonSchemaNonPrimitiveObjectTypes.OBJECT);

        // LocalDateTime
        javaToJsonSchemaTypeMapping.put("LocalDateTime", JsonSchemaPrimitiveTypes.STRING);

        // SQL date
        javaToJsonSchemaTypeMapping.put("java.sql.Date", JsonSchemaPrimitiveTypes.STRING);

        // NULL
        javaToJsonSchemaTypeMapping.put("null", JsonSchemaPrimitiveTypes.NULL);

    }

    /**
     * Returns the mapped category or OBJECT for any unmapped name: "java.lang.Long" gives NUMBER,
     * "java.util.TreeSet" gives UNORDERED_LIST, and a user class name gives OBJECT. The prefix
     * check does not change the result, since both paths use the same lookup and default; a null
     * javaType throws NullPointerException from startsWith.
     */
    public static JsonSchemaTypes getJsonSchemaType(String javaType) {
        if (javaType.startsWith("tornetia.javaagent")) {
            return javaToJsonSchemaTypeMapping.getOrDefault(javaType, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
        }
        return javaToJsonSchemaTypeMapping.getOrDefault(javaType, JsonSchemaNonPrimitiveObjectTypes.OBJECT);
    }
}
