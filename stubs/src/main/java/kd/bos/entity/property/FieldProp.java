/*
 * Stand-in of the platform's field property: a filter field of a form file, with its type (text,
 * date, combo, mulcombo, checkbox, basedata:ENTITY, mulbasedata:ENTITY) and default.
 */
package kd.bos.entity.property;

public class FieldProp {

    private final String name;
    private final String type;
    private final String defaultValue;

    public FieldProp(String name, String type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    /** The type without its base entity: text, date, combo, mulcombo, checkbox, basedata or mulbasedata. */
    public String getType() {
        return type.replaceAll(":.*", "");
    }

    public String getBaseEntity() {
        return type.replaceAll("^[^:]*:?", "");
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
