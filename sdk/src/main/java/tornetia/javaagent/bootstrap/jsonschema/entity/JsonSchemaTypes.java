package tornetia.javaagent.bootstrap.jsonschema.entity;

/**
 * The kinds of schema node; JsonEnums' enums implement it.
 */
public interface JsonSchemaTypes {
}
