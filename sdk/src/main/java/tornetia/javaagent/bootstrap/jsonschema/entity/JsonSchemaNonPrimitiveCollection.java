/*
 * Schema node for a collection, holding its item schemas in items.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.List;

public class JsonSchemaNonPrimitiveCollection extends JsonSchema {
    private List<JsonSchema> items;

    public void setItems(List<JsonSchema> items) {
        this.items = items;
    }
}
