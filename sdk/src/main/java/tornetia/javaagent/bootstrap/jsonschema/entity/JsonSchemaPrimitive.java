/*
 * Leaf schema node that stores a primitive's value as text.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

public class JsonSchemaPrimitive extends JsonSchema {
    private String value;

    public void setValue(String value) {
        this.value = value;
    }
}
