package tornetia.javaagent.bootstrap.jsonschema.entity;

/**
 * A schema node. Field names are the JSON names that JsonSchemaParser reads.
 */
public abstract class JsonSchema {
    private String langType;
    private Object htType;

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public void setHtType(Object htType) {
        this.htType = htType;
    }
}
