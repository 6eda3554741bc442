// Stand-in for the platform's data object, written from its callers: a map of values by case-insensitive name.
// A dotted name such as "scene.number" walks into the referenced object or, where the reference holds a raw
// id, into the stored row of the entity that the schema names for that field.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DynamicObject {
    private final MainEntityType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            IDataEntityProperty property = type == null ? null : type.findProperty(name);
            return property instanceof EntryProp ? getDynamicObjectCollection(name) : null;
        }
        String head = name.substring(0, dot);
        String rest = name.substring(dot + 1);
        Object value = values.get(head);
        if (value == null || value instanceof DynamicObject) {
            return value == null ? null : ((DynamicObject) value).get(rest);
        }
        if ("id".equalsIgnoreCase(rest)) {
            return value;
        }
        DynamicObject referenced = getDynamicObject(head);
        return referenced == null ? null : referenced.get(rest);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        IDataEntityProperty property = type == null ? null : type.findProperty(name);
        if (property instanceof BasedataProp) {
            return new HRBaseServiceHelper(((BasedataProp) property).getBaseEntityId()).loadSingle(value);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, key -> new DynamicObjectCollection());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "true".equals(value) || "1".equals(value);
    }
}
