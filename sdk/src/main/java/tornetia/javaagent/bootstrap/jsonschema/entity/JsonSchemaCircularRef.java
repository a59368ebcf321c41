package tornetia.javaagent.bootstrap.jsonschema.entity;

/**
 * A second reference to an object already in the schema: ref is the path where it was first seen.
 */
public class JsonSchemaCircularRef extends JsonSchemaNonPrimitiveObject {
    private String ref;

    public void setRef(String ref) {
        this.ref = ref;
    }
}
