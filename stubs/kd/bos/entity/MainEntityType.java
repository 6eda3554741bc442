// Stand-in for the platform's entity metadata, written from its callers: fields by name, case-insensitive.
package kd.bos.entity;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class MainEntityType {
    private final Map<String, IDataEntityProperty> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private IDataEntityProperty primaryKey = new FieldProp("id", Long.class);
    boolean audit;
    boolean hisModel;

    public MainEntityType(String name) {
    }

    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /**
     * The fields of the entity and of its entries.
     */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> allFields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        fields.values().stream().filter(EntryProp.class::isInstance)
                .forEach(entry -> allFields.putAll(((EntryProp) entry).getItemType().getAllFields()));
        allFields.putAll(fields);
        return allFields;
    }

    public IDataEntityProperty findProperty(String propName) {
        return fields.get(propName);
    }

    public boolean isAudit() {
        return audit;
    }

    public boolean isHisModel() {
        return hisModel;
    }

    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    void setPrimaryKey(IDataEntityProperty primaryKey) {
        this.primaryKey = primaryKey;
    }
}
