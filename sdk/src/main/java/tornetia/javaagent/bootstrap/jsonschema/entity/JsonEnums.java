/*
 * Defines the JSON Schema type categories as three enums sharing the JsonSchemaTypes interface, so
 * one value can hold a primitive, collection or object category. Two lists hold the string names
 * of the primitive and collection constants.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Arrays;
import java.util.List;

public class JsonEnums {
    /**
     * The primitive JsonSchemaTypes of JsonSchemaTypes
     */
    public enum JsonSchemaPrimitiveTypes implements JsonSchemaTypes {
        UNDEFINED, STRING, NUMBER, BOOLEAN_T, BOOLEAN_F, NULL
    }

    /**
     * The non-primitive JsonSchemaTypes of JsonSchemaTypes
     */
    public enum JsonSchemaNonPrimitiveCollectionTypes implements JsonSchemaTypes {
        UNORDERED_LIST, ORDERED_LIST
    }

    public enum JsonSchemaNonPrimitiveObjectTypes implements JsonSchemaTypes {
        OBJECT, UNKNOWN, EXCEPTION
    }

    /**
     * With no toString override, each entry is the constant name, such as "BOOLEAN_T";
     * Arrays.asList gives a fixed-size list, so add or remove throw UnsupportedOperationException.
     */
    public static final List<String> JsonSchemaPrimitiveTypesArray = Arrays.asList(
            JsonSchemaPrimitiveTypes.UNDEFINED.toString(),
            JsonSchemaPrimitiveTypes.STRING.toString(),
            JsonSchemaPrimitiveTypes.NUMBER.toString(),
            JsonSchemaPrimitiveTypes.BOOLEAN_T.toString(),
            JsonSchemaPrimitiveTypes.BOOLEAN_F.toString(),
            JsonSchemaPrimitiveTypes.NULL.toString()
    );

    /**
     * ORDERED_LIST comes first here, the reverse of the enum's declaration order.
     */
    public static final List<String> JsonSchemaNonPrimitiveCollectionTypesArray = Arrays.asList(
            JsonSchemaNonPrimitiveCollectionTypes.ORDERED_LIST.toString(), JsonSchemaNonPrimitiveCollectionTypes.UNORDERED_LIST.toString()
    );
}
