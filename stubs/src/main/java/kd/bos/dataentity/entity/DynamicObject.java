/* Stand-in of the platform's DynamicObject: values by property name; the primary key is "id". */
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Objects;

public class DynamicObject {

    private final Map<String, Object> values;

    public DynamicObject(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public String getString(String name) {
        return Objects.toString(get(name), null);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public Object getPkValue() {
        return get("id");
    }
}
