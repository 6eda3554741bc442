// Stand-in for the HR base data service, written from its callers: an in-memory store per entity. Saving
// keeps a copy, gives ids to new rows and entry rows, and keeps references as ids; loading gives copies.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Keeps the rows of each entity in a static map that all instances share, keyed by the string form
 * of the primary key and kept in insertion order. Saving first gives a generated id to every row
 * or nested entry row whose id is null or 0, then stores a copy. Reads keep the rows that match
 * all given QFilters (a null array matches every row) and return copies, and they ignore field
 * lists and the algo key. Copying turns a referenced object that has a primary key into that key.
 */
public class HRBaseServiceHelper {
    private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    private Map<String, DynamicObject> table() {
        return STORE.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }

    private MainEntityType type() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(type());
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryName) {
        return new DynamicObject(((EntryProp) type().findProperty(entryName)).getItemType());
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        parent.set(entryName, entries);
        return entries;
    }

    private List<DynamicObject> find(QFilter[] filters) {
        return table().values().stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(filter -> filter.test(row)))
                .map(HRBaseServiceHelper::copy).collect(Collectors.toList());
    }

    public DynamicObject loadSingle(Object pk) {
        DynamicObject row = pk == null ? null : table().get(String.valueOf(pk));
        return row == null ? null : copy(row);
    }

    public DynamicObject queryOne(Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String fields, Object pk) {
        return loadSingle(pk);
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return loadDynamicObject(filters);
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return find(filters).stream().findFirst().orElse(null);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return find(filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::loadSingle).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll(find(filters));
        return rows;
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return loadDynamicObjectArray(filters);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return new DataSet(find(filters));
    }

    public boolean isExists(QFilter[] filters) {
        return !find(filters).isEmpty();
    }

    public void saveOne(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public void save(DynamicObjectCollection dataEntities) {
        save(dataEntities.toArray(new DynamicObject[0]));
    }

    public void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            assignIds(dataEntity);
            table().put(String.valueOf(dataEntity.getPkValue()), copy(dataEntity));
        }
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> table().remove(String.valueOf(pk)));
    }

    public void deleteByFilter(QFilter[] filters) {
        delete(find(filters).stream().map(DynamicObject::getPkValue).toArray());
    }

    private void assignIds(DynamicObject dataEntity) {
        Object pk = dataEntity.getPkValue();
        if (pk == null || Long.valueOf(0L).equals(pk)) {
            dataEntity.set("id", ORM.create().genLongId(entityName));
        }
        dataEntity.getValues().values().stream().filter(Collection.class::isInstance)
                .forEach(entries -> ((Collection<?>) entries).forEach(entry -> assignIds((DynamicObject) entry)));
    }

    private static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        source.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(entry -> entries.add(copy(entry)));
                value = entries;
            } else if (value instanceof DynamicObject) {
                DynamicObject referenced = (DynamicObject) value;
                value = referenced.getPkValue() != null ? referenced.getPkValue() : copy(referenced);
            }
            target.set(name, value);
        });
        return target;
    }
}
