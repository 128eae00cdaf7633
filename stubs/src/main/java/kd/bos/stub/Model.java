/*
 * Stand-in of the platform's data model: the filter fields of the open form. A set value is
 * converted by the field's type and handed to the form plug-in's propertyChanged.
 */
package kd.bos.stub;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class Model implements IDataModel {

    private final String formId;
    private final Map<String, FieldProp> fields;
    private final Map<String, Object> values = new HashMap<>();
    private final PrintStream out;
    private AbstractFormPlugin plugin;

    Model(String formId, Map<String, FieldProp> fields, PrintStream out) {
        this.formId = formId;
        this.fields = fields;
        this.out = out;
        for (FieldProp field : fields.values()) {
            String value = field.getDefaultValue();
            values.put(field.getName(), convert(field, value));
        }
    }

    void setPlugin(AbstractFormPlugin plugin) {
        this.plugin = plugin;
    }

    private FieldProp field(String key) {
        if (!fields.containsKey(key)) {
            throw new IllegalArgumentException("no field " + key + " in form " + formId);
        }
        return fields.get(key);
    }

    @Override
    public Object getValue(String key) {
        return values.get(field(key).getName());
    }

    @Override
    public void setValue(String key, Object value) {
        FieldProp field = field(key);
        Object old = values.get(key);
        Object converted = convert(field, value);
        values.put(key, converted);
        out.println("value " + key + " = " + Runner.text(converted));
        plugin.propertyChanged(new PropertyChangedArgs(field, new ChangeData[]{new ChangeData(old, converted)}));
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(formId);
    }

    private static Object convert(FieldProp field, Object value) {
        if (value == null) {
            return field.getType().equals("combo") ? "" : null;
        }
        switch (field.getType()) {
            case "basedata":
                return value instanceof DynamicObject ? value : Store.object(field.getBaseEntity(), value);
            case "mulbasedata": {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                for (Object id : value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value)) {
                    rows.add(id instanceof DynamicObject ? (DynamicObject) id : Store.object(field.getBaseEntity(), id));
                }
                return rows;
            }
            case "date": {
                Object date = value instanceof Date ? value : Store.typed(value.toString());
                if (!(date instanceof Date)) {
                    throw new IllegalArgumentException("not a date for " + field.getName() + ": " + value);
                }
                return date;
            }
            case "checkbox":
                return value instanceof Boolean ? value : Boolean.valueOf(value.toString());
            default:
                return value.toString();
        }
    }
}
