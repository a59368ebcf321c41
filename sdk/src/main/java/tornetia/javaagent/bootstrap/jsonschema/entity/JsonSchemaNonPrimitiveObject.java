/*
 * Schema node for a non-primitive object whose properties map keys, which need not be strings, to
 * child schemas.
 */
package tornetia.javaagent.bootstrap.jsonschema.entity;

import java.util.Map;

public class JsonSchemaNonPrimitiveObject extends JsonSchema {
    private Map<Object, JsonSchema> properties;
    private String keyLangSubType;

    public void setProperties(Map<Object, JsonSchema> properties) {
        this.properties = properties;
    }

    public void setKeyLangSubType(String keyLangSubType) {
        this.keyLangSubType = keyLangSubType;
    }
}
