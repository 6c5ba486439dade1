// Stand-in for the Tuya SDK's SchemaBean: one data point of a product schema.
package com.tuya.smart.android.device.bean;

public class SchemaBean {
    /** dp id as text, e.g. "1". */
    public String id;
    /** "bool", "value", "string", "enum", "bitmap" or "raw". */
    public String schemaType;
    /** JSON text, e.g. {"type":"enum","range":["low","high"]}. */
    public String property;

    public SchemaBean(String id, String schemaType, String property) {
        this.id = id;
        this.schemaType = schemaType;
        this.property = property;
    }

    public String getSchemaType() { return schemaType; }

    public String getProperty() { return property; }
}
